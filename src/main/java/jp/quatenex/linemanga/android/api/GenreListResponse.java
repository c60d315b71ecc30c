/*
 * Gson fills result from the genre list answer. isValid needs only ApiResponse's check and a
 * non-null result, so a valid answer can still hold no genres.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

@Data
public final class GenreListResponse extends ApiResponse {

    private final Result result;

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }

    @Data
    public static final class Result {
        private final ArrayList<GenreWord> genres;

        /**
         * A null list and an empty list both give false.
         */
        public boolean hasData() {
            return genres != null && genres.size() > 0;
        }
    }
}
