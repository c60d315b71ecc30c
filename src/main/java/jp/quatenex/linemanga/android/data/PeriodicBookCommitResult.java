/*
 * Models the response of a periodic book commit: Gson maps first_purchase,
 * first_purchased_periodic and error_code into Result, and isValid requires both the superclass
 * check and a non-null result.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class PeriodicBookCommitResult extends ApiResponse {
    private Result result;

    public static class Result {
        @SerializedName("first_purchase")
        public boolean firstPurchase;
        @SerializedName("first_purchased_periodic")
        public boolean firstPurchasedPeriodic;
        @SerializedName("error_code")
        private String errorCode;

        public String getErrorCode() {
            return this.errorCode;
        }

        /**
         * TextUtils.isEmpty treats null and the empty string alike, so an error_code of "" reads
         * as no error code.
         */
        public boolean hasErrorCode() {
            return !TextUtils.isEmpty(this.errorCode);
        }
    }

    public Result getResult() {
        return this.result;
    }

    public boolean hasResult() {
        return this.result != null;
    }

    public boolean isValid() {
        return super.isValid() && hasResult();
    }
}
