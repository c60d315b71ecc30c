/*
 * Shows ranking lists as swipeable genre tabs, or as one page when the server returns a single
 * genre. onActivityCreated takes the genre list from saved state or fetches it through GenreApi,
 * then updateViews chooses the layout and setupGenres fills the looping pager and selects the
 * target tab. The first setupGenres call detaches and reattaches the fragment once, so
 * onCreateView runs again with hasReattached set, and only then is the analytics page listener
 * installed. Child RankingListFragments report scroll, refresh and failure events back through the
 * RankingListListener callbacks, which toggle their header spacers.
 */
package jp.quatenex.linemanga.android.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.RankingStateViewPagerAdapter;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.api.GenreListResponse;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.ui.LoopPeriodicTopPagerTabStrip;
import jp.quatenex.linemanga.android.ui.LoopPeriodicViewPager;
import jp.quatenex.linemanga.android.ui.NavBarDelegator;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class RankingFragment extends BaseInTabFragment implements ViewPager.OnPageChangeListener, RankingListFragment.RankingListListener {
    NavBarDelegator navBarDelegator;
    @Nullable
    GenreApi genreApi;

    /**
     * Used when there are zero or several genres; the tab strip is bound to it.
     */
    private LoopPeriodicViewPager loopViewPager;
    /**
     * Used only when exactly one genre exists, with the tab strip hidden.
     */
    private ViewPager singleViewPager;
    private RankingStateViewPagerAdapter pagerAdapter;
    private LoopPeriodicTopPagerTabStrip tabStrip;
    View progressView;
    private View rootView;

    @Nullable
    private String title;
    @Nullable
    private String targetGenreId;
    /**
     * Read from arguments in onCreate; it selects the genre list to request and the analytics
     * screen name.
     */
    GenreApi.GenreType genreType;
    /**
     * Set only from the "is_ignore_nav_bar_delegator" argument, which newInstance does not write;
     * when true, the scroll-to-end and refresh callbacks do nothing.
     */
    private boolean ignoreNavBarDelegator;

    /**
     * Stays null until a fetch returns data or saved state restores it; updateViews dereferences
     * it, so it is only called once this is filled.
     */
    @Nullable
    ArrayList<RankingGenre> genres;
    private TextView titleView;
    /**
     * Set true by reattachOnce even if the transaction throws, so the detach/attach runs at most
     * once per instance.
     */
    private boolean hasReattached;
    /**
     * Holds a genre id, or the sentinel "confused", which means every later page selection is
     * tracked.
     */
    private String lastSelectedGenreId = null;

    public static RankingFragment newInstance(String title, String targetGenreId, GenreApi.GenreType type) {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        args.putString("KEY_TITLE", title);
        args.putString("KEY_TARGET_GENRE_ID", targetGenreId);
        args.putSerializable("KEY_GENRE_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("is_ignore_nav_bar_delegator")) {
                ignoreNavBarDelegator = getArguments().getBoolean("is_ignore_nav_bar_delegator");
            }
            if (getArguments().containsKey("KEY_TITLE")) {
                title = getArguments().getString("KEY_TITLE");
            }

            if (getArguments().containsKey("KEY_TARGET_GENRE_ID")) {
                targetGenreId = getArguments().getString("KEY_TARGET_GENRE_ID");
            }

            if (getArguments().containsKey("KEY_GENRE_TYPE")) {
                genreType = (GenreApi.GenreType) getArguments().getSerializable("KEY_GENRE_TYPE");
            }
        }
        // Created after the arguments are read because the adapter needs genreType.
        pagerAdapter = new RankingStateViewPagerAdapter(getActivity(), getChildFragmentManager(), genreType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.trace();
        rootView = inflater.inflate(R.layout.loop_tab_layout_main, container, false);
        titleView = (TextView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        // Falls back to the ranking string when the title argument is missing or empty.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(getString(R.string.ranking));
        }
        titleView.setVisibility(View.VISIBLE);
        // The header under bar may be absent from the layout, so it is hidden only if found.
        View headerUnderBar = rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_under_bar);
        if (headerUnderBar != null) {
            headerUnderBar.setVisibility(View.GONE);
        }
        loopViewPager = (LoopPeriodicViewPager) rootView.findViewById(jp.quatenex.linemanga.android.R.id.viewpager);

        // Reports each page selection to analytics, using the real item index of the looping pager
        // to find the genre.
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                RankingGenre rankingGenre = null;
                if (loopViewPager != null && pagerAdapter != null) {
                    rankingGenre = pagerAdapter.getGenre(loopViewPager.getRealCurrentItem());
                }
                // Tracking is gated: until the sentinel is set, only a selection whose genre id
                // equals lastSelectedGenreId is logged. Example: with target "12", selecting genre
                // "5" first logs nothing; selecting "12" logs and switches to the sentinel, after
                // which every page is logged.
                if (rankingGenre != null && ( "confused".equals(lastSelectedGenreId) || lastSelectedGenreId.equals(rankingGenre.id) )) {
                    lastSelectedGenreId = "confused";
                    Map<String, String> params = new HashMap<>();
                    // Each of the four genre types maps to its own screen name; any other type
                    // logs nothing but still sets the sentinel.
                    if (genreType == GenreApi.GenreType.BOOK_RANKING) {
                        params.put("genre", rankingGenre.id);
                        LineAnalyticsUtil.trackScreenWithParams("ranking_book", params);
                    } else if (genreType == GenreApi.GenreType.FREE_BOOK_RANKING) {
                        params.put("genre", rankingGenre.id);
                        LineAnalyticsUtil.trackScreenWithParams("ranking_campaign", params);
                    } else if (genreType == GenreApi.GenreType.BOOK_NEW) {
                        params.put("genre", rankingGenre.id);
                        LineAnalyticsUtil.trackScreenWithParams("new_book", params);
                    } else if (genreType == GenreApi.GenreType.FREE_BOOK_NEW) {
                        params.put("genre", rankingGenre.id);
                        LineAnalyticsUtil.trackScreenWithParams("new_book_campaign", params);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        // Only the view rebuilt after reattachOnce gets this listener. The id is seeded from the
        // target genre argument, or from the sentinel when none was given.
        if (hasReattached) {
            if (lastSelectedGenreId == null) {
                lastSelectedGenreId = getArguments().getString("KEY_TARGET_GENRE_ID", "confused");
            }
            loopViewPager.setOnPageChangeListener(listener);
        }

        singleViewPager = (ViewPager) rootView.findViewById(jp.quatenex.linemanga.android.R.id.viewpager_single);
        tabStrip = (LoopPeriodicTopPagerTabStrip) rootView.findViewById(jp.quatenex.linemanga.android.R.id.tabs);

        tabStrip.setIndicatorTextViewResId(jp.quatenex.linemanga.android.R.id.text);
        tabStrip.setIndicatorActiveTextColor(this.getResources().getColor(R.color.header_tab_selected));
        tabStrip.setIndicatorTextColor(this.getResources().getColor(R.color.header_tab_unselected));
        tabStrip.setViewPager(loopViewPager);

        progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

        // Rebuilt with each view because it wraps the new tab strip.
        navBarDelegator = new NavBarDelegator(getActivity(), tabStrip);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Genres saved by onSaveInstanceState skip the network request.
        if (savedInstanceState != null) {
            genres = (ArrayList<RankingGenre>) savedInstanceState.getSerializable("genre_list");
        }

        if (genres == null || genres.size() <= 0) {
            // A non-null genreApi means a request is already in flight, so no second one starts;
            // both callbacks reset it to null.
            if (genreApi == null) {
                genreApi = LineManga.createApi(GenreApi.class);
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
                genreApi.getGenreListByType(genreType.getType())
                    .enqueue(new DefaultErrorApiCallback() {
                        @Override
                        public void success(final ApiResponse response) {
                            final GenreListResponse genreListResponse = (GenreListResponse) response;
                            super.success(genreListResponse);
                            final GenreListResponse.Result result = genreListResponse.getResult();
                            final ArrayList<RankingGenre> latestGenres = new ArrayList<>();
                            // When the result has no data, genres keeps its old value and the
                            // views are left as they are; only the spinner is hidden.
                            final boolean genreExist = result.hasData();
                            if (genreExist) {
                                for (final GenreWord genre : result.getGenres()) {
                                    // The fourth argument is the list index before adding, so the
                                    // genres get "0", "1", "2" and so on in server order.
                                    latestGenres.add(
                                            new RankingGenre(RankingGenre.GenreType.Server, genre.id, genre.name,
                                                    String.valueOf(latestGenres.size())
                                            ));
                                }
                                genres = latestGenres;
                                updateViews();
                            }
                            genreApi = null;
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void failure(final ApiResponse response) {
                            super.failure(response);
                            genreApi = null;
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                            }
                        }
                    });
            }
        } else {
            // Reached when genres were restored or kept from before a reattach, so the layout is
            // rebuilt without fetching.
            updateViews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the header spacers of all list fragments when the fragment stops.
        onTabShown();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only pagerAdapter.genres is saved, and in this class it is set only in setupGenres. In
        // single-page mode nothing is saved, so the list is fetched again.
        if (pagerAdapter.genres != null) {
            outState.putSerializable("genre_list", pagerAdapter.genres);
        }
    }

    @Override
    public final void onGenreScrolledToEnd(@NonNull final RankingGenre genre) {
        if (ignoreNavBarDelegator) {
            return;
        }
        // Acts only for the visible genre, and only when the grandparent fragment is a
        // BaseMangaTabFragment. It then hides the header spacers of the other list fragments.
        if (isCurrentGenre(genre) && isAdded() && (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment)) {
            final BaseMangaTabFragment parentTabFragment = (BaseMangaTabFragment) getParentFragment().getParentFragment();
            setListFragmentsVisible(false);
        }
    }

    @Override
    public final void onGenreRefresh(@NonNull final RankingGenre genre) {
        if (ignoreNavBarDelegator) {
            return;
        }
        // A refresh of the visible genre shows every header spacer again through onTabShown.
        if (isCurrentGenre(genre)) {
            onTabShown();
        }
    }

    /**
     * ランキング一覧の取得に失敗した時の処理. エラーメッセージを表示します.
     *
     * @param genre    対象のランキングジャンル
     * @param response APIレスポンス
     */
    @Override
    public final void onGenreLoadFailed(@NonNull final RankingGenre genre, @Nullable final ApiResponse response) {
        // Errors are not shown for a fragment that is hidden or detached, or when there is no
        // response to read a status from.
        if (response == null || !isVisible() || !isAdded() || genre == null) {
            return;
        }
        //noinspection ConstantConditions
        ApiCallback.showErrorByStatus(response.getStatus());
    }

    /**
     * 対象のジャンルがUI上で現在表示されているかを判定します.
     */
    private boolean isCurrentGenre(@Nullable final RankingGenre genre) {
        if (genre == null) {
            return false;
        }
        final RankingGenre currentGenre = getCurrentGenre();
        if (currentGenre == null) {
            return false;
        }
        // Genres are matched by ranking tab id, not by object identity.
        return currentGenre.getRankingTabId().equals(genre.getRankingTabId());
    }

    @Nullable
    private RankingGenre getCurrentGenre() {
        RankingGenre rankingGenre = null;
        if (loopViewPager != null && pagerAdapter != null) {
            // Uses the pager's raw current item, unlike the analytics listener, which uses
            // getRealCurrentItem.
            rankingGenre = pagerAdapter.getGenre(loopViewPager.getCurrentItem());
        }
        return rankingGenre;
    }

    final void updateViews() {
        // Only a count of exactly one picks the single pager; zero or several use the looping
        // pager with tabs.
        if (genres.size() == 1) {
            singleViewPager.setVisibility(View.VISIBLE);
            loopViewPager.setVisibility(View.GONE);
            tabStrip.setVisibility(View.GONE);
            setupSinglePage(genres);
        } else {
            singleViewPager.setVisibility(View.GONE);
            loopViewPager.setVisibility(View.VISIBLE);
            tabStrip.setVisibility(View.VISIBLE);
            setupGenres(genres);
        }
    }

    private void setupSinglePage(@Nullable ArrayList<RankingGenre> latestGenres) {
        // Any list that is null, empty or longer than one is ignored.
        if (CollectionUtils.isEmpty(latestGenres) || latestGenres.size() != 1) {
            return;
        }
        RankingGenre rankingGenre = latestGenres.get(0);
        RankingListFragment fragment = RankingListFragment.createInstance(rankingGenre, genreType);
        // The inner tab space is turned off because no tab strip is shown in single-page mode.
        fragment.showInnerTabSpace = false;
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(fragment);
        SinglePagerAdapter adapter = new SinglePagerAdapter(getChildFragmentManager(), fragments);
        singleViewPager.setAdapter(adapter);
    }

    /**
     * Holds a fixed list of fragments; getCount is the list size, which is one when built by
     * setupSinglePage.
     */
    public class SinglePagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;

        public SinglePagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragments = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * ランキング一覧等をロードした時の処理
     */
    private void setupGenres(final ArrayList<RankingGenre> loadedGenres) {
        // Returns early when detached, because the pager setup and reattach need a fragment
        // manager.
        if (!isAdded()) {
            return;
        }
        pagerAdapter.genres = loadedGenres;
        loopViewPager.setAdapter(pagerAdapter);
        // Resets the position before reattaching and applying the target, so a target that is
        // missing or not found ends up on the first tab.
        loopViewPager.setNearestCurrentItem(0);
        reattachOnce();
        applyTargetGenre();
    }

    /**
     * このfragmentを一度だけdetachして再度attachする
     */
    private void reattachOnce() {
        if (hasReattached || !isAdded()) {
            return;
        }

        try {
            // commitAllowingStateLoss lets this run after state is saved. Any exception is
            // swallowed, and the flag below is set anyway.
            getFragmentManager()
                    .beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commitAllowingStateLoss();
        } catch (final Exception e) {
            // 失敗しても無視する
        }
        hasReattached = true;
    }

    /**
     * targetGenreId に対応するタブを選択します. targetGenreId == null の場合は先頭タブ表示中のみ位置を再設定します.
     */
    private void applyTargetGenre() {
        DebugLog.log("mTargetGenreId = %s", targetGenreId);
        // With no target, the position is set again only while the first tab is shown, which
        // realigns the tab strip cursor with the pager.
        if (targetGenreId == null) {
            if (loopViewPager != null) {
                int realCurrentItem = loopViewPager.getRealCurrentItem();
                if (realCurrentItem == 0) {
                    setCurrentPosition(realCurrentItem);
                }
            }
            return;
        }

        // These two ids always map to position 0 instead of being looked up in the list.
        if (targetGenreId.equals("total") || targetGenreId.equals("book")) {
            // 総合・書籍は常に先頭
            setCurrentPosition(0);
        } else {
            selectGenreById(targetGenreId);
        }
        // Cleared so that later setupGenres calls, such as the one after reattach, keep the user's
        // current tab.
        targetGenreId = null;
    }

    private void setCurrentPosition(final int position) {
        DebugLog.log("position = %d", position);
        // A null tab strip means there is no view yet, so neither the pager nor the cursor is
        // moved.
        if (tabStrip == null) {
            return;
        }
        // The pager and the strip cursor are moved together so the highlighted tab matches the
        // page.
        loopViewPager.setNearestCurrentItem(position);
        tabStrip.setCursorPosition(position);
    }

    private void selectGenreById(@Nullable final String genreId) {
        DebugLog.log("genreId = %s", genreId);
        if (genreId == null || pagerAdapter == null) {
            return;
        }
        final List<RankingGenre> genres = pagerAdapter.genres;
        if (genres == null) {
            return;
        }
        // An id not found in the list falls back to position 0. Example: genres [a, b, c] with id
        // "b" selects position 1, while id "z" selects 0.
        int position = 0;
        for (int i = 0; i < genres.size(); i++) {
            if (genreId.equals(genres.get(i).id)) {
                position = i;
                break;
            }
        }
        setCurrentPosition(position);
    }

    /**
     * 表示中のジャンルの一覧が末尾までスクロールされていれば、リスナーに通知する.
     */
    @Override
    public void onPageSelected(int position) {
        markTabAccessed();
        // Only the first child list whose genre is current is checked; the loop returns after it
        // whether or not a refresh fires.
        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        if (allFragments == null) {
            return;
        }
        for (Fragment fragment : allFragments) {
            if (fragment instanceof RankingListFragment) {
                RankingListFragment rankingFragment = (RankingListFragment) fragment;
                if (!isCurrentGenre(rankingFragment.getGenre())) {
                    continue;
                }

                // Fires when the last item is visible, meaning the position is at least count
                // minus one, and auto loading is on with a listener set. Example: with 20 rows and
                // the last visible position 19, the refresh is triggered.
                if (rankingFragment.listView != null
                        && rankingFragment.listView.getLastVisiblePosition() >= rankingFragment.listView.getCount() - 1 &&
                        (rankingFragment.autoLoading && rankingFragment.listener != null)) {
                    rankingFragment.listener.onGenreRefresh(rankingFragment.getGenre());
                }
                return;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void onTabShown() {
        if (!isAdded()) {
            return;
        }

        // Needs the grandparent to be a BaseMangaTabFragment; otherwise the spacers are left
        // unchanged.
        if (!(getParentFragment().getParentFragment() instanceof BaseMangaTabFragment)) {
            return;
        }

        BaseMangaTabFragment parentTabFragment = (BaseMangaTabFragment) getParentFragment().getParentFragment();
        setListFragmentsVisible(true);
    }

    @SuppressLint("RestrictedApi")
    private void setListFragmentsVisible(final boolean visible) {
        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        if (allFragments == null) {
            return;
        }
        // With visible true, every list fragment shows its spacer. With false, the current genre's
        // fragment is skipped, so only the other fragments hide theirs.
        for (Fragment fragment : allFragments) {
            if (fragment instanceof RankingListFragment) {
                RankingListFragment rankingFragment = (RankingListFragment) fragment;
                if (isCurrentGenre(rankingFragment.getGenre()) && !visible) {
                    continue;
                }
                rankingFragment.setHeaderSpacerVisible(visible);
            }
        }
    }
}
