/*
 * Represents one page of a paginated EPUB chapter, translating between screen coordinates and the
 * chapter's page-local coordinates through a PageLayout whose pageMatrix maps local to screen and
 * whose inverse maps back. Drawing and content queries (text, links, highlight paths, index,
 * title) are delegated to a Callback and to a per-state ChapterState, with points converted before
 * each call and returned paths or bounds converted after. createLayout must run before any
 * conversion or drawing can succeed; until then lookups return null or fallbacks, and draw shows
 * the loading image instead. The paired flag, set while sheets are built, chooses the drop shadow.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.BookContentMotionEvent;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.concurrent.LockToken;
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.LogicalPageSide;
import com.talbeza.android.nfbookreader.rendering.Page;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.RenderingParameter;
import com.talbeza.android.nfbookreader.rendering.ScaleSetting;
import com.talbeza.android.nfbookreader.rendering.SelectionListener;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.android.nfbookreader.rendering.SingleTapHandler;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.util.epub.SpreadLayoutSpec;
import com.talbeza.util.epub.ViewportProperties;

final class EPUBPage extends Page {

    /** 見開きシートで相方のページがある場合はtrue */
    boolean paired;

    private final Callback callback;

    /** このページのページ番号 */
    final int pageIndex;

    /** 論理上のページの側 */
    final LogicalPageSide logicalSide;

    /** 物理上のページの側。ドロップシャドーの選択に使う。 */
    private final PhysicalPageSide physicalSide;

    /** レイアウトとページ枠の描画に使うページの側 */
    private final PhysicalPageSide sheetSide;

    private final ChapterLayout chapterLayout;

    /**
     * Volatile and assigned at most once by createLayout; several methods copy it into a local so
     * that the null check and the later use see the same object.
     */
    private volatile PageLayout layout;

    private final DropShadowSet dropShadows;

    private final LoadingImage loadingImage;

    /**
     * Last state passed to applyScrollState; together with scrollPending it lets
     * dispatchRelocatedEvent drop a touch event when the same scroll state is applied twice in a
     * row.
     */
    private com.talbeza.android.nfbookreader.PageView.ScrollState scrollState;

    private boolean scrollPending = false;

    /**
     * Plain field holder filled by the caller: index becomes pageIndex and side becomes
     * physicalSide. loadingImageBuilder may be null; when present, its chapterLayout and pageSide
     * fields are overwritten by the constructor.
     */
    public static final class Builder {
        public Callback callback;
        public int index;
        public DropShadowSet dropShadows;
        public LoadingImage.Builder loadingImageBuilder;
        public PageProgressionDirection progression;
        public ChapterLayout chapterLayout;
        public PhysicalPageSide side;
    }

    EPUBPage(Builder data) {
        callback = data.callback;
        pageIndex = data.index;
        physicalSide = data.side;
        // The logical side depends on the reading direction, so the same physical side maps to a
        // different logical side in a right-to-left book.
        logicalSide = physicalSide.toLogical(data.progression);
        chapterLayout = data.chapterLayout;

        // Without a two-page spread the sheet side is forced. Multi-page layouts use LEFT;
        // single-page layouts use RIGHT for left-to-right and top-to-bottom progression and LEFT
        // for right-to-left. Any other progression value fails with AssertionError. In a two-page
        // spread the physical side is kept.
        PhysicalPageSide sheetSide = data.side;
        if (!data.chapterLayout.twoPageSpread) {
            if (!data.chapterLayout.paginationParameter.singlePage) {
                sheetSide = PhysicalPageSide.LEFT;
            } else {
                switch (data.progression) {
                    case LEFT_TO_RIGHT:
                    case TOP_TO_BOTTOM:
                        sheetSide = PhysicalPageSide.RIGHT; break;
                    case RIGHT_TO_LEFT:
                        sheetSide = PhysicalPageSide.LEFT; break;
                    default: throw new AssertionError();
                }
            }
        }
        this.sheetSide = sheetSide;

        LoadingImage.Builder imageBuilder = data.loadingImageBuilder;
        if (imageBuilder == null) {
            this.loadingImage = null;
        } else {
            // The builder is changed in place before use, so a builder shared between pages holds
            // the values of the last page built from it.
            imageBuilder.chapterLayout = data.chapterLayout;
            imageBuilder.pageSide = data.side;
            this.loadingImage = new LoadingImage(imageBuilder);
        }

        dropShadows = data.dropShadows;
    }

    public interface Callback {
        boolean isChapterReady();

        ChapterState getChapterState();

        int getBackgroundColor();

        void drawPageFrame(Canvas canvas, int pageIndex, PhysicalPageSide pageSide);

        String getTextAt(PointF localPoint);

        Index findIndex(Rect displayRect);

        String getPageText(Rect bounds);

        void release();

        Path getHighlightPath(PointF localPoint);

        Path[] getHighlightPaths();

        LinkTarget getInternalLink(PointF localPoint);

        LinkTarget getExternalLink(PointF localPoint);
    }

    public interface ChapterState extends LockToken {
        void setSelectionListener(SelectionListener listener);

        boolean hitTest(Rect bounds, PointF localPoint);
        void handleSelection(SelectionMotionEvent event);
        void finishInteraction();

        void handleTouch(RelocatedMotionEvent event);
        void setUserEventListener(UserEventListener listener);

        void setScrollState(PageView.ScrollState scrollState);
        void resetInteraction();
        DrawResult draw(Canvas canvas, boolean cancelable, ImageQuality quality);

        void highlightRange(String query, int matchIndex);
    }

    /** layoutが未生成の場合のみ生成する。 */
    public final void createLayout(Rect pageRect) {
        // A null rect is ignored and an existing layout is never replaced, so a later call with a
        // different rect has no effect.
        if (pageRect != null && this.layout == null) {
            layout = new PageLayout(chapterLayout, pageRect, physicalSide, sheetSide, false);
        }
    }

    /** レイアウトが生成済み、かつ章の準備ができていればtrueを返す。 */
    private boolean isLayoutReady() {
        // Both conditions are needed. Point conversion, drawing and getSize are all gated on this
        // check. The chapter is asked first: while it is not ready, the call requests the
        // rendering summary that creates the layout.
        return callback.isChapterReady() && layout != null;
    }

    /**
     * Drawing and interaction state bound to the single ChapterState passed in by createState;
     * releasing it releases that chapter state as well.
     */
    final class PageState extends AbstractState {
        private final ChapterState chapterState;
        public PageState(ChapterState chapterState) {
            this.chapterState = chapterState;
        }

        @Override
        public void release() {
            super.release();
            chapterState.release();
        }

        @Override
        public DrawResult draw(Canvas canvas,
                         RenderingParameter param,
                         Sheet.AnomalyPageSizeDetector anomalyPageSizeDetector,
                         boolean cancelable) {
            ensureNotReleased();
            // The fill colour comes from getFirstPageIndex, which returns the chapter background
            // colour with 0 replaced by -1.
            GraphicsUtils.fillBackground(canvas, getFirstPageIndex());
            DrawResult result = drawPage(canvas, anomalyPageSizeDetector, cancelable, param.quality);
            // Null means the layout or the chapter is not ready. The loading image is then drawn,
            // clipped to the approximate size from getSize and surrounded by the drop shadow, and
            // an empty DrawResult is returned so callers never receive null.
            if (result == null) {
                if (loadingImage != null) {
                    RectF displayRect = getSize().toRectF();
                    // Restoring to this checkpoint removes the clip before the shadow is drawn, so
                    // the shadow can extend outside the page rectangle.
                    int checkpoint = canvas.save();
                    if (canvas.clipRect(displayRect)) {
                        LoadingImage image = loadingImage;
                        canvas.drawColor(image.backgroundColor);
                        if (image.drawable != null) {
                            image.drawable.setBounds(image.bounds);
                            image.drawable.draw(canvas);
                        }
                    }
                    canvas.restoreToCount(checkpoint);
                    getDropShadow().drawShadow(canvas, displayRect);
                }
                return new DrawResult();
            }

            // This shadow surrounds the on-screen transformedRect and is drawn over the page
            // content; the page frame is drawn last, on top of both.
            EPUBPage.this.getDropShadow().drawShadow(canvas, EPUBPage.this.layout.transformedRect);
            callback.drawPageFrame(canvas, EPUBPage.this.pageIndex, sheetSide);
            return result;
        }

        private DrawResult drawPage(Canvas canvas,
                                       Sheet.AnomalyPageSizeDetector anomalyPageSizeDetector,
                                       boolean cancelable,
                                       ImageQuality quality) {
            // The finally block restores to this checkpoint, so the clips and matrix set below
            // never reach the shadow and frame drawing, including on the early null return.
            int checkPoint = canvas.save();
            try {
                if (!isLayoutReady()) { return null; }

                // 描画領域設定
                canvas.clipRect(layout.displayRect);

                // アフィン変換設定
                canvas.concat(layout.pageMatrix);

                // Because this clip comes after concat, layout.bounds is applied in page-local
                // coordinates and intersected with the screen-space displayRect clip.
                canvas.clipRect(layout.bounds);

                // 固定レイアウトの右ページを隣接表示しているのにクリップ領域の左端が0でない場合は、異常なページサイズとして通知する
                if (chapterLayout.spreadLayout.renditionLayout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
                    if (chapterLayout.spreadLayout.pageSide == SpreadLayoutSpec.PageSide.RIGHT &&
                            chapterLayout.paginationParameter.layoutMode == BookEPUB.LayoutMode.PREPAGINATED_ADJOINED) {
                        // With the page matrix applied, getClipBounds reports the clip in local
                        // coordinates, so a left edge other than 0 means the visible area does not
                        // begin at the page's local origin.
                        Rect clipBounds = canvas.getClipBounds();
                        if (clipBounds.left != 0) {
                            if (anomalyPageSizeDetector != null) {
                                anomalyPageSizeDetector.onAnomaly();
                            }
                        }
                    }
                }

                return chapterState.draw(canvas, cancelable, quality);
            } finally {
                canvas.restoreToCount(checkPoint);
            }
        }

        @Override
        public void setSelectionListener(final SelectionListener listener) {
            // Selection bounds arrive in page-local coordinates. They are mapped to screen
            // coordinates in place with pageMatrix before the wrapped listener sees them, so the
            // state object passed in is modified.
            chapterState.setSelectionListener(new SelectionListener.ForwardingSelectionListener(listener) {
                @Override
                public void onSelectionChanged(SelectionListener.SelectionState state) {
                    Matrix mat = EPUBPage.this.layout.pageMatrix;
                    mat.mapRect(state.start.bounds);
                    mat.mapRect(state.end.bounds);
                    super.onSelectionChanged(state);
                }
            });
        }

        @Override
        public boolean handleTouch(PointF point) {
            ensureNotReleased();
            // A local copy, so the null check and the read of bounds use the same layout even if
            // createLayout runs in between.
            PageLayout layout = EPUBPage.this.layout;
            if (layout == null) { return false; }
            PointF localPoint = toLocalPoint(point);
            // Null when the chapter is not ready or the point lies outside the page's on-screen
            // rectangle; such touches are reported as not handled.
            if (localPoint == null) { return false; }
            Rect bounds = layout.bounds;
            return chapterState.hitTest(bounds, localPoint);
        }

        @Override
        public void onSelectionStart() {
            ensureNotReleased();
            chapterState.resetInteraction();
        }

        @Override
        public void onSelectionEnd() {
            ensureNotReleased();
            chapterState.finishInteraction();
        }

        private final SingleTapHandler singleTapHandler = new SingleTapHandler();
        private UserEventListener userEventListener;

        @Override
        public void dispatchRelocatedEvent(RelocatedMotionEvent event) {
            ensureNotReleased();
            // scrollPending is set when the same scroll state arrives twice in a row. The next
            // event while not finished forces the state to SCROLL_FINISHED and is discarded. Only
            // one event is dropped, because the state is now finished.
            if (scrollState != PageView.ScrollState.SCROLL_FINISHED && scrollPending) {
                // 同じスクロール状態が続いている間はスクロール完了とみなし、このイベントは捨てる。
                scrollState = PageView.ScrollState.SCROLL_FINISHED;
                return;
            }
            PointF localPoint = toLocalPoint(event.point);
            // Touches outside the page go to the single-tap handler with the unwrapped listener
            // and screen coordinates. That listener is null until setUserEventListener has been
            // called.
            if (localPoint == null) {
                singleTapHandler.onTouchEvent(event, userEventListener);
                return;
            }
            // The caller's event object is overwritten with page-local coordinates before it is
            // forwarded.
            event.point.x = localPoint.x;
            event.point.y = localPoint.y;
            chapterState.handleTouch(event);
        }

        @Override
        public void dispatchSelectionEvent(SelectionMotionEvent event) {
            ensureNotReleased();
            chapterState.handleSelection(event);
        }

        @Override
        public void onNavigate(String query, int matchIndex) {
            chapterState.highlightRange(query, matchIndex);
        }

        @Override
        public void setUserEventListener(final UserEventListener listener) {
            // The raw listener is kept for the single-tap path, whose events are still in screen
            // coordinates. The chapter receives a wrapper that maps its page-local positions back
            // to screen coordinates.
            userEventListener = listener;
            chapterState.setUserEventListener(new UserEventListener.ForwardingUserEventListener(userEventListener) {
                @Override
                public void onUserEvent(BookContentMotionEvent event) {
                    MotionEvent motionEvent = event.motionEvent;
                    if (motionEvent != null) {
                        PointF localPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                        float[] matrixValues =  {localPoint.x, localPoint.y};
                        // pageMatrix maps local to screen. For example, a matrix that scales by 2
                        // and translates by (100, 0) turns local (10, 5) into (120, 10).
                        EPUBPage.this.layout.pageMatrix.mapPoints(matrixValues);
                        localPoint = new PointF(matrixValues[0], matrixValues[1]);
                        motionEvent.setLocation(localPoint.x, localPoint.y);
                    }
                    super.onUserEvent(event);
                }
            });
        }

        @Override
        public void applyScrollState(PageView.ScrollState scrollState) {
            // Repeating the current state sets scrollPending and any change clears it; the chapter
            // state is updated in both cases.
            if (EPUBPage.this.scrollState == scrollState) {
                scrollPending = true;
            } else {
                scrollPending = false;
            }
            EPUBPage.this.scrollState = scrollState;
            chapterState.setScrollState(scrollState);
        }
    }

    @Override
    public AbstractState createState() {
        // The chapter state is taken from the callback once, when the state is created, and kept
        // for the whole life of the returned PageState.
        ChapterState state = callback.getChapterState();
        return new PageState(state);
    }

    /** このページのページ番号を返す。 */
    @Override
    public int getPageCount() {
        return pageIndex;
    }

    private DropShadow getDropShadow() {
        // Pages without a viewport get the empty shadow whatever their pairing. Unpaired pages get
        // the single shadow, and paired pages get the shadow for their physical side. A paired
        // SPREAD page also uses the single shadow.
        if (!chapterLayout.hasViewport) {
            return dropShadows.emptyShadow;
        }
        if (!paired) {
            return dropShadows.singleShadow;
        } else {
            switch (physicalSide) {
                case LEFT: return dropShadows.doubleLeftShadow;
                case RIGHT: return dropShadows.doubleRightShadow;
                case SPREAD: return dropShadows.singleShadow;
                default: throw new AssertionError();
            }
        }
    }

    @Override
    public Size2D getSize() {
        if (!isLayoutReady()) {
            return chapterLayout.pageSize; // 近似値を使うしかない
        }
        return layout.pageSize;
    }

    /** ドロップシャドーを含むページの範囲を返す。 */
    @Override
    public RectF getBounds() {
        DropShadow dropShadow = getDropShadow();
        RectF bounds = getSize().toRectF();
        // expandRect grows the rect in place to cover the shadow, so the returned bounds can be
        // larger than getSize.
        dropShadow.expandRect(bounds);
        return bounds;
    }

    public boolean containsPoint(int screenX, int screenY) {
        boolean result = false;
        PageLayout pLayout = layout;
        if (pLayout != null) {
            Rect displayRect = pLayout.bounds;
            // Both edges are inclusive, and false is returned until a layout exists.
            result = (displayRect.left <= screenX && screenX <= displayRect.right && displayRect.top <= screenY && screenY <= displayRect.bottom);
        }
        return result;
    }

    @Override
    public void invalidate() {
        callback.release();
    }

    /** 章の背景色を返す。透明 (0) なら白 (-1) を返す。 */
    @Override
    public int getFirstPageIndex() {
        int result = callback.getBackgroundColor();
        return result != 0 ? result : -1;
    }

    @Override
    public Index getIndex() {
        Rect displayRect = null;
        PageLayout pLayout = layout;
        if (pLayout != null) { displayRect = pLayout.bounds; }
        // When there is no layout yet the callback receives a null rect. The returned Index is
        // then stamped with this page's pageIndex, so the callback must not return null.
        Index result = callback.findIndex(displayRect);
        result.pageIndex = pageIndex;
        return result;
    }
    @Override
    public int getScaleLevel() {
        // Landscape gives 0 and portrait 1. Any other orientation falls through to the spread
        // check, where a DOUBLE spread gives 0 and anything else gives -1.
        switch (chapterLayout.spreadLayout.deviceOrientation) {
            case LANDSCAPE:
                return 0;
            case PORTRAIT:
                return 1;
        }
        if (chapterLayout.spreadLayout.pageSpread == SpreadLayoutSpec.PageSpread.DOUBLE) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public Object getPageData() {
        PaginationParameter pp = chapterLayout.paginationParameter;
        // The chapter's extra data is returned only when omfPageViewType is unset and the chapter
        // is laid out as a single page or not side by side.
        if (pp.omfPageViewType != null) { return null; }
        if (pp.singlePage || !pp.sideBySide) { return chapterLayout.chapter.extra; }
        return null;
    }

    @Override
    public ScaleSetting getScaleSetting() {
        ViewportProperties viewportProperties = chapterLayout.spreadLayout.viewportProperties;
        if (viewportProperties == null) {
             return null;
        }
        // The viewport values are narrowed from double to float; userScalable is passed on as the
        // same Boolean object.
        float initialScale = (float)viewportProperties.initialScale;
        float minimumScale = (float)viewportProperties.minimumScale;
        float maximumScale = (float)viewportProperties.maximumScale;
        Boolean userScalable = viewportProperties.userScalable;
        return new ScaleSetting(initialScale, minimumScale, maximumScale, userScalable);
    }

    @Override
    public Path getPathAt(PointF screenPoint) {
        Path result = null;
        // The lookup uses page-local coordinates, and the path it returns is transformed in place
        // back to screen coordinates. A path can only be non-null when toLocalPoint succeeded,
        // which requires a layout.
        PointF localPoint = toLocalPoint(screenPoint);
        if (localPoint != null) {
            result = callback.getHighlightPath(localPoint);
        }
        if (result != null) {
            result.transform(layout.pageMatrix);
        }
        return result;
    }

    @Override
    public Path[] getPaths() {
        Path[] results = callback.getHighlightPaths();
        if (results == null) { return null; }
        // Each path is transformed in place, so the array the callback returned is handed back
        // already in screen coordinates.
        for (Path path : results) { path.transform(layout.pageMatrix); }
        return results;
    }

    @Override
    public LinkTarget getLinkTargetAt(PointF screenPoint) {
        // Internal links are looked up here and external links in getLinkAt; both return null
        // outside the page or before the layout is ready.
        PointF localPoint = toLocalPoint(screenPoint);
        if (localPoint == null) { return null; }
        return callback.getInternalLink(localPoint);
    }

    @Override
    public LinkTarget getLinkAt(PointF screenPoint) {
        PointF localPoint = toLocalPoint(screenPoint);
        if (localPoint == null) { return null; }
        return callback.getExternalLink(localPoint);
    }

    @Override
    public String getTextAt(PointF screenPoint) {
        PointF localPoint = toLocalPoint(screenPoint);
        if (localPoint == null) { return null; }
        return callback.getTextAt(localPoint);
    }

    /**
     * Returns null before the layout and chapter are ready, or when the point lies outside
     * transformedRect, the page's on-screen rectangle. Otherwise the inverse of pageMatrix maps
     * screen to local: with a scale of 2 and a translation of (100, 0), screen (300, 50) becomes
     * local (100, 25).
     */
    private PointF toLocalPoint(PointF screenPoint) {
        if (!isLayoutReady()) { return null; }
        if (!layout.transformedRect.contains(screenPoint.x, screenPoint.y)) { return null; }
        float[] matrixValues = {screenPoint.x, screenPoint.y};
        PageLayout.invertMatrix(layout.pageMatrix).mapPoints(matrixValues);
        return new PointF(matrixValues[0], matrixValues[1]);
    }

    @Override
    public String getPageTitle() {
       // Returns an empty string, never null, both before a layout exists and when the callback
       // finds no text.
       PageLayout pLayout = layout;
       if (pLayout == null) { return ""; }
        Rect displayRect = pLayout.bounds;
        String result = callback.getPageText(displayRect);
        return (result != null) ? result : "";
    }

    @Override
    public int[] getPixelOffsets() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SpreadLayoutSpec.RenditionLayout getRenditionLayout() {
        // These layout getters fall back when chapterLayout is null: to null here and in
        // getLayoutMode, and to UNDEFINED in getPageRenditionLayout.
        if (chapterLayout == null) { return null; }
        return chapterLayout.chapter.layoutSpec.renditionLayout;
    }

    @Override
    public BookEPUB.LayoutMode getLayoutMode() {
        if (chapterLayout == null) { return null; }
        return chapterLayout.paginationParameter.layoutMode;
    }

    @Override
    public SpreadLayoutSpec.RenditionLayout getPageRenditionLayout() {
        if (chapterLayout == null) { return SpreadLayoutSpec.RenditionLayout.UNDEFINED; }
        // The page-level rendition layout is read from fallbackLayout, not from renditionLayout.
        return chapterLayout.chapter.layoutSpec.fallbackLayout;
    }
}
