/*
 * Mutable holder for one purchase flow. The four final fields are fixed when it is built, while
 * the order id and confirm URL stay null until their setters run, so any reader must allow null
 * before the shop has reserved the order.
 */
package jp.quatenex.common.android.billing.model;

import android.app.Activity;

import jp.quatenex.common.android.billing.BillingListener;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.PurchaseInfo;

/**
 * One purchase in progress: who asked, the shop that reserves it, and once reserved its order id
 * and confirm URL.
 */
public class Reservation {

    public final Activity context;
    public final BillingShopApiHandler shopApiHandler;
    public final BillingListener listener;
    public final PurchaseInfo purchaseInfo;

    /**
     * Both are plain setters with no checks, so a later call overwrites an earlier value.
     */
    private String orderId;
    private String confirmUrl;

    public Reservation(Activity context, BillingShopApiHandler shopApiHandler, BillingListener listener, PurchaseInfo purchaseInfo) {
        this.context = context;
        this.shopApiHandler = shopApiHandler;
        this.listener = listener;
        this.purchaseInfo = purchaseInfo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getConfirmUrl() {
        return confirmUrl;
    }

    public void setConfirmUrl(String confirmUrl) {
        this.confirmUrl = confirmUrl;
    }
}
