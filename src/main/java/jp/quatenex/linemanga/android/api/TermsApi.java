/*
 * Declares a Retrofit POST that records agreement to the terms, and the Lombok value type its JSON
 * reply maps into: a result holding terms with an integer version.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Value;
import retrofit2.Call;
import retrofit2.http.POST;

public interface TermsApi {

    @POST("api/terms/agree")
    Call<TermsAgreeResponse> agree();

    @Value
    class TermsAgreeResponse extends ApiResponse {
        private final Result result;

        /**
         * Lombok's equals calls canEqual, so a TermsAgreeResponse compares equal only to another
         * TermsAgreeResponse.
         */
        @Override
        public boolean canEqual(Object o) {
            return o instanceof TermsAgreeResponse;
        }

        @Value
        public static class Result {
            private final Terms terms;

            @Value
            public static class Terms {
                private final int version;
            }
        }
    }
}
