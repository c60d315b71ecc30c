/*
 * Base activity for the book viewers: it checks a book before display, picks an error or fallback
 * path, and hands the file or stream to the subclass's loadContent. startProceedTask runs
 * proceedStore on a background thread, which sets a result code and, in stream mode, the
 * downloadLink field; onPostExecute on the UI thread reads both and either finishes the activity
 * or calls loadContent. setCurrentBook saves a restore scheme that onDestroy clears for the same
 * book, and onPause records end-of-book notice data unless the book was removed. Official-account
 * prompts, sharing, orientation locking and a deduplicated viewer-end impression are shared here
 * too.
 */
package jp.quatenex.linemanga.android.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.File;

import de.greenrobot.event.EventBus;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseVideoRewardActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookPurchaseInfo;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.LineOfficialAccountStatusResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.eventbus.NoBookFileFoundEvent;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.model.BookStore;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.OfficialAccountHelper;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.ShareUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.ViewerUtil;
import jp.quatenex.linemanga.android.viewer.data.RestoreViewerType;
import jp.quatenex.linemanga.android.viewer.data.ViewerDrmType;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;

public abstract class BaseViewerActivity extends BaseVideoRewardActivity {
    
    /**
     * Outcome codes of proceedStore; onPostExecute turns each error code into a message and a
     * finish, and only RESULT_OK can go on to the stream checks and loadContent.
     */
    public enum StoreProceedTaskResult {
        RESULT_OK,
        RESULT_ERROR_DEFAULT,
        RESULT_ERROR_FILE_NOT_FOUND,
        RESULT_ERROR_FILE_DELETED,
    }

    public Book book;
    /**
     * Id of the book last sent as a viewer-end impression, so trackViewerEndImpression skips a
     * repeat for the same book.
     */
    private String lastAnalyticsBookId;

    /**
     * In proceedStore, sample mode returns OK once a path exists, skipping the shelf, file and DRM
     * checks; stream mode fetches a download link instead of opening a local file.
     */
    public boolean sampleMode;
    public boolean streamMode;

    /**
     * The single background check; startProceedTask refuses to start another while this one's
     * status is RUNNING, and onDestroy cancels it.
     */
    private StoreProceedTask proceedTask;
    /**
     * When set, setCurrentBook saves the periodic-product restore type instead of the bookshelf
     * one.
     */
    boolean periodic;

    public Product product;
    /**
     * Read only in onPause for periodic books: when true the notice data is cleared with nulls,
     * otherwise a concluded last book can set it.
     */
    protected boolean linked;
    
    /**
     * May stay null, in which case showLoading and hideLoading do nothing.
     */
    View loadingView;
    
    protected PrefUtils prefs;
    
    public boolean stopped;
    private boolean officialAccountShown;
    private LineOfficialAccountStatusResult.Status officialAccountStatus;
    // set briefly while the viewer is returning to the main screen
    static boolean sLeaving;

    protected boolean tutorialShowing;
    /**
     * Set once the book has been removed from the shelf (stream book deleted or switched to a
     * download), which stops onPause from recording non-periodic notice data for it.
     */
    public boolean storeDownloadBlocked;
    public boolean pendingExit;

    protected boolean initialized;

    public int readDirection = 0;
    public int currentReadDirection = 0;

    /**
     * Last orientation passed to lockOrientation, before any swap to the sensor orientation.
     */
    protected Integer requestedOrientation;
    private OfficialAccountHelper officialAccountHelper;

    /**
     * Written by proceedStore on the background thread in stream mode and read in onPostExecute;
     * AsyncTask makes fields set in doInBackground visible there.
     */
    DownloadLink downloadLink;
    
    /* Overridden protected and public Methods */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores the tutorial flag under the same key onSaveInstanceState writes; on a fresh
        // start it keeps its default false.
        if (savedInstanceState != null) {
            tutorialShowing = savedInstanceState.getBoolean("key_is_tutorial_showing");
        }
        
        // A window feature only takes effect before any content view is set, so the no-title
        // request belongs here, ahead of any layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        prefs = PrefUtils.getInstance(this);
        initialized = false;
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // For periodic books with a product: when linked is false and this concluded book has no
        // next book and its recommendation was not yet shown, notice data is set with the periodic
        // flag true; when linked is true it is cleared.
        if (book != null && book.is_periodic() && product != null) {
            if (!linked) {
                boolean shown = PrefUtils.getInstance(this)
                        .isRecommendShownBookId(book.id);
                if (book.getNextBook() == null && book.conclusion && !shown) {
                    LineManga.getInstance().setNoticeData(product.id, book.id, true, book.conclusion);
                }
            } else {
                LineManga.getInstance().setNoticeData(null, null, null, null);
            }
        } else if (book != null && product != null) {
            // For other books, a non-sample reader on a book with no next book gets notice data
            // unless the book was removed from the shelf while open.
            if (!sampleMode && book.getNextBook() == null && !storeDownloadBlocked) {
                LineManga
                        .getInstance()
                        .setNoticeData(product.id, book.id, false, false);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_is_tutorial_showing", tutorialShowing);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.log();

        // Cancels without interrupting, so a running proceedStore still completes, but AsyncTask
        // then calls onCancelled instead of onPostExecute.
        if (isProceedTaskRunning()) {
            proceedTask.cancel(false);
        }
        if (officialAccountHelper != null) {
            officialAccountHelper.cancel();
        }

        LineManga.getInstance().promoCode = null;
        // The stored scheme has the form "type,productId,bookId" written by setCurrentBook; it is
        // cleared only when it splits into exactly three parts and the third is this book's id, so
        // a scheme saved for another book survives. Example: "t,p1,b1" splits into three parts and
        // is cleared while the book id is "b1".
        String scheme = PrefUtils.getInstance(this).getViewerScheme();
        if (!TextUtils.isEmpty(scheme)) {
            String[] splited = scheme.split(",");
            if (!TextUtils.isEmpty(getBookId()) && splited.length == 3 && getBookId().equals(splited[2])) {
                PrefUtils.getInstance(this).setViewerScheme(null);
            }
        }
    }
    
    /* Public and Protected Methods */

    public void setCurrentBook(Book book) {
        // Saves a restore scheme (type code, product id, book id) in preferences unless the book
        // is null, the activity is finishing or it is a sample; passing null only clears the field
        // and leaves any saved scheme in place. Example: a bookshelf book with productId p1 and id
        // b1 gives the bookshelf code followed by ",p1,b1".
        this.book = book;
        if (this.book != null && !isFinishing() && !sampleMode) {
            String restoreUrl;

            if (periodic) {
                restoreUrl = String.valueOf(RestoreViewerType.PERIODIC_PRODUCT.code);
            } else {
                restoreUrl = String.valueOf(RestoreViewerType.BOOKSHELF.code);
            }

            restoreUrl += "," + this.book.productId + "," + this.book.id;

            PrefUtils.getInstance(this).setViewerScheme(restoreUrl);
        }
    }
    
    protected final String getBookId() {
        // Null when no book is set; onDestroy then skips clearing the scheme.
        return book != null ? book.getId() : null;
    }
    
    /**
     * The status is kept even when the subclass declines now, so a later refreshStatus, which does
     * not ask canShowOfficialAccount, can still show the prompt.
     */
    public final void setOfficialAccountStatus(LineOfficialAccountStatusResult.Status status) {
        officialAccountStatus = status;

        if (canShowOfficialAccount()) {
            showOfficialAccountDialog();
        }
    }

    public final void startProceedTask(final String bookId, final String filePath) {
        // Ignored while a check is running, so repeated calls cannot stack tasks; once the earlier
        // task is no longer running a new one may start.
        if (isProceedTaskRunning()) {
            return;
        }

        proceedTask = new StoreProceedTask(bookId, filePath) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected void onPostExecute(AsyncResult<StoreProceedTaskResult> result) {
                hideLoading();

                // Results are checked in order: an exception, then a null or default code, then
                // the two file errors, each showing its own message and finishing; the file errors
                // also post NoBookFileFoundEvent.
                if (result.hasError()) {
                    Utils.showError(BaseViewerActivity.this, result.error);
                    BaseViewerActivity.this.finish();
                    return;
                }

                if (result.data == null || result.data == StoreProceedTaskResult.RESULT_ERROR_DEFAULT) {
                    Utils.showDefaultError(BaseViewerActivity.this);
                    BaseViewerActivity.this.finish();
                    return;
                }

                if (result.data == StoreProceedTaskResult.RESULT_ERROR_FILE_DELETED) {
                    Toast.makeText(BaseViewerActivity.this, getString(R.string.file_deleted_error_02),
                            Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new NoBookFileFoundEvent());
                    BaseViewerActivity.this.finish();
                    return;
                }

                if (result.data == StoreProceedTaskResult.RESULT_ERROR_FILE_NOT_FOUND) {
                    Toast.makeText(BaseViewerActivity.this, getString(R.string.file_deleted_error_01),
                            Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new NoBookFileFoundEvent());
                    BaseViewerActivity.this.finish();
                    return;
                }

                // In stream mode the link fetched in the background must exist and carry a URL;
                // without a URL its error code picks the message and the activity finishes.
                if (streamMode) {
                    DownloadLink link = downloadLink;
                    if (link == null) {
                        Utils.showDefaultError(BaseViewerActivity.this);
                        BaseViewerActivity.this.finish();
                        return;
                    }

                    if (TextUtils.isEmpty(link.downloadLink)) {
                        DebugLog.log("downloadLink = %s errorCode = %s", link.downloadLink, link.errorCode);
                        if (link.errorCode != null) {
                            // Error code "20002" in a non-sample read shows the
                            // download_term_expired toast and deletes the book in a background
                            // task; in sample mode it gets the default error.
                            if (link.errorCode.equals("20002")) {
                                if (!sampleMode) {
                                    Toast.makeText(BaseViewerActivity.this, getString(R.string.download_term_expired),
                                            Toast.LENGTH_SHORT).show();
                                    new ViewerUtil.TermExpiredBookDeleteTask(BaseViewerActivity.this, bookId)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                                } else {
                                    Utils.showDefaultError(BaseViewerActivity.this);
                                }
                            } else if (link.errorCode.equals("10007")) {
                                Toast.makeText(BaseViewerActivity.this, getString(R.string.error_book_not_supported),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Utils.showDefaultError(BaseViewerActivity.this);
                            }
                        } else {
                            Utils.showDefaultError(BaseViewerActivity.this);
                        }
                        BaseViewerActivity.this.finish();
                        return;
                    }

                    // The link type decides the next step: INFOCITY deletes the book and finishes
                    // after the dialog; UNKNOWN is an error unless in sample mode; UNIZON records
                    // its DRM type on the shelf, but a light novel is downloaded instead. Other
                    // types load directly.
                    switch (link.type) {
                        case INFOCITY:
                            storeDownloadBlocked = true;
                            BookShelfManager.getInstance().removeBookCompletely(BaseViewerActivity.this, bookId);
                            new AlertDialogHelper(BaseViewerActivity.this)
                                    .createOkDialog(getString(R.string.info_delete_notice_stream_mode),
                                            new DialogInterface.OnDismissListener() {

                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    BaseViewerActivity.this.finish();
                                                }
                                            })
                                    .show(getSupportFragmentManager(), "CommonDialog");
                            // Returns without finishing; the dialog's dismiss listener finishes
                            // the activity.
                            return;
                        case UNKNOWN:
                            if (!sampleMode) {
                                Utils.showDefaultError(BaseViewerActivity.this);
                                BaseViewerActivity.this.finish();
                                return;
                            }
                            break;
                        case UNIZON:
                            if (book.is_light_novel) {
                                fallbackToDownload(bookId);
                                return;
                            }
                            BookShelfManager.getInstance().setBookDrmType(BaseViewerActivity.this, bookId,
                                    ViewerDrmType.UNIZON);
                            break;
                        default:
                            break;
                    }
                }

                // Reached only when every check passed; the subclass opens the content.
                loadContent(bookId, filePath);
            }
        };
        // Runs on the thread pool, so this check does not queue behind other AsyncTasks on the
        // default serial executor.
        proceedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private boolean isProceedTaskRunning() {
        // Only RUNNING counts; a pending or finished task lets startProceedTask create a new one.
        return proceedTask != null
                && proceedTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Runs on the background thread from StoreProceedTask, so network and disk work are allowed
     * here. It returns at the first decisive check: empty id, periodic, stream link fetch, empty
     * path, sample, shelf entry, file existence, stored DRM key, then a purchase and license
     * check.
     */
    protected final AsyncResult<StoreProceedTaskResult> proceedStore(String bookId, String filePath) {

        AsyncResult<StoreProceedTaskResult> result = new AsyncResult<StoreProceedTaskResult>();
        if (TextUtils.isEmpty(bookId)) {
            result.data = StoreProceedTaskResult.RESULT_ERROR_DEFAULT;
            return result;
        }

        /***
         * Periodic common
         */
        if (periodic) {
            result.data = StoreProceedTaskResult.RESULT_ERROR_DEFAULT;

            try {
                AppConfig.getVersionCode();
            } catch (Exception e) {
                if (AppConfig.debugEnabled)
                    e.printStackTrace();
            }

            return result;
        }

        /***
         * Stream mode
         */
        if (streamMode) {
            try {
                // サンプルモードの場合はサンプルのbookIdを使う
                String fullBookId = sampleMode ? book.sampleBookId : bookId;
                // Any exception, including a failed request or a missing book in sample mode,
                // becomes RESULT_ERROR_DEFAULT with no error attached; on success the link is
                // stored for onPostExecute, which judges its contents.
                DownloadLink downloadLink = new API(this).getDownloadLink(fullBookId);
                this.downloadLink = downloadLink;
                result.data = StoreProceedTaskResult.RESULT_OK;
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
                result.data = StoreProceedTaskResult.RESULT_ERROR_DEFAULT;
            }

            return result;
        }

        if (TextUtils.isEmpty(filePath)) {
            result.data = StoreProceedTaskResult.RESULT_ERROR_DEFAULT;
            return result;
        }

        if (sampleMode) {
            result.data = StoreProceedTaskResult.RESULT_OK;
            return result;
        }

        if (BookShelfManager.getInstance().getShelfDataById(this, bookId) == null) {
            result.data = StoreProceedTaskResult.RESULT_ERROR_DEFAULT;
            return result;
        }

        // store mode
        File file = new File(filePath);
        // A missing file also drops the shelf entry and yields RESULT_ERROR_FILE_NOT_FOUND; a
        // stored DRM key for the book is enough to open it without asking the server.
        if (!file.exists()) {
            result.data = StoreProceedTaskResult.RESULT_ERROR_FILE_NOT_FOUND;
            BookShelfManager.getInstance().removeBookById(this, bookId, false, false);
            return result;
        } else if (DrmUtils.checkDrmKey(getApplicationContext(), bookId)) {
            result.data = StoreProceedTaskResult.RESULT_OK;
            return result;
        }

        BookPurchaseInfo purchase = null;

        try {
            // A failed purchase query leaves purchase null and attaches the exception, so the code
            // falls through to RESULT_ERROR_DEFAULT with the error set.
            purchase = new API(this).isBought(bookId);
        } catch (Exception e) {
            result.error = e;
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        // For a completed purchase the DRM license is checked with the stored viewer user key; if
        // that check throws, the error is set and data stays null.
        if (purchase != null && purchase.finOfPurchase) {
            try {
                DebugLog.log("DRM path:%s", filePath);

                if (DrmUtils.checkDrmLicense(
                        getApplicationContext(), bookId, false,
                        prefs.getViewerUserKey())) {
                    result.data = StoreProceedTaskResult.RESULT_OK;
                } else {
                    result.data = StoreProceedTaskResult.RESULT_ERROR_DEFAULT;
                }
            } catch (Exception e) {
                result.error = e;
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }

            return result;
        }
        result.data = StoreProceedTaskResult.RESULT_ERROR_DEFAULT;
        return result;
    }
    
    /**
     * Non-static inner task, so it holds the activity; it only runs proceedStore off the UI thread
     * with the id and path fixed at construction.
     */
    class StoreProceedTask extends AsyncTask<Void, Void, AsyncResult<StoreProceedTaskResult>> {

        private String bookId;

        private String filePath;

        public StoreProceedTask(String bookId, String filePath) {
            super();
            this.filePath = filePath;
            this.bookId = bookId;
        }

        @Override
        protected AsyncResult<StoreProceedTaskResult> doInBackground(Void... params) {
            return proceedStore(bookId, filePath);
        }
    }

    // stream mode is not supported for this book, so it is downloaded instead
    private void fallbackToDownload(String bookId) {
        // Blocks the end-of-book notice, removes the shelf entry, starts a download of the current
        // book, and finishes once the user dismisses the dialog.
        storeDownloadBlocked = true;
        BookShelfManager.getInstance().removeBookById(this, bookId, false, false);
        new BookStore(this).startDownload(this, book);
        new AlertDialogHelper(this)
                .createOkDialog(getString(R.string.bookshelf_steam_not_support),
                        new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                .show(getSupportFragmentManager(), "CommonDialog");
    }
    
    protected final void lockOrientation(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;

        // Example: UNSPECIFIED with the setting at 1 becomes SENSOR; any other requested value, or
        // a missing setting, is applied unchanged.
        int orientation = requestedOrientation;

        // with system auto-rotate on, an unspecified orientation follows the sensor
        try {
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1)
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
        } catch (Settings.SettingNotFoundException e) {
            if (AppConfig.debugEnabled)
                e.printStackTrace();
        }

        setRequestedOrientation(orientation);
    }
    
    protected final void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    protected final void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
    
    // whether the activity is trying to leave viewer
    public static boolean isLeaving() {
        return sLeaving;
    }

    public final void returnToMain(final Book book) {
        // The flag is static, so every viewer sees it; it returns to false 1000 ms later through a
        // handler on the calling thread's looper, and with overlapping calls the first reset
        // clears it early.
        sLeaving = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                sLeaving = false;
            }

        }, 1000);

        DebugLog.log();

        // Finishes first and posts the main-activity launch to run after the current message, so
        // the book intent starts once this viewer is already finishing.
        finish();

        new Handler().post(new Runnable() {

            @Override
            public void run() {
                Intent intent = LineMangaMainActivity.createBookIntent(BaseViewerActivity.this, book);
                startActivity(intent);
            }
        });
    }
    
    public final void showShareDialog() {
        ShareDialog dialog = new ShareDialog();
        dialog.listener = new ShareDialogListener();
        dialog.useLineMethods = false;
        ShareDialog.showOnce(getSupportFragmentManager(), dialog);
    }
    
    /**
     * Of these hooks, only canShowOfficialAccount and loadContent are called in this class;
     * loadContent runs after every check in onPostExecute has passed.
     */
    public abstract LineMangaViewerMenu createViewerMenu();

    protected abstract boolean canShowOfficialAccount();

    protected abstract View createViewerView(ViewGroup parent);

    protected abstract void setupViewerUi();

    protected abstract void releaseViewer();

    protected abstract void clearViewer();

    protected abstract void initViewer();

    protected abstract void refreshViewer();
    
    /** loads the file or stream specified */
    protected abstract void loadContent(String bookId, String filePath);

    public void onViewerReady() {
    }
    
    /**
     * Shows the official-account prompt if still due, without consulting canShowOfficialAccount,
     * then records the viewer-end impression.
     */
    protected final void refreshStatus() {
        showOfficialAccountDialog();
        trackViewerEndImpression();
    }

    private void showOfficialAccountDialog() {
        // Shown at most once per activity instance: the flag is set before the prompt and is not
        // saved across recreation; nothing is shown while there is no status or the user is
        // already a friend.
        if (isFinishing() || officialAccountStatus == null
                || officialAccountShown || officialAccountStatus.isFriend()) {
            return;
        }

        officialAccountShown = true;

        // The helper is built once and takes the status held at that moment, and onDestroy cancels
        // it. Its listener shows the loading view when the prompt is accepted and hides it on
        // every outcome, skipping messages once the activity is finishing.
        if (officialAccountHelper == null) {
            officialAccountHelper = new OfficialAccountHelper(this);
            officialAccountHelper.status = officialAccountStatus;
            officialAccountHelper.listener = new OfficialAccountHelper.OfficialAccountListener() {

                @Override
                public final void onPromptAccepted() {
                    showLoading();
                }

                @Override
                public final void onResult(boolean succ) {
                    hideLoading();

                    if (!isFinishing()) {
                        LineManga.getToastUtility()
                                .show(succ ? R.string.added_official_account
                                        : R.string.error_default_message);
                    }
                }

                @Override
                public final void onOpened() {
                    hideLoading();
                }

                @Override
                public final void onNoUrl() {
                    hideLoading();

                    if (!isFinishing()) {
                        Utils.showDefaultError(BaseViewerActivity.this);
                    }
                }

            };
        }

        officialAccountHelper.showPromptDialog();
    }

    /**
     * Each option builds a ShareUtil for the current book's type and id, so book must be non-null
     * whenever the dialog is in use.
     */
    class ShareDialogListener implements ShareDialog.Listener {

        @Override
        public final void onTwitterSelected() {
            new ShareUtil(BaseViewerActivity.this).shareToTwitter(ItemType
                    .valueOf(book.getType()), book.getId(), 
                    getSupportFragmentManager());
        }

        @Override
        public final void onFacebookSelected() {
            new ShareUtil(BaseViewerActivity.this).shareToFacebook(ItemType
                    .valueOf(book.getType()), book.getId(), 
                    getSupportFragmentManager());
        }

        @Override
        public final void onTalkSelected() {
            new ShareUtil(BaseViewerActivity.this).shareToLineTalk(ItemType.valueOf(
                    BaseViewerActivity.this.book.getType()),
                    book.getId(), 
                    getSupportFragmentManager());
        }

        @Override
        public final void onTimelineSelected() {
            new ShareUtil(BaseViewerActivity.this).shareToLineTimeline(ItemType.valueOf(book
                    .getType()), book.getId(), 
                    getSupportFragmentManager());
        }
    }
    
    protected final void trackViewerEndImpression() {
        // Skipped for samples and books without an id; only the last tracked id is kept, so
        // reading A, A, B, A tracks A, B, A.
        if (book == null || TextUtils.isEmpty(book.id) || sampleMode) {
            return;
        }

        if (book.id.equals(lastAnalyticsBookId)) {
            return;
        }
        lastAnalyticsBookId = book.id;

        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        builder.setScreen("viewer").setMenu("viewer_end");

        LineAnalyticsUtil.trackImpression(builder.params);
    }

}
