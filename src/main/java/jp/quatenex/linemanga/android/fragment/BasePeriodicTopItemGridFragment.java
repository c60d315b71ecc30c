/*
 * Shows periodic items in a grid that has an empty-view header, a banner header and paging
 * footers. It loads further pages as the user scrolls near the end. Subclasses supply the loading
 * through the abstract hooks, while page, hasNext and loading decide which progress indicator
 * shows and when the next page is requested. When the view is created, data older than an hour is
 * refreshed and the paging state is reset before items are loaded from cache or from scratch.
 * Tapping an item opens a detail fragment chosen by its item type.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.PeriodicTopItemListAdapter;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Webtoon;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;
import jp.quatenex.linemanga.android.ui.NavBarHookScrollListener;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * 週期アイテム一覧の表示用Fragment
 */
public abstract class BasePeriodicTopItemGridFragment extends BaseInTabFragment {

    /**
     * On these devices, and on tablets, the grid gets a plain paging listener instead of the
     * nav-bar scroll listener.
     */
    protected static final boolean isPreHoneycomb = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    protected HeaderFooterGridView gridView;
    protected View emptyView;
    protected PeriodicTopItemListAdapter adapter;
    protected ProgressBar progressBar;
    protected View footerProgressBar;

    protected NavBarHookScrollListener scrollListener;
    protected View bannerView;
    protected ImageView bannerThumbnail;
    protected View bannerProgress;
    protected TextView bannerLikeCount;
    protected TextView bannerTitle;
    /**
     * These package-private fields are the ones the generated Icicle helper saves and restores
     * directly.
     */
    BannerData bannerData;

    boolean ignoreBannerLoad;

    /**
     * A page of 0 means the first load, which shows the full-screen spinner instead of the footer
     * spinner.
     */
    int page;
    boolean hasNext;

    protected boolean loading;
    /**
     * Epoch milliseconds of the last refresh. Its initial 0 makes the first onCreateView always
     * refresh, because 0 plus one hour is less than the current time.
     */
    long lastTimeLoadItem;

    protected abstract boolean shouldShowEmptyView();

    protected abstract PeriodicTopItemListAdapter.Type getListType();

    protected abstract int getEmptyViewLayoutId();

    protected abstract void refreshData();

    protected abstract boolean hasCachedItems();

    protected abstract void loadItems();

    protected abstract void loadNextPage();

    protected abstract void loadMore();

    protected abstract void onNavBarShown();


    public final void setEmptyViewVisible(boolean visible) {
        setEmptyViewVisible(visible, true);
    }

    /**
     * Callers pass false from onScrollSettled to change only visibility without redrawing every
     * row.
     */
    public final void setEmptyViewVisible(boolean visible, boolean invalidate) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (invalidate && gridView != null) {
            gridView.invalidateViews();
        }
    }

    protected final void updateLoadingState() {
        // The views exist only after onCreateView, so earlier calls do nothing.
        if (progressBar == null || footerProgressBar == null) {
            return;
        }
        if (page == 0) {
            progressBar.setVisibility(View.VISIBLE);
            footerProgressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            footerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected final void hideLoadingViews() {
        if (progressBar == null || footerProgressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        footerProgressBar.setVisibility(View.GONE);
    }

    public final void loadMoreIfAtEnd() {
        // This is true once the final position is on screen. For example, with 20 entries the last
        // visible position is 19, which is at least 19.
        if (gridView.getLastVisiblePosition() >= gridView.getCount() - 1) {
            loadMore();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.indies_top_page_fragment, container, false);

        gridView = (HeaderFooterGridView) rootView.findViewById(R.id.item_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.getTag();
                PeriodicTopItemListAdapter.AdapterItem adapterItem = (PeriodicTopItemListAdapter.AdapterItem)adapterView.getItemAtPosition(position);
                // Items with a null type, or a type other than these three, are ignored.
                if (adapterItem != null && adapterItem.itemType != null) {
                    if (ItemType.PRODUCT.equals(adapterItem.itemType)) {
                        showFragment(PeriodicProductDetailFragment.newInstanceForProduct((Product)adapterItem.item));
                    } else if (ItemType.WEBTOONS.equals(adapterItem.itemType)) {
                        showFragment(PeriodicWebtoonsFragment.newInstance((Webtoon)adapterItem.item));
                    } else if (ItemType.INDIES_PRODUCT.equals(adapterItem.itemType)) {
                        showFragment(IndiesProductDetailFragment.newInstance(((IndiesProduct)adapterItem.item).getId()));
                    }
                }
            }
        });

        scrollListener = new NavBarHookScrollListener(1) {
            @Override
            public final void onScrollSettled() {
                loadMore();
                setEmptyViewVisible(true, false);
            }

            @Override
            public final void onTopReached() {
                BasePeriodicTopItemGridFragment.this.onNavBarShown();
            }

            @Override
            public final void onBottomReached() {
                if (!shouldShowEmptyView()) {
                    // The posted runnable runs on a later pass of the UI thread, after this first
                    // selection has been handled. It then shows the empty view, moves to position
                    // 4 and loads more.
                    gridView.setSelection(2);
                    gridView.post(new Runnable() {
                        @Override
                        public void run() {
                            setEmptyViewVisible(true);
                            gridView.setSelection(4);
                            loadMore();
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // This prefetches ahead of the end. With 30 entries, a load starts once first plus
                // visible reaches 25. The loading and hasNext checks stop duplicate requests and
                // stop requests past the last page.
                if (visibleItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 5 &&
                        !loading && hasNext) {
                    loadNextPage();
                }
                // While a load is in flight and the grid is scrolled exactly to its end, the
                // superclass's scroll handling is skipped.
                if (!loading || visibleItemCount == 0 || firstVisibleItem + visibleItemCount != totalItemCount) {
                    super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };
        if (isPreHoneycomb || Utils.isTablet(getActivity())) {
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Uses the same prefetch rule as the nav-bar listener, without any of the top,
                    // bottom or settle hooks.
                    if (visibleItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 5 && !loading && hasNext) {
                        loadNextPage();
                    }
                }
            });
        } else {
            gridView.setOnScrollListener(scrollListener);
        }

        // 表示に応じたEmptyViewを追加
        emptyView = inflater.inflate(getEmptyViewLayoutId(), gridView, false);
        // Headers appear in the order they are added, so the empty view comes first and the banner
        // second.
        gridView.addHeaderView(emptyView, true);
        setEmptyViewVisible(shouldShowEmptyView(), true);

        // Banner
        bannerView = inflater.inflate(R.layout.periodic_top_page_banner_item, gridView, false);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bannerData != null) {
                    Utils.openUrlWithTitle(getActivity(), bannerData.link, bannerData.title);
                }
            }
        });

        bannerThumbnail = (ImageView)bannerView.findViewById(R.id.thumbnail);
        bannerProgress = bannerView.findViewById(R.id.thumbnail_progress);
        bannerLikeCount = (TextView)bannerView.findViewById(R.id.iine);
        bannerTitle = (TextView)bannerView.findViewById(R.id.title);
        // The banner stays hidden until data arrives. Its click handler does nothing while
        // bannerData is null.
        gridView.addHeaderView(bannerView, true);

        // Footerを追加
        View footerView = inflater.inflate(R.layout.paging_footer, gridView, false);
        footerProgressBar = footerView.findViewById(R.id.footer_progress_bar_base);
        // The paging spinner footer comes before the two spacer footers.
        gridView.addFooterView(footerView, true);
        View smallFootView = inflater.inflate(R.layout.footer_extra_space_for_list, gridView, false);
        gridView.addFooterView(smallFootView, true);
        smallFootView = inflater.inflate(R.layout.footer_extra_space, gridView, false);
        gridView.addFooterView(smallFootView, true);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);


        adapter = new PeriodicTopItemListAdapter(getActivity(), getListType());
        gridView.setAdapter(adapter);

        // Both loading spinners start hidden, and updateLoadingState shows the right one later.
        bannerView.setVisibility(View.GONE);
        hideLoadingViews();

        long currentTime = System.currentTimeMillis();
        // For example, a restored lastTimeLoadItem from 30 minutes ago skips this block and keeps
        // the restored page, hasNext and banner. One from two hours ago triggers a refresh.
        if (lastTimeLoadItem + DateUtils.HOUR_IN_MILLIS < currentTime) {
            refreshData();

            // refresh data
            lastTimeLoadItem = currentTime;
            bannerData = null;
            ignoreBannerLoad = false;
            // After the reset, paging starts again from the first page, and no next page is
            // assumed until a load reports one.
            page = 0;
            hasNext = false;
        }

        // With cached items, paging continues from the current page; otherwise a full load starts.
        if (hasCachedItems()) {
            loadNextPage();
        } else {
            loadItems();
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener exists only after onCreateView, so it is null-checked here.
        if (scrollListener != null) {
            scrollListener.reset();
        }
    }

}
