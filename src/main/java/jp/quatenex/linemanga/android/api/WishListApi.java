/*
 * Declares Retrofit calls for the wish list: a paged GET that yields WishListResponse, and form
 * POSTs that add or update, or delete, a single product by its id.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface WishListApi {
    @GET("api/wish_list2/list")
    Call<WishListResponse> getWishList(@Query("page") final int page);

    /**
     * The create-or-update call can be used both to add a new product and to update one already
     * listed.
     */
    @FormUrlEncoded
    @POST("api/wish_list2/create_or_update")
    Call<ApiResponse> createOrUpdateWishList(@Field("product_id") final String productId);

    @FormUrlEncoded
    @POST("api/wish_list2/delete")
    Call<ApiResponse> deleteWishList(@Field("product_id") final String productId);
}
