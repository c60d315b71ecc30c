/*
 * Declares Retrofit calls for the my menu screen: a GET returning MyMenuInfo wrapped in
 * SimpleResultResponse and a POST that follows the official account. The follow response nests a
 * Result whose error_code drives the three status checks, so callers test isValid before reading
 * the Result.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.data.MyMenuInfo;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MyMenuApi {

    @GET("api/mymenu/info")
    Call<SimpleResultResponse<MyMenuInfo>> getMyMenuInfo();

    @POST("api/mymenu/twitter_follow")
    Call<FollowOfficialTwitterResponse> followOfficialTwitterAccount();

    @EqualsAndHashCode(callSuper = false)
    @Data
    final class FollowOfficialTwitterResponse extends ApiResponse {
        private final Result result;

        /**
         * Lombok's generated equals calls canEqual, so only another FollowOfficialTwitterResponse
         * can compare equal.
         */
        @Override
        public boolean canEqual(Object o) {
            return o instanceof FollowOfficialTwitterResponse;
        }

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Result {
            @SerializedName("redirect_url")
            private final String redirectUrl;
            @SerializedName("auth_status")
            private final int authStatus;
            @SerializedName("account_name")
            private final String accountName;
            @SerializedName("error_code")
            private final int errorCode;

            public boolean officialAccountNotExist() {
                return 20002 == errorCode;
            }

            public boolean alreadyFollowed() {
                return 20001 == errorCode;
            }

            /**
             * Any positive code counts as an error, including both codes matched above; zero or a
             * negative code means none.
             */
            public boolean hasError() {
                return errorCode > 0;
            }

        }
    }
}
