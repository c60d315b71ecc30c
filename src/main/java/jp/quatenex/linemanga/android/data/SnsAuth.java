/*
 * Carries the result of a social network sign-in check. The account name, numeric auth status and
 * redirect URL come from JSON, and an SnsType is held through setSnsType.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

public class SnsAuth {
    @SerializedName(value = "account_name")
    private String accountName;

    @SerializedName(value = "auth_status")
    private int authStatus;

    @SerializedName(value = "redirect_url")
    private String redirectUrl;
    
    private SnsType snsType;

    public int authStatus() {
        return this.authStatus;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }
    
    public SnsType getSnsType() {
        return this.snsType;
    }

    /**
     * Only status 1 counts as authenticated. Any other value, including 0 when the key is absent,
     * does not.
     */
    public boolean isAuthenticated() {
        return this.authStatus == 1;
    }
    
    public void setSnsType(SnsType snsType) {
        this.snsType = snsType;
    }
}
