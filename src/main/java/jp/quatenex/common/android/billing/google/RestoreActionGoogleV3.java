/*
 * Restores Google purchases for the restore framework. It gets the plugin through PG.GOOGLE,
 * checks version 3 billing support, queries owned purchases synchronously and sends every receipt
 * and signature together in one RestoreReceipt to confirmRestore. Each failed check reports
 * through onFail with its own message, and an empty inventory counts as success with an empty
 * list.
 */
package jp.quatenex.common.android.billing.google;

import java.util.ArrayList;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.google.iab3.GetPurchaseResult;
import jp.quatenex.common.android.billing.google.iab3.Purchase;
import jp.quatenex.common.android.billing.restore.RestoreAction;
import jp.quatenex.common.android.billing.restore.model.RestoreReceipt;

public class RestoreActionGoogleV3 extends RestoreAction {
	private static BillingLog log = new BillingLog("billing_plugin_google");

	@Override
	public void onStartRestore() {
		BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin)PG.GOOGLE.getPlugin();
		if (plugin == null) {
			onFail(1, 1, "plugin_is_null");
			return;
		}
		
		if (plugin.isV3BillingSupported() != 0) {
			onFail(1, 1, "billing_supported_fail");
			return;
		}
		
		GetPurchaseResult result = plugin.getPurchases();
		if (result == null || !result.isSuccessed()) {
			log.debug("onStartRestore getPurchases result fail");				
			onFail(3, 1, "getPurchases_fail");
			return;
		}

		ArrayList<Purchase> purchases = (ArrayList<Purchase>)result.getPurchaseList(); 
		
		if (purchases == null || purchases.size() == 0) {
			log.debug("onStartRestore list 0");
			// The request's returnParam is passed back unchanged along with the empty list.
			onSuccess(new ArrayList<>(), this.restoreRequest.returnParam);
			return;
		}
			
		// Version "3" tags the batch the same way the plugin tags its payloads.
		RestoreReceipt restoreReceipts = new RestoreReceipt("3");
		for (Purchase p : purchases) {
			restoreReceipts.addReceiptInfo(p.getOriginalJson(), p.getSignature());
		}
		confirmRestore(restoreReceipts);
	}

	@Override
	public void onPostRestore() {
	}
}
