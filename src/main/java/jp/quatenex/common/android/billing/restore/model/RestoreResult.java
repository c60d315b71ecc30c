/*
 * Derives result from the error: true only when error.status equals BillingError.SUCCESS, and a
 * null error throws.
 */
package jp.quatenex.common.android.billing.restore.model;

import jp.quatenex.common.android.billing.BillingError;

public class RestoreResult {

	public final boolean result;
	public final BillingError error;

	public RestoreResult(BillingError error) {
		this.error = error;
		this.result = error.status == BillingError.SUCCESS;
	}
}
