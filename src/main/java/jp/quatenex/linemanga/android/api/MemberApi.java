/*
 * Declares the Retrofit endpoints for the signed-in member: changing region, reading profile info
 * and the member hash, and renaming. Each typed response wraps its payload in a result field.
 * RegionResponse and MemberHashResponse count as valid only when the base ApiResponse check passes
 * and that result is present. Region results have a second, separate isValid that callers must
 * invoke themselves.
 */
package jp.quatenex.linemanga.android.api;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.data.MyInfo;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MemberApi {

    @FormUrlEncoded
    @POST("api/member/update_region")
    Call<RegionResponse> updateRegion(
            @Field("region_code")
                    String regionCode);

    @GET("api/member/my_info")
    Call<SimpleResultResponse<MyInfo>> getMyInfo();

    @GET("api/member/member_hash")
    Call<MemberHashResponse> getMemberHash();

    /**
     * Returns a plain ApiResponse, so only the base status is available and there is no result
     * payload.
     */
    @FormUrlEncoded
    @POST("api/member/update_nickname")
    Call<ApiResponse> updateNickName(
            @Field("nickname")
                    String nickname);

    @Data
    final class RegionResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean canEqual(Object o) {
            return o instanceof RegionResponse;
        }

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Result {
            @SerializedName("region_code")
            private final String regionCode;
            @SerializedName("region_language")
            private final String regionLanguage;
            @SerializedName("is_change_region")
            private final boolean isChangeRegion;
            @SerializedName("servicing_region")
            private final boolean servicingRegion;

            /**
             * True only when both regionCode and regionLanguage are non-null and non-empty, since
             * TextUtils.isEmpty treats null as empty; for example, a code with an empty language
             * gives false. RegionResponse.isValid does not call this.
             */
            public boolean isValid() {
                return !TextUtils.isEmpty(regionCode) && !TextUtils.isEmpty(regionLanguage);
            }
        }
    }

    @Data
    final class MemberHashResponse extends ApiResponse {
        private final Result result;

        @Override
        public boolean canEqual(Object o) {
            return o instanceof MemberHashResponse;
        }

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Result {
            @SerializedName("member_hash")
            private final String memberHash;
        }
    }
}
