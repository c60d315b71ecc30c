/*
 * Base class for bookshelf list fragments that share one Realm, opened in onCreate and closed in
 * onDestroy, along with the primary index data read from it. Between onStart and onStop a local
 * broadcast receiver turns download-service broadcasts into progress writes, notices and list
 * refreshes. Deleting goes through a confirmation dialog, then cancels the matching
 * DownloadService items. Only when the cancel listener fires does it clear notifications and run
 * BookShelfDeleteTask on the thread pool, whose Boolean result triggers refreshList or an error.
 * Subclasses supply refreshList and getFragmentMode, which picks the wording and whether local
 * files are removed.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.model.BookStore;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.DownloadServiceItem;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.ViewerUtil;

public abstract class BaseBookShelfFragment extends BaseInTabContentAndProgressFragment {
    /**
     * Kept in a field so the dialog's own click listener can dismiss it; replaced each time a
     * single-book delete is offered.
     */
    private CommonDialog deleteDialog;
    protected Realm realm;
    protected ProgressDialog progressDialog;
    protected BookShelfIndexData bookShelfIndexData;
    protected BookStore bookStore;
    protected CheckIntervalBoolean checkIntervalBoolean;
    protected BookShelfMode bookShelfMode;
    private BroadcastReceiver downloadProgressReceiver;
    private CommonDialog seriesDeleteDialog;
    private CommonDialog streamModeNoticeDialog;
    private CommonDialog downloadStoppedDialog;
    /**
     * Time in milliseconds of the last progress broadcast written to Realm; progress broadcasts
     * arriving within 300 ms of it are dropped unless they report 100.
     */
    private long lastProgressUpdateTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookStore = new BookStore(getActivity());
        // The fragment owns this Realm until onDestroy closes it, so bookShelfIndexData and every
        // query made through it are only usable in that span.
        realm = BookShelfManager.getInstance().openRealm(getActivity());
        bookShelfIndexData = BookShelfManager.getInstance().getPrimaryIndexData(realm);

        checkIntervalBoolean = new CheckIntervalBoolean(300);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver handles progress, term-expired and dot-book actions specially; success,
        // start, fail and cancel all fall through to a plain list refresh.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.quatenex.linemanga.DOWNLOAD_PROGRESS");
        intentFilter.addAction("jp.quatenex.linemanga.DOWNLOAD_SUCCESS");
        intentFilter.addAction("jp.quatenex.linemanga.DOWNLOAD_START");
        intentFilter.addAction("jp.quatenex.linemanga.DOWNLOAD_FAIL");
        intentFilter.addAction("jp.quatenex.linemanga.DOWNLOAD_CANCEL");
        intentFilter.addAction("jp.quatenex.linemanga.DOWNLOAD_TERM_EXPIRED");
        intentFilter.addAction("jp.quatenex.linemanga.DOWNLOAD_DOT_BOOK");

        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getActivity());
        DownloadServiceProgressReceiver downloadServiceProgressReceiver = new DownloadServiceProgressReceiver();
        // The instance is kept so onStop unregisters exactly what was registered here, and no
        // broadcasts reach a stopped fragment.
        downloadProgressReceiver = downloadServiceProgressReceiver;
        instance.registerReceiver(downloadServiceProgressReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (downloadProgressReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadProgressReceiver);
        }
    }

    protected abstract void refreshList();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard lets onDestroy run even when the Realm was never opened or is already closed.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Builds one OK dialog lazily and reuses it afterwards; dismissing it refreshes the list. The
     * isDialogShowing check keeps repeated dot-book broadcasts from stacking copies. Any exception
     * while building or showing is swallowed and printed only when debug is enabled.
     */
    protected final void showStreamModeNotice() {
        try {
            if (streamModeNoticeDialog == null) {
                streamModeNoticeDialog = new AlertDialogHelper(getActivity()).createOkDialog(
                        getString(R.string.info_delete_notice_stream_mode), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                refreshList();
                            }
                        });
            }
            if (!streamModeNoticeDialog.isDialogShowing()) {
                streamModeNoticeDialog.show(getChildFragmentManager(), "CommonDialog");
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    protected abstract FragmentMode getFragmentMode();

    /**
     * The single-book dialog is used only while bookShelfMode is not Series; in Series mode this
     * still deletes the whole series.
     */
    protected final void confirmDelete(BookShelfData bookShelfData) {
        showDeleteConfirm(bookShelfData, false);
    }

    protected final void confirmSeriesDelete(BookShelfData bookShelfData) {
        showDeleteConfirm(bookShelfData, true);
    }

    /**
     * The single-book branch runs only when bookShelfMode is not Series and deleteAll is false;
     * every other combination falls through to series deletion keyed by product key.
     * isDownloadList selects the file-deletion wording and is passed to the task as deleteFile.
     */
    private void showDeleteConfirm(final BookShelfData bookShelfData, boolean deleteAll) {
        // 削除の場合
        Resources resources = getResources();
        final boolean isDownloadList = FragmentMode.DownloadList.equals(getFragmentMode());
        if (!BookShelfMode.Series.equals(bookShelfMode) && !deleteAll) {
            final String bookId = bookShelfData.getId();
            int confirmMessageId = isDownloadList ? R.string.bookshelf_file_deletion_confirm : R.string.bookshelf_deletion_confirm;
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity());
            resources.getString(R.string.confirmation);
            deleteDialog = alertDialogHelper.buildDialogWithCancel(
                    resources.getString(confirmMessageId),
                    resources.getString(R.string.delete),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }

                            // Performs the real deletion once downloads are cancelled: it posts to
                            // the UI thread, cancels the notification whose id is
                            // bookId.hashCode(), and starts the delete task for this single book.
                            // It does nothing if the fragment is no longer attached.
                            final DownloadService.OnServiceDownloadCancelledListener listener = new DownloadService.OnServiceDownloadCancelledListener() {
                                @Override
                                public final void onCancel() {
                                    if (getActivity() != null && isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                NotificationManager nm = (NotificationManager) getActivity()
                                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                                nm.cancel(bookId.hashCode());
                                                new BookShelfDeleteTask(getActivity(), bookId, null, isDownloadList)
                                                        .executeOnExecutor(
                                                                AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        });
                                    }
                                }
                            };

                            // With no running service there is nothing to cancel, so the listener
                            // is called directly and deletion starts at once.
                            if (DownloadService.getInstance() != null) {

                                if (BookShelfMode.Series.equals(bookShelfMode)) {
                                    // インデックス単位でダウンロードキャンセル
                                    RealmResults<BookShelfData> bookShelfDataList = bookShelfIndexData.getBookShelfDataList().where()
                                            .equalTo("bookShelfIndexId", bookShelfData.getProductKey()).findAll();
                                    // copyFromRealm gives unmanaged copies, so the loop works on a
                                    // fixed snapshot of the series' books.
                                    List<BookShelfData> copiledBookShelfList = realm.copyFromRealm(bookShelfDataList);

                                    final DownloadService downloadService = DownloadService.getInstance();
                                    // An empty queue means nothing is pending: the book is deleted
                                    // right away, then the service and its worker are stopped.
                                    if (CollectionUtils.isEmpty(downloadService.items)) {
                                        listener.onCancel();
                                        downloadService.stopSelf();
                                        downloadService.cancelWorker();
                                        return;
                                    }
                                    // The listener is stored on the service before any finishItem
                                    // call below. It is detached again only if no completed item
                                    // is found.
                                    downloadService.cancelListener = listener;

                                    DownloadServiceItem downloadServiceItemCancelled = null;
                                    // Items below 100 are finished (cancelled) at once. Items at
                                    // 100 are flagged cancelled, and only the last of them is
                                    // kept. Example: volumes at 40, 100 and 100 are handled as
                                    // follows: the first is finished in the loop, the other two
                                    // are flagged, and the third is finished after the loop.
                                    for (BookShelfData bookShelfData : copiledBookShelfList) {
                                        DownloadServiceItem cancelledDownloadServiceItem = downloadService
                                                .findItem(bookShelfData.getId());
                                        if (cancelledDownloadServiceItem != null) {
                                            // 1冊以上DL終わっている場合...終わってるものを検出
                                            if (cancelledDownloadServiceItem.progress != 100) {
                                                // まだ終わってないものはキャンセル
                                                downloadService.finishItem(cancelledDownloadServiceItem);
                                            } else {
                                                // 終わっているものは削除対象
                                                cancelledDownloadServiceItem.cancelled = true;
                                                downloadServiceItemCancelled = cancelledDownloadServiceItem;
                                            }
                                        }
                                    }

                                    // Without a completed item nothing is left to hand back
                                    // through the service, so deletion is started here and the
                                    // service's listener is cleared.
                                    if (null != downloadServiceItemCancelled) {
                                        // 1冊以上DL終わっている場合
                                        downloadService.finishItem(downloadServiceItemCancelled);
                                    } else {
                                        // なにも無い場合
                                        listener.onCancel();
                                        downloadService.cancelListener = null;
                                    }
                                } else {
                                    // 1冊だけキャンセル
                                    DownloadService.getInstance().cancelItem(
                                            bookShelfData.getId(),
                                            true,
                                            listener);
                                }
                            } else {
                                listener.onCancel();
                            }

                        }
                    }).dialog;
            showCommonDialog(deleteDialog);
            return;
        }

        // シリーズ削除
        final String bookShelfIndexId = bookShelfData.getProductKey();
        int confirmMessageId = isDownloadList ? R.string.bookshelf_series_file_deletion_confirm : R.string.bookshelf_series_deletion_confirm;
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getActivity());
        resources.getString(R.string.confirmation);
        seriesDeleteDialog = alertDialogHelper.buildDialogWithCancel(
                resources.getString(confirmMessageId),
                resources.getString(R.string.delete),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (seriesDeleteDialog != null) {
                            seriesDeleteDialog.dismiss();
                        }

                        // Once cancellation ends, this listener re-queries the series on the UI
                        // thread, cancels one notification per book (id hash of each book id), and
                        // runs the task with a null bookId and the index id. It does nothing if
                        // the fragment is detached.
                        final DownloadService.OnServiceDownloadCancelledListener listener = new DownloadService.OnServiceDownloadCancelledListener() {
                            @Override
                            public final void onCancel() {
                                if (getActivity() != null && isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RealmResults<BookShelfData> bookShelfDataList =
                                                    bookShelfIndexData.getBookShelfDataList().where()
                                                            .equalTo("bookShelfIndexId", bookShelfData.getProductKey()).findAll();
                                            List<BookShelfData> copiedBookShelfDataList
                                                    = realm.copyFromRealm(bookShelfDataList);
                                            for (BookShelfData copiedBookShelfData : copiedBookShelfDataList) {
                                                NotificationManager nm
                                                        = (NotificationManager) getActivity()
                                                        .getSystemService(Context.NOTIFICATION_SERVICE);

                                                nm.cancel(copiedBookShelfData.getId().hashCode());
                                            }


                                            new BookShelfDeleteTask(getActivity(), null, bookShelfIndexId,
                                                    isDownloadList)
                                                    .executeOnExecutor(
                                                            AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                                }
                            }
                        };

                        // Same cancellation sequence as the single-book dialog: no service means
                        // immediate deletion. In Series mode every queued item of the series is
                        // cancelled or flagged; otherwise cancelItem handles the one book.
                        if (DownloadService.getInstance() != null) {

                            if (BookShelfMode.Series.equals(bookShelfMode)) {
                                // インデックス単位でダウンロードキャンセル
                                RealmResults<BookShelfData> bookShelfDataList = bookShelfIndexData.getBookShelfDataList().where()
                                        .equalTo("bookShelfIndexId", bookShelfData.getProductKey()).findAll();
                                List<BookShelfData> copiedBookShelfList = realm.copyFromRealm(bookShelfDataList);

                                final DownloadService downloadService = DownloadService.getInstance();
                                if (CollectionUtils.isEmpty(downloadService.items)) {
                                    listener.onCancel();
                                    downloadService.stopSelf();
                                    downloadService.cancelWorker();
                                    return;
                                }
                                downloadService.cancelListener = listener;

                                DownloadServiceItem downloadServiceItemCancelled = null;
                                for (BookShelfData bookShelfData : copiedBookShelfList) {
                                    DownloadServiceItem cancelledDownloadServiceItem = downloadService
                                            .findItem(bookShelfData.getId());
                                    if (cancelledDownloadServiceItem != null) {
                                        // 1冊以上DL終わっている場合...終わってるものを検出
                                        if (cancelledDownloadServiceItem.progress != 100) {
                                            // まだ終わってないものはキャンセル
                                            downloadService.finishItem(cancelledDownloadServiceItem);
                                        } else {
                                            // 終わっているものは削除対象
                                            cancelledDownloadServiceItem.cancelled = true;
                                            downloadServiceItemCancelled = cancelledDownloadServiceItem;
                                        }
                                    }
                                }

                                if (null != downloadServiceItemCancelled) {
                                    // 1冊以上DL終わっている場合
                                    downloadService.finishItem(downloadServiceItemCancelled);
                                } else {
                                    // なにも無い場合
                                    listener.onCancel();
                                    downloadService.cancelListener = null;
                                }
                            } else {
                                // 1冊だけキャンセル
                                DownloadService.getInstance().cancelItem(
                                        bookShelfData.getId(),
                                        true,
                                        listener);
                            }
                        } else {
                            listener.onCancel();
                        }
                    }
                }).dialog;
        showCommonDialog(seriesDeleteDialog);
    }

    /**
     * Both id fields may be set, but the callers here pass exactly one of them. onPreExecute shows
     * a spinner, doInBackground removes the data through BookShelfManager, and onPostExecute
     * refreshes or reports an error.
     */
    class BookShelfDeleteTask extends AsyncTask {

        private Context context;
        private String bookId;
        private String bookShelfIndexId;
        /**
         * True for the download list; it selects removeBookById over removeBook and is passed
         * inverted to removeBooksByIndex.
         */
        boolean deleteFile;

        public BookShelfDeleteTask(Context deleteContext, String bookIdToDelete,
                                   String bookShelfIndexIdToDelete, boolean deleteLocalFile) {

            context = deleteContext;
            bookId = bookIdToDelete;
            bookShelfIndexId = bookShelfIndexIdToDelete;
            deleteFile = deleteLocalFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If a progress dialog is already showing it is reused rather than stacked. A new one
            // is not cancelable, so it stays up until onPostExecute dismisses it.
            if (progressDialog == null || !progressDialog.isShowing()) {

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getActivity().getString(R.string.deleting));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);

                progressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            BookShelfManager bookShelfManager = BookShelfManager.getInstance();
            boolean bookIndexResult = false;
            boolean bookResult = false;
            // Both removals run if both ids are set. The returned result prefers the book result
            // whenever bookId is non-empty.
            if (!TextUtils.isEmpty(bookShelfIndexId)) {
                bookIndexResult = bookShelfManager.removeBooksByIndex(context, bookShelfIndexId, !deleteFile);
            }
            if (!TextUtils.isEmpty(bookId)) {
                if (deleteFile) {
                    bookResult = bookShelfManager.removeBookById(context, bookId, false, false);
                } else {
                    bookResult = bookShelfManager.removeBook(context, bookId);
                }
            }

            // Example: bookId null, bookShelfIndexId set, so the method returns bookIndexResult.
            // Both paths return a Boolean, which onPostExecute relies on when it casts.
            return !TextUtils.isEmpty(bookId) ? bookResult : bookIndexResult;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // This dismisses whatever dialog the shared progressDialog field holds at this moment.
            progressDialog.dismiss();
            if ((Boolean) o) {
                refreshList();
            } else {
                Utils.showDefaultError(getActivity());
            }
        }
    }

    private class DownloadServiceProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the fragment is detached or has no view, so refreshList
            // and the dialogs never run without one.
            if (getActivity() == null || getView() == null) {
                return;
            }

            if ("jp.quatenex.linemanga.DOWNLOAD_PROGRESS".equals(intent.getAction())) {
                Book book = (Book) intent.getSerializableExtra("BOOK");
                int progressPercent = intent.getIntExtra("PROGRESS", 0);

                long current = System.currentTimeMillis();
                // Throttle example: a write at 1000 ms is kept; 55% at 1200 ms is dropped; 100% at
                // 1250 ms is kept because completion always passes; 60% at 1600 ms is kept.
                if (current - lastProgressUpdateTime <= 300 && progressPercent != 100) {
                    return;
                }
                lastProgressUpdateTime = current;

                // Only books in the primary index list are updated; broadcasts for unknown ids are
                // ignored.
                BookShelfData bookShelfData = bookShelfIndexData.getBookShelfDataList().where()
                        .equalTo("id", book.getId()).findFirst();
                if (bookShelfData == null) {
                    return;
                }
                try {
                    // The percent is written through setLegacyCount inside a transaction, and any
                    // failure cancels that transaction.
                    realm.beginTransaction();
                    bookShelfData.setLegacyCount(progressPercent);
                    realm.commitTransaction();
                } catch (Exception e) {
                    if (realm != null) {
                        realm.cancelTransaction();
                    }
                }

            } else if ("jp.quatenex.linemanga.DOWNLOAD_TERM_EXPIRED".equals(intent.getAction())) {
                // The list refreshes before the null check, so it updates even when the broadcast
                // carries no book.
                refreshList();

                Book book = (Book) intent.getSerializableExtra("BOOK");
                if (book == null) {
                    return;
                }
                ViewerUtil.showFixedTermMessage(
                        getString(R.string.bookshelf_expiration_notice_per_book,
                                book.getDisplayName()), getChildFragmentManager());

            } else if ("jp.quatenex.linemanga.DOWNLOAD_DOT_BOOK".equals(intent.getAction())) {
                showStreamModeNotice();
            } else {
                // Success, start, fail and cancel actions only need the list redrawn.
                refreshList();
            }
        }
    }

    /**
     * p stays -1 when no service exists. The method returns true only when getProgress reports 100
     * or 1.
     */
    protected static boolean isDownloading(String bookId) {
        int p = -1;
        if (DownloadService.getInstance() != null) {
            p = DownloadService.getInstance().getProgress(bookId);
        }

        return p == 100 || p == 1;
    }

    /**
     * Flagged books are ignored. A book isDownloading reports as active is cancelled only when
     * doStop is set; any other book starts downloading through BookStore. The list is refreshed in
     * every case except the flagged one.
     */
    protected final void toggleDownload(BookShelfData bookShelfData, boolean doStop) {
        if (bookShelfData.getFlag()) {
            return;
        }

        String bookId = bookShelfData.getId();
        if (isDownloading(bookId)) {
            if (doStop) {
                DownloadService.getInstance().cancelItem(bookId, false, null);
                showDownloadStoppedDialog();
            }
        } else {
            bookStore.startDownload((BaseFragmentActivity) getActivity(), BookShelfData.toBook(bookShelfData));
        }
        refreshList();
    }

    /**
     * Same test as toggleDownload, but it leaves starting to the caller. An active book is
     * cancelled and false is returned; true means the caller should start the download.
     */
    protected final boolean shouldStartDownload(BookShelfData bookShelfData) {
        if (bookShelfData.getFlag()) {
            return false;
        }
        String bookId = bookShelfData.getId();
        if (isDownloading(bookId)) {
            DownloadService.getInstance().cancelItem(bookId, false, null);
            showDownloadStoppedDialog();
            return false;
        }
        return true;
    }

    /**
     * If the service is not bound yet, this binds it and calls itself again from the connection
     * callback, so the books are added once the service exists.
     */
    protected final void downloadBooks(final List<Book> books) {
        if (CollectionUtils.isEmpty(books)) {
            return;
        }

        if (DownloadService.getInstance() == null) {
            ((BaseFragmentActivity) getActivity()).bindDownloadService(new BaseFragmentActivity.DownloadServiceConnectedListener() {
                @Override
                public void onServiceConnected(DownloadService service) {
                    downloadBooks(books);
                }
            });
            return;
        }
        DownloadService.getInstance().addBooks(books);
    }

    /**
     * Suppressed in BookShelf mode. Only one instance is created, and it is not shown again while
     * it is already showing.
     */
    protected final void showDownloadStoppedDialog() {
        if (getFragmentMode() == FragmentMode.BookShelf) {
            return;
        }

        if (downloadStoppedDialog != null && downloadStoppedDialog.isDialogShowing()) {
            return;
        }
        if (downloadStoppedDialog == null) {
            downloadStoppedDialog = new AlertDialogHelper(getActivity()).createOkDialog(getString(R.string.download_stopped), null);
        }
        downloadStoppedDialog.show(getChildFragmentManager(), "CommonDialog");
    }

    /**
     * DownloadList selects the file-deletion wording and makes BookShelfDeleteTask delete local
     * files.
     */
    public enum FragmentMode {
        BookShelf,
        DownloadList
    }

    /**
     * Series makes deletion and download cancellation work on a whole index instead of one book.
     */
    public enum BookShelfMode {
        Series, Books, AllBooks
    }
}
