/*
 * Retrofit interface for book endpoints: detail, comments, recent lists, product and series lists,
 * visit history and purchase history. Several paths fix query parameters inside the URL, and
 * Retrofit appends the annotated arguments after them.
 */
package jp.quatenex.linemanga.android.api;

import java.util.Map;

import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.network.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface BookApi {
    @GET("api/v2/book/detail")
    Call<BookDetailResult> getBookDetail(@Query("id") String bookId, @Query("record_history") int recordHistory);

    /**
     * Same endpoint as getBookDetail with is_magic=1 always added.
     */
    @GET("api/v2/book/detail?is_magic=1")
    Call<BookDetailResult> getLatestUniqueBookDetail(@Query("id") String bookId, @Query("record_history") int recordHistory);

    @GET("api/book_comment/list")
    Call<BookCommentListResponse> getBookCommentList(@Query("book_id") String bookId, @Query("page") int page, @Query("sort_type") int sortType);

    @FormUrlEncoded
    @POST("api/book_comment/create_or_update")
    Call<ApiResponse> createOrUpdateBookComment(@Field("book_id") String bookId, @Field("nickname") String nickname, @Field("body") String body);

    @FormUrlEncoded
    @POST("api/book_comment/delete_by_book_comment_id")
    Call<CommentDeleteResponse> deleteCommentByBookCommentId(@Field("book_comment_id") String bookCommentId);

    @FormUrlEncoded
    @POST("api/book_review/delete")
    Call<ApiResponse> deleteBookReview(@Field("book_id") String bookId);

    @GET("api/book/recent_list")
    Call<NewBookListResult> getRecentList(@Query("page") int page);

    /**
     * rows=10000 asks for the whole series in a single page, including finished-purchase
     * information.
     */
    @GET("api/book/product_list?need_fin_of_purchase=1&include_whole_series=1&rows=10000")
    Call<ProductWithSeriesListResponse> getBulkPurchaseList(@Query("product_id") String seriesId);

    @GET("api/book/product_list?need_read_info=1&page=1")
    Call<ProductWithSeriesListResponse> getProductListWithReadInfo(@Query("product_id") String seriesId);

    /**
     * Rows are fixed at 10000 here while the page is still passed by the caller.
     */
    @GET("api/book/product_list?include_whole_series=1&rows=10000")
    Call<SeriesBookDTORListResponse> getProductListWithWholeSeries(@Query("product_id") String seriesId, @Query("page") int page);

    @GET("api/book/light_novel_recent_list")
    Call<NewBookListResult> getLightNovelRecentList(@Query("page") int page);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL, unlike the relative paths around it.
     */
    @GET("/api/book/visit_history")
    Call<BookDTOListResponse> getBookVisitHistory(@Query("page") int page);

    @GET("api/book/series_list?include_whole_series=1")
    Call<BookSeriesListResponse> getSeriesBookList(@Query("id") String bookId);

    /**
     * Each map entry becomes one query parameter, so the caller chooses the filter keys.
     */
    @GET("api/buy/history/list")
    Call<PurchaseHistoryResponse> getPurchaseHistoryList(@QueryMap Map<String, String> options);

    @GET("api/buy/history/list2")
    Call<PurchaseHistoryWithBuyEpochResponse> getPurchaseHistoryListWithBuyEpoch(@QueryMap Map<String, String> options);
}
