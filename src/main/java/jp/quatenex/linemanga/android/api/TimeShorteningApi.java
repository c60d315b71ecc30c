/*
 * Declares Retrofit calls for sharing a product with friends. A paged GET lists the friends
 * available for a product. A form POST shares that product with one friend, chosen by their mid,
 * and another form POST reports a finished video reward for a product and book.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.FriendData;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Value;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TimeShorteningApi {
    @GET("api/time_shortening/friend_share/list")
    Call<FriendListResponse> getFriends(
            @Query("product_id") final String productId,
            @Query("page") final int page
    );

    @FormUrlEncoded
    @POST("api/time_shortening/friend_share/send")
    Call<ApiResponse> shareToFriend(
            @Field("product_id") final String productId,
            @Field("friend_mid") final String friendMid
    );

    @FormUrlEncoded
    @POST("api/video_reward/complete")
    Call<ApiResponse> movieRewardComplete(
            @Field("product_id") final String productId,
            @Field("book_id") final String bookId
    );

    @Value
    class FriendListResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean canEqual(Object o) {
            return o instanceof FriendListResponse;
        }

        /**
         * A reply counts as valid only when the base check passes and a result object was parsed,
         * so a missing result gives false.
         */
        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Value
        public static class Result extends BasePagingResult {
            private final ArrayList<FriendData> friends;
        }
    }
}
