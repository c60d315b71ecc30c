/*
 * Shows coin payment history as two swipeable tabs, purchase and bonus, each backed by a
 * CoinHistoryListFragment that pages its history from the API. A TabHost and a ViewPager are kept
 * in step: a tab change moves the pager and restyles the indicators, and a page swipe selects the
 * matching tab. Each list loads one page at a time on a background AsyncTask and appends it to a
 * CoinHistoryResultList, which also carries the paging state (page, span start date,
 * more-available flag, spans fetched). The list, empty message and load-more controls are then
 * redrawn from that state. The tab to open first comes from the arguments that newInstance sets.
 */
package jp.quatenex.linemanga.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.CoinPurchaseActivity;
import jp.quatenex.linemanga.android.adapter.HistoryDataAdapter;
import jp.quatenex.linemanga.android.data.HistoryData;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class CoinHistoryFragment extends BaseInTabFragment {

    private TabHost tabHost;
    private TabPagerAdapter pagerAdapter;

    /**
     * Stores the tab to open under "coin_history_tab_type_key". onCreateView reads it back only
     * when there is no saved state.
     */
    public static CoinHistoryFragment newInstance(CoinHistoryTabType selectedTab) {
        CoinHistoryFragment fragment = new CoinHistoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("coin_history_tab_type_key", selectedTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.trace();
        View root = inflater.inflate(R.layout.coin_history_fragment, container, false);

        final TextView titleView = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        titleView.setText(R.string.payment_history);
        titleView.setVisibility(View.VISIBLE);

        // Uses the child fragment manager, so the list pages are owned by this fragment rather
        // than by the activity.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        final ViewPager pager = (ViewPager) root.findViewById(jp.quatenex.linemanga.android.R.id.tab_pager);
        pager.setAdapter(pagerAdapter);

        tabHost = (TabHost) root.findViewById(android.R.id.tabhost);
        tabHost.setup();

        root.findViewById(jp.quatenex.linemanga.android.R.id.header_under_bar).setVisibility(View.GONE);

        // タブを追加
        final int backgroundResId = R.layout.common_header_tab;
        final TabPagerAdapter adapter = pagerAdapter;
        final TabHost tabHost = this.tabHost;
        final int selectedColor = inflater.getContext().getResources().getColor(R.color.header_tab_selected);
        final int unselectedColor = inflater.getContext().getResources().getColor(R.color.header_tab_unselected);
        final LayoutInflater tabInflater = inflater;
        // Builds one indicator per tabTypes entry, in order, each tagged with the enum name so the
        // change listener can turn the tag back into the enum with valueOf. Only the first
        // indicator starts styled as selected, which matches TabHost's initial current tab 0.
        // Every spec shares the tabcontent view because the real pages live in the ViewPager.
        for (int i = 0; i < TabPagerAdapter.tabTypes.size(); i++) {
            final CoinHistoryTabType tabType = TabPagerAdapter.tabTypes.get(i);
            final View tabView = tabInflater.inflate(backgroundResId, null, false);
            final View underBar = tabView.findViewById(jp.quatenex.linemanga.android.R.id.under_bar);
            underBar.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            final TextView textView = (TextView) tabView.findViewById(jp.quatenex.linemanga.android.R.id.text);
            textView.setTextColor(i == 0 ? selectedColor : unselectedColor);
            textView.setText(tabType.titleResId);
            final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabType.toString())
                .setIndicator(tabView)
                .setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);
        }
        // The tab index and the pager position line up because both follow tabTypes order. On
        // every change all indicators are restyled: only the selected one shows its under bar and
        // the selected colour.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabTag) {
                final CoinHistoryTabType tabType = CoinHistoryTabType.valueOf(tabTag);
                final int index = TabPagerAdapter.tabTypes.indexOf(tabType);
                pager.setCurrentItem(index);
                for (int i = 0; i < TabPagerAdapter.tabTypes.size(); i++) {
                    View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
                    if (i == index) {
                        tabView.findViewById(jp.quatenex.linemanga.android.R.id.under_bar).setVisibility(View.VISIBLE);
                        ((TextView) tabView.findViewById(jp.quatenex.linemanga.android.R.id.text)).setTextColor(selectedColor);
                    } else {
                        tabView.findViewById(jp.quatenex.linemanga.android.R.id.under_bar).setVisibility(View.GONE);
                        ((TextView) tabView.findViewById(jp.quatenex.linemanga.android.R.id.text)).setTextColor(unselectedColor);
                    }
                }
            }
        });

        // タブのページャーを追加
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // A swipe selects the same tab position. The tab listener above then restyles the
            // indicators to match the page.
            @Override
            public void onPageSelected(final int position) {
                super.onPageSelected(position);
                tabHost.setCurrentTab(position);
            }
        });

        // Only on a fresh creation. The requested tab is selected by tag 200 ms later on the UI
        // thread, and any exception from that call is ignored. A null argument leaves tab 0
        // selected.
        if (savedInstanceState == null) {
            final CoinHistoryTabType tabType = (CoinHistoryTabType) getArguments().getSerializable("coin_history_tab_type_key");
            if (tabType != null) {
                final Runnable selectTabTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tabHost.setCurrentTabByTag(tabType.toString());
                        } catch (Exception e) { }
                    }
                };
                tabHost.postDelayed(selectTabTask, 200);
            }
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables the tab widget that onPause disabled, so tab taps are ignored only while the
        // fragment is paused.
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(true);
        }

        // Records a "charge_history" screen view with no parameters on every resume.
        LineAnalyticsUtil.trackScreenWithParams("charge_history", new HashMap());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(false);
        }
    }

    /**
     * tabCode becomes each list fragment's history type, which is passed on to HistoryDataAdapter
     * and API.getCoinHistory. titleResId labels the tab indicator.
     */
    public enum CoinHistoryTabType {
        TAB_PURCHASE(0, R.string.purchase_history),
        TAB_BONUS(1, R.string.bonus_history);

        int tabCode;
        int titleResId;

        CoinHistoryTabType(int tabCode, int titleResId) {
            this.tabCode = tabCode;
            this.titleResId = titleResId;
        }
    }

    /**
     * Pages one history type into a list. resultList stays null until the first load finishes
     * without error, and loadTask is non-null only while a request is in flight.
     */
    public static class CoinHistoryListFragment extends BaseAutoPagingListFragment {

        private int historyType;

        private AsyncTask<Void, Void, AsyncResult<CoinHistoryResultList>> loadTask;

        private ProgressBar progressBar;
        private ListView listView;
        private View emptyLayout;
        private TextView emptyText;

        private View purchaseButton;

        private Button loadNextButton;
        private View loadNextSpan;

        private CoinHistoryResultList resultList;

        public static CoinHistoryListFragment newInstance(int historyType) {
            CoinHistoryListFragment fragment = new CoinHistoryListFragment();
            Bundle args = new Bundle();
            args.putInt("history_type", historyType);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without arguments the type defaults to 0, the same code as TAB_PURCHASE.
            historyType = getArguments() != null ? getArguments().getInt("history_type") : 0;

            View rootView = inflater.inflate(R.layout.coin_history_list_fragment, container, false);
            listView = (ListView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.coin_history_list);

            // Three non-selectable footers are added in this order: the load-next span, the paging
            // spinner and extra space. The span and the spinner start hidden.
            final View spanFooter = inflater.inflate(R.layout.coin_history_list_footer, null);
            loadNextSpan = spanFooter.findViewById(jp.quatenex.linemanga.android.R.id.load_next_span);
            loadNextSpan.setOnClickListener(new leadNextSpanClickListener());
            listView.addFooterView(spanFooter, null, false);
            hideLoadNextSpan();

            final View progressFooter = inflater.inflate(R.layout.paging_footer, null);
            final View footerProgressBar = progressFooter.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
            listView.addFooterView(progressFooter, null, false);
            // Hands the spinner to the inherited footerProgressView field.
            footerProgressView = footerProgressBar;
            hideFooterProgress();

            final View footerExtraSpace = inflater.inflate(R.layout.footer_extra_space, null);
            listView.addFooterView(footerExtraSpace, null, false);

            HistoryDataAdapter historyAdapter = new HistoryDataAdapter(getActivity(), historyType);
            listView.setAdapter(historyAdapter);
            // hasNextPage and loadNextPage below override the inherited paging hooks that this
            // scroll listener's base class belongs to.
            listView.setOnScrollListener(new AutoPagingListScrollListener());

            emptyText = (TextView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.empty);
            emptyLayout = rootView.findViewById(jp.quatenex.linemanga.android.R.id.empty_layout);

            loadNextButton = (Button) rootView.findViewById(jp.quatenex.linemanga.android.R.id.load_next_span_button);

            purchaseButton = rootView.findViewById(jp.quatenex.linemanga.android.R.id.coin_purchase);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CoinPurchaseActivity.class);
                    startActivity(intent);
                }
            });

            loadNextButton.setOnClickListener(new leadNextSpanClickListener());
            // Starts INVISIBLE, which keeps its layout space, rather than GONE as
            // hideLoadNextButton sets it.
            makeLoadNextButtonInvisible();

            // Looked up in the activity's view tree, not this fragment's, so it may be null. That
            // is why every progress helper checks for null.
            progressBar = (ProgressBar) getActivity().findViewById(jp.quatenex.linemanga.android.R.id.progress);
            hideProgress();

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Fields survive a view rebuild of the same fragment instance, so results already held
            // are redrawn instead of fetched again.
            if (resultList == null) {
                showListProgress();
                loadData();
            } else {
                showResults();
            }
        }

        @SuppressLint("StaticFieldLeak")
        private void loadData() {
            // Allows only one request at a time. Both the loading flag and loadTask must be clear,
            // and both are reset in onPostExecute and onCancelled.
            if (isLoading || loadTask != null) {
                return;
            }

            setLoading(true);

            loadTask = new AsyncTask<Void, Void, AsyncResult<CoinHistoryResultList>>() {
                @Override
                protected AsyncResult<CoinHistoryResultList> doInBackground(Void... params) {
                    return fetchHistory();
                }

                @Override
                protected void onPostExecute(AsyncResult<CoinHistoryResultList> result) {
                    super.onPostExecute(result);

                    // On error the rows already held are kept and redrawn by the showResults call
                    // below. The error is shown only while the fragment is attached.
                    if (result.hasError()) {
                        if (isAdded()) {
                            Utils.showError(getActivity(), result.error);
                        }
                    } else {
                        if (resultList == null) {
                            resultList = new CoinHistoryResultList();
                        }

                        final CoinHistoryResultList nextResult = result.data;
                        if (nextResult != null) {
                            // The list accumulates across pages, while the paging fields are
                            // overwritten with the latest response's values. For example, two
                            // pages of 20 rows give 40 rows with currentPage 2.
                            resultList.addAll(nextResult);

                            resultList.lastSpanStartDate = nextResult.lastSpanStartDate;
                            resultList.currentPage = nextResult.currentPage;
                            resultList.hasNext = nextResult.hasNext;
                            resultList.spanCount = nextResult.spanCount;
                        }

                        showResults();
                    }

                    showResults();

                    setLoading(false);
                    hideProgress();
                    hideFooterProgress();
                    loadTask = null;
                }

                /**
                 * 新たなデータを非同期で取得.
                 */
                private AsyncResult<CoinHistoryResultList> fetchHistory() {
                    AsyncResult<CoinHistoryResultList> result = new AsyncResult<>();
                    try {
                        // The first request asks for page 1 with no span date. Later requests ask
                        // for the next page within the stored span date, so after page 3 the next
                        // request is page 4. A span-footer click resets currentPage to 0, so that
                        // request is page 1 with the stored date.
                        final int nextPage = resultList != null ? resultList.currentPage + 1 : 1;
                        final Calendar spanDate = resultList != null ? resultList.lastSpanStartDate : null;

                        final CoinHistoryResultList nextResult = new API(getContext()).getCoinHistory(historyType, nextPage, spanDate);
                        if (nextResult != null) {
                            // spanCount counts spans whose pages are used up. A response with
                            // hasNext false ends its span and adds one. For example, a stored
                            // count of 1 and hasNext false give 2. It is read from resultList on
                            // the background thread before onPostExecute copies it in.
                            int spanCount = getSpanCount();
                            if (!nextResult.hasNext) {
                                spanCount += 1;
                            }
                            nextResult.spanCount = spanCount;
                        }

                        result.data = nextResult;
                    } catch (Exception e) {
                        result.error = e;
                        if (AppConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();

                    setLoading(false);
                    hideProgress();
                    hideFooterProgress();
                    loadTask = null;
                }
            };

            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Rebuilds the adapter from the whole accumulated list each time, clearing it first. The
         * footer controls are then chosen: if more pages remain in this span (left to auto-paging)
         * or four spans are used up, the load-more controls are hidden and the purchase button is
         * shown. Otherwise the span footer is shown when rows exist, or the full-size button when
         * none do.
         */
        private void showResults() {
            final CoinHistoryResultList resultList = this.resultList;

            if (resultList == null) return;

            if (!isAdded()) return;

            if (resultList.size() == 0) {
                showEmptyState();
            } else {
                hideEmptyState();
                final HistoryDataAdapter adapter = getHistoryAdapter();
                adapter.clear();
                for (HistoryData historyData : resultList) {
                    adapter.add(historyData);
                }
            }

            if (resultList.hasNext || !canLoadMore()) {
                hideLoadNextButton();
                hideLoadNextSpan();
                showPurchaseButton();
            } else {
                if (CollectionUtils.isNotEmpty(resultList)) {
                    showLoadNextSpan();
                } else {
                    showLoadNextButton();
                }
            }
        }

        @Override
        protected final boolean hasNextPage() {
            final CoinHistoryResultList resultList = this.resultList;
            return resultList != null && resultList.hasNext;
        }

        @Override
        final void loadNextPage() {
            showFooterProgress();
            loadData();
        }

        private int getSpanCount() {
            final CoinHistoryResultList resultList = this.resultList;
            if (resultList ==  null) return 0;
            return resultList.spanCount;
        }

        /**
         * 遡って取得できるのは4期間まで
         */
        private boolean canLoadMore() {
            final CoinHistoryResultList resultList = this.resultList;
            return resultList != null && resultList.spanCount < 4;
        }

        private void showListProgress() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        private void hideProgress() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        private void showLoadNextButton() {
            if (loadNextButton != null) {
                loadNextButton.setVisibility(View.VISIBLE);
            }
        }

        private void makeLoadNextButtonInvisible() {
            if (loadNextButton != null) {
                loadNextButton.setVisibility(View.INVISIBLE);
            }
        }

        private void hideLoadNextButton() {
            if (loadNextButton != null) {
                loadNextButton.setVisibility(View.GONE);
            }
        }

        private void showLoadNextSpan() {
            if (loadNextSpan != null) {
                loadNextSpan.setVisibility(View.VISIBLE);
            }
        }

        private void hideLoadNextSpan() {
            if (loadNextSpan != null) {
                loadNextSpan.setVisibility(View.GONE);
            }
        }

        private void showPurchaseButton() {
            if (purchaseButton != null) {
                purchaseButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each span covers three months. For example, spanCount 2 shows the recent-months message
         * with 6, and spanCount 4 gives 12, which shows the full-year label instead. With
         * spanCount 0 nothing is shown.
         */
        private void showEmptyState() {
            if (emptyLayout != null) {
                int spanCount = getSpanCount();
                if (spanCount > 0) {
                    final int months = getSpanCount() * 3;
                    if (months == 12) { // 一年分表示したらその旨を表示
                        emptyText.setText(getString(R.string.charge_history_label_empty));
                    } else {
                        emptyText.setText(getString(R.string.no_coin_purchase_recently, months));
                    }
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        private void hideEmptyState() {
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
        }

        /**
         * ListView wraps its adapter once footers are added, so the wrapper is unwrapped to reach
         * the HistoryDataAdapter set in onCreateView.
         */
        private HistoryDataAdapter getHistoryAdapter() {
            final ListAdapter adapter = listView.getAdapter();
            return (HistoryDataAdapter) (adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter);
        }

        /**
         * Holds the rows together with the paging state. equals and hashCode compare only the four
         * paging fields, not the rows themselves.
         */
        public static class CoinHistoryResultList extends ArrayList<HistoryData> {

            public Calendar lastSpanStartDate;

            public int currentPage;

            public boolean hasNext;

            /**
             * Not part of the API response. fetchHistory computes it and stores it on each
             * response.
             */
            int spanCount;

            @Override
            public String toString() {
                return "CoinHistoryFragment.CoinHistoryListFragment.CoinHistoryResultList(lastSpanStartDate=" + this.lastSpanStartDate + ", currentPage=" + this.currentPage + ", hasNext=" + this.hasNext + ", spanCount=" + this.spanCount + ")";
            }

            @Override
            public boolean equals(Object o) {
                if (o == this) return true;
                if (!(o instanceof CoinHistoryResultList)) return false;
                CoinHistoryResultList other = (CoinHistoryResultList) o;
                if (this.lastSpanStartDate == null ? other.lastSpanStartDate != null : !this.lastSpanStartDate.equals(other.lastSpanStartDate))
                    return false;
                if (this.currentPage != other.currentPage) return false;
                if (this.hasNext != other.hasNext) return false;
                if (this.spanCount != other.spanCount) return false;
                return true;
            }

            @Override
            public int hashCode() {
                int PRIME = 59;
                int result = 1;
                result = result * PRIME + (this.lastSpanStartDate == null ? 0 : this.lastSpanStartDate.hashCode());
                result = result * PRIME + this.currentPage;
                // Uses two distinct constants so that true and false contribute different values
                // to the hash.
                result = result * PRIME + (this.hasNext ? 79 : 97);
                result = result * PRIME + this.spanCount;
                return result;
            }
        }

        /**
         * Shared by the span footer and the load-next button to request the next span. It does
         * nothing while loading or before the first result arrives. It shows the footer spinner
         * when rows exist, or the main progress bar when they don't.
         */
        class leadNextSpanClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                if (isLoading) return;

                final CoinHistoryResultList resultList = CoinHistoryListFragment.this.resultList;
                if (resultList != null) {
                    if (CollectionUtils.isNotEmpty(resultList)) {
                        showFooterProgress();
                    } else {
                        showListProgress();
                    }

                    makeLoadNextButtonInvisible();
                    hideLoadNextSpan();

                    // Resetting to 0 makes fetchHistory request page 1 with the stored
                    // lastSpanStartDate.
                    resultList.currentPage = 0;
                    loadData();
                }
            }
        }
    }

    public static class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * This one list fixes the order of both the tab indicators and the pager pages, so a tab's
         * index equals its page position.
         */
        static final List<CoinHistoryTabType> tabTypes = Arrays.asList(CoinHistoryTabType.TAB_PURCHASE, CoinHistoryTabType.TAB_BONUS);

        /**
         * Created eagerly in the constructor, one per entry of tabTypes and in the same order.
         * Each gets its tab's tabCode as its history type.
         */
        private List<CoinHistoryListFragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            for (CoinHistoryTabType type : tabTypes) {
                fragments.add(CoinHistoryListFragment.newInstance(type.tabCode));
            }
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
}
