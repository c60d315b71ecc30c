/*
 * Picks a message in three passes: first the code part alone for general errors, then exact
 * step-and-code pairs, then the step alone; anything left over is unexpected.
 */
package jp.quatenex.common.android.billing.language;

import jp.quatenex.common.android.billing.BillingError;

/**
 * The text for a billing status (step * 100 + code, see BillingError).
 */
public final class ErrorMsgHandler {

	private ErrorMsgHandler() {
	}

	public static String getMessage(Messages messages, int status) {
		// These four codes win at every step, so for example a network failure at any step shows
		// the network text.
		switch (status % 100) {
			case BillingError.STATUS_NETWORK:
				return messages.getNetworkError();
			case BillingError.STATUS_SERVER:
				return messages.getServerError();
			case BillingError.STATUS_AUTH:
				return messages.getAuthError();
			case BillingError.STATUS_UNEXPECTED:
				return messages.getUnexpectedError();
		}
		switch (status) {
			// 100 plus a code matches that code only at step 1, while STATUS_CODE_PURCHASE_CANCEL
			// and STATUS_CODE_CONFIRM_HOLD are matched as complete statuses.
			case 100 + BillingError.STATUS_MARKET_UNUSABLE:
				return messages.getMarketUnusable();
			case 100 + BillingError.STATUS_CONFIRM_FAIL_DATA:
				return messages.getPendingPurchase();
			case BillingError.STATUS_CODE_PURCHASE_CANCEL:
				return messages.getPurchaseCancel();
			case BillingError.STATUS_CODE_CONFIRM_HOLD:
				return messages.getConfirmLater();
		}
		// This falls back to the step's general text; a step outside these four gets the
		// unexpected text.
		switch (status / 100) {
			case BillingError.STEP_PREPARE:
				return messages.getPrepareFail();
			case BillingError.STEP_RESERVE:
				return messages.getReserveFail();
			case BillingError.STEP_PURCHASE:
				return messages.getPurchaseFail();
			case BillingError.STEP_CONFIRM:
				return messages.getConfirmFail();
			default:
				return messages.getUnexpectedError();
		}
	}
}
