/*
 * Shows the user's purchase history in the bookshelf and keeps the local bookshelf in step with
 * the server's purchase list. onCreate starts a paged load from BookApi, and reload picks the
 * mode: newer purchases after the latest local buy epoch, or the whole history when the
 * refreshPurchaseList preference is set. The results go into BookShelfManager and the outcome is
 * stored in listState. onStateChanged passes that state to each tab root fragment and turns on the
 * search box after a successful load. A search adds a BookShelfPurchaseHistoryListFragment to the
 * current tab's child back stack, and back presses or an empty query pop it again.
 */
package jp.quatenex.linemanga.android.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.PurchaseHistoryWithBuyEpochResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.ui.SuppressionViewPager;
import jp.quatenex.linemanga.android.utils.Consts;
import jp.quatenex.linemanga.android.utils.ParameterUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class BookShelfPurchaseHistoryFragment extends BaseSearchBarAnimationFragment implements BaseSearchListTouchDetectFragment.OnListTouchListener {
    /**
     * When true, the next load ignores the buy epoch, fetches every page from the start and then
     * replaces the bookshelf contents with the result; it starts from the refreshPurchaseList
     * preference, so a pending refresh outlives the fragment.
     */
    private boolean needsRefresh;
    private SuppressionViewPager tabPager;
    private BookPurchaseHistoryFragment.TabPagerAdapter tabAdapter;
    private TabHost tabHost;
    /**
     * Set in onCreateView; a single-series view never turns on the search box, even after a
     * successful load.
     */
    private boolean hasSeriesId;
    private TabWidget tabWidget;
    private BookApi bookApi = LineManga.createApi(BookApi.class);
    /**
     * Collects the books from every page of one load chain; only a full refresh clears it, so
     * incremental loads append to whatever it already holds.
     */
    private List<Book> purchasedBooks = new ArrayList<>();
    // 0: reset, 1: loading, 2: failed, 3: loaded
    int listState;

    /**
     * Gives getArguments a non-null bundle, so the series_id lookup in onCreateView returns null
     * instead of failing; newInstance replaces this bundle with its own.
     */
    public BookShelfPurchaseHistoryFragment() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    /**
     * This means the user want to look at purchase series history for a single
     * series.
     */
    public static BookShelfPurchaseHistoryFragment newInstance(final String seriesId) {
        final BookShelfPurchaseHistoryFragment fragment = new BookShelfPurchaseHistoryFragment();
        final Bundle b = new Bundle();
        // Read back in onCreateView; a null or empty id selects the all-series, date-ordered tab
        // instead.
        b.putString("series_id", seriesId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the view exists, so tabAdapter is still null and onStateChanged returns
        // after its editable check, which is false for state 1.
        onStateChanged(1);

        BookShelfManager.getInstance().refreshViewableBooks(getActivity());

        needsRefresh = PrefUtils.getInstance(getActivity()).preferences.getBoolean("refreshPurchaseList", false);

        // The load starts before the view is created, so its result may arrive before there are
        // tabs to update; onCreateView replays it.
        reload();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.book_purchase_history_fragment_main, container, false);
        final TextView headerCenterText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        headerCenterText.setText(R.string.go_to_add_book);
        headerCenterText.setVisibility(View.VISIBLE);

        tabPager = (SuppressionViewPager) v.findViewById(jp.quatenex.linemanga.android.R.id.tab_pager);

        // Uses the child fragment manager, so each tab root and its own child back stack are
        // nested inside this fragment.
        tabAdapter = new BookPurchaseHistoryFragment.TabPagerAdapter(getChildFragmentManager());
        tabPager.setAdapter(tabAdapter);

        tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        tabHost.setup();

        tabWidget = (TabWidget) v.findViewById(android.R.id.tabs);

        final String seriesId = getArguments().getString("series_id");
        hasSeriesId = !TextUtils.isEmpty(seriesId);

        if (hasSeriesId) { // purchase history of a single series
            final View seriesTab = inflater.inflate(R.layout.book_purchase_history_tab, null, false);
            ((TextView) seriesTab.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(R.string.purchased_order);
            tabAdapter.addTab(tabHost.newTabSpec("purchase_history_series_tab").setIndicator(seriesTab).setContent(android.R.id.tabcontent),
                              BookPurchaseHistoryTabRootFragment.newInstance(Consts.BookPurchaseHistoryType.NEW_SERIES, seriesId), seriesTab);
        } else {
            // Only the date tab gets the side margin as left padding; the series tab keeps the
            // layout's padding.
            final int dateTabLeftMargin = (int) getResources().getDimension(R.dimen.common_side_margin);

            final View dateTab = inflater.inflate(R.layout.book_purchase_history_tab, null, false);
            dateTab.setPadding(dateTabLeftMargin, 0, 0, 0);
            ((TextView) dateTab.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(R.string.purchased_order);
            tabAdapter.addTab(tabHost.newTabSpec("purchase_history_date_tab").setIndicator(dateTab).setContent(android.R.id.tabcontent),
                              BookPurchaseHistoryTabRootFragment.newInstance(Consts.BookPurchaseHistoryType.NEW_DATE), dateTab);

            AppConfig.isFeatureEnabled();
        }
        // Exactly one tab is added on either branch, which is why the tab widget is hidden right
        // after attaching.
        tabAdapter.attachToTabHost(tabHost, tabPager);

        hideTabWidget();

        setupSearchEditText((EditText)v.findViewById(jp.quatenex.linemanga.android.R.id.edittext));
        setupChangeBar(v.findViewById(jp.quatenex.linemanga.android.R.id.changebar));
        searchBoxBase = v.findViewById(jp.quatenex.linemanga.android.R.id.search_box_base);
        setupSearchButton(v.findViewById(jp.quatenex.linemanga.android.R.id.search_layout));
        setupSearchClearButton(v.findViewById(jp.quatenex.linemanga.android.R.id.search_clear_button));
        setupSearchCancelButton(v.findViewById(jp.quatenex.linemanga.android.R.id.search_cancel_button));
        // Search stays off until onStateChanged sees a loaded, non-empty bookshelf.
        searchAvailable = false;

        ((ImageMaskedImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.search_btn)).setImageDrawable(new ColorDrawable(getResources().getColor(R.color.black_pure)));

        // Replays a finished result (failed or loaded) that arrived while tabAdapter was still
        // null; states 0 and 1 are not replayed.
        if (listState == 2 || listState == 3) {
            onStateChanged(listState);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        final BookPurchaseHistoryTabRootFragment fragment = getCurrentTabFragment();
        // A non-empty child back stack means a search list is showing in the current tab, so the
        // tab widget must stay hidden after resume.
        int backStackCount = fragment != null && fragment.isAdded() ? fragment.getChildFragmentManager().getBackStackEntryCount() : 0;
        if (tabWidget != null && backStackCount > 0) {
            hideTabWidget();
        }
    }
    
    private void hideTabWidget() {
        if (tabWidget != null) {
            tabWidget.setVisibility(View.GONE);
        }
    }

    public final void reload() {
        // Stops a second load chain from starting while one is running, and stops loads with no
        // activity for the preference and bookshelf calls.
        if (listState == 1 || getActivity() == null) {
            return;
        }

        listState = 1;

        // Epoch 0 is sent for a full refresh; otherwise the request carries the newest buy epoch
        // already stored in the bookshelf.
        int buyEpoch = 0;
        if (needsRefresh) {
            if (purchasedBooks != null) {
                purchasedBooks.clear();
            } else {
                purchasedBooks = new ArrayList<>();
            }
        } else {
            buyEpoch = BookShelfManager.getInstance().getLatestBuyEpoch(getActivity());
        }
        loadPage(1, buyEpoch);
    }

    private void loadPage(final int page, final int buyEpoch) {
        // Each successful page requests the next page with the same buyEpoch, so every page of one
        // chain uses the same filter.
        bookApi.getPurchaseHistoryListWithBuyEpoch(ParameterUtil.purchasedCountParams(page, buyEpoch)).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(final ApiResponse res) {
                final PurchaseHistoryWithBuyEpochResponse purchaseBooks = (PurchaseHistoryWithBuyEpochResponse) res;
                super.success(purchaseBooks);
                // The fragment may have been detached while the request was in flight; its result
                // is then dropped without touching listState.
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                final PurchaseHistoryWithBuyEpochResponse.Result rootResult = purchaseBooks.getResult();

                // When the server asks for a refresh, the flag is saved and listState reset to 0,
                // because reload ignores calls while it is 1; the load then restarts from page 1
                // with epoch 0. The !needsRefresh check stops a loop if the server keeps asking
                // during a full refresh.
                if (rootResult.isRefreshRequest() && !needsRefresh) {
                    PrefUtils.getInstance(getActivity()).setRefreshPurchaseList(true);
                    needsRefresh = true;
                    listState = 0;
                    reload();
                    return;
                }

                if (rootResult.hasHistory()) {
                    final List<PurchaseHistoryWithBuyEpochResponse.PurchasedItem> history = rootResult.getHistory();
                    // Walks each page backwards, so a page holding A, B, C is appended as C, B, A;
                    // the buy epoch and selling price from the history entry are copied onto the
                    // Book first.
                    for (int i = history.size() - 1; i >= 0; i--) {
                        final PurchaseHistoryWithBuyEpochResponse.PurchasedItem item = history.get(i);
                        final Book book = item.getItem();
                        book.setBuyEpoch(item.getBuyEpoch());
                        book.setSellingPrice(item.getSellingPrice());
                        purchasedBooks.add(book);
                    }
                } else if (rootResult.getPurchasedCount() != null) {
                    if (BookShelfManager.getInstance().getAllBookIds(getActivity()).size() != rootResult.getPurchasedCount()) { // something is going wrong
                        // When this situation happens, we need to refresh purchase list.
                        needsRefresh = true;
                        PrefUtils.getInstance(getActivity()).setRefreshPurchaseList(true);
                        listState = 2;
                        onStateChanged(listState);
                        return;
                    }
                }

                // Returns here while more pages remain, so the merge below runs once, after the
                // last page.
                if (rootResult.isHasNext()) {
                    loadPage(rootResult.getPage() + 1, buyEpoch);
                    return;
                }

                if (needsRefresh) {
                    // All purchased books are fetched. We use the data to
                    // refresh book shelf
                    try {
                        // Any local id absent from the fetched list is stale; for local {1,2,3}
                        // and fetched {2,3,4}, book 1 is removed completely and then 2, 3 and 4
                        // are added.
                        List<String> staleData = BookShelfManager.getInstance().getAllBookIds(getActivity());
                        for (final Book b : purchasedBooks) {
                            staleData.remove(b.getId());
                        }
                        for (String stale : staleData) {
                            BookShelfManager.getInstance().removeBookCompletely(getActivity(), stale);
                        }
                        // The third argument is true for a full refresh and false for an
                        // incremental merge below.
                        BookShelfManager.getInstance().addBooks(getActivity(), purchasedBooks, true);
                        // The saved flag is cleared only after the removal and the merge both
                        // succeed; any exception leaves it set, so a later reload tries the full
                        // refresh again.
                        PrefUtils.getInstance(getActivity()).setRefreshPurchaseList(false);
                        listState = 3;
                        onStateChanged(listState);
                        return;
                    } catch (Exception e) {
                        if (AppConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                        listState = 2;
                        onStateChanged(listState);
                        return;
                    }
                } else {
                    // An incremental load that found no new books still counts as loaded.
                    if (!CollectionUtils.isEmpty(purchasedBooks)) {
                        // addBooks returning false marks the load as failed even though the
                        // network call succeeded.
                        if (!BookShelfManager.getInstance().addBooks(getActivity(), purchasedBooks, false)) {
                            listState = 2;
                        } else {
                            listState = 3;
                        }
                    } else {
                        listState = 3;
                    }
                }

                onStateChanged(listState);
            }

            @Override
            public void failure(ApiResponse res) {
                super.failure(res);
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                listState = 2;
                onStateChanged(listState);
            }
        });
    }

    /**
     * Turns the search box on only for the all-series view after a successful load with at least
     * one book on the shelf, then passes the state to the tab fragments.
     */
    private void onStateChanged(final int state) {
        final boolean editable = !hasSeriesId && state == 3;
        if (editable) {
            if (BookShelfManager.getInstance().getAllBookIds(getActivity()).size() > 0) {
                searchAvailable = true;
                searchBoxBase.setVisibility(View.VISIBLE);
                AppConfig.isFeatureEnabled();
            }
        }

        if (tabAdapter == null) {
            return;
        }

        // Every tab root whose history type equals one of the BookPurchaseHistoryType values gets
        // the state through setChildPosition.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            final Fragment f = tabAdapter.getItem(i);
            if (f instanceof BookPurchaseHistoryTabRootFragment) {
                for (final Consts.BookPurchaseHistoryType t : Consts.BookPurchaseHistoryType.values()) {
                    final BookPurchaseHistoryTabRootFragment fragment = (BookPurchaseHistoryTabRootFragment) f;
                    if (t.equals(fragment.getHistoryType())) {
                        fragment.setChildPosition(state);
                    }
                }
            }
        }
    }

    /**
     * Removes the search list from the current tab and empties that tab's child back stack;
     * returns true only when there was a list with a back stack entry to remove.
     */
    private boolean popListFragment() {
        if (getCurrentTabFragment() == null || !getCurrentTabFragment().isAdded()) {
            return false;
        }
        final FragmentManager fragmentManager = getCurrentTabFragment().getChildFragmentManager();
        BookShelfPurchaseHistoryListFragment fragment = (BookShelfPurchaseHistoryListFragment) fragmentManager.findFragmentById(jp.quatenex.linemanga.android.R.id.fragment);

        boolean ret = false;

        if (fragment != null && fragmentManager.getBackStackEntryCount() > 0) {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();

            AppConfig.isFeatureEnabled();

            try {
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry on
                // this child back stack; exceptions from the pop are swallowed and only printed in
                // debug builds.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }

            ret = true;
            // Page swiping is turned off while a search list is showing and turned on again here.
            tabPager.setCanSwiped(true);
        }

        return ret;

    }

    private BookPurchaseHistoryTabRootFragment getCurrentTabFragment() {
        // Relies on tabAdapter and tabPager from onCreateView, so it must not run before the view
        // exists.
        return (BookPurchaseHistoryTabRootFragment) tabAdapter.getItem(tabPager.getCurrentItem());
    }

    @Override
    public final boolean handleBackPressed() {
        // A back press first closes an open search list, and only otherwise goes to the base
        // class.
        return popListFragment() || super.handleBackPressed();
    }

    @Override
    final void onSearchTextChanged(String query) {
        if (TextUtils.isEmpty(query)) {
            // Clearing the query text closes the search results right away.
            popListFragment();
        }
    }

    @Override
    public final void openSearch() {
        // Search cannot open until the list has reached the loaded state.
        if (listState != 3) { // disable search
            return;
        }

        hideTabWidget();
    }

    @Override
    final void resetSearch() {
        // The search list is popped before the search state is cleared, so the tab shows its own
        // content again.
        popListFragment();

        clearSearchState();
        hideSearchOverlay();
    }

    @Override
    final void searchKeyword(String query) {
        hideSearchOverlay();

        if (listState != 3) { // disable search
            return;
        }

        if (!TextUtils.isEmpty(query)) {
            if (getCurrentTabFragment() == null || !getCurrentTabFragment().isAdded()) {
                return;
            }

            final FragmentManager fragmentManager = getCurrentTabFragment().getChildFragmentManager();
            final BookShelfPurchaseHistoryListFragment fragment = (BookShelfPurchaseHistoryListFragment) fragmentManager.findFragmentById(jp.quatenex.linemanga.android.R.id.fragment);
            // Repeating the query that is already shown does nothing; a new query first pops the
            // old list, so at most one search list is on the stack.
            if (fragment == null || !query.equals(fragment.searchWord)) {
                popListFragment();
                final BookShelfPurchaseHistoryListFragment searchFragment = BookShelfPurchaseHistoryListFragment.newSearchInstance(query);
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                // The back stack entry is what popListFragment and onResume use to detect that a
                // search list is showing.
                ft.addToBackStack(null);
                ft.add(jp.quatenex.linemanga.android.R.id.fragment, searchFragment, BookShelfPurchaseHistoryListFragment.class.getSimpleName());
                ft.commitAllowingStateLoss();

                // Page swiping stays off until popListFragment turns it back on.
                tabPager.setCanSwiped(false);
                hideTabWidget();
            }
        }

    }

    /**
     * Intentionally empty; list touches are handled in onListTouched instead.
     */
    final void onTouchDetected() {
        // do nothing
    }

    @Override
    public void resetNavBarAnimations() {
    }

    @Override
    public final void onListTouched() {
        // Touching the list closes the search overlay only while the search field has focus.
        if (searchTextView != null && searchTextView.hasFocus()) {
            hideSearchOverlay();
        }
    }

}
