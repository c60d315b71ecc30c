/*
 * Each Retrofit method returns a Call to run later. The list, detail and read-status calls carry
 * their own response classes, each valid only when ApiResponse's check passes and result is
 * non-null, while create and deleteComment answer with a bare ApiResponse.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.MyComment;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Reports of reviews and comments, and the user's own posts with the reports on them.
 */
public interface CommentUserReportApi {

    @FormUrlEncoded
    @POST("api/comment_user_report/create")
    Call<ApiResponse> create(@Field("book_review_id") Long bookReviewId,
                             @Field("book_comment_id") Long bookCommentId,
                             @Field("product_review_id") Long productReviewId,
                             @Field("indies_book_comment_id") Long indiesBookCommentId,
                             @Field("comment") String comment,
                             @Field("reason_id") int reasonId);

    /**
     * page selects one page of the user's posts, and Result echoes that page while hasNext marks
     * whether a later page exists.
     */
    @GET("api/comment_user_report/my_comment_list")
    Call<CommentListResponse> getCommentList(@Query("page") int page);

    /**
     * id is the report id as a String, the same kind of value deleteComment takes.
     */
    @GET("api/comment_user_report/detail")
    Call<CommentDetailResponse> getCommentDetail(@Query("id") String reportId);

    @FormUrlEncoded
    @POST("api/comment_user_report/delete_comment")
    Call<ApiResponse> deleteComment(@Field("id") String reportId);

    /**
     * Takes no parameters; the answer's Result holds only the hasUnread flag.
     */
    @GET("api/comment_user_report/read_status")
    Call<CommentReadStatusResponse> getCommentReadStatus();

    @Data
    final class CommentListResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Result {
            private final ArrayList<MyComment> comments;
            private final int page;
            @SerializedName("has_next")
            private final boolean hasNext;
        }
    }

    @Data
    final class CommentDetailResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Result {
            @SerializedName("user_report")
            private final UserReport userReport;

            /**
             * Gson maps report_reason and is_query_form onto these final fields by name; a key
             * missing from the JSON leaves its field at null or false.
             */
            @Data
            public static final class UserReport {
                @SerializedName("report_reason")
                private final String reportReason;
                /**
                 * The user is asked to answer through the contact form.
                 */
                @SerializedName("is_query_form")
                private final boolean queryForm;
            }
        }
    }

    @Data
    final class CommentReadStatusResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Result {
            @SerializedName("has_unread")
            private final boolean hasUnread;
        }
    }
}
