/*
 * One coin-history row filled from one of three JSON shapes: purchase, bonus or use. Each setter
 * writes the same four fields, parses the date with DateFormatUtils and resets isCancel to false
 * before checking, so a reused object never keeps an old cancel flag. Other fields change only
 * when their key is present and non-null.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linemanga.android.utils.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryData implements Serializable {
	private static final long serialVersionUID = 8323123537641123345L;
	/**
	 * Kept as a string and parsed only on demand by getCoinValue.
	 */
	public String coin_value;
	public Date date;
	public String coindoing;
	public boolean isCancel;
	
	public void setFromBuyJSON(JSONObject json) throws JSONException {
    	if(json.has("CHRG1AMT") && !json.isNull("CHRG1AMT")) {
    		coin_value = json.getString("CHRG1AMT");
    	}
		if(json.has("PAYDTTM") && !json.isNull("PAYDTTM")) {
			date = DateFormatUtils.parse(json.getString("PAYDTTM"));
    	}
		isCancel = false;
		if(json.has("TRTYPE") && !json.isNull("TRTYPE")) {
			// Only TRTYPE 2 marks a cancellation; any other value leaves the row uncancelled.
			isCancel = json.getInt("TRTYPE") == 2;
    	}
		if(json.has("TITLE") && !json.isNull("TITLE")) {
			coindoing = json.getString("TITLE");
    	}
	}

	public void setFromBonusJSON(JSONObject json) throws JSONException  {
	    // Sums three amounts, with a missing or null key counting as 0. For example, CHRG2AMT 10,
	    // no CHRG3AMT and CHRG4AMT 5 give "15". Unlike the other setters, coin_value is always set
	    // here.
	    int point = 0;
		point += json.has("CHRG2AMT") && !json.isNull("CHRG2AMT")
		        ? json.getInt("CHRG2AMT") : 0;
		point += json.has("CHRG3AMT") && !json.isNull("CHRG3AMT")
		        ? json.getInt("CHRG3AMT") : 0;
		point += json.has("CHRG4AMT") && !json.isNull("CHRG4AMT")
		        ? json.getInt("CHRG4AMT") : 0;

		coin_value = String.valueOf(point);

		if(json.has("PAYDTTM") && !json.isNull("PAYDTTM")) {
			date = DateFormatUtils.parse(json.getString("PAYDTTM"));
    	}
		isCancel = false;
		if(json.has("CANCELFG") && !json.isNull("CANCELFG")) {
			// Only the exact string "Y" counts as cancelled, so "y" or "N" leave it false.
			isCancel = "Y".equals(json.getString("CANCELFG"));
    	}
		if(json.has("TITLE") && !json.isNull("TITLE")) {
			coindoing = json.getString("TITLE");
    	}
	}

	public void setFromUseJSON(JSONObject json) throws JSONException  {
		if(json.has("PAYAMT") && !json.isNull("PAYAMT")) {
        	coin_value = json.getString("PAYAMT");
    	}
		if(json.has("PAYDTTM") && !json.isNull("PAYDTTM")) {
			date = DateFormatUtils.parse(json.getString("PAYDTTM"));
    	}
		isCancel = false;
		if(json.has("TRTYPE") && !json.isNull("TRTYPE")) {
			isCancel = json.getInt("TRTYPE") == 2;
    	}
		if(json.has("TITLE") && !json.isNull("TITLE")) {
			coindoing = json.getString("TITLE");
    	}
	}

	/**
	 * Integer.parseInt throws NumberFormatException when coin_value is null or not numeric, for
	 * example after setFromBuyJSON ran without CHRG1AMT.
	 */
	public int getCoinValue() {
		return Integer.parseInt(coin_value);
	}
}
