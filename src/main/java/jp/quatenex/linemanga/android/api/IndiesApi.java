/*
 * Retrofit calls for the indies area: the top page, book comments, author, genre, tag and
 * list-based product listings, product and book details, and reserving a book. GET calls pass
 * their arguments as query parameters and POST calls send form-encoded fields. Each method returns
 * a typed Call whose body class decides how the reply is parsed.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.IndiesBookReserveResult;
import jp.quatenex.linemanga.android.data.IndiesBookResult;
import jp.quatenex.linemanga.android.data.IndiesProductListResult;
import jp.quatenex.linemanga.android.data.IndiesProductResult;
import jp.quatenex.linemanga.android.data.IndiesTopResult;
import jp.quatenex.linemanga.android.network.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IndiesApi {
    @GET("api/indies/")
    Call<IndiesTopResult> getTop();

    @FormUrlEncoded
    @POST("api/indies/book_comment/delete_by_indies_book_comment_id")
    Call<CommentDeleteResponse> deleteCommentByIndiesBookCommentId(@Field("indies_book_comment_id") String indies_book_comment_id);

    /**
     * Sends the book id, nickname and comment body as form fields; the plain ApiResponse reply
     * carries no result data.
     */
    @FormUrlEncoded
    @POST("api/indies/book_comment/create_or_update")
    Call<ApiResponse> createOrUpdateBookComment(
            @Field("book_id") String bookId,
            @Field("nickname") String nickname,
            @Field("body") String body
    );

    /**
     * Comments come back one page at a time, with sort_type choosing the order.
     */
    @GET("api/indies/book_comment/list")
    Call<BookCommentListResponse> getBookCommentList(
            @Query("book_id") String bookId,
            @Query("page") int page,
            @Query("sort_type") int sortType
    );

    @GET("api/indies/search_product/author_list")
    Call<SearchAuthorProductListResponse> getSearchAuthorProductList(
            @Query("author_id") String author_id,
            @Query("page") int page
    );

    /**
     * Uses the v2 path, unlike the other indies calls.
     */
    @FormUrlEncoded
    @POST("api/v2/indies/reserve")
    Call<IndiesBookReserveResult> reserve(@Field("book_id") String book_id);

    /**
     * The path starts with a slash, so Retrofit resolves it from the host root instead of
     * appending it to the base URL's path as it does for the other, relative paths.
     */
    @GET("/api/indies/product/genre_ranking")
    Call<IndiesProductListResult> getProductRanking(
            @Query("genre_id") String genreId,
            @Query("page") int page
    );

    /**
     * The fixed indies_top=1 query in the path is sent on every call, along with tag_id and page,
     * and the path sits under tag_item rather than indies.
     */
    @GET("api/tag_item/list?indies_top=1")
    Call<IndiesProductListResult> getProductEventTagList(
            @Query("tag_id") String tagId,
            @Query("page") int page
    );

    @GET("api/indies/product/recent_list")
    Call<IndiesProductListResult> getProductRecentList(@Query("page") int page);

    @GET("api/indies/product/update_list")
    Call<IndiesProductListResult> getProductUpdateList(@Query("page") int page);

    @GET("api/indies/product/weekly_ranking")
    Call<IndiesProductListResult> getProductWeeklyRankingList(@Query("page") int page);

    @GET("api/indies/product/heatingup_ranking")
    Call<IndiesProductListResult> getProductHeatingUpRankingList(@Query("page") int page);

    @GET("api/indies/product/detail")
    Call<IndiesProductResult> getProductDetail(@Query("id") String id);

    /**
     * rows sets the page size and sort_type the order; the reply type treats a page with no books
     * as invalid.
     */
    @GET("api/indies/book/product_list")
    Call<IndiesProductBookListResult> getProductBookList(
            @Query("product_id") String productId,
            @Query("page") int page,
            @Query("sort_type") int sortType,
            @Query("rows") int rows
    );

    @GET("api/indies/book/detail")
    Call<IndiesBookResult> getBookDetail(@Query("id") String id);
}
