/*
 * Shows the paged episode list of one periodic product. A product-detail request comes first, then
 * episode pages that are appended when the list is scrolled to the bottom or prepended when it is
 * scrolled to the top. topPage and bottomPage bound the loaded window: reload zeroes both and
 * calls loadPeriodicDetail, whose handler onPeriodicDetailLoaded picks the starting page (the
 * last-read page on first load) and calls loadEpisodes. One isLoading flag serialises every
 * request, and the network callbacks, the delayed release runnable and toggleSortOrder all rely on
 * it. A tapped book either goes to PeriodicBookPurchaseManager for confirmation or opens a viewer,
 * directly or through the host activity's listener.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseVideoRewardActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.NovelViewActivity;
import jp.quatenex.linemanga.android.OriginalPeriodicViewActivity;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.ProductApi;
import jp.quatenex.linemanga.android.api.ProductWithSeriesListResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.PeriodicProductResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.PeriodicBookPurchaseManager;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.SortOrderUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.LineMangaProgressiveBookViewerActivity;

public class PeriodicProductSeriesListFragment extends BasePeriodicSeriesListFragment {
    /**
     * Host activity if it implements the interface, set in onAttach; when null the fragment opens
     * viewers itself.
     */
    PeriodicProductItemListListener listener;
    /**
     * Set when a request is enqueued, cleared in both success and failure callbacks, and also held
     * for 500 ms after a jump-to-book scroll.
     */
    boolean isLoading;
    /**
     * Set by the purchase listener; onStart then rebuilds the list.
     */
    boolean needsReload;
    private String productId;
    private String bookId;
    private boolean isPrivateBrand;
    private boolean isLightNovel;
    // Next page to load when scrolling up
    private int topPage = -1;
    // Last page loaded when scrolling down
    private int bottomPage = -1;
    private boolean hasNext;
    /**
     * Three states: null means not yet decided, TRUE means scroll to bookId after the next page
     * arrives, FALSE means already done.
     */
    private Boolean shouldScrollToBook;
    private ProductApi productApi = LineManga.createApi(ProductApi.class);
    private PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
    /**
     * Null until the first detail response; onStart loads when it is null, and
     * onPeriodicDetailLoaded treats a prior value as a reload.
     */
    private PeriodicProductResult.Result periodicResult;
    /**
     * Created in onPeriodicDetailLoaded; onBookSelected routes books needing purchase confirmation
     * through it.
     */
    private PeriodicBookPurchaseManager purchaseManager;

    /**
     * Implemented by a host activity that opens books itself and wants to know when the list
     * fragment is destroyed.
     */
    public interface PeriodicProductItemListListener {
        void onBookSelected(String str);

        void onListDestroyed();
    }

    /**
     * Clears isLoading so the next scroll, sort tap or reload can start a request; returns false
     * in every case.
     */
    static boolean finishLoading(PeriodicProductSeriesListFragment fragment) {
        fragment.isLoading = false;
        return false;
    }

    /**
     * Only flags the list; returns true in every case.
     */
    static boolean requestReload(PeriodicProductSeriesListFragment fragment) {
        fragment.needsReload = true;
        return true;
    }

    /**
     * bookId may be null; when set, and the product has a last-read volume, the list scrolls to
     * that book after its first page loads. The keys must match those read in onCreate.
     */
    public static PeriodicProductSeriesListFragment newInstance(String productId, boolean isPrivateBrand, boolean isNovel, String bookId) {
        PeriodicProductSeriesListFragment fragment = new PeriodicProductSeriesListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("productId", productId);
        arguments.putBoolean("isPrivateBrand", isPrivateBrand);
        arguments.putBoolean("isLightNovel", isNovel);
        arguments.putString("bookId", bookId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Checks getActivity rather than the passed context; a host that does not implement the
        // interface leaves listener null.
        if (getActivity() instanceof PeriodicProductItemListListener) {
            this.listener = (PeriodicProductItemListListener) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, productId and bookId stay null and both flags stay false.
        if (arguments != null) {
            this.productId = arguments.getString("productId");
            this.isPrivateBrand = arguments.getBoolean("isPrivateBrand");
            this.isLightNovel = arguments.getBoolean("isLightNovel");
            this.bookId = arguments.getString("bookId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skips the empty-list case so the top and bottom checks below do not fire before
                // any rows exist.
                if (totalItemCount != 0 && visibleItemCount > 0) {
                    // The last visible row reaches the end, e.g. first 80 plus 10 visible of 90
                    // total; the page after bottomPage is fetched only while the server reported
                    // more pages.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && PeriodicProductSeriesListFragment.this.hasNext && !PeriodicProductSeriesListFragment.this.isLoading) {
                        PeriodicProductSeriesListFragment.this.loadEpisodes(PeriodicProductSeriesListFragment.this.bottomPage + 1);
                    }
                    // At the very top topPage itself is fetched, because it names the next unseen
                    // page above; 0 means page 1 is already shown.
                    if (firstVisibleItem == 0 && PeriodicProductSeriesListFragment.this.topPage > 0 && !PeriodicProductSeriesListFragment.this.isLoading) {
                        PeriodicProductSeriesListFragment.this.loadEpisodes(PeriodicProductSeriesListFragment.this.topPage);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        // Applies the sort order stored per productId by toggleSortOrder before any request reads
        // oldestFirst.
        setOldestFirst(SortOrderUtil.isSortOrderSet(getActivity(), this.productId));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads on first start, and again after a purchase or free read has set needsReload.
        if (this.periodicResult == null || this.needsReload) {
            reload();
        }
    }

    private void reload() {
        // While a request is in flight nothing happens and needsReload stays set, so a later
        // onStart retries.
        if (!this.isLoading) {
            this.needsReload = false;
            clearItems();
            // Equal page bounds are what onPeriodicDetailLoaded checks before it starts loading
            // episodes.
            this.topPage = 0;
            this.bottomPage = 0;
            loadPeriodicDetail();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.listener != null) {
            this.listener.onListDestroyed();
        }
    }

    public final void loadPeriodicDetail() {
        if (!this.isLoading) {
            this.isLoading = true;
            showProgress();
            // The detail must arrive before any episode page, since its result gives the last-read
            // index, the theme color and the purchase manager.
            this.productApi.getPeriodicDetail(this.productId).enqueue(new DefaultErrorApiCallback() {
                @Override
                public void success(ApiResponse apiResponse) {
                    PeriodicProductResult periodicProductResult = (PeriodicProductResult) apiResponse;
                    super.success(periodicProductResult);
                    PeriodicProductSeriesListFragment.this.hideProgress();
                    // isLoading must be cleared first, because onPeriodicDetailLoaded calls
                    // loadEpisodes, which returns early while the flag is set.
                    PeriodicProductSeriesListFragment.finishLoading(PeriodicProductSeriesListFragment.this);
                    PeriodicProductSeriesListFragment.onPeriodicDetailLoaded(PeriodicProductSeriesListFragment.this, periodicProductResult.getResult());
                }

                @Override
                public void failure(ApiResponse apiResponse) {
                    super.failure(apiResponse);
                    PeriodicProductSeriesListFragment.this.hideProgress();
                    PeriodicProductSeriesListFragment.finishLoading(PeriodicProductSeriesListFragment.this);
                }
            });
        }
    }

    private void loadEpisodes(int page) {
        if (!this.isLoading) {
            this.isLoading = true;
            showProgress();
            // The order flag is 1 when oldestFirst is false and 0 when it is true; the same 90 is
            // passed to getLastReadIndex, so the two must change together.
            this.periodicApi.getEpisodeList(this.productId, page, !this.oldestFirst ? 1 : 0, 90).enqueue(new DefaultErrorApiCallback() {
                @Override
                public void success(ApiResponse apiResponse) {
                    ProductWithSeriesListResponse productWithSeriesListResponse = (ProductWithSeriesListResponse) apiResponse;
                    super.success(productWithSeriesListResponse);
                    PeriodicProductSeriesListFragment.this.hideProgress();
                    // Cleared before onEpisodesLoaded, which may set isLoading again to hold the
                    // jump-to-book scroll; the reverse order would cancel that hold.
                    PeriodicProductSeriesListFragment.finishLoading(PeriodicProductSeriesListFragment.this);
                    ProductWithSeriesListResponse.Result result = productWithSeriesListResponse.getResult();
                    int page = result.getPage();
                    boolean insertAtTop;
                    // A page at or above topPage came from the top-scroll path, so topPage moves
                    // up one and the rows are prepended; e.g. topPage 3, page 3 arrives, topPage
                    // becomes 2.
                    if (page <= PeriodicProductSeriesListFragment.this.topPage) {
                        PeriodicProductSeriesListFragment.this.topPage = page - 1;
                        insertAtTop = true;
                    } else {
                        // hasNext is updated only by bottom loads, so a prepended page never
                        // changes whether more pages exist below.
                        PeriodicProductSeriesListFragment.this.hasNext = result.isHasNext();
                        insertAtTop = false;
                    }
                    // bottomPage only grows; e.g. a prepended page 3 leaves bottomPage at 4.
                    if (page > PeriodicProductSeriesListFragment.this.bottomPage) {
                        PeriodicProductSeriesListFragment.this.bottomPage = page;
                    }
                    PeriodicProductSeriesListFragment.onEpisodesLoaded(PeriodicProductSeriesListFragment.this, result.getBooks(), insertAtTop);
                }

                @Override
                public void failure(ApiResponse apiResponse) {
                    super.failure(apiResponse);
                    PeriodicProductSeriesListFragment.this.hideProgress();
                    PeriodicProductSeriesListFragment.finishLoading(PeriodicProductSeriesListFragment.this);
                }
            });
        }
    }

    @Override
    protected final void toggleSortOrder() {
        // A request in flight would skip reload and mix orders, so a tap while loading is ignored.
        if (this.isLoading) {
            return;
        }
        // Flipping the flag before reload makes the new requests use it; because periodicResult
        // already exists, the list restarts at page 1.
        setOldestFirst(!this.oldestFirst);
        reload();
        SortOrderUtil.setSortOrder(getActivity(), this.productId, this.oldestFirst);
    }

    @Override
    protected final void onBookSelected(BookDTO dto) {
        if (!this.checkInterval.checkInterval() && dto != null) {
            Book book = dto.getBook();
            // Books needing purchase confirmation go to purchaseManager, whose listener later
            // flags a reload and opens the book.
            if (book.needShowPurchaseConfirm()) {
                this.purchaseManager.selectBook(book);
                return;
            }
            // Without a host listener the row is marked read locally before opening; with one, the
            // host receives only the id.
            if (this.listener == null) {
                dto.isRead = true;
                refreshAdapter();
                openBook(book.id);
                return;
            }
            this.listener.onBookSelected(book.id);
        }
    }

    final void openBook(String id) {
        // Private-brand products open NovelViewActivity or OriginalPeriodicViewActivity depending
        // on isLightNovel, and all others open LineMangaProgressiveBookViewerActivity, each with
        // request code 10001.
        startActivityForResult(this.isPrivateBrand
                ? this.isLightNovel ? NovelViewActivity.createIntent(getActivity(), id) : OriginalPeriodicViewActivity.createIntent(getActivity(), id)
                : LineMangaProgressiveBookViewerActivity.createIntent(getActivity(), id), 10001);
    }

    static void onPeriodicDetailLoaded(PeriodicProductSeriesListFragment fragment, PeriodicProductResult.Result result) {
        // A response arriving after detach is dropped; periodicResult stays as it was and no
        // episodes load.
        if (fragment.getActivity() != null && fragment.isAdded()) {
            // Captured before it is overwritten: true means a reload, which restarts at page 1
            // instead of the last-read page.
            boolean hadResult = fragment.periodicResult != null;
            fragment.periodicResult = result;
            Product product = result.getProduct();
            if (product.enableMovieReward && (fragment.getActivity() instanceof BaseVideoRewardActivity)) {
                ((BaseVideoRewardActivity) fragment.getActivity()).initMovieReward();
            }
            // Falls back to manga_yellow when the product has no main theme color or when
            // getThemeColorMain throws.
            int color = fragment.getResources().getColor(R.color.manga_yellow);
            if (product.themeColorMain != null) {
                try {
                    color = product.getThemeColorMain(PrefUtils.getInstance(fragment.getActivity()).getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE"));
                } catch (Exception e) {
                }
            }
            fragment.setTitle(product.name);
            Product product2 = result.getProduct();
            // The manager is replaced on each detail load that has an attached activity and a
            // product.
            if (fragment.getActivity() != null && product2 != null) {
                fragment.purchaseManager = new PeriodicBookPurchaseManager(fragment.getActivity(), product2, new PeriodicProductPurchaseListener(fragment));
            }
            // The adapter is told waiting-free only when getWaitingLeftSecond returns exactly 0.
            fragment.getAdapter().setWaitingFree(product.getWaitingLeftSecond() == 0);
            fragment.getAdapter().setThemeColor(color);
            fragment.getAdapter().notifyDataSetChanged();
            // When pages are already loaded and the bounds differ, the detail only refreshes
            // title, color and purchase manager.
            if (fragment.topPage == fragment.bottomPage) {
                // A reload or a product with no last-read volume starts at page 1; a first load
                // with history starts at the last-read page.
                if (fragment.periodicResult.lastReadVolume == null || hadResult) {
                    fragment.topPage = 0;
                    fragment.bottomPage = 0;
                } else {
                    // The jump-to-book scroll is armed once, only for an empty list with a
                    // requested bookId.
                    if (fragment.getAdapter().isEmpty() && fragment.shouldScrollToBook == null && fragment.bookId != null) {
                        fragment.shouldScrollToBook = Boolean.TRUE;
                    }
                    // Example: if getLastReadIndex returns 3, page 4 is loaded first, and
                    // scrolling up later prepends pages 3, 2 and 1.
                    fragment.topPage = fragment.periodicResult.getLastReadIndex(90, fragment.oldestFirst);
                    fragment.bottomPage = fragment.topPage;
                }
                fragment.loadEpisodes(fragment.bottomPage + 1);
            }
        }
    }

    static void onEpisodesLoaded(PeriodicProductSeriesListFragment fragment, List<Book> books, boolean insertAtTop) {
        // Appended rows need no scroll fix; prepended rows would push the visible content down, so
        // the position is restored below.
        if (!insertAtTop) {
            for (Book book : books) {
                if (book != null) {
                    fragment.addItem(BookDTO.getBookDTO(book));
                }
            }
        } else {
            int addedRows = books.size();
            // On tablets positions are counted in rows of three
            if (Utils.isTablet(fragment.getActivity())) {
                // Ceiling division: 7 books fill (7 + 2) / 3 = 3 rows.
                addedRows = (addedRows + 2) / 3;
            }
            // The first visible row moves down by the inserted rows; e.g. position 0 with 90 phone
            // rows inserted becomes 90.
            int firstVisiblePosition = fragment.listView.getFirstVisiblePosition() + addedRows;
            // The pixel offset of the visible child just after the headers is reused, keeping the
            // same content in place; 0 when there is no such child.
            View childAt = fragment.listView.getChildAt(fragment.listView.getHeaderViewsCount());
            int top = childAt == null ? 0 : childAt.getTop();
            int size = books.size();
            // Inserting each book at index i keeps the page's own order at the top of the list.
            for (int i = 0; i <= size - 1; i++) {
                fragment.insertItem(BookDTO.getBookDTO(books.get(i)), i);
            }
            fragment.listView.setSelectionFromTop(firstVisiblePosition, top);
        }
        // Runs once, after the first page loaded while a jump to bookId is armed.
        if (fragment.shouldScrollToBook != null && fragment.shouldScrollToBook.booleanValue() && fragment.bookId != null) {
            int position = 0;
            // Linear search over the adapter's books; if bookId is not found no scroll is posted,
            // but the flag is still cleared.
            while (position <= fragment.getAdapter().getBookCount() - 1) {
                BookDTO bookDTO = fragment.getAdapter().getItem(position);
                if (bookDTO == null || !fragment.bookId.equals(bookDTO.id)) {
                    position++;
                    continue;
                }
                if (Utils.isTablet(fragment.getActivity())) {
                    // Converts the book index to a row index on tablets, e.g. book 7 is in row 2.
                    position = position / 3;
                }
                // Posted on the list view to run after 300 ms, once the new rows are in the list.
                fragment.listView.postDelayed(new PeriodicProductScrollRunnable(fragment, position), 300L);
                break;
            }
            fragment.shouldScrollToBook = Boolean.FALSE;
            // Block further loading until the scroll has settled
            fragment.isLoading = true;
            // Released at 500 ms, after the 300 ms scroll, so top or bottom loads triggered by the
            // jump are suppressed until then.
            new Handler().postDelayed(new PeriodicProductLoadingReleaseRunnable(fragment), 500L);
        }
    }
}
