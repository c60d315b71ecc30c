/*
 * Models the JSON body of a paginated book-review listing, which counts as valid only when the
 * parent check passes and a result object was parsed.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class BookReviewListResponse
        extends ApiResponse {
    private Result result;

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }


    /**
     * Generated equality ignores the inherited pagination fields, because callSuper is false.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Result extends PaginatedResult {
        @SerializedName("review_count")
        private int reviewCount;

        private List<Review> reviews;
    }
}
