/*
 * Declares the Retrofit endpoints for signing in with LINE tokens and for listing logged-in
 * devices, along with the Gson-mapped bodies they return. A login call form-posts the token pair,
 * expiry, mid and device name, and optionally a region code. It yields a LoginResponse whose
 * Result holds an error code and message, the app token, member hash, region and login list.
 * getLoginList sends that token back as a query parameter. Both response classes extend
 * ApiResponse and use Lombok's @Data for accessors and equality.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.LoginDevice;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LoginApi {

    /**
     * Same endpoint and fields as the overload below, minus region_code, so the form sent to the
     * server carries no region field at all.
     */
    @FormUrlEncoded
    @POST("api/login/post")
    Call<LoginResponse> login(
            @Field("access_token")
                    String accessToken,
            @Field("refresh_token")
                    String refreshToken,
            @Field("expire")
                    long expire,
            @Field("mid")
                    String mid,
            @Field("device_name")
                    String deviceName);

    @FormUrlEncoded
    @POST("api/login/post")
    Call<LoginResponse> login(
            @Field("access_token")
                    String accessToken,
            @Field("refresh_token")
                    String refreshToken,
            @Field("expire")
                    long expire,
            @Field("mid")
                    String mid,
            @Field("device_name")
                    String deviceName,
            @Field("region_code")
                    String regionCode);

    @GET("api/login/login_list")
    Call<LoginListResponse> getLoginList(
            @Query("line_manga_token")
                    String lineMangaToken);

    /**
     * Unlike LoginListResponse it keeps the inherited isValid, so passing validity here does not
     * show that result is present.
     */
    @Data
    final class LoginResponse extends ApiResponse {
        private final Result result;

        /**
         * Lombok's generated equals asks the other object's canEqual, so this stops a
         * LoginResponse from comparing equal to a different ApiResponse subclass.
         */
        @Override
        public boolean canEqual(Object o) {
            return o instanceof LoginResponse;
        }

        @Data
        public static final class Result {
            /**
             * Known values for errorCode that callers can compare against.
             */
            public static final int ERROR_CODE_DENIED_BY_LINE = 10001;
            public static final int ERROR_CODE_MAX_LOGIN_COUNT = 10002;
            public static final int ERROR_CODE_OVERSEAS_USER = 10003;
            @SerializedName("error_code")
            private final int errorCode;
            private final String message;
            @SerializedName("line_manga_token")
            private final String lineMangaToken;
            @SerializedName("member_hash")
            private final String memberHash;
            @SerializedName("region_code")
            private final String regionCode;
            @SerializedName("region_language")
            private final String regionLanguage;
            private final ArrayList<LoginDevice> logins;
            @SerializedName("is_new_user")
            private final boolean isNewUser;
        }
    }

    @Data
    final class LoginListResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean canEqual(Object o) {
            return o instanceof LoginListResponse;
        }

        @Data
        public static final class Result {
            private final ArrayList<LoginDevice> logins;
        }

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }
    }
}
