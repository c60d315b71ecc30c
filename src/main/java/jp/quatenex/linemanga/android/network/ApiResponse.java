/*
 * Gson model of the common status and error envelope, with checks used by ApiCallback to decide
 * whether a response is an error. Missing status, code or error code always count as valid.
 */
package jp.quatenex.linemanga.android.network;

import lombok.Data;

@Data
public class ApiResponse {

    private Status status;
    private Error error;

    public ApiResponse() {
    }

    public ApiResponse(Status status) {
        this.status = status;
    }

    public boolean isValidAuthStatus() {
        if (status == null) {
            return true;
        } else if (status.getCode() == null || status.getErrorCode() == null) {
            return true;
        }

        // A 403 with error code 20001 means the session is no longer authorized
        if ("403".equals(status.getCode()) && status.getErrorCode() == 20001) {
            return false;
        }

        return true;
    }

    public boolean containSpecificError() {
        return error != null && error.isSpecificError();
    }

    public boolean isValidResponseStatus() {
        if (status == null) {
            return true;
        } else if (status.getCode() == null) {
            return true;
        }

        // Example: code "503" returns false, and so does "201"; only the exact string "200"
        // passes.
        return "200".equals(status.getCode());
    }

    public boolean isValid() {
        return isValidAuthStatus() && isValidResponseStatus() && !containSpecificError();
    }
}
