/*
 * getGenreListByType's type query carries an int such as GenreType.getType(); BOOK_NEW, for
 * example, gives type=2.
 */
package jp.quatenex.linemanga.android.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The genres (tabs) of a ranking or new-book list.
 */
public interface GenreApi {

    enum GenreType {
        BOOK_RANKING(1), BOOK_NEW(2), FREE_BOOK_RANKING(3), FREE_BOOK_NEW(4), PERIODIC_RANKING(5), INDIES_RANKING(6);

        /**
         * The code is stored per constant, not taken from ordinal(), so reordering the constants
         * does not change what is sent.
         */
        private final int type;

        GenreType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    @GET("api/genre/list")
    Call<GenreListResponse> getGenreListByType(@Query("type") int type);
}
