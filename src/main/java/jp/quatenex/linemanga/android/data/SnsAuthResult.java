/*
 * Validates an SNS auth response. It needs a good response status and a payload, then an account
 * name if the user is authenticated or a redirect URL if not. The auth status check is not used
 * here.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

public class SnsAuthResult extends AuthResult {
    @SerializedName(value = "result")
    private SnsAuth result;

    public SnsAuth getResult() {
        return this.result;
    }

    public boolean isValid() {
        if (!isValidResponseStatus()) {
            return false;
        }
        if (this.result == null) {
            return false;
        }
        if (this.result.isAuthenticated()) {
            return this.result.getAccountName() != null;
        }
        return this.result.getRedirectUrl() != null;
    }
}
