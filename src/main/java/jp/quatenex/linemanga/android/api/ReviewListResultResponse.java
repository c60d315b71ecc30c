/*
 * Gson model for one page of book reviews, with paging fields inherited from BasePagingResult. It
 * holds the regular reviews, the best reviews, a best id and the total review count.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class ReviewListResultResponse extends ApiResponse {
    private Result result;

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Result extends BasePagingResult {
        ArrayList<Review> reviews;
        @SerializedName(value = "best_reviews")
        ArrayList<Review> bestReviews;
        @SerializedName(value = "best_id")
        int bestId;
        @SerializedName(value = "review_count")
        int reviewCount;
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof ReviewListResultResponse;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }
}
