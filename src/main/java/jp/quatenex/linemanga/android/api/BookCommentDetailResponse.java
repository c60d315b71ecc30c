/*
 * Response wrapper for a single comment, valid when base checks pass and result is present; the
 * comment inside result is not checked.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.Comment;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;

@Data
public class BookCommentDetailResponse extends ApiResponse {
    private Result result;
    @Data
    public static class Result {
        Comment comment;
    }

    /**
     * Keeps Lombok equality from matching other ApiResponse subclasses.
     */
    @Override
    public boolean canEqual(Object o) {
        return o instanceof BookCommentDetailResponse;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }

        return result != null;
    }
}
