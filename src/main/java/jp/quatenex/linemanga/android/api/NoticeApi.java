/*
 * Declares Retrofit calls for notices: one list fetch, and two lookups on the same detail endpoint
 * that differ only in sending book_id or product_id.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NoticeApi {
    @GET("api/notice/list")
    Call<NoticeListResponse> getNoticeList();

    @GET("api/notice/detail_by_contents_id")
    Call<EndGuideRecommendResponse> getDetailByBookId(@Query("book_id") String id);

    @GET("api/notice/detail_by_contents_id")
    Call<EndGuideRecommendResponse> getDetailByProductId(@Query("product_id") String id);
}
