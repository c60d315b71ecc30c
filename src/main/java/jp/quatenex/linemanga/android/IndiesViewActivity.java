/*
 * Opens an indies episode and lets the reader page through it, move between episodes, like it and
 * comment on it. Opening fetches the book detail and accepts only a readMode of 1 or 2. On first
 * use it also fetches the product detail to learn the subscription state, then reserves the book;
 * the reserve result supplies the images that bindContent shows. Switching episodes through
 * loadBook follows the same detail-then-reserve chain behind a progress dialog and the loading
 * flag. bookResult, reserveResult, readMode and startPoint are shared by every step, and the
 * reading position is saved and restored per product through ProgressiveManager.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.IineResult;
import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.data.ImagePair;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesBookReserveResult;
import jp.quatenex.linemanga.android.data.IndiesBookResult;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.IndiesProductResult;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.ProgressiveManager;
import jp.quatenex.linemanga.android.realm.object.IndiesReadingData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu;
import jp.quatenex.linemanga.android.ui.SlideSeekBar;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.GoogleStoreUtils;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.OpenViewerSchemaUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.data.RestoreViewerType;
import jp.quatenex.linemanga.android.viewer.ui.epubview.BitmapUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.RecyclerViewPager;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewerType;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageList;

/**
 * Indies viewer built on BaseLineMangaViewActivity, whose inherited fields (bookId, productId,
 * pager, scrollView, viewerMenu, progressDialog) it fills from the indies API responses.
 */
public class IndiesViewActivity extends BaseLineMangaViewActivity {
    IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
    /**
     * Blocks a second loadBook while one is running; it is set before the detail request and
     * cleared on every success and failure path of both requests.
     */
    boolean loading;
    /**
     * Response of the accepted book detail; getCurrentBook reads the current episode from it, so
     * it is replaced only after a new episode's reserve succeeds.
     */
    IndiesBookResult bookResult;
    /**
     * Reserve response holding the image list and count; getPageCount and getImages read it
     * directly.
     */
    IndiesBookReserveResult reserveResult;
    /** Null until the product detail tells whether the reader subscribes to it. */
    private Boolean subscription;
    /** The saved reading position is looked up once per activity. */
    private boolean readingDataLoaded;
    /**
     * Taken from the intent only on a fresh start, so after the activity is recreated the saved
     * position is restored again.
     */
    private boolean ignoreLastReadIndex;
    /**
     * Like count shown in the menu and end guide; it is loaded from the book and then changed
     * locally by one on each like or unlike success.
     */
    private int iineCount;
    /**
     * True only when the reserve result enables ads and the user is logged in.
     */
    private boolean showAds;
    /**
     * Once true, the report button shows an "already sent" toast instead of opening the report
     * screen again.
     */
    private boolean userReported;
    private boolean liked;
    private boolean commented;

    /**
     * Handles the first detail load; every failure closes the viewer, and success leads to exactly
     * one reserve call.
     */
    private DefaultErrorApiCallback<IndiesBookResult> bookDetailCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse response) {
            IndiesBookResult bookResult = (IndiesBookResult) response;
            super.success(bookResult);
            // A book is accepted only with a non-empty id and a readMode of 1 or 2. Any other
            // response shows the not-found error and closes the viewer.
            if (bookResult != null && bookResult.getResult() != null && bookResult.getResult().getBook() != null && !TextUtils.isEmpty(bookResult.getResult().getBook().getId())
                && (bookResult.getResult().getBook().getWayOfRead() == 2 || bookResult.getResult().getBook().getWayOfRead() == 1)) {
                // Stored before the reserve so that getCurrentBook returns this book inside
                // reserveBook and reserveCallback.
                IndiesViewActivity.this.bookResult = bookResult;
                IndiesBook book = getCurrentBook();
                startPoint = book.getStartPoint();
                readMode = book.getWayOfRead();
                // The product detail is asked for only while the subscription state is unknown; if
                // the product comes back null it stays unknown and is asked again on the next
                // loadBookDetail.
                if (subscription == null) {
                    indiesApi.getProductDetail(book.getProductId()).enqueue(new ApiCallback() {
                        @Override
                        public void success(ApiResponse response) {
                            IndiesProductResult result = (IndiesProductResult) response;
                            super.success(result);
                            IndiesProduct product = result.getResult().getProduct();
                            if (product != null) {
                                subscription = product.isSubscription();
                            }
                            // Reserving follows on both success and failure, so a failed product
                            // lookup only leaves the favorite state unset.
                            reserveBook();
                        }

                        @Override
                        public void failure(ApiResponse response) {
                            super.failure(response);
                            reserveBook();
                        }
                    });
                } else {
                    reserveBook();
                }
            } else {
                Utils.showNoDistributionError(IndiesViewActivity.this);
                finish();
            }
        }

        @Override
        public void failure(ApiResponse response) {
            finish();
            super.failure(response);
        }

        // Reserves the current book's id; the answer goes to reserveCallback, which builds the
        // viewer.
        final void reserveBook() {
            IndiesBook book = getCurrentBook();
            IndiesViewActivity.this.indiesApi.reserve(book.getId()).enqueue(reserveCallback);
        }
    };

    /**
     * Finishes the first open: it picks the layout, creates the views and binds the images.
     */
    DefaultErrorApiCallback<IndiesBookReserveResult> reserveCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse response) {
            IndiesBookReserveResult result = (IndiesBookReserveResult) response;
            super.success(result);
            // An error code in a successful response stops the open; the viewer closes only when
            // handleErrorCode returns true, otherwise it stays without content.
            if (result.getError() != null && !TextUtils.isEmpty(result.getError().getErrorCode())) {
                if (OpenViewerSchemaUtil.handleErrorCode(IndiesViewActivity.this, result.getError().getErrorCode())) {
                    finish();
                }
            } else {
                IndiesViewActivity.this.reserveResult = result;
                showAds = reserveResult.getResult().enableAds && LineManga.getInstance().isLoggedIn();
                // readMode 1 gets the vertical layout and any other accepted mode, namely 2, the
                // horizontal one; initViews must run after setContentView so that the views exist.
                setContentView(readMode == 1 ? jp.linebd.lbdmanga.R.layout.vertical_line_manga_images_layout : jp.linebd.lbdmanga.R.layout.horizontal_line_manga_images_layout);
                initViews(menuListener, endGuideListener);
                View mainLayout = findViewById(R.id.main_layout);
                if (mainLayout != null) {
                    mainLayout.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.white));
                }
                // true keeps the first page when no saved position applies, instead of jumping to
                // the last page.
                bindContent(true);
            }
        }

        @Override
        public void failure(ApiResponse response) {
            finish();
            super.failure(response);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The intent is read only when bookId has not already been set.
        if (bookId == null) {
            bookId = intent.getStringExtra("key_book_id");
        }
        if (savedInstanceState == null) {
            ignoreLastReadIndex = intent.getBooleanExtra("key_is_ignore_last_read_index", false);
        }
        // Starts the detail, product and reserve chain; the views stay unset until reserveCallback
        // succeeds.
        loadBookDetail();
    }

    /**
     * Shows the reserved episode: in the vertical scroll view, or paged with the end guide as the
     * last page. The saved page of this episode is restored once; otherwise the episode starts at
     * its first page or, coming back from the next episode, at its last.
     */
    private void bindContent(boolean isBookFinish) {
        IndiesBook book = getCurrentBook();
        // A missing reserve result, book id or image data, or a zero image count, ends the viewer;
        // passing this check keeps getPageCount at least 1 for the seek bar below.
        if (reserveResult == null || book == null || TextUtils.isEmpty(getCurrentBook().getId()) || reserveResult.getResult() == null
            || reserveResult.getResult().imageData == null || reserveResult.getResult().imageData.imageCount == 0) {
            Utils.showDefaultError(this);
            finish();
            return;
        }

        bookId = book.getId();
        productId = book.getProductId();
        iineCount = book.getIineCount();
        commentCount = book.getCommentCount();
        commented = book.isComment();
        liked = book.isIine();
        userReported = book.isUserReport();
        // Vertical mode builds a fresh image list and starts it at startPoint, while paged mode
        // appends the end guide as a page.
        if (readMode == 1) {
            imageList = new LineMangaImageList(0);
            setImages(getImages(), startPoint);
        } else {
            setupEndGuide(getImages(), false, false);
        }
        // The favorite state is only pushed once the product detail has answered.
        if (subscription != null) getEndGuideView().updateFavoriteState(subscription.booleanValue());
        updateEndGuide();
        viewerMenu.setLikeState(liked, iineCount);
        viewerMenu.setCommentState(commented, commentCount);
        IndiesBook indiesBook = getCurrentBook();
        String title = indiesBook.getProductName();
        int volume = indiesBook.getVolume();
        viewerMenu.setTitle(title, String.valueOf(volume));

        // The label is 1-based while the seek bar counts from 0; with 20 images it reads "1 / 20"
        // and the bar runs 0 to 19, matching the page indices moveToPage takes.
        int pageIndex = 1;
        int pageCount = getPageCount();
        viewerMenu.setPageNumber(pageIndex, pageCount);
        viewerMenu.setUserReportButtonVisible(true);
        viewerMenu.setSeekBarMax(getPageCount() - 1);
        viewerMenu.setSeekBarVisibility(View.VISIBLE);
        // Pulling past the last page loads the next episode and past the first loads the previous
        // one; both ignore calls while a load is running.
        if (pager != null) pager.setOnOverScrollListener(new RecyclerViewPager.OnOverScrollListener() {
            @Override
            public final void onOverScrollEnd() {
                goToNextBook();
            }

            @Override
            public final void onOverScrollStart() {
                goToPrevBook();
            }
        });

        // The saved record is read only on the first bind; every later episode switch leaves data
        // null and never restores a saved page.
        IndiesReadingData data = null;
        if (!readingDataLoaded) {
            data = ProgressiveManager.getInstance().loadIndiesReadingData(this, productId);
            readingDataLoaded = true;
        }

        // A saved index applies only when it belongs to this episode and is not ignored. For
        // example, a saved index of 5 for this book id opens page 5. Without it, coming from the
        // previous episode (true) keeps the first page, and coming back from the next (false) with
        // 20 pages moves to page 19.
        if (data != null && bookId.equals(data.getBookId()) && !ignoreLastReadIndex) {
            moveToPage(data.getReadIndex());
        } else if (!isBookFinish) {
            moveToPage(getPageCount() - 1);
        }
    }

    /** Shows the given page: the scroll view scrolls to it, the pager pages to it. */
    private void moveToPage(int page) {
        // Vertical mode needs the scroll view and falls through to the pager when that is null;
        // with neither present nothing moves.
        if (readMode == 1 && scrollView != null) {
            scrollView.scrollToPage(page);
        } else if (pager != null) {
            pager.goToPage(page);
        }
    }

    /** The page shown: the scroll view's current image, or the pager's position. */
    private int getCurrentIndex() {
        if (readMode == 1) {
            // Negative values, before the scroll view has reported a page, count as page 0.
            return currentPageIndex < 0 ? 0 : currentPageIndex;
        }
        return pager == null ? 0 : pager.getCurrentPosition();
    }



    protected int getRestoreViewerType() {
        return RestoreViewerType.INDIES_PRODUCT.code;
    }

    protected void saveReadingData() {
        // Nothing is saved while the viewer or either id is missing, so no record can have an
        // empty key.
        if (!isViewerMissing() && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(bookId)) {
            IndiesReadingData data = new IndiesReadingData();
            data.setProductId(productId);
            data.setBookId(bookId);
            // Stored with the current time and the zero-based index that bindContent later passes
            // back to moveToPage.
            data.setUpdatedAt(System.currentTimeMillis());
            data.setReadIndex(getCurrentIndex());
            AppConfig.getVersionCode();
            ProgressiveManager.getInstance().saveIndiesReadingData(this, data);
        }
    }

    /**
     * Fills the end guide from the current book; the footer offers a next-episode arrow with the
     * next volume and name only when a next book exists, and otherwise ends the series.
     */
    protected void updateEndGuide() {
        EndGuideView endGuideView = getEndGuideView();
        IndiesBook book = getCurrentBook();
        String authorComment = book.getAuthorComment();
        IndiesBook nextBook = book.getNextBook();
        endGuideView.setAuthorImgVisibility(View.VISIBLE);
        endGuideView.setAuthorImg(book.getAuthorProfileImage());
        // An empty author name hides the title instead of showing blank text.
        if (TextUtils.isEmpty(book.getAuthorName())) {
            endGuideView.setTextTitleVisibility(View.GONE);
        } else {
            endGuideView.setTextTitleVisibility(View.VISIBLE);
            endGuideView.setTextTitle(book.getAuthorName());
        }
        endGuideView.setTextBody(authorComment);
        EndGuideView.EndGuideFooterType footerType;
        if (nextBook != null) {
            // readMode 1 is treated as vertical reading here, matching the split images in
            // getImages.
            if (readMode == 1) {
                footerType = EndGuideView.EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE;
            } else {
                footerType = EndGuideView.EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE;
            }
            endGuideView.setArrowText(nextBook.getVolume(), nextBook.getName());
        } else {
            footerType = EndGuideView.EndGuideFooterType.END_EPISODE;
        }
        endGuideView.setFooterButtons(footerType);
        endGuideView.updateLikeState(liked, iineCount);
        endGuideView.updateCommentState(commented, commentCount);
    }

    /**
     * Starts loading the next episode when one exists. The loading is asynchronous, so the
     * returned value is still computed from the book that was current when this was called: true
     * only when a next book exists and the mobile connection flag is set.
     */
    public final boolean goToNextBook() {
        DebugLog.trace();
        IndiesBook currentBook = getCurrentBook();
        IndiesBook nextBook = currentBook.getNextBook();
        if (nextBook != null) {
            loadBook(nextBook.getId(), true);
        }
        return getCurrentBook().getNextBook() != null && LineManga.getInstance().mobileConnected;
    }

    /**
     * Like goToNextBook, but it first saves the reading position, so returning to this episode can
     * resume where the reader left off.
     */
    public final boolean goToPrevBook() {
        DebugLog.trace();
        IndiesBook currentBook = getCurrentBook();
        IndiesBook prevBook = currentBook.getPrevBook();
        if (prevBook != null) {
            saveReadingData();
            loadBook(prevBook.getId(), false);
        }
        return getCurrentBook().getPrevBook() != null && LineManga.getInstance().mobileConnected;
    }

    /**
     * Switches episodes in place. It fetches and checks the detail, reserves it, replaces the
     * shared state and rebinds, with isNext choosing the first page (true) or last page (false).
     */
    private void loadBook(String bookId, final boolean isNext) {
        if (loading) return;
        // A single dialog is created lazily and reused for every switch; it cannot be cancelled,
        // so the reader waits for the result.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(jp.linebd.lbdmanga.R.string.loading_progress));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        loading = true;
        if (pager != null) {
            pager.resetScale();
        }
        // Requested id reported to analytics after a successful switch.
        final String finalBookId = bookId;
        indiesApi.getBookDetail(bookId).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse response) {
                final IndiesBookResult bookResult = (IndiesBookResult) response;
                super.success(bookResult);
                // Same acceptance rule as the first load; a rejected book here ends the whole
                // activity, not just the switch.
                if (bookResult != null && bookResult.getResult() != null && bookResult.getResult().getBook() != null
                    && !TextUtils.isEmpty(bookResult.getResult().getBook().getId())
                    && (bookResult.getResult().getBook().getWayOfRead() == 2 || bookResult.getResult().getBook().getWayOfRead() == 1)) {
                    indiesApi.reserve(bookResult.getResult().getBook().getId()).enqueue(new DefaultErrorApiCallback() {
                        @Override
                        public void success(ApiResponse response) {
                            final IndiesBookReserveResult result = (IndiesBookReserveResult) response;
                            super.success(result);
                            // On a reserve error the current episode stays on screen, and the
                            // activity is not closed whatever handleErrorCode returns.
                            if (result.getError() != null && !TextUtils.isEmpty(result.getError().getErrorCode())) {
                                OpenViewerSchemaUtil.handleErrorCode(IndiesViewActivity.this, result.getError().getErrorCode());
                                progressDialog.dismiss();
                                loading = false;
                            } else {
                                // Both results are replaced together before bindContent, because
                                // bindContent and getPageCount read the new episode from these
                                // fields.
                                reserveResult = result;
                                IndiesViewActivity.this.bookResult = bookResult;
                                IndiesBook book = getCurrentBook();
                                startPoint = book.getStartPoint();
                                readMode = book.getWayOfRead();
                                bindContent(isNext);
                                progressDialog.dismiss();
                                loading = false;
                                LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                                builder.setScreen("viewer")
                                    .put("item_type", "indies")
                                    .setProductId(productId)
                                    .setBookId(finalBookId);
                                LineAnalyticsUtil.trackScreenWithParams("viewer", builder.params);
                            }
                        }

                        @Override
                        public void failure(ApiResponse response) {
                            super.failure(response);
                            progressDialog.dismiss();
                            loading = false;
                        }
                    });
                } else {
                    Utils.showNoDistributionError(IndiesViewActivity.this);
                    progressDialog.dismiss();
                    loading = false;
                    finish();
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                progressDialog.dismiss();
                loading = false;
            }
        });
    }

    /**
     * Passes the flag to the end guide's favorite state, doing nothing before the end guide
     * exists.
     */
    protected void setEndGuideVisible(boolean isVisible) {
        if (getEndGuideView() != null) {
            getEndGuideView().updateFavoriteState(isVisible);
        }
    }

    @Override
    protected EndGuideView.EndGuideViewListener getEndGuideListener() {
        return endGuideListener;
    }

    public static Intent createIntent(Context context, String bookId) {
        return createIntentWithIgnoreLastRead(context, bookId, false);
    }

    /**
     * Builds the launch intent with the two extras onCreate reads; true makes the viewer ignore
     * the saved page on its first bind.
     */
    public static Intent createIntentWithIgnoreLastRead(Context context, String bookId,
                                                        boolean ignoreLastRead) {
        Intent i = new Intent(context, IndiesViewActivity.class);
        i.putExtra("key_book_id", bookId);
        i.putExtra("key_is_ignore_last_read_index", ignoreLastRead);
        return i;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Result of the episode list opened with request code 200 from onEpisodeListClicked.
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    String selectedId = EpisodeListActivity.getSelectedId(intent);
                    // An empty selection or the episode already shown changes nothing.
                    if (!TextUtils.isEmpty(selectedId) && !selectedId.equals(bookId)) {
                        if (!isEndGuideShowing()) {
                            // While reading, the chosen episode is loaded in place starting from
                            // its first page; with the end guide up only bookId is changed, and
                            // the reload below shows it.
                            loadBook(selectedId, true);
                        } else {
                            this.bookId = selectedId;
                        }
                    }
                }
                // While the end guide is showing, the whole detail is reloaded through
                // loadBookDetail using bookId. This also happens when the episode list was
                // cancelled.
                if (isEndGuideShowing()) {
                    loadBookDetail();
                }
                break;
            // Result of the report screen opened with code 1000; success blocks further reports
            // through userReported. Other codes, including the comment list's 100, go to the base
            // class.
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    userReported = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected int getPageCount() {
        // Requires reserveResult and its image data to be set, which bindContent checks before
        // using it.
        return reserveResult.getResult().imageData.imageCount;
    }

    @Override
    protected ItemType getItemType() {
        return getCurrentBook().getType();
    }

    protected void loadBookDetail() {
        indiesApi.getBookDetail(bookId).enqueue(bookDetailCallback);
    }

    @Override
    protected List<Image> getImages() {
        // Null until the first reserve succeeds.
        if (reserveResult == null) return null;
        return reserveResult.getResult().imageData.images;
    }

    protected void startPurchase() {
        // Opens the product screen in the main activity for the current book's product.
        startActivity(LineMangaMainActivity.createIndiesProductIntent(this, getCurrentBook().getProductId()));
    }

    /**
     * Returns null until a detail response has been accepted.
     */
    protected IndiesBook getCurrentBook() {
        if (bookResult != null && bookResult.getResult() != null) {
            return bookResult.getResult().getBook();
        }
        return null;
    }

    protected boolean isConclusionReached() {
        IndiesBook indiesBook = getCurrentBook();
        if (indiesBook == null) return false;
        // True only on the last episode of a product marked as concluded.
        return indiesBook.getNextBook() == null && indiesBook.isConclusion();
    }

    private LineMangaViewerMenu.LineMangaMenuListener menuListener = new LineMangaViewerMenu.LineMangaMenuListener() {
        @Override
        public final void onEpisodeListClicked() {
            // Cancels the pending auto-hide so the menu is not hidden while the episode list is
            // open.
            if (hideMenuRunnable != null) {
                viewerMenu.removeCallbacks(hideMenuRunnable);
            }
            IndiesBook book = getCurrentBook();
            // The current book id is sent so the list can mark it; the chosen id comes back
            // through onActivityResult with code 200.
            Intent intent = EpisodeListActivity.createIndiesProductIntent(IndiesViewActivity.this, book.getProductId(), getCurrentBook().getProductName(), book.getId());
            startActivityForResult(intent, 200);
        }

        @Override
        public final void onCloseClicked() {
            // The reading position is saved before the activity finishes.
            saveReadingData();
            finish();
        }

        @Override
        public final void onLikeClicked() {
            // Both like buttons are disabled until the callback answers, so only one like or
            // unlike request is in flight; liked picks between delete and create.
            if (liked) {
                viewerMenu.setLikeBtnEnable(false);
                getEndGuideView().setLikeBtnEnable(false);
                iineApi.delete(null, bookId).enqueue(unlikeCallback);
            } else {
                viewerMenu.setLikeBtnEnable(false);
                getEndGuideView().setLikeBtnEnable(false);
                iineApi.createOrUpdate(null, bookId).enqueue(likeCallback);
            }
        }

        @Override
        public final void onCommentClicked() {
            if (getCurrentBook() != null) {
                startActivityForResult(CommentListActivity.createIndiesBookIntent(IndiesViewActivity.this, getCurrentBook().getId(), getCurrentBook().getVolume()), 100);
            }
        }

        @Override
        public final void onShareClicked() {
            showShareDialog(false);
        }

        @Override
        public final void onUserReportClicked() {
            if (userReported) {
                LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.user_report_already_sent);
            } else {
                startActivityForResult(UserReportActivity.createIndiesUserReportIntent(IndiesViewActivity.this, bookId),
                    1000);
            }
        }

        @Override
        public final void onSeekProgressChanged(int progress, boolean fromUser) {
            // The page label is updated only for user drags.
            if (fromUser) {
                int widgetPageCount = getPageCount();
                if (viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER) {
                    progress = BitmapUtils.getAdjustedPageIndex(
                        progress,
                        getPageCount(),
                        startPoint,
                        false,
                        true,
                        false,
                        false
                    );
                }

                viewerMenu.setPageNumber(progress + 1, widgetPageCount);
                // Only the horizontal mode refreshes the page indicator after the label changes.
                if (readMode == 2) {
                    viewerMenu.refreshPageIndicator();
                }
            }
        }

        @Override
        public final void onSeekStarted() {
            // Marks a drag in progress and stops the menu from hiding during it.
            dragging = true;
            viewerMenu.removeCallbacks(hideMenuRunnable);
        }

        @Override
        public final void onSeekStopped(SlideSeekBar seekBar) {
            if (pager != null) {
                // Item views are reset before the jump, then the zero-based bar position is used
                // directly as the page index.
                ViewUtils.resetItemViewers(pager);
            }
            moveToPage(seekBar.getProgress());
            dragging = false;
        }

        // This viewer gives these menu actions no behaviour.
        @Override
        public final void onSettingsClicked() {

        }
        public final void onHelpClick() {

        }

        @Override
        public final void onBookmarkClicked() {

        }
        public final void onFavoriteClick() {

        }

        @Override
        public final void onPrevClicked() {

        }

        @Override
        public final void onNextClicked() {

        }
    };

    /**
     * Applies a successful like: it raises the count by one and marks both views liked. It flips
     * liked, which was false when the request was sent, so it becomes true. A failure only
     * re-enables the buttons and keeps the old state.
     */
    private DefaultErrorApiCallback<IineResult> likeCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse response) {
            super.success((IineResult) response);
            iineCount++;
            viewerMenu.setLikeState(true, iineCount);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().updateLikeState(true, iineCount);
            getEndGuideView().setLikeBtnEnable(true);
            liked = !liked;
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().setLikeBtnEnable(true);
        }
    };

    /**
     * Mirror of likeCallback: it lowers the count by one, marks both views unliked and flips liked
     * from true to false; a failure only re-enables the buttons.
     */
    private DefaultErrorApiCallback<IineResult> unlikeCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse response) {
            super.success((IineResult) response);
            iineCount--;
            viewerMenu.setLikeState(false, iineCount);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().updateLikeState(false, iineCount);
            getEndGuideView().setLikeBtnEnable(true);
            liked = !liked;

        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().setLikeBtnEnable(true);
        }
    };

    /**
     * Actions from the end guide shown after the last page; like and comment reuse the same
     * requests and callbacks as the menu.
     */
    private EndGuideView.EndGuideViewListener endGuideListener = new EndGuideView.EndGuideViewListener() {
        @Override
        public final void onLikeClicked() {
            if (liked) {
                viewerMenu.setLikeBtnEnable(false);
                getEndGuideView().setLikeBtnEnable(false);
                iineApi.delete(null,
                    bookId).enqueue(unlikeCallback);
            } else {
                viewerMenu.setLikeBtnEnable(false);
                getEndGuideView().setLikeBtnEnable(false);
                iineApi.createOrUpdate(null,
                    bookId).enqueue(likeCallback);
            }

            // liked still holds its value from before the click here, because the callback has not
            // run yet. The review dialog therefore appears when the reader likes, not unlikes, the
            // last episode.
            if (getCurrentBook().getNextBook() == null && !liked) {
                GoogleStoreUtils.showReviewDialog(IndiesViewActivity.this, GoogleStoreUtils.DialogType.IINE, new GoogleStoreUtils.ReviewDialogListener() {
                    @Override
                    public final void onConfirmed() {
                        // On confirmation the end guide's click guard time is set to now.
                        getEndGuideView().clickGuard.lastCheckTime = System.currentTimeMillis();
                    }
                });
            }
        }

        @Override
        public final void onRelatedBookClicked() {
            // The related-book button leads to the product screen through startPurchase.
            startPurchase();
        }

        @Override
        public final void onCommentClicked() {
            if (getCurrentBook() != null) {
                startActivityForResult(CommentListActivity.createIndiesBookIntent(IndiesViewActivity.this, getCurrentBook().getId(), getCurrentBook().getVolume()), 100);
            }
        }

        @Override
        public final void onAuthorImgClicked() {
            IndiesBook currentBook = getCurrentBook();
            // Opens the author's book list using the author id and name of the current episode.
            Intent intent = LineMangaMainActivity.createIndiesAuthorBookListIntent(IndiesViewActivity.this, currentBook.getAuthorId(), currentBook.getAuthorName());
            startActivity(intent);
        }

        @Override
        public final void onFavoriteClicked() { }
    };

    @Override
    protected final void onViewerChanged() {
        // Refreshes the end guide only after a book detail has been accepted, since updateEndGuide
        // reads the current book.
        if (getCurrentBook() != null) {
            updateEndGuide();
        }
    }

    @Override
    protected final void loadNextEpisode() {
        goToNextBook();
    }

    /**
     * Asking whether the viewer can scroll on also starts loading the next episode when one
     * exists; canScrollPrevious likewise saves the position and loads the previous one.
     */
    @Override
    public final boolean canScrollNext() {
        return goToNextBook();
    }

    @Override
    public final boolean canScrollPrevious() {
        return goToPrevBook();
    }
}
