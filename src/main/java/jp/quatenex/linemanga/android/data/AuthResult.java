/*
 * Wraps a response status parsed from JSON and answers two checks on it: whether authentication is
 * still valid and whether the API call succeeded. A missing status or an empty code counts as a
 * pass in both checks.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class AuthResult {

    private Status status;

    public Status getStatus() {
        return status;
    }

    public boolean isValidAuthStatus() {

        // status がない場合はエラーではないので、true を返す。
        if (status == null) {
            return true;
        }

        if (!status.hasCode() || !status.hasErrorCode()) {
            return true;
        }
        // Only the pair of code "403" and error code 20001 marks authentication as invalid; every
        // other combination passes.
        if ("403".equals(status.code) && status.errorCode == 20001) {
            return false;
        }
        return true;
    }

    /**
     * APIが成功したかどうかを判別する
     *
     * @return 成功の場合：true
     *         失敗の場合：false
     */
    public boolean isValidResponseStatus() {
        if (status == null) {
            return true;
        }

        if (!status.hasCode()) {
            return true;
        }

        // A present code passes only when it is exactly the string "200", so "201" or "500"
        // returns false.
        return "200".equals(status.code);
    }

    public static class Status {
        private String code;
        @SerializedName(value = "error_code")
        private Integer errorCode;
        private String message;

        public boolean hasErrorCode() {
            return errorCode != null;
        }

        public int getErrorCode() {
            // Unboxes the Integer, so callers must check hasErrorCode() first or a null value
            // throws NullPointerException.
            return errorCode;
        }

        public boolean hasCode() {
            return !TextUtils.isEmpty(code);
        }

        public String getCode() {
            return code;
        }

        public boolean hasMessage() {
            return !TextUtils.isEmpty(message);
        }

        public String getMessage() {
            return message;
        }
    }
}
