/*
 * setFromJson fills the fields from a share answer, and the accessors read them back. The has- and
 * is-methods reduce them to the checks made after a share.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The answer to a share (LINE friend or group, timeline, Twitter, Facebook).
 */
public class ShareResult {

    private boolean shareSuccess;
    private String message;
    private boolean enableReadingAhead;
    private boolean showFreeCoin;
    private boolean authenticated;
    private String redirectUrl;
    private int errorCode;

    public void setFromJson(JSONObject json) {
        shareSuccess = json.optBoolean("is_share_success");
        // message and redirect_url are null when the key is missing or JSON null, so hasMessage is
        // false for null as well as for an empty string.
        message = json.isNull("message") ? null : json.optString("message");
        enableReadingAhead = json.optBoolean("is_enable_reading_ahead");
        showFreeCoin = json.optBoolean("show_free_coin");
        // This flag defaults to true, so only an explicit false marks the account as not linked.
        // The other booleans default to false when absent.
        authenticated = json.optBoolean("is_authenticated", true);
        redirectUrl = json.isNull("redirect_url") ? null : json.optString("redirect_url");
        errorCode = json.optInt("error_code");
    }

    public boolean isShareSuccess() {
        return shareSuccess;
    }

    public boolean hasMessage() {
        return !TextUtils.isEmpty(message);
    }

    public String getMessage() {
        return message;
    }

    public boolean isEnableReadingAhead() {
        return enableReadingAhead;
    }

    public boolean showFreeCoin() {
        return showFreeCoin;
    }

    /**
     * False when the SNS account is not linked yet; {@link #getRedirectUrl()} then links it.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean hasErrorCode() {
        return errorCode != 0;
    }
}
