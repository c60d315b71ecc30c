/*
 * Gson reads the delete answer into result, and isValid accepts it only when ApiResponse's own
 * check passes and a result object came with it.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

@Data
public final class CommentDeleteResponse extends ApiResponse {

    private final Result result;

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }

    @Data
    public static final class Result {
        /**
         * Whether the user still has a comment on the item.
         */
        @SerializedName("is_comment")
        private final boolean comment;
    }
}
