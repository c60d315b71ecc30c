/*
 * Models the reply of an SNS authentication request. The result reports an auth status, and
 * isValid uses it to choose which field must be present: an authorised result needs an account
 * name, and any other status needs a redirect URL.
 */
package jp.quatenex.linemanga.android.api;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.data.SnsType;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public final class SnsAuthResponse extends ApiResponse {

	@Getter
	private final Result result;

	public SnsAuthResponse(Result result) {
		this.result = result;
	}

	@Override
	public boolean isValid() {
		if (!super.isValid() || result == null) {
			return false;
		}
		// Example: authStatus 1 with an empty accountName is invalid even if redirectUrl is set,
		// while authStatus 0 with a non-empty redirectUrl is valid.
		return result.isAuthorised()
				? !TextUtils.isEmpty(result.getAccountName())
				: !TextUtils.isEmpty(result.getRedirectUrl());
	}

	public class Result {

		/* package */ static final int STATUS_AUTHORIZED = 1;

		@SerializedName("account_name") @Getter
		private String accountName;

		@SerializedName("auth_status") @Getter
		private int authStatus;

		@SerializedName("redirect_url") @Getter
		private String redirectUrl;

		@Getter @Setter
		private SnsType snsType;

		/**
		 * Only status value 1 counts as authorised; every other value, including the int default
		 * 0, does not.
		 */
		public boolean isAuthorised() {
			return authStatus == STATUS_AUTHORIZED;
		}

	}

}
