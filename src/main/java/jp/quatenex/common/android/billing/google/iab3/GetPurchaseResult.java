package jp.quatenex.common.android.billing.google.iab3;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the user owns (not yet consumed), with the store's response code.
 */
public class GetPurchaseResult {

	private int responseCode;
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	public GetPurchaseResult() {
	}

	public GetPurchaseResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public boolean isSuccessed() {
		return responseCode == 0;
	}

	public List<Purchase> getPurchaseList() {
		return purchases;
	}
}
