/*
 * Retrofit calls for the home screen: the v2 home feed chosen by an integer gender query, and the
 * item recommendation list fetched on its own.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HomeApi {
    @GET("api/v2/home/")
    Call<HomeResponse> getHome(
            @Query("gender") int gender
    );

    @GET("api/home/item_recommend_list")
    Call<ItemRecommendResponse> getItemRecommendList();
}
