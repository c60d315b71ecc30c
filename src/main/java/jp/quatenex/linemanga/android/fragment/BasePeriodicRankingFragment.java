/*
 * Hosts a looping pager of ranking genres with a tab strip, and tells subclasses which tab the
 * user lands on. Genres come from saved state or from the subclass's loadGenres. showGenres puts
 * them into the adapter and, after a 500 ms delay, picks the starting tab from the genre id or
 * gender arguments. pageReady holds back onTabChanged until that delayed step has run; after that,
 * page selection and onResume report the real current tab. Child ranking lists call back through
 * RankingListListener to show load errors, scroll to top or request reloads for the current genre.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.PeriodicRankingStateViewPagerAdapter;
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.ui.LoopPeriodicTopPagerTabStrip;
import jp.quatenex.linemanga.android.ui.LoopPeriodicViewPager;
import jp.quatenex.linemanga.android.ui.NavBarDelegator;
import jp.quatenex.linemanga.android.utils.DebugLog;

public abstract class BasePeriodicRankingFragment extends BaseInTabFragment
        implements ViewPager.OnPageChangeListener,
        RankingListFragment.RankingListListener {

    protected TextView titleView;
    private View progressView;
    private LoopPeriodicViewPager viewPager;
    private LoopPeriodicTopPagerTabStrip tabStrip;
    protected ArrayList<RankingGenre> genres;
    protected PeriodicRankingStateViewPagerAdapter pagerAdapter;
    private String genreId;

    /**
     * Gender argument; it is used once to choose a starting tab and then set to -1.
     */
    private int gender;
    private View rootView;

    private NavBarDelegator tabsNavBar;
    private NavBarDelegator changeBarNavBar;
    /**
     * False until the delayed step in showGenres runs; while it is false, page changes and resumes
     * do not call onTabChanged.
     */
    private boolean pageReady;
    /**
     * Whether showGenres has already done its one detach and reattach of this fragment.
     */
    boolean reattached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genreId = getArguments().getString("key_genre_id");
            gender = getArguments().getInt("key_gender");
        }
        // The adapter takes the gender straight from the arguments, and gets 0 when there are
        // none.
        int gender = getArguments() != null ? getArguments().getInt("key_gender") : 0;
        pagerAdapter = new PeriodicRankingStateViewPagerAdapter(getActivity(),
                getChildFragmentManager(), gender, isRankingEnabled());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.trace();

        rootView = inflater.inflate(R.layout.ranking_main, container, false);

        viewPager = (LoopPeriodicViewPager) rootView.findViewById(jp.quatenex.linemanga.android.R.id.viewpager);
        // This fragment receives page changes itself and passes them on as onTabChanged.
        viewPager.setOnPageChangeListener(this);

        tabStrip = (LoopPeriodicTopPagerTabStrip) rootView.findViewById(jp.quatenex.linemanga.android.R.id.tabs);
        tabStrip.setIndicatorTextViewResId(jp.quatenex.linemanga.android.R.id.text);
        tabStrip.setIndicatorActiveTextColor(getResources().getColor(R.color.header_tab_selected));
        tabStrip.setIndicatorTextColor(getResources().getColor(R.color.header_tab_unselected));
        tabStrip.setViewPager(viewPager);

        progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

        tabsNavBar = new NavBarDelegator(getActivity(), tabStrip);
        tabsNavBar.isTabStrip = true;

        View changeBarView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.changebar);
        changeBarNavBar = new NavBarDelegator(getActivity(), changeBarView);

        titleView = (TextView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.ranking);
        }
        rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_under_bar).setVisibility(View.GONE);
        return rootView;
    }

    protected abstract void onTabChanged(int position);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Genres saved by onSaveInstanceState are restored first so they show again without a
        // reload; loadGenres runs only when none are available.
        if (savedInstanceState != null) {
            //noinspection unchecked
            genres = (ArrayList<RankingGenre>) savedInstanceState.getSerializable("genre_list");
        }

        if (genres != null && genres.size() > 0) {
            showGenres(genres);
        } else {
            loadGenres();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's list, which is the one showGenres last set, under the key that
        // onActivityCreated reads.
        if (pagerAdapter.genres != null) {
            outState.putSerializable("genre_list", pagerAdapter.genres);
        }
    }

    protected abstract boolean isRankingEnabled();

    protected abstract void loadGenres();

    @Override
    public void onResume() {
        super.onResume();
        // Reports the current tab again on return, using the looping pager's real index, but only
        // after setup has finished.
        if (viewPager != null && viewPager.getAdapter() != null && pageReady) {
            onTabChanged(viewPager.getRealCurrentItem());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every selection marks the tab as accessed, even before pageReady is set.
        markTabAccessed();
        if (pageReady)
            onTabChanged(viewPager.getRealCurrentItem());
    }

    protected final void showProgress3() {
        if (progressView != null) progressView.setVisibility(View.VISIBLE);
    }

    protected final void hideProgress() {
        if (progressView != null) progressView.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen requests a scroll to top through refreshGenre.
        refreshGenre();
    }

    @Override
    final public void onGenreLoadFailed(RankingGenre genre, ApiResponse result) {
        // An error is shown only for a non-null genre and result, and only while this fragment is
        // both added and visible.
        if (genre == null) return;
        if (result == null) return;
        if (!isVisible()) return;
        if (!isAdded()) return;

        ApiCallback.showErrorByStatus(result.getStatus());
    }

    @Override
    final public void onGenreRefresh(RankingGenre genre) {
        // Callbacks from other genres' lists are ignored; genres match by ranking tab id.
        if (isCurrentGenre(genre)) {
            refreshGenre();
        }
    }

    @Override
    final public void onGenreScrolledToEnd(RankingGenre genre) {
        if (isCurrentGenre(genre)) {
            if (!isAdded()) return;
            onReloadRequested();
        }
    }

    private void refreshGenre() {
        if (!isAdded()) return;
        onScrollToTopRequested();
    }

    private boolean isCurrentGenre(RankingGenre genre) {
        if (genre == null) return false;
        RankingGenre myGenre = getCurrentGenre();
        if (myGenre == null) return false;
        return myGenre.getRankingTabId().equals(genre.getRankingTabId());
    }

    private RankingGenre getCurrentGenre() {
        // Looks up the genre with the pager's current item as given, not the real index passed to
        // onTabChanged.
        return (viewPager != null && pagerAdapter != null)
                ? pagerAdapter.getGenre(viewPager.getCurrentItem())
                : null;
    }

    protected final void showGenres(ArrayList<RankingGenre> genres) {

        if (!isAdded()) return;

        int position = 0;
        // Blocks onTabChanged until the delayed step below sets pageReady again.
        pageReady = false;
        pagerAdapter.genres = genres;
        viewPager.setAdapter(pagerAdapter);
        // The first call detaches and reattaches this fragment, allowing state loss and ignoring
        // any failure, and stops there; the tab selection below runs only on later calls.
        if (!reattached) {
            reattached = true;
            try {
                getFragmentManager()
                        .beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commitAllowingStateLoss();
            } catch (Exception ignore) {
            }
            return;
        }

        // With no genre id, gender picks the starting tab: 2 gives tab 1 when there are more than
        // two genres, and 1 gives tab 2 when there are more than three; otherwise the pager stays
        // on tab 0.
        if (genreId == null) {
            if (gender == 2 && genres.size() > 2)
                position = 1;

            if (gender == 1 && genres.size() > 3)
                position = 2;

            // Setting gender to -1 makes this choice apply only once.
            gender = -1;
            if (position != 0) {
                final int tab = position;
                // After 500 ms, pageReady is set and the tab is selected; the page change this
                // fires reports the tab through onPageSelected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageReady = true;
                        selectTab(tab);
                    }
                }, 500);
                return;
            }

            // Staying on the first tab fires no page change, so the current tab is reported
            // directly.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageReady = true;
                    onTabChanged(viewPager.getRealCurrentItem());
                }
            }, 500);
            return;
        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pageReady = true;
                String id = genreId;
                DebugLog.d("genreId = %s", id);
                if (id != null && pagerAdapter != null && pagerAdapter.genres != null) {
                    List<RankingGenre> genreList = pagerAdapter.genres;
                    int index = 0;
                    // Takes the first genre whose id matches; an unknown id falls back to index 0.
                    for (int i = 0; i < genreList.size(); i++) {
                        if (id.equals(genreList.get(i).id)) {
                            index = i;
                            break;
                        }
                    }

                    int before = viewPager.getRealCurrentItem();
                    selectTab(index);
                    // Selecting the tab already shown fires no page change, so report it here.
                    if (before == index) {
                        onTabChanged(viewPager.getRealCurrentItem());
                    }
                }
                // Clearing genreId sends later calls down the gender path.
                genreId = null;
            }
        }, 500);
    }

    @SuppressWarnings("ConstantConditions")
    private void selectTab(int position) {

        DebugLog.d("position = %d", position);

        if (tabStrip == null) return;
        // Moves the strip cursor and the looping pager together; both receive the real index.
        tabStrip.setCursorPosition(position);
        viewPager.setNearestCurrentItem(position);
    }
}
