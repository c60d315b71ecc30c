/*
 * Opens one episode of a periodic title in a viewer and keeps the reader's place in it.
 * createIntent packs the book id and the ignore-saved-position flag. onBookDetailLoaded reserves
 * the episode through periodicApi. On success it stores the reserve result, picks the reading mode
 * and layout on the first load only, and calls setupViewer. setupViewer lays out the images and
 * menu state, records mission stickers and restores the saved page. saveReadingData runs on every
 * pause and writes the product id, book id, time and current page through ProgressiveManager,
 * which setupViewer reads back at most once per activity. finish hands any earned mission sticker
 * back to the caller.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.data.ImagePair;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.PeriodicBookReserveResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.ProgressiveManager;
import jp.quatenex.linemanga.android.realm.object.PeriodicReadingData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.OpenViewerSchemaUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.BitmapUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.RecyclerViewPager;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewerType;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageList;

public class OriginalPeriodicViewActivity extends BaseOriginalPeriodicViewActivity {

    private static final String KEY_IS_IGNORE_LAST_READ_INDEX = "key_is_ignore_last_read_index";

    /**
     * Uses the saved reading position, since the ignore flag defaults to false.
     */
    public static Intent createIntent(Context context, String bookId) {
        return createIntent(context, bookId, false);
    }

    public static Intent createIntent(Context context, String bookId, boolean isIgnoreLastReadIndex) {
        Intent intent = new Intent(context, OriginalPeriodicViewActivity.class);
        // Stored under a literal key, so the code that reads the book id must use the same string.
        intent.putExtra("key_book_id", bookId);
        intent.putExtra(KEY_IS_IGNORE_LAST_READ_INDEX, isIgnoreLastReadIndex);
        return intent;
    }

    /** Whether the product lets the reader switch between vertical and paged reading. */
    private boolean enableChangeWayOfRead;
    /** The saved reading position is looked up once per activity. */
    private boolean isProgressRestored;

    /**
     * Returns true only when a book is loaded, it has no next book and it is marked as concluded;
     * with no book loaded it returns false.
     */
    protected final boolean isLastBook() {
        if (book == null) {
            return false;
        }
        return book.getNextBook() == null && book.isConclusion();
    }

    @Override
    protected final void onBookDetailLoaded(final String bookId, final BookDetailResult bookDetailResult, final boolean showFirstPage) {
        // The reading type is "friend_share" when the id equals the app's promoCode and is empty
        // otherwise; the reservation is always requested with a count of 1.
        final String readingType = bookId.equals(LineManga.getInstance().promoCode) ? "friend_share" : "";

        periodicApi.postReserveWithShare(bookId, 1, readingType).enqueue(new DefaultErrorApiCallback<PeriodicBookReserveResult>() {
            @Override
            public void success(PeriodicBookReserveResult result) {
                super.success(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared before the error check, so a later load can start even when this one
                // returned an error code.
                loading = false;
                // A missing result closes the activity only while no book is shown yet, so a
                // failed next or previous load keeps the current episode on screen.
                if (result == null || result.getResult() == null) {
                    Utils.showDataAcquisitionError(OriginalPeriodicViewActivity.this);
                    if (book == null) {
                        finish();
                    }
                    return;
                }
                if (!TextUtils.isEmpty(result.getResult().getErrorCodeAsString())) {
                    // handleErrorCode decides whether the error should close the viewer, but it
                    // closes only when no episode has been shown.
                    boolean needsFinish = OpenViewerSchemaUtil.handleErrorCode(OriginalPeriodicViewActivity.this, result.getResult().getErrorCodeAsString());
                    if (needsFinish && OriginalPeriodicViewActivity.this.book == null) {
                        finish();
                    }
                    return;
                }
                reserveResult = result;
                // Updated only when the detail carries a product; otherwise the previous value
                // stays, which is false on the first load.
                if (bookDetailResult != null && bookDetailResult.getResult() != null && bookDetailResult.getResult().getProduct() != null) {
                    enableChangeWayOfRead = bookDetailResult.getResult().getProduct().enableChangeWayOfRead;
                }
                // The first load sets the layout up; later loads (next or previous episode) reuse
                // the views.
                boolean first = isViewerMissing();
                applyBookDetail(bookDetailResult);
                // Read from the field after applyBookDetail and kept in a local for the rest of
                // this callback.
                final Book book = OriginalPeriodicViewActivity.this.book;
                startPoint = book.startPoint;
                if (first) {
                    // A stored direction preference overrides the book's own direction, but
                    // only when the product allows changing it; a stored 0 falls back to the
                    // book. A book with video always reads paged.
                    if (enableChangeWayOfRead && PrefUtils.getInstance(OriginalPeriodicViewActivity.this).getViewerReadDirection() != 0) {
                        readMode = PrefUtils.getInstance(OriginalPeriodicViewActivity.this).getViewerReadDirection();
                    } else {
                        // For example, a wayOfRead of 2 gives paged mode 2, and any other value, 0
                        // included, gives vertical mode 1.
                        readMode = book.getWayOfRead() == 2 ? 2 : 1;
                    }
                    if (result.getResult().isHasVideo()) {
                        readMode = 2;
                    }
                    // Only readMode 1 gets the vertical layout; any other stored value gets the
                    // horizontal one.
                    setContentView(readMode == 1 ? jp.linebd.lbdmanga.R.layout.vertical_line_manga_images_layout : jp.linebd.lbdmanga.R.layout.horizontal_line_manga_images_layout);
                    setupViewerListeners(menuListener, endGuideListener);
                    View mainLayout = findViewById(R.id.main_layout);
                    if (mainLayout != null) {
                        mainLayout.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.white));
                    }
                }
                // Runs on every load, not just the first, so the next or previous episode refills
                // the existing views.
                setupViewer(showFirstPage);

                LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                paramBuilder.setMenu("viewer")
                        .put("item_type", "periodic")
                        .setProductId(book.productId)
                        .setBookId(bookId);
                LineAnalyticsUtil.trackScreenWithParams("viewer", paramBuilder.params);
                if (product != null) {
                    // Refreshes the detail once more only when the episode needs a purchase
                    // confirmation and the waiting time has run out, that is, zero seconds remain.
                    if (book.needShowPurchaseConfirm() && product.getWaitingLeftSecond() == 0) {
                        refreshBookDetail(false);
                    }
                }
            }

            @Override
            public void failure(ApiResponse object) {
                super.failure(object);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A network failure also clears loading, and it closes the activity only if
                // nothing has been shown yet.
                loading = false;
                if (book == null) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the position when the user leaves or the process is killed
        // later.
        saveReadingData();
    }

    /**
     * Shows the reserved episode's images: in the vertical scroll view, or paged (single or double
     * page) with the end guide as the last page. The saved page of this episode is restored once;
     * otherwise the episode starts at its first page or, coming back from the next episode, at
     * its last.
     */
    private void setupViewer(final boolean showFirstPage) {
        final Book book = this.book;
        // Any missing piece, or an image count of 0, shows the default error and closes the
        // viewer, even when an earlier episode is already on screen.
        if (reserveResult == null || book == null ||
                TextUtils.isEmpty(book.getId()) || reserveResult.getResult() == null ||
                reserveResult.getResult().getImageData() == null || reserveResult.getResult().getImageData().getImageCount() == 0) {
            Utils.showDefaultError(this);
            finish();
            return;
        }

        bookId = book.getId();
        likeCount = book.getIineCount();
        commentCount = book.getCommentCount();
        hasCommented = book.isComment();
        isLiked = book.isIine();
        final List<Image> images = getImages();
        if (readMode == 1) {
            // Vertical mode builds a fresh image list for each episode and starts at the book's
            // startPoint.
            imageList = new LineMangaImageList(0);
            setImages(images, startPoint);
        } else {
            setupEndGuide(images, false, false);
            // In paged mode, over-scrolling past the last page opens the next episode, and
            // over-scrolling before the first page opens the previous one.
            pager.setOnOverScrollListener(new RecyclerViewPager.OnOverScrollListener() {
                @Override
                public void onOverScrollEnd() {
                    goToNextBook();
                }

                @Override
                public void onOverScrollStart() {
                    goToPrevBook();
                }
            });
        }
        // saveReadingState fills the menu's titles and like, comment and page state.
        saveReadingState();
        // The seek bar is zero-based: for example, 20 pages give a maximum of 19.
        viewerMenu.setSeekBarMax(getPageCount() - 1);
        viewerMenu.setReadDirectionBtnVisibility(enableChangeWayOfRead ? View.VISIBLE : View.GONE);
        viewerMenu.setOnReadDirectionBtnChanged(readMode == 1);
        setupEndGuide();
        // ミッションスタンプを取得
        final List<MissionSticker> missionStickers = reserveResult.getResult().getMissionStickers();
        if (missionStickers != null && missionStickers.size() > 0) {
            final PrefUtils pref = PrefUtils.getInstance(this);
            // Every sticker id is added to the preferences, while the field keeps only the last
            // sticker in the list, and that is the one finish returns.
            for (MissionSticker missionSticker : missionStickers) {
                pref.addStickerId(missionSticker.id);
                this.missionSticker = missionSticker;
            }
        }
        PeriodicReadingData periodicReadingData = null;
        // The flag is set even when nothing was saved, so later episodes opened in this activity
        // never jump to a stored page; with ignoreLastReadIndex set, no lookup happens.
        if (!isProgressRestored && !ignoreLastReadIndex) {
            periodicReadingData = ProgressiveManager.getInstance().loadPeriodicReadingData(this, book.productId);
            isProgressRestored = true;
        }
        // A saved page applies only to the episode it was saved for. Otherwise showFirstPage false
        // jumps to the last page, for example index 19 of 20 pages, which is used when coming back
        // from the next episode.
        if (periodicReadingData != null && bookId.equals(periodicReadingData.getBookId())) {
            moveToPage(periodicReadingData.getPageIndex());
        } else if (!showFirstPage) {
            moveToPage(getPageCount() - 1);
        }
    }

    @Override
    protected final void showPrevPage() {
    }

    @Override
    protected final void showNextPage() {
    }

    @Override
    protected final void onViewerChanged() {
        // Rebuilds the end guide only once a book is loaded.
        if (book != null) {
            setupEndGuide();
        }
    }

    /** The page shown: the scroll view's current image, or the pager's position. */
    private int getCurrentPage() {
        if (scrollView != null) {
            // The scroll view takes precedence over the pager, and a negative index is clamped to
            // 0; with neither view present the page is 0.
            return currentPageIndex < 0 ? 0 : currentPageIndex;
        }
        return pager == null ? 0 : pager.getCurrentPosition();
    }

    @Override
    protected final void saveReadingData() {
        // Saves only with a viewer and both ids; otherwise the earlier saved progress stays.
        if (!isViewerMissing() && book != null &&
                !TextUtils.isEmpty(book.productId) && !TextUtils.isEmpty(bookId)) {
            PeriodicReadingData periodicReadingData = new PeriodicReadingData();
            periodicReadingData.setProductId(book.productId);
            periodicReadingData.setBookId(bookId);
            periodicReadingData.setTimestamp(System.currentTimeMillis());
            periodicReadingData.setPageIndex(getCurrentPage());
            ProgressiveManager.getInstance().savePeriodicReadingData(this, periodicReadingData);
        }
    }

    @Override
    public void finish() {
        // A mission sticker earned while reading goes back to the screen that opened the viewer.
        if (missionSticker != null) {
            // Returns result code 1 with the sticker attached; with no sticker, the result is left
            // untouched.
            setResult(1, LineMangaMainActivity.putMissionSticker(new Intent(), missionSticker));
        }
        super.finish();
    }
}
