/*
 * Shows one weekday's periodic products in a grid with spacer header and footer rows, and reports
 * clicks and newly seen items to the analytics helper. newInstance stores the weekday number as an
 * argument. onCreate turns it into the weekday's data through the parent PeriodicWeekFragment, and
 * onActivityCreated attaches the adapter and fills it from that data, so onCreate has to run
 * first. The scroll listener drives header visibility and parent refreshes, and limits impression
 * reports with scrollGuard and trackedProductIds. onStop records the scroll position that the
 * tablet path of onActivityCreated restores when the view is rebuilt.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.adapter.PeriodicWeekItemListAdapter;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.PeriodicTopWeekDay;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;
import jp.quatenex.linemanga.android.ui.NavBarHookScrollListener;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicWeekPageFragment extends BasePeriodicWeekPageFragment {
    PeriodicWeekItemListAdapter adapter;
    HeaderFooterGridView gridView;
    PeriodicTopWeekDay weekDay;
    private NavBarHookScrollListener scrollListener;
    private View headerView;

    //scroll tracking
    private CheckIntervalBoolean scrollGuard = new CheckIntervalBoolean(1000L);
    /**
     * Product ids already sent in an impression report. Ids are only added, never removed, so each
     * id is reported at most once for the life of this fragment instance, even across view
     * rebuilds.
     */
    private List<String> trackedProductIds = new ArrayList<>();

    /**
     * First visible grid position and the top offset of its row, written in onStop and read back
     * only on the tablet path of onActivityCreated.
     */
    int savedFirstPosition;
    int savedTopOffset;

    public static PeriodicWeekPageFragment newInstance(int weekday) {
        PeriodicWeekPageFragment fragment = new PeriodicWeekPageFragment();
        Bundle args = new Bundle();
        // The "weekDay" key must match the one onCreate reads back.
        args.putInt("weekDay", weekday);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // weekDay is set only when arguments exist and the parent is a PeriodicWeekFragment,
            // which resolves the stored number into the weekday's data.
            if (getParentFragment() instanceof PeriodicWeekFragment) {
                PeriodicWeekFragment parentFragment = (PeriodicWeekFragment) getParentFragment();
                int wd = args.getInt("weekDay");
                weekDay = parentFragment.getWeekDay(wd);
            }
        }
        adapter = new PeriodicWeekItemListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.periodic_week_page_fragment, container, false);
        gridView = (HeaderFooterGridView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.item_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.getTag();
                PeriodicWeekItemListAdapter.AdapterItem item = (PeriodicWeekItemListAdapter.AdapterItem) parent.getItemAtPosition(position);
                // A null type skips navigation, but the click is still reported below. Only
                // PRODUCT items open a detail page, built from the item's product cast to Product.
                if (item.type != null) {
                    ItemType type = item.type;
                    Object dto = item.product;
                    if (ItemType.PRODUCT.equals(type)) {
                        PeriodicProductDetailFragment detailFragment = PeriodicProductDetailFragment.newInstanceForProduct((Product) dto);
                        showFragment(detailFragment);
                    }
                }

                //analytics
                try {
                    // Analytics runs in its own try block, so an error while building or sending
                    // the report cannot undo the navigation already done; the reported position is
                    // the grid position.
                    LineAnalyticsUtil.ParamBuilder param = buildAnalyticsParams();

                    param.setClickTarget("periodic")
                    .setPosition(position)
                    .setProductId(item.id);

                    LineAnalyticsUtil.trackClick(param.params);

                } catch (Exception ignore) {

                }
            }
        });

        //scroll tracking
        scrollGuard.lastCheckTime = System.currentTimeMillis();
        scrollListener = new NavBarHookScrollListener(1) {

            @Override
            public final void onTopReached() {
                // Reaching the top refreshes the parent page and shows the header spacer without
                // invalidating the grid's rows.
                refreshParentPage();
                setHeaderVisible(true, false);
            }

            @Override
            public final void onBottomReached() {
                BasePeriodicWeekPageFragment fragment = PeriodicWeekPageFragment.this;

                if (fragment.getUserVisibleHint() && fragment.getParentFragment() instanceof PeriodicWeekFragment) {
                    PeriodicWeekFragment parentFragment = (PeriodicWeekFragment) fragment.getParentFragment();

                    if (parentFragment.getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
                        parentFragment.getParentFragment().getParentFragment();
                    }
                }
            }

            @Override
            public final void onScrollSettled() {
                // When the parent is not enabled, the grid jumps to position 2. The posted
                // runnable runs in a later message, after that first jump, and then shows the
                // header, jumps to position 4 and refreshes the parent.
                if (!isParentEnabled()) {
                    gridView.setSelection(2);
                    gridView.post(new Runnable() {

                        @Override
                        public void run() {
                            setHeaderVisible(true, true);
                            gridView.setSelection(4);

                            refreshParentPage();
                        }
                    });
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The base listener gets the state first, so its own handling still runs before
                // the impression tracking here.
                super.onScrollStateChanged(view, scrollState);

                switch (scrollState) {
                    //in touch
                    case SCROLL_STATE_TOUCH_SCROLL:
                        //check the interval
                        if (!scrollGuard.checkInterval()) {
                            //report the newly shown items
                            if (getActivity() != null && gridView != null) {
                                // A report is built only when checkInterval() returns false and
                                // the fragment still has an activity and a grid. Any exception is
                                // swallowed so analytics never interrupts scrolling.
                                try {
                                    LineAnalyticsUtil.ParamBuilder param = buildAnalyticsParams();

                                    int first = gridView.getFirstVisiblePosition();
                                    int last = gridView.getLastVisiblePosition();
                                    LineAnalyticsUtil.ItemListBuilder items = new LineAnalyticsUtil.ItemListBuilder();
                                    // Positions run from first to last - 1, so the last visible
                                    // position is not reported. For example, first=0 and last=5
                                    // report 0..4. The count check stops at positions past the
                                    // grid's cells.
                                    for (int i = first; i <= last - 1 ; i++) {
                                        if (i >= gridView.getCount()) { break; }
                                        Object cell = gridView.getItemAtPosition(i);
                                        // Any cell that is not an AdapterItem becomes null and is
                                        // skipped.
                                        PeriodicWeekItemListAdapter.AdapterItem item = cell instanceof PeriodicWeekItemListAdapter.AdapterItem
                                                ? (PeriodicWeekItemListAdapter.AdapterItem) cell : null;
                                        if (item != null && !trackedProductIds.contains(item.id)) {
                                            LineAnalyticsUtil.LAEventObject eventItem = new LineAnalyticsUtil.LAEventObject();
                                            eventItem.id = "periodic_week_list";
                                            // The reported position is the item's index in the
                                            // adapter, which can differ from the grid position i.
                                            eventItem.position = adapter.getPosition(item);
                                            eventItem.key = "product_id";
                                            eventItem.value = item.id;
                                            items.addEventItem(eventItem);
                                            trackedProductIds.add(item.id);
                                        }
                                    }
                                    // A report is sent only if at least one new item was found; if
                                    // positions 0..4 are all already in trackedProductIds, nothing
                                    // is sent.
                                    if (!CollectionUtils.isEmpty(items.items)) {
                                        param.setItemList(items.toString());
                                        LineAnalyticsUtil.trackImpression(param.params);
                                    }
                                } catch (Exception ignore) {

                                }
                            }

                        }
                        break;
                    //idle
                    case SCROLL_STATE_IDLE :
                        // Going idle restarts the guard's clock, so the next touch scroll is
                        // measured from the end of the previous one.
                        scrollGuard.lastCheckTime = System.currentTimeMillis();
                        break;
                }
            }
        };
        gridView.setOnScrollListener(scrollListener);

        // Header and footer are added as non-selectable spacer rows, and the header starts visible
        // only when the parent is enabled.
        headerView = inflater.inflate(R.layout.header_extra_space_for_tab, gridView, false);
        gridView.addHeaderView(headerView, false);
        setHeaderVisible(isParentEnabled(), true);

        View footerView = inflater.inflate(R.layout.footer_extra_space, gridView, false);
        gridView.addFooterView(footerView, false);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (scrollListener != null) {
            scrollListener.reset();
        }

        if (gridView != null) {
            // Child 0 is the first visible row, so its top is the offset to restore; an empty grid
            // records 0.
            savedFirstPosition = gridView.getFirstVisiblePosition();
            View v = gridView.getChildAt(0);
            savedTopOffset = (v == null) ? 0 : v.getTop();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && gridView != null) {
            // 태블릿일 경우 약간의 지연을 해서 어댑터를 설정해준다.
            if (Utils.isTablet(getActivity())) {
                // On tablets the adapter is set after a delay of the inherited defaultWidth value
                // in milliseconds. isAdded() is checked again because the fragment may have been
                // detached during the wait.
                gridView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isAdded()) {
                            gridView.setAdapter(adapter);

                            applyWeekDay(weekDay);

                            // 약간 더 스크롤 위치를 보정한다.
                            if (savedFirstPosition != 0 || savedTopOffset != 0) {
                                gridView.setSelection(savedFirstPosition);
                                gridView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            gridView.smoothScrollBy(-savedTopOffset, 0);
                                        }
                                    }
                                });
                            }


                        }
                    }
                }, defaultWidth);
            } else {
                // Phones attach and fill the adapter at once, and no saved scroll position is
                // applied.
                gridView.setAdapter(adapter);
                applyWeekDay(weekDay);
            }
        }
    }

    private void applyWeekDay(PeriodicTopWeekDay weekDay) {
        // Items are loaded only when the weekday has any; otherwise the adapter keeps whatever it
        // held.
        if (weekDay.hasItems()) {
            populateItems(weekDay.getItems());
        }
    }

    private void populateItems(List<BookDTO> items) {
        // Change notifications stay off while the adapter is cleared and refilled, then one
        // notifyDataSetChanged redraws the grid once with the full list.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (BookDTO item : items) {
            adapter.addItem(item);
        }
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

    public final void setHeaderVisible(boolean visible, boolean doStyling) {
        // headerView is null until onCreateView runs, so calls before that do nothing.
        if (headerView == null) { return; }

        boolean isHeaderVisible = headerView.getVisibility() == View.VISIBLE;
        // Returning when the state already matches avoids a needless visibility change and
        // invalidateViews call; doStyling asks every visible row to redraw.
        if (isHeaderVisible == visible) {
            return;
        }

        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (doStyling && gridView != null) {
            gridView.invalidateViews();
        }
    }

    @Override
    public final void setPageLoading(boolean doHightlight) {
        setHeaderVisible(doHightlight, true);
    }

    @Override
    public final void setPageActive(boolean doIntroAnim) {
        // The grid is looked up from the current root view, so nothing happens without a view.
        // With the intro animation it scrolls smoothly to the top, otherwise it jumps there.
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView != null) {
            HeaderFooterGridView gridView = (HeaderFooterGridView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.item_grid);

            if (doIntroAnim) {
                gridView.smoothScrollToPosition(0);
            } else {
                gridView.setSelection(0);
            }
        }
    }

    @Override
    public final void reloadPage() {
        // The parent is refreshed only when the last cell is on screen: with 20 cells, a last
        // visible position of 19 triggers it and 18 does not.
        if (gridView.getLastVisiblePosition() >= gridView.getCount() - 1) {
            refreshParentPage();
        }
    }

    @Override
    public final PeriodicTopWeekDay.PeriodicTopWeekDayType getWeekDayType() {
        return weekDay.getWeekDayType();
    }

    private LineAnalyticsUtil.ParamBuilder buildAnalyticsParams() {
        // Every report carries screen "periodic_week", menu "periodic_week_list" and "week_no",
        // set to the weekday type number as a string, so weekDay must already be set.
        LineAnalyticsUtil.ParamBuilder param = new LineAnalyticsUtil.ParamBuilder();
        LineAnalyticsUtil.ParamBuilder screenParam = param.setScreen("periodic_week");

        getParentFragment();
        AppConfig.isFeatureEnabled();

        screenParam.setMenu("periodic_week_list")
        .put("week_no", ""+weekDay.getWeekDayType().getType());

        return param;
    }
}
