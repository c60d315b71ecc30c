package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

/**
 * A genre to list or search the products of.
 */
public class GenreWord implements Serializable {

    /**
     * Whether the genre lists store (paid) or free products; the search_type sent with a genre search.
     */
    public enum GenreType {
        STORE(0), FREE(1);

        private final int searchType;

        GenreType(int searchType) {
            this.searchType = searchType;
        }

        public int getSearchType() {
            return searchType;
        }
    }

    public String id;
    public String name;
    private GenreType genreType = GenreType.STORE;

    public GenreWord(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public GenreType getGenreType() {
        return genreType;
    }

    public void setGenreType(GenreType genreType) {
        this.genreType = genreType;
    }
}
