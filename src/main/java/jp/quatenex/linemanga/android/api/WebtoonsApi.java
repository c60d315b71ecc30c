/*
 * Declares the Retrofit endpoints for webtoon details, articles and their comments. Methods taking
 * an ApiCallback return at once and report asynchronously, while the one with a return type blocks
 * the calling thread until the response arrives. Articles and comments are addressed by a webtoon
 * id plus an article number, except for deletion by comment id.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.WebtoonsArticleResult;
import jp.quatenex.linemanga.android.data.WebtoonsResult;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface WebtoonsApi {

    @GET("/api/webtoons/detail")
    void getDetail(@Query("id") String id,
                   ApiCallback<WebtoonsResult> callback);

    @GET("/api/webtoons/article")
    void getArticle(@Query("id") String id,
                    @Query("no") String no,
                    ApiCallback<WebtoonsArticleResult> callback);

    /**
     * Saves the comment for the given webtoon and article; the bookId argument is sent as
     * webtoons_id.
     */
    @FormUrlEncoded
    @POST("/api/webtoons_comment/create_or_update")
    void createOrUpdateBookComment(@Field("webtoons_id") String bookId,
                           @Field("no") int articleNo,
                           @Field("nickname") String nickname,
                           @Field("body") String body,
                           ApiCallback<ApiResponse> callback);

    @Deprecated
    @FormUrlEncoded
    @POST("/api/webtoons_comment/delete")
    void deleteBookComment(@Field("webtoons_id") String bookId,
                           @Field("no") int articleNo,
                           ApiCallback<ApiResponse> callback);

    /**
     * Deletes a single comment by its own id, unlike the deprecated delete, which targets a
     * webtoon and an article.
     */
    @FormUrlEncoded
    @POST("/api/webtoons_comment/delete_by_webtoons_comment_id")
    void deleteCommentByWebtoonsCommentId(@Field("webtoons_comment_id") String bookCommentId,
                                          ApiCallback<CommentDeleteResponse> callback);

    /**
     * Synchronous overload of the comment list; it waits on the network, so Android forbids
     * calling it from the main thread.
     */
    @GET("/api/webtoons_comment/list")
    BookCommentListResponse getBookCommentList(@Query("webtoons_id") String bookId,
                                               @Query("no") int articleNo,
                                               @Query("page") int page);

    @GET("/api/webtoons_comment/list")
    void getBookCommentList(@Query("webtoons_id") String bookId,
                            @Query("no") int articleNo,
                            @Query("page") int page,
                            ApiCallback<BookCommentListResponse> callback);

    @GET("/api/webtoons_comment/detail")
    void getBookCommentDetail(@Query("webtoons_id") String bookId,
                                    @Query("no") int articleNo,
                                    ApiCallback<BookCommentDetailResponse> callback);
}
