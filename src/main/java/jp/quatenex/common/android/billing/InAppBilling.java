/*
 * Static entry point for in-app billing: initBilling() creates the shared BillingManager,
 * setShopServer() registers per-shop API handlers on it, and purchaseItem() and restoreItem() pass
 * requests to it. Call order matters: before initBilling() handlers are dropped, and purchases and
 * restores report a prepare-stage error through their listener instead of running. A null listener
 * throws at once, since no callback could carry the error.
 */
package jp.quatenex.common.android.billing;

import android.app.Activity;
import android.content.Context;

import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.language.ErrorMsgHandler;
import jp.quatenex.common.android.billing.language.MessagesFactory;
import jp.quatenex.common.android.billing.log.BillingLogManager;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;

public class InAppBilling {
    private static BillingLog log = new BillingLog("billing");
    /**
     * Null until initBilling() runs; every other method checks it first.
     */
    protected static BillingManager billMgr;

    public static void initBilling(Context context) {
        // context를 AppContext로 치환
        context = context.getApplicationContext();

        billMgr = BillingManager.getInstance();
        billMgr.initBilling(context);
    }

    /**
     * Uses the application context for the fail-log setup, as initBilling() does.
     */
    public static void setFailLog(Context context, String logDir) {
        context = context.getApplicationContext();

        BillingLogManager.getInstance().init(context, logDir);
    }

    /**
     *
     * @param shopName
     *            : 상점코드
     * @param handler
     *            : 콜백 인터페이스
     */
    public static void setShopServer(String shopName, BillingShopApiHandler handler) {
        // Returns quietly, so a shop registered before initBilling() is lost and later purchases
        // for it fail with "no shopInfo".
        if (billMgr == null || shopName == null || handler == null) {
            log.debug("setShopServer fail");
            return;
        }

        billMgr.addShopHandler(shopName, handler);
    }

    /**
     * info must not be null on the error paths, which read its returnParam; activity is passed on
     * to the manager unchanged.
     */
    public static void purchaseItem(Activity activity, BillingListener listener, String shopName, PurchaseInfo info) {
        if (listener == null) {
            log.debug("purchaseItem no listener");
            throw new RuntimeException();
        }
        if (billMgr == null) {
            log.debug("purchaseItem no billMgr");
            // Status 101 (step 1, code 1) with reason key "101"; statusMessage stays empty on this
            // path.
            BillingError error = new BillingError(BillingError.STEP_PREPARE, BillingError.STATUS_PREPARE_INVALID, "initialize");
            listener.onPurchaseResult(new BillingResult(false, info.returnParam, error));
            return;
        }

        BillingShopApiHandler shopInfo = billMgr.getShopHandler(shopName);
        if (shopInfo == null) {
            log.debug("purchaseItem no shopInfo");
            BillingError error = new BillingError(BillingError.STEP_PREPARE, BillingError.STATUS_PREPARE_INVALID, "no shopInfo");
            // Only this path fills statusMessage, choosing the message set by the locale in the
            // purchase info.
            error.statusMessage = ErrorMsgHandler.getMessage(MessagesFactory.getMessages(LocaleFlag.getInstance(info.locale)), error.status);
            listener.onPurchaseResult(new BillingResult(false, info.returnParam, error));
            return;
        }

        Reservation data = new Reservation(activity, shopInfo, listener, info);
        billMgr.purchaseStart(activity, data);
    }

    public static void onDestroyContext() {
        if (billMgr == null) {
            return;
        }
        billMgr.onDestroyContext();
    }

    /**
     * Unlike purchaseItem(), the context is not converted to the application context before
     * reaching the manager.
     */
    public static void restoreItem(Context context, RestoreListener listener, RestoreRequest param) {
        if (listener == null) {
            log.debug("restoreItem no callback");
            throw new RuntimeException();
        }
        if (billMgr == null) {
            log.debug("restoreItem no billMgr");
            BillingError error = new BillingError(BillingError.STEP_PREPARE, BillingError.STATUS_PREPARE_INVALID, "initialize");
            listener.onRestoreResult(new RestoreResult(error));
            return;
        }

        billMgr.restoreItem(context, listener, param);
    }
}
