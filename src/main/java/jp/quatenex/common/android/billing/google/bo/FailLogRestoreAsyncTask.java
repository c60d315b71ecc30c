/*
 * Replays purchases that the local purchase table left unfinished, in the background: each stored
 * row is either sent again for server confirmation or consumed again through the plugin, according
 * to its saved step. doInBackground reads the rows through BillingDBHelper and passes each to
 * confirm or consume, and a successful confirm of a consumable advances the row to the consume
 * step and consumes it at once. A row is deleted when its work succeeds, when its step is unknown,
 * or after a failure once it is older than GoogleConfig.logDeleteTime. Failures are reported
 * through BillingManager.sendFailLog, and an empty table stops the scheduler in
 * FailLogRestoreManager.
 */
package jp.quatenex.common.android.billing.google.bo;

import android.content.Context;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.quatenex.common.android.billing.api.request.ConfirmAPIImpl;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;
import jp.quatenex.common.android.billing.google.GoogleConfig;
import jp.quatenex.common.android.billing.google.db.BillingDBHelper;
import jp.quatenex.common.android.billing.google.iab3.IabResult;
import jp.quatenex.common.android.billing.google.model.ConfirmInfoGoogleV3;
import jp.quatenex.common.android.billing.google.model.PurchaseDbData;
import jp.quatenex.common.android.billing.log.PurchaseFailInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;

public class FailLogRestoreAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private static BillingLog log = new BillingLog("billing_plugin_google");
	/**
	 * Stays null when the plugin has no context, in which case doInBackground returns false
	 * without touching the table; onPostExecute clears it again after the run.
	 */
	private BillingDBHelper dbHelper = null;
	BillingManagerGooglePlugin plugin;

	public FailLogRestoreAsyncTask(BillingManagerGooglePlugin plugin) {
		this.plugin = plugin;
		Context context = plugin.getContext();
		if (context != null) {
			dbHelper = new BillingDBHelper(context);
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		log.debug("FailRestoreAsyncTask start ");
		if (dbHelper == null) {
			log.debug("FailRestoreAsyncTask dbHelper is null ");
			return false;
		}
		ArrayList<PurchaseDbData> failedData = dbHelper.selectAll();
		
		// With nothing left to replay, the periodic timer is stopped, so no further tasks are
		// created until FailLogRestoreManager.start is called again.
		if (failedData != null && failedData.size() == 0) {
			log.debug("FailedData size 0. stop FailLogRestoreManager");
			FailLogRestoreManager.stop();
			return true;
		}
		log.debug("FailedData cnt " + failedData.size());
		for (PurchaseDbData data: failedData) {
			ConfirmInfoGoogleV3 ci = data.ci;
			log.debug("restore Failed Data " + ci.productId);
			// Checked before each row so that a cancel from FailLogRestoreManager ends the loop
			// early; rows not yet handled stay in the table for a later run.
			if (isCancelled()) {
				log.debug("FailRestoreAsyncTask canceled");
				break;
			}
			switch(data.purchaseStep) {
			case 3: // confirm step
				confirm(data);
				break;
			case 4: // consume step
				consume(data);
				break;
			default:
				log.debug("unknown step. delete db data " + data);
				// A step other than 3 or 4 can never be resumed, so the row is removed instead of
				// being retried forever.
				dbHelper.deleteByOrderId(ci.nhnOrderId);				
				break;
			}
		}
		log.debug("FailRestoreAsyncTask end");
		return true;
	}
	
	private void confirm(PurchaseDbData data) {
		ConfirmInfoGoogleV3 ci = data.ci;
		
		if (isCancelled()) {
			log.debug("FailRestoreAsyncTask canceled");
			return;
		}		
		ConfirmAPIImpl confirmAPI = new ConfirmAPIImpl();
		ConfirmResult confirmResult = confirmAPI.confirmPurchase(ci);
		log.debug("FailRestoreAsyncTask confirm " + confirmResult);
		
		// On success, a consumable goes on to the consume step, while a non-consumable has nothing
		// more to do and is deleted.
		if (confirmResult.isSucceed()) {
			if (ci.consumable) {
				// Because the row already exists, insertOrUpdate only changes purchase_step to 4,
				// so the stored time stays the same. If the consume below then fails, the next run
				// resumes at consume and skips the confirm.
				PurchaseDbData updateData = new PurchaseDbData(ci, 4, data.time);
				dbHelper.insertOrUpdate(updateData);
				consume(data);
			} else {
				dbHelper.deleteByOrderId(ci.nhnOrderId);				
			}
		} else {
			// The row is kept so that the next run retries the confirm, until deleteIfOldData
			// finds it past its lifetime.
			PurchaseFailInfo purchaseFailInfo = getBasicFailInfo(data);
			purchaseFailInfo.statusCode = "401";
			purchaseFailInfo.statusMsg = "FailLogRestore_confirm_fail";
			purchaseFailInfo.addExtraData(confirmResult.errorCode, confirmResult.message);
			BillingManager.getInstance().sendFailLog(purchaseFailInfo);			
			deleteIfOldData(data);
		}
	}
	
	private PurchaseFailInfo getBasicFailInfo(PurchaseDbData data) {
		PurchaseFailInfo purchaseFailInfo = new PurchaseFailInfo();
		// issueTime is the time of the report, not of the purchase, and no receipt is sent.
		purchaseFailInfo.issueTime = System.currentTimeMillis();
		purchaseFailInfo.userHash = data.ci.userId;
		purchaseFailInfo.orderId = data.ci.nhnOrderId;
		purchaseFailInfo.receipt = "";
		purchaseFailInfo.productId = data.ci.productId;
		purchaseFailInfo.confirmUrl = data.ci.url;
		purchaseFailInfo.pgCode = data.ci.pg.name();
		purchaseFailInfo.iabVersion = data.ci.iabVersion;
		return purchaseFailInfo;
	}

	private void consume(PurchaseDbData data) {
		ConfirmInfoGoogleV3 ci = data.ci;
		if (isCancelled()) {
			log.debug("FailRestoreAsyncTask canceled");
			return;
		}
		// Rows reach here from step 4 or from confirm, and only consumables are consumed; a
		// non-consumable row is simply removed.
		if (ci.consumable) {
			IabResult result = plugin.consumePurchase(ci.productId, ci.purchaseToken);
			if (result.isSuccess()) {
				dbHelper.deleteByOrderId(ci.nhnOrderId);
				log.debug("FailRestoreAsyncTask consume success. delete db data " + ci.productId);
			} else {
				log.error("FailRestoreAsyncTask consume fail");
				PurchaseFailInfo purchaseFailInfo = getBasicFailInfo(data);
				purchaseFailInfo.statusCode = "523";
				purchaseFailInfo.statusMsg = "FailLogRestore_consume_fail";
				purchaseFailInfo.addExtraData("" + result.getResponse(), result.getMessage());
				BillingManager.getInstance().sendFailLog(purchaseFailInfo);			
				// As with a failed confirm, the row survives for another attempt unless it is
				// already too old.
				deleteIfOldData(data);
			}
		} else {
			log.debug("FailRestoreAsyncTask confirmFailData non consumable");
			dbHelper.deleteByOrderId(ci.nhnOrderId);
		}
	}
	
	private void deleteIfOldData(PurchaseDbData data) {
		if (isOldData(data.time)) {
			log.debug("old data delete " + timeToString(data.time));
			ConfirmInfoGoogleV3 ci = data.ci;
			dbHelper.deleteByOrderId(ci.nhnOrderId);
		}
	}
	
	/**
	 * A row counts as old only when the current time is strictly past its time plus logDeleteTime;
	 * for example, with a time of 1,000 and a logDeleteTime of 500, it becomes old at 1,501 ms.
	 */
	private boolean isOldData(long dataTime) {
		long currentTime = System.currentTimeMillis();
		long validMiliSec = GoogleConfig.logDeleteTime;
		if (currentTime > (dataTime + validMiliSec)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Used only to make the deletion log readable.
	 */
	private String timeToString(long time) {
		Date date = new Date(time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		return dateFormat.format(date);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread after doInBackground returns, so the helper is no longer in use.
		dbHelper = null;
		super.onPostExecute(result);
	}
}
