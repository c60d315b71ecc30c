/*
 * Retrofit interface for subscription calls: two GETs that return a SubscriptionListResponse (a
 * paged subscription list and the new-episode list) and four form-encoded POSTs that add or remove
 * a subscription. Regular and indies products share the same create_or_update and delete paths.
 * They differ only in the form field sent, product_id or indies_product_id. The POSTs return the
 * bare ApiResponse, so callers only learn whether the call succeeded.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SubscriptionApi {

  /**
   * 購読一覧
   */
  @GET("api/v2/subscription/subscription_list")
  public Call<jp.quatenex.linemanga.android.api.SubscriptionListResponse> getSubscriptionList(
      @Query("page") int page);

  /**
   * 新着一覧
   */
  @GET("api/v2/subscription/new_episode_list")
  public Call<jp.quatenex.linemanga.android.api.SubscriptionListResponse> getNewEpisodeList();

  /**
   * 新規登録
   */
  @FormUrlEncoded
  @POST("api/subscription/create_or_update")
  public Call<ApiResponse> createOrUpdateProduct(@Field("product_id") String productId);

  /**
   * 削除
   */
  @FormUrlEncoded
  @POST("api/subscription/delete")
  public Call<ApiResponse> deleteProduct(@Field("product_id") String productId);

  /**
   * インディーズ登録
   */
  @FormUrlEncoded
  @POST("api/subscription/create_or_update")
  public Call<ApiResponse> createOrUpdateIndiesProduct(@Field("indies_product_id") String productId);

  /**
   * インディーズ削除
   */
  @FormUrlEncoded
  @POST("api/subscription/delete")
  public Call<ApiResponse> deleteIndiesProduct(@Field("indies_product_id") String productId);

}
