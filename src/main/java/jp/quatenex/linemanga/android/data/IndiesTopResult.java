/*
 * Gson-mapped response for the indies top screen, carrying banners, a captioned ranking, tags,
 * genre words and three book lists. isValid accepts it only when the base ApiResponse check passes
 * and the result object is present; the lists inside Result are not checked and may be null.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

public class IndiesTopResult extends ApiResponse {

    private Result result;

    public Result getResult() {
        return result;
    }

    @Override
    public boolean isValid() {
        if (super.isValid() == false) {
            return false;
        }

        return hasResult();
    }

    public boolean hasResult() {
        return result != null;
    }

    @Data
    public static class Result {
        private List<BannerData> banners;

        private Ranking ranking;

        private List<Tag> tags;

        @SerializedName("heatingup_ranking")
        private List<BookDTO> heatingUpRanking;

        @SerializedName("update_list")
        private List<BookDTO> updateList;

        @SerializedName("recent_list")
        private List<BookDTO> recentList;

        @SerializedName("genre_list")
        private List<GenreWord> genreList;
    }

    @Data
    public static class Ranking implements Serializable {
        private static final long serialVersionUID = -6935183350518379523L;

        private String caption;

        private List<BookDTO> items;
    }
}
