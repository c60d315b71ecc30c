/*
 * Builds the purchased-book history screen: a header whose title depends on a periodic flag in the
 * fragment arguments, a ViewPager with a single tab, and a search bar inherited from the base
 * class. The tab's root fragment is built for the periodic or date history type. Submitting a
 * keyword adds a search-type list fragment to the child fragment manager of the current tab root
 * and blocks pager swiping. closeSearchList removes that list, pops the child back stack and
 * allows swiping again. TabPagerAdapter keeps the TabHost and the ViewPager in step with a
 * listener in each direction. The search callbacks read the pager and adapter fields that
 * onCreateView sets, so they depend on that method having run.
 */
package jp.quatenex.linemanga.android.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.ui.SuppressionViewPager;
import jp.quatenex.linemanga.android.utils.Consts;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class BookPurchaseHistoryFragment extends BaseSearchBarAnimationFragment implements BaseSearchListTouchDetectFragment.OnListTouchListener {
    /**
     * Stores the periodic flag under "is_periodic" in the arguments Bundle, so the value is kept
     * when the framework recreates the fragment; isPeriodic reads it back.
     */
    public static BookPurchaseHistoryFragment newInstance(boolean periodic) {
        BookPurchaseHistoryFragment fragment = new BookPurchaseHistoryFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_periodic", periodic);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gives false when no arguments were set, so a fragment built without newInstance shows the
     * ordinary, non-periodic history.
     */
    private boolean isPeriodic() {
        return getArguments() != null && getArguments().getBoolean("is_periodic", false);
    }

    private TabHost tabHost;
    private TabWidget tabWidget;
    private SuppressionViewPager tabPager;
    private TabPagerAdapter tabPagerAdapter;
    /**
     * While true, the tab strip stays hidden, even after a search ends.
     */
    private boolean tabsLocked;
    /**
     * Records whether the search box should be hidden; updateSearchUi turns it into the visibility
     * of searchBoxBase.
     */
    private boolean searchMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.trace();
        View view = inflater.inflate(R.layout.book_purchase_history_fragment_main, container, false);

        final TextView titleTextView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        titleTextView.setText(isPeriodic() ? R.string.purchased_serial_book : R.string.purchased_book);
        titleTextView.setVisibility(View.VISIBLE);

        this.tabPager = (SuppressionViewPager) view.findViewById(jp.quatenex.linemanga.android.R.id.tab_pager);
        // Uses the child fragment manager because the tab root fragments are nested inside this
        // fragment.
        this.tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        this.tabPager.setAdapter(this.tabPagerAdapter);
        this.tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before any tab is added to it; attachToTabHost below
        // depends on this.
        this.tabHost.setup();
        this.tabWidget = (TabWidget) view.findViewById(android.R.id.tabs);
        view.findViewById(jp.quatenex.linemanga.android.R.id.header_under_bar).setVisibility(View.GONE);
        // タブ表示
        int margin = (int) getResources().getDimension(R.dimen.common_side_margin);
        View dateTabView = inflater.inflate(R.layout.book_purchase_history_tab, null, false);
        dateTabView.setPadding(margin, 0, 0, 0);
        TextView dateTabTextView = (TextView) dateTabView.findViewById(jp.quatenex.linemanga.android.R.id.text);
        dateTabTextView.setText(R.string.purchased_order);
        // Registers the only tab; its root fragment gets the PERIODIC history type in periodic
        // mode and DATE otherwise.
        this.tabPagerAdapter.addTab(this.tabHost.newTabSpec("purchase_history_date_tab").setIndicator(dateTabView)
                        .setContent(android.R.id.tabcontent), BookPurchaseHistoryTabRootFragment.newInstance(isPeriodic() ? Consts.BookPurchaseHistoryType.PERIODIC : Consts.BookPurchaseHistoryType.DATE),
                dateTabView);

        AppConfig.isFeatureEnabled();
        // tabsLocked is set to true unconditionally, so the following branch always hides the tab
        // widget.
        this.tabsLocked = true;
        if (this.tabsLocked) {
            tabWidget.setVisibility(View.GONE);
        }
        // Must come after addTab, because attachToTabHost copies only the tabs that exist at this
        // point into the TabHost.
        this.tabPagerAdapter.attachToTabHost(this.tabHost, this.tabPager);

        setupSearchEditText((EditText) view.findViewById(jp.quatenex.linemanga.android.R.id.edittext));
        setupChangeBar(view.findViewById(jp.quatenex.linemanga.android.R.id.changebar));
        searchBoxBase = view.findViewById(jp.quatenex.linemanga.android.R.id.search_box_base);
        setupSearchButton(view.findViewById(jp.quatenex.linemanga.android.R.id.search_layout));
        setupSearchClearButton(view.findViewById(jp.quatenex.linemanga.android.R.id.search_clear_button));
        setupSearchCancelButton(view.findViewById(jp.quatenex.linemanga.android.R.id.search_cancel_button));
        // Periodic history starts in search mode. updateSearchUi is private and is not called
        // here, so the box keeps its layout visibility until a search starts or ends.
        searchMode = isPeriodic();

        ((ImageMaskedImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.search_btn)).setImageDrawable(new ColorDrawable(
                getResources().getColor(R.color.black_pure)));
        return view;
    }

    /**
     * Search mode (an empty history, or the serial one) leaves nothing to search: the search box
     * is hidden then.
     */
    private void updateSearchUi() {
        if (searchBoxBase != null) {
            searchBoxBase.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs when a search begins; it hides the tab strip and then the search box.
     */
    public final void onSearchStarted() {
        if (tabWidget != null) {
            // タブを消す
            tabWidget.setVisibility(View.GONE);
        }
        searchMode = true;
        updateSearchUi();
    }

    /**
     * Shows the tab strip again only when the tabs are not locked and there is more than one tab;
     * with the single locked tab built here, it stays hidden.
     */
    public final void onSearchEnded() {
        if (tabWidget != null && !tabsLocked && tabWidget.getTabCount() > 1) {
            // タブを戻す
            tabWidget.setVisibility(View.VISIBLE);
        }
        searchMode = false;
        updateSearchUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        BookPurchaseHistoryTabRootFragment fragment = getCurrentTabRootFragment();
        int count = 0;
        if (fragment != null && fragment.isAdded()) {
            count = fragment.getChildFragmentManager().getBackStackEntryCount();
        }
        if (count > 0) {
            AppConfig.isFeatureEnabled();
        }
        // Re-enables the tab widget that onPause disabled.
        if (this.tabWidget != null) {
            tabWidget.setEnabled(true);
        }
        // Reports a screen view on every resume, with an empty parameter map and a screen name
        // chosen by the periodic flag.
        LineAnalyticsUtil.trackScreenWithParams(isPeriodic() ? "periodic_purchase_history" : "store_purchase_history", new HashMap<String, String>());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disables tab switching while the fragment is paused; onResume turns it back on.
        if (tabWidget != null) {
            tabWidget.setEnabled(false);
        }
    }

    @Override
    final void onSearchTextChanged(String text) {
        // Clearing the text closes any open results list; non-empty text does nothing until the
        // keyword is submitted.
        if (TextUtils.isEmpty(text)) {
            closeSearchList();
        }
    }

    @Override
    final void searchKeyword(String text) {
        hideSearchOverlay();
        // Stops on an empty keyword or on a tab root that is not attached; the overlay has already
        // been hidden by this point.
        if (TextUtils.isEmpty(text) || !getCurrentTabRootFragment().isAdded()) {
            return;
        }
        FragmentManager manager = getCurrentTabRootFragment().getChildFragmentManager();
        BookPurchaseHistoryListFragment listFragment = (BookPurchaseHistoryListFragment)
                manager.findFragmentById(jp.quatenex.linemanga.android.R.id.fragment);
        // An identical word does not stack a second results list. It only starts the first page
        // load when nothing has loaded yet (page 0) and no load is running.
        if (listFragment != null && text.equals(listFragment.getSearchWord())) {
            // 同じ検索ワードなので、未読み込みの場合のみ読み込む
            if (listFragment.loadAdapter != null && listFragment.loadAdapter.page <= 0 && !listFragment.loadAdapter.loading) {
                listFragment.loadAdapter.loadMore();
            }
            return;
        }
        // A different word first removes the previous results list, so only one search list sits
        // on the child back stack at a time.
        closeSearchList();
        listFragment = BookPurchaseHistoryListFragment.newInstance(Consts.BookPurchaseHistoryType.SEARCH, text);
        FragmentTransaction transaction = manager.beginTransaction();
        // The back stack entry lets closeSearchList detect an open search through
        // getBackStackEntryCount and pop it. commitAllowingStateLoss lets the add go through even
        // after state has been saved, but the change is not kept on restore.
        transaction.addToBackStack(null);
        transaction.add(jp.quatenex.linemanga.android.R.id.fragment, listFragment, BookPurchaseHistoryListFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        // Swiping between tabs is blocked while results are shown; closeSearchList allows it
        // again.
        this.tabPager.setCanSwiped(false);
        AppConfig.isFeatureEnabled();
    }

    /**
     * Returns true only when a list fragment is in the container and the child back stack is not
     * empty, so handleBackPressed can consume the back press. For example, after one searchKeyword
     * the count is 1: the list is removed, the stack is popped, swiping is restored and true is
     * returned.
     */
    private boolean closeSearchList() {
        if (!getCurrentTabRootFragment().isAdded()) {
            return false;
        }
        FragmentManager manager = getCurrentTabRootFragment().getChildFragmentManager();
        BookPurchaseHistoryListFragment listFragment = (BookPurchaseHistoryListFragment)
                manager.findFragmentById(jp.quatenex.linemanga.android.R.id.fragment);
        if (listFragment != null && manager.getBackStackEntryCount() > 0) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(listFragment);
            transaction.commitAllowingStateLoss();
            AppConfig.isFeatureEnabled();
            try {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, which undoes the add
                // made in searchKeyword. Exceptions are printed only when AppConfig.debugEnabled
                // is set and are otherwise ignored.
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }

            this.tabPager.setCanSwiped(true);
            return true;
        }
        return false;
    }

    /**
     * Maps the pager position to the fragment stored in the adapter. The cast assumes each tab
     * root is a BookPurchaseHistoryTabRootFragment, which holds for the one tab added in
     * onCreateView.
     */
    private BookPurchaseHistoryTabRootFragment getCurrentTabRootFragment() {
        return (BookPurchaseHistoryTabRootFragment) this.tabPagerAdapter.getItem(this.tabPager.getCurrentItem());
    }

    @Override
    public final boolean handleBackPressed() {
        // An open search list takes the back press first; otherwise the base class handles it.
        if (closeSearchList()) {
            return true;
        }
        return super.handleBackPressed();
    }

    final void onSearchClear() {
        clearSearchState();
    }

    @Override
    final void resetSearch() {
        // Undoes a search fully: it drops the results list, collapses the bar and hides the
        // overlay.
        closeSearchList();
        collapseSearchBar();
        hideSearchOverlay();
    }

    @Override
    public final void onListTouched() {
        // A touch on the list hides the overlay only while the search field has focus; without
        // focus the touch has no effect here.
        if (searchTextView != null && searchTextView.hasFocus()) {
            hideSearchOverlay();
        }
    }

    final void onSearchBarHidden() {

    }

    @Override
    public void openSearch() {
    }

    @Override
    public void resetNavBarAnimations() {
    }

    /**
     * Pager adapter over an ordered list of tab holders. Positions in this list match the order of
     * the tabs in the TabHost, and the two listeners in attachToTabHost rely on that match.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {
        private List<TabHolder> tabs = new ArrayList<TabHolder>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance passed to addTab instead of creating a new fragment.
            return this.tabs.get(position).fragment;
        }

        @Override
        public int getCount() {
            return this.tabs.size();
        }

        public final void addTab(TabHost.TabSpec tabSpec, Fragment fragment, View tabView) {
            this.tabs.add(new TabHolder(tabSpec, tabView, fragment));
            // Notifies the pager so that getCount includes the new tab.
            this.notifyDataSetChanged();
        }

        public final void attachToTabHost(final TabHost tabHost, final ViewPager viewPager) {
            for (TabHolder tab : this.tabs) {
                tabHost.addTab(tab.spec);
            }
            // Matches a clicked tab to a position by its tag; an unknown tag leaves the pager
            // unchanged.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    for (int i = 0; i < TabPagerAdapter.this.tabs.size(); i++) {
                        if (TabPagerAdapter.this.tabs.get(i).spec.getTag().equals(tabId)) {
                            viewPager.setCurrentItem(i);
                            return;
                        }
                    }
                }
            });
            // Handles the reverse direction: swiping to a page selects the tab at the same index.
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    tabHost.setCurrentTab(position);
                }
            });
        }

        /**
         * Holds one tab's spec, indicator view and root fragment. equals compares all three fields
         * with their own equals and treats two nulls as equal.
         */
        static class TabHolder {
            TabHost.TabSpec spec;
            Fragment fragment;
            private View tabView;

            @Override
            public boolean equals(Object o) {
                if (o == this) return true;
                if (!(o instanceof TabHolder)) return false;
                TabHolder other = (TabHolder) o;
                Object this$mTabSpec = this.spec;
                Object other$mTabSpec = other.spec;
                if (this$mTabSpec == null ? other$mTabSpec != null : !this$mTabSpec.equals(other$mTabSpec))
                    return false;
                Object this$mTabView = this.tabView;
                Object other$mTabView = other.tabView;
                if (this$mTabView == null ? other$mTabView != null : !this$mTabView.equals(other$mTabView))
                    return false;
                Object this$mFragment = this.fragment;
                Object other$mFragment = other.fragment;
                if (this$mFragment == null ? other$mFragment != null : !this$mFragment.equals(other$mFragment))
                    return false;
                return true;
            }

            @Override
            public int hashCode() {
                // Folds each field's hash in with multiplier 59, counting null as 0. For example,
                // all three fields null give ((1*59)*59)*59 = 205379.
                int PRIME = 59;
                int result = 1;
                Object $mTabSpec = this.spec;
                result = result * PRIME + ($mTabSpec == null ? 0 : $mTabSpec.hashCode());
                Object $mTabView = this.tabView;
                result = result * PRIME + ($mTabView == null ? 0 : $mTabView.hashCode());
                Object $mFragment = this.fragment;
                result = result * PRIME + ($mFragment == null ? 0 : $mFragment.hashCode());
                return result;
            }

            @Override
            public String toString() {
                return "BookPurchaseHistoryFragment.TabPagerAdapter.TabHolder(mTabSpec=" + this.spec + ", mTabView=" + this.tabView + ", mFragment=" + this.fragment + ")";
            }

            public TabHolder(TabHost.TabSpec tabSpec, View tabView, Fragment fragment) {
                this.spec = tabSpec;
                this.tabView = tabView;
                this.fragment = fragment;
            }
        }
    }
}
