/*
 * Turns touch gestures into scaling and scrolling of a SheetScaleScroller, and places the current
 * sheet and its neighbours on screen from that scroller's state. The scroller works in a
 * horizontal left-to-right space: for vertical progression sizes and rectangles are axis-swapped,
 * and for right-to-left they are mirrored. transform maps scroller space to view space and
 * inverseMatrix maps touch points, deltas and velocities back; updateLayout rebuilds both. The
 * gesture detectors feed GestureListener, which moves the scroller, while ScaleScrollerCallback
 * relays the scroller's events to the owner's Callback. drawSheets then has a Drawer paint gaps,
 * neighbours, the center scene and the frame in view coordinates.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ScaleProperties;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * シートの配置と、タッチ操作による拡大縮小・スクロールを担当。
 **/
public final class SheetPlacer {
    /**
     * Implemented by the owner: the query methods gate gestures and sheet turns, and the
     * notifications are mostly relayed from ScaleScrollerCallback.
     */
    public interface Callback {
        boolean isAnimating();
        boolean canTurn(LogicalDirection direction);
        boolean canScroll();
        boolean canZoom();
        Rect findSheetRect(LogicalDirection direction, int fromX, int fromY);

        void onAnimationStart();
        void onAnimationEnd();
        void onScrollStart();
        void onScrollEnd();
        void onScrollStateChanged(PageView.ScrollState state);
        void switchSheet(LogicalDirection direction);
        void setZoomEnabled(boolean enabled);
        void setScrollEnabled(boolean enabled);
        void onScrollRequested(PageView.ScrollDirection direction, LogicalDirection direction2);
        // タップイベント
        void onTap();
        void onDoubleTap2();
    }

    // X軸とY軸を入れ替える行列。
    private static final Matrix axisSwapMatrix;
    static {
        Matrix temp = new Matrix();
        // Swap the X and Y axes. Swapping twice is the same as doing nothing.
        float[] values = new float[] {
            0.f, 1.f, 0.f,
            1.f, 0.f, 0.f,
            0.f, 0.f, 1.f,
        };
        // The matrix sends (x, y) to (y, x); applying it twice gives the identity, so one matrix
        // swaps in both directions.
        temp.setValues(values);
        axisSwapMatrix = new Matrix(temp);
    }

    public static /*package*/ boolean isVertical(PageProgressionDirection pageProgressionDirection) {
        return !pageProgressionDirection.isHorizontal();
    }

    /**
     * Any progression other than the three listed ends in AssertionError.
     */
    public static /*package*/ boolean isRightToLeft(PageProgressionDirection direction) {
        switch (direction) {
            case RIGHT_TO_LEFT:
                return true;
            case LEFT_TO_RIGHT:
            case TOP_TO_BOTTOM:
                return false;
        }
        throw new AssertionError();
    }

    public PageView.ScaleProgressListener scaleProgressListener;

    public final Matrix transform;

    /**
     * Inverse of transform, kept in step by updateTransform and used to map touch points, scroll
     * deltas and fling velocities from view space into scroller space.
     */
    private final Matrix inverseMatrix;

    public final SheetScaleScroller scaleScroller;

    public GestureListener gestureListener;
    public final ScaleGestureDetector scaleGestureDetector;
    public final GestureDetector gestureDetector;

    private final Callback callback;

    public PageProgressionDirection progressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;

    public Size2D contentSize = new Size2D(0, 0);
    private Size2D viewSize = new Size2D(0, 0);

    public SheetPlacer(Context context, Callback callback) {
        this.callback = callback;
        this.scaleScroller = new SheetScaleScroller(context, new ScaleScrollerCallback());
        this.transform = new Matrix();

        this.inverseMatrix = new Matrix();

        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        scaleGestureDetector = new ScaleGestureDetector(context, gestureListener);
    }

    /**
     * Sets the part of the sheet currently visible.
     */
    public final void setViewSize(Size2D contentSize) {
        if (contentSize == null) {
            throw new NullPointerException();
        }
        // Relayout only happens when the size actually changes, so repeated layout passes with the
        // same size do no work.
        if (!contentSize.sameSizeAs(viewSize)) {
            this.viewSize = contentSize;
            updateLayout();
        }
    }

    /**
     * Scroller sizes are updated before the transform because the right-to-left mirror reads the
     * scroller's view width.
     */
    public final void updateLayout() {
        updateScrollerSize();
        updateTransform();
    }

    private void updateScrollerSize() {
        Size2D contentSize = this.contentSize;
        Size2D contentRect = viewSize;
        // 縦方向の進行では縦横を入れ替えて渡す。
        if (isVertical(progressionDirection)) {
            // Vertical progression hands the scroller swapped sizes, e.g. 600×900 becomes 900×600,
            // so it can treat vertical paging as horizontal.
            contentSize = GraphicsUtils.swapSize(contentSize);
            contentRect = GraphicsUtils.swapSize(contentRect);
        }
        scaleScroller.setViewSize(contentSize);
        scaleScroller.setContentSize(contentRect);
    }

    private void updateTransform() {
        if (isVertical(progressionDirection)) {
            // This compensates for the page being scrolled vertically.
            transform.set(axisSwapMatrix);
        } else {
            transform.reset();
        }

        if (isRightToLeft(progressionDirection)) {
            // This compensates for the page being scrolled right-to-left.
            float focusX = scaleScroller.animator.scroller.viewSize.width * 0.5f;
            float focusY = 0.0f;
            // preScale applies the mirror before the axis swap, mapping x to 2·focusX − x; with a
            // scroller view width of 800, x = 100 becomes 700 and the center 400 stays put.
            transform.preScale(-1.0f, 1.0f, focusX, focusY);
        }

        // Recomputed after every change to transform so touch input goes back through the same
        // swap and mirror.
        transform.invert(inverseMatrix);

        inverseMatrix.postTranslate(1.0f, 0.0f);
        inverseMatrix.postTranslate(-1.0f, 0.0f);
    }

    public final void resetZoom() {
        scaleScroller.minScale = 1.0f;
    }

    public final void scrollX(float amount) {
        scaleScroller.setMaxScale(amount);
    }

    public final void scrollY(float amountY) {
        scaleScroller.setScaleLimit(amountY);
    }

    public final void zoom(float factor) {
        scaleScroller.zoomToCenter(factor);
    }

    public final void zoomAt(float factor, PointF eventPoint) {
        PointF sheetPoint = new PointF(eventPoint.x, eventPoint.y);
        mapToContent(sheetPoint);
        scaleScroller.zoomAt(factor, sheetPoint);
    }

    public final void setOffset(int offset) {
        scaleScroller.setDuration(offset);

    }

    /**
     * In right-to-left mode the position is measured from the other end: content width 2000, view
     * width 800 and offsetX 300 give 2000 − 800 − 300 = 900.
     */
    public final int getScrollPosition() {
        int position = Math.round(scaleScroller.animator.offsetX);
        if (isRightToLeft(progressionDirection)) {
            position =
                (scaleScroller.animator.getContentWidth() -
                 scaleScroller.animator.getViewWidth()) - position;
        }
        return position;
    }

    /**
     * Maps in place through inverseMatrix, turning view coordinates into scroller coordinates.
     */
    private void mapToContent(PointF xy) {
        float[] point = { xy.x, xy.y };
        inverseMatrix.mapPoints(point);
        xy.set(point[0], point[1]);
    }

    public final PointF mapEventPoint(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        mapToContent(point);
        return point;
    }

    /**
     * Maps the scroller's content rectangle into view space and negates its origin, giving the
     * visible area's position within the sheet: a mapped rect starting at (-150, -40) yields (150,
     * 40), with contentSize as its width and height.
     */
    public final RectF getSheetRect() {
        RectF rect = scaleScroller.animator.getContentRect();
        transform.mapRect(rect);
        float sheetLeft = rect.left;
        float sheetTop  = rect.top;
        Size2D size = contentSize;
        // 位置を反転し、サイズを合わせる。
        rect.left = -sheetLeft;
        rect.top = -sheetTop;
        rect.right = rect.left + size.width;
        rect.bottom = rect.top + size.height;
        return rect;
    }

    /**
     * Returns false when the point lies outside the scroller's content, leaving it mapped into
     * scroller space only; otherwise it is mirrored against the content width for right-to-left
     * and then axis-swapped for vertical progression, ending in sheet coordinates.
     */
    public final boolean mapPointToSheet(PointF document) {
        mapToContent(document);
        // convert touch event coordinate to sheet coordinates
        boolean pointOnScaler = true;
        if (!scaleScroller.mapPointIfInside(document)) {
            pointOnScaler = false;
            return pointOnScaler;
        }
        if (isRightToLeft(progressionDirection)) {
            document.x = scaleScroller.contentSize.width - document.x;
        }
        if (isVertical(progressionDirection)) {
            GraphicsUtils.swapXY(document);
        }
        return pointOnScaler;
    }

    /**
     * Order sets stacking: gap highlights first, then neighbours, then the center scene with
     * selection and handles, and the frame last so it sits on top.
     */
    public final void drawSheets(Drawer drawer, boolean includeGap) {
        drawLeadingGap(drawer);
        drawTrailingGap(drawer);
        drawLeftSheet(drawer, includeGap);
        drawRightSheet(drawer, includeGap);
        drawCenterSheet(drawer);
        drawSelectionHandles(drawer);
    }

    private void drawLeadingGap(Drawer drawer) {
        RectF rect = scaleScroller.animator.getLeftEdgeRect();
        transform.mapRect(rect);
        drawer.drawHighlightRect(rect);
    }

    private void drawTrailingGap(Drawer drawer) {
        RectF rect = scaleScroller.animator.getRightEdgeRect();
        transform.mapRect(rect);
        drawer.drawHighlightRect(rect);
    }

    // scrollerが書き込み位置を決めて、ここで書き込む。
    private void drawLeftSheet(Drawer drawer, boolean includeGap) {
        // The sheet size is swapped for vertical progression so it matches the scroller's
        // horizontal space before the scroller positions it; transform then maps the rectangle
        // back to view space.
        Size2D sheetSize = Drawer.getSheetSize(drawer.leftSheet);
        if (sheetSize == null) {
            return;
        }
        if (isVertical(progressionDirection)) {
            sheetSize = GraphicsUtils.swapSize(sheetSize);
        }
        RectF rect = scaleScroller.getPreviousSheetRect(sheetSize, includeGap);
        transform.mapRect(rect);

        drawer.drawLeftSheet(rect);
    }

    private void drawRightSheet(Drawer drawer, boolean includeGap) {
        Size2D sheetSize = Drawer.getSheetSize(drawer.rightSheet);
        if (sheetSize == null) {
            return;
        }
        if (isVertical(progressionDirection)) {
            sheetSize = GraphicsUtils.swapSize(sheetSize);
        }

        RectF rect = scaleScroller.getNextSheetRect(sheetSize, includeGap);
        transform.mapRect(rect);

        drawer.drawRightSheet(rect);
    }

    // scrollerが書き込み位置を決めて、ここで書き込む。
    private void drawCenterSheet(Drawer drawer) {
        Size2D imageSize = Drawer.getSheetSize(drawer.centerSheet);
        if (imageSize == null) {
            return;
        }

        RectF rect = scaleScroller.animator.getContentRect();
        transform.mapRect(rect);

        Matrix writingToCanvasMatrix = new Matrix();

        RectF origin = imageSize.toRectF();
        // FILL stretches the image rectangle onto the on-screen content rectangle, e.g. a
        // 1000×1500 image into a 500×750 rect gives scale 0.5; drawScene draws the center sheet,
        // overlays, selection and handles through this matrix.
        writingToCanvasMatrix.setRectToRect(origin, rect, Matrix.ScaleToFit.FILL);

        drawer.drawScene(writingToCanvasMatrix);
    }

    // 拡大中は表示範囲に枠を書き込む。
    private void drawSelectionHandles(Drawer drawer) {
        // At scale exactly 1 no frame is drawn; at any other scale the content area is outlined
        // with the drawer's frame paint.
        if (scaleScroller.scale == 1.0f) {
            return;
        }

        Rect sheet = contentSize.toRect();
        drawer.drawFrame(sheet);
    }

    public final void scrollInDirection(PageView.ScrollDirection direction) {
        scaleScroller.setScrollDirection(direction);
    }

    public final void setScrollEnabled(boolean isScrollEnabled) {
        scaleScroller.setCrossSwitchEnabled(isScrollEnabled);
    }

    /**
     * Relays the scroller's events to the owner's Callback; apart from getAdjacentRect each method
     * calls one Callback method whose name may differ, e.g. onScaleFinished calls
     * onAnimationStart.
     */
    final class ScaleScrollerCallback implements SheetScaleScroller.Callback {
        @Override
        public void onAutoScrollSwitch(LogicalDirection direction) {
            callback.switchSheet(direction);
        }
        @Override
        public boolean canScrollTo(LogicalDirection direction) {
            return callback.canTurn(direction);
        }
        @Override
        public RectF getAdjacentRect(LogicalDirection direction) {
            // Asks the owner for the sheet next to the visible area's center in sheet coordinates,
            // then converts it into scroller space: edges swapped for vertical progression, and
            // left and right mirrored against the content width for right-to-left, e.g. width 1000
            // turns left 100, right 300 into 700, 900. Returns null when the owner finds no sheet.
            RectF result = getSheetRect();
            int count1 = Math.round(result.centerX());
            int count2 = Math.round(result.centerY());
            result = null;
            Rect rect = callback.findSheetRect(direction, count1, count2);
            if (rect == null) {
                return result;
            }
            result = new RectF(rect);
            if (isVertical(progressionDirection)) {
                GraphicsUtils.swapRectEdges(result);
            }
            if (isRightToLeft(progressionDirection)) {
                // 左右を反転する。
                float width = scaleScroller.contentSize.width;
                float rightValue = width - result.left;
                float leftValue = width - result.right;
                result.left  = leftValue;
                result.right = rightValue;
            }
            return result;
        }

        @Override
        public boolean isAnimating() {
            return callback.isAnimating();
        }
        @Override
        public void onContentSizeChanged() {
            callback.onAnimationEnd();
        }

        @Override
        public void onDirectionalScroll(PageView.ScrollDirection direction, LogicalDirection direction2) {
            callback.onScrollRequested(direction, direction2);
        }

        @Override
        public void onScrollBlocked() {
            callback.onScrollStart();
        }

        @Override
        public void onScrollFinished(boolean wasScaling) {
            callback.setZoomEnabled(wasScaling);
        }

        @Override
        public void onPositionUpdated(boolean isZoomed) {
            callback.setScrollEnabled(isZoomed);
        }
        @Override
        public void onScaleFinished() {
            callback.onAnimationStart();
        }

        @Override
        public void onScrollStateChanged(PageView.ScrollState state) {
            callback.onScrollStateChanged(state);
        }

        @Override
        public void onPositionChanged() {
            callback.onScrollEnd();
        }
    } // end of ScaleScrollerCallback

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        public final AtomicBoolean scaling = new AtomicBoolean(false);

        GestureListener() {}

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks the animator as having a pending change and, unless an auto-scroll is running,
            // advances its animation.
            mapEventPoint(e);
            SheetScrollAnimator animator = scaleScroller.animator;
            animator.pendingChange = true;

            SheetScroller mover = animator.scroller;
            if (mover.isAutoScrolling()) {
                return false;
            }
            mover.advanceAnimation(true);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float deltaScreenX, float deltaScreenY) {
            if (!callback.canScroll()) {
                return false;
            }

            mapEventPoint(e2);

            // Deltas are mapped as vectors, which ignores translation, so they follow only the
            // swap and mirror into scroller space.
            float[] delta = new float[] { deltaScreenX, deltaScreenY };
            inverseMatrix.mapVectors(delta);

            ScaleProperties scaleData;
            if (scaleProgressListener != null) {
                scaleData = new ScaleProperties(
                        scaleScroller.animator.getContentRect(),
                        scaleScroller.scale,
                        ScaleProperties.Operation.SCROLLING);
                scaleProgressListener.onScaleProgress(scaleData);
            }

            float deltaX = delta[0];
            float deltaY = delta[1];
            SheetScroller mover = scaleScroller.animator.scroller;
            if (mover.isAutoScrolling()) {
                return false;
            }
            mover.advanceAnimation(true);
            // 条件に応じて移動量を補正する。
            if (mover.directionLocker.locked || mover.canOverscrollVertically() || mover.locked && mover.crossSwitchEnabled) {
                // && binds tighter than ||, so deltas are filtered when the locker is already
                // locked, when vertical overscroll is possible, or when the scroller is locked
                // with cross switching enabled.
                mover.directionLocker.lock(deltaX, deltaY);
                deltaX = mover.directionLocker.filterX(deltaX);
                deltaY = mover.directionLocker.filterY(deltaY);
            }
            mover.setScrollX(mover.scrollX + deltaX);
            // Horizontal movement is applied unconditionally here; vertical movement only for a
            // mostly vertical drag with cross switching enabled, or whenever the scroller can
            // scroll vertically.
            if (Math.abs(deltaX) < Math.abs(deltaY) && mover.crossSwitchEnabled || mover.canScrollVertically()) {
                mover.setScrollY(mover.scrollY + deltaY);
            }
            mover.callback.onScrollStateChanged(PageView.ScrollState.SCROLLING);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // scaling is set by onScaleBegin; while it holds, flings are consumed without moving
            // anything.
            if (scaling.get()) {
                return true;
            }
            mapEventPoint(e2);

            float[] velocity = new float[] { velocityX, velocityY };
            inverseMatrix.mapVectors(velocity);

            // More than one pointer on the final event is reported to scrollBy as a scroll still
            // in progress.
            boolean scrollInprogress = e2.getPointerCount() > 1;

            return scaleScroller.scrollBy(velocity[0], velocity[1], scrollInprogress);
        }

        /**
         * Confirmed single taps are ones the detector has ruled out as the first half of a double
         * tap; only the notification reaches the owner.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent evt) {
            PointF point = new PointF(evt.getRawX(), evt.getRawY());
            callback.onTap();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent evt) {
            PointF point = new PointF(evt.getRawX(), evt.getRawY());
            callback.onDoubleTap2();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling.set(true);
            ScaleProperties scaleData;
            if (scaleProgressListener != null) {
                scaleData = new ScaleProperties(
                        scaleScroller.animator.getContentRect(),
                        scaleScroller.scale,
                        ScaleProperties.Operation.ZOOMING);
                scaleProgressListener.onScaleProgressStart();
            }

            // The owner's isAnimating answer, reached through the scroller's callback, decides
            // whether the detector goes on to deliver onScale for this gesture.
            return scaleScroller.callback.isAnimating();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true even when zoom is refused tells the detector the factor was used, so
            // it does not build up and jump once zooming is allowed.
            if (!callback.canZoom()) {
                return true;
            }
            float scaleFactor = detector.getScaleFactor();
            PointF addPoint = new PointF(detector.getFocusX(), detector.getFocusY());
            mapToContent(addPoint);

            // The new scale is the current scale times the pinch factor, e.g. 1.5 × 1.2 = 1.8,
            // passed through clamp with offset and scaleLimit and applied around the focus point
            // mapped into scroller space.
            scaleScroller.zoomAt(SheetScaleScroller.clamp(scaleScroller.scale * scaleFactor,
                scaleScroller.offset, scaleScroller.scaleLimit), addPoint);

            ScaleProperties scaleData;
            if (scaleProgressListener != null) {
                scaleData = new ScaleProperties(
                        scaleScroller.animator.getContentRect(),
                        scaleScroller.scale,
                        ScaleProperties.Operation.ZOOMING);
                scaleProgressListener.onScaleProgress(scaleData);
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Tells the scroller's callback the content size changed before the listener receives
            // the final scale and content rectangle.
            scaleScroller.callback.onContentSizeChanged();

            ScaleProperties scaleData;
            if (scaleProgressListener != null) {
                scaleData = new ScaleProperties(
                        scaleScroller.animator.getContentRect(),
                        scaleScroller.scale,
                        ScaleProperties.Operation.ZOOMING);
                scaleProgressListener.onScaleProgressEnd(scaleData);
            }
        }
    } // end of gestureListener
} // end of sheetplacer
