/*
 * Shows a weekly schedule as a looping, swipeable pager with one page fragment per weekday and a
 * tab strip above it. A loader calls PeriodicAPI off the main thread, and its callbacks build a
 * pager adapter from the returned weekdays, pick the starting page and then reveal the content.
 * Tablets get the state-saving adapter and phones the plain one, and every later cast of the
 * adapter relies on that same split. The fragment keeps selectTodayPending, currentPage and
 * lastStopTime across view recreation, so a load either jumps to today or returns to the last page
 * viewed.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.data.PeriodicTopResult;
import jp.quatenex.linemanga.android.data.PeriodicTopWeekDay;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.loader.SimpleAsyncTaskLoader;
import jp.quatenex.linemanga.android.model.PeriodicAPI;
import jp.quatenex.linemanga.android.ui.GlancePageTransformer;
import jp.quatenex.linemanga.android.ui.LoopFragmentPagerAdapter;
import jp.quatenex.linemanga.android.ui.LoopFragmentStatePagerAdapter;
import jp.quatenex.linemanga.android.ui.LoopViewPager;
import jp.quatenex.linemanga.android.ui.NavBarDelegator;
import jp.quatenex.linemanga.android.ui.PeriodicTopPagerTabStrip;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicTopFragment extends BaseInTabContentAndProgressFragment {
    /**
     * Single loader id, shared by initLoader and both destroyLoader calls so they address the same
     * loader.
     */
    private static final int PERIODIC_TOP_LOADER = 1;

    NavBarDelegator navBarDelegator;
    LoopViewPager viewPager;
    PeriodicTopPagerTabStrip tabStrip;
    /**
     * Wall-clock millis of the last onStop; zero until the first stop, which onStart treats as
     * "never stopped" and skips the day check.
     */
    private long lastStopTime;
    /**
     * When true, the next successful load moves the pager to today's weekday; otherwise it
     * restores currentPage.
     */
    boolean selectTodayPending;
    /**
     * Index of the page the user last settled on, updated by the page listener and reused to
     * restore the position after a reload or view recreation.
     */
    int currentPage;

    public PeriodicTopFragment() {

    }

    /**
     * Starts or reuses the contents loader and shows the progress indicator until onLoadFinished
     * hides it.
     */
    private void loadContents(boolean resetNearestToday) {
        Bundle bundle = new Bundle();

        // initLoader reuses an existing loader with the same id and redelivers its last result, so
        // the loader is destroyed first to force a real refetch, and today is selected again once
        // it arrives.
        if (resetNearestToday) {
            getLoaderManager().destroyLoader(PERIODIC_TOP_LOADER);
            selectTodayPending = true;
        }

        getLoaderManager().initLoader(PERIODIC_TOP_LOADER, bundle, new ContentsLoaderCallbacks(PeriodicTopFragment.this));

        showProgress();
    }

    /**
     * Pushes the nav-bar visibility into every page fragment currently held by the child fragment
     * manager.
     */
    void applyToPageFragments(boolean showNav) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        // The support fragment manager can return null here, and the list can hold null slots;
        // instanceof is false for null, so those are skipped too.
        if (fragments == null)
            return;

        for (Fragment fragment : fragments) {
            if (!(fragment instanceof PeriodicTopPageFragment)) {
                continue;
            }

            ((PeriodicTopPageFragment) fragment).refreshViews(showNav, true);
        }
    }

    @Override
    protected final void hideContent() {
        // INVISIBLE rather than GONE keeps the content measured and laid out while hidden;
        // contentView is null until initViews has run.
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Re-shows the enclosing tabs and this fragment's nav bar, and tells the pages the nav is
     * visible, but only when the grandparent fragment is a BaseMangaTabFragment; the nav bar
     * itself is shown in every case.
     */
    public final void refresh() {
        if (this.getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
            ((BaseMangaTabFragment) this.getParentFragment().getParentFragment()).showTabs();
            applyToPageFragments(true);
        }

        navBarDelegator.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads here without forcing a reset, so an existing loader's cached result is redelivered
        // instead of refetched.
        loadContents(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set once per fragment instance, so the first load lands on today, while later view
        // recreations restore currentPage instead.
        selectTodayPending = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.periodic_top_fragment, container, false);
        initViews(view);

        viewPager = (LoopViewPager) view.findViewById(R.id.viewpager);
        viewPager.setPageTransformer(false, new GlancePageTransformer());
        viewPager.setOnPageChangeListener(new OnViewPagerPageChangeListener());

        if (Utils.isTablet(getActivity())) {
            // Keeps three pages on each side of the current one alive on tablets, where several
            // pages are visible at once.
            viewPager.setOffscreenPageLimit(3);
        }

        tabStrip = (PeriodicTopPagerTabStrip) view.findViewById(R.id.tabs);
        tabStrip.setIndicatorTextViewResId(R.id.label);
        tabStrip.setIndicatorActiveTextColor(getResources().getColor(R.color.periodic_top_weekday_tab_item_active_text_color));
        tabStrip.setIndicatorTextColor(getResources().getColor(R.color.periodic_top_weekday_tab_item_text_color));
        tabStrip.setIndicatorCircleColor(getResources().getColor(R.color.periodic_top_weekday_tab_item_circle_color));
        // Colors and label id are set before the strip is bound to the pager.
        tabStrip.setViewPager(viewPager);

        View navBarContainer = view.findViewById(R.id.tabs_layout);
        // Wraps the tab strip layout so its visibility can be toggled and read back through
        // navBarDelegator.visible.
        navBarDelegator = new NavBarDelegator(getActivity(), navBarContainer);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only on tablets: the state adapter is assumed here, matching the adapter chosen in
        // onLoadFinished.
        if (Utils.isTablet(getActivity()) && getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null) {
            PeriodicTopStatePagerAdapter adapter = (PeriodicTopStatePagerAdapter) viewPager.getAdapter();

            if (adapter != null) {
                List<PeriodicTopWeekDay> weekDays = adapter.weekDays;

                for (Fragment fragment : getChildFragmentManager().getFragments()) {
                    if (fragment == null || fragment.toString() == null)
                        continue;

                    // A page whose toString ends with the label of the current page's weekday gets
                    // a 300 delay, every other page 500, so the current page scrolls sooner when
                    // its view is rebuilt.
                    if (fragment.toString().endsWith(getString(weekDays.get(currentPage).getWeekDayType().getLabelResId()))) {
                        ((PeriodicTopPageFragment) fragment).scrollDelay = 300;
                    } else {
                        ((PeriodicTopPageFragment) fragment).scrollDelay = 500;
                    }
                }

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsUtils.sendScreenView(getActivity(), R.string.ga_periodic_top);

        // Reload when the day has changed since the last stop
        if (lastStopTime != 0) {
            // Compares calendar day-of-year of the last stop and of now; for example, a stop on
            // day 45 and a start on day 46 triggers a reload that jumps back to today.
            Calendar lastStop = Calendar.getInstance();
            lastStop.setTimeInMillis(lastStopTime);

            Calendar now = Calendar.getInstance();

            if (lastStop.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
                // Content is hidden first so the old schedule is not shown while the new one
                // loads.
                hideContent();
                loadContents(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Restores tabs and nav bar before leaving, so they are visible when the user comes back.
        refresh();

        lastStopTime = System.currentTimeMillis();
    }

    /**
     * Static with an explicit fragment reference rather than an inner class; all results are
     * applied through that reference.
     */
    static class ContentsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        final PeriodicTopFragment fragment;

        public ContentsLoaderCallbacks(PeriodicTopFragment periodicTopFragment) {
            fragment = periodicTopFragment;
        }

        @Override
        public Loader<AsyncResult<PeriodicTopResult>> onCreateLoader(int id, Bundle args) {
            return new PeriodicTopLoader(fragment.getActivity());
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            AsyncResult<PeriodicTopResult> result = (AsyncResult<PeriodicTopResult>) data;

            // Success needs both no stored error and a valid payload; anything else goes to the
            // error branch.
            if (!result.hasError() && result.data.isValid()) {
                PeriodicTopResult.Result top = result.data.getResult();

                // Content stays hidden while the adapter is swapped and the position set, so the
                // jump to the chosen page is not visible.
                fragment.hideContent();

                if (top.hasWeekDays()) {

                    // Adapter type must match the device branch, because onDestroyView and the
                    // page listener cast getAdapter() to the tablet or phone class.
                    if (Utils.isTablet(fragment.getActivity())) {
                        PeriodicTopStatePagerAdapter pagerAdapter = new PeriodicTopFragment.PeriodicTopStatePagerAdapter(fragment.getActivity(), fragment.getChildFragmentManager());
                        pagerAdapter.weekDays = top.getWeekDays();

                        fragment.viewPager.setAdapter(pagerAdapter);
                    } else {
                        PeriodicTopPagerAdapter pagerAdapter = new PeriodicTopPagerAdapter(fragment.getActivity(), fragment.getChildFragmentManager());
                        pagerAdapter.weekDays = top.getWeekDays();

                        fragment.viewPager.setAdapter(pagerAdapter);
                    }

                    if (fragment.selectTodayPending) {
                        fragment.selectTodayPending = false;

                        PeriodicTopWeekDay.PeriodicTopWeekDayType todayType = top.getTodayWeekDayType();

                        // Counts weekdays before the first one matching today; for [MON, TUE, WED]
                        // with today TUE the position is 1, and with no match it ends equal to the
                        // list size.
                        int position = 0;

                        for (PeriodicTopWeekDay weekDay : top.getWeekDays()) {
                            if (todayType.equals(weekDay.getWeekDayType())) {
                                break;
                            }

                            ++position;
                        }

                        fragment.viewPager.setNearestCurrentItem(position);

                        // Reads back getRealCurrentItem rather than reusing position, so the strip
                        // cursor and currentPage follow the index the pager actually settled on.
                        fragment.tabStrip.setCursorPosition(fragment.viewPager.getRealCurrentItem());
                        fragment.currentPage = fragment.viewPager.getRealCurrentItem();
                    } else {
                        // Not selecting today, so the page the user last settled on is restored.
                        fragment.viewPager.setNearestCurrentItem(fragment.currentPage);
                        fragment.tabStrip.setCursorPosition(fragment.currentPage);
                    }
                }


                // Posted to the pager's queue so the content and progress swap runs after the
                // current message, once the new adapter and position have been applied.
                fragment.viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.showContent();
                        fragment.hideProgress();
                    }
                });

            } else {
                fragment.hideProgress();
                Utils.handleError(fragment.getActivity(), result.error);
                // Dropping the failed loader means the next loadContents creates a new one instead
                // of redelivering this error.
                fragment.getLoaderManager().destroyLoader(PERIODIC_TOP_LOADER);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }

    }

    static class PeriodicTopLoader extends SimpleAsyncTaskLoader<AsyncResult<PeriodicTopResult>> {
        public PeriodicTopLoader(Context context) {
            super(context);
        }

        @Override
        public AsyncResult<PeriodicTopResult> loadInBackground() {
            return fetchTop();
        }

        /**
         * Never throws: any failure, including an invalid payload, ends up in result.error,
         * otherwise result.data holds the response.
         */
        private AsyncResult<PeriodicTopResult> fetchTop() {
            PeriodicAPI periodicService = new PeriodicAPI(getContext());

            AsyncResult<PeriodicTopResult> result = new AsyncResult<PeriodicTopResult>();

            try {
                PeriodicTopResult top = periodicService.getTop();

                if (!top.isValid()) {
                    throw new InvalidResponseException();
                }

                result.data = top;
            } catch (Exception e) {
                result.error = e;
                // Sets the reloadPending flag inherited from SimpleAsyncTaskLoader whenever the
                // fetch fails.
                reloadPending = true;
                e.printStackTrace();
            }

            return result;
        }
    }

    class OnViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Tablet only: set on page selection and consumed at the next idle state, so the neighbour
         * pages are updated once the swipe settles.
         */
        private boolean pendingSelect;
        /**
         * Set by any scroll-state change and cleared on selection, so onPageSelected updates
         * currentPage only when a scroll-state event came before it.
         */
        private boolean hasScrolled;
        /**
         * Last nav-bar visibility pushed to the pages; starts true, the same state refresh sets.
         */
        private boolean lastNavVisible;

        public OnViewPagerPageChangeListener() {
            lastNavVisible = true;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            hasScrolled = true;

            if (Utils.isTablet(getActivity())) {
                // Runs only when the pager is idle after a selection; a swipe that ends without
                // selecting a new page leaves the pages alone.
                if (state == ViewPager.SCROLL_STATE_IDLE && pendingSelect) {
                    pendingSelect = false;

                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            PeriodicTopStatePagerAdapter pagerAdapter = (PeriodicTopStatePagerAdapter) viewPager.getAdapter();

                            PeriodicTopPageFragment topPageFragment = (PeriodicTopPageFragment) pagerAdapter.primaryFragment;

                            if (topPageFragment != null) {
                                PeriodicTopWeekDay.PeriodicTopWeekDayType selectedType = topPageFragment.weekDay.getWeekDayType();

                                List<Fragment> fragments = getChildFragmentManager().getFragments();

                                // Pages next to the selected one get true, all other non-selected pages false
                                for (Fragment fragment : fragments) {
                                    if (fragment instanceof PeriodicTopPageFragment) {
                                        PeriodicTopWeekDay.PeriodicTopWeekDayType fragmentType = ((PeriodicTopPageFragment) fragment).weekDay.getWeekDayType();

                                        // Neighbours come from the weekday type's previous and
                                        // next, not pager positions; with WED selected, TUE (next
                                        // is WED) and THU (previous is WED) get true, MON gets
                                        // false, and WED itself is left untouched.
                                        if (selectedType.equals(fragmentType.getPrevious()) || selectedType.equals(fragmentType.getNext())) {
                                            ((PeriodicTopPageFragment) fragment).scrollToTop(true);
                                        } else {
                                            if (!selectedType.equals(fragmentType)) {
                                                ((PeriodicTopPageFragment) fragment).scrollToTop(false);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    });
                }
            } else {
                // Phones only: the pages learn of a nav-bar change only when a scroll state
                // changes and the value differs from the last one sent.
                if (lastNavVisible != navBarDelegator.visible) {
                    applyToPageFragments(navBarDelegator.visible);
                    lastNavVisible = navBarDelegator.visible;
                }

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            PeriodicTopPagerAdapter pagerAdapter = (PeriodicTopPagerAdapter) viewPager.getAdapter();

                            PeriodicTopPageFragment topPageFragment = (PeriodicTopPageFragment) pagerAdapter.primaryFragment;

                            // Scrolled to the end of the list
                            if (topPageFragment != null && topPageFragment.gridView.getLastVisiblePosition() >= topPageFragment.gridView.getCount() - 1) {
                                topPageFragment.requestParentRefresh();
                            }
                        }
                    });

                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (Utils.isTablet(getActivity())) {
                // Handled at the next idle state in onPageScrollStateChanged rather than here,
                // while the swipe may still be settling.
                pendingSelect = true;
            }

            if (hasScrolled) {
                currentPage = viewPager.getRealCurrentItem();
                hasScrolled = false;
            }
        }
    }

    static class PeriodicTopPagerAdapter extends LoopFragmentPagerAdapter implements PeriodicTopPagerTabStrip.PagerTabStripAdapter {
        /**
         * Assigned by onLoadFinished right after construction; until then getRealCount reports
         * zero pages.
         */
        List<PeriodicTopWeekDay> weekDays;
        /**
         * Last fragment passed to setPrimaryItem; the page listener reads it to find the page on
         * screen.
         */
        Fragment primaryFragment;
        private Context context;

        public PeriodicTopPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public final int getRealCount() {
            return weekDays != null ? weekDays.size() : 0;
        }

        @Override
        public final Fragment getRealItem(int position) {
            // Receives an index already mapped into the weekday list, unlike getTabTitle, which
            // maps the looped position itself.
            return PeriodicTopPageFragment.newInstance(weekDays.get(position));
        }

        @Override
        public final View createTabView(int position, ViewGroup container) {
            View v = LayoutInflater.from(context).inflate(R.layout.periodic_top_weekday_tab_item, container, false);

            TextView tv = (TextView) v.findViewById(R.id.label);
            tv.setText(getTabTitle(position));

            return v;
        }

        @Override
        public final CharSequence getTabTitle(int position) {
            // The strip passes looped positions, so getRealPosition maps them back into the
            // weekday list before the lookup.
            PeriodicTopWeekDay.PeriodicTopWeekDayType type = weekDays.get(getRealPosition(position)).getWeekDayType();
            int labelResId = type.getLabelResId();
            return context.getString(labelResId);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            this.primaryFragment = (Fragment) object;
        }
    }

    /**
     * Same behaviour as the phone adapter, but built on the state-saving base; used only on
     * tablets, where onDestroyView and the page listener cast to this class.
     */
    static class PeriodicTopStatePagerAdapter extends LoopFragmentStatePagerAdapter implements PeriodicTopPagerTabStrip.PagerTabStripAdapter {
        List<PeriodicTopWeekDay> weekDays;
        Fragment primaryFragment;
        private Context context;

        public PeriodicTopStatePagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public final int getRealCount() {
            return weekDays != null ? weekDays.size() : 0;
        }

        @Override
        public final Fragment getRealItem(int position) {
            return PeriodicTopPageFragment.newInstance(weekDays.get(position));
        }

        @Override
        public final View createTabView(int position, ViewGroup container) {
            View v = LayoutInflater.from(context).inflate(R.layout.periodic_top_weekday_tab_item, container, false);

            TextView tv = (TextView) v.findViewById(R.id.label);
            tv.setText(getTabTitle(position));

            return v;
        }

        @Override
        public final CharSequence getTabTitle(int position) {
            PeriodicTopWeekDay.PeriodicTopWeekDayType type = weekDays.get(getRealPosition(position)).getWeekDayType();
            int labelResId = type.getLabelResId();
            return context.getString(labelResId);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // Recorded for the tablet idle handler, which uses it to find the selected weekday.
            this.primaryFragment = (Fragment) object;
        }
    }
}
