/*
 * Shows a ranking screen for periodic titles whose tabs come from a genre-list request. loadGenres
 * builds one RankingGenre per returned genre, numbered by position, then stores and shows them.
 * The genreApi field doubles as an in-flight marker: it is created when a request starts and
 * cleared in both callbacks, so calling loadGenres while loading does nothing. onTabChanged sends
 * an analytics screen event with the selected tab's ranking id.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.api.GenreListResponse;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class PeriodicRankingFragment extends BasePeriodicRankingFragment {
    private GenreApi genreApi;

    /**
     * Clearing genreApi lets the next loadGenres call start a new request; returns null in every
     * case.
     */
    static GenreApi clearGenreApi(PeriodicRankingFragment fragment) {
        fragment.genreApi = null;
        return null;
    }

    public static PeriodicRankingFragment newInstance(String genreId, int gender) {
        PeriodicRankingFragment fragment = new PeriodicRankingFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key_genre_id", genreId);
        arguments.putInt("key_gender", gender);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The header title view may be absent from the inflated layout; when present it is made
        // visible with the periodic ranking string.
        this.titleView = (TextView) view.findViewById(R.id.header_center_text_title);
        if (this.titleView != null) {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(jp.linebd.lbdmanga.R.string.periodic_ranking);
        }
        return view;
    }

    @Override
    protected final void loadGenres() {
        if (this.genreApi == null) {
            this.genreApi = LineManga.createApi(GenreApi.class);
            showProgress3();
            this.genreApi.getGenreListByType(GenreApi.GenreType.PERIODIC_RANKING.getType()).enqueue(new DefaultErrorApiCallback() {
                @Override
                public void success(ApiResponse apiResponse) {
                    GenreListResponse genreListResponse = (GenreListResponse) apiResponse;
                    super.success(genreListResponse);
                    GenreListResponse.Result result = genreListResponse.getResult();
                    ArrayList<RankingGenre> arrayList = new ArrayList<>();
                    // With no data, genres and the shown tabs stay as they were, and only the
                    // progress indicator is hidden.
                    if (result.hasData()) {
                        for (GenreWord genreWord : result.getGenres()) {
                            // The last argument is the index as a string, taken from the list size
                            // before each add, e.g. "0", "1", "2" for three genres.
                            arrayList.add(new RankingGenre(RankingGenre.GenreType.Server, genreWord.id, genreWord.name, String.valueOf(arrayList.size())));
                        }
                        PeriodicRankingFragment.this.genres = arrayList;
                        PeriodicRankingFragment.this.showGenres(PeriodicRankingFragment.this.genres);
                    }
                    // Cleared after success as well as failure, so a later loadGenres call can run
                    // again.
                    PeriodicRankingFragment.clearGenreApi(PeriodicRankingFragment.this);
                    PeriodicRankingFragment.this.hideProgress();
                }

                @Override
                public void failure(ApiResponse apiResponse) {
                    super.failure(apiResponse);
                    PeriodicRankingFragment.clearGenreApi(PeriodicRankingFragment.this);
                    PeriodicRankingFragment.this.hideProgress();
                }
            });
        }
    }

    @Override
    protected final boolean isRankingEnabled() {
        return false;
    }

    @Override
    protected final void onTabChanged(int position) {
        try {
            if (this.pagerAdapter != null) {
                RankingGenre rankingGenre = this.pagerAdapter.getGenre(position);
                Map<String, String> map = new HashMap<>();
                // A missing genre sends an empty genre_id instead of skipping the event.
                map.put("genre_id", rankingGenre == null ? "" : rankingGenre.getRankingTabId());
                LineAnalyticsUtil.trackScreenWithParams("periodic_ranking", map);
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
