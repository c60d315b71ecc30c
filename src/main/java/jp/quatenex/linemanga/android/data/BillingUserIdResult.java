/*
 * Auth response whose validity also requires a result with a non-empty user key; short-circuit
 * evaluation keeps getUserKey from running on a null result.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

public class BillingUserIdResult extends AuthResult {

	private BillingUserIdResult$Result result;

	public BillingUserIdResult$Result getResult() {
		return result;
	}

	public boolean hasResult() {
		return result != null;
	}

	public boolean isValid() {
		return isValidAuthStatus() && isValidResponseStatus() && hasResult() && !TextUtils.isEmpty(result.getUserKey());
	}

}
