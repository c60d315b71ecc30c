package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Links of the user's SNS accounts (Twitter, Facebook); snsType is {@code SnsType.getCode()}.
 */
public interface AuthApi {

    @GET("api/auth/{snsType}")
    Call<SnsAuthResponse> getAuthInfo(@Path("snsType") String snsType);

    @POST("api/auth/{snsType}/revoke")
    Call<ApiResponse> revoke(@Path("snsType") String snsType);
}
