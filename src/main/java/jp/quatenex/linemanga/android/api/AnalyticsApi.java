/*
 * Retrofit interface posting form-encoded analytics: bookshelf book counts with the shelf and
 * display modes, and the advertising ID. Both calls return only the generic ApiResponse.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AnalyticsApi {

    /**
     * The server sees the names in the Field annotations, not the Java parameter names, which
     * differ here.
     */
    @FormUrlEncoded
    @POST("api/analytics/bookshelf")
    Call<ApiResponse> sendBookshelfData(@Field("book_count") int bookCount,
                                        @Field("infocity_count") int infocityBookCount,
                                        @Field("unizon_count") int unizonManagaBookCount,
                                        @Field("bookshelf_mode") int bookshelfMode,
                                        @Field("display_unit_mode") int displayUnitMode);

    @FormUrlEncoded
    @POST("api/analytics/mat")
    Call<ApiResponse> sendAdvertisingId(@Field("ad_id") String adId);
}
