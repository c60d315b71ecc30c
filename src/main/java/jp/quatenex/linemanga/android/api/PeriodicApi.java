/*
 * Retrofit declarations for the periodic section. GET calls read the top page, book detail,
 * episode lists, and the recent, visited, daily ranking, weekly and pay history lists.
 * Form-encoded POSTs send commit and reserve requests for a book. Each method returns a Call that
 * does nothing until the caller executes or enqueues it.
 */
package jp.quatenex.linemanga.android.api;

import java.util.Map;

import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.PeriodicBookCommitResult;
import jp.quatenex.linemanga.android.data.PeriodicBookReserveResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface PeriodicApi {
    @GET("api/v2/periodic2/")
    Call<PeriodicTopResponse> getTop(@Query("gender") int gender);

    @GET("api/periodic2/book/detail")
    Call<BookDetailResult> getBookDetail(@Query("id") String bookId);

    /**
     * This overload sends no rows parameter, while the overload below adds one.
     */
    @GET("api/periodic2/episode_list")
    Call<ProductWithSeriesListResponse> getEpisodeList(@Query("product_id") String productId,
                                                       @Query("page") int page,
                                                       @Query("sort_type") int sortType);

    @GET("api/periodic2/episode_list")
    Call<ProductWithSeriesListResponse> getEpisodeList(@Query("product_id") String productId,
                                                       @Query("page") int page,
                                                       @Query("sort_type") int sortType,
                                                       @Query("rows") int rows);

    /**
     * The value rows=20 is fixed in the path, and Retrofit appends page and gender after it,
     * giving for example recent_list?rows=20&page=2&gender=1.
     */
    @GET("api/v2/periodic2/recent_list?rows=20")
    Call<PeriodicBookListResponse> getPeriodicRecentList(@Query("page") int page, @Query("gender") int gender);

    /**
     * Each map entry becomes one query parameter. The leading slash makes Retrofit resolve this
     * path from the host root instead of relative to the base URL's path.
     */
    @GET("/api/periodic2/visit_history")
    Call<PeriodicBookListResponse> getPeriodicVisitHistory(@QueryMap Map<String, String> historyKey);

    @GET("api/periodic2/pay_history")
    Call<PurchaseHistoryResponse> getPayHistory(@Query("page") int page);

    @FormUrlEncoded
    @POST("api/v2/periodic2/commit")
    Call<PeriodicBookCommitResult> postCommit(@Field("book_id") String bookId,
                                              @Field("selling_price") int sellingPrice);

    /**
     * The fields are sent as a form body. postReserveWithShare calls the same endpoint and adds a
     * source field.
     */
    @FormUrlEncoded
    @POST("api/v2/periodic2/reserve")
    Call<PeriodicBookReserveResult> postReserve(@Field("book_id") String book_id,
                                                @Field("required_video") int required_video);

    @FormUrlEncoded
    @POST("api/v2/periodic2/reserve")
    Call<PeriodicBookReserveResult> postReserveWithShare(@Field("book_id") String book_id,
                                                         @Field("required_video") int required_video,
                                                         @Field("source") String source);

    @GET("api/periodic2/weekly_list")
    Call<PeriodicWeekResponse> getWeekList(@Query("gender") int gender);

    @GET("api/periodic2/daily_ranking")
    Call<PeriodicBookListResponse> getDailyRankingList(@Query("page") int page, @Query("genre_id") String genreId);
}
