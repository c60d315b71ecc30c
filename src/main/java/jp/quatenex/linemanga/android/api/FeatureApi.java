/*
 * getDetail asks for one feature by its id. FeatureResponse passes isValid only when ApiResponse's
 * check passes and result is non-null; the title and html strings inside it are not checked.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Feature pages.
 */
public interface FeatureApi {

    @GET("api/feature/detail")
    Call<FeatureResponse> getDetail(@Query("id") String id);

    @Data
    final class FeatureResponse extends ApiResponse {
        private final Feature result;

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Feature {
            private final String title;
            private final String html;
        }
    }
}
