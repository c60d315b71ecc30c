package jp.quatenex.common.android.billing.google.iab3;

import java.util.ArrayList;
import java.util.List;

/**
 * Product details (JSON, one per product) from Google Play, with the response code.
 */
public class SkuDetailResult extends IabResult {

	private final List<String> details = new ArrayList<String>();

	public SkuDetailResult(int response, String message) {
		super(response, message);
	}

	public List<String> getDetails() {
		return details;
	}
}
