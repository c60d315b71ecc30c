/*
 * Gson model for the top review list of a book: the reviews plus review_count. It has no paging
 * fields, because Result does not extend BasePagingResult.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;

@Data
public class ReviewTopResultResponse extends ApiResponse {
    private Result result;

    @Data
    public static class Result {
        ArrayList<Review> reviews;
        @SerializedName(value = "review_count")
        int reviewCount;
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof ReviewTopResultResponse;
    }

    @Override
    public boolean isValid() {
        // Result must be non-null for the reply to count as valid.
        return super.isValid() && result != null;
    }
}
