package jp.quatenex.common.android.billing.api.task;

import android.os.AsyncTask;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.model.Reservation;

/**
 * Reserves the purchase at the shop's server off the UI thread and hands the answer to
 * BillingManager on the UI thread.
 */
public class ReserveAsynTask extends AsyncTask<Void, Void, ReservationResult> {

	private final Reservation reservation;

	public ReserveAsynTask(Reservation reservation) {
		this.reservation = reservation;
	}

	@Override
	protected ReservationResult doInBackground(Void... params) {
		ReservationResult result = reservation.shopApiHandler.reservePurchase(reservation.purchaseInfo);
		if (result == null) {
			// the shop refused to hand on its answer (no order, no confirm URL)
			result = new ReservationResult();
			result.status = BillingError.STATUS_RESERVE_FAIL;
			result.message = "reservation failed";
		}
		return result;
	}

	@Override
	protected void onPostExecute(ReservationResult result) {
		BillingManager.getInstance().onCompleteReserve(reservation, result);
	}
}
