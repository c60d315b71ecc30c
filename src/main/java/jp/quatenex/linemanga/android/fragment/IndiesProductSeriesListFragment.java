/*
 * Shows the books of one indies product as a list that loads 90-book pages in both directions
 * around a window of pages. onActivityCreated calls loadProductDetail, which sets the title and,
 * when no pages are loaded yet or the sort order was toggled, picks a starting page and appends
 * the page after it. The scroll listener then appends pages past maxPage at the bottom and
 * prepends pages from minPage at the top. All three request callbacks share minPage, maxPage,
 * hasNextPage and booksLoading; every book request starts only while booksLoading is false and
 * sets it first. Picking a book goes to the host's listener or opens the viewer, and the viewer's
 * result reloads the detail.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.List;

import jp.quatenex.linemanga.android.EpisodeListActivity;
import jp.quatenex.linemanga.android.IndiesViewActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.api.IndiesProductBookListResult;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesProductResult;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.SortOrderUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class IndiesProductSeriesListFragment extends BasePeriodicSeriesListFragment {

    private IndiesApi indiesApi;
    private String productId;
    private IndiesProductResult.Result productResult;
    private IndiesProductItemListListener itemListListener;
    /**
     * Lowest page still to prepend: the top-scroll handler requests this page, and a prepended
     * page p leaves it at p - 1, so 0 means nothing is left above. It starts at -1, equal to
     * maxPage, so the first detail load sees an empty window and chooses a start page.
     */
    int minPage;
    /**
     * Highest page loaded so far; bottom loads request maxPage + 1, and any returned page above it
     * raises it.
     */
    int maxPage;
    String bookId;
    /**
     * Three states: null until the first detail load decides, true while a jump to bookId waits
     * for its page to arrive, false once the jump has been tried.
     */
    Boolean pendingScrollToBook;
    /**
     * Updated only when a page is appended, from the server's has-next flag; it stays false until
     * an append reports more, so no bottom load can start before that.
     */
    boolean hasNextPage;
    /**
     * Guards every book-list request, and is also held true for 500 ms after a jump to bookId.
     */
    boolean booksLoading;
    /**
     * Guards the detail request and, with booksLoading, blocks sort toggles while anything is
     * loading.
     */
    private boolean detailLoading;

    /**
     * Both ids travel in the arguments bundle and are read back in onCreate.
     */
    public static IndiesProductSeriesListFragment newInstance(String productId, String bookId) {
        IndiesProductSeriesListFragment fragment = new IndiesProductSeriesListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("productId", productId);
        bundle.putString("bookId", bookId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The API client is created here so it exists before any lifecycle callback needs it.
     */
    public IndiesProductSeriesListFragment() {
        indiesApi = LineManga.createApi(IndiesApi.class);
        minPage = -1;
        maxPage = -1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host activity implements it; onBookSelected and
        // onDestroy fall back to local behaviour when it is null.
        if (getActivity() instanceof IndiesProductItemListListener) {
            itemListListener = (IndiesProductItemListListener) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            productId = args.getString("productId");
            bookId = args.getString("bookId");
            if (!TextUtils.isEmpty(bookId)) {
                showMessage(bookId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Scroll events drive paging: reaching the last item appends the next page, and showing
        // the first item prepends an earlier one.
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // An empty or not yet laid out list starts no load.
                if (totalItemCount == 0 || visibleItemCount <= 0) {
                    return;
                }
                // Appends only when the last item is visible, the last append reported more pages
                // and no request is running.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && hasNextPage && !booksLoading) {
                    booksLoading = true;
                    showProgress();
                    // The sort value is 0 for oldest first and 1 otherwise; 90 is the page size,
                    // the same number loadProductDetail passes to getLastReadIndex.
                    indiesApi.getProductBookList(productId, maxPage + 1, oldestFirst ? 0 : 1, 90).enqueue(new DefaultErrorApiCallback() {
                        @Override
                        public void success(ApiResponse result) {
                            IndiesProductBookListResult indiesProductBookListResult = (IndiesProductBookListResult) result;
                            super.success(indiesProductBookListResult);
                            hideProgress();
                            booksLoading = false;
                            IndiesProductBookListResult.Result bookListResult = indiesProductBookListResult.getResult();
                            boolean added = false;
                            int page = bookListResult.getPage();
                            // A page at or below minPage is an earlier page to prepend, e.g. page
                            // 2 with minPage 2 sets minPage to 1; any other page is appended and
                            // updates hasNextPage.
                            if (page <= minPage) {
                                minPage = page - 1;
                                added = true;
                            } else {
                                hasNextPage = bookListResult.isHasNext();
                            }
                            if (page > maxPage) {
                                maxPage = page;
                            }
                            List<IndiesBook> indiesBooks = bookListResult.getBooks();
                            if (!TextUtils.isEmpty(bookId)) {
                                showMessage(bookId);
                            }
                            if (added) {
                                // The target position is the first visible position plus the
                                // number of prepended rows. On tablets the book count is divided
                                // by three, rounding up, e.g. 7 gives (7+2)/3 = 3.
                                int addedRows = indiesBooks.size();
                                if (Utils.isTablet(getActivity())) {
                                    addedRows += 2;
                                    addedRows /= 3;
                                }
                                int firstVisible = listView.getFirstVisiblePosition() + addedRows;
                                int top = 0;
                                // Takes the top offset of the first row below the headers so that
                                // the same row stays on screen after the insert.
                                View v = listView.getChildAt(listView.getHeaderViewsCount());
                                if (v != null) {
                                    top = v.getTop();
                                }
                                int itemCount = indiesBooks.size();
                                for (int i = 0; i <= itemCount - 1; i++) {
                                    // Inserting book i at index i puts the new page above the old
                                    // rows in server order.
                                    insertItem(BookDTO.getBookDTO(indiesBooks.get(i)), i);
                                }
                                listView.setSelectionFromTop(firstVisible, top);
                            } else {
                                for (IndiesBook book : indiesBooks) {
                                    if (book != null) {
                                        addItem(BookDTO.getBookDTO(book));
                                    }
                                }
                            }
                            // The jump to bookId runs once, after the first page that arrives
                            // while it is pending, whether or not the book was found.
                            if (Boolean.TRUE.equals(pendingScrollToBook) && !TextUtils.isEmpty(bookId)) {
                                for (int i = 0; i <= getAdapter().getBookCount() - 1; i++) {
                                    BookDTO book = getAdapter().getItem(i);
                                    if (book != null && bookId.equals(book.id)) {
                                        int scrollPosition = i;
                                        if (Utils.isTablet(getActivity())) {
                                            // On tablets the list position is the row, so the book
                                            // index is divided by three with rounding down, e.g.
                                            // index 7 gives row 2.
                                            scrollPosition /= 3;
                                        }
                                        final int pos = scrollPosition;
                                        // The jump runs 300 ms later and places the row one third
                                        // of the screen height below the top.
                                        listView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                listView.setSelectionFromTop(pos, Utils.getScreenHeight(listView.getContext()) / 3);
                                            }
                                        }, 300);
                                        break;
                                    }
                                }
                                pendingScrollToBook = false;
                                // Holding booksLoading for 500 ms keeps the jump's own scroll
                                // events from starting further page loads.
                                booksLoading = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        booksLoading = false;
                                    }
                                }, 500);
                            }
                        }

                        @Override
                        public void failure(ApiResponse error) {
                            super.failure(error);
                            hideProgress();
                            booksLoading = false;
                        }
                    });
                }
                // The bottom branch sets booksLoading first, so in a single scroll callback at
                // most one of the two branches can start a request.
                if (firstVisibleItem == 0 && minPage > 0 && !booksLoading) {
                    booksLoading = true;
                    showProgress();
                    // minPage itself is requested because it already holds the next page above the
                    // window.
                    indiesApi.getProductBookList(productId, minPage, oldestFirst ? 0 : 1, 90).enqueue(new DefaultErrorApiCallback() {
                        @Override
                        public void success(ApiResponse result) {
                            // Same handling as the bottom-load callback; a page returned for
                            // minPage is at or below it, so it takes the prepend branch.
                            IndiesProductBookListResult indiesProductBookListResult = (IndiesProductBookListResult) result;
                            super.success(indiesProductBookListResult);
                            hideProgress();
                            booksLoading = false;
                            IndiesProductBookListResult.Result bookListResult = indiesProductBookListResult.getResult();
                            boolean added = false;
                            int page = bookListResult.getPage();
                            if (page <= minPage) {
                                minPage = page - 1;
                                added = true;
                            } else {
                                hasNextPage = bookListResult.isHasNext();
                            }
                            if (page > maxPage) {
                                maxPage = page;
                            }
                            List<IndiesBook> indiesBooks = bookListResult.getBooks();
                            if (!TextUtils.isEmpty(bookId)) {
                                showMessage(bookId);
                            }
                            if (added) {
                                int addedRows = indiesBooks.size();
                                if (Utils.isTablet(getActivity())) {
                                    addedRows += 2;
                                    addedRows /= 3;
                                }
                                int firstVisible = listView.getFirstVisiblePosition() + addedRows;
                                int top = 0;
                                View v = listView.getChildAt(listView.getHeaderViewsCount());
                                if (v != null) {
                                    top = v.getTop();
                                }
                                int itemCount = indiesBooks.size();
                                for (int i = 0; i <= itemCount - 1; i++) {
                                    insertItem(BookDTO.getBookDTO(indiesBooks.get(i)), i);
                                }
                                listView.setSelectionFromTop(firstVisible, top);
                            } else {
                                for (IndiesBook book : indiesBooks) {
                                    if (book != null) {
                                        addItem(BookDTO.getBookDTO(book));
                                    }
                                }
                            }
                            if (Boolean.TRUE.equals(pendingScrollToBook) && !TextUtils.isEmpty(bookId)) {
                                for (int i = 0; i <= getAdapter().getBookCount() - 1; i++) {
                                    BookDTO book = getAdapter().getItem(i);
                                    if (book != null && bookId.equals(book.id)) {
                                        int scrollPosition = i;
                                        if (Utils.isTablet(getActivity())) {
                                            scrollPosition /= 3;
                                        }
                                        final int pos = scrollPosition;
                                        listView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                listView.setSelectionFromTop(pos, Utils.getScreenHeight(listView.getContext()) / 3);
                                            }
                                        }, 300);
                                        break;
                                    }
                                }
                                pendingScrollToBook = false;
                                booksLoading = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        booksLoading = false;
                                    }
                                }, 500);
                            }
                        }

                        @Override
                        public void failure(ApiResponse error) {
                            super.failure(error);
                            hideProgress();
                            booksLoading = false;
                        }
                    });
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
        });
        // The saved sort order for this product is applied before the first detail load sends it
        // with the page requests.
        setOldestFirst(SortOrderUtil.isSortOrderSet(getActivity(), productId));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load; with minPage and maxPage both -1 it also starts the first book request.
        loadProductDetail(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (itemListListener != null) {
            // Tells the host that the list is going away.
            itemListListener.onItemListDestroyed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10003 is the request code used when opening the viewer in onBookSelected, so returning
        // from it reloads the detail and with it the last-read position.
        if (requestCode == 10003) {
            loadProductDetail(false);
        }
    }

    @Override
    protected final void toggleSortOrder() {
        // Ignored while any request runs, so the flipped order cannot mix with pages still
        // arriving.
        if (!detailLoading && !booksLoading) {
            setOldestFirst(!oldestFirst);
            clearItems();
            // Setting both to 0 makes them equal, so loadProductDetail(true) restarts from page 1
            // in the new order.
            minPage = 0;
            maxPage = 0;
            loadProductDetail(true);
            SortOrderUtil.setSortOrder(getActivity(), productId, oldestFirst);
        }
    }

    private void loadProductDetail(final boolean refresh) {
        // A second call while one is running is dropped, not queued.
        if (detailLoading) {
            return;
        }
        detailLoading = true;
        indiesApi.getProductDetail(productId).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse result) {
                IndiesProductResult indiesProductResult = (IndiesProductResult) result;
                super.success(indiesProductResult);
                detailLoading = false;
                hideProgress();
                // The flag is cleared first so that a later call can retry even when the fragment
                // is no longer attached.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                productResult = indiesProductResult.getResult();
                setTitle(productResult.getProduct().getName());
                // Equal pages mean no window is loaded yet; otherwise only the title is refreshed
                // and the list keeps its pages.
                if (minPage == maxPage) {
                    if (productResult.lastReadVolume == null || refresh) {
                        minPage = 0;
                        maxPage = 0;
                    } else {
                        // A jump to bookId is armed only on the first load into an empty list,
                        // while the flag is still null and a bookId was given.
                        if (getAdapter().isEmpty() && pendingScrollToBook == null && bookId != null) {
                            pendingScrollToBook = true;
                        }
                        // Starts the window at the last-read page for 90-book pages in the current
                        // order, e.g. 2, so the request below fetches page 3 and later top scrolls
                        // prepend pages 2 and 1.
                        minPage = productResult.getLastReadIndex(90, oldestFirst);
                        maxPage = minPage;
                    }
                    if (!booksLoading) {
                        booksLoading = true;
                        showProgress();
                        // The book request starts only if no other book request is running;
                        // otherwise it is skipped, not retried.
                        indiesApi.getProductBookList(productId, maxPage + 1, oldestFirst ? 0 : 1, 90).enqueue(new DefaultErrorApiCallback() {
                            @Override
                            public void success(ApiResponse result) {
                                IndiesProductBookListResult indiesProductBookListResult = (IndiesProductBookListResult) result;
                                super.success(indiesProductBookListResult);
                                hideProgress();
                                booksLoading = false;
                                IndiesProductBookListResult.Result bookListResult = indiesProductBookListResult.getResult();
                                boolean added = false;
                                int page = bookListResult.getPage();
                                if (page <= minPage) {
                                    minPage = page - 1;
                                    added = true;
                                } else {
                                    hasNextPage = bookListResult.isHasNext();
                                }
                                if (page > maxPage) {
                                    maxPage = page;
                                }
                                List<IndiesBook> indiesBooks = bookListResult.getBooks();
                                if (!TextUtils.isEmpty(bookId)) {
                                    showMessage(bookId);
                                }
                                if (added) {
                                    int addedRows = indiesBooks.size();
                                    if (Utils.isTablet(getActivity())) {
                                        addedRows += 2;
                                        addedRows /= 3;
                                    }
                                    int firstVisible = listView.getFirstVisiblePosition() + addedRows;
                                    int top = 0;
                                    View v = listView.getChildAt(listView.getHeaderViewsCount());
                                    if (v != null) {
                                        top = v.getTop();
                                    }
                                    int itemCount = indiesBooks.size();
                                    for (int i = 0; i <= itemCount - 1; i++) {
                                        insertItem(BookDTO.getBookDTO(indiesBooks.get(i)), i);
                                    }
                                    listView.setSelectionFromTop(firstVisible, top);
                                } else {
                                    for (IndiesBook book : indiesBooks) {
                                        if (book != null) {
                                            addItem(BookDTO.getBookDTO(book));
                                        }
                                    }
                                }
                                // Unlike the scroll callbacks, the jump is skipped after a sort
                                // toggle, which calls this with refresh set.
                                if (Boolean.TRUE.equals(pendingScrollToBook) && !TextUtils.isEmpty(bookId) && !refresh) {
                                    for (int i = 0; i <= getAdapter().getBookCount() - 1; i++) {
                                        BookDTO book = getAdapter().getItem(i);
                                        if (book != null && bookId.equals(book.id)) {
                                            int scrollPosition = i;
                                            if (Utils.isTablet(getActivity())) {
                                                scrollPosition /= 3;
                                            }
                                            final int pos = scrollPosition;
                                            listView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listView.setSelectionFromTop(pos, Utils.getScreenHeight(listView.getContext()) / 3);
                                                }
                                            }, 300);
                                            break;
                                        }
                                    }
                                    pendingScrollToBook = false;
                                    booksLoading = true;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            booksLoading = false;
                                        }
                                    }, 500);
                                }
                            }

                            @Override
                            public void failure(ApiResponse error) {
                                super.failure(error);
                                hideProgress();
                                booksLoading = false;
                            }
                        });
                    }
                }
            }

            @Override
            public void failure(ApiResponse error) {
                super.failure(error);
                detailLoading = false;
            }
        });
    }

    @Override
    protected final void onBookSelected(BookDTO book) {
        // Returns early when checkInterval reports true, or for a null book.
        if (checkInterval.checkInterval() || book == null) {
            return;
        }
        // A listening host handles the selection itself; otherwise the book is marked read locally
        // and the viewer opens for a result.
        if (itemListListener != null) {
            itemListListener.onBookSelected(book.getId());
        } else {
            book.isRead = true;
            refreshAdapter();
            String bookId = book.getId();
            startActivityForResult(IndiesViewActivity.createIntent(getActivity(), bookId), 10003);
            if (getActivity() instanceof EpisodeListActivity) {
                ((EpisodeListActivity) getActivity()).onBookSelected(bookId);
            }
        }
    }

    /**
     * Implemented by a host activity to take book selections and to learn when the list is
     * destroyed.
     */
    public interface IndiesProductItemListListener {
        void onBookSelected(String str);

        void onItemListDestroyed();
    }
}
