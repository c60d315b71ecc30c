/*
 * Fixed English texts returned by getters; ErrorMsgHandler picks among the error texts by status,
 * and MessagesFactory hands out one shared instance for every language.
 */
package jp.quatenex.common.android.billing.language;

/**
 * The texts that billing shows the user.
 */
public class Messages {

	/**
	 * The progress and success texts are not chosen by status in ErrorMsgHandler.
	 */
	public String getPurchasing() {
		return "Processing your purchase…";
	}

	public String getPurchaseSuccess() {
		return "The purchase is complete.";
	}

	public String getPrepareFail() {
		return "The purchase could not be started.";
	}

	public String getMarketUnusable() {
		return "Google Play billing is not available on this device.";
	}

	/**
	 * ErrorMsgHandler shows this for the confirm-fail-data code at step 1 (prepare).
	 */
	public String getPendingPurchase() {
		return "An earlier purchase is still being completed. Please try again in a moment.";
	}

	public String getReserveFail() {
		return "The order could not be placed.";
	}

	public String getPurchaseFail() {
		return "The payment was not made.";
	}

	public String getPurchaseCancel() {
		return "The purchase was cancelled.";
	}

	public String getConfirmFail() {
		return "The payment could not be confirmed.";
	}

	/**
	 * ErrorMsgHandler shows this for the status STATUS_CODE_CONFIRM_HOLD.
	 */
	public String getConfirmLater() {
		return "The payment is being confirmed; the coins will arrive shortly.";
	}

	public String getNetworkError() {
		return "Could not connect. Check the network and try again.";
	}

	public String getServerError() {
		return "The server could not process the purchase.";
	}

	public String getAuthError() {
		return "Please log in again.";
	}

	/**
	 * This is also the fallback for any status that ErrorMsgHandler cannot place.
	 */
	public String getUnexpectedError() {
		return "The purchase failed.";
	}
}
