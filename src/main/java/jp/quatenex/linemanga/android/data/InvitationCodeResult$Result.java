/*
 * Result body holding the invite URL read from the JSON field invite_code_url, plus a reference to
 * its enclosing response.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

public class InvitationCodeResult$Result {
	final InvitationCodeResult outer;

	public InvitationCodeResult$Result(InvitationCodeResult outer) {
		this.outer = outer;
	}

	@SerializedName("invite_code_url")
	private String inviteCodeUrl;

	public String getInviteCodeUrl() {
		return inviteCodeUrl;
	}
}
