/*
 * Renders a comic as a horizontal strip of page rectangles laid end to end, with a window rect
 * (imageBounds) sliding over the strip; the visible slices of each cached page bitmap are blitted
 * into one offscreen canvas that is set as the view's image. onLayout builds the strip, one page
 * per screen or pairs when the view is wider than tall, and the offscreen bitmap. Touch callbacks
 * move the window through scrollBy or through startFling, whose FlingRunnable reposts itself each
 * frame until loadEvents snaps to the target page. Missing pages go through loadPage and
 * requestDecode, and finished decodes return in onDecodeFinished, which caches them and posts a
 * redraw. touchState, locked and currentPage are shared between the touch handlers and the fling
 * runnable.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.linemanga.android.viewer.data.IImageListener;
import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.net.ImageEventRequest;
import jp.quatenex.linemanga.android.viewer.net.ImageRequest;
import jp.quatenex.linemanga.android.viewer.net.Request;
import jp.quatenex.linemanga.android.viewer.ui.event.EventPlayer;

public class HorizontalLineMangaImagesView extends MultiTouchImageView implements BitmapDecodeThread$BitmapDecodeListener {
    /**
     * Pages shown side by side: onLayout sets 2 when the view is wider than tall, else 1, and
     * sizes the bitmap cache to four times this value.
     */
    int pagesPerScreen = 1;
    /**
     * Kept here instead of being passed to View, so it fires only from the delayed single-tap job
     * in onTouchUp.
     */
    View.OnClickListener onClickListener;
    private IImageListener imageListener;
    private OnPageChangeListener onPageChangeListener;
    /**
     * Left edge of imageBounds after the last scrollBy; onLayout re-applies it so a relayout keeps
     * the position, and setToonImages resets it to 0.
     */
    private int currentXpos = 0;
    private long lastRequestTime = 0L;
    private long lastDrawTime = 0L;
    /**
     * Height divided by width of the view, set in onLayout; used for the page width,
     * scaleBitmapToFit and each decode helper.
     */
    private float aspectRatio = 0;

    /**
     * imageBounds.left at touch down; onTouchUp subtracts the current left edge from it to get
     * totalScrolled.
     */
    private float scrollStartX;

    /**
     * Taps seen inside the 300 ms window: 1 schedules the single-tap job, 2 triggers animateZoom,
     * and the job resets it to 0.
     */
    int tapCount = 0;
    /**
     * Right limit of the strip that scrollBy clamps imageBounds.right to; taken from
     * imageList.getPageWidth in onLayout.
     */
    private int imagesWidth;
    private boolean scrolling;
    /**
     * Set by lockAndSettle; while true, move and up events are ignored until the next touch down
     * clears it.
     */
    private boolean scrollLocked;

    /**
     * Counted by scrollBy while the window sits on an edge with atRight or atLeft set;
     * lockAndSettle acts once a count reaches 3, and onTouchDown zeroes both.
     */
    private int rightEdgeHits;
    private int leftEdgeHits;

    private final float flingThreshold = 0.7f;
    /**
     * Pixels the finger may move on each axis for the gesture to still count as a tap; a drag must
     * also exceed it before scrolling starts.
     */
    private final int tapSlop = 10;
    /**
     * startPoint stays at the touch-down position, while downPoint moves to each applied drag
     * position so scrollBy gets only the increment.
     */
    private final PointF startPoint = new PointF();
    private final PointF downPoint = new PointF();

    private float touchDownX = 0;
    /**
     * -1 idle, 0 after touch down, 3 while dragging, 4 while a fling runs; FlingRunnable steps
     * only in state 4, so any new touch down stops a running fling.
     */
    int touchState = -1;
    private final BitmapDecodeController bitmapDecodeController;

    /**
     * Created on the first fling and reused for later ones.
     */
    private FlingRunnable flingRunnable;

    /**
     * Page last snapped to by loadEvents; -1 means none, which makes onLayout choose a start page
     * and is set by lockAndSettle when the listener can move on.
     */
    int currentPage = -1;

    public interface OnPageChangeListener {}

    public HorizontalLineMangaImagesView(Context context) {
        this(context, null);
    }

    public HorizontalLineMangaImagesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalLineMangaImagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each view owns its decode queue; setToonImages cancels everything queued in it when the
        // list changes.
        this.bitmapDecodeController = new BitmapDecodeController();
    }

    /**
     * Posted by onDecodeFinished; it works out the visible range when it runs, not when the decode
     * finished, so a page scrolled away in between is not redrawn.
     */
    static class DecodedRunnable implements Runnable {
        int pageIndex;
        Bitmap bitmap;
        final HorizontalLineMangaImagesView view;

        DecodedRunnable(HorizontalLineMangaImagesView view) {
            this.view = view;
        }

        @Override
        public void run() {
            int firstPage = view.imageList.indexAtX(view.imageBounds.left);
            // Inclusive range from the page under the left edge to the page under the right edge,
            // e.g. edges in pages 3 and 4 give 2 pages.
            int visiblePages = view.imageList.indexAtX(view.imageBounds.right) - firstPage + 1;
            // Redraws only when the decoded page lies in the visible range or one page beyond it
            // on either side.
            if (view.isPageNear(this.pageIndex)) {
                view.drawPageRange(firstPage, visiblePages);
                view.invalidate();
            }
        }
    }

    /**
     * Animates the window toward targetPage: velocity is in pixels per millisecond, each frame
     * moves velocity times the elapsed time, and the run ends when the next step would pass
     * |distance|.
     */
    static class FlingRunnable implements Runnable {
        float velocity;
        long lastTime;
        float distance;
        private float minVelocity;
        private float travelled;
        int targetPage;
        final HorizontalLineMangaImagesView view;

        FlingRunnable(HorizontalLineMangaImagesView view) {
            this.view = view;
            this.minVelocity = 0.1F;
            this.travelled = 0.0F;
        }

        @Override
        public void run() {
            // Any state other than 4 means a touch took over, so the runnable returns without
            // reposting.
            switch (this.view.touchState) {
                case 4:
                    long time = System.currentTimeMillis();
                    long delta = time - this.lastTime;
                    this.lastTime = time;
                    // E.g. velocity -4.5 and a 16 ms frame give a step of -72 pixels.
                    float scrollBy = this.velocity * (float)delta;

                    // E.g. distance 720, travelled 680 and step 72 give 752 > 720, so stepping
                    // stops and loadEvents moves exactly the remaining offset from the current
                    // bounds.
                    if (this.travelled + Math.abs(scrollBy) > Math.abs(this.distance)) {
                        this.view.loadEvents(this.targetPage);
                        this.velocity = 0.0f;
                        this.lastTime = 0;
                        this.travelled = 0.0F;
                        this.view.touchState = -1;
                        this.minVelocity = 0.1F;
                        this.view.removeCallbacks(this);
                        // locked stays true for another 100 ms after the snap, and scrollBy keeps
                        // reporting scroll deltas to the listener while it is set.
                        this.view.postDelayed(new Runnable() {
                            public void run() {
                                FlingRunnable.this.view.locked = false;
                            }
                        }, 100L);
                        return;
                    }
                    this.travelled = this.travelled + Math.abs(scrollBy);
                    this.view.scrollBy(scrollBy);
                    // Within the last quarter of the view width, speed drops by 10% per frame.
                    if (Math.abs(this.distance) - this.travelled <= this.view.getWidth() / 4) {
                        this.velocity *= 0.9F;
                    }

                    // Speed never falls below 0.6 pixels per ms and keeps its sign, so the fling
                    // always reaches the target.
                    if (Math.abs(this.velocity) < 0.6F) {
                        this.velocity = (this.velocity > 0.0f ? 0.6F : -0.6F);
                    }
                    this.view.post(this);
                    break;
            }
        }
    }

    /**
     * Starts a fling toward targetPage; in two-page mode the index first goes through adjustIndex,
     * and out-of-range or missing pages return before locked is set.
     */
    private void startFling(int targetPage, float velocity) {
        if (this.pagesPerScreen > 1) {
            targetPage = this.imageList.adjustIndex(targetPage, getWidth());
        }

        if ((targetPage < 0) || (targetPage > this.imageList.getCount() - 1) || (this.imageList.getItem(targetPage) == null)) {
            return;
        }

        this.locked = true;
        Rect rect = this.imageList.getItem(targetPage).rect;
        // Positive when the target lies left of the window: e.g. left 1440 and target left 720
        // give 720, and positive scrollBy steps move the window toward lower x; callers pass a
        // velocity whose sign matches.
        float distance = this.imageBounds.left - rect.left;

        // Speeds under 4.5 pixels per ms are raised to 4.5 with the same sign, so slow releases
        // still settle quickly.
        if (4.5f > Math.abs(velocity)) {
            velocity = (velocity > 0.0f ? 4.5F : -4.5F);
        }

        if (this.flingRunnable == null) {
            this.flingRunnable = new FlingRunnable(this);
        }
        // flingRunnable.view is this view, so this sets the shared touchState that FlingRunnable
        // checks.
        this.flingRunnable.view.touchState = 4;
        this.flingRunnable.velocity = velocity;
        this.flingRunnable.lastTime = System.currentTimeMillis();
        this.flingRunnable.distance = distance;
        this.flingRunnable.targetPage = targetPage;
        // lastTime is set just before the first frame, so that frame's elapsed time is about the 5
        // ms delay.
        this.flingRunnable.view.postDelayed(this.flingRunnable, 5L);
    }

    @TargetApi(11)
    private int scrollBy(float scrollX) {
        if (hasPendingWork()) return -1;

        // Converts screen pixels to strip pixels: at scale 2 a 100 pixel drag moves the window 50.
        scrollX = 1.0F / this.getScaleX() * scrollX;

        // A nonzero playbackState is a left limit for backward moves: e.g. left 800, playbackState
        // 720 and scrollX 200 shrink scrollX to 80, so left lands on 720.
        if ((scrollX > 0) && (this.imageBounds.left - scrollX <= this.playbackState) && (this.playbackState != 0)) {
            scrollX = this.imageBounds.left - this.playbackState;
        }

        this.imageBounds.offset((int)-scrollX, 0);

        // A backward move whose new left page index equals imageCount stops a playing animation
        // and clears imageCount.
        if ((scrollX > 0) && (this.imageList.indexAtX(this.imageBounds.left) == this.imageCount)) {
            if ((this.animationPlayer != null) && (this.animationPlayer.isPlaying())) {
                this.animationPlayer.stop();
            }

            this.imageCount = 0;
        }

        int edgeHit;
        // Shifts the window back inside the strip: left below 0 goes to 0, and e.g. right 3000
        // against width 2880 shifts it left by 120.
        if (this.imageBounds.left < 0) {
            this.imageBounds.offset(0 - this.imageBounds.left, 0);
            edgeHit = -1;
        } else if (this.imagesWidth < this.imageBounds.right) {
            int excess = this.imageBounds.right - this.imagesWidth;
            this.imageBounds.offset(-excess, 0);
            edgeHit = 1;
        } else {
            edgeHit = 0;
        }

        if (this.imageList == null) {
            return 0;
        }

        final int startPage = this.imageList.indexAtX(this.imageBounds.left);
        final int pageCount = this.imageList.indexAtX(this.imageBounds.right) - startPage + 1;

        drawPageRange(startPage, pageCount);

        invalidate();

        this.currentXpos = this.imageBounds.left;

        if (this.scrollListener != null) {
            // The last argument carries scrollX only while a fling holds locked or a drag is
            // active, otherwise 0.
            this.scrollListener.onScroll(startPage, pageCount, this.imageBounds.left, this.imageBounds.right, this.imagesWidth, 0.0F, (this.locked) || (this.scrolling) ? scrollX : 0.0F);
        }

        // Used as a delay: neighbour loading waits 300 ms after a backward move and runs at once
        // otherwise.
        int imageBoundsXAdjustedInitially = scrollX > 0 ? 300 : 0;

        // Evicts pages outside the range via resetMatrix, then requests every uncached page from
        // one before to one after the range captured at scroll time, clamped to the list.
        postDelayed(new Runnable() {
            public void run() {
                int prevPage = startPage - 1;
                if (prevPage < 0) {
                    prevPage = 0;
                }
                int nextPage = startPage + pageCount;
                if (nextPage > HorizontalLineMangaImagesView.this.imageList.getCount() - 1) {
                    nextPage = HorizontalLineMangaImagesView.this.imageList.getCount() - 1;
                }

                resetMatrix();

                for (int page = prevPage; page <= nextPage; page++) {
                    if (HorizontalLineMangaImagesView.this.bitmapCache.findBitmap(String.valueOf(page)) == null) {
                        HorizontalLineMangaImagesView.this.loadPage(page, HorizontalLineMangaImagesView.this.imageList.ready);
                    }
                }
            }
        }, imageBoundsXAdjustedInitially);

        // Edge counts rise only while the window touches the strip edge and the matching atRight
        // or atLeft flag is set; lockAndSettle reads them.
        if ((this.imageBounds.right == this.imageList.getPageWidth()) && (this.atRight)) {
            this.rightEdgeHits += 1;
        }
        if ((this.imageBounds.left == 0) && (this.atLeft)) {
            this.leftEdgeHits += 1;
        }
        return edgeHit;
    }

    /**
     * 表示範囲にあるページをキャンバスに描画する
     * @param startPage 先頭ページ
     * @param pageCount 表示範囲のページ数
     */
    private void drawPageRange(int startPage, int pageCount) {
        // The offscreen canvas exists only after onLayout, so earlier calls draw nothing.
        if (this.canvas == null) return;

        // One page: the source is the view-sized rect shifted by the window's offset into the
        // page, e.g. window left 1500 in a page starting at 1440 reads page pixels from x 60.
        if (pageCount == 1) {
            LineMangaImageItem leadingPageItem = this.imageList.getItem(startPage);
            if (leadingPageItem == null) return;
            Rect pageRect = new Rect(this.viewBounds);
            pageRect.offset(this.imageBounds.left - leadingPageItem.rect.left, 0);
            Rect dstRect = new Rect(this.viewBounds);
            drawPageOrPlaceholder(startPage, pageRect, dstRect);
        } else if (pageCount == 2) {
            // Two pages: the tail of the first page fills the left of the canvas and the head of
            // the second fills the rest.
            drawLeadingPart(startPage, this.imageBounds, this.viewBounds);
            drawTrailingPart(startPage + 1, this.imageBounds, this.viewBounds);
        } else if (pageCount > 2) {
            drawLeadingPart(startPage, this.imageBounds, this.viewBounds);
            // Pages between the first and last are drawn whole, at canvas x equal to the page's
            // left minus the window's left, since viewBounds matches the window width.
            for (int index = 1; index <= pageCount - 2; index++) {
                int pageIndex = startPage + index;
                Rect imageBounds = this.imageBounds;
                Rect viewBounds = this.viewBounds;
                if (pageIndex < 0) continue;
                final LineMangaImageItem item = this.imageList.getItem(pageIndex);
                if (item == null) continue;

                // E.g. window 600..2520 and a middle page at 1320..2280 give a canvas x from 720
                // to 1680.
                int leadingMargin = viewBounds.right - (imageBounds.right - item.rect.left);
                int topMargin = viewBounds.top;
                int rightMargin = item.rect.right - imageBounds.left;
                int bottomMargin = viewBounds.bottom;
                Rect dstRect = new Rect(leadingMargin, topMargin, rightMargin, bottomMargin);
                leadingMargin = 0;
                topMargin = 0;
                rightMargin = item.rect.right - item.rect.left;
                bottomMargin = imageBounds.bottom;
                Rect pageRect = new Rect(leadingMargin, topMargin, rightMargin, bottomMargin);
                drawPageOrPlaceholder(pageIndex, pageRect, dstRect);
            }
            drawTrailingPart(startPage + pageCount - 1, this.imageBounds, this.viewBounds);
        }
    }

    /**
     * Draws the part of the page under the window's left edge: e.g. window left 600 over a page at
     * 0..720 copies page x 600..720 to canvas x 0..120.
     */
    private void drawLeadingPart(int leadingIndex, Rect imageBounds, Rect viewBounds) {
        if (leadingIndex < 0) return;
        LineMangaImageItem leadingItem = this.imageList.getItem(leadingIndex);
        if (leadingItem == null) return;

        Rect dstRect = new Rect(viewBounds.left, viewBounds.top, leadingItem.rect.right - imageBounds.left, viewBounds.bottom);

        int leadingMargin = imageBounds.left - leadingItem.rect.left;
        int topMargin = 0;
        int rightMargin = leadingItem.rect.right - leadingItem.rect.left;
        int bottomMargin = imageBounds.bottom;
        Rect pageRect = new Rect(leadingMargin, topMargin, rightMargin, bottomMargin);
        drawPageOrPlaceholder(leadingIndex, pageRect, dstRect);
    }

    /**
     * Draws the part of the page under the window's right edge: e.g. window right 2520 over a page
     * at 2280..3000 copies page x 0..240 to the last 240 canvas pixels.
     */
    private void drawTrailingPart(int trailingIndex, Rect imageBounds, Rect viewBounds) {
        if (trailingIndex < 0) return;

        LineMangaImageItem trailingItem = this.imageList.getItem(trailingIndex);
        if (trailingItem == null) return;

        int leadingMargin = viewBounds.right - (imageBounds.right - trailingItem.rect.left);
        int topMargin = viewBounds.top;
        int rightMargin = viewBounds.right;
        int bottomMargin = viewBounds.bottom;
        Rect dstRect = new Rect(leadingMargin, topMargin, rightMargin, bottomMargin);
        int leadingMargin2 = 0;
        int topMargin2 = 0;
        int rightMargin2 = imageBounds.right - trailingItem.rect.left;
        int bottomMargin2 = imageBounds.bottom;
        Rect pageRect = new Rect(leadingMargin2, topMargin2, rightMargin2, bottomMargin2);
        drawPageOrPlaceholder(trailingIndex, pageRect, dstRect);
    }

    private void drawPageOrPlaceholder(int pageIndex, final Rect pageRect, final Rect dstRect) {
        // The bitmap cache is keyed by the page index as a string; other methods use the same key.
        String url = String.valueOf(pageIndex);
        final Bitmap bitmap = this.bitmapCache.findBitmap(url);
        // Not cached yet: far pages are evicted, a decode is requested, and the placeholder is
        // drawn until DecodedRunnable redraws.
        if (bitmap == null) {
            resetMatrix();
            this.loadPage(pageIndex, this.imageList.ready);

            //MEMO: Placeholder handling
            if (this.placeholderBitmap == null) {
                this.placeholderBitmap = BitmapFactory.decodeResource(getResources(), jp.linebd.lbdmanga.R.drawable.toonview_bg);
            }

            Rect srcRect = new Rect(0, 0, this.placeholderBitmap.getWidth(), this.placeholderBitmap.getHeight());
            Rect targetRect = new Rect(dstRect.left, dstRect.top, dstRect.left + srcRect.right, dstRect.top + srcRect.bottom);
            // Tiles the placeholder column by column, rows top to bottom; tiles on the last row or
            // column are drawn whole even where they pass dstRect.
            while (targetRect.left < dstRect.right) {
                while (targetRect.top < dstRect.bottom) {
                    canvas.drawBitmap(this.placeholderBitmap, srcRect, targetRect, paint);
                    targetRect.offset(0, srcRect.bottom - srcRect.top);
                }
                // Each new column restarts at y 0, which equals dstRect.top because onLayout
                // places viewBounds at y 0.
                targetRect.top = 0;
                targetRect.bottom = srcRect.bottom - srcRect.top;
                targetRect.offset(srcRect.right - srcRect.left, 0);
            }
        } else {
            paint.setColor(0xFFFFFFFF);
            // The runnable is run at once on the calling thread, so the draw happens before
            // lastDrawTime is set.
            new Runnable() {
                public void run () {
                    canvas.drawBitmap(bitmap, pageRect, dstRect, paint);
                }
            }.run();
            lastDrawTime = System.currentTimeMillis();
        }
    }

    /**
     * 必要以上の数内部キャッシュにある場合クリアする
     */
    private void resetMatrix() {
        // Evicts every page outside the visible range widened by one page on each side, e.g. with
        // 10 pages and page 4 visible it keeps 3 to 5 and removes 0 to 2 and 6 to 9.
        int currentPage = this.imageList.indexAtX(this.imageBounds.left);
        int pageCount = this.imageList.indexAtX(this.imageBounds.right) - currentPage + 1;
        int startPage = currentPage - 1;
        if (startPage < 0) {
            startPage = 0;
        }
        int endPage = currentPage + pageCount;
        if (endPage > this.imageList.getCount() - 1) {
            endPage = this.imageList.getCount() - 1;
        }

        for (int index = 0; index < startPage; index++) {
            this.bitmapCache.removeImage(index);
        }

        for (int index = endPage + 1; index < this.imageList.getCount(); index++) {
            this.bitmapCache.removeImage(index);
        }
    }

    /**
     * Rebuilds everything that depends on the view size: page rects, window and view bounds, the
     * offscreen bitmap and canvas, then snaps to the current or starting page and rebuilds events.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (this.imageList == null) {
            return;
        }

        //MEMO: レイアウトの更新後の処理
        this.animating = false;

        this.pagesPerScreen = (isLandscape() ? 2 : 1);
        //MEMO: ビットマップキャッシュサイズを設定
        this.bitmapCache.maxSize = this.pagesPerScreen * 4;
        this.bitmapCache.clear();

        // MEMO: ページサイズを設定
        int width = getWidth();
        int height = getHeight();

        //MEMO: マルチページをまとめて表示する処理
        LineMangaImageList imageList = this.imageList;
        int pagesPerScreen = this.pagesPerScreen;

        if (imageList.items != null) {
            int offset = 0;
            // E.g. 8 pages not read from last give (8 - 1) % 2 == 1, so readOdd is true; 7 pages
            // give false.
            boolean readOdd = ((imageList.items.size() - (imageList.readFromLast ? 0 : 1)) % 2 == 1);
            imageList.currentPage = 0;
            imageList.indexMap.clear();
            boolean flag = true;
            for (int index = 0; index < imageList.items.size(); index++) {
                int itemWidth;
                // Full-width single pages: the first, the second when readOdd, the last when
                // readFromLast, or all pages when one page fits per screen; each gets its own
                // screen index.
                if ((index == 0) || ((readOdd) && (index == 1)) || ((imageList.readFromLast) && (index == imageList.items.size() - 1)) || (pagesPerScreen == 1)) {
                    // MEMO: 1ページ単独で表示する処理
                    imageList.indexMap.put(index, imageList.currentPage);
                    if (index != imageList.items.size() - 1) {
                        imageList.currentPage = (imageList.currentPage + 1);
                    }
                    itemWidth = width;
                } else {
                    // Paired pages alternate on flag: only the first of each pair gets an indexMap
                    // entry and advances the screen counter, and both are half the view width,
                    // e.g. 960 each in a 1920 wide view.
                    if (flag) {
                        imageList.indexMap.put(index, imageList.currentPage);
                        // The counter is not advanced for the pair starting at size minus
                        // pagesPerScreen, the last pair of the list.
                        if (index != imageList.items.size() - pagesPerScreen) {
                            imageList.currentPage = (imageList.currentPage + 1);
                        }
                    }
                    flag = !flag;
                    itemWidth = width / pagesPerScreen;
                }
                LineMangaImageItem item = imageList.items.get(index);
                int offsetStart = offset;
                offset += itemWidth;
                // Rects are laid end to end from x 0, each the full view height.
                item.rect = new Rect(offsetStart, 0, offset, height);
            }
            imageList.updateTotalWidth();
        }

        // Fallback width that the list's page width replaces right below.
        imagesWidth = (width / pagesPerScreen);

        int pageHeight = height;
        if (this.imageList != null) {
            pageHeight = this.imageList.getPageHeight();
            imagesWidth = this.imageList.getPageWidth();
        }

        this.aspectRatio = (float)height / width;
        // pageHeight divided by height/width gives the view width when the list's page height
        // equals the view height; it is then capped at the strip width.
        int pageWidth = (int) (pageHeight * (1.0F / aspectRatio));
        if (imagesWidth < pageWidth) {
            pageWidth = imagesWidth;
        }

        // MEMO: 奇数の場合偶数に設定
        if (pageWidth % 2 == 1) {
            pageWidth += 1;
        }

        // The window starts at x 0 with the page size; viewBounds is a copy used as the
        // destination area in canvas coordinates.
        if (this.imageBounds == null) {
            this.imageBounds = new Rect(0, 0, pageWidth, pageHeight);
        } else {
            this.imageBounds.set(0, 0, pageWidth, pageHeight);
        }

        if (this.viewBounds == null) {
            this.viewBounds = new Rect(this.imageBounds);
        } else {
            this.viewBounds.set(this.imageBounds);
        }

        // The old offscreen bitmap is detached from the view before recycling so the view never
        // draws a recycled bitmap.
        if (this.bitmap != null) {
            this.setImageBitmap(null);

            this.bitmap.recycle();
            this.bitmap = null;
        }

        this.bitmap = Bitmap.createBitmap(this.imageBounds.right, this.imageBounds.bottom, Bitmap.Config.ARGB_8888);
        if (this.canvas != null) {
            this.canvas = null;
        }

        // Every drawPageRange call paints into this canvas, which wraps the bitmap shown by the
        // view.
        this.canvas = new Canvas(this.bitmap);

        this.setImageBitmap(this.bitmap);
        // Restores the saved scroll position on the fresh bounds.
        this.imageBounds.offset(this.currentXpos, 0);

        // With no page chosen yet, readFromLast starts at page 0 and otherwise at the last page;
        // loadEvents scrolls there.
        if (this.readFromLast) {
            this.loadEvents(this.currentPage == -1 ? 0 : this.currentPage);
        } else {
            this.loadEvents(this.currentPage == -1 ? this.imageList.getCount() - 1 : this.currentPage);
        }

        // Lists with events get a fresh EventPlayer singleton built over the new geometry.
        if (this.imageList.hasEvents()) {
            this.animating = true;
            EventPlayer.reset();
            this.eventPlayer = EventPlayer.getInstance();
            this.eventPlayer.buildEvents(this.imageList, this);
            releasePlayer();
        }
    }

    /**
     * Cancels queued decodes, swaps in the list, resets the position and cache, and requestLayout
     * makes onLayout rebuild the geometry.
     */
    public void setToonImages(LineMangaImageList imageList) {
        this.bitmapDecodeController.cancelAll();

        this.imageList = imageList;
        this.currentXpos = 0;
        this.bitmapCache.clear();

        requestLayout();
    }

    public final void loadEvents(int pageIndex) {
        // Out-of-range indexes are ignored; in two-page mode adjustIndex normalises the index
        // first.
        if ((pageIndex < 0) || (pageIndex >= this.imageList.getCount())) {
            return;
        }
        if (this.pagesPerScreen > 1) {
            pageIndex = this.imageList.adjustIndex(pageIndex, getWidth());
        }

        // Moves the window onto the page's left edge, e.g. left 1000 and page left 960 give
        // scrollBy(40); this is exact only at scale 1 because scrollBy divides by scaleX.
        float delta = (this.imageBounds.left - this.imageList.getItem(pageIndex).rect.left);
        scrollBy(delta);

        this.currentPage = pageIndex;

        if (this.eventPlayer != null) {
            this.eventPlayer.scheduleEvents(this);
        }
    }

    public void setImageListener(IImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.onClickListener = l;
    }

    private boolean isLandscape() {
        // Strictly wider than tall, so a square view counts as portrait.
        return getWidth() > getHeight();
    }

    @Override
    public final void onDecodeFinished(int resultCode, int requestId, int pageIndex, Bitmap bitmap) {
        // Drops results with a nonzero result code, null bitmaps, and decodes made for a list with a
        // different pageCount.
        if ((resultCode != 0) || (bitmap == null) || (requestId != this.imageList.pageCount)) {
            return;
        }
        // Cached under the page index, and the redraw is posted to the UI thread through
        // DecodedRunnable.
        this.bitmapCache.addImage(bitmap, String.valueOf(pageIndex), pageIndex);
        DecodedRunnable runnable = new DecodedRunnable(this);
        runnable.pageIndex = pageIndex;
        runnable.bitmap = bitmap;
        post(runnable);
    }

    /**
     *
     * @return 配列は「幅、高さ」
     */
    private int[] getShowingBitmapAspectRatio() {
        // Decodes the whole page file at the event player's position only to read its width and
        // height, then recycles it.
        int currentX = this.eventPlayer.currentPosition;
        int currentPage = this.imageList.indexAtX(currentX);
        String filePath = LineMangaImage.getInstance().getImagePath(this.imageList.title, this.imageList.pageCount, currentPage);
        Bitmap bitmap = LineMangaImage.getInstance().decodeBitmap(filePath, null);
        int[] retVal = new int[] {bitmap.getWidth(), bitmap.getHeight()};
        bitmap.recycle();
        return retVal;
    }

    /**
     * 表示中の画像の上に別の画像を重ねる
     * @param overlay 重ねる画像
     * @param alpha 0～255（画像が全く見えない～画像のピクセル情報すべてを表示）で設定。負値の場合はデフォルト値（255）とする
     * @param left Overlayの基底画像の相対座標
     * @param top 同上
     * @return 重ねた結果の画像
     */
    public final Bitmap createOverlayBitmap(Bitmap overlay, int alpha, int left, int top) {
        // Builds a view-sized white bitmap, draws the cached page at the event player's position
        // at 0,0, then the overlay; a negative alpha leaves the paint's default alpha.
        Bitmap returnRect = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas returnCanvas = new Canvas(returnRect);
        returnCanvas.drawColor(0xFFFFFFFF);

        int currentX = this.eventPlayer.currentPosition;
        int currentPage = this.imageList.indexAtX(currentX);
        Bitmap baseBitmap = this.bitmapCache.findBitmap(String.valueOf(currentPage));
        returnCanvas.drawBitmap(baseBitmap, 0, 0, null);

        Paint p = new Paint();
        if (alpha >= 0) {
            p.setAlpha(alpha);
        }
        returnCanvas.drawBitmap(overlay, left, top, p);
        return returnRect;
    }

    /**
     * 表示中の画像の縦横比に合わせて画面内に収まるよう縮小する
     * @param offset 左上座標か格納可能な長さ2の配列。画面内に収まる場合は[0, 0]とする。
     */
    public final Bitmap scaleBitmapToFit(Bitmap bitmap, int[] offset) {
        // E.g. page 1000x1500 has ratio 1.5; in a 1080x1920 portrait view (1.78, one page) it fits
        // by width: 1080x1620 with offset [0, 150].
        int[] size = getShowingBitmapAspectRatio();

        int width;
        int height;

        float bmpRatio = (float)size[1] / size[0];
        if (bmpRatio < aspectRatio * pagesPerScreen) {
            // 幅を基準にする
            float dynawidth = this.getWidth() / pagesPerScreen;
            float ratio = bmpRatio * dynawidth;
            height = (int)ratio;
            width = (int)dynawidth;
        } else {
            // 高さを基準にする
            float dynaheight = this.getHeight();
            float ratio = dynaheight / bmpRatio;
            width = (int)ratio;
            height = (int)dynaheight;
        }

        offset[0] = width == this.getWidth() ? 0 : (this.getWidth() - width) / 2;
        offset[1] = height == this.getHeight() ? 0 : (this.getHeight() - height) / 2;
        // The output height follows the passed bitmap's own proportions at the computed width, not
        // the computed height.
        int bitmapHeight = bitmap.getHeight() * width / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, width, bitmapHeight, false);
    }

    public int getCurrentXpos() {
        return currentXpos;
    }

    @Override
    public final void onImageError(Request req) {
        if (this.imageListener != null) {
            this.imageListener.onImageError(req);
        }

        this.loadedCount += 1;
        // When every pending request has finished, animating is cleared and events are scheduled.
        if (this.loadedCount == this.pendingRequests) {
            this.animating = false;
            if (this.eventPlayer != null) {
                this.eventPlayer.scheduleEvents(this);
            }
        }
    }

    public int getImagesWidth() {
        return imagesWidth;
    }

    public int getViewRectWidth() {
        return this.imageBounds.width();
    }

    @Override
    public final void onImageLoaded(Request req) {
        this.loadedCount += 1;
        if (this.loadedCount == this.pendingRequests) {
            this.animating = false;
            if (this.eventPlayer != null) {
                this.eventPlayer.scheduleEvents(this);
            }
        }

        int itemIndex = 0;
        int pageCount = 0;
        byte[] buffer = null;
        // Both request types carry the item index in height and the list's page count in width.
        if ((req instanceof ImageRequest)) {
            ImageRequest request = (ImageRequest)req;
            itemIndex = request.height;
            pageCount = request.width;
            buffer = request.data;
        } else if ((req instanceof ImageEventRequest)) {
            ImageEventRequest request = (ImageEventRequest)req;
            itemIndex = request.height;
            pageCount = request.width;
            buffer = request.data;
        }
        // Responses made for another list are dropped, though they were already counted above.
        if (this.imageList.pageCount != pageCount) return;
        if (this.imageBounds != null) {
            int boundsTop = this.imageBounds.top;
            int boundsBottom = this.imageBounds.bottom;
            // Only pages in or next to the visible range are decoded; others are loaded by
            // loadPage once scrolled near.
            if (isPageNear(itemIndex)) {
                requestDecode(itemIndex, buffer, null, this.imageList.ready);
            }
        }

        if (this.imageListener != null) {
            this.imageListener.onImageLoaded(req);
        }
    }

    /**
     * Uses the item's stored file path or builds one through LineMangaImage, then stores it on the
     * item for later calls.
     */
    final void loadPage(int pageIndex, boolean cacheControl) {
        if (pageIndex < 0) return;
        LineMangaImageItem item = this.imageList.getItem(pageIndex);
        if (item == null) return;

        String path = item.file;
        if (path == null) {
            path = LineMangaImage.getInstance().getImagePath(this.imageList.title, this.imageList.pageCount, pageIndex);
        }
        if (path != null) {
            requestDecode(pageIndex, null, path, cacheControl);
            item.file = path;
        }
    }

    private void requestDecode(int pageIndex, byte[] buffer, String path, boolean cacheControl) {
        // Already cached pages are not decoded again.
        if (this.bitmapCache.findBitmap(String.valueOf(pageIndex)) != null) return;

        this.lastRequestTime = System.currentTimeMillis();

        BitmapDecodeController controller = this.bitmapDecodeController;
        RequestBitmapDecode thread = new RequestBitmapDecode(this.imageList.pageCount, pageIndex, buffer, path, cacheControl, this);
        // True for pages shown alone at full view width, false for half-width pair pages.
        boolean useFullWidth = this.imageList.getItem(pageIndex).rect.width() == getWidth();
        thread.bitmapHelper = new LineMangaBitmapHelper(useFullWidth, this.imageList.readFromLast, isLandscape(), this.aspectRatio, getWidth(), getHeight(), this.pagesPerScreen, this.imageList.getCount());
        controller.enqueue(thread);
    }

    @Override
    public final void onTouchDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Setting state 0 also stops a running fling, as FlingRunnable only steps in state 4.
        this.touchState = 0;

        this.startPoint.set(x, y);
        this.downPoint.set(x, y);

        this.touchDownX = event.getX();

        this.scrollStartX = this.imageBounds.left;

        this.leftEdgeHits = 0;
        this.rightEdgeHits = 0;
        this.scrollLocked = false;
    }

    @Override
    public final void onTouchMove(MotionEvent event) {
        if (this.scrollLocked) return;

        this.scrolling = true;

        float x = event.getX();
        float y = event.getY();

        this.touchState = 3;

        float currentXDelta = x - this.downPoint.x;
        // Dragging scrolls only at the initial scale and once the finger is past tapSlop; e.g.
        // moves to x 120 then 130 from 100 give scrollBy(20) then scrollBy(10).
        if ((isAtInitialScale()) && (Math.abs(x - this.startPoint.x) > this.tapSlop)) {
            scrollBy(currentXDelta);
            this.downPoint.set(x, y);
        }

        // More than 150 pixels from the start tries lockAndSettle, which acts only after three
        // edge hits.
        if (Math.abs(this.startPoint.x - x) > 150.0F) {
            lockAndSettle(false, false);
        }
    }

    @Override
    public final void onTouchUp(final MotionEvent event) {
        this.scrolling = false;
        if (this.scrollLocked) {
            return;
        }

        float x = event.getX();
        float totalScrolled = this.scrollStartX - this.imageBounds.left;
        long duration = event.getEventTime() - event.getDownTime();
        // Pixels per millisecond, with a zero duration treated as 1 ms; the distance is truncated
        // to an int first.
        float horizontalVelocity = (int)(x - this.startPoint.x) / (float)(duration == 0L ? 1L : duration);

        boolean isTap = !(((event.getX() < this.startPoint.x - this.tapSlop) || (this.startPoint.x + this.tapSlop < event.getX())) || ((event.getY() < this.startPoint.y - this.tapSlop) || (this.startPoint.y + this.tapSlop < event.getY())));
        if (isTap) {
            this.tapCount += 1;
            Runnable finishJob = new Runnable() {
                public void run() {
                    // The single-tap action runs only if no second tap arrived within 300 ms;
                    // after a double tap the job only resets tapCount.
                    if (HorizontalLineMangaImagesView.this.tapCount < 2) {
                        if (HorizontalLineMangaImagesView.this.onClickListener != null) {
                            HorizontalLineMangaImagesView.this.onClickListener.onClick(HorizontalLineMangaImagesView.this);
                        }

                        // The left 35% of the width goes back, the right 35% (past 65%) goes
                        // forward, and the middle re-snaps the current page and reports a menu
                        // tap.
                        if (event.getX() < getWidth() * 7 / 20) {
                            // back
                            if (HorizontalLineMangaImagesView.this.hasPendingWork()) {
                                // Ignore user gesture
                            } else {
                                if (currentPage == 0) {
                                    lockAndSettle(true, false);
                                } else if (currentPage == 1) {
                                    startFling(0, 4.5f);
                                } else {
                                    LineMangaImageItem firstPageItem = HorizontalLineMangaImagesView.this.imageList.getItem(HorizontalLineMangaImagesView.this.currentPage - 1);
                                    if (firstPageItem != null) {
                                        // 見開きは例外、そうじゃない場合は前ページ
                                        int targetPage = firstPageItem.getWidth() != getWidth() ? HorizontalLineMangaImagesView.this.currentPage - 1 * HorizontalLineMangaImagesView.this.pagesPerScreen : HorizontalLineMangaImagesView.this.currentPage - 1;
                                        if (targetPage >= 0) {
                                            startFling(targetPage, 4.5f);
                                        }
                                    }
                                }
                            }
                        } else if (event.getX() > getWidth() * 13 / 20) {
                            // forward
                            if (HorizontalLineMangaImagesView.this.hasPendingWork()) {
                                // Ignore user gesture
                            } else {
                                // On the last page or the start of the last pair, forward forces a
                                // right lock instead of a fling.
                                if ((currentPage == HorizontalLineMangaImagesView.this.imageList.getCount() - 1) || (currentPage == HorizontalLineMangaImagesView.this.imageList.getCount() - HorizontalLineMangaImagesView.this.pagesPerScreen)) {
                                    lockAndSettle(false, true);
                                } else {
                                    LineMangaImageItem nextPageItem = HorizontalLineMangaImagesView.this.imageList.getItem(HorizontalLineMangaImagesView.this.currentPage + 1);
                                    if (nextPageItem != null) {
                                        int targetPage = nextPageItem.getWidth() != getWidth() ? HorizontalLineMangaImagesView.this.currentPage + 1 * HorizontalLineMangaImagesView.this.pagesPerScreen : HorizontalLineMangaImagesView.this.currentPage + 1;
                                        if (targetPage < HorizontalLineMangaImagesView.this.imageList.getCount()) {
                                            startFling(targetPage, -4.5f);
                                        }
                                    }
                                }
                            }
                        } else {
                            loadEvents(currentPage);

                            if (menuAreaClickListener != null) menuAreaClickListener.onShowMenuAreaClick();
                        }
                    }
                    HorizontalLineMangaImagesView.this.tapCount = 0;
                }
            };
            if (this.tapCount == 1) {
                postDelayed(finishJob, 300);
            } else if (this.tapCount == 2) {
                // The second tap zooms at once, while the job already posted by the first tap
                // still runs later.
                animateZoom(event.getX(), event.getY());
            }
        } else {
            // Releasing a drag while zoomed leaves the window where it is.
            if (!isAtInitialScale()) return;
            runCarouselAnimation(event, totalScrolled, horizontalVelocity);
        }

        if (Math.abs(this.startPoint.x - x) > 150.0F) {
            lockAndSettle(false, false);
        }
    }

    private void runCarouselAnimation(final MotionEvent event, float totalScrolled, float horizontalVelocity) {
        // Picks the page to settle on from direction, speed and distance: faster than 0.7 pixels
        // per ms or past half the view width keeps moving, otherwise it returns to the page it
        // left.
        int startPage = this.imageList.indexAtX(this.imageBounds.left);
        int endPage = this.imageList.indexAtX(this.imageBounds.right);

        if ((event.getX() > this.touchDownX) && (this.imageBounds.left != 0)) {
            if (horizontalVelocity > 0.7F) {
                startFling(startPage, horizontalVelocity);
            } else if (Math.abs(totalScrolled) >= getWidth() / 2) {
                startFling(startPage, horizontalVelocity);
            } else {
                startFling(endPage, -Math.abs(horizontalVelocity));
            }
        } else if ((event.getX() < this.touchDownX) && (this.imageBounds.right != this.imageList.getPageWidth())) {
            if (Math.abs(horizontalVelocity) > 0.7F) {
                startFling(endPage, horizontalVelocity);
            } else if (Math.abs(totalScrolled) > getWidth() / 2) {
                startFling(endPage, horizontalVelocity);
            } else {
                startFling(startPage, Math.abs(horizontalVelocity));
            }
        }
    }

    private void lockAndSettle(boolean forced, boolean forcedRight) {
        // The left edge is checked first; a lock needs a scrollListener, and currentPage becomes
        // -1 only when the listener can move that way.
        if (this.scrollLocked) return;
        if (((this.leftEdgeHits >= 3) || (forced)) && (this.scrollListener != null)) {
            this.leftEdgeHits = 0;
            this.scrollLocked = true;
            if (this.scrollListener.canScrollPrevious()) {
                this.currentPage = -1;
            }
        } else if (((this.rightEdgeHits >= 3) || (forcedRight)) && (this.scrollListener != null)) {
            this.rightEdgeHits = 0;
            this.scrollLocked = true;
            if (this.scrollListener.canScrollNext()) {
                this.currentPage = -1;
            }
        }
    }

    private boolean isPageNear(int index) {
        // E.g. pages 4 and 5 visible in a 10-page list accept indexes 3 to 6.
        int currentPage = this.imageList.indexAtX(this.imageBounds.left);
        int pageCount = this.imageList.indexAtX(this.imageBounds.right) - currentPage + 1;
        int startPage = currentPage - 1;
        if (startPage < 0) {
            startPage = 0;
        }
        int endPage = currentPage + pageCount;
        if (endPage > this.imageList.getCount() - 1) {
            endPage = this.imageList.getCount() - 1;
        }
        return (startPage <= index) && (index <= endPage);
    }
}
