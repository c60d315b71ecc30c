/*
 * Gson model of the error object. error_code is kept as a string, and isSpecificError is true only
 * for the maintenance and need-update codes, not the invalid-token code.
 */
package jp.quatenex.linemanga.android.network;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Error {

    public static final String ERROR_CODE_NEED_UPDATE = "990001";
    public static final String ERROR_CODE_MAINTAINING = "990002";
    public static final String ERROR_CODE_INVALID_TOKEN = "010001";

    @SerializedName("error_code")
    private final String errorCode;
    private final String message;

    public boolean isSpecificError() {
        return ERROR_CODE_MAINTAINING.equals(errorCode) || ERROR_CODE_NEED_UPDATE.equals(errorCode);
    }

}
