/*
 * Ranking screen for indies content whose genre tabs come from the server. loadGenres fetches the
 * indies-ranking genre list and turns each entry into a server-type RankingGenre. Those genres
 * replace the current list only when the response has data. genreApi doubles as the in-flight
 * marker: it is non-null only while a request runs. onTabChanged reports the selected genre to
 * analytics.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.api.GenreListResponse;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class IndiesRankingFragment extends BasePeriodicRankingFragment {
    private GenreApi genreApi;

    public static IndiesRankingFragment newInstance() {
        return new IndiesRankingFragment();
    }

    /**
     * The genre id goes into the arguments under key_genre_id.
     */
    public static IndiesRankingFragment newInstanceForGenre(String genreId) {
        IndiesRankingFragment fragment = new IndiesRankingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_genre_id", genreId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected final void loadGenres() {
        // A non-null client means a request is already running, so overlapping calls are dropped.
        if (genreApi != null) {
            return;
        }
        genreApi = LineManga.createApi(GenreApi.class);
        showProgress();
        genreApi.getGenreListByType(GenreApi.GenreType.INDIES_RANKING.getType()).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse result) {
                GenreListResponse genreListResponse = (GenreListResponse) result;
                super.success(genreListResponse);
                GenreListResponse.Result listResult = genreListResponse.getResult();
                ArrayList<RankingGenre> rankingGenres = new ArrayList<>();
                if (listResult.hasData()) {
                    for (GenreWord genreWord : listResult.getGenres()) {
                        // Each genre's tab id is its index as a string, e.g. the third genre gets
                        // "2".
                        rankingGenres.add(new RankingGenre(RankingGenre.GenreType.Server, genreWord.id, genreWord.name, String.valueOf(rankingGenres.size())));
                    }
                    genres = rankingGenres;
                    showGenres(genres);
                }
                // Clearing the client on success and on failure lets a later call fetch again.
                genreApi = null;
                hideProgress();
            }

            @Override
            public void failure(ApiResponse error) {
                super.failure(error);
                genreApi = null;
                hideProgress();
            }
        });
    }

    @Override
    protected final void onTabChanged(int position) {
        try {
            // Tracking is skipped when no adapter exists.
            if (!(pagerAdapter == null || pagerAdapter.getCount() < position)) {
                RankingGenre genre = pagerAdapter.getGenre(position);
                Map<String, String> map = new HashMap<>();
                // A missing genre is tracked with an empty genre_id.
                map.put("genre_id", genre == null ? "" : genre.getRankingTabId());
                LineAnalyticsUtil.trackScreenWithParams("indies_ranking", map);
            }
        } catch (Exception e) {
            // Any exception from tracking is swallowed, with a stack trace printed only in debug
            // builds.
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final boolean isRankingEnabled() {
        return true;
    }
}
