package jp.quatenex.common.android.billing;

/**
 * Told once how a purchase ended.
 */
public interface BillingListener {

    void onPurchaseResult(BillingResult result);
}
