/*
 * Auth response that is valid only when auth and response status pass and the result carries a
 * non-empty invite URL.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

public class InvitationCodeResult extends AuthResult {

	private InvitationCodeResult$Result result;

	public InvitationCodeResult$Result getResult() {
		return result;
	}

	public boolean hasResult() {
		return result != null;
	}

	public boolean isValid() {
		return isValidAuthStatus() && isValidResponseStatus() && hasResult() && !TextUtils.isEmpty(result.getInviteCodeUrl());
	}

}
