/*
 * Drives the store flow for a single book: checking whether it can be bought, buying it, and
 * fetching a preview sample. checkState answers locally when it can and otherwise runs
 * CheckStateTask, which checks the user, the region, the book and the coin balance on a worker
 * thread, then calls one OnCheckStateListener outcome. purchase commits the buy, fetches the
 * download link and adds the book to the shelf in the background, then reports through
 * OnPurchaseListener. downloadSample loads book detail and, for light novels, a sample file, then
 * hands it to OnSampleDownloadListener. setDefaultListeners installs dialog-based listeners that
 * need a LineMangaMainActivity context, and the listener calls loop back into purchase,
 * startDownload and showCommonDialog. The shared state is the context, the running check task, the
 * sample-busy flag and the open-viewer-after-purchase flag.
 */
package jp.quatenex.linemanga.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.CoinPurchaseActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.data.CommitResult;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.DialogManager;
import jp.quatenex.linemanga.android.dialog.DialogManagerItem;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.eventbus.StoreBookPurchaseSuccessEvent;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.CustomSpannableManager;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.OpenLineShopListener;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.FileDownloader;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.ViewerUtil;

public class BookStore {

    /**
     * Fragment tag of the dialog that DefaultSampleDownloadListener shows during a sample
     * download; it differs from the class-name tag of the spinner that downloadSample shows while
     * it loads detail.
     */
    public static final String SAMPLE_DOWNLOAD_DIALOG_TAG = "DownloadProgressDialog";
    private OnPurchaseListener mOnPurchaseListener;
    private OnCheckStateListener mOnCheckStateListener;
    private OnSampleDownloadListener mOnSampleDownloadListener;
    private Context mContext;
    /**
     * The last check task started; checkState reads its status to drop a new request while this
     * one is still RUNNING.
     */
    private CheckStateTask mCheckStateTask;
    /**
     * Set when downloadSample queues a run and cleared where that run ends (an error, the viewer
     * opened, an existing file, or the end, failure, exception or cancel of the download), so a
     * second call meanwhile returns false.
     */
    private boolean mSampleDownloading;
    /**
     * Read by DefaultPurchaseListener after a successful purchase: it decides whether the viewer
     * or bookshelf entry opens, and whether the sticker dialog is shown at once or queued.
     */
    private boolean mIsOpenViewerAfterPurchase;

    public void setOnCheckStateListener(OnCheckStateListener onCheckStateListener) {
        mOnCheckStateListener = onCheckStateListener;
    }

    public void setOnPurchaseListener(OnPurchaseListener onPurchaseListener) {
        mOnPurchaseListener = onPurchaseListener;
    }

    public void setOnSampleDownloadListener(OnSampleDownloadListener onSampleDownloadListener) {
        mOnSampleDownloadListener = onSampleDownloadListener;
    }

    /**
     * Only stores the context and clears the sample flag; no listener is set, so callers choose
     * setDefaultListeners or the individual setters before using the store.
     */
    public BookStore(Context context) {
        mContext = context;
        mSampleDownloading = false;
    }

    /**
     * The default listeners show dialogs through the main activity's fragment manager, so any
     * other context throws RuntimeException here, before any flow starts.
     */
    public void setDefaultListeners() {
        if (!(mContext instanceof LineMangaMainActivity)) {
            throw new RuntimeException("Cannot use default listener without LineMangaMainActivity's instance!");
        }

        LineMangaMainActivity mainActivity = (LineMangaMainActivity) mContext;
        setOnCheckStateListener(new DefaultCheckStateListener(mainActivity));
        setOnPurchaseListener(new DefaultPurchaseListener(mainActivity));
        setOnSampleDownloadListener(new DefaultSampleDownloadListener(mainActivity));
    }

    /**
     * onCheckStateStart fires before the local checks, so the listener always sees a start even
     * when a local check ends the flow. A book already on the local shelf goes to onAlreadyHave
     * and a periodic book goes to onPeriodicBook, both without network access. Only other books
     * start CheckStateTask with book.id, and that task's onPostExecute picks the final callback.
     */
    public void checkState(final Book book) {
        DebugLog.trace();
        // While a check is running, a new call does nothing, with no start callback. A double tap
        // therefore neither shows a second spinner nor starts parallel requests.
        if (mCheckStateTask != null && mCheckStateTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        if (mOnCheckStateListener != null) {
            mOnCheckStateListener.onCheckStateStart(book);
        }

        // check user already bought a product.
        BookShelfManager manager = BookShelfManager.getInstance();
        // Ownership here is decided by book_unique_id against the local shelf, not by the server's
        // purchase state.
        if (manager.hasBookUniqueId(mContext, book.book_unique_id)) {
            if (mOnCheckStateListener != null) {
                mOnCheckStateListener.onAlreadyHave(book);
            }
            return;
        }

        if (book.is_periodic == true) {
            if (mOnCheckStateListener != null) {
                mOnCheckStateListener.onPeriodicBook(book);
            }
            return;
        }

        // 非同期処理スタート
        mCheckStateTask = new CheckStateTask();
        // The thread pool executor lets the check run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        mCheckStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book.id);
    }

    /**
     * The worker thread commits the purchase and, on success, also fetches the download link and
     * writes the book to the shelf, so the shelf already holds the book when onPurchaseSuccess
     * runs. onPostExecute checks for an exception first, then result.isSuccess(), and otherwise
     * reports a failure.
     */
    public void purchase(final Book book) {
        if (mOnPurchaseListener != null) {
            mOnPurchaseListener.onPurchaseStart(book);
        }

        new AsyncTask<Void, Void, CommitResult>() {
            private Exception mException;

            @Override
            protected CommitResult doInBackground(Void... params) {
                CommitResult result = null;

                try {
                    result = new API(mContext).commitToBuy(book);
                    if (result.isSuccess()) {
                        // The returned link is discarded. getDownloadLink catches its own errors,
                        // so a failed link fetch does not turn a committed purchase into an
                        // exception; in old-shelf mode this call also stores the licence key.
                        getDownloadLink(book.id);

                        BookShelfManager.getInstance().addBook(mContext, book);
                    }
                } catch (Exception e) {
                    // Any exception thrown after a successful commit, for example from addBook, is
                    // still reported through onPurchaseException.
                    mException = e;
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(CommitResult result) {
                // With no listener the outcome is dropped, but the shelf write above has already
                // happened.
                if (mOnPurchaseListener == null) {
                    return;
                }
                // The exception is checked first because result stays null when commitToBuy itself
                // threw.
                if (mException != null) {
                    mOnPurchaseListener.onPurchaseException(mException);
                } else if (result.isSuccess()) {
                    mOnPurchaseListener.onPurchaseSuccess(book, result);
                } else {
                    mOnPurchaseListener.onPurchaseFailure(book, result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The shelf mode picks the endpoint: old mode uses the call that also stores a licence key,
     * new mode only fetches the link. Any exception becomes a null return, and it is printed only
     * when debug is enabled.
     */
    private DownloadLink getDownloadLink(String book_id) {
        DownloadLink result = null;
        try {
            if (PrefUtils.getInstance(mContext).isOldBookShelfMode()) {
                result = new API(mContext).getDownloadLinkAndStoreLicenceKey(book_id);
            } else {
                result = new API(mContext).getDownloadLink(book_id);
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns false and does nothing while a run is in progress; returns true once a run is
     * queued. The worker fetches book and product detail and, for light novels only, the sample's
     * download link and target file. onPostExecute then opens the normal viewer, hands an existing
     * file to the listener, or starts a FileDownloader whose callbacks forward to the sample
     * listener. The light-novel path calls the sample listener directly, so one must be set before
     * calling this.
     */
    public boolean downloadSample(Book book) {
        if (mSampleDownloading) {
            return false;
        }
        // Set before the task is queued, so a repeat call from the same thread is rejected
        // straight away.
        mSampleDownloading = true;

        final String bookId = book.id;
        new AsyncTask<Void, Void, SampleFileResult>() {
            private Exception mException;
            private LineMangaMainActivity mMainActivity;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // onPreExecute runs on the calling thread inside executeOnExecutor, so a wrong
                // context throws out of downloadSample itself.
                if (!(mContext instanceof LineMangaMainActivity)) {
                    throw new RuntimeException("You should pass LineMangaMainActivity's instance!");
                }

                mMainActivity = (LineMangaMainActivity) mContext;
                SimpleProgressDialogFragment progressDialogFragment = SimpleProgressDialogFragment.newInstance();
                // The spinner is shown under its class name, and onPostExecute finds it again by
                // that same tag.
                progressDialogFragment.show(mMainActivity.getSupportFragmentManager(),
                                            SimpleProgressDialogFragment.class.getName());
            }

            @Override
            protected SampleFileResult doInBackground(Void... params) {
                SampleFileResult result = new SampleFileResult();

                try {
                    API api = new API(mContext);

                    // Book and product come from one detail call; the product may be null and is
                    // only used to refine the reading direction later.
                    API.BookProductData productData = api.getBookDetailV2(bookId, false, true);
                    result.book = productData.getBook();
                    result.product = productData.getProduct();

                    // ライトノベルの場合はサンプル版のダウンロードまで必要
                    if (result.book.is_light_novel) {
                        // DLリンクの取得
                        DownloadLink downloadLink = result.downloadLink = api.getDownloadLink(result.book.sampleBookId);
                        if (result.hasDownloadLink()) {
                            // 保存先のローカルファイルを作成
                            result.sampleFile = new File(FileUtils.getSamplesDir(mContext), downloadLink.getLocalName());

                            // samplesフォルダの中身を整理
                            cleanSampleFileDirectory(result.sampleFile);
                        }
                    }
                } catch (Exception e) {
                    // An exception at any step leaves the later fields null. onPostExecute reports
                    // it only when no book was obtained; a book without a link or file instead
                    // falls into the later branches.
                    mException = e;
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(final SampleFileResult result) {
                SimpleProgressDialogFragment progressDialogFragment = (SimpleProgressDialogFragment) mMainActivity
                        .getSupportFragmentManager()
                        .findFragmentByTag(SimpleProgressDialogFragment.class.getName());
                // When the spinner can no longer be found by its tag, the result is dropped
                // silently and only the busy flag is cleared.
                if (progressDialogFragment == null) {
                    mSampleDownloading = false;
                    return;
                }
                // dismissAllowingStateLoss lets the dismissal go through even after the activity
                // has saved its state.
                progressDialogFragment.dismissAllowingStateLoss();

                // Without a book, the caught exception is shown if there is one; otherwise a
                // generic cannot-start toast is shown.
                if (!result.hasBook()) {
                    if (mException != null) {
                        Utils.showError(mContext, mException);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.error_cannot_start_download), Toast.LENGTH_SHORT).show();
                    }
                    mSampleDownloading = false;
                    return;
                }

                final Book book = result.book;
                // The reading direction and whether it can change are copied from the product;
                // without a product the book keeps the values from the detail response.
                if (result.hasProduct()) {
                    book.setWayOfRead(result.product.wayOfRead);
                    book.setEnableChangeWayOfRead(result.product.enableChangeWayOfRead);
                }

                // Other books need no file, so the book viewer opens directly and none of the
                // sample listener callbacks fire.
                if (!book.is_light_novel) {
                    ViewerUtil.openBookViewer(mContext, book);
                    mSampleDownloading = false;
                    return;
                }

                // A light novel whose link is missing or has an empty URL gets the default error.
                if (!result.hasDownloadLink()) {
                    Utils.showDefaultError(mContext);
                    mSampleDownloading = false;
                    return;
                }

                // A file already at the target path skips the network entirely. The flag is
                // cleared before the callback so the listener can start another sample right away.
                if (result.hasSampleFile()) {
                    mSampleDownloading = false;
                    mOnSampleDownloadListener.onSampleDownloadSuccess(book, result.sampleFile);
                } else {
                    // サンプル版DLダイアログ始動
                    FileDownloader task = new FileDownloader(mContext, result.downloadLink.downloadLink, result.sampleFile,
                            new FileDownloader.DownloadListener() {
                                @Override
                                public void onDownloadStart(FileDownloader task) {
                                    mOnSampleDownloadListener.onSampleDownloadStart(result.book, task);
                                }

                                @Override
                                public void onDownloadProgress(FileDownloader task, long length, long total) {
                                    // The percentage is computed in float: 512 of 2048 bytes gives
                                    // 25. A total of 0 does not throw; the cast turns the
                                    // resulting infinity into Integer.MAX_VALUE and 0/0 (NaN) into
                                    // 0.
                                    mOnSampleDownloadListener.onSampleDownloadProgress(result.book, task, (int) (length * 100F / total));
                                }

                                @Override
                                public void onDownloadSuccess(FileDownloader task) {
                                    mSampleDownloading = false;
                                    // The downloaded sample's id is recorded under
                                    // "BROWSED_BOOK_ID"; commit writes synchronously before the
                                    // listener opens the viewer.
                                    PrefUtils pref = PrefUtils.getInstance(mContext);
                                    String bookId = result.book.id;
                                    SharedPreferences.Editor editor = pref.preferences.edit();
                                    editor.putString("BROWSED_BOOK_ID", bookId);
                                    editor.commit();

                                    mOnSampleDownloadListener.onSampleDownloadSuccess(result.book, task.targetFile);
                                }

                                @Override
                                public void onDownloadFailure(FileDownloader task, Exception e) {
                                    mSampleDownloading = false;
                                    mOnSampleDownloadListener.onSampleDownloadFailure(result.book, task.targetFile);
                                }

                                @Override
                                public void onDownloadException(FileDownloader task, Exception e) {
                                    mSampleDownloading = false;
                                    mOnSampleDownloadListener.onSampleDownloadException(e);
                                }

                                @Override
                                public void onDownloadCancel(FileDownloader task) {
                                    mSampleDownloading = false;
                                    mOnSampleDownloadListener.onSampleDownloadCancel(result.book);
                                }
                            });
                    task.startInBackground(-1, -1, 5);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Carries worker results to the UI thread. The fields are filled in the order book, product,
     * link, file, so a failure partway leaves the rest null, and the has* tests pick the
     * onPostExecute branch.
     */
    class SampleFileResult {
        public Book book;
        public Product product;
        public DownloadLink downloadLink;
        public File sampleFile;

        private SampleFileResult() {}

        /**
         * A link object whose URL is empty counts as no link.
         */
        public boolean hasDownloadLink() {
            return downloadLink != null && !TextUtils.isEmpty(downloadLink.downloadLink);
        }

        public boolean isSampleFileNull() {
            return sampleFile == null;
        }

        /**
         * True only when a path was chosen and a file exists there; the ".TMP" partial file has a
         * different name and does not count.
         */
        public boolean hasSampleFile() {
            return !isSampleFileNull() && sampleFile.exists();
        }

        public boolean hasBook() {
            return book != null;
        }

        public boolean hasProduct() {
            return product != null;
        }
    }

    /**
     * Only legacy shelf entries are queued in DownloadService. Nothing happens for a null activity
     * or book, an empty id, an id missing from the shelf, or a non-legacy entry. A running service
     * gets the book at once; otherwise the activity binds first and adds it in the connect
     * callback. Both paths check hasItem, so a book already queued is not added twice.
     */
    public void startDownload(final BaseFragmentActivity activity, final Book book) {
        DebugLog.trace();
        if (activity == null || book == null || TextUtils.isEmpty(book.id)) {
            return;
        }

        BookShelfData shelfData = BookShelfManager.getInstance().getShelfDataById(mContext, book.id);
        // The legacy flag is read from the stored shelf entry, not from the Book passed in.
        if (shelfData == null || shelfData.getLegacyFlag() == false) {
            return;
        }

        if (ServiceUtil.isServiceRunning(activity)) {
            if (DownloadService.getInstance().hasItem(book.id)) {
                return;
            }
            DownloadService.getInstance().addBook(book);
        } else {
            // Binding is asynchronous, so the book is added only later, when the service connects.
            activity.bindDownloadService(new BaseFragmentActivity.DownloadServiceConnectedListener() {
                @Override
                public void onServiceConnected(DownloadService service) {
                    if (DownloadService.getInstance().hasItem(book.id)) {
                        return;
                    }
                    DownloadService.getInstance().addBook(book);
                }
            });
        }
    }

    public void setIsOpenViewerAfterPurchase(boolean isOpenViewerAfterPurchase) {
        mIsOpenViewerAfterPurchase = isOpenViewerAfterPurchase;
    }

    /**
     * In old-shelf mode the general bookshelf screen opens; in new mode the specific shelf entry
     * for book_unique_id opens, and nothing happens when no entry exists.
     */
    private void openViewerOrGotoBookshelf(LineMangaMainActivity activity, Book book) {
        if (PrefUtils.getInstance(mContext).isOldBookShelfMode()) {
            activity.openBookshelf();
        } else {
            final BookShelfData bookShelfData =
                    BookShelfManager.getInstance().getShelfDataByBookUniqueId(mContext, book.book_unique_id);
            if (bookShelfData != null) {
                activity.openBookShelfData(bookShelfData);
            }
        }
    }

    /**
     * Deletes everything in the samples directory except the target and its ".TMP" file, so at
     * most one sample and its partial download stay on disk. For a target named s1, the entries s1
     * and s1.TMP are kept, while s2 and any subdirectory are deleted recursively.
     */
    private void cleanSampleFileDirectory(File sampleFile) {
        DebugLog.log("file name:%s ", sampleFile.getName());

        File dir = FileUtils.getSamplesDir(mContext);
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing, is not a directory, or cannot be
        // read; nothing is deleted then.
        if (files == null) {
            return;
        }

        // サンプル本のテンポラリファイルのパスを抽出
        File sampleFileTmp = new File(sampleFile.toString() + ".TMP");

        for (int fc = 0; fc < files.length; fc++) {
            if (!files[fc].getName().equals(sampleFile.getName())
                    && !files[fc].getName().equals(sampleFileTmp.getName())) {
                FileUtils.deleteRecursively(files[fc]);
            }
        }
    }

    /**
     * Nothing is shown while the activity is finishing. Only a LineMangaMainActivity context shows
     * the dialog: it is stored in the activity's commonDialog field and shown under the tag
     * "CommonDialog". Any other context shows nothing.
     */
    private void showCommonDialog(CommonDialog commonDialog) {
        if (mContext instanceof Activity) {

            if (((Activity) mContext).isFinishing()) {
                return;
            }
        }

        if (mContext instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) mContext).commonDialog = commonDialog;
            commonDialog.show(((LineMangaMainActivity) mContext).getSupportFragmentManager(), "CommonDialog");
        }

    }

    /**
     * Callbacks for checkState: onCheckStateStart comes first, then normally one outcome. The
     * region callbacks and onNotDistributeBook come only from the server check; onAlreadyHave and
     * onPeriodicBook can also come from the local checks.
     */
    public interface OnCheckStateListener {
        void onCheckStateStart(Book book);

        void onCheckStateSuccess(Book book, CoinData coin);

        void onCheckStateException(Exception e);

        void onPassedFixedTerm(Book book);

        void onAlreadyHave(Book book);

        void onAlreadyPurchased(Book book);

        void onNotDistributeBook(Book book);

        void onNotEnoughCoin(Book book, CoinData coin);

        void onPeriodicBook(Book book);

        void onLineMangaNoServiceRegion();

        void onLineRegionChange();
    }

    /**
     * onPurchaseStart fires on the calling thread before the worker runs; afterwards one of
     * success, failure or exception follows, provided a listener is still set.
     */
    public interface OnPurchaseListener {
        void onPurchaseStart(Book book);

        void onPurchaseSuccess(Book book, CommitResult commitResult);

        void onPurchaseFailure(Book book, CommitResult commitResult);

        void onPurchaseException(Exception e);
    }

    /**
     * Used for light novels only. onSampleDownloadStart and onSampleDownloadProgress fire only
     * when a download actually starts; a file already on disk produces just
     * onSampleDownloadSuccess.
     */
    public interface OnSampleDownloadListener {
        void onSampleDownloadStart(Book book, FileDownloader task);

        void onSampleDownloadProgress(Book book, FileDownloader task, int progress);

        void onSampleDownloadSuccess(Book book, File file);

        void onSampleDownloadFailure(Book book, File file);

        void onSampleDownloadException(Exception e);

        void onSampleDownloadCancel(Book book);

    }

    /**
     * When exception is set, the other fields may be incomplete. regionInfo is filled before book,
     * and coin only for a book that can still be bought.
     */
    static class CheckStateResult {
        Book book;
        CoinData coin;
        RegionInfo regionInfo;
        Exception exception;
    }

    /**
     * Four stages run in order: verify the user token, refresh config and update the region, fetch
     * book detail, fetch the coin balance. An exception in any stage stops the task with that
     * exception. The region stage stops early when the region changed or is not serviced, and the
     * detail stage stops early when the book cannot be bought, so coins are fetched only for a
     * purchasable book.
     */
    class CheckStateTask extends AsyncTask<String, Void, CheckStateResult> {
        @Override
        protected CheckStateResult doInBackground(String... params) {
            final String book_id = params[0];
            final CheckStateResult result = new CheckStateResult();
            final API api = new API(mContext);

            try {
                // A false result becomes AuthException, so an invalid token reaches
                // onCheckStateException just like a network error.
                if (!api.verifyUser()) {
                    //invalid token
                    throw new AuthException();
                }
            } catch (Exception e) {
                result.exception = e;
                return result;
            }
            // Config is refreshed only after the user check passed and before the region lookup.
            AppConfig.refresh();
            try {
                RegionInfo info = api.updateRegion();
                DebugLog.log(
                        "regionCode:%s isServicingRegion:%b isChangeRegion:%b",
                        info.getRegionCode(),
                        info.isServicingRegion(),
                        info.isChangeRegion());
                result.regionInfo = info;
                // This returns without a book; onPostExecute checks regionInfo before it reads
                // book, so the missing book is never read here.
                if (info.isChangeRegion() || !info.isServicingRegion()) {
                    return result;
                }
            } catch (Exception e) {
                result.exception = e;
                return result;
            }
            try {

                API.BookProductData bookProductData = api.getBookDetailV2(book_id, false, false);
                Book book = bookProductData.getBook();
                jp.quatenex.linemanga.android.data.Product product = bookProductData.getProduct();
                // Reading direction comes from the product when there is one; otherwise the book
                // keeps its own values.
                if (product != null) {
                    book.wayOfRead = product.wayOfRead;
                    book.enableChangeWayOfRead = product.enableChangeWayOfRead;
                }
                result.book = book;

                // If book was purchased or distribution ended,
                // we don't need to process account_coin
                if (book.finOfPurchase || book.isPassedFixedTerm
                        || !book.hasDistributed() // distribution end
                        || book.is_periodic // periodic issue
                        || !book.distribution_region) { // does not distributed in the region
                    return result;
                }
            } catch (Exception e) {
                result.exception = e;
                return result;
            }

            // get coin
            try {
                result.coin = api.getCoinData();
            } catch (Exception e) {
                // A coin failure is reported as an exception even though book is already set,
                // because onPostExecute checks the exception first.
                result.exception = e;
            }

            return result;
        }

        /**
         * The priority is: exception, unserviced region, region change, book state, then coins.
         * The order matters: an expired book that was already bought reports onPassedFixedTerm,
         * not onAlreadyHave.
         */
        @Override
        protected void onPostExecute(CheckStateResult result) {
            if (mOnCheckStateListener == null) {
                return;
            }
            if (result.exception != null) {
                mOnCheckStateListener.onCheckStateException(result.exception);
            } else {
                RegionInfo regionInfo = result.regionInfo;
                if (regionInfo != null) {
                    // The unserviced check comes first, so when a region is both unserviced and
                    // changed, onLineMangaNoServiceRegion wins.
                    if (!regionInfo.isServicingRegion()) {
                        mOnCheckStateListener.onLineMangaNoServiceRegion();
                        return;
                    }
                    if (regionInfo.isChangeRegion()) {
                        mOnCheckStateListener.onLineRegionChange();
                        return;
                    }
                }
                Book book = result.book;
                if (book.finOfPurchase) {
                    // 購入済みの場合

                    // 書籍に有効期限切れの場合には案内を出す
                    if (book.isPassedFixedTerm) {
                        mOnCheckStateListener.onPassedFixedTerm(book);
                        return;
                    }

                    // The server says the book is bought; the local shelf then decides between
                    // opening the owned entry and reporting a purchase not yet on this device.
                    if (BookShelfManager.getInstance().hasBookUniqueId(mContext, book.book_unique_id)) {
                        mOnCheckStateListener.onAlreadyHave(book);
                    } else {
                        mOnCheckStateListener.onAlreadyPurchased(book);
                    }
                } else if (book.isPassedFixedTerm) {
                    // 書籍に有効期限切れの場合には案内を出す
                    mOnCheckStateListener.onPassedFixedTerm(book);
                    return;
                } else if (!book.hasDistributed()) {
                    // 配信が終了されたことをユーザに案内する
                    mOnCheckStateListener.onNotDistributeBook(book);
                } else if (book.is_periodic) {
                    // すでに定期配信している場合
                    mOnCheckStateListener.onPeriodicBook(book);
                } else if (!book.distribution_region) {
                    // 地域に配信されていない場合
                    mOnCheckStateListener.onLineMangaNoServiceRegion();
                } else {
                    CoinData coin = result.coin;
                    // The comparison is strict: a price of 300 with 300 coins goes to success,
                    // while 301 goes to onNotEnoughCoin.
                    if (book.sellingPrice > coin.getTotalCoin()) {
                        // 保有コインが足りない
                        mOnCheckStateListener.onNotEnoughCoin(book, coin);
                    } else {
                        mOnCheckStateListener.onCheckStateSuccess(book, coin);
                    }
                }
            }
        }
    }

    /**
     * A message-only spinner is built once in the constructor and shown on start; each outcome
     * callback dismisses it before showing its own result UI. The confirm and not-enough dialogs
     * are kept in fields so their button listeners dismiss the instance they belong to.
     */
    class DefaultCheckStateListener implements OnCheckStateListener {
        private LineMangaMainActivity mMainActivity;
        private CommonDialog mNotEnoughCoinDialog;
        private CommonDialog mPurchaseConfirmDialog;
        private CommonDialog mProgressDialogFragment;
        private AlertDialogHelper mAlertDialogHelper;

        public DefaultCheckStateListener(LineMangaMainActivity mainActivity) {
            mMainActivity = mainActivity;
            mAlertDialogHelper = new AlertDialogHelper(mainActivity);
            // The spinner has no buttons and is reused for every check, being shown and dismissed
            // once per checkState call.
            mProgressDialogFragment = new CommonDialog.DialogBuilder(mainActivity)
                    .hideButtons()
                    .setMessageOnlyText(mMainActivity.getString(R.string.loading_infomation))
                    .setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }).dialog;
        }

        @Override
        public void onCheckStateStart(Book book) {
            DebugLog.trace();
            // The spinner is shown under the listener's class name as its tag.
            mProgressDialogFragment.show(mMainActivity.getSupportFragmentManager(), getClass().getName());
        }

        @Override
        public void onAlreadyHave(Book book) {
            DebugLog.trace();
            mProgressDialogFragment.dismiss();

            // The entry is looked up by book_unique_id. If none is found, getShelfDataByUniqueId
            // is tried with the same value, and a record it finds is added with addShelfData
            // before opening. When neither lookup finds anything, nothing opens.
            BookShelfData bookShelfData =
                    BookShelfManager.getInstance().getShelfDataByBookUniqueId(mContext, book.book_unique_id);
            if (bookShelfData == null) {
                bookShelfData = BookShelfManager.getInstance().getShelfDataByUniqueId(mContext, book.book_unique_id);
                if (bookShelfData != null) {
                    BookShelfManager.getInstance().addShelfData(mContext, bookShelfData);
                }
            }
            if (bookShelfData != null) {
                mMainActivity.openBookShelfData(bookShelfData);
            }
        }

        @Override
        public void onAlreadyPurchased(Book book) {
            DebugLog.trace();
            mProgressDialogFragment.dismiss();
            // Book info is shown first. In new-shelf mode the matching shelf entry then opens if
            // it exists; otherwise, and always in old mode, the general bookshelf opens.
            mMainActivity.showBookInfo(book);

            if (!PrefUtils.getInstance(mContext).isOldBookShelfMode()) {

                final BookShelfData bookShelfData =
                        BookShelfManager.getInstance().getShelfDataByBookUniqueId(mContext, book.book_unique_id);
                if (bookShelfData != null) {
                    mMainActivity.openBookShelfData(bookShelfData);
                    return;
                }
            }
            mMainActivity.openBookshelf();
        }

        @Override
        public void onPassedFixedTerm(Book book) {
            DebugLog.trace();
            mProgressDialogFragment.dismiss();

            // The expiry message is formatted with the book's display name and has only an OK
            // button.
            CommonDialog dialog = mAlertDialogHelper.createOkDialog(
                    mContext.getString(R.string.fixed_term_passed, book.getDisplayName()), null);
            showCommonDialog(dialog);
        }

        @Override
        public void onNotDistributeBook(Book book) {
            DebugLog.trace();
            mProgressDialogFragment.dismiss();

            CommonDialog dialog = mAlertDialogHelper.createOkDialog(
                    mContext.getString(R.string.no_distribution), null);
            showCommonDialog(dialog);
        }

        @Override
        public void onNotEnoughCoin(final Book book, final CoinData coin) {
            DebugLog.trace();
            mProgressDialogFragment.dismiss();

            // The helper's not-enough-coin dialog is used when the app's vpnActive flag is set and
            // the shortfall is at most 100. For example, price 300 with 250 coins gives a
            // shortfall of 50 and the helper dialog; price 400 with 250 coins gives 150 and the
            // full dialog below with a charge button.
            if (LineManga.getInstance().vpnActive
                    && book.getSellingPrice() - coin.getTotalCoin() <= 100) {
                mAlertDialogHelper.showNotEnoughCoinDialog(coin, mMainActivity);
            } else {
                AlertDialogHelper alertDialogHelper = mAlertDialogHelper;
                Context context = mContext;

                // The charge button dismisses the stored dialog and then opens
                // CoinPurchaseActivity.
                View.OnClickListener charge = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mNotEnoughCoinDialog != null) {
                            mNotEnoughCoinDialog.dismiss();
                        }

                        final Intent intent = new Intent(mMainActivity, CoinPurchaseActivity.class);
                        mMainActivity.startActivity(intent);
                    }
                };

                View.OnClickListener cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNotEnoughCoinDialog != null) {
                            mNotEnoughCoinDialog.dismiss();
                        }
                    }
                };

                // Cancelling with back or a touch outside also dismisses the stored dialog.
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mNotEnoughCoinDialog != null) {
                            mNotEnoughCoinDialog.dismiss();
                        }
                    }
                };

                CustomSpannableManager csm = new CustomSpannableManager();
                csm.appendText(alertDialogHelper.getString(R.string.no_enough_cash_1));
                // The second line shows the formatted current coin total in the greyish colour.
                csm.appendColoredText(alertDialogHelper.getFormattedString(R.string.no_enough_cash_2, Utils.formatNumber(coin.getTotalCoin())), context.getResources().getColor(R.color.greyish));

                CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(context);
                dialogBuilder.setMessageSpanned(csm.text)
                        .setCancelText(alertDialogHelper.getString(R.string.lm_cancel)).setCancelListener(cancelListener)
                        .setOkText(alertDialogHelper.getString(R.string.charge)).setOkListener(charge)
                        .setCancelCallback(cancelCallback);
                // The dialog is stored before it is shown, because the three listeners above read
                // the field when clicked.
                mNotEnoughCoinDialog = dialogBuilder.dialog;
                showCommonDialog(mNotEnoughCoinDialog);

            }
        }

        @Override
        public void onCheckStateSuccess(final Book book, CoinData coin) {
            DebugLog.trace();
            mProgressDialogFragment.dismiss();

            AlertDialogHelper alertDialogHelper = mAlertDialogHelper;
            // OK calls purchase(book) on this same BookStore and then dismisses the dialog, so the
            // purchase outcome goes to whichever purchase listener is set.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(book);
                    if (mPurchaseConfirmDialog != null) {
                        mPurchaseConfirmDialog.dismiss();
                    }
                }
            };

            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPurchaseConfirmDialog != null) {
                        mPurchaseConfirmDialog.dismiss();
                    }
                }
            };

            CustomSpannableManager csm = new CustomSpannableManager();
            Context context = alertDialogHelper.context;
            int greyColor = context.getResources().getColor(R.color.greyish);
            String okString = "";

            // A price above 0 shows the price, the download-limit date when there is one, and the
            // current coin total, with a purchase button. A price of 0 or less shows an
            // add-to-bookshelf question with a yes button instead.
            if (book.sellingPrice > 0) {
                csm.appendText(alertDialogHelper.getFormattedString(R.string.purchase_book_confirm, book.getDisplayName(), Utils.formatNumber(book.sellingPrice)));
                if (book.getDownloadLimitDate() != null) {
                    csm.appendColoredText(alertDialogHelper.getFormattedString(R.string.purchase_book_confirm_limit, DateFormatUtils.formatYmd(context, book.getDownloadLimitDate())), greyColor);
                }
                csm.appendColoredText(alertDialogHelper.getFormattedString(R.string.purchase_book_confirm_coin, Utils.formatNumber(coin.getTotalCoin())), greyColor);

                okString = alertDialogHelper.getString(R.string.purchase_ok);

            } else {
                csm.appendText(alertDialogHelper.getFormattedString(R.string.added_free_book_to_bookshelf_confirm, book.getDisplayName()));
                okString = alertDialogHelper.getString(R.string.lm_yes);
            }
            mPurchaseConfirmDialog = new CommonDialog.DialogBuilder(alertDialogHelper.context)
                    .setMessageSpanned(csm.text)
                    .setOkText(okString).setCancelText(alertDialogHelper.getString(R.string.lm_cancel))
                    .setCancelListener(cancelListener).setOkListener(listener).dialog;

            showCommonDialog(mPurchaseConfirmDialog);
        }

        @Override
        public void onCheckStateException(Exception e) {
            DebugLog.trace();
            mProgressDialogFragment.dismiss();
            // An InvalidResponseException with an error code other than -1 shows a toast
            // containing that code; a code of -1, or any other exception type, goes to
            // Utils.showError.
            if (e instanceof InvalidResponseException) {

                final InvalidResponseException apie = (InvalidResponseException) e;
                if (apie.errorCode != -1) {
                    final String message = String.valueOf(apie.errorCode);
                    Toast.makeText(mMainActivity, mContext.getString(R.string.error_purchase_failed_with_error_code, message), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Utils.showError(mMainActivity, e);
        }

        @Override
        public void onPeriodicBook(Book book) {
            mProgressDialogFragment.dismiss();
            Utils.showDefaultError(mMainActivity);
            // Config is refreshed after the error is shown.
            AppConfig.refresh();
        }

        @Override
        public void onLineMangaNoServiceRegion() {
            mProgressDialogFragment.dismiss();
            // Exceptions while building or showing this dialog are swallowed and printed only in
            // debug builds.
            try {
                // サービス地域ではない場合
                AlertDialogFragment.Builder dialogBuilder = new AlertDialogFragment.Builder(mMainActivity);
                dialogBuilder.setMessage(R.string.error_no_service_region);
                dialogBuilder.setPositiveButton(android.R.string.ok);
                AlertDialogFragment dialog = dialogBuilder.build();
                dialog.show(mMainActivity.getSupportFragmentManager(), "dialog_tag_no_service_region_message");
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLineRegionChange() {
            mProgressDialogFragment.dismiss();
            // The region-change flow starts with an intent that the activity itself builds.
            final Intent intent = LineMangaMainActivity.createRegionChangeIntent(mMainActivity);
            mMainActivity.startActivity(intent);
        }

    }

    /**
     * The spinner is shown on start. On success it is dismissed, a legacy download may be queued,
     * and after a 500 ms delay the success event is posted and either the mission-sticker dialog
     * or the viewer follows. On failure the error code is mapped to a message.
     */
    class DefaultPurchaseListener implements OnPurchaseListener {
        private LineMangaMainActivity mMainActivity;
        private CommonDialog mProgressDialogFragment;
        private AlertDialogHelper mAlertDialogHelper;
        CommonDialog mMissionStickerAlert;

        public DefaultPurchaseListener(LineMangaMainActivity mainActivity) {
            mMainActivity = mainActivity;
            mAlertDialogHelper = new AlertDialogHelper(mainActivity);

            mProgressDialogFragment = new CommonDialog.DialogBuilder(mainActivity)
                    .hideButtons().setMessageOnlyText(mMainActivity.getString(R.string.processing))
                    .dialog;
        }

        @Override
        public void onPurchaseStart(Book book) {
            DebugLog.trace();
            // Shown with a null tag; the later dismissals use the held reference instead of a tag
            // lookup.
            mProgressDialogFragment.show(mMainActivity.getSupportFragmentManager(), null);
        }

        @Override
        public void onPurchaseSuccess(final Book book, final CommitResult result) {
            // The isAdded check, plus allowing state loss, lets the spinner be dismissed even if
            // it never attached or the activity already saved its state.
            if (mProgressDialogFragment != null && mProgressDialogFragment.isAdded()) {
                mProgressDialogFragment.dismissAllowingStateLoss();
            }

            // 自動ダウンロードを始動
            if (PrefUtils.getInstance(mMainActivity).isOldBookShelfMode()) {
                startDownload(mMainActivity, book);
            }
            // The Handler is bound to the thread of onPostExecute, the main thread; since that is
            // the UI thread, runOnUiThread inside runs its block immediately.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (book != null) {
                                // The success event is posted for any non-null book; only paid
                                // books, with a price above 0, also refresh AppConfig.
                                EventBus.getDefault().post(new StoreBookPurchaseSuccessEvent(book.id));

                                try {
                                    if (book.sellingPrice > 0) {
                                        AppConfig.refresh();
                                    }
                                } catch (Exception e) {
                                    if (AppConfig.debugEnabled) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The current fragment is refreshed, and only the first entry of
                            // mCommitResultMissionStickers is used.
                            if (result.hasMissionSticker()) {
                                mMainActivity.refreshCurrentFragment();
                                final CommitResult.CommitResultMissionSticker missionSticker = result.mCommitResultMissionStickers.get(0);

                                View.OnClickListener cancelListener = null;

                                // Only when the viewer should open after purchase does the close
                                // button get a listener: it opens the viewer or shelf entry and
                                // then dismisses the dialog. Otherwise a null listener is passed.
                                if (mIsOpenViewerAfterPurchase) {
                                    cancelListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openViewerOrGotoBookshelf(mMainActivity, book);
                                            if (mMissionStickerAlert != null) {
                                                mMissionStickerAlert.dismiss();
                                            }
                                        }
                                    };
                                }

                                AlertDialogHelper helper = mAlertDialogHelper;
                                String lineShopUrl = missionSticker.lineShopUrl;
                                helper.dialog = new CommonDialog.DialogBuilder(helper.context)
                                        .setOkText(helper.getString(R.string.open_line_and_download))
                                        .setCancelText(helper.getString(R.string.lm_close))
                                        .setOkListener(new OpenLineShopListener(helper, lineShopUrl, missionSticker))
                                        .setCancelListener(cancelListener)
                                        .setMessageText(helper.getString(R.string.got_a_new_sticker)).dialog;
                                mMissionStickerAlert = helper.dialog;
                                // The dialog is shown at once when the viewer should open or in
                                // new-shelf mode. Otherwise it is queued in DialogManager under
                                // "MissionStickerDialog": the prepared callback shows it, and its
                                // dismiss handler removes the queue head and prepares the next
                                // entry.
                                if (mIsOpenViewerAfterPurchase || !PrefUtils.getInstance(mMainActivity).isOldBookShelfMode()) {
                                    showCommonDialog(mMissionStickerAlert);
                                } else {
                                    DialogManager.enqueue(mMissionStickerAlert, "MissionStickerDialog", new DialogManagerItem.OnDialogPreparedListener() {
                                        @Override
                                        public void onPrepared() {
                                            showCommonDialog(mMissionStickerAlert);
                                        }
                                    }, new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            DialogManager.removeFirst();
                                            DialogManager.prepareNext();
                                        }
                                    });
                                    // prepareNext is called here only when
                                    // isShowInfoDeleteNotification is false.
                                    if (!PrefUtils.getInstance(mContext).isShowInfoDeleteNotification()) {
                                        DialogManager.prepareNext();
                                    }
                                }
                            } else {
                                // Without a sticker, new-shelf mode posts a further
                                // StoreBookPurchaseSuccessEvent for the book, and the viewer or
                                // shelf entry opens when requested.
                                if (!PrefUtils.getInstance(mContext).isOldBookShelfMode() && book != null) {
                                    EventBus.getDefault().post(new StoreBookPurchaseSuccessEvent(book.id));
                                }
                                if (mIsOpenViewerAfterPurchase) {
                                    openViewerOrGotoBookshelf(mMainActivity, book);
                                }
                            }
                        }
                    });
                }
            }, 500);
        }

        @Override
        public void onPurchaseFailure(Book book, CommitResult commitResult) {
            mProgressDialogFragment.dismiss();
            DebugLog.trace();

            // "10007" shows a not-supported toast, while "10011" and "10012" show the
            // no-service-region dialog. Any other code, including a null one, shows the generic
            // failure toast with the code passed into its format.
            if (commitResult.errorCode != null && commitResult.errorCode.equals("10007")) {
                Toast.makeText(mMainActivity, mContext.getString(R.string.error_feature_not_supported), Toast.LENGTH_SHORT).show();
            } else if (commitResult.errorCode != null && (commitResult.errorCode.equals("10011") || commitResult.errorCode.equals("10012"))) {
                AlertDialogFragment.Builder alertDialogFragmentBuilder = new AlertDialogFragment.Builder(mMainActivity);
                alertDialogFragmentBuilder.setMessage(R.string.error_no_service_region);
                alertDialogFragmentBuilder.setPositiveButton(android.R.string.ok);
                AlertDialogFragment alertDialogFragment = alertDialogFragmentBuilder.build();
                alertDialogFragment.show(mMainActivity.getSupportFragmentManager(), "dialog_tag_no_service_region_message");
            } else {
                String errorCode = commitResult.errorCode != null ? commitResult.errorCode : null;
                Toast.makeText(mMainActivity, mContext.getString(R.string.error_purchase_failed_with_error_code, errorCode), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPurchaseException(Exception e) {
            // The spinner is dismissed before the error is shown, so the error is not hidden
            // behind it.
            mProgressDialogFragment.dismiss();
            Utils.showError(mMainActivity, e);
        }
    }

    /**
     * Shows a non-cancelable download dialog whose close button cancels the FileDownloader and
     * swaps in a canceling spinner. The end callbacks dismiss the download dialog, and the
     * exception and cancel callbacks also dismiss that spinner. Success opens the light-novel
     * viewer with the file's URI.
     */
    class DefaultSampleDownloadListener implements OnSampleDownloadListener {
        private CommonDialog mDownloadProgressDialogFragment;
        private CommonDialog mProgressDialogFragment;
        private LineMangaMainActivity mMainActivity;

        public DefaultSampleDownloadListener(LineMangaMainActivity mainActivity) {
            mMainActivity = mainActivity;
        }

        @Override
        public void onSampleDownloadStart(final Book book, final FileDownloader task) {
            try {
                // A dialog left from an earlier download is dismissed before the new one is built.
                if (mDownloadProgressDialogFragment != null &&
                    mDownloadProgressDialogFragment.isDialogShowing()) {
                    mDownloadProgressDialogFragment.dismiss();
                }

                CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(mMainActivity);
                // Because it is not cancelable, only the close button ends it; the message uses a
                // loading string from the com.tapjoy.android resources.
                mDownloadProgressDialogFragment = dialogBuilder.setNotCancelable()
                            .setMessageText(mMainActivity.getString(com.tapjoy.android.R.string.loading))
                            .hideOkButton()
                            .setCancelText(mMainActivity.getString(R.string.lm_close))
                            .setCancelListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DebugLog.log("CANCEL TASK:%s", task.url);

                                    // After the cancel request, the canceling spinner stays until
                                    // onSampleDownloadCancel or onSampleDownloadException
                                    // dismisses it through dismissProgressDialog.
                                    task.cancel(false);
                                    mDownloadProgressDialogFragment.dismiss();
                                    CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(mMainActivity);
                                    mProgressDialogFragment = dialogBuilder.hideButtons().setMessageOnlyText(mMainActivity.getString(R.string.process_canceling)).showWithTag(mMainActivity.getSupportFragmentManager(), null);
                                }
                            })
                            .showWithTag(mMainActivity.getSupportFragmentManager(),
                                    SAMPLE_DOWNLOAD_DIALOG_TAG);
            } catch (Exception e) {
                // When showing the dialog fails, the download is cancelled so it does not continue
                // without a dialog.
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
                task.cancel(false);
                mDownloadProgressDialogFragment.dismissAllowingStateLoss();
            }

        }

        /**
         * Progress is ignored; the dialog keeps its static loading text.
         */
        @Override
        public void onSampleDownloadProgress(final Book book, final FileDownloader task,
                final int progress) {
        }

        @Override
        public void onSampleDownloadSuccess(final Book book, final File sampleFile) {
            if (mDownloadProgressDialogFragment != null && mDownloadProgressDialogFragment.isDialogShowing()) {
                mDownloadProgressDialogFragment.dismissAllowingStateLoss();
            }

            final Uri sampleFileUri = Uri.fromFile(sampleFile);
            // The same path serves fresh downloads and files already on disk: the file URI and the
            // book go to the light-novel viewer.
            ViewerUtil.openLightNovelViewer(mMainActivity, sampleFileUri, book);
        }

        @Override
        public void onSampleDownloadFailure(final Book book, final File sampleFile) {
            if (mDownloadProgressDialogFragment.isAdded()) {
                mDownloadProgressDialogFragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSampleDownloadException(final Exception e) {
            if (mDownloadProgressDialogFragment.isAdded()) {
                mDownloadProgressDialogFragment.dismissAllowingStateLoss();
            }
            Utils.showError(mMainActivity, e);

            dismissProgressDialog();
        }

        @Override
        public void onSampleDownloadCancel(final Book book) {
            DebugLog.trace();
            if (mDownloadProgressDialogFragment.isAdded()) {
                mDownloadProgressDialogFragment.dismissAllowingStateLoss();
            }

            dismissProgressDialog();
        }

        /**
         * mProgressDialogFragment is null unless close was pressed; errors while dismissing it are
         * swallowed and printed only in debug builds.
         */
        private void dismissProgressDialog() {
            if (mProgressDialogFragment != null) {
                try {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
