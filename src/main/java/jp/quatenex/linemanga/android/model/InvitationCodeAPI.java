/*
 * Asks the API client for the invite code URL at a fixed path and returns it parsed as
 * InvitationCodeResult, passing IOException and AuthException on to the caller.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;

import jp.quatenex.linemanga.android.data.InvitationCodeResult;

public class InvitationCodeAPI extends APIBase {

	public InvitationCodeAPI(Context context) {
		super(context);
	}

	/**
	 * API : 招待URLを取得する
	 */
	public InvitationCodeResult getInvitationCodeUrl() throws java.io.IOException, jp.quatenex.linemanga.android.exception.AuthException {
		return this.getAPIClient().fetchObject(
				"/api/invite_code/get_invite_code_url",
				InvitationCodeResult.class);
	}
}
