/*
 * Retrofit declaration of one parameterless GET for ad lead info.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RewardApi {
    @GET("api/reward/ad_lead_info")
    Call<AdLeadInfoResponse> getAdLeadInfo();
}
