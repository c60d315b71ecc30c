/*
 * Installs a single Softbank plugin on PG.SOFTBANK and drives its purchase flow. onPurchaseStart
 * sets the result redirect URL and runs an asynchronous reservation task. onCompleteReserve then
 * stops the manager's progress indicator and opens PurchaseWebViewActivity, which watches for that
 * same redirect URL to learn the outcome.
 */
package jp.quatenex.common.android.billing.softbank;

import android.app.Activity;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.api.task.ReserveAsynTask;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.control.BillingManagerPlugin;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.softbank.activity.PurchaseWebViewActivity;

/**
 * <p>
 * Softbank ペイメントゲートウェイをサポートします。
 * </p>
 *
 */
public final class BillingManagerSoftbankPlugin extends BillingManagerPlugin {
    
    /** Plugin名 */
    public static final PG NAME = PG.SOFTBANK;
    /** ログ */
    public static BillingLog log = new BillingLog("billing_plugin_softbank");
    
    /**
     * コンストラクタ
     */
    private BillingManagerSoftbankPlugin() {
    }
    
    /**
     * プラグインを登録します。
     */
    public static final synchronized void create() {
        // The synchronized method and the null check make later calls no-ops, so a plugin already
        // installed is never replaced.
        if (NAME.getPlugin() == null) {
            NAME.setPlugin(new BillingManagerSoftbankPlugin());
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCompleteReserve(Reservation reservation, ReservationResult reservationResult) {
        log.debug("onCompleteReserve");
        // The progress indicator is stopped before the web view opens, so it is not left showing
        // over the purchase page.
        mManager.stopProgress();
        
        PurchaseWebViewActivity.startActivity(reservation.context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPurchaseStart(Activity context, Reservation reservation) {
        log.debug("onPurchaseStart");
        
        // PurchaseWebViewActivity.isBillingResult matches this scheme and host. Changing it here
        // alone would leave the web view never recognising the end of the purchase.
        reservation.purchaseInfo.redirectUrl = "purchaseitem://result";
        new ReserveAsynTask(reservation).execute();
    }

}
