/*
 * Declares one Retrofit GET for the store top page, sending the gender category as an integer
 * query parameter.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TopApi {
    @GET("api/v2/store/")
    Call<StoreTopResponse> getStoreTop(
            @Query("category_gender") final int gender
    );
}
