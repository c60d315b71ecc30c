/*
 * Parses Google Play's purchase JSON once and keeps the raw text beside the store's signature; the
 * product id and token go to SimplePurchase, so the same object can be passed to consume.
 */
package jp.quatenex.common.android.billing.google.iab3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its data (JSON) and the store's signature of that data.
 */
public class Purchase extends SimplePurchase {

	/**
	 * The raw text is kept exactly as received, because the signature covers this exact string and
	 * re-serializing the JSON would not match it.
	 */
	private final String originalJson;
	private final String signature;
	private final String developerPayload;

	public Purchase(String originalJson, String signature) throws JSONException {
		this(new JSONObject(originalJson), originalJson, signature);
	}

	private Purchase(JSONObject json, String originalJson, String signature) {
		// optString yields "" for absent fields rather than throwing, so only text that is not
		// JSON fails the public constructor.
		super(json.optString("productId"), json.optString("purchaseToken"));
		this.originalJson = originalJson;
		this.signature = signature;
		this.developerPayload = json.optString("developerPayload");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
