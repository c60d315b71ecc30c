/*
 * Lists a bookshelf's purchased books so the user can start, stop or delete downloads. onCreate
 * picks one of three list modes from a stored preference and the shelf id argument, and
 * onCreateView builds an adapter over the Realm query for that mode. Clicks are routed by the
 * clicked view's id to per-book toggles, bulk confirmations or a nested copy of this fragment for
 * one series. Both download paths act only once DownloadService is running; otherwise they bind to
 * it and run again from the connection callback. A connectivity receiver registered in onStart and
 * removed in onStop redraws the rows.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.adapter.DownloadListAdapter;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NetworkStateReceiver;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class PurchasedBookDownloadEditFragment extends BaseBookShelfFragment {

    /**
     * Bundle key under which newInstance stores the shelf id that onCreate reads back.
     */
    private static final String BOOKSHELF_ID = "bookshelfId";
    private DownloadListAdapter adapter;
    /**
     * Preference value captured in onCreate; onResume compares the current preference against it.
     */
    private boolean isSeriesMode;
    /**
     * Created anew in each onStart and unregistered in the matching onStop.
     */
    private  NetworkStateReceiver networkReceiver;
    /**
     * Holds the confirm dialog being shown so its Yes handler can dismiss it.
     */
    private CommonDialog dialog;
    /**
     * True while a confirm dialog is open; set in showDownloadConfirm and cleared only by that
     * dialog's dismiss listener, so repeated taps cannot stack dialogs.
     */
    private boolean isConfirmShowing;
    /**
     * Null or empty selects the top-level list; a non-empty id scopes the list to one series in
     * Books mode.
     */
    private String bookShelfId;

    /**
     * Passes the id through fragment arguments rather than a field, so it is available again when
     * the system re-creates the fragment.
     */
    public static PurchasedBookDownloadEditFragment newInstance(String bookshelfId) {
        PurchasedBookDownloadEditFragment pragment = new PurchasedBookDownloadEditFragment();

        Bundle args = new Bundle();
        args.putString(BOOKSHELF_ID, bookshelfId);
        pragment.setArguments(args);
        return pragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        bookShelfId = getArguments().getString(BOOKSHELF_ID);

        isSeriesMode = PrefUtils.getInstance(getActivity()).isBookType();

        // Example: series preference on with an empty id gives Series, on with id "abc" gives
        // Books, and off gives AllBooks whatever the id.
        if (isSeriesMode) {
            if (TextUtils.isEmpty(bookShelfId)) {
                bookShelfMode = BookShelfMode.Series;
            } else {
                bookShelfMode = BookShelfMode.Books;
            }
        } else {
            bookShelfMode = BookShelfMode.AllBooks;
        }
    }

    @Override
    protected final void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (adapter.getCount() == 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both checks only redraw the existing adapter; bookShelfMode is not recomputed and stays
        // as onCreate set it.
        if (PrefUtils.getInstance(getActivity()).isOldBookShelfMode()) {
            adapter.notifyDataSetChanged();
        }
        if (PrefUtils.getInstance(getActivity()).isBookType() != isSeriesMode) {
            adapter.notifyDataSetChanged();
        }
        // Series mode reports the product screen name; Books and AllBooks share the book screen
        // name.
        LineAnalyticsUtil.trackScreenWithParams(bookShelfMode == BookShelfMode.Series  ? "bookshelf_dl_product" :
                "bookshelf_dl_book", new HashMap<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.purchased_book_download_fragment, container, false);

        TextView headerTitle = (TextView) layout.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        headerTitle.setText(R.string.download);
        headerTitle.setVisibility(View.VISIBLE);

        final View rightTitle =  layout.findViewById(jp.quatenex.linemanga.android.R.id.header_right_text);
        rightTitle.setVisibility(View.GONE);

        ListView list = (ListView) layout.findViewById(jp.quatenex.linemanga.android.R.id.list);
        // Data per mode: Series uses all series entries, AllBooks all books, and Books the books
        // whose bookShelfIndexId equals the argument id, sorted by seriesRow then volume, both
        // descending.
        adapter = new DownloadListAdapter(
                getActivity(),
                BookShelfMode.Series.equals(bookShelfMode) ?
                        bookShelfIndexData.getSeriesList().where().findAll() :
                        BookShelfMode.AllBooks.equals(bookShelfMode) ?
                        bookShelfIndexData.getBookList().where().findAll() :
                        BookShelfMode.Books.equals(bookShelfMode) ?
                        bookShelfIndexData.getBookList().where().equalTo("bookShelfIndexId", bookShelfId).findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING) : null,
                bookShelfMode, bookShelfIndexData);

        // Non-selectable spacers; the header shifts row positions by one, which is why the click
        // handler reads items through parent.getItemAtPosition.
        list.addHeaderView(inflater.inflate(R.layout.header_extra_space, list, false), null, false);
        list.addFooterView(inflater.inflate(R.layout.footer_extra_space, list, false), null, false);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A true result from checkInterval drops the click entirely.
                if (checkIntervalBoolean.checkInterval()) {
                    return;
                }

                BookShelfData data =  (BookShelfData) parent.getItemAtPosition(position);
                // Branches on the id of the view passed in: the download button and header ids
                // take their own paths, and any other id falls to the default navigation case.
                switch (view.getId()) {
                    case jp.quatenex.linemanga.android.R.id.book_download_btn:
                        // copyFromRealm yields an unmanaged copy, detached from the Realm
                        // instance.
                        BookShelfData managedObject = realm.copyFromRealm(data);
                        // A series row gathers every book whose bookShelfIndexId equals the series
                        // product key and hands them to downloadBooks, which decides between
                        // starting, stopping and deleting.
                        if (BookShelfMode.Series.equals(bookShelfMode)) {
                            RealmResults<BookShelfData> bookList = bookShelfIndexData.getBookList().where().equalTo("bookShelfIndexId", managedObject.getProductKey()).findAll();
                            PurchasedBookDownloadEditFragment.this.downloadBooks(bookList, false);
                        } else if (managedObject.getLegacyFlag()) {
                            if (managedObject.getFlag()) {
                                confirmDelete(managedObject);
                            } else {
                                toggleDownload(managedObject, true);
                            }
                        } else {
                            // Re-queries the book by id to get a list for showDownloadConfirm;
                            // isSeries and isAll are false, so the single-file confirm message is
                            // used.
                            showDownloadConfirm(bookShelfIndexData.getBookList().where().equalTo("id", managedObject.getId()).findAll(), false, false);
                        }
                        break;
                    case jp.quatenex.linemanga.android.R.id.header_center_text:
                    case jp.quatenex.linemanga.android.R.id.header_status_text:
                        // Header taps offer a bulk download: in Books mode only the clicked item's
                        // series, otherwise every book in the index; both flags true select the
                        // all-files message.
                        if (BookShelfMode.Books.equals(bookShelfMode)) {
                            RealmResults<BookShelfData> downloadList = bookShelfIndexData.getBookList().where().equalTo("bookShelfIndexId", data.getProductKey()).findAll();
                            PurchasedBookDownloadEditFragment.this.showDownloadConfirm(downloadList, true, true);
                        } else {
                            RealmResults<BookShelfData> downloadList = bookShelfIndexData.getBookList().where().findAll();
                            PurchasedBookDownloadEditFragment.this.showDownloadConfirm(downloadList, true, true);
                        }
                        break;
                    default:
                        // Plain row taps navigate only in Series mode, opening this fragment for
                        // that series, which onCreate then puts into Books mode while the series
                        // preference is on.
                        if (BookShelfMode.Series.equals(bookShelfMode)) {
                            showFragment(PurchasedBookDownloadEditFragment.newInstance(data.getProductKey()));
                        }
                        break;
                }


            }
        });

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the list whenever network connectivity changes
        networkReceiver = new NetworkStateReceiver(new NetworkStateReceiver.Observer() {
            @Override
            public final void onNetworkAvailable() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public final void onNetworkUnavailable() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Listens for the connectivity broadcast; must stay paired with the unregister call in
        // onStop.
        getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration in onStart; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    protected final FragmentMode getFragmentMode() {
        return FragmentMode.DownloadList;
    }

    /**
     * Empty or null input does nothing; otherwise the same tap starts, stops or offers deletion
     * depending on the books' download state.
     */
    private void downloadBooks(final RealmResults<BookShelfData> books, final boolean isSeries) {
        if (books == null || books.size() == 0) {
            return;
        }

        if (ServiceUtil.isServiceRunning(getActivity())) {
            // Example: five books all with isDownloadMode and downloaded true gives 5 == 5, so
            // series deletion is offered for the first book's copy.
            RealmResults<BookShelfData> downloadedItems = books.where().equalTo("isDownloadMode", true).equalTo("downloaded", true).findAll();
            if (downloadedItems.size() == books.size()) {
                confirmSeriesDelete(realm.copyFromRealm(books.first()));
            } else {
                // Pending books: marked for download but not yet downloaded, newest seriesRow and
                // volume first.
                RealmResults<BookShelfData> books1 = books.where().equalTo("isDownloadMode", true).equalTo("downloaded", false).findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING);

                // If any pending book is currently downloading, the tap acts as stop: each
                // downloading one is cancelled, a stopped dialog is shown and the list is redrawn.
                if (books1.size() > 0) {
                    boolean flag = false;
                    for (BookShelfData book : books1) {
                        if (isDownloading(book.getId())) {
                            flag = true;
                            break;
                        }
                    }

                    if (flag) {
                        for (BookShelfData book : books1) {
                            if (isDownloading(book.getId())) {
                                DownloadService.getInstance().cancelItem(book.getId(), false, null);
                            }
                        }

                        showDownloadStoppedDialog();
                        refreshList();
                        return;
                    } else if (books1.size() + downloadedItems.size() < books.size() && isSeries) {
                        showDownloadConfirm(books, true, false);
                        return;
                    }
                } else {
                    // No pending books at all, and not all downloaded, so confirmation is asked
                    // before any download starts.
                    showDownloadConfirm(books, true, false);
                    return;
                }

                // Queues, in sorted order, the pending books that are not already downloading and
                // that shouldStartDownload accepts.
                List<Book> books2 = new ArrayList<Book>();

                for (int i = 0; i <= books1.size() - 1; i++) {
                    if (!isDownloading(books1.get(i).getId()) && shouldStartDownload(books1.get(i))) {
                        books2.add(BookShelfData.toBook(books1.get(i)));
                    }
                }

                this.downloadBooks(books2);
            }
        } else {
            ((BaseFragmentActivity) getActivity()).bindDownloadService(new BaseFragmentActivity.DownloadServiceConnectedListener() {

                @Override
                public void onServiceConnected(DownloadService service) {
                    // Re-enters with the same arguments once bound; the retry checks
                    // isServiceRunning again before acting.
                    PurchasedBookDownloadEditFragment.this.downloadBooks(books, isSeries);
                }

            });
        }
    }

    /**
     * Shows a yes/no prompt and, on Yes, queues every eligible book in the list; does nothing for
     * a null or empty list.
     */
    final void showDownloadConfirm(final List<BookShelfData> books, final boolean isSeries, final boolean isAll) {
        if (books == null || books.size() == 0) {
            return;
        }

        if (ServiceUtil.isServiceRunning(getActivity())) {
            if (isConfirmShowing) {
                return;
            }
            isConfirmShowing = true;

            // isAll takes precedence over isSeries when choosing the message.
            int titleId = isAll ? R.string.bookshelf_all_file_download_confirm :
                    isSeries ? R.string.bookshelf_series_file_download_confirm :
                            R.string.bookshelf_file_download_confirm;
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity());
            getString(R.string.confirmation);
            dialog = alertDialogHelper.buildDialogWithDismiss(
                    getString(titleId), getString(R.string.lm_yes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            List<Book> downloadList = new ArrayList<Book>();
                            for (int i = 0; i <= books.size() - 1; i++) {
                                BookShelfData data = books.get(i);
                                // Skips books already downloading or with the flag set; non-legacy
                                // ones are marked seen before the shouldStartDownload check, so a
                                // book can be marked seen without being queued.
                                if (!isDownloading(data.getId()) && !data.getFlag()) {
                                    if (!data.getLegacyFlag()) {
                                        BookShelfManager.getInstance().markBookSeen(PurchasedBookDownloadEditFragment.this.getActivity(), books.get(i).getId());
                                    }
                                    if (shouldStartDownload(data)) {
                                        downloadList.add(BookShelfData.toBook(data));
                                    }
                                }
                            }
                            // Queues through the list overload, then redraws so the rows show
                            // their new state.
                            downloadBooks(downloadList);
                            refreshList();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            // Clearing here rather than in the Yes handler also covers closing by
                            // cancel or back.
                            isConfirmShowing = false;
                        }
                    }).dialog;
            // The dialog field is assigned before showing, so the Yes handler's null check finds
            // it.
            showCommonDialog(dialog);
        } else {
            ((BaseFragmentActivity) getActivity()).bindDownloadService(new BaseFragmentActivity.DownloadServiceConnectedListener() {

                @Override
                public void onServiceConnected(DownloadService service) {
                    showDownloadConfirm(books, isSeries, isAll);
                }

            });
        }

    }
}
