/*
 * Retrofit calls for likes: creating, updating or deleting a like on a book, and adding or
 * cancelling a like on a review or comment. The two book calls always send book_id and
 * indies_book_id together. The review and comment calls share one path for create and one for
 * cancel, and differ only in which form field names the target.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.IineResult;
import jp.quatenex.linemanga.android.network.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IineApi {
    @FormUrlEncoded
    @POST("api/iine/create_or_update")
    Call<IineResult> createOrUpdate(
            @Field("book_id") String book_id,
            @Field("indies_book_id") String indies_book_id
    );

    @FormUrlEncoded
    @POST("api/iine/delete")
    Call<IineResult> delete(
            @Field("book_id") String book_id,
            @Field("indies_book_id") String indies_book_id
    );

    /**
     * All three create variants post to the same path with a single form field, so the field name
     * alone tells the server whether the id is a book comment, a book review or an indies book
     * comment.
     */
    @FormUrlEncoded
    @POST("api/iine/review_comment_create")
    Call<ApiResponse> createReviewOrCommentByBookCommentId(@Field("book_comment_id") long book_comment_id);

    @FormUrlEncoded
    @POST("api/iine/review_comment_create")
    Call<ApiResponse> createReviewOrCommentByBookReviewId(@Field("book_review_id") long book_review_id);

    @FormUrlEncoded
    @POST("api/iine/review_comment_create")
    Call<ApiResponse> createReviewOrCommentByIndiesBookCommentId(@Field("indies_book_comment_id") long bookCommentId);

    /**
     * The cancel variants match the create variants field for field, so cancelling a like must use
     * the same kind of id that created it.
     */
    @FormUrlEncoded
    @POST("api/iine/review_comment_cancel")
    Call<ApiResponse> cancelReviewOrCommentByBookCommentId(@Field("book_comment_id") long bookCommentId);

    @FormUrlEncoded
    @POST("api/iine/review_comment_cancel")
    Call<ApiResponse> cancelReviewOrCommentByBookReviewId(@Field("book_review_id") long bookReviewId);

    @FormUrlEncoded
    @POST("api/iine/review_comment_cancel")
    Call<ApiResponse> cancelReviewOrCommentByIndiesBookCommentId(@Field("indies_book_comment_id") long bookCommentId);
}
