package jp.quatenex.common.android.billing;

/**
 * The shop's server: reserves an order for the purchase before the store is asked to charge it.
 * Called off the main thread; null means the reservation failed.
 */
public interface BillingShopApiHandler {

    ReservationResult reservePurchase(PurchaseInfo info);
}
