package jp.quatenex.common.android.billing.google.iab3;

/**
 * The product and purchase token that identify a purchase to consume.
 */
public class SimplePurchase {

	public final String mSku;
	public final String mToken;

	public SimplePurchase(String sku, String token) {
		mSku = sku;
		mToken = token;
	}
}
