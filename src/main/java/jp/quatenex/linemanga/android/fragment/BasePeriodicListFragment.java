/*
 * Shows a paged grid of books inside a tab, with optional header rows, and reports clicks and
 * visible items to analytics. The subclass's loadBooks runs on first attach and whenever scrolling
 * nears the end, and each loaded page comes back through showBooks. On the first page, showBooks
 * turns a tag into a banner header, or the leading three (tablet) or four (phone) books into
 * nested header grids, and gives the remaining books to the grid adapter. The header books,
 * headerItemCount, adapter and banner are kept on the fragment, so onCreateView rebuilds the same
 * headers when the view is recreated. logVisibleItems maps visible grid positions back to books so
 * that each product id is logged as an impression at most once.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.CommonPeriodicGridAdapter;
import jp.quatenex.linemanga.android.adapter.SimplePagerItemAdapter;
import jp.quatenex.linemanga.android.api.TagItemListResponse;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BasePeriodicListFragment extends BaseInTabFragment {
    /**
     * These are read here but set by subclasses: infinite scroll calls loadBooks only while
     * isLoading is false and hasMore is true, and showBooks adds header rows only while page is at
     * most 1.
     */
    protected boolean isLoading;
    protected int page;
    protected boolean hasMore;
    protected TextView titleView;
    private HeaderFooterGridView gridView;
    private ViewGroup rootView;
    TagItemListResponse.Tag tag;
    private ViewGroup bannerView;

    View progressView;
    /**
     * Limits the offline error to one showing per run of failed scroll triggers; it is cleared
     * once a load starts.
     */
    private boolean hintShown;
    private CommonPeriodicGridAdapter gridAdapter;
    /**
     * Number of books shown outside the grid adapter (1 for a banner, 3 or 4 for header grids); it
     * shifts the click guard and the logged impression positions.
     */
    private int headerItemCount = 0;
    /**
     * Books copied into the header grids; it is non-null only after showBooks built header rows,
     * and it serves both the rebuild in onCreateView and the header-row mapping in
     * logVisibleItems.
     */
    private List<BookDTO> books;
    /**
     * Throttle for impression logging; its lastCheckTime is reset when the view is created and
     * whenever scrolling goes idle.
     */
    private CheckIntervalBoolean scrollInterval = new CheckIntervalBoolean(1000);
    /**
     * Product ids already sent as impressions by this fragment instance, so repeated scrolling
     * never logs the same id twice.
     */
    private List<String> loggedProductIds =  new ArrayList<String>();

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.common_periodic_grid_layout, container, false);
        gridView = (HeaderFooterGridView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.gridview);
        progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        scrollInterval.lastCheckTime = System.currentTimeMillis();

        int numColumn = Utils.isTablet(getActivity()) ? 2 : 1;
        gridView.setNumColumns(numColumn);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Going idle restarts the throttle clock, while the start of a touch scroll logs
                // what was on screen before the list moves, subject to that throttle.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollInterval.lastCheckTime = System.currentTimeMillis();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        logVisibleItems();
                        break;
                }
            }

            @Override
            public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount == 0) return;

                // Loads the next page once the visible range ends within five of the total; e.g.
                // 10 visible rows from position 26 in 40 gives 36 >= 35, which triggers a load.
                // The isLoading and hasMore checks stop repeat calls while a page is in flight.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && !isLoading && hasMore) {
                    // Without a mobile connection the error is shown once, and is shown again only
                    // after a load has gone through.
                    if (LineManga.getInstance().mobileConnected) {
                        loadBooks();
                        hintShown = false;
                    } else {
                        if (!hintShown) {
                            Utils.showNetworkError();
                            hintShown = true;
                        }
                    }
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns when the position, less headerItemCount times the column count, lies
                // past the adapter's last item; e.g. with 4 header items, 1 column and 10 adapter
                // items, position 14 gives 10 > 9 and the tap is dropped.
                if (position - (headerItemCount * gridView.getNumColumns()) > parent.getAdapter().getCount() - 1) {
                    return;
                }

                // Only BookDTO entries open a book and are tracked; any other object the adapter
                // returns for this position is ignored.
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof BookDTO) {

                    final BookDTO bookDTO = (BookDTO) object;
                    openBookDto(bookDTO);

                    if (bookDTO == null) return;

                    // analytics
                    if (TextUtils.isEmpty(getAnalyticsCategory()) || TextUtils.isEmpty(getAnalyticsId())) return;
                    // A click is sent only when both analytics names are set and the item is a
                    // product; for other item types the builder is filled but nothing is sent.
                    LineAnalyticsUtil.ParamBuilder paramBuilder = createParamBuilder();
                    paramBuilder.setScreen(getAnalyticsCategory()).setMenu(getAnalyticsId()).setPosition(position);
                    if (!ItemType.PRODUCT.equals(bookDTO.type)) return;
                    paramBuilder.setProductId(bookDTO.getProduct().id).setClickTarget("periodic");
                    LineAnalyticsUtil.trackClick(paramBuilder.params);
                }
            }
        });

        View headerView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_base);
        headerView.setVisibility(View.VISIBLE);
        titleView = (TextView) headerView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getTitle());

        // The optional spacer is added first, so it sits above every other header.
        if (hasExtraSpaceHeader()) {
            View footerSeparator = inflater.inflate(R.layout.header_extra_space_for_tab, gridView, false);
            gridView.addHeaderView(footerSeparator, false);
        }
        
        // On view recreation, saved state decides the headers. A tag gives the cached banner plus
        // padding, saved header books rebuild the same rows, and a non-empty adapter alone still
        // gets the padding, so the layout matches what showBooks produced.
        if (tag != null) {
            gridView.addHeaderView(createBannerView(tag), true);
            headerItemCount = 1;

            // padding
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.header_extra_free_in_tab_first_item, gridView, false);
            gridView.addHeaderView(view, true);

        } else if (books != null && books.size() > 0) {
            if (Utils.isTablet(getActivity())) {
                // Tablets get one row of the three saved books. Phones get two rows of two; the
                // second row hides its category area and uses rank offset 2, so its ranks continue
                // from the first row.
                gridView.addHeaderView(createHeaderGrid(books.subList(0, 3), true), true);
                headerItemCount = 3;
            } else {
                View header1 = createHeaderGrid(books.subList(0, 2), false);
                gridView.addHeaderView(header1, true);
                View header2 = createHeaderGridView(books.subList(2, 4), false, true, 2);
                gridView.addHeaderView(header2, true);
                headerItemCount = 4;
            }

            // padding
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.header_extra_free_in_tab_first_item, gridView, false);
            gridView.addHeaderView(view, true);

        } else if (gridAdapter != null && gridAdapter.getCount() > 0) {
            // padding
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.header_extra_free_in_tab_first_item, gridView, false);
            gridView.addHeaderView(view, true);
        }

        // Reattaching the existing adapter restores the pages already loaded without calling
        // loadBooks again.
        if (gridAdapter != null) {
            gridView.setAdapter(gridAdapter);
        }

        // A padding footer is always appended after the grid items.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.header_extra_free_in_tab_first_item, gridView, false);
        gridView.addFooterView(footer, true);

        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Only the first attach triggers a load; once a page is recorded, a recreated view reuses
		// the adapter instead.
		if(page == 0) {
            loadBooks();
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        // Logs whatever is on screen when the fragment leaves the foreground, subject to the same
        // throttle.
        logVisibleItems();
    }

    protected abstract boolean hasHeaderSection();
    protected abstract boolean hasExtraSpaceHeader();
    protected abstract boolean isSpecialLayout();
	protected abstract String getTitle();
	protected abstract void loadBooks();

	/**
	 * Usable only after onCreateView, because titleView is assigned there.
	 */
	protected final void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Called by subclasses with each loaded page. It does nothing if the fragment is detached or
	 * the page is empty, so an empty page leaves the headers and the adapter untouched.
	 */
	protected final void showBooks(ArrayList<BookDTO> items) {
        if (getActivity() == null || !isAdded()) return;
        if (CollectionUtils.isEmpty(items)) return;

        // offset counts the leading items that went into header grids; those items are kept out of
        // the grid adapter.
        int offset = 0;
        // A tag banner takes priority over header grids on the first page.
        if (page <= 1 && tag != null) {
            View view = createBannerView(tag);
            gridView.addHeaderView(view, true);
            headerItemCount = 1;

        } else if (hasHeaderSection() && page <= 1 && items.size() >= 4) {
            // Header grids need hasHeaderSection and at least four items. Example on a phone with
            // 10 items: books and the two header rows hold items 0 to 3, headerItemCount grows by
            // 4, and the adapter gets items 4 to 9.
            books = new ArrayList<BookDTO>();

            if (Utils.isTablet(getActivity())) {
                offset = 3;
                for (int i = 0; i < offset; i++) {
                    books.add(items.get(i));
                }
                gridView.addHeaderView(createHeaderGrid(items.subList(0, 3), true), true);
            } else {
                offset = 4;
                for (int i = 0; i < offset; i++) {
                    books.add(items.get(i));
                }
                View header1 = createHeaderGrid(items.subList(0, 2), false);
                gridView.addHeaderView(header1, true);
                View header2 = createHeaderGridView(items.subList(2, 4), false, true, 2);
                gridView.addHeaderView(header2, true);
            }

            // This count later shifts the positions that logVisibleItems reports for adapter
            // items.
            headerItemCount += offset;
        }

        // Padding is added only when page is exactly 1, after any banner or header rows, so it
        // separates them from the grid items.
        if (page == 1) {
            // padding
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.header_extra_free_in_tab_first_item, gridView, false);
            gridView.addHeaderView(view, true);
        }

        // The first page creates the adapter from the items after offset; later pages are appended
        // to it and the grid is notified.
        if (gridAdapter == null) {
            gridAdapter = new CommonPeriodicGridAdapter(getActivity(), items.subList(offset, items.size()));
            // rankOffset makes the adapter's ranks continue after the header books, and
            // rankThreshold gets the same 3 or 4 used for the header split.
            if (isSpecialLayout()) {
                gridAdapter.showRank = true;
                gridAdapter.showRank = true;
                gridAdapter.rankOffset = offset;
                gridAdapter.rankThreshold = Utils.isTablet(getActivity()) ? 3 : 4;
            }
            gridView.setAdapter(gridAdapter);
        } else {
            gridAdapter.addAll(items.subList(offset, items.size()));
            gridAdapter.notifyDataSetChanged();
        }
	}

    /**
     * Header grid for a first row: the category area is shown and ranks start at 0.
     */
    private View createHeaderGrid(List<BookDTO> books, boolean showSeparator) {
        return createHeaderGridView(books, true, showSeparator, 0);
    }

    /**
     * Builds one header row as a nested grid. offset is the index of the row's first book among
     * all header books, and it is used for both ranks and click positions.
     */
    private View createHeaderGridView(List<BookDTO> books, boolean showCategory, boolean showSeparator, final int offset) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.free_ranking_header_gridview, rootView, false);
        final GridView gridView = (GridView) view.findViewById(jp.quatenex.linemanga.android.R.id.gridview);
        final SimplePagerItemAdapter adapter = new SimplePagerItemAdapter(getActivity(), CustomItemContentsType.HOME_ITEM_PERIODIC_RECOMMEND);
        adapter.addAll(books);
        if (isSpecialLayout()) {
            adapter.showRanking = true;
            adapter.rankOffset = offset;
            adapter.rankHighlightThreshold = Utils.isTablet(getActivity()) ? 3 : 4;
        }
        // One column per book keeps the whole row on a single line.
        gridView.setNumColumns(books.size());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof BookDTO) {
                    final BookDTO bookDTO = (BookDTO) parent.getAdapter().getItem(position);
                    openBookDto(bookDTO);

                    if (bookDTO == null) return;

                    // analytics
                    if (TextUtils.isEmpty(getAnalyticsCategory()) || TextUtils.isEmpty(getAnalyticsId())) return;
                    LineAnalyticsUtil.ParamBuilder paramBuilder = createParamBuilder();
                    // Adding offset reports the book's place among all header books; e.g. the
                    // second item of a phone's second row logs position 1 + 2 = 3.
                    paramBuilder.setScreen(getAnalyticsCategory()).setMenu(getAnalyticsId()).setPosition(position + offset);
                    if (!ItemType.PRODUCT.equals(bookDTO.type)) return;
                    paramBuilder.setProductId(bookDTO.getProduct().id).setClickTarget("periodic");
                    LineAnalyticsUtil.trackClick(paramBuilder.params);
                }
            }
        });

        // Later rows hide the top category area. The separator is hidden with INVISIBLE, so the
        // row keeps its height.
        if (!showCategory) {
            view.findViewById(jp.quatenex.linemanga.android.R.id.top_area).setVisibility(View.GONE);
        }

        if (!showSeparator) {
            view.findViewById(jp.quatenex.linemanga.android.R.id.bottom_area).setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Returns null when there is no tag or no banner URL. Otherwise one banner view is inflated
     * per fragment and reused across view recreations.
     */
    private View createBannerView(TagItemListResponse.Tag tag) {
        if (tag == null || TextUtils.isEmpty(tag.getBannerImageUrl())) {
            return null;
        }

        if (bannerView == null) {
            bannerView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.booklist_header, null);

            // After the image loads, the grid adapter is notified from a posted message, outside
            // the load callback, so the grid redraws with the loaded banner.
            PicassoLoadingViewHoldCallback callback = new PicassoLoadingViewHoldCallback((View) bannerView.findViewById(jp.quatenex.linemanga.android.R.id.image_progress)) {
                @Override
                public final void onSuccess()
                {
                    super.onSuccess();
                    if (gridAdapter != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                gridAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            ImageView imageView = (ImageView)bannerView.findViewById(jp.quatenex.linemanga.android.R.id.header_banner);
            LineManga.getPicasso().load(tag.getBannerImageUrl()).into(imageView, callback);
        } else {
            // A reused banner is still inside the old header container, so all of that container's
            // views are removed before the banner is added to the new grid; a view cannot have two
            // parents.
            if (bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeAllViews();
            }
        }
        return bannerView;
    }

    protected final void hideProgress() {
        if (progressView != null) progressView.setVisibility(View.GONE);
    }

    protected abstract String getAnalyticsCategory();
    protected abstract String getAnalyticsId();

    protected abstract LineAnalyticsUtil.ParamBuilder createParamBuilder();

    private void logVisibleItems() {
        // Returns early whenever the throttle's checkInterval reports true. It also returns when
        // the fragment is detached, when an analytics name is missing, or before the grid and
        // adapter exist.
        if (scrollInterval.checkInterval()) return;
        if (getActivity() == null) return;

        if (TextUtils.isEmpty(getAnalyticsCategory()) || TextUtils.isEmpty(getAnalyticsId())) return;
        if (gridView == null || gridAdapter == null) return;

        int firstPosition = gridView.getFirstVisiblePosition();
        int lastPosition = gridView.getLastVisiblePosition();

        LineAnalyticsUtil.ParamBuilder paramBuilder = createParamBuilder();
        paramBuilder.setScreen(getAnalyticsCategory()).setMenu(getAnalyticsId());

        LineAnalyticsUtil.ItemListBuilder itemListBuilder = new LineAnalyticsUtil.ItemListBuilder();
        try {
            // header rows holding the first books: one row of 3 on tablets, two rows of 2 otherwise
            int headerRowCount = books != null ? (Utils.isTablet(getActivity()) ? 1 : 2) : 0;
            // startPosition is the first header position that holds books: the header count minus
            // the book rows and minus the one padding header after them. Phone example with the
            // extra spacer: four headers give 4 - 2 - 1 = 1, so rows 1 and 2 hold books 0-1 and
            // 2-3, row 3 is padding, and positions from 4 are adapter items.
            int startPosition = gridView.getHeaderViewCount() - headerRowCount - (books != null ? 1 : 0);
            // The loop stops one short of the last visible position, so the bottom-most visible
            // row is not logged.
            for (int i = firstPosition; i <= lastPosition - 1; i++) {
                // With a banner and no header books, startPosition equals the header count, so
                // every header is skipped.
                if (i < startPosition) continue;
                // The padding header after the book rows holds no books.
                if (i >= startPosition + headerRowCount && i < gridView.getHeaderViewCount()) continue;

                if (i < gridView.getHeaderViewCount()) {
                    int rowIndex = i - startPosition;
                    // Each header row covers 3 books on tablets and 2 on phones; e.g. row 1 on a
                    // phone logs books 2 and 3, with their index as the position.
                    final int startColumn = rowIndex * (Utils.isTablet(getActivity()) ? 3 : 2);
                    final int endColumn = (rowIndex + 1) * (Utils.isTablet(getActivity()) ? 3 : 2);
                    for (int k = startColumn; k < endColumn; k++) {
                        BookDTO item = books.get(k);
                        if (!loggedProductIds.contains(item.id)) {
                            LineAnalyticsUtil.LAEventObject eventObject = new LineAnalyticsUtil.LAEventObject();
                            eventObject.id = getAnalyticsId();
                            eventObject.position = k;
                            eventObject.key = "product_id";
                            eventObject.value = item.id;
                            itemListBuilder.addEventItem(eventObject);
                            loggedProductIds.add(item.id);
                        }
                    }
                } else {
                    // Adapter indexes are the grid position minus the header count, and logged
                    // positions add headerItemCount so they continue after the header books. E.g.
                    // grid position 4 with four headers and headerItemCount 4 logs adapter item 0
                    // at position 4.
                    BookDTO item = (BookDTO) gridAdapter.getItem(i - gridView.getHeaderViewCount());
                    if (item != null && !loggedProductIds.contains(item.id)) {
                        LineAnalyticsUtil.LAEventObject eventObject = new LineAnalyticsUtil.LAEventObject();
                        eventObject.id = getAnalyticsId();
                        eventObject.position = i - gridView.getHeaderViewCount() + headerItemCount;
                        eventObject.key = "product_id";
                        eventObject.value = item.id;
                        itemListBuilder.addEventItem(eventObject);
                        loggedProductIds.add(item.id);
                    }
                }
            }

            // An impression is sent only when at least one new product id was collected.
            if (!CollectionUtils.isEmpty(itemListBuilder.items)) {
                paramBuilder.setItemList(itemListBuilder.toString());
                LineAnalyticsUtil.trackImpression(paramBuilder.params);
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
