/*
 * Retrofit declarations for the recommendation lists, fetched page by page either overall or
 * around one product id, and for the end guide recommendation of one item. Both list calls parse
 * into the nested RecommendPeriodicResponse. The paths have no leading slash, so Retrofit resolves
 * them against the configured base URL.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RecommendApi {

    @GET("api/recommend/periodic2/list")
    Call<RecommendPeriodicResponse> getRecommendList(@Query("page") int page);

    @GET("api/recommend/periodic2/list_by_product")
    Call<RecommendPeriodicResponse> getRecommendListByProduct(@Query("id") String id, @Query("page") int p);

    @GET("api/recommend/end_guide")
    Call<EndGuideRecommendResponse> getEndGuideRecommend(@Query("item_id") String item_id);

    @Getter
    @EqualsAndHashCode(callSuper = false)
    class RecommendPeriodicResponse extends ApiResponse {
        private Result result;

        @Getter
        @Setter
        @ToString
        @EqualsAndHashCode(callSuper = false)
        public static class Result extends BasePagingResult {
            Product product;
            ArrayList<Product> products;
            ArrayList<Product> items;
        }

        @Override
        public boolean canEqual(Object o) {
            return o instanceof RecommendPeriodicResponse;
        }

        @Override
        public boolean isValid() {
            // Checks the base response first and only then looks at result.
            return super.isValid() && result != null;
        }
    }
}
