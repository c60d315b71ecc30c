/*
 * Viewer screen for periodic episodes, run in stream mode. onCreate takes the book id from the
 * launch intent or from saved state and starts ProgressiveBookInfoDownloadTask. On a worker thread
 * that task reserves the book, fetches its detail and picks the reading direction; onPostExecute
 * then checks the download link, installs the book and an overscroll listener that moves to the
 * next or previous episode or opens a purchase, and calls loadContent. The end guide view shows
 * like, comment and favorite controls, whose API callbacks change local state only on success.
 * requestPortraitEndAd refetches the book detail after purchases, rewards and returns from other
 * screens, then redraws the end guide.
 */
package jp.quatenex.linemanga.android.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.CommentListActivity;
import jp.quatenex.linemanga.android.EpisodeListActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.api.IineApi;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.data.IineResult;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.PeriodicReserveResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.eventbus.ChargeConfirmDialogDismiss;
import jp.quatenex.linemanga.android.eventbus.UnlockEpisodeFromEpisodeList;
import jp.quatenex.linemanga.android.exception.NoServiceRegionException;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.GoogleStoreUtils;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PeriodicBookPurchaseManager;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.SubscriptionTaskHelper;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.RecyclerViewPager;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewerType;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;

public class LineMangaProgressiveBookViewerActivity extends BaseBookViewerActivity {

    /**
     * Filled by the download task with the last mission sticker in the reservation result, handed
     * back to the caller in finish, and persisted by the Icicle helper.
     */
    MissionSticker missionSticker;
    /**
     * Boxed so it can be stored with putSerializable; it stays null until a product detail or
     * saved state supplies it.
     */
    Boolean isSubscribed;
    EndGuideView endGuideView;
    /**
     * Product from the most recent detail fetch; it is used to build purchaseManager and is copied
     * into product once a load succeeds.
     */
    Product product2;
    PeriodicBookPurchaseManager purchaseManager;
    private String currentBookId;
    private IineApi iineApi = LineManga.createApi(IineApi.class);
    private ProgressiveBookInfoDownloadTask infoDownloadTask;
    /**
     * Set by UnlockEpisodeFromEpisodeList and consumed once by showOfficialAccountDialog, which
     * then triggers a detail refetch.
     */
    private boolean needReload;
    /**
     * Like count and like state, seeded from the loaded book and updated only by PostLikedCallback
     * on success.
     */
    private int iineCount;
    private boolean isIine;
    protected int commentCount;
    protected boolean hasComment;
    private SubscriptionTaskHelper subscriptionTaskHelper;
    /**
     * Blocks a second favorite toggle while one API call is still pending.
     */
    boolean subscriptionInProgress;

    /**
     * Defaults to honouring the last read position.
     */
    public static Intent createIntent(Context context, String bookId) {
        return createIntent(context, bookId, false);
    }

    public static Intent createIntent(Context context, String bookId, boolean isIgnoreLastReadIndex) {
        Intent intent = new Intent(context, LineMangaProgressiveBookViewerActivity.class);
        intent.putExtra("key_book_id", bookId);
        // Together with overridePendingTransition(0, 0) in finish, the viewer both opens and
        // closes without animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("key_is_ignore_last_read_index", isIgnoreLastReadIndex);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so both flags are already in place while the base class runs
        // its own onCreate.
        periodic = true;
        streamMode = true;
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            currentBookId = intent.getStringExtra("key_book_id");
            // On a first launch progressRestored comes from the ignore-last-read flag; after
            // recreation it is not read again from the intent.
            progressRestored = intent.getBooleanExtra("key_is_ignore_last_read_index", false);
        } else {
            currentBookId = savedInstanceState.getString("key_book_id");
            isSubscribed = (Boolean) savedInstanceState.getSerializable("key_is_subscription");
        }
        // Without a book id there is nothing to load, so the error is shown and the method returns
        // before the task starts or subscriptionTaskHelper is created.
        if(TextUtils.isEmpty(currentBookId)) {
            Utils.showDefaultError(this);
            finish();
            return;
        }
        pendingExit = PrefUtils.getInstance(this).isFreeBookTutorialShown();
        startInfoDownloadTask(currentBookId);
        subscriptionTaskHelper = new SubscriptionTaskHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dismissal is posted to the main looper, so it runs only after onResume and anything
        // already queued have finished.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_book_id", currentBookId);
        outState.putSerializable("key_is_subscription", isSubscribed);
    }

    @Override
    public void onDestroy() {
        DebugLog.trace();
        super.onDestroy();
        // Stops a book info download that is still running, so its result is not applied to a
        // destroyed activity.
        trackViewerEnd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (purchaseManager != null) {
            purchaseManager.setCompact(landscape);
        }
    }

    @Override
    public void finish() {
        DebugLog.trace();
        Intent intent = null;
        // A result of 1 with the sticker extra is set only when a mission sticker was received;
        // otherwise no result is set.
        if (missionSticker != null) {
            intent = LineMangaMainActivity.putMissionSticker(new Intent(), missionSticker);
        }

        if (intent != null) {
            setResult(1, intent);
        }
        super.finish();
        trackViewerEnd();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For code 888 with result 1, the next book is marked unrestricted and the end guide is
        // rebuilt. The work is posted so it runs after this callback returns.
        if (requestCode == 888) {
            if (resultCode == 1 && book != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        book.nextBook.readingRestricted = false;
                        refreshViewer();
                    }
                });
            }
            return;
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    commentCount += data.getIntExtra("commentCountDiff", 0);
                    hasComment = data.getBooleanExtra("hasComment", false);
                }
                if(mMenuView != null)mMenuView.setCommentState(hasComment, commentCount);
                endGuideView.updateCommentState(hasComment, commentCount);
            }
            return;
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                final String nextBookId = EpisodeListActivity.getSelectedId(data);
                final Handler handler = new Handler(getMainLooper());
                if (!TextUtils.isEmpty(nextBookId) && !currentBookId.equals(nextBookId)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackViewerEnd();
                            startAtBeginning = true;
                            startInfoDownloadTask(nextBookId);
                        }
                    });
                } else {
                    showOfficialAccountDialog();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showReadModeHint(true);
                        }
                    });
                }
            } else {
                showOfficialAccountDialog();
            }
            return;
        } else if (requestCode == 101) {
            requestPortraitEndAd();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showOfficialAccountDialog() {
        // The flag is cleared before posting, so one unlock event causes at most one refetch.
        if (needReload) {
            needReload = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    requestPortraitEndAd();
                }
            });
        }
    }

    public void onEvent(UnlockEpisodeFromEpisodeList event) {
        needReload = true;
    }

    public void onEvent(final ChargeConfirmDialogDismiss event) {
        // After the charge dialog closes, orientation follows the sensor if the device allows
        // auto-rotation and otherwise stays portrait.
        if (Utils.isAutoRotationEnabled(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void trackViewerEnd() {
        // Only a running task is cancelled. cancel(false) lets doInBackground finish, but
        // AsyncTask then calls onCancelled instead of onPostExecute, so the result is discarded.
        if (isStreamingDisabled() && !infoDownloadTask.isCancelled()) {
            infoDownloadTask.cancel(false);
            infoDownloadTask = null;
        }
    }

    private void startInfoDownloadTask(String bookId) {
        // While a load is running, any new request is dropped. For example, two quick overscrolls
        // start only one task.
        if (isStreamingDisabled()) {
            return;
        }
        infoDownloadTask = new ProgressiveBookInfoDownloadTask(this, bookId);
        // The thread pool executor keeps this load from queueing behind other AsyncTasks on the
        // default serial executor.
        infoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // True while the book info download task is running.
    private boolean isStreamingDisabled() {
        DebugLog.log("result:%s", infoDownloadTask != null && infoDownloadTask.getStatus() == AsyncTask.Status.RUNNING);
        return infoDownloadTask != null && infoDownloadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    protected final void initViewer() {
        super.initViewer();
        // Pushes the like and comment state, copied from the book in onPostExecute, into the menu
        // before the end guide is drawn.
        mMenuView.setLikeState(isIine, iineCount);
        mMenuView.setCommentState(hasComment, commentCount);
        refreshViewer();
    }

    @Override
    protected final void setupViewerUi() {
        // Both like buttons stay disabled until PostLikedCallback re-enables them, so taps cannot
        // send overlapping requests. The request sent is the opposite of the current isIine.
        mMenuView.setLikeBtnEnable(false);
        endGuideView.setLikeBtnEnable(false);
        if (isIine) {
            iineApi.delete(currentBookId, null).enqueue(new PostLikedCallback(false));
        } else {
            iineApi.createOrUpdate(currentBookId, null).enqueue(new PostLikedCallback(true));
        }
    }

    @Override
    protected final void releaseViewer() {
        // Without a book there is no id for the comment list. Request code 1 is handled in
        // onActivityResult.
        if (book == null) {
            return;
        }
        startActivityForResult(CommentListActivity.createBookIntent(this, book.id, book.episodeVolume),
                1);
    }

    @Override
    protected final void clearViewer() {
        // Opens the episode list for the current product, marking the current book id; the result
        // comes back as request code 2.
        if (product == null) {
            return;
        }
        startActivityForResult(
                EpisodeListActivity.createProductIntent(this, product.id, product.name, false, product.is_light_novel, book.id),
                2);
    }

    /**
     * Fills the end guide in one of three cases: a next episode exists; the series is ongoing and
     * distributed; or neither. In each case a note about the book that includes the episode is
     * used, preferring nextEpisodeVolume over episodeVolume and skipping null or zero. For
     * example, nextEpisodeVolume 3 gives the next_episode_is_contained_in_book text with "3".
     */
    @Override
    protected final void refreshViewer() {
        Book currentBook = book;
        Book nextBook = book.nextBook;
        // hasDiffItem is true exactly when a next book is attached.
        boolean hasDiffItem = currentBook.nextBook != null;

        // Resets the view's fields first, so values from a previous episode do not carry over when
        // the guide is redrawn.
        endGuideView.setAuthorImgVisibility(View.GONE);
        endGuideView.setTextBody(getString(R.string.please_like_me));
        endGuideView.updateLikeState(isIine, iineCount);
        endGuideView.updateCommentState(hasComment, commentCount);
        endGuideView.setTextTitle(null);

        String body = "";
        String title = "";
        if (hasDiffItem) {
            title = getString(R.string.please_like_me);
            if (currentBook.includeBook != null && currentBook.includeBook.nextEpisodeVolume != null
                    && currentBook.includeBook.nextEpisodeVolume != 0) {
                body = getString(R.string.next_episode_is_contained_in_book, String.valueOf(currentBook.includeBook.nextEpisodeVolume));
            } else if (currentBook.includeBook != null && currentBook.includeBook.episodeVolume != null
                    && currentBook.includeBook.episodeVolume != 0) {
                body = getString(R.string.episode_is_contained_in_book, String.valueOf(currentBook.includeBook.episodeVolume));
            }
        } else if (!currentBook.conclusion && currentBook.hasDistributed()) {
            title = getString(R.string.wait_latest_episode) + "\n"
                    + getString(R.string.please_like_me);
            body = getString(R.string.add_favorite_can_get_alert);
            // In this branch a nextEpisodeVolume note is put above the favorite alert text, while
            // an episodeVolume note replaces that text.
            if (currentBook.includeBook != null && currentBook.includeBook.nextEpisodeVolume != null
                    && currentBook.includeBook.nextEpisodeVolume != 0) {
                body = getString(R.string.next_episode_is_contained_in_book, String.valueOf(currentBook.includeBook.nextEpisodeVolume)) + "\n"
                        + body;
            } else if (currentBook.includeBook != null && currentBook.includeBook.episodeVolume != null
                    && currentBook.includeBook.episodeVolume != 0) {
                body = getString(R.string.episode_is_contained_in_book, String.valueOf(currentBook.includeBook.episodeVolume));
            }
        } else {
            // A collected book with a non-zero volume is offered as a related book; otherwise the
            // guide asks for a like instead.
            if (currentBook.collectingBook != null && currentBook.collectingBook.episodeVolume != null
                    && currentBook.collectingBook.episodeVolume != 0) {
                title = getString(R.string.thank_you_for_subscription) + "\n"
                        + getString(R.string.read_related_book_please);
                endGuideView.setRelatedBook(currentBook.collectingBook);
            } else {
                title = getString(R.string.thank_you_for_subscription) + "\n"
                        + getString(R.string.please_like_me);
            }
            if (currentBook.includeBook != null && currentBook.includeBook.nextEpisodeVolume != null
                    && currentBook.includeBook.nextEpisodeVolume != 0) {
                body = getString(R.string.next_episode_is_contained_in_book, String.valueOf(currentBook.includeBook.nextEpisodeVolume)) + "\n";
            } else if (currentBook.includeBook != null && currentBook.includeBook.episodeVolume != null
                    && currentBook.includeBook.episodeVolume != 0) {
                body = getString(R.string.episode_is_contained_in_book, String.valueOf(currentBook.includeBook.episodeVolume));
            }
        }

        EndGuideView.EndGuideFooterType footerType;
        // The footer arrow follows the read mode. When there is no adapter yet, the left-going
        // horizontal layout is used.
        if (hasDiffItem) {
            if (isVerticalMode()) {
                footerType = EndGuideView.EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE;
            } else if (adapter == null || adapter.isToLeft()) {
                footerType = EndGuideView.EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE;
            } else {
                footerType = EndGuideView.EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE_TO_RIGHT_DIRECTION;
            }
            endGuideView.setArrowText(nextBook.episodeVolume, nextBook.name);
        } else {
            footerType = EndGuideView.EndGuideFooterType.END_EPISODE;
        }

        endGuideView.setFooterButtons(footerType);
        endGuideView.setTextBody(body);
        endGuideView.setTextTitle(title);
        // Reads the possibly null isSubscribed as it stands.
        endGuideView.updateFavoriteState(isSubscribed);
    }

    private void setupPurchaseManager(Product product) {
        // A null product leaves any existing purchaseManager in place.
        if (product == null) {
            return;
        }
        purchaseManager = new PeriodicBookPurchaseManager(this, product, new PeriodicBookPurchaseManager.PeriodicBookUtilListener() {
            @Override
            public void onPurchaseSucceeded(String nextEpisodeId) {
                requestPortraitEndAd();
            }

            @Override
            public void onPurchaseFailed() {
                requestPortraitEndAd();
            }

            @Override
            public void onFreeRead(String freeBookId) {
                if (book.nextBook != null && book.nextBook.id.equals(freeBookId)) {
                    startInfoDownloadTask(freeBookId);
                    startAtBeginning = true;
                } else if (book.prevBook != null && book.prevBook.id.equals(freeBookId)) {
                    startInfoDownloadTask(freeBookId);
                    startAtBeginning = false;
                } else {
                    requestPortraitEndAd();
                }
            }
        });
        // In landscape the manager is set to compact; onConfigurationChanged keeps this in step
        // after rotation.
        purchaseManager.setCompact(landscape);
    }

    @Override
    public final void onRewardGranted() {
        super.onRewardGranted();
        requestPortraitEndAd();
    }

    /**
     * Refetches the current book's detail with a progress dialog, which is dismissed on both
     * success and failure. The book and product are replaced only if the fetched id matches the
     * current book. product2 and the purchase manager are rebuilt whenever the fetched book has an
     * id.
     */
    private void requestPortraitEndAd() {
        if (book == null) {
            return;
        }
        showDefaultProgressDialog();
        LineManga.createApi(PeriodicApi.class).getBookDetail(book.id).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse response) {
                BookDetailResult bookDetailResponse = (BookDetailResult) response;
                super.success(bookDetailResponse);
                dismissProgressDialog();

                final Book freshBook = bookDetailResponse.getResult().getBook();
                if (book != null && freshBook != null && !TextUtils.isEmpty(freshBook.id)) {

                    if(freshBook.id.equals(book.id)) {
                        // Marked periodic, as onPostExecute does for the first load.
                        freshBook.is_periodic = true;
                        setCurrentBook(freshBook);
                        product = bookDetailResponse.getResult().getProduct();
                        refreshViewer();
                    }
                    product2 = bookDetailResponse.getResult().getProduct();
                    setupPurchaseManager(product2);
                    if (product2.enableMovieReward) {
                        initMovieReward();
                    }
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected final View createViewerView(ViewGroup parent) {

        // The end guide is the viewer's own view. For a vertical free book with the viewer ready,
        // it is made twice the screen height and shows the lap.
        endGuideView = new EndGuideView(this);
        endGuideView.setEndGuideViewListener(new EndGuideViewListener());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final boolean isFreeBook = viewerType == ViewerType.VERTICAL_FREE;
        if (isFreeBook && viewerReady) {
            layoutParams.height = Utils.getScreenHeight(this) * 2;
            endGuideView.setIsShowLap(true);
            endGuideView.setLayoutParams(layoutParams);
        }
        return endGuideView;
    }

    /**
     * Carries the like state that was requested. On success the count moves by one in that
     * direction, for example 10 becomes 11 on a like, and isIine flips. On failure only the
     * buttons are re-enabled and the state is unchanged.
     */
    class PostLikedCallback extends DefaultErrorApiCallback {
        private boolean liked;

        public PostLikedCallback(boolean stamp) {
            this.liked = stamp;
        }

        @Override
        public void success(ApiResponse response) {
            super.success((IineResult) response);

            iineCount += liked ? 1 : -1;
            mMenuView.setLikeState(liked, iineCount);
            mMenuView.setLikeBtnEnable(true);
            endGuideView.updateLikeState(liked, iineCount);
            endGuideView.setLikeBtnEnable(true);
            // Flipping matches liked, because setupViewerUi chose the request from the old isIine.
            isIine = !isIine;
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            mMenuView.setLikeBtnEnable(true);
            endGuideView.setLikeBtnEnable(true);
        }
    }

    class EndGuideViewListener implements EndGuideView.EndGuideViewListener {

        @Override
        public final void onCommentClicked() {
            releaseViewer();
        }

        @Override
        public final void onLikeClicked() {
            setupViewerUi();
            // The review dialog is skipped when a readable next episode exists. It is shown only
            // when isIine is still false at this point.
            Book nextBook = book.getNextBook();
            if (nextBook != null && !nextBook.isReadingRestricted()) {
                return;
            }
            if (!isIine) {
                GoogleStoreUtils.showReviewDialog(LineMangaProgressiveBookViewerActivity.this, GoogleStoreUtils.DialogType.IINE, new GoogleStoreUtils.ReviewDialogListener() {
                    @Override
                    public final void onConfirmed() {
                        endGuideView.clickGuard.lastCheckTime = System.currentTimeMillis();
                    }
                });
            }
        }

        @Override
        public final void onAuthorImgClicked() {
        }

        @Override
        public final void onRelatedBookClicked() {
            // Marks the exit as a link before returning to the main screen with the collected
            // book.
            linked = true;
            returnToMain(book.collectingBook);
        }

        @Override
        public final void onFavoriteClicked() {
            // Starts a toggle only when no other is pending; both callbacks clear the flag and
            // hide the loading indicator.
            if (!subscriptionInProgress) {
                subscriptionInProgress = true;
                showLoading();
                DefaultErrorApiCallback<ApiResponse> cb = new DefaultErrorApiCallback<ApiResponse>() {

                    @Override
                    public void success(ApiResponse response) {
                        super.success(response);
                        hideLoading();
                        // The one-time wish-list tip appears only when subscribing (isSubscribed
                        // is still false before the flip), the tip has not been shown yet and the
                        // activity is not finishing.
                        if (!isSubscribed && !PrefUtils.getInstance(LineMangaProgressiveBookViewerActivity.this).isFirstTimeWishListTip() && !isFinishing()) {
                            PrefUtils.getInstance(LineMangaProgressiveBookViewerActivity.this).setFirstTimeWishListTip();
                            new AlertDialogHelper(LineMangaProgressiveBookViewerActivity.this).createOkDialog(getString(R.string.subscribe_tip), null).show(getSupportFragmentManager(), "CommonDialog");
                        }
                        isSubscribed = !isSubscribed;
                        if (endGuideView != null) endGuideView.updateFavoriteState(isSubscribed);
                        subscriptionInProgress = false;
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        hideLoading();
                        subscriptionInProgress = false;
                    }
                };

                LineAnalyticsUtil.ParamBuilder params = new LineAnalyticsUtil.ParamBuilder();
                params.setScreen("viewer").setMenu("viewer_end");
                // The call and the analytics click target are both chosen from the current state:
                // subscribed means turn off, otherwise turn on.
                if (isSubscribed) {
                    SubscriptionTaskHelper.setSubscribed(ItemType.PRODUCT, book.productId, false, cb);
                    params.setClickTarget("bookmark_off");
                } else {
                    SubscriptionTaskHelper.setSubscribed(ItemType.PRODUCT, book.productId, true, cb);
                    params.setClickTarget("bookmark_on");
                }
                LineAnalyticsUtil.trackClick(params.params);
            }
        }
    }

    /**
     * Loads one episode: onPreExecute shows loading on the main thread, fetchBookData runs on a
     * worker thread, and onPostExecute applies the result back on the main thread.
     */
    class ProgressiveBookInfoDownloadTask extends AsyncTask<Void, Void, AsyncResult<ProgressBookResult>> {

        private String bookId;
        private Context context;

        public ProgressiveBookInfoDownloadTask(Context context, String bookId) {
            this.context = context;
            this.bookId = bookId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected AsyncResult<ProgressBookResult> doInBackground(Void... params) {
            return fetchBookData();
        }

        /**
         * Any exception, including NoServiceRegionException, is caught into result.error rather
         * than propagating. Besides the returned data, this method writes activity fields
         * directly: missionSticker, stopped, readDirection, currentReadDirection, verticalMode,
         * isSubscribed, product2 and purchaseManager.
         */
        private AsyncResult<ProgressBookResult> fetchBookData() {
            AsyncResult<ProgressBookResult> result = new AsyncResult<ProgressBookResult>();
            API api = new API(context);
            try {
                ProgressBookResult progressBookResult = new ProgressBookResult();
                PeriodicReserveResult reserveResult = api.reservePeriodicBook(bookId);
                if (reserveResult != null) {
                    progressBookResult.downloadLink = reserveResult.getDownloadLink();
                    // Each sticker id is stored in preferences, and missionSticker ends up holding
                    // the last sticker in the list.
                    if (reserveResult.hasMissionStickers()) {
                        PrefUtils prefUtils = PrefUtils.getInstance(LineMangaProgressiveBookViewerActivity.this);
                        for (MissionSticker sticker : reserveResult.getMissionStickers()) {
                            prefUtils.addStickerId(sticker.id);
                            missionSticker = sticker;
                        }
                    }
                }
                API.BookProductData responseFlipReader = api.getPeriodicBookDetailV2(bookId,false, true);
                Book book = responseFlipReader.getBook();
                if (responseFlipReader.getProduct() != null) {
                    // stopped holds the product's enableChangeWayOfRead flag and is what the
                    // direction choice below depends on.
                    stopped = responseFlipReader.getProduct().enableChangeWayOfRead;
                }
                // The saved reading direction is used only when the product allows changing it.
                if (readDirection == 0) {
                    // readDirection is chosen only while it is still 0. For example, if the
                    // product allows changing and the saved direction is 1, vertical mode is used;
                    // otherwise the book's own way of reading applies.
                    if (stopped && PrefUtils.getInstance(LineMangaProgressiveBookViewerActivity.this).getViewerReadDirection() != 0) {
                        readDirection = PrefUtils.getInstance(LineMangaProgressiveBookViewerActivity.this).getViewerReadDirection();
                    } else {
                        readDirection = book.getWayOfRead();
                    }
                }
                currentReadDirection = readDirection;
                // Vertical mode is exactly readDirection 1.
                verticalMode = readDirection == 1;
                // Thrown after the direction fields are set, so those fields keep their new values
                // even on this error path.
                if (!book.distribution_region) {
                    throw new NoServiceRegionException();
                }

                if (responseFlipReader.getProduct() != null) {
                    isSubscribed = responseFlipReader.getProduct().isSubScribed;
                    book.productId = responseFlipReader.getProduct().id;
                }
                progressBookResult.book = book;
                // A null product leaves product2 null, and setupPurchaseManager then returns
                // without building a manager.
                product2 = responseFlipReader.getProduct();
                setupPurchaseManager(product2);
                result.data = progressBookResult;
            } catch (Exception e) {
                result.error = e;
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(AsyncResult<ProgressBookResult> result) {
            DebugLog.trace();
            // On any error, finishLoading either closes the screen or keeps the episode already
            // shown.
            if (result.hasError()) {
                Utils.showError(context, result.error);
                finishLoading();
                return;
            }
            ProgressBookResult progressBookResult = result.data;
            if (progressBookResult != null && progressBookResult.book != null && !TextUtils.isEmpty(progressBookResult.book.id)
                    && progressBookResult.downloadLink != null) {
                DownloadLink downloadLink = progressBookResult.downloadLink;
                // An empty link means the server refused it. Each listed error code has its own
                // message, and a null or unlisted code shows the default error.
                if (TextUtils.isEmpty(downloadLink.downloadLink)) {
                    DebugLog.log("downloadLink = %s errorCode = %s", downloadLink.downloadLink, downloadLink.errorCode);
                    if (downloadLink.errorCode == null) {
                        Utils.showDefaultError(context);
                    } else if (downloadLink.errorCode.equals("10007")) {
                        Toast.makeText(context, getString(R.string.error_book_not_supported), Toast.LENGTH_SHORT).show();
                    } else if (downloadLink.errorCode.equals("10010")) {
                        Toast.makeText(context, getString(R.string.error_reading_ahead_restricted), Toast.LENGTH_SHORT).show();
                    } else if (downloadLink.errorCode.equals("10011") || downloadLink.errorCode.equals("10012")) {
                        Toast.makeText(context, getString(R.string.error_no_service_region), Toast.LENGTH_SHORT).show();
                    } else if (downloadLink.errorCode.equals("10008")) {
                        Utils.showNoDistributionError(context);
                    } else {
                        Utils.showDefaultError(context);
                    }
                    finishLoading();
                    return;
                }
                Book book = progressBookResult.book;
                if (book != null) {
                    book.is_periodic = true;
                }
                // The screen is tracked only when an earlier book is already shown, that is, when
                // switching episodes rather than on the first load.
                if (LineMangaProgressiveBookViewerActivity.this.book != null) {
                    LineAnalyticsUtil.ParamBuilder params = new LineAnalyticsUtil.ParamBuilder();
                    String productId = book != null ? book.productId : "";
                    params.setMenu("viewer").put("item_type", "periodic")
                            .setProductId(productId).setBookId(this.bookId);
                    LineAnalyticsUtil.trackScreenWithParams("viewer", params.params);
                }

                setCurrentBook(book);
                product = product2;
                if (product2.enableMovieReward) {
                    initMovieReward();
                }
                // The viewer is ready only when the book enables ads and the user is logged in.
                setViewerReady(book.enableAd && LineManga.getInstance().isLoggedIn());
                currentBookId = book.id;
                LineMangaProgressiveBookViewerActivity.this.downloadLink = downloadLink;
                // Reaching the end moves to the next episode: if it needs a purchase confirmation,
                // the screen is locked to portrait and the book is handed to the purchase manager
                // 300 ms later; otherwise it loads from its beginning. Reaching the start moves to
                // the previous episode only when no confirmation is needed.
                overScrollListener = new RecyclerViewPager.OnOverScrollListener() {
                    @Override
                    public final void onOverScrollEnd() {
                        if (LineMangaProgressiveBookViewerActivity.this.book != null
                                && LineMangaProgressiveBookViewerActivity.this.book.nextBook != null
                                && !TextUtils.isEmpty(LineMangaProgressiveBookViewerActivity.this.book.nextBook.id)) {
                            if (LineMangaProgressiveBookViewerActivity.this.book.nextBook.needShowPurchaseConfirm()) {
                                if (purchaseManager == null) {
                                    setupPurchaseManager(product2);
                                }
                                if (purchaseManager != null) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            purchaseManager.selectBook(LineMangaProgressiveBookViewerActivity.this.book.getNextBook());
                                        }
                                    }, 300);
                                }
                            } else {
                                startInfoDownloadTask(LineMangaProgressiveBookViewerActivity.this.book.nextBook.id);
                                startAtBeginning = true;
                            }
                        }
                    }

                    @Override
                    public final void onOverScrollStart() {
                        if (LineMangaProgressiveBookViewerActivity.this.book != null
                                && LineMangaProgressiveBookViewerActivity.this.book.prevBook != null
                                && !TextUtils.isEmpty(LineMangaProgressiveBookViewerActivity.this.book.prevBook.id)) {
                            if (!LineMangaProgressiveBookViewerActivity.this.book.prevBook.needShowPurchaseConfirm()) {
                                startInfoDownloadTask(LineMangaProgressiveBookViewerActivity.this.book.prevBook.id);
                                startAtBeginning = false;
                            }
                        }
                    }
                };
                // Copies the like and comment state from the loaded book, where the menu and end
                // guide read them.
                iineCount = book.iineCount;
                isIine = book.isIine;
                commentCount = book.commentCount;
                hasComment = book.isComment;
                loadContent(book.id, null);

                if (mMenuView != null) {
                    // Syncs the menu's direction button with vertical mode.
                    mMenuView.setOnReadDirectionBtnChanged(readDirection == 1);
                }
                return;
            }
            // Reached when the book, its id or the download link is missing.
            Utils.showDefaultError(context);
            finishLoading();
        }

        /**
         * With no book shown yet the activity closes; otherwise the current episode stays and only
         * loading is hidden. For example, a failed next-episode load keeps the current episode on
         * screen.
         */
        private void finishLoading() {
            if (book == null) {
                finish();
            } else {
                hideLoading();
            }
        }

        @Override
        protected void onCancelled(AsyncResult<ProgressBookResult> asyncResult) {
            DebugLog.trace();
        }
    }

    /**
     * Carries the fetched book and download link from the worker thread to onPostExecute; either
     * may be null.
     */
    class ProgressBookResult {
        public Book book;
        public DownloadLink downloadLink;
    }
}
