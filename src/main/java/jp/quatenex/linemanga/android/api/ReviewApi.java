/*
 * Retrofit declarations for review reads keyed by book id: a sorted, paged list, a detail and a
 * top list. A product-keyed detail call is also declared, marked deprecated.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ReviewApi {

    @Deprecated
    @GET("api/product_review/detail")
    Call<ReviewDetailResponse> getProductReviewDetail(@Query("product_id") String product_id);

    @GET("api/book_review/list")
    Call<ReviewListResultResponse> getBookReviewList(@Query("book_id") String book_id, @Query("page") int page, @Query("sort_type") int sortType);

    @GET("api/book_review/detail")
    Call<ReviewDetailResponse> getBookReviewDetail(@Query("book_id") String book_id);

    @GET("api/book_review/top_list")
    Call<ReviewTopResultResponse> getBookReviewTopList(@Query("book_id") String book_id);
}
