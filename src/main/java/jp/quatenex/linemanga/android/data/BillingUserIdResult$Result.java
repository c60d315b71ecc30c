/*
 * Result body holding the user key read from the JSON field user_key, plus a reference to its
 * enclosing response.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

public class BillingUserIdResult$Result {
	final BillingUserIdResult outer;

	public BillingUserIdResult$Result(BillingUserIdResult outer) {
		this.outer = outer;
	}

	@SerializedName("user_key")
	private String userKey;

	public String getUserKey() {
		return userKey;
	}
}
