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

/**
 * Viewer for periodic books: once book detail loads, it reserves the book and builds the page list
 * from the reserve result's image data.
 */
public class OriginalPeriodicViewActivity extends BaseOriginalPeriodicViewActivity {

    private static final String KEY_IS_IGNORE_LAST_READ_INDEX = "key_is_ignore_last_read_index";
    boolean hasVideo;
    ViewerType defaultViewerType;
    boolean enableChangeWayOfRead;
    boolean needsReload;

    /**
     * Defaults isIgnoreLastReadIndex to false, so setupViewer restores saved progress or jumps to
     * the last page.
     */
    public static Intent createIntent(Context context, String bookId) {
        return createIntent(context, bookId, false);
    }

    public static Intent createIntent(Context context, String bookId, boolean isIgnoreLastReadIndex) {
        Intent intent = new Intent(context, OriginalPeriodicViewActivity.class);
        intent.putExtra("key_book_id", bookId);
        intent.putExtra(KEY_IS_IGNORE_LAST_READ_INDEX, isIgnoreLastReadIndex);
        return intent;
    }

    @Override
    protected boolean isLastBook() {
        if (book == null) {
            return false;
        }
        // Counts as last only when there is no next book and the book is marked concluded; a
        // missing next book alone is not enough.
        return book.getNextBook() == null && book.isConclusion();
    }

    @Override
    protected final void onBookDetailLoaded(final String bookId, final BookDetailResult bookDetailResult, final boolean isIgnoreLastReadIndex) {
        // "friend_share" is sent only when the book id equals the promo code; otherwise the
        // reading type is empty.
        final String readingType = bookId.equals(LineManga.getInstance().promoCode) ? "friend_share" : "";

        periodicApi.postReserveWithShare(bookId, 1, readingType).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse object) {
                // Assumes the reserve call answers with a PeriodicBookReserveResult; any other
                // subtype throws ClassCastException here.
                PeriodicBookReserveResult result = (PeriodicBookReserveResult) object;
                super.success(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared before the error check, so a later reserve can start even when this one
                // returned an error code.
                loading = false;
                // A non-empty error code means the reserve failed. The handler decides whether to
                // close, but the activity only finishes if no book is shown yet, so an open viewer
                // stays.
                if (!TextUtils.isEmpty(result.getResult().getErrorCodeAsString())) {
                    boolean needsFinish = OpenViewerSchemaUtil.handleErrorCode(OriginalPeriodicViewActivity.this, result.getResult().getErrorCodeAsString());
                    if (needsFinish && OriginalPeriodicViewActivity.this.book == null) {
                        finish();
                    }
                } else {
                    reserveResult = result;
                    if (reserveResult.getResult() != null) {
                        hasVideo = reserveResult.getResult().isHasVideo();
                        // A book with video always uses the single horizontal pager, as both the
                        // default and the current type.
                        if (hasVideo) {
                            defaultViewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;
                            viewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;
                        }
                    }
                    if (wayOfRead == 1
                            && adsEnabled
                            && pager.getScaleFactor() > 1.0f) {
                        pager.resetScale();
                    }
                    // enableChangeWayOfRead keeps its previous value when the detail or product is
                    // missing.
                    if (bookDetailResult != null && bookDetailResult.getResult() != null && bookDetailResult.getResult().getProduct() != null) {
                        enableChangeWayOfRead = bookDetailResult.getResult().getProduct().enableChangeWayOfRead;
                    }
                    // The first load inflates the layout and calls initViewer. Later loads reuse
                    // the views, call setupViewer directly, and are the only path that logs the
                    // viewer screen.
                    if (book == null) {
                        // 初回処理時
                        applyBookDetail(bookDetailResult);
                        final Book book = OriginalPeriodicViewActivity.this.book;
                        startPoint = book.startPoint;
                        // A stored direction preference overrides the book's own direction, but
                        // only when the product allows changing it; a stored 0 falls back to the
                        // book.
                        if (enableChangeWayOfRead && PrefUtils.getInstance(OriginalPeriodicViewActivity.this).getViewerReadDirection() != 0) {
                            wayOfRead = PrefUtils.getInstance(OriginalPeriodicViewActivity.this).getViewerReadDirection();
                        } else {
                            wayOfRead = book.getWayOfRead();
                        }
                        setContentView(jp.linebd.lbdmanga.R.layout.epub_viewer_activity);
                        initViews(menuListener, endGuideListener);
                        View mainLayout = findViewById(R.id.main_layout);
                        if (mainLayout != null) {
                            mainLayout.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.white));
                        }
                    } else {
                        applyBookDetail(bookDetailResult);
                        final Book book = OriginalPeriodicViewActivity.this.book;
                        startPoint = book.startPoint;
                        if (enableChangeWayOfRead && PrefUtils.getInstance(OriginalPeriodicViewActivity.this).getViewerReadDirection() != 0) {
                            wayOfRead = PrefUtils.getInstance(OriginalPeriodicViewActivity.this).getViewerReadDirection();
                        } else {
                            wayOfRead = book.getWayOfRead();
                        }
                        showMenu(isIgnoreLastReadIndex);

                        LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                        paramBuilder.setMenu("viewer")
                                .put("item_type", "periodic")
                                .setProductId(productId)
                                .setBookId(bookId);
                        LineAnalyticsUtil.trackScreenWithParams("viewer", paramBuilder.params);
                    }
                    if (viewerMenu != null) {
                        viewerMenu.setOnReadDirectionBtnChanged(wayOfRead == 1);
                    }
                    reloadIfUnlockPending();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (product != null) {
                        Product p = OriginalPeriodicViewActivity.this.product;
                        if (book.needShowPurchaseConfirm() && p.getWaitingLeftSecond() == 0) {
                            refreshBookDetail(false);
                        }
                    }
                }
            }

            @Override
            public void failure(ApiResponse object) {
                super.failure(object);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                loading = false;
                // A failed first reserve leaves nothing to show, so the activity closes; later
                // failures keep the current book.
                if (book == null) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewerMenu != null) {
            // needsReload is cleared after reloading so the next resume does not reload again; the
            // seek bar position is reapplied on every resume.
            if (needsReload) {
                reloadBookDetail();
                needsReload = false;
            }
            pager.moveToPosition(viewerMenu.seekBar.getProgress(), false, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveReadingData();
    }

    @Override
    protected final void saveReadingState() {
        super.saveReadingState();
        // The seek bar is 0-based: 10 pages give a max of 9.
        viewerMenu.setSeekBarMax(getPageCount() - 1);
        reloadIfUnlockPending();
    }

    /**
     * Only toggles the read-direction button: visible when the direction may be changed, gone
     * otherwise. Expects viewerMenu to be set.
     */
    private void reloadIfUnlockPending() {
        viewerMenu.setReadDirectionBtnVisibility(enableChangeWayOfRead ? View.VISIBLE : View.GONE);
    }

    @Override
    protected final void showMenu(final boolean isIgnoreLastReadIndex) {
        final BaseLineMangaViewActivity.LayoutAdapter adapter;
        final Book book = this.book;
        // Missing reserve data, a missing book id or zero images: the default error is shown and
        // the activity closes before any field is set.
        if (reserveResult == null || book == null ||
                TextUtils.isEmpty(book.getId()) || reserveResult.getResult() == null ||
                reserveResult.getResult().getImageData() == null || reserveResult.getResult().getImageData().getImageCount() == 0) {
            Utils.showDefaultError(this);
            finish();
            return;
        }

        // productId is null without a product, and saveReadingData then skips saving.
        productId = product == null ? null : this.product.id;
        bookId = book.getId();
        volume = book.getVolume();
        iineCount = book.getIineCount();
        commentCount = book.getCommentCount();
        hasComment = book.isComment();
        isIine = book.isIine();
        // 見開き設定ならページのペアでリストを生成
        if (viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER) {
            final ArrayList<ImagePair> imagePairs = arrangeImages(BitmapUtils.makeImagePairs(reserveResult.getResult().getImageData().getImages(), this.startPoint));
            if (adsEnabled) {
                // NOTE: 終端ガイドを追加
                ImagePair lastPair = new ImagePair(null, null);
                // Same viewType value as the single-page end guide entry below; keep the two in
                // step.
                lastPair.viewType = 3;
                imagePairs.add(lastPair);
            }
            adapter = new BaseLineMangaViewActivity.LayoutAdapter(this, pager, imagePairs, clickListener);
        } else {
            // 単ページのリストを生成
            final List<Image> images = arrangeImages(getImages());
            // VERTICAL_FREE gets no end-guide page; the EndGuideView shows its lap display
            // instead.
            if (adsEnabled && viewerType != ViewerType.VERTICAL_FREE) {
                final Image endGuide = new Image();
                endGuide.viewType = 3;
                images.add(endGuide);
            }
            adapter = new BaseLineMangaViewActivity.LayoutAdapter(this, pager, images, clickListener);
        }
        final EndGuideView endGuideView = new EndGuideView(this);
        endGuideView.setIsShowLap(viewerType == ViewerType.VERTICAL_FREE && adsEnabled);
        endGuideView.setEndGuideViewListener(this.endGuideListener);
        adapter.setEndGuideView(endGuideView);
        pager.setAdapter(adapter);

        onViewerChanged();
        // Must follow setAdapter, since saveReadingState sizes the seek bar from getPageCount().
        saveReadingState();
        // ミッションスタンプを取得
        final List<MissionSticker> missionStickers = reserveResult.getResult().getMissionStickers();
        // Every sticker id is recorded in preferences, but only the last sticker stays in
        // missionSticker.
        if (missionStickers != null && missionStickers.size() > 0) {
            final PrefUtils pref = PrefUtils.getInstance(this);
            for (MissionSticker missionSticker : missionStickers) {
                pref.addStickerId(missionSticker.id);
                this.missionSticker = missionSticker;
            }
        }
        pager.setOnOverScrollListener(new RecyclerViewPager.OnOverScrollListener() {
            @Override
            public void onOverScrollEnd() {
                canScrollNext();
            }

            @Override
            public void onOverScrollStart() {
                canScrollPrevious();
            }
        });
        PeriodicReadingData periodicReadingData = null;
        // Saved progress is read only once per activity; later setups never restore it again.
        if (!readingDataLoaded) {
            periodicReadingData = ProgressiveManager.getInstance().loadPeriodicReadingData(this, productId);
            readingDataLoaded = true;
        }
        // Restores the saved page only when it belongs to this book and the end was not reached.
        // Otherwise the seek bar goes to 0 when isIgnoreLastReadIndex is set, or to the last page
        // with a scroll to the end.
        if (periodicReadingData != null
                && bookId.equals(periodicReadingData.getBookId())
                && !ignoreLastReadIndex) {
            pager.moveToPosition(periodicReadingData.getPageIndex(), false, true);
        } else {
            LinearLayoutManager layoutManager = (LinearLayoutManager) pager.getLayoutManager();
            layoutManager.setStackFromEnd(!isIgnoreLastReadIndex);
            if (isIgnoreLastReadIndex) {
                viewerMenu.setSeekBarProgress(0);
            } else {
                viewerMenu.setSeekBarProgress(getPageCount() - 1);
                pager.scrollToPosition(getPageCount() - 1);
            }
        }
        // Base setup runs last, after the adapter and start position are in place.
        super.showMenu(isIgnoreLastReadIndex);
    }

    /**
     * Left empty, so base page-step calls do nothing in this viewer.
     */
    @Override
    protected final void showPrevPage() {
    }

    @Override
    protected final void showNextPage() {
    }

    @Override
    protected final void saveReadingData() {
        // Saves only with a populated adapter and both ids; otherwise the earlier saved progress
        // stays.
        if (pager != null && pager.getAdapter() != null &&
                !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(bookId)) {
            PeriodicReadingData periodicReadingData = new PeriodicReadingData();
            periodicReadingData.setProductId(productId);
            periodicReadingData.setBookId(bookId);
            // Epoch milliseconds.
            periodicReadingData.setTimestamp(System.currentTimeMillis());
            periodicReadingData.setPageIndex(pager.getCurrentPosition());
            AppConfig.getVersionCode();
            ProgressiveManager.getInstance().savePeriodicReadingData(this, periodicReadingData);
        }
    }
}
