/*
 * Fetches the free weekly ranking one page at a time; the nested response and result are read-only
 * models whose isValid and hasData tell callers whether a page actually carried books.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;

import retrofit.http.GET;
import retrofit.http.Query;

public interface RankingApi {

    @GET("/api/ranking/free_weekly_ranking")
    void getProductWeeklyRankingList(@Query("page") int page, ApiCallback<FreeWeeklyRankingResponse> callback);

    @Data
    public static final class FreeWeeklyRankingResponse extends ApiResponse {

        private final Result result;

        @Override
        public boolean isValid() {
            return super.isValid() && result != null;
        }

        @Data
        public static final class Result {

            private final int page;
            private final boolean hasNext;
            private final int rows;
            private final ArrayList<BookDTO> frees;

            /**
             * Returns false for both a missing and an empty frees list, so callers need only this
             * one check before reading the page.
             */
            public boolean hasData() {
                return frees != null && frees.size() > 0;
            }
        }
    }
}
