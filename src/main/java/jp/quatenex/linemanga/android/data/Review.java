/*
 * Holds one user review, filled either by Gson through its @SerializedName keys or by setFromJSON
 * from a JSON object.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linemanga.android.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Review implements Serializable {
    private static final long serialVersionUID = 8532235537641223555L;

    public int id;
    public String valuation;
    public String body;
    public String nickname;
    @SerializedName(value="created_on") public long createdOn;
    @SerializedName(value="is_myself_post") public boolean isMyselfPost;
    @SerializedName(value="iine_count") public int iineCount;
    @SerializedName(value="fin_of_iine") public boolean finOfIine;
    @SerializedName(value="fin_of_purchase") public boolean finOfPurchase;
    public boolean isBest;
    public String thumbnail;

    /**
     * id, valuation, body, nickname and created_on are assigned only when present and non-null, so
     * absent keys keep prior values; the flags and thumbnail go through JSONUtils without a check.
     * isBest is never set here. getString turns a numeric valuation into its text form.
     */
    public void setFromJSON(JSONObject jobj) throws JSONException {
    	if(jobj.has("id") && !jobj.isNull("id")){
    		id = jobj.getInt("id");
    	}
    	if(jobj.has("valuation") && !jobj.isNull("valuation")){
    		valuation = jobj.getString("valuation");
		}
    	if(jobj.has("body") && !jobj.isNull("body")) {
    		body = jobj.getString("body");
    	}
    	if(jobj.has("nickname") && !jobj.isNull("nickname")) {
    		nickname = jobj.getString("nickname");
    	}
    	if(jobj.has("created_on") && !jobj.isNull("created_on")) {
    		createdOn = jobj.getLong("created_on");
    	}
    	isMyselfPost = JSONUtils.getBoolean(jobj, "is_myself_post");
        iineCount = JSONUtils.getInt(jobj, "iine_count");
        finOfIine = JSONUtils.getBoolean(jobj,"fin_of_iine");
        finOfPurchase = JSONUtils.getBoolean(jobj,"fin_of_purchase");
        thumbnail = JSONUtils.getString(jobj, "thumbnail");
    }

    public Date getCreatedOnDate() {
        // createdOn holds Unix seconds and is scaled to milliseconds: 1500000000 becomes
        // 1500000000000 ms. A new Date is built on every call.
        return new Date(createdOn * 1000L);
    }
}
