/*
 * Drives Google in-app purchases for the billing manager. onPurchaseStart first settles any
 * leftover purchase row in the local database for the same product, then starts ReserveAsynTask,
 * and onCompleteReserve launches the store purchase flow with a developer payload built from the
 * reservation. The purchase callback stores the purchase as step 3 and starts server confirmation.
 * onCompleteConfirm then either deletes that row or stores step 4 and consumes the item, deleting
 * the row once the consume succeeds. The IabHelper and database helper are created lazily in
 * setupIAB and shared by every path, and most entry points first call checkSetupHelper, which
 * makes the call fail and restarts setup while setup is not done. Restores run on a background
 * RestoreThread that re-sends each matching owned purchase for confirmation.
 */
package jp.quatenex.common.android.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.api.task.ConfirmAsyncTask;
import jp.quatenex.common.android.billing.api.task.ReserveAsynTask;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.commons.StringUtils;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.control.BillingManagerPlugin;
import jp.quatenex.common.android.billing.google.db.BillingDBHelper;
import jp.quatenex.common.android.billing.google.iab3.GetPurchaseResult;
import jp.quatenex.common.android.billing.google.iab3.IabException;
import jp.quatenex.common.android.billing.google.iab3.IabHelper;
import jp.quatenex.common.android.billing.google.iab3.IabResult;
import jp.quatenex.common.android.billing.google.iab3.Purchase;
import jp.quatenex.common.android.billing.google.iab3.SimplePurchase;
import jp.quatenex.common.android.billing.google.iab3.SkuDetailResult;
import jp.quatenex.common.android.billing.google.model.ConfirmInfoGoogleV3;
import jp.quatenex.common.android.billing.google.model.DeveloperPayload;
import jp.quatenex.common.android.billing.google.model.PurchaseDbData;
import jp.quatenex.common.android.billing.google.util.PayloadUtil;
import jp.quatenex.common.android.billing.model.ConfirmInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.RestoreAction;
import jp.quatenex.common.android.billing.test.BillingTestConfig;

/**
 * 구글 빌링 플러그인.
 * 결제 시작, 영수증 삭제, 결제 복구.
 */
public final class BillingManagerGooglePlugin extends BillingManagerPlugin {

	/**
	 * The PG slot holding the single instance; create() fills it and other classes such as
	 * RestoreActionGoogleV3 reach the plugin through PG.GOOGLE.getPlugin().
	 */
	public static final PG NAME = PG.GOOGLE;
	private static BillingLog log = new BillingLog("billing_plugin_google");
	
	/**
	 * Null until the first setupIAB call with a non-null context, and checkSetupHelper reports not
	 * ready while it is null.
	 */
	private IabHelper iabHelper = null;
	/**
	 * Holds rows for purchases not yet fully processed, deleted by order id. It is null before
	 * setupIAB and again after disposeIab, and then every database wrapper here only logs.
	 */
	private BillingDBHelper dbHelper = null;
	
	/**
	 * Set by onPurchaseStart and read by purchaseStartIab3; onCompleteReserve works on the
	 * reservation passed to it instead.
	 */
	private Reservation reservation = null;
	/**
	 * Passed to launchPurchaseFlow from requestPurchaseMarket; it stays held until the next
	 * onPurchaseStart replaces it.
	 */
	private Activity purchaseActivity;

	/**
	 * Synchronized so that two concurrent callers can't both find the slot empty and register two
	 * instances; later calls change nothing.
	 */
	public static final synchronized void create() {
		if (NAME.getPlugin() == null) {
			NAME.setPlugin(new BillingManagerGooglePlugin());
		}
	}
	
	private BillingManagerGooglePlugin() {
	}

	@Override
	public boolean init(BillingManager manager, Context context) {
		// The base init result is returned whatever IAB setup does, because setup reports only
		// through the listener below.
		boolean result = super.init(manager, context);
		
		setupIAB(context, new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// The restore runs only when setup succeeded and isBillingSupported(3) returned 0,
				// and restoreAllItem(true) limits it to purchases whose payload is marked
				// consumable.
				if (result.isSuccess() && isV3BillingSupported() == 0) {
					// 1회 복원
					if (GoogleConfig.restoreAtsetup) {
						log.debug("onIabSetupFinished restore start");
						restoreAllItem(true);
					}
				}
			}
		});
		return result;
	}
			
	public IabHelper getIab3Helper() {
		return iabHelper;
	}
	
	/**
	 * The listener is answered in every case: a null context gives an error result without
	 * creating the helpers, a finished setup gives an immediate success result, and otherwise
	 * startSetup receives a wrapper that logs before forwarding.
	 */
	public void setupIAB(final Context context, final IabHelper.OnIabSetupFinishedListener listener) {
		log.debug("setupIAB");
		if (context == null) {
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(-2001, "context is null"));
			}
			return;
		}
		
		// Each helper is created once and then reused, so repeated setupIAB calls keep the same
		// helper objects.
		if (iabHelper == null) {
			iabHelper = new IabHelper(context);
        }
		if (dbHelper == null) {
			dbHelper = new BillingDBHelper(context);
        }
		
		if (iabHelper.isSetupDone()) {
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(0, "Setup already done."));
			}
			return;
		}
		
		OnIabsetupFinishedListenerImpl androidListener = new OnIabsetupFinishedListenerImpl(listener);
		
		iabHelper.startSetup(androidListener);
	}
	
	/**
	 * Only dbHelper is cleared, so database calls become no-ops afterwards, while iabHelper keeps
	 * its object and a later setupIAB reuses it rather than creating a new one.
	 */
	public void disposeIab() {
		log.debug("disposeIab");
		if (iabHelper != null) {
			// Don't forget to clean up the connection when you're done with it.
        	// Otherwise you'll leak the connection into Google Play.
			iabHelper.dispose();
		}
		dbHelper = null;
	}
	
	/**
	 * Logs the setup result before handing it to the caller's listener; with a null listener the
	 * result is only logged.
	 */
	class OnIabsetupFinishedListenerImpl implements IabHelper.OnIabSetupFinishedListener {
		IabHelper.OnIabSetupFinishedListener listener = null;
		
		public OnIabsetupFinishedListenerImpl(IabHelper.OnIabSetupFinishedListener setupListener) {
			listener = setupListener;
		}
		
		@Override
		public void onIabSetupFinished(IabResult result) {
			log.debug("setupIab3 result " + result);
			if (listener != null) {
				listener.onIabSetupFinished(result);
			}
		}
	}
	
	/**
	 * Returns true only when the helper exists and its setup is done. If setup is not done, it
	 * calls startSetup with no listener and still returns false, so the current call fails and a
	 * later one may pass. Callers turn false into their own failure result.
	 */
	private boolean checkSetupHelper() {
		if (iabHelper == null) {
			log.debug("checkSetupHelper false. iab helper null");
			return false;
		}
		
		if (!iabHelper.isSetupDone()) {
			log.debug("checkSetupHelper false. start setup");
			iabHelper.startSetup(null);
			return false;
		}
		return true;
	}	
	
	/**
	 * Returns 0 when version 3 is supported and -2002 when the helper is not ready (which also
	 * starts setup). It returns -1001 when the service call throws RemoteException, and otherwise
	 * the code from isBillingSupported.
	 */
	public int isV3BillingSupported() {
		if (!checkSetupHelper()) {
			return -2002;
		}
		
		int support;
		try {
			support = iabHelper.isBillingSupported(3);
		} catch (RemoteException e) {
			log.error("isBillingSupported", e);
			support = -1001;
		}
		log.debug("isV3BillingSupported support " + support);
		return support;
	}
	
	@Override
	public void onPurchaseStart(Activity activity, Reservation reservation) {
		this.reservation = reservation;
		this.purchaseActivity = activity;
		purchaseStartIab3();
	}

	private void purchaseStartIab3() {
		int supported = isV3BillingSupported();
		if (supported != 0) {
			// The support code is appended to the message; for example, a helper that is not ready
			// gives "BillingSupported_fail_-2002".
			BillingError error = new BillingError(1, 21, "BillingSupported_fail_" + supported);
			error.addReason("model", Build.MODEL);
			error.addReason("os", Build.VERSION.RELEASE);
			mManager.sendFailResult(error);
			return;
		}
		
		// 실패한 케이스 체크
		PurchaseDbData purchaseDbData = getFailedDbData(reservation.purchaseInfo);
		if (purchaseDbData != null) {
			String errorMessage = "";
			
			ConfirmInfoGoogleV3 confirmInfo = purchaseDbData.ci;
			int purchaseStep = purchaseDbData.purchaseStep;
			// Step 3 re-sends confirmation and still ends this attempt with an error, because
			// errorMessage is set.
			switch (purchaseStep) {
			// 구매 완료, 검증 서버 검증 필요
			case 3:
				errorMessage = "checkFailedData_confirmFailData_exist";
				confirmServerV3(confirmInfo);
				break;
				
			// 구매, 검증서버 검증완료. 아이템 소비 필요
			case 4:
				// Either the stored confirm info or the current reservation can mark the product
				// consumable. The consume here is synchronous, and success (which consumePurchase
				// also reports for a not-owned response) deletes the row and lets the new
				// reservation go ahead.
				boolean consumable = confirmInfo.consumable || reservation.purchaseInfo.consumable;
				if (consumable) {
					IabResult consumeResult = consumePurchase(confirmInfo.productId, confirmInfo.purchaseToken);
					if (consumeResult.isSuccess()) {
						log.debug("consume Failed Data. delete db data " + confirmInfo.productId);
						dbDeleteByOrderId(confirmInfo.nhnOrderId);
					} else {
						errorMessage = "checkFailedData_consumeFailData_exist:";
						log.error("consume Failed Data. consume fail");
					}
				} else {
					// A non-consumable step-4 row is left in place and the reservation goes ahead.
					log.debug("confirmFailData non consumable");
				}
				break;

			// Any other step is treated as stale: the row is deleted and the purchase goes ahead.
			default:
				log.debug("delete db data " + purchaseDbData);
				dbDeleteByOrderId(confirmInfo.nhnOrderId);
				break;
			}
			
			// Only step 3 and a failed step-4 consume set a message, and only those cases stop
			// here without reserving.
			if (StringUtils.isNotEmpty(errorMessage)) {
				BillingError error = new BillingError(1, 22, errorMessage);
				error.addReason("nhnOrderId", confirmInfo.nhnOrderId);
				mManager.sendFailResult(error);
				return;
			}
		}
		
		new ReserveAsynTask(reservation).execute();
	}
	
	/**
	 * Scans every stored row and compares product ids. It returns the first match, or null when
	 * nothing matches or the database helper is gone.
	 */
	private PurchaseDbData getFailedDbData(PurchaseInfo purchaseInfo) {
		if (dbHelper == null) {
			return null;
		}
		
		for (PurchaseDbData purchase : dbHelper.selectAll()) {
			ConfirmInfoGoogleV3 data = purchase.ci;
			if (purchaseInfo.productId.equals(data.productId)) {
				return purchase;
			}
		}
		
		return null;
	}
	
	@Override
	public void onCompleteReserve(Reservation reservation, ReservationResult reservationResult) {
		// With the test switch virtualPurchase on, the store is skipped and placeholder data goes
		// straight to server confirmation.
		if (BillingTestConfig.virtualPurchase) {
			virtualConfirm(reservation);
			return;
		}
		
		requestPurchaseMarket(reservation);
	}
	
	private void requestPurchaseMarket(Reservation reservation) {
		if (reservation == null) {
			BillingError error = new BillingError(3, 99);
			error.addReason("reservation", "reservation is null");
			mManager.sendFailResult(error);
			return;
		}
		
		PurchaseInfo purchaseInfo = reservation.purchaseInfo;
		// The payload packs user hash, order id, confirm URL, version "3" and the consumable flag.
		// This lets the purchase callback and RestoreThread rebuild the confirm info from the
		// payload string alone.
		String developerPayload = PayloadUtil.makePayload(reservation.purchaseInfo.userHash
									, reservation.getOrderId()
									, reservation.getConfirmUrl()
									, "3"
									, reservation.purchaseInfo.consumable
									);
		
		log.debug("developerPayload length : "+developerPayload.length());
		// Payloads of 255 characters or more are rejected before the store is called; for example,
		// a 260-character payload fails here with BillingError(3, 99).
		if (developerPayload.length() >= 255) {	
			BillingError error = new BillingError(3, 99);
			error.addReason("developerPayload", "payload length over");
			mManager.sendFailResult(error);
		} else {	
			v3Purchase(purchaseActivity, purchaseInfo, developerPayload);
		}
	}
	
	protected void v3Purchase(Activity activity, PurchaseInfo purchaseInfo, String payload) {
		// The listener keeps the same payload string so that its callback can parse the order id,
		// confirm URL and consumable flag back out of it.
		IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new OnIabPurchaseFinishedListenerImpl(payload, purchaseInfo.productId);
		
		String productId = purchaseInfo.productId;
		v3Purchase(activity, productId, GoogleConfig.requestCodePurchase, onIabPurchaseFinishedListener, payload);
	}

	/**
	 * TestGooglePlugin also calls this overload, passing its own listener and payload.
	 */
	protected void v3Purchase(Activity activity, String productId, int requestCodePurchase, IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener, String developerPayload) {
		log.debug("v3PurchaseStart");
		if (!checkSetupHelper()) {
			BillingError error = new BillingError(3, 99);
			error.addReason("v3Purchase", "checkSetupHelper false");
			mManager.sendFailResult(error);
			return;
		}
		
		iabHelper.launchPurchaseFlow(activity, productId, requestCodePurchase, onIabPurchaseFinishedListener, developerPayload);
	}
	
	/**
	 * Handles the store result for one launch. It reads the payload it was built with, not the
	 * payload on the returned purchase.
	 */
	class OnIabPurchaseFinishedListenerImpl implements IabHelper.OnIabPurchaseFinishedListener {
		String developerPayload = "";
		String productId;
		
		public OnIabPurchaseFinishedListenerImpl(String developerPayload, String productId) {
			this.developerPayload = developerPayload;
			this.productId = productId;
		}
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// The payload is parsed before the result is checked so that failure reports can also
			// carry the order id.
			DeveloperPayload parsedPayload = PayloadUtil.separatePayload(developerPayload);

			log.debug("onIabPurchaseFinished result:" + result + " Purchase:" + purchase);
			if (result.isFailure()) {
				onPurchaseFailed(result, parsedPayload);
				return;
			}
	
			if (purchase == null) {
				 mManager.sendFailInCurrentJob(parsedPayload.nhnOrderId, new BillingError(3, 1, "purchase info null"));
				return;
			}
			
			// Receipt JSON, signature, SKU and token come from the store purchase; order id, user,
			// confirm URL and the consumable flag come from the payload.
			ConfirmInfoGoogleV3 confirmInfo = new ConfirmInfoGoogleV3(parsedPayload.confirmUrl
																	, parsedPayload.nhnOrderId
																	, parsedPayload.userId
																	, purchase.getOriginalJson() // receipt
																	, purchase.getSignature() // signature
																	, PG.GOOGLE
																	, "3" // iap version
																	, purchase.getSku() // productId
																	, purchase.getToken() // purchase token
																	, parsedPayload.consumable);
			
			// The row is stored as step 3 before confirmation, so if confirmation does not
			// succeed, the next purchase start of this product re-sends it.
			dbInsertOrUpdate(new PurchaseDbData(confirmInfo, 3, System.currentTimeMillis()));
			new ConfirmAsyncTask(confirmInfo).execute();
		}
		
		/**
		 * Response 1 maps to type 2 and every other response maps to type 1; for example, response
		 * 6 is reported as type 1 with the store's message.
		 */
		void onPurchaseFailed(IabResult result, DeveloperPayload parsedPayload) {
			final int resultCode = result.getResponse();
			String resultMessage = result.getMessage();
			int resultType;
			// 1: user canceled
			if (resultCode == 1) {
				resultType = 2;
			} else {
				resultType = 1;
			}
			mManager.sendFailInCurrentJob(parsedPayload.nhnOrderId, new BillingError(3, resultType, resultMessage));
			
			// 7: item already owned
			if (resultCode == 7 && parsedPayload.consumable) {
				restoreAndConsume(productId);
			}
		}
	}
	
	/**
	 * The payload is built and parsed the same way as in the real flow, and then placeholder
	 * receipt, signature and token are confirmed. The virtualConfirm flag makes onCompleteConfirm
	 * skip the consume step.
	 */
	private void virtualConfirm(Reservation reservation) {
		log.debug("virtualConfirm");
		PurchaseInfo purchaseInfo = reservation.purchaseInfo;
		String developerPayload = PayloadUtil.makePayload(reservation.purchaseInfo.userHash
				, reservation.getOrderId()
				, reservation.getConfirmUrl()
				, "3"
				, reservation.purchaseInfo.consumable
				);
		
		DeveloperPayload parsedPayload = PayloadUtil.separatePayload(developerPayload);
		ConfirmInfoGoogleV3 confirmInfo = new ConfirmInfoGoogleV3(parsedPayload.confirmUrl
																, parsedPayload.nhnOrderId
																, parsedPayload.userId
																, "receipt"
																, "signature"
																, PG.GOOGLE
																, "3"
																, purchaseInfo.productId
																, "testToken"
																, parsedPayload.consumable);
		confirmInfo.virtualConfirm = BillingTestConfig.virtualPurchase;
		confirmServerV3(confirmInfo);
	}
	
	/**
	 * Task creation is posted to the main looper, so callers on background threads such as
	 * RestoreThread still start the task on the main thread.
	 */
	private synchronized void confirmServerV3(final ConfirmInfo ci) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				new ConfirmAsyncTask(ci).execute();
			}
		});
	}
	
	@Override
	public void onCompleteConfirm(ConfirmInfo ci, ConfirmResult result) {
		// Only a successful confirmation changes the database; after a failure the step-3 row
		// stays for purchaseStartIab3 to retry.
		if (result.isSucceed()) {
			ConfirmInfoGoogleV3 confirmInfo = (ConfirmInfoGoogleV3)ci;
			if (confirmInfo.virtualConfirm) {
				log.debug("virtualConfirm. do not consume.");
				return;
			}
			
			boolean consumable = confirmInfo.consumable;
			// A consumable purchase is marked step 4 before the asynchronous consume, so that
			// purchaseStartIab3 retries an unfinished consume. A non-consumable purchase needs
			// nothing more, and its row is deleted.
			if (consumable) {
				dbInsertOrUpdate(new PurchaseDbData(confirmInfo, 4, System.currentTimeMillis()));
				consumePurchaseAsync(confirmInfo.productId, confirmInfo.purchaseToken, new OnConsumeFinishedListenerImpl(confirmInfo));
			} else {
				log.debug("delete purchase log");
				dbDeleteByOrderId(confirmInfo.nhnOrderId);
			}
		}
	}
	
	@Override
	public void onSuccessResult(String nhnOrderId, String detailMessage) {
		// do nothing
	}

	@Override
	public void onFailResult(BillingError billingError) {
		// do nothing
	}
	
	@Override
	public void onDestroyContext() {
	}
	
	/**
	 * Deletes the row on success or on a not-owned response (8). Any other failure keeps the
	 * step-4 row, so the consume is retried at the next purchase start of that product.
	 */
	class OnConsumeFinishedListenerImpl implements IabHelper.OnConsumeFinishedListener {
		ConfirmInfoGoogleV3 ci;
		public OnConsumeFinishedListenerImpl(ConfirmInfoGoogleV3 confirmInfo) {
			ci = confirmInfo;
		}
		
		public void onConsumeFinished(SimplePurchase purchase, IabResult result) {
			log.debug("onConsumeFinished " + purchase.mSku + " result:" + result);
			if (result.isSuccess()) {
				log.debug("delete purchase log");
				dbDeleteByOrderId(ci.nhnOrderId);
			} else  {
				// 8: item not owned
				if (result.getResponse() == 8) {
					log.debug("BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED. delete purchase log");
					dbDeleteByOrderId(ci.nhnOrderId);
				}
			}
		}
	}
	
	/**
	 * Both database wrappers only log and return while dbHelper is null, that is, before setupIAB
	 * or after disposeIab.
	 */
	private void dbInsertOrUpdate(PurchaseDbData purchaseDbData) {
		if (dbHelper == null) {
			log.debug("dbInsertOrUpdate dbHelper null");
			return;
		}
		
		dbHelper.insertOrUpdate(purchaseDbData);
	}

	private void dbDeleteByOrderId(String orderId) {
		if (dbHelper == null) {
			log.debug("dbDeleteByOrderId dbHelper null");
			return;
		}
		
		dbHelper.deleteByOrderId(orderId);
	}
	
	/**
	 * Starts a background restore limited to one product id. onlyConsumable stays false, so only
	 * the product filter applies.
	 */
	private void restoreAndConsume(String productId) {
		RestoreThread restoreThread = new RestoreThread();
		restoreThread.productId = productId;
		restoreThread.start();
	}
	
	/**
	 * Queries owned purchases off the calling thread and sends each matching one to confirmation;
	 * its two public fields must be set before start().
	 */
	class RestoreThread extends Thread {
		public boolean onlyConsumable = false;
		public String productId = "";
		
		public void run() {
			log.debug("RestoreThread start");
			GetPurchaseResult result = getPurchases();
			if (result == null || !result.isSuccessed()) {
				log.debug("restoreConsumableItem result fail");				
				return;
			}

			ArrayList<Purchase> purchases = (ArrayList<Purchase>)result.getPurchaseList(); 
			if (purchases == null || purchases.size() == 0) {
				log.debug("restoreConsumableItem list 0");
				return;
			}
			
			for (Purchase p : purchases) {
				confirmPurchase(p);
			}
		}
		
		/**
		 * A purchase is skipped when its payload version is "2", when onlyConsumable is set and
		 * the payload is not consumable, or when productId is non-empty and differs from the SKU.
		 * For example, with productId "a", a purchase of "b" is skipped. Accepted purchases are
		 * stored as step 3 and confirmed.
		 */
		public void confirmPurchase(Purchase purchase) {
			DeveloperPayload payload = PayloadUtil.separatePayload(purchase.getDeveloperPayload());

			log.debug(payload.toString());
			
			if (payload.iabVersion.equals("2")) {
				return;
			}
			
			if (this.onlyConsumable && !payload.consumable) {
				return;
			}
			
			if (StringUtils.isNotEmpty(this.productId) && !this.productId.equals(purchase.getSku())) {
				return;
			}
			
			log.debug("restoreConsumableItem " + purchase.getSku());
	
			ConfirmInfoGoogleV3 confirmInfo = new ConfirmInfoGoogleV3(payload.confirmUrl
					, payload.nhnOrderId
					, payload.userId
					, purchase.getOriginalJson() // receipt
					, purchase.getSignature() // signature
					, PG.GOOGLE
					, "3" // iap version
					, purchase.getSku() // productId
					, purchase.getToken() // purchase token
					, payload.consumable);
	
			dbInsertOrUpdate(new PurchaseDbData(confirmInfo, 3, System.currentTimeMillis()));
			confirmServerV3(confirmInfo);			
		}
	}
	
	/**
	 * Forwards only results that carry GoogleConfig.requestCodePurchase, and only once setup is
	 * done; anything else is dropped without reaching the purchase listener.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (!checkSetupHelper()) {
			log.debug("handleActivityResult checkSetupHelper false");
			return;
		}

		if (GoogleConfig.requestCodePurchase != requestCode) {
			return;
		}

		iabHelper.handleActivityResult(requestCode, resultCode, data);
	}
		
	/**
	 * Starts a restore over all owned products; productId stays empty, so no SKU filter applies.
	 */
	private void restoreAllItem(boolean onlyConsumable) {
		RestoreThread restoreThread = new RestoreThread();
		restoreThread.onlyConsumable = onlyConsumable;
		restoreThread.start();
	}
	
	public SkuDetailResult getSkuDetails(String productId) {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(productId);
		return getSkuDetails(skuList);
	}
	
	/**
	 * Checks the input before querying: a helper that is not ready, a null or empty list, and more
	 * than 20 ids each give a -1 result without a store call. For example, 21 ids fail with the
	 * maximum-count message.
	 */
	public SkuDetailResult getSkuDetails(ArrayList<String> skuList) {
		if (!checkSetupHelper()) {
			log.debug("getSkuDetails false. Setup IAB3");
			SkuDetailResult result = new SkuDetailResult(-1, "init fail");
			return result;
		}
		
		if (skuList == null || skuList.size() == 0) {
			log.debug("getSkuDetails zero");
			SkuDetailResult result = new SkuDetailResult(-1, "sku count zero");
			return result;
		}
		
		if (skuList.size() > 20) {
			log.debug("getSkuDetails size over " + skuList.size());
			SkuDetailResult result = new SkuDetailResult(-1, "sku count over. maximum count is 20");
			return result;
		}
		
		SkuDetailResult result = iabHelper.querySkuDetails(skuList);
		return result;
	}
	
	/**
	 * A synchronous consume that treats response 8 as success, so callers delete the row in either
	 * case; a setup failure or an IabException becomes -1. With the test switch consumeFail on,
	 * the token is replaced by a fixed test value.
	 */
	public IabResult consumePurchase(String productId, String purchaseToken) {
		log.debug("consumePurchase " + productId);

		if (BillingTestConfig.consumeFail) {
			purchaseToken = "testFailToken";
			log.debug("consume with testToken");
		}
		
		IabResult result = new IabResult(-1);
		
		if (!checkSetupHelper()) {
			log.debug("iab3 is not setup");
			result.setResponse(-1, "setup_fail");
			return result;
		}
		
		try {
			int consumeRet = iabHelper.consume(new SimplePurchase(productId, purchaseToken));
			// 8 (item not owned) is treated as consumed
			if (consumeRet == 0 || consumeRet == 8) {
				result.setResponse(0);
			} else {
				result.setResponse(consumeRet);
			}
		} catch (IabException e) {
			log.error("consumePurchase", e);
			result.setResponse(-1, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * The listener receives the result, including an immediate -1 "setup_fail" result when the
	 * helper is not ready. Unlike consumePurchase, response 8 reaches the listener unchanged, and
	 * OnConsumeFinishedListenerImpl checks for it itself.
	 */
	public void consumePurchaseAsync(String productId, String purchaseToken, IabHelper.OnConsumeFinishedListener onConsumeFinishedListener) {
		log.debug("consumePurchaseAsync " + productId);
		
		if (BillingTestConfig.consumeFail) {
			purchaseToken = "testFailToken";
			log.debug("consume with testToken");
		}
		
		if (!checkSetupHelper()) {
			log.debug("iab3 is not setup");
			if (onConsumeFinishedListener != null) {
				IabResult result = new IabResult(-1, "setup_fail");
				onConsumeFinishedListener.onConsumeFinished(new SimplePurchase(productId, purchaseToken), result);
			}
			return;
		}
		
		iabHelper.consumeAsync(new SimplePurchase(productId, purchaseToken), onConsumeFinishedListener);
	}
	
	/**
	 * A synchronous inventory query; its own failure paths (helper not ready, IabException) return
	 * a result with response code -1 rather than null.
	 */
	public GetPurchaseResult getPurchases() {
		log.debug("getPurchases");
		GetPurchaseResult result = null;
		
		if (!checkSetupHelper()) {
			log.debug("getPurchases false. Setup IAB3");
			result = new GetPurchaseResult();
			result.setResponseCode(-1);
			return result;
		}
		
		try {
			result = iabHelper.queryInventory();
			log.debug("getPurchaseList result " + result.isSuccessed());
		} catch (IabException e) {
			log.debug("getPurchaseList exception", e);
			result = new GetPurchaseResult();
			result.setResponseCode(-1);
		}
		
		return result;
	}
	
	/**
	 * Works like getPurchases but through a listener; when the helper is not ready, the listener
	 * is answered at once with -1 results.
	 */
	public void getPurchasesAsync(IabHelper.QueryInventoryFinishedListener listener) {
		log.debug("getPurchasesAsync");
		
		if (!checkSetupHelper()) {
			log.debug("getPurchasesAsync false. Setup IAB3");
			if (listener != null) {
				listener.onQueryInventoryFinished(new IabResult(-1, "setup_fail"), new GetPurchaseResult(-1));
			}
			return;
		}
		
		iabHelper.queryInventoryAsync(listener);
	}
	
}
