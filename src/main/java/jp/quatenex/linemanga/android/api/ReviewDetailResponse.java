/*
 * Gson model wrapping a single Review under result. isValid rejects the reply when result is
 * absent, even if the base response check passes.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;

@Data
public class ReviewDetailResponse extends ApiResponse {
    private Result result;

    @Data
    public static class Result {
        Review review;
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof ReviewDetailResponse;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }
}
