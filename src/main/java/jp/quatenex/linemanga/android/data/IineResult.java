/*
 * A response that counts as valid only when the base response check passes and its nested result
 * carries no nonzero error code.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class IineResult extends ApiResponse {

    private Result result;


    public static class Result {
        @SerializedName("error_code")
        public int errorCode;
        @SerializedName("message")
        public String message;
    }

    /**
     * A null result counts as no error, and error_code 0 means success; error_code 3 would make
     * isValid return false.
     */
    private boolean isHaveError() {
        if(result == null) {
            return false;
        }

        if(result.errorCode != 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }

        return !isHaveError();
    }
}
