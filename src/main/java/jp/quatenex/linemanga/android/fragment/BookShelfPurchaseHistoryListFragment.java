/*
 * Lists purchase-history books or series from a Realm bookshelf index and lets the user add them
 * to the bookshelf, queuing file downloads as well when the old (non-streaming) bookshelf mode is
 * on. onCreate opens the Realm and reads the arguments, onCreateView builds the list from the
 * parent's list state, and the parent then drives loading, failure and completion through
 * setListState. Row taps go through handleBookAction to either downloadBook for one volume or
 * downloadBooks, which runs a MultiInsertTask for many. Between onStart and onStop a local
 * broadcast receiver redraws rows whenever the download service reports progress.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.BookShelfPurchaseHistoryAdapter;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.fragment.BaseBookShelfFragment.BookShelfMode;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.Consts;
import jp.quatenex.linemanga.android.utils.Consts.BookPurchaseHistoryType;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.StringUtil;

/**
 * 本棚購入画面のフラグメント
 */
public class BookShelfPurchaseHistoryListFragment extends BaseSearchListTouchDetectFragment {

    private ListView listView;
    private View emptyView;
    private View progressView;

    /**
     * Created lazily by MultiInsertTask when a bulk add asks for a modal progress display, and
     * reused while it is still showing.
     */
    private ProgressDialog progressDialog;
    private BookShelfPurchaseHistoryAdapter adapter;
    /**
     * Confirmation dialog for bulk adds; its own Yes handler dismisses it through this field
     * before starting the add.
     */
    CommonDialog confirmDialog;

    /**
     * Managed Realm object read once in onCreate; every list query runs over its book or series
     * list, so it is valid only while the realm stays open.
     */
    private BookShelfIndexData bookShelfIndex;
    /**
     * Null or empty for a top-level list; a non-empty value switches the mode to Books when the
     * book-type preference is on, and filters books by bookShelfIndexId.
     */
    private String seriesIndex;
    String searchWord;
    private Consts.BookPurchaseHistoryType purchaseHistoryType;

    /**
     * Opened in onCreate and closed in onDestroy; used to copy managed objects out before they are
     * handed to click handlers or background tasks.
     */
    private Realm realm;

    /**
     * Captured in onCreate so that onResume can tell whether the book-type preference changed
     * while the fragment was in the background.
     */
    private BaseBookShelfFragment.BookShelfMode mode;
    private CheckIntervalBoolean clickGuard;

    private BroadcastReceiver statusReceiver;

    /**
     * loading and showEmpty mirror the parent's list state (0 or 1 loading, 2 failed) and decide
     * what refreshBookList shows.
     */
    private boolean loading;
    private boolean showEmpty;
    /**
     * True unless the old bookshelf mode preference is set; when false, adding a book also queues
     * its file download.
     */
    private boolean isStreaming;

    /**
     * 通常の本棚用インスタンス作成メソッド
     *
     * @param type        本棚のタイプ
     * @param seriesIndex シリーズインデックス
     */
    public static BookShelfPurchaseHistoryListFragment newInstance(Consts.BookPurchaseHistoryType type,
                                                                   String seriesIndex) {
        // Only series_index and list_type are set, so searchWord stays null and refreshBookList
        // applies no search filter.
        BookShelfPurchaseHistoryListFragment f = new BookShelfPurchaseHistoryListFragment();
        Bundle args = new Bundle();
        args.putString("series_index", seriesIndex);
        args.putSerializable("list_type", type);
        f.setArguments(args);
        return f;
    }

    /**
     * 検索の本棚用インスタンス作成メソッド
     *
     * @param searchWord 検索ワード
     */
    public static BookShelfPurchaseHistoryListFragment newSearchInstance(String searchWord) {
        // No series_index is stored, so the mode resolves to Series or AllBooks depending on the
        // book-type preference.
        BookShelfPurchaseHistoryListFragment f = new BookShelfPurchaseHistoryListFragment();
        Bundle args = new Bundle();
        args.putString("search_word", searchWord);
        args.putSerializable("list_type", Consts.BookPurchaseHistoryType.NEW_SEARCH);
        f.setArguments(args);
        return f;
    }

    /**
     * Receives the five download actions registered in onStart and only redraws the rows so their
     * download state is current.
     */
    class DownloadServiceStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the view is gone; without this guard the adapter of a
            // detached fragment would be touched.
            if (getActivity() == null ||
                    getView() == null ||
                    !isAdded()) {
                return;
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The realm must be open before the index is read, because bookShelfIndex is a live object
        // bound to it.
        realm = BookShelfManager.getInstance().openRealm(getActivity());
        bookShelfIndex = BookShelfManager.getInstance().getSecondaryIndexData(realm);

        seriesIndex = getArguments().getString("series_index");
        searchWord = getArguments().getString("search_word");
        purchaseHistoryType = (Consts.BookPurchaseHistoryType) getArguments()
                .getSerializable("list_type");
        // Must run after seriesIndex is read, since getBookShelfMode depends on it.
        mode = getBookShelfMode();
        clickGuard = new CheckIntervalBoolean();
        isStreaming = !PrefUtils.getInstance(getActivity()).isOldBookShelfMode();
    }

    /**
     * Resolves the list mode from the preference and seriesIndex: book-type on with seriesIndex
     * null gives Series, book-type on with "abc" gives Books, and book-type off gives AllBooks
     * whatever seriesIndex holds.
     */
    private BookShelfMode getBookShelfMode() {
        if (PrefUtils.getInstance(getActivity()).isBookType()) {
            if (TextUtils.isEmpty(seriesIndex)) {
                return BookShelfMode.Series;
            } else {
                return BookShelfMode.Books;
            }
        } else {
            return BookShelfMode.AllBooks;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Despite its name this holds the current streaming flag, computed the same way as
        // isStreaming in onCreate, so the two can be compared.
        boolean serverModeChanged = !PrefUtils.getInstance(getActivity()).isOldBookShelfMode();
        BookShelfMode currentMode = getBookShelfMode();
        // If the streaming mode or the list mode changed since onCreate, the list is stale; the
        // grandparent history fragment handles this as a tab reselect, or this fragment does so
        // itself when no such parent exists.
        if (serverModeChanged != isStreaming || currentMode != mode) {

            BookShelfPurchaseHistoryFragment fragment = getHistoryFragment();

            if (fragment != null) {
                fragment.notifyTabReselected();

            } else {
                this.notifyTabReselected();
            }
        }
        // Analytics failures are swallowed so they cannot break onResume.
        try {
            String screenName = BookShelfMode.Series.equals(mode) ? "bookshelf_add_product" : "bookshelf_add_book";
            LineAnalyticsUtil.trackScreen(screenName);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) e.printStackTrace();
        }

        LineManga.getInstance().onNetworkStateChanged();
    }

    /**
     * Adds a list of detached BookShelfData copies to the bookshelf on a background thread,
     * reports a running count, and in non-streaming mode queues the downloadable ones in one
     * batch; the list is changed in place, so it must not be shared.
     */
    class MultiInsertTask extends AsyncTask<Void, Integer, Void> {
        private List<BookShelfData> books;
        private int bookCount;
        private boolean showProgress;
        private boolean hasDownloadError;
        private boolean hasInsertError;

        MultiInsertTask(List<BookShelfData> books, boolean showProgress){
            super();
            this.books = books;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showProgress chooses between a modal, non-cancelable spinner dialog and the inline
            // progressView.
            if (showProgress ) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } else {
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // 既に本棚にいるものは除外
                BookShelfManager manager = BookShelfManager.getInstance();
                // Walks backwards so removing by index does not skip the next element; a book
                // already on the shelf is dropped in streaming mode, or when its flag is set, so
                // in non-streaming mode a present book with flag false stays and can still be
                // downloaded.
                for (int i = books.size() - 1; i >= 0; i--) {
                    if (manager.hasBookUniqueId(getActivity(), books.get(i).getBookUniqueId())) {
                        if (isStreaming || books.get(i).getFlag()) {
                            books.remove(i);
                        }
                    }
                }

                // Taken after filtering, so it is the total shown in the progress message.
                bookCount = books.size();
                List<Book> downloadingBooks = new ArrayList<Book>();

                for (int i = bookCount - 1; i >= 0; i--) {
                    BookShelfData bookShelf = books.get(i);
                    bookShelf.setEnableChangeWayOfRead(null);
                    // A download is wanted only in non-streaming mode for books whose flag is
                    // false.
                    boolean needDownload = !isStreaming && !bookShelf.getFlag();
                    if (needDownload) {
                        // Downloads need mobileConnected true and roaming false; otherwise the
                        // book is still added, but without a download, and a single error toast is
                        // flagged.
                        if (!(LineManga.getInstance().mobileConnected && !LineManga.getInstance().roaming)) {
                            hasDownloadError = true;
                            needDownload = false;
                        }
                    }
                    // Only books kept by the first loop can already be on the shelf here; they are
                    // marked seen rather than added again, and their download is still queued.
                    if (needDownload && manager.hasBookUniqueId(getActivity(), bookShelf.getBookUniqueId())) {
                        manager.markBookSeen(getActivity(), bookShelf.getId());
                    } else {
                        if (needDownload) {
                            bookShelf.setLegacyFlag(true);
                        }
                        // If adding the record fails, that book's download is cancelled so no file
                        // is fetched for a missing shelf entry.
                        if (!manager.addShelfData(getActivity(), bookShelf)) {
                            needDownload = false;
                        }
                    }

                    if (needDownload) {
                        downloadingBooks.add(BookShelfData.toBook(bookShelf));
                    }

                    // Counts up as i counts down: with bookCount 3, i = 2, 1, 0 publishes 1, 2, 3.
                    publishProgress(bookCount - i);
                }
                // All downloads go to the service in one call after the loop, so nothing is queued
                // for books after an exception.
                if (!downloadingBooks.isEmpty()) {
                    DownloadService.getInstance().addBooks(downloadingBooks);
                }
            } catch (Exception e) {
                if (AppConfig.debugEnabled) e.printStackTrace();
                hasInsertError = true;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows the count so far and the total in the dialog; progress is not shown when the
            // inline view is used and no dialog exists.
            if (progressDialog != null && getActivity() != null) {
                progressDialog.setMessage(getActivity().getString(R.string.added_book_count,
                        values[0], bookCount));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress UI is cleared before the activity check so that a detached fragment
            // never leaves a spinner showing.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (getActivity() == null) {
                return;
            }
            // At most one toast is shown, and an insert failure takes priority.
            if (hasInsertError) {
                LineManga.getToastUtility().show(R.string.error_default_message);
            } else if (hasDownloadError) {
                LineManga.getToastUtility().show(R.string.error_cannot_start_download);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.quatenex.linemanga.DOWNLOAD_SUCCESS");
        filter.addAction("jp.quatenex.linemanga.DOWNLOAD_START");
        filter.addAction("jp.quatenex.linemanga.DOWNLOAD_FAIL");
        filter.addAction("jp.quatenex.linemanga.DOWNLOAD_CANCEL");
        filter.addAction("jp.quatenex.linemanga.DOWNLOAD_TERM_EXPIRED");

        LocalBroadcastManager bmanager = LocalBroadcastManager.getInstance(getActivity());
        statusReceiver = new DownloadServiceStatusReceiver();
        // Registered here and unregistered in onStop, so rows are redrawn only while the fragment
        // is started.
        bmanager.registerReceiver(statusReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (statusReceiver != null) {
            LocalBroadcastManager bmanager = LocalBroadcastManager.getInstance(getActivity());
            bmanager.unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the realm opened in onCreate; after this the adapter's RealmResults and
        // bookShelfIndex can no longer be read.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.book_shelf_purchase_history_list_main, container, false);

        View headerBase = localView.findViewById(jp.quatenex.linemanga.android.R.id.header_base);
        headerBase.setVisibility(View.GONE);

        TextView emptyText = (TextView) localView.findViewById(jp.quatenex.linemanga.android.R.id.empty_text);

        // Search lists and history lists get different empty messages.
        if (purchaseHistoryType == BookPurchaseHistoryType.NEW_SEARCH) {
            emptyText.setText(R.string.book_not_found);
        } else {
            emptyText.setText(R.string.purchase_history_label_empty);
        }

        emptyView = localView.findViewById(jp.quatenex.linemanga.android.R.id.empty_view_base);
        emptyView.setVisibility(View.GONE);

        listView = (ListView) localView.findViewById(jp.quatenex.linemanga.android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DebugLog.debug("position:%d", position);

                // When checkInterval returns true the tap is ignored, so repeated taps do not
                // start the same action twice.
                if (clickGuard.checkInterval()) {
                    return;
                }

                // The footers were added as non-selectable, and a null item ends the click here.
                Object obj = adapterView.getItemAtPosition(position);
                if (obj == null) {
                    return;
                }

                // A detached copy, so the data stays usable after the realm results change and can
                // be passed to other threads.
                final BookShelfData data = realm.copyFromRealm((BookShelfData) obj);

                // On the download button, a label equal to the "added" string opens that series'
                // list; any other label starts the add action.
                if (view.getId() == jp.quatenex.linemanga.android.R.id.download_btn) {
                    if (view instanceof TextView &&
                            getString(R.string.added).equals(((TextView) view).getText())) {
                        showFragment(BookShelfPurchaseHistoryListFragment.newInstance(BookPurchaseHistoryType.NEW_SERIES, data.getProductKey()));
                    } else {
                        handleBookAction(data, false);
                    }
                } else if (view.getId() == jp.quatenex.linemanga.android.R.id.header_status_text) {
                    handleBookAction(data, true);
                } else {
                    // A plain row tap opens the series' own list when showing series (its product
                    // key becomes the seriesIndex); otherwise it opens the book detail.
                    if (BookShelfMode.Series.equals(mode)) {
                        showFragment(BookShelfPurchaseHistoryListFragment.newInstance(BookPurchaseHistoryType.NEW_SERIES, data.getProductKey()));
                    } else {
                        showFragment(BookDetailFragment.newInstance(data.getId()));
                    }
                }
            }
        });
        listView.setOnTouchListener(new ListTouchListener());
        View footerView = inflater.inflate(R.layout.paging_footer, null);
        // The paging footer's spinner is hidden, and both footers are non-selectable, so their
        // clicks produce no item.
        footerView.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base).setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);
        listView.addFooterView(inflater.inflate(R.layout.footer_extra_space, listView, false),
                null, false);


        BookShelfPurchaseHistoryFragment historyFragment = getHistoryFragment();

        // Takes the parent's list state: 0 or 1 means still loading, 2 means the fetch failed, and
        // without a parent the flags keep their current values.
        if (historyFragment != null) {
            int listState = getHistoryFragment().listState;
            showEmpty = listState == 2;
            loading = listState == 1 ||
                    listState == 0;
        }
        // progressView must exist before refreshBookList and setListState can toggle it.
        progressView = localView.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        refreshBookList();
        return localView;
    }

    /**
     * 単一巻をダウンロード
     *
     */
    private void downloadBook(final BookShelfData shelfData) {
        // Adds one volume to the shelf; in non-streaming mode it also queues its download when the
        // network allows.
        if (getActivity() == null) {
            return;
        }
        if(shelfData != null)
        	shelfData.setEnableChangeWayOfRead(null);

        // In non-streaming mode the download service must be running: this binds it and retries
        // the same call from the connection callback, doing nothing else until then.
        if (!isStreaming && !ServiceUtil.isServiceRunning(getActivity())) {
            ((BaseFragmentActivity) getActivity()).bindDownloadService(
                    new BaseFragmentActivity.DownloadServiceConnectedListener() {
                        @Override
                        public void onServiceConnected(DownloadService service) {
                            downloadBook(shelfData);
                        }
                    });
            return;
        }
        // The record is added before the network check, so with no usable network the book is on
        // the shelf but not downloaded.
        BookShelfManager.getInstance().addShelfData(getActivity(), shelfData);

        if (!isStreaming) {
            // Uses the same rule as MultiInsertTask: it needs a mobile connection and no roaming.
            if (!LineManga.getInstance().mobileConnected ||
                    LineManga.getInstance().roaming) {
                LineManga.getToastUtility().show(R.string.error_cannot_start_download);
                return;
            }

            BookShelfManager.getInstance().markBookSeen(getActivity(), shelfData.getId());
            DownloadService.getInstance().addBook(BookShelfData.toBook(shelfData));
        }
    }

    /**
     * 複数巻を一括追加
     *
     * @param indexId      追加する巻のIndexId 全部のときはnull
     * @param showProgress プログレスダイアログを表示する
     */
    private void downloadBooks(final String indexId, final boolean showProgress) {
        // indexId null or empty selects every book in the index, otherwise only books whose
        // bookShelfIndexId matches; showProgress is passed on to MultiInsertTask.
        if (getActivity() == null) {
            return;
        }
        // Same bind-then-retry as downloadBook, keeping both arguments for the retry.
        if (!isStreaming && !ServiceUtil.isServiceRunning(getActivity())) {
            ((BaseFragmentActivity) getActivity()).bindDownloadService(
                    new BaseFragmentActivity.DownloadServiceConnectedListener() {
                        @Override
                        public void onServiceConnected(DownloadService service) {
                            downloadBooks(indexId, showProgress);
                        }
                    });
            return;

        }
        try {
            RealmResults<BookShelfData> bookShelves = null;
            if (TextUtils.isEmpty(indexId)) {
                bookShelves = bookShelfIndex.getBookList()
                        .where()
                        .findAll();
            } else {
                bookShelves = bookShelfIndex.getBookList()
                        .where()
                        .equalTo("bookShelfIndexId", indexId)
                        .findAll();

            }
            if (bookShelves == null) {
                return;
            }
            // Realm objects cannot cross threads, so the results are copied before the task runs
            // on the thread pool, where it runs in parallel with other AsyncTasks.
            MultiInsertTask task = new MultiInsertTask(realm.copyFromRealm(bookShelves), showProgress);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) e.printStackTrace();
            LineManga.getToastUtility().show(R.string.error_default_message);
        }
    }

    /**
     * Rebuilds the adapter from a fresh query for the current mode, type and search word, or shows
     * the empty or reload state instead.
     */
    private void refreshBookList() {
        RealmResults<BookShelfData> bookShelfList = null;
        // While loading, the spinner from setListState or onCreateView stays up and no query runs;
        // after a failed fetch the reload prompt is shown.
        if (loading) {
            return;
        } else if (showEmpty) {
            showEmptyState(true);
            return;
        }

        emptyView.setVisibility(View.GONE);
        // データの取得
        if (BookShelfMode.Books.equals(mode)) {
            // Books mode lists the volumes of one series, newest seriesRow first, then highest
            // volume first.
            bookShelfList = bookShelfIndex.getBookList()
                    .where()
                    .equalTo("bookShelfIndexId", seriesIndex)
                    .findAllSorted("seriesRow",
                            Sort.DESCENDING, "volume", Sort.DESCENDING);

        } else {
            RealmQuery<BookShelfData> query;
            boolean isSeries = BookShelfMode.Series.equals(mode);
            // AllBooks queries the book list; Series queries the separate series list.
            if (!isSeries) {
                query = bookShelfIndex.getBookList().where();
            } else {
                query = bookShelfIndex.getSeriesList().where();
            }

            // 検索
            if (BookPurchaseHistoryType.NEW_SEARCH.equals(purchaseHistoryType) &&
                    searchWord != null) {
                // The search word is run through both StringUtil conversions, in this order,
                // before being matched.
                String word = StringUtil.halfWidthKatakanaToFullWidth(searchWord);
                word = StringUtil.toHalfWidth(word);
                // Series are matched case-insensitively against their series name, product name,
                // author and reading; books use their own name in place of the series name.
                if (isSeries) {

                    query = query
                            .isNotNull("seriesName")
                            .contains("seriesName", word, Case.INSENSITIVE)
                            .or()
                            .contains("productName", word, Case.INSENSITIVE)
                            .or()
                            .contains("authorName", word, Case.INSENSITIVE)
                            .or()
                            .contains("productReading", word, Case.INSENSITIVE);
                } else {
                    query = query
                            .contains("productName", word, Case.INSENSITIVE)
                            .or()
                            .contains("name", word, Case.INSENSITIVE)
                            .or()
                            .contains("authorName", word, Case.INSENSITIVE)
                            .or()
                            .contains("productReading", word, Case.INSENSITIVE);
                }
            }

            // ソート
            if (BookPurchaseHistoryType.NEW_DATE.equals(purchaseHistoryType)) {
                // Date order uses buyEpoch for individual books and buyEpochForSeriesSort for
                // series, newest first; other types keep query order.
                if (BookShelfMode.AllBooks.equals(mode)) {
                    bookShelfList = query.findAllSorted("buyEpoch", Sort.DESCENDING);
                } else {
                    bookShelfList = query.findAllSorted("buyEpochForSeriesSort", Sort.DESCENDING);
                }
            } else {
                bookShelfList = query.findAll();
            }
        }

        // An empty Books list is handled as a tab reselect rather than an empty message; other
        // modes show the empty state without a reload button.
        if (bookShelfList.size() == 0) {
            if (BookShelfMode.Books.equals(mode)) {
                this.notifyTabReselected();
            } else {
                showEmptyState(false);
            }
            return;
        }

        // A new adapter is built on each refresh over the live results, so the receiver's
        // notifyDataSetChanged redraws current data.
        adapter = new BookShelfPurchaseHistoryAdapter(
                getActivity(), bookShelfList, bookShelfIndex, mode, purchaseHistoryType);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);

    }

    /**
     * reload true shows a reload prompt whose button sets the loading state and asks the
     * grandparent to fetch again; otherwise it shows a not-found message for searches, or an
     * empty-history message with a link to the store tab.
     */
    private void showEmptyState(boolean reload) {
        listView.setVisibility(View.GONE);
        TextView text = (TextView) emptyView.findViewById(jp.quatenex.linemanga.android.R.id.empty_text);
        ImageView image = (ImageView) emptyView.findViewById(jp.quatenex.linemanga.android.R.id.image);
        Button button = (Button) emptyView.findViewById(jp.quatenex.linemanga.android.R.id.empty_button_1);
        emptyView.findViewById(jp.quatenex.linemanga.android.R.id.empty_button_2).setVisibility(View.GONE);
        if (reload) {
            image.setImageResource(R.drawable.illust_edward);
            text.setText(R.string.reload_bookshelf_purchase_history);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the grandparent history fragment the reload button does nothing.
                    if (getHistoryFragment() != null) {
                        setListState(1);
                        getHistoryFragment().reload();
                    }
                }
            });
            button.setText(R.string.reload_bookshelf);
            button.setVisibility(View.VISIBLE);
        } else if (BookPurchaseHistoryType.NEW_SEARCH.equals(purchaseHistoryType)) {
            image.setImageResource(R.drawable.illust_edward);
            image.setVisibility(View.VISIBLE);
            text.setText(R.string.book_not_found);
            button.setVisibility(View.GONE);
        } else {
            image.setImageResource(R.drawable.illust_edward_small);
            image.setVisibility(View.VISIBLE);
            text.setText(R.string.bookshelf_purchase_history_empty);
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.visit_store);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(LineMangaBaseTabActivity.TabType.STORE);
                }
            });
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the grandparent only when it is a BookShelfPurchaseHistoryFragment, otherwise null;
     * the fragment in between is passed over.
     */
    private BookShelfPurchaseHistoryFragment getHistoryFragment() {
        Fragment wrapperFragment = getParentFragment();
        if (wrapperFragment != null) {
            Fragment parent = wrapperFragment.getParentFragment();
            if (parent instanceof BookShelfPurchaseHistoryFragment) {
                return (BookShelfPurchaseHistoryFragment) parent;
            }
        }
        return null;
    }

    /**
     * 一覧の状態を設定する (1: 読込中, 2: 取得失敗, 3: 取得完了)
     */
    public final void setListState(int listState) {
        // States other than 1, 2 and 3 are ignored, and exceptions are swallowed so the parent's
        // call cannot fail.
        try {
            switch (listState) {
                case 2:
                    showEmpty = true;
                    loading = false;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    // The view and activity may already be gone when the parent reports a result,
                    // so the UI is touched only while attached.
                    if (getActivity() != null && isAdded()) {
                        showEmptyState(true);
                    }
                    break;
                case 3:
                    showEmpty = false;
                    loading = false;

                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (getActivity() != null && isAdded()) {
                        // Refreshes only after loading is cleared, since refreshBookList returns
                        // early while loading is true.
                        refreshBookList();
                    }
                    break;
                case 1:
                    showEmpty = false;
                    loading = true;

                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) e.printStackTrace();
        }
    }

    /**
     * Series mode or a header status tap leads to a bulk add, and any other tap leads to a
     * single-volume open or add.
     */
    private void handleBookAction(BookShelfData bookShelf, boolean isStatus) {
        if (BookShelfMode.Series.equals(mode) ||
                isStatus) {
            // A status tap outside Books mode adds every book (indexId null); otherwise only the
            // tapped item's product key is used, for example a Series-mode button adds just that
            // series.
            boolean isAddAll = isStatus && !BookShelfMode.Books.equals(mode);
            final String indexId = isAddAll ? null : bookShelf.getProductKey();

            if (isStatus) {
                // The confirmation text differs depending on whether adding also starts file
                // downloads.
                int message = isStreaming ? R.string.bookshelf_all_add_confirm :
                        R.string.bookshelf_all_file_download_confirm;
                AlertDialogHelper helper = new AlertDialogHelper(getActivity());
                getString(R.string.confirmation);
                confirmDialog = helper.buildDialogWithCancel(getString(message),
                        getString(R.string.lm_yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (confirmDialog != null) {
                                    confirmDialog.dismiss();
                                }
                                // A confirmed bulk add shows the modal progress dialog.
                                downloadBooks(indexId, true);
                            }
                        })
                        .dialog;
                showCommonDialog(confirmDialog);
            } else {
                // A button tap in Series mode skips confirmation and uses the inline progress
                // view.
                downloadBooks(indexId, false);
            }
        } else {
            // Opens the book when it is already on the shelf and either streaming is on and it
            // lacks the legacy flag, or its flag is set; && binds tighter than ||, so a set flag
            // is enough by itself.
            if (BookShelfManager.getInstance().hasBookUniqueId(getActivity(), bookShelf.getBookUniqueId()) &&
                    (isStreaming && !bookShelf.getLegacyFlag() || bookShelf.getFlag())) {
                ((LineMangaMainActivity) getActivity()).openBookShelfData(bookShelf);
            } else {
                // Otherwise the volume is added and, in non-streaming mode, downloaded.
                downloadBook(bookShelf);
            }
        }
    }

}
