/*
 * Paged comment list response whose result adds the comment count, the best comment id and the
 * comments to PaginatedResult. isValid requires base validity and a present result, but not a
 * non-null comment list.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.Comment;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;

@Data
public class BookCommentListResponse extends ApiResponse {
    private Result result;

    @Data
    public static class Result extends PaginatedResult {
        @SerializedName("comment_count")
        private int commentCount;

        /**
         * Stays -1 when the JSON omits best_id, because Gson builds Result through its no-argument
         * constructor.
         */
        @SerializedName("best_id")
        private int bestId = -1;

        private List<Comment> comments;
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof BookCommentListResponse;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }

        return result != null;
    }
}
