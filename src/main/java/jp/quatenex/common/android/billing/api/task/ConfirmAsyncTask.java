/*
 * Confirms a purchase in the background and hands the outcome to the billing manager. When the
 * payment gateway is Google and either the signature or the signed data is empty, it skips the
 * network and returns a local failure. Otherwise it calls the confirm API once, then retries while
 * the result asks for it, after each wait in RETRY_INTERVAL. The final result is delivered on the
 * UI thread through onPostExecute.
 */
package jp.quatenex.common.android.billing.api.task;

import android.os.AsyncTask;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.api.request.ConfirmAPIImpl;
import jp.quatenex.common.android.billing.commons.StringUtils;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.model.ConfirmInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;

public class ConfirmAsyncTask extends AsyncTask<Void, Void, ConfirmResult> {

	ConfirmInfo ci;

	public ConfirmAsyncTask(ConfirmInfo ci) {
		this.ci = ci;
	}

	@Override
	protected ConfirmResult doInBackground(Void... params) {
		if (ci.pg == PG.GOOGLE && (StringUtils.isEmpty(ci.signature) || StringUtils.isEmpty(ci.signedData))) {
			ConfirmResult cr = new ConfirmResult(ci.nhnOrderId);
			// Status 99 marks this local check failure, so no request is ever sent for an
			// incomplete Google purchase.
			cr.status = 99;
			cr.message = "signature_signedData_Error";
			return cr;
		}
		ConfirmAPIImpl impl = new ConfirmAPIImpl();
		ConfirmResult confirmResult = impl.confirmPurchase(ci);
		// This allows at most four calls in total, one first try and three retries, with up to 4.5
		// seconds of waiting between them.
		for (long interval : RETRY_INTERVAL) {
			if (!confirmResult.retry) {
				break;
			}
			try {
				// An interrupt just cuts this wait short, and the retry still goes ahead.
				Thread.sleep(interval);	
			} catch (InterruptedException e) {
			}
			confirmResult = new ConfirmAPIImpl().confirmPurchase(ci);
		}

		return confirmResult;
	}

	private static final long[] RETRY_INTERVAL = new long[] { 1000L, 1500L, 2000L };

	protected void onPostExecute(ConfirmResult result) {
		if (result == null) {
			// The manager always receives a non-null result tagged with the order id.
			result = new ConfirmResult(ci.nhnOrderId);
		}

		BillingManager.getInstance().onCompleteConfirm(ci, result);

		super.onPostExecute(result); 
	}

}
