/*
 * Coordinates a single in-app purchase flow through a process-wide instance. purchaseStart stores
 * the reservation, picks localized messages, shows a progress dialog and passes control to the
 * plugin for the reservation's payment gateway. The reserve and confirm callbacks route through
 * the same plugin and end in sendSuccessResult or sendFailResult; these notify the reservation's
 * listener and the plugin, then clear the reservation and hide the progress dialog. Only one
 * reservation is tracked at a time, and results for any other order id are dropped. The class also
 * tracks one active BillingHandler, used for restores, and a map of shop handlers keyed by product
 * code.
 */
package jp.quatenex.common.android.billing.control;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.BillingResult;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.common.android.billing.handler.BillingHandler;
import jp.quatenex.common.android.billing.handler.RestoreHandler;
import jp.quatenex.common.android.billing.language.ErrorMsgHandler;
import jp.quatenex.common.android.billing.language.Messages;
import jp.quatenex.common.android.billing.language.MessagesFactory;
import jp.quatenex.common.android.billing.log.BillingLogManager;
import jp.quatenex.common.android.billing.log.PurchaseFailInfo;
import jp.quatenex.common.android.billing.model.ConfirmInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;
import jp.quatenex.common.android.billing.util.DialogHelper;

public final class BillingManager {

	/**
	 * Created lazily by getInstance on first use.
	 */
	private static BillingManager instance = null;

	public static BillingLog log = new BillingLog("billing");

	/**
	 * At most one handler is active; restoreItem refuses to start while one is set, and
	 * disposeHandler clears it.
	 */
	private BillingHandler billingHandler = null;
	
	private Map<String, BillingShopApiHandler> shopMap = new HashMap<String, BillingShopApiHandler>();
	

	/**
	 * Set from the purchase locale by purchaseStart and filled with the default locale by
	 * getErrorMsg if still unset. sendSuccessResult reads it directly, so purchaseStart must run
	 * first.
	 */
	private Messages messages;

	public static BillingManager getInstance() {
		if (instance == null) {
			instance = new BillingManager();
		}
		return instance;
	}

	/**
	 * The purchase in progress, or null when idle; it is cleared on every success or failure
	 * result that is delivered.
	 */
	public Reservation reservation = null;

	public final void setBillingHandler(BillingHandler handler) {
		this.billingHandler = handler;
	}

	public final BillingHandler getBillingHandler() {
		return billingHandler;
	}

	public final void disposeHandler(BillingHandler handler) {
		// The handler is cleared only when it is the one currently set, so a finished old handler
		// cannot clear a newer one.
		if (billingHandler == handler) {
			billingHandler = null;
		} else {
			log.debug("disposeHandler diff handler");
		}
	}

	public final void executeHandler(BillingHandler handler) {
		// The handler is registered before execute runs, so it counts as active during its own
		// execution.
		setBillingHandler(handler);
		handler.execute();
	}

	public final boolean initBilling(Context context) {
		log.debug("BillingManager initBilling");
		// Initializes every gateway that has a plugin; each plugin's return value is only logged,
		// and this method always returns true.
		PG[] pgs = PG.values();
		for (PG pg : pgs) {
			BillingManagerPlugin plugin = pg.getPlugin();
			if (plugin != null) {
				boolean initValue = plugin.init(this, context);
				log.debug("BillingManager plugin " + pg + " init " + initValue);
			}
		}
		return true;
	}

	private BillingManagerPlugin getPlugin(PG pg) {
		BillingManagerPlugin plugin = pg.getPlugin();
		if (plugin == null) {
			// Gateways without their own plugin fall back to the DEFAULT gateway's plugin.
			plugin = PG.DEFAULT.getPlugin();
		}
		
		return plugin;
	}
	
	public final void onDestroyContext() {
		// Only the current reservation's plugin is notified; the reservation itself is kept, and
		// the progress dialog is closed in every case.
		if (reservation != null) {
			PG pg = reservation.purchaseInfo.pg;
			BillingManagerPlugin plugin = getPlugin(pg);
			plugin.onDestroyContext();
			log.debug("BillingManager plugin " + pg + " onDestroyContext");
		}

		stopProgress();
	}

	/**
	 * 결제를 시작한다.
	 */
	public final void purchaseStart(Activity activity, Reservation reservation) {
		log.debug("purchaseStart " + reservation.purchaseInfo);

		// Messages are chosen before the progress dialog because the dialog text comes from them.
		// Calling this while another reservation is active replaces that reservation without
		// sending it any result.
		messages = MessagesFactory.getMessages(LocaleFlag
				.getInstance(reservation.purchaseInfo.locale));

		// The reservation is stored before the plugin is called, so results that arrive during
		// onPurchaseStart can find it.
		this.reservation = reservation;
		startProgress(activity, messages.getPurchasing());

		getPlugin(reservation.purchaseInfo.pg).onPurchaseStart(activity,
				reservation);
	}

	/**
	 * 구매 내역 복구
	 * 
	 * @param context
	 * @param listener
	 * @param request
	 */
	public final void restoreItem(Context context,
			RestoreListener listener, RestoreRequest request) {
		log.debug("restoreItem " + request);
		// A restore is refused while any handler is active, including another restore; the refusal
		// goes to the listener as a BillingError rather than an exception.
		if (getBillingHandler() != null) {
			log.debug("restoreItem billingHandler exist");
			BillingError error = new BillingError(1, 1, "billingHandler exist");
			RestoreResult resResult = new RestoreResult(error);
			listener.onRestoreResult(resResult);
			return;
		}
		RestoreHandler handler = new RestoreHandler(context, listener, request);
		executeHandler(handler);
	}

	/**
	 * 구매예약 완료
	 * 
	 * @param reservation
	 * @param result
	 */
	public final void onCompleteReserve(Reservation reservation,
			ReservationResult result) {
		log.debug("onCompleteReserve " + result);
		// On success, the order id and confirm URL are stored on the reservation before the plugin
		// runs, so later results are matched by isCurrentOrder against that id.
		if (result.isSucceed() == true) {
			reservation.setOrderId(result.nhnOrderId);
			reservation.setConfirmUrl(result.confirmUrl);

			BillingManagerPlugin plugin = getPlugin(reservation.purchaseInfo.pg);
			plugin.onCompleteReserve(reservation, result);
		} else {
			// A failed reservation skips the order id check and fails whatever reservation is
			// current.
			BillingError error = new BillingError(2,
					result.status, result.errorCode, result.message);
			sendFailResult(error);
		}
	}

	/**
	 * 구매 확인 완료
	 * 
	 * @param info
	 * @param result
	 */
	public final void onCompleteConfirm(ConfirmInfo info,
			ConfirmResult result) {
		log.debug("onCompleteConfirm " + result);
		// The plugin sees the confirm result before the final result is sent, while the
		// reservation is still set.
		BillingManagerPlugin plugin = getPlugin(info.pg);
		plugin.onCompleteConfirm(info, result);
		if (result.isSucceed() == true) {
			sendSuccessResult(result.orderId, result.returnParam);
		} else {
			BillingError error = new BillingError(4,
					result.status, result.errorCode, result.message);
			// Only for error code 12302003 are the signed data and signature attached as reasons;
			// sendFailLog copies reasons into the fail log's extra data.
			if(result.errorCode.equals("12302003")) {
				error.addReason("signedData", info.signedData);
				error.addReason("signature", info.signature);
			}
			
			sendFailInCurrentJob(result.orderId, error);
		}
	}

	/**
	 * 구매 완료 성공
	 * 
	 * @param nhnOrderId
	 * @param returnParam
	 */
	public final void sendSuccessResult(String nhnOrderId, String returnParam) {
		log.debug(String.format("sendSuccessResult orderId:%s returnParam:%s",
				nhnOrderId, returnParam));
		// A result for any order other than the current one is dropped: with reservation order "A"
		// and incoming "B", nothing is sent and the progress dialog stays up.
		if (isCurrentOrder(nhnOrderId) == false) {
			return;
		}

		// A success uses a zero error with the success message as its status text.
		BillingError error = new BillingError(0, 0);
		error.statusMessage = messages.getPurchaseSuccess();
		BillingResult result = new BillingResult(true, returnParam, error);
		reservation.listener.onPurchaseResult(result);

		getPlugin(reservation.purchaseInfo.pg).onSuccessResult(nhnOrderId,
				returnParam);

		// The reservation is cleared only after both the listener and the plugin have been
		// notified.
		reservation = null;
		stopProgress();
	}

	public final boolean isCurrentOrder(String nhnOrderId) {
		// Both checks must pass; a reservation whose order id has not yet been set will not match.
		if (reservation == null) {
			log.debug("isCurrentOrder reservation null");
			return false;
		}

		if (!nhnOrderId.equals(reservation.getOrderId())) {
			log.debug("isCurrentOrder orderId diff. reserveId:" + reservation.getOrderId() + " paramId:" + nhnOrderId);
			return false;
		}
		return true;
	}

	public final void sendFailInCurrentJob(String nhnOrderId, BillingError error) {
		log.debug(String.format("sendFailInCurrentJob orderId:%s", nhnOrderId));
		// The fail result is sent only if the order id matches the current reservation.
		if (isCurrentOrder(nhnOrderId) == false) {
			return;
		}
		
		sendFailResult(error);
	}

	/**
	 * 구매 실패
	 * 
	 * @param error
	 */
	public final void sendFailResult(BillingError error) {
		// With no reservation there is no listener to notify, so the error is only logged.
		if (reservation == null) {
			log.debug("sendFailResult reservation not exist");
			return;
		}

		// The message is set before the result and the fail log are built, so both carry it.
		error.statusMessage = getErrorMsg(error);

		BillingResult result = new BillingResult(false,
				reservation.purchaseInfo.returnParam, error);
		reservation.listener.onPurchaseResult(result);
		getPlugin(reservation.purchaseInfo.pg).onFailResult(error);
		// The log is built from the reservation before it is cleared below; reversing these steps
		// would pass a null reservation.
		sendFailLog(reservation, error);

		reservation = null;
		stopProgress();
	}

	/**
	 * 구매 실패 log 전송
	 * @param error
	 */
	private void sendFailLog(Reservation reservation, BillingError error) {
		// 예약 단계의 에러와 status 302 는 로그를 보내지 않는다.
		if(2 == error.getStep()
				|| 302 == error.status	) {
			return;
		}
		
		PurchaseInfo info  = reservation.purchaseInfo;
		PurchaseFailInfo failInfo = new PurchaseFailInfo();
		failInfo.issueTime = System.currentTimeMillis();
		failInfo.userHash = info.userHash;
		failInfo.orderId = reservation.getOrderId();
		// The receipt is always sent as an empty string.
		failInfo.receipt = "";
		failInfo.productId = info.productId;
		failInfo.statusCode = error.status+"";
		failInfo.statusMsg = error.statusMessage;
		failInfo.confirmUrl = reservation.getConfirmUrl();
		failInfo.pgCode = info.pg.toString();
		
		// Every reason on the error goes into the log's extra data, including the signature data
		// added for 12302003.
		for (String key : error.reasonMap.keySet()) {
			String value = error.reasonMap.get(key);
			failInfo.addExtraData(key, value);
		}
		
		sendFailLog(failInfo);
	}
	
	/**
	 * 단말에서의 구매 실패 로그를 전송한다.
	 * @param failLog
	 */
	public final void sendFailLog(PurchaseFailInfo failLog) {
		BillingLogManager manager = BillingLogManager.getInstance();
		// When logging is off, the failure record is dropped silently.
		if(manager.isLogging() == false) {
			return;
		}
		manager.sendFailLog(failLog);
	}
	
	/**
	 * 사용자에게 보여줄 에러 메시지를 구한다.
	 * 
	 * @param error
	 * @return 구매 결과 메시지
	 */
	public final String getErrorMsg(BillingError error) {
		String errorMsg = "";

		// Falls back to the default locale when no purchase has set the messages.
		if (messages == null) {
			messages = MessagesFactory.getMessages(LocaleFlag
					.getInstance(Locale.getDefault()));
		}

		// status 202, 402 인 경우 reasonMap 의 마지막 값을 메시지로 사용한다.
		if (error.status == 202
				|| error.status == 402) {
			// The value read last while iterating reasonMap wins, so which reason that is depends
			// on that map's iteration order.
			for (String key : error.reasonMap.keySet()) {
				String value = error.reasonMap.get(key);
				errorMsg = value;
			}
		} 
		

		// If no reason value was taken, or the one taken was empty, the message is looked up by
		// status.
		if (errorMsg.length() <= 0) {
			int status = error.status;
			errorMsg = ErrorMsgHandler.getMessage(messages, status);
		}

		return errorMsg;
	}
	
	public final void addShopHandler(String productCode, BillingShopApiHandler handler) { 
		// A later handler for the same product code replaces the earlier one; getShopHandler
		// returns null for an unregistered code.
		shopMap.put(productCode, handler);
	}
	
	public final BillingShopApiHandler getShopHandler(String productCode) {
		return shopMap.get(productCode);
	}

	public final void startProgress(Context context, String message) {
		// Both dialog calls go through DialogHelper's static methods, so only one progress dialog
		// is tracked for the whole process.
		DialogHelper.startProgress(context, message);
	}

	public final void stopProgress() {
		DialogHelper.stopProgress();
	}
	
}
