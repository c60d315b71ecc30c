/*
 * Static test helpers that take the registered Google plugin from PG.GOOGLE and drive it outside
 * the reservation flow: launching a purchase with the caller's listener and payload, consuming
 * every owned purchase, and wiping the purchase table. They cast and use the plugin directly, so
 * create() and IAB setup must already have run.
 */
package jp.quatenex.common.android.billing.google;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.google.db.BillingDBHelper;
import jp.quatenex.common.android.billing.google.iab3.GetPurchaseResult;
import jp.quatenex.common.android.billing.google.iab3.IabHelper;
import jp.quatenex.common.android.billing.google.iab3.Purchase;

/**
 * 구글 빌링 플러그인 테스트 케이스.
 */
public class TestGooglePlugin {
	private static BillingLog log = new BillingLog("billing_plugin_google");

	public static void v3Purchase(Activity activity, String productId, int requestCodePurchase, IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener, String developerPayload) {
		((BillingManagerGooglePlugin)PG.GOOGLE.getPlugin()).v3Purchase(activity, productId, requestCodePurchase, onIabPurchaseFinishedListener, developerPayload);
	}
	
	/**
	 * Consumes every owned purchase synchronously, with no server confirmation or database rows
	 * involved; the consume results are not checked.
	 */
	public static void getPurchasesAndConsume() {
		log.debug("getPurchasesAndConsume start");
		
		BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin)PG.GOOGLE.getPlugin();
		
		GetPurchaseResult result = plugin.getPurchases();
		if (result == null || !result.isSuccessed()) {
			log.debug("getPurchasesAndConsume result fail");				
			return;
		}

		ArrayList<Purchase> purchases = (ArrayList<Purchase>)result.getPurchaseList(); 
		
		if (purchases == null || purchases.size() == 0) {
			log.debug("getPurchasesAndConsume list 0");
			return;
		}
		
		for (Purchase p : purchases) {
			plugin.consumePurchase(p.getSku(), p.getToken());
		}
	}

	/**
	 * Deletes the table through a new helper of its own, separate from the plugin's dbHelper.
	 */
	public static void clearLogData(Context context) {
		BillingDBHelper helper = new BillingDBHelper(context);
		helper.deleteTable();
	}
}
