/*
 * Gateway-specific hooks that BillingManager calls during a purchase. init stores the manager and
 * context, onPurchaseStart and onCompleteReserve must be implemented, and the confirm, success,
 * fail and destroy callbacks default to doing nothing. BillingManager calls onCompleteConfirm
 * before it delivers a result, and onSuccessResult or onFailResult after the listener has been
 * notified but before the reservation is cleared.
 */
package jp.quatenex.common.android.billing.control;

import android.app.Activity;
import android.content.Context;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.model.ConfirmInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.RestoreAction;

/**
 * {@link BillingManager}의 확장 Class
 * 
 */
public abstract class BillingManagerPlugin {

	/**
	 * Assigned in init, so it stays null until BillingManager.initBilling has run for this
	 * gateway.
	 */
	public BillingManager mManager;
	
	protected Context mContext;
	
	/**
	 * 초기화 수행 함수.
	 * 
	 * @param manager {@link BillingManager} 객체, 결제를 제어하는 객체.
	 */
	public boolean init(BillingManager manager, Context context) {
		mManager = manager;
		mContext = context;
		return true;
	}
	
	public Context getContext() {
		return mContext;
	}

	/**
	 * The default of null means this plugin provides no restore action.
	 */
	public RestoreAction getRestoreAction() {
		return null;
	}

	public abstract void onPurchaseStart(Activity activity, Reservation reservation);

	public abstract void onCompleteReserve(Reservation reservation,	ReservationResult result);

	public void onCompleteConfirm(ConfirmInfo info, ConfirmResult result) {
	}

	public void onSuccessResult(String nhnOrderId, String returnParam) {
	}

	public void onFailResult(BillingError error) {
	}
	
	public void onDestroyContext() {
	}
}
