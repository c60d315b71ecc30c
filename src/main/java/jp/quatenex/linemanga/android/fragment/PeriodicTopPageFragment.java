/*
 * A grid fragment for one weekday's periodic items, with a large banner above the grid. The
 * weekday value travels through the fragment arguments, is read back in onCreate, and is bound in
 * onActivityCreated, possibly after a delay. The bound data either loads a banner image with its
 * link, or moves the first item into the banner, and fills the adapter with the remaining items.
 * The banner and grid cells push a detail fragment and log a screen view. The scroll listener and
 * the parent PeriodicTopFragment's weekDayTab visibility together decide whether the top spacer
 * header is shown.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.PeriodicTopItemListAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicTopItemListAdapter.AdapterItem;
import jp.quatenex.linemanga.android.adapter.PeriodicTopItemListAdapter.Type;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.PeriodicTopWeekDay;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Webtoon;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;
import jp.quatenex.linemanga.android.ui.NavBarHookScrollListener;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicTopPageFragment extends BaseInTabFragment {
    /**
     * Computed once per process. On devices below Honeycomb the scroll listener is never attached,
     * so the header and navigation scroll hooks do not run there.
     */
    private static final boolean isPreHoneycomb = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
    PeriodicTopItemListAdapter adapter;
    PeriodicTopWeekDay p;
    HeaderFooterGridView gridView;
    /**
     * Set only when the weekday carries its own banner data; a banner click then opens its link.
     */
    BannerData banner;
    /**
     * The item promoted into the banner by bindBanner; banner clicks and the image callback read
     * it.
     */
    AdapterItem selectedItem;
    /**
     * Milliseconds to wait before attaching the adapter when Utils.shouldDeferLoading is true.
     */
    int scrollDelay = 400;
    private NavBarHookScrollListener scrollListener;
    private View extraSpaceView;
    private ImageView thumbnail;
    private View thumbnailProgress;
    TextView iine;
    TextView title;
    ImageView isNew;

    /**
     * The "weekDay" key must match the one read in onCreate, or p stays null and bindWeekDay
     * fails.
     */
    public static PeriodicTopPageFragment newInstance(PeriodicTopWeekDay p) {
        final PeriodicTopPageFragment f = new PeriodicTopPageFragment();
        final Bundle args = new Bundle();

        args.putSerializable("weekDay", p);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        if (args != null) {
            p = (PeriodicTopWeekDay) args.getSerializable("weekDay");
        }

        adapter = new PeriodicTopItemListAdapter(getActivity(), Type.PERIODIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.periodic_top_page_fragment, container, false);

        gridView = (HeaderFooterGridView) root.findViewById(R.id.item_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.getTag();
                AdapterItem item = (AdapterItem) parent.getItemAtPosition(position);
                // Items without a type get neither a detail screen nor an analytics event.
                if (item.itemType == null)
                    return;

                showItemDetail(item);

                // Screen-view labels use the series or product name for products and the title for
                // webtoons; other types log nothing.
                switch (item.itemType) {
                case PRODUCT:
                    Product product = (Product) item.item;
                    String bookName = product.getSeriesOrProductName();

                    AnalyticsUtils.sendScreenView(getActivity(), getString(R.string.ga_periodic_top_item, bookName));
                    break;
                case WEBTOONS:
                    Webtoon w = (Webtoon) item.item;

                    AnalyticsUtils.sendScreenView(getActivity(), getString(R.string.ga_periodic_top_item, w.title));
                    break;
                default:
                    break;
                }
            }
        });

        scrollListener = new NavBarHookScrollListener(1) {

            @Override
            public final void onShowHeader() {
                // Refreshes the parent first, then shows the spacer without invalidating the grid.
                requestParentRefresh();
                refreshViews(true, false);
            }

            @Override
            public final void onShowNavigation() {
                // Only the page the user is currently viewing may bring back the grandparent's
                // navigation bar and the week day tab.
                if (getUserVisibleHint() && getParentFragment() instanceof PeriodicTopFragment) {
                    PeriodicTopFragment f = (PeriodicTopFragment) getParentFragment();
                    if (f.getParentFragment().getParentFragment() instanceof BaseMangaTabFragment)
                        ((BaseMangaTabFragment) f.getParentFragment().getParentFragment()).showNavigationBar();
                    f.weekDayTab.show();
                }
            }

            @Override
            public final void onScrolledToTop() {
                // This runs only when the week day tab is hidden. The first selection jumps the
                // grid, and the posted runnable runs on a later pass of the message loop, after
                // that jump. It then shows the spacer, invalidates the grid, selects position 4
                // and asks the parent to refresh.
                if (!isAtTop()) {
                    gridView.setSelection(2);
                    gridView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshViews(true, true);
                            gridView.setSelection(4);
                            requestParentRefresh();
                        }
                    });
                }
            }
        };

        // With deferred loading the listener is not attached either, so those pages never toggle
        // the spacer while scrolling.
        if (!isPreHoneycomb && !Utils.shouldDeferLoading(getActivity()))
            gridView.setOnScrollListener(scrollListener);

        extraSpaceView = (View) inflater.inflate(R.layout.periodic_top_page_extra_space_week_day_tab, gridView, false);
        gridView.addHeaderView(extraSpaceView);

        // The spacer's first visibility follows the parent's tab state before any adapter is set.
        refreshViews(isAtTop(), true);

        View bannerView = inflater.inflate(R.layout.periodic_top_page_banner_item, gridView, false);
        View bannerBackground = inflater.inflate(R.layout.periodic_top_page_banner_item, gridView, false);

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two checks are independent: a promoted item pushes its detail screen, banner
                // data opens its link, and each logs its own banner screen view.
                if (selectedItem != null) {
                    if (selectedItem.itemType != null) {
                        showItemDetail(selectedItem);

                        switch (selectedItem.itemType) {
                        case PRODUCT:
                            Product product = (Product) selectedItem.item;
                            String bookName = product.getSeriesOrProductName();

                            AnalyticsUtils.sendScreenView(getActivity(), getString(R.string.ga_periodic_top_banner, bookName));
                            break;
                        case WEBTOONS:
                            Webtoon w = (Webtoon) selectedItem.item;

                            AnalyticsUtils.sendScreenView(getActivity(), getString(R.string.ga_periodic_top_banner, w.title));
                            break;
                        default:
                            break;
                        }
                    }
                }
                if (banner != null) {
                    Utils.openLink(getActivity(), banner.link, banner.title);

                    AnalyticsUtils.sendScreenView(getActivity(), getString(R.string.ga_periodic_top_banner, banner.title));
                }
            }
        });

        bannerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItem != null) {
                    if (selectedItem.itemType == null)
                        return;

                    showItemDetail(selectedItem);

                    switch (selectedItem.itemType) {
                    case PRODUCT:
                        Product product = (Product) selectedItem.item;
                        String bookName = product.getSeriesOrProductName();

                        AnalyticsUtils.sendScreenView(getActivity(), getString(R.string.ga_periodic_top_banner, bookName));
                        break;
                    case WEBTOONS:
                        Webtoon w = (Webtoon) selectedItem.item;

                        AnalyticsUtils.sendScreenView(getActivity(), getString(R.string.ga_periodic_top_banner, w.title));
                        break;
                    default:
                        break;
                    }
                }
            }
        });

        // Only the views of bannerView are kept in fields, so bindWeekDay and bindBanner fill the
        // header that is actually added to the grid.
        thumbnail = (ImageView) bannerView.findViewById(R.id.thumbnail);
        thumbnailProgress = bannerView.findViewById(R.id.thumbnail_progress);
        iine = (TextView) bannerView.findViewById(R.id.iine);
        title = (TextView) bannerView.findViewById(R.id.title);
        isNew = (ImageView) bannerView.findViewById(R.id.is_new);

        gridView.addHeaderView(bannerView);

        View footer = (View) inflater.inflate(R.layout.footer_extra_space_for_list, gridView, false);
        gridView.addFooterView(footer);

        footer = (View) inflater.inflate(R.layout.footer_extra_space, gridView, false);
        gridView.addFooterView(footer);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The delayed path checks isAdded, because the fragment may have been detached during the
        // 400 ms wait.
        if (Utils.shouldDeferLoading(getActivity())) {
            gridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded())
                        return;
                    gridView.setAdapter(adapter);
                    bindWeekDay(p);
                }
            }, scrollDelay);
        } else {
            gridView.setAdapter(adapter);
            bindWeekDay(p);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the listener's work when the fragment stops.
        if (scrollListener != null)
            scrollListener.cancel();
    }

    private void bindWeekDay(PeriodicTopWeekDay p) {
        // Hides the count and title first. They become visible again only in bindBanner's image
        // callback, so on the banner-data path they stay hidden.
        if (iine != null)
            iine.setVisibility(View.GONE);
        if (title != null)
            title.setVisibility(View.GONE);

        // Banner data takes priority: every item stays in the grid, and no selectedItem is set
        // here.
        if (p.hasBannerData()) {
            banner = p.getBannerData();

            if (banner != null)
                LineManga.getImageLoader().a(banner.imageUrl).a(thumbnail, new PicassoLoadingViewHoldCallback(thumbnailProgress));

            if (p.hasItems())
                setItems(p.getItems(), false);
        } else if (p.hasItems()) {
            BookDTO first = p.getItems().get(0);
            boolean removeFirstItem = false;

            // Only a first item of type PRODUCT or WEBTOONS is promoted to the banner and dropped
            // from the grid. Any other type leaves the banner unbound and keeps all items.
            switch (first.getType()) {
            case PRODUCT:
                removeFirstItem = true;
                bindBanner(AdapterItem.ofProduct(first.getProduct()));
                break;
            case WEBTOONS:
                removeFirstItem = true;
                bindBanner(AdapterItem.ofWebtoon(first.getWebtoon()));
                break;
            default:
                break;
            }

            setItems(p.getItems(), removeFirstItem);
        }
    }

    private void bindBanner(AdapterItem adapterItem) {
        // Assigned before the image request starts, because the callback override reads
        // selectedItem when it fills the labels.
        this.selectedItem = adapterItem;

        PicassoLoadingViewHoldCallback callback = new PicassoLoadingViewHoldCallback(thumbnailProgress) {
            @Override
            public final void a() {
                super.a();

                // The image request can finish after the fragment is detached. getString would
                // then have no context, so the labels are filled only while the fragment is added.
                if (isAdded()) {
                    if (iine != null) {
                        iine.setText(Utils.formatCount(selectedItem.iineCount));
                        iine.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        // With lastVolumeText "12" and subtitle "S", the title reads as the
                        // episode_no string formatted with "12", followed by ". S". With empty
                        // lastVolumeText it reads just "S".
                        if (TextUtils.isEmpty(selectedItem.lastVolumeText)) {
                            title.setText(selectedItem.subtitle);
                        } else {
                            title.setText(PeriodicTopPageFragment.this.getString(R.string.episode_no, selectedItem.lastVolumeText) + ". " + selectedItem.subtitle);
                        }
                        title.setVisibility(View.VISIBLE);
                    }
                    if (isNew != null) {
                        if (selectedItem.isNew)
                            isNew.setVisibility(View.VISIBLE);
                        else
                            isNew.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public final void b() {
                super.b();
            }
        };
        // The progress view is shown before the request is made.
        callback.showLoading();

        LineManga.getImageLoader().a(adapterItem.thumbnailUrl)
                .a(thumbnail, callback);
    }

    private void setItems(List<BookDTO> items, boolean skipFirst) {
        // Change notifications are switched off during the rebuild, so the grid gets a single
        // notifyDataSetChanged at the end instead of one per add.
        adapter.setNotifyOnChange(false);
        adapter.clear();

        for (BookDTO item : items) {
            // Drops only the first item in the list, which bindWeekDay has already shown in the
            // banner.
            if (skipFirst) {
                skipFirst = false;
                continue;
            }

            adapter.addItem(item);
        }

        int numColumn = getResources().getInteger(R.integer.periodic_top_page_grid_num_columns);
        // The number of padding cells needed to complete the last row. With 3 columns and 7 items:
        // (7+2)%3 = 0, so 3-1-0 = 2 empty cells, giving 9. With 6 items: 8%3 = 2, so 0 cells. With
        // no items it also gives 0.
        int remainNum = (adapter.getCount() + numColumn - 1) % numColumn;

        remainNum = numColumn - 1 - remainNum;

        // 마지막 행을 빈 아이템으로 채운다
        for (int i = 0; i < remainNum; i++) {
            AdapterItem item = AdapterItem.createEmpty();

            adapter.add(item);
        }

        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

    private void showItemDetail(AdapterItem item) {
        // The comparison starts from the constant, so a null itemType matches neither branch and
        // nothing is pushed.
        if (ItemType.PRODUCT.equals(item.itemType)) {
            Product product = (Product) item.item;
            PeriodicProductDetailFragment fragment = PeriodicProductDetailFragment.newInstanceForProduct(product);
            pushFragment(fragment);
        } else if (ItemType.WEBTOONS.equals(item.itemType)) {
            Webtoon webtoon = (Webtoon) item.item;
            PeriodicWebtoonsFragment fragment = PeriodicWebtoonsFragment.newInstance(webtoon);
            pushFragment(fragment);
        }
    }

    @Override
    public String toString() {
        // Labels the page with its weekday's label string; this needs p and an attached context.
        return getClass().getSimpleName() + "-" + getString(p.getWeekDayType().getLabelResId());
    }

    public final void scrollToTop(boolean smooth) {
        // The grid is looked up from the current view rather than the field. Nothing happens if
        // the view has not been created yet or has been destroyed.
        ViewGroup container = (ViewGroup) getView();
        if (container != null) {
            HeaderFooterGridView gridView = (HeaderFooterGridView) container.findViewById(R.id.item_grid);
            if (smooth) {
                gridView.smoothScrollToPosition(0);
            } else {
                gridView.setSelection(0);
            }
        }
    }

    public final void refreshViews(boolean isAtTop, boolean firstConfirm) {
        if (extraSpaceView != null) {
            // The spacer stands in for the parent's week day tab. It is shown while the tab is
            // visible and collapsed otherwise.
            extraSpaceView.setVisibility(isAtTop ? View.VISIBLE : View.GONE);
        }
        // Only callers that pass firstConfirm force the grid to redraw its cells.
        if (firstConfirm && gridView != null) {
            gridView.invalidateViews();
        }
    }

    public final boolean isAtTop() {
        // Outside a PeriodicTopFragment the page always counts as being at the top, so the spacer
        // stays visible.
        if (getParentFragment() instanceof PeriodicTopFragment) {
            return ((PeriodicTopFragment) getParentFragment()).weekDayTab.visible;
        } else {
            return true;
        }
    }

    public final void requestParentRefresh() {
        // Pages that are not visible to the user do not trigger the parent's refresh.
        if (getUserVisibleHint() && getParentFragment() instanceof PeriodicTopFragment) {
            ((PeriodicTopFragment) getParentFragment()).refresh();
        }
    }
}
