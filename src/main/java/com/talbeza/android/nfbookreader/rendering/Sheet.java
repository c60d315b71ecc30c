package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;
import com.talbeza.android.nfbookreader.concurrent.AbstractLockToken;
import com.talbeza.android.nfbookreader.concurrent.LockToken;

import java.util.List;

public abstract class Sheet {
    public interface State extends LockToken {
        /**
         * Creates a new bitmap and paints one page into it
         */
        Bitmap createPageBitmap(int pageNo, Size2D bitmapSize);

        /**
         * Draws this sheet into the canvas.
         */
        DrawResult draw(Canvas canvas, boolean bestCopy, RenderingParameter renderingParameter);

        void onMotionEvent(RelocatedMotionEvent motionEvent);

        /**
         * return whether the point is on text
         */
        boolean hasTextAt(PointF point);

        void pause();
        void resume();

        /**
         * Set UserEventListener
         */
        void setUserEventListener(UserEventListener listener);
        void setSelectionListener(SelectionListener listener);
        void onSelectionMotionEvent(SelectionMotionEvent selectionMotionEvent);

        void setText(String text, int width);

        void setScrollState(PageView.ScrollState scrollState);
    }

    /**
     * Releasing a state clears the sheet's active flag, so acquireState can be called again.
     */
    protected abstract class AbstractState extends AbstractLockToken implements State {
        @Override
        public void release() {
            super.release();
            Sheet.this.stateActive = false;
        }
    }

    /**
     * A callback to detect whether page size of some pages are anomaly to other pages.
     */
    public interface AnomalyPageSizeDetector {
        void onAnomaly();
    }

    private boolean stateActive = false;

    public abstract int getFlags();

    protected abstract AbstractState createState();
    /**
     * Only one state may be held at a time: a second call before release throws. A null from
     * createState leaves the sheet inactive, so a later call may try again.
     */
    public final State acquireState() {
        if (stateActive) throw new IllegalStateException();
        AbstractState state = createState();
        stateActive = state != null;
        return state;
    }

    public abstract Size2D getSize();
    /**
     * Top-left corner of this sheet in the list's layout. SheetList reads these to find sheets by
     * scroll offset and by point.
     */
    public int positionX = 0;
    public int positionY = 0;
    public abstract int getMargin(boolean single);

    /**
     * Returns whether the page number lies within the page range of this sheet.
     */
    public final boolean containsPage(int targetPageNo) {
        // Both ends are inclusive.
        int min = getFirstPage();
        int max = getLastPage();
        return min <= targetPageNo && targetPageNo <= max;
    }

    public abstract int getFirstPage();
    public abstract int getLastPage();
    public abstract List<Index> getIndexes();

    public abstract Rect[] getPageRects();
    public abstract RectF getBounds();
    public abstract Object getTag();
    public abstract ScaleSetting getScaleSetting();

    public abstract void recycle();

    /**
     * Keeps the source height and scales the width to the output aspect ratio, rounding up. For
     * example, source height 1000 and output 600x800 give 1000 / 800 * 600 = 750, so the bitmap is
     * 750x1000. Output height must be nonzero. RGB_565 has no alpha channel.
     */
    public static Bitmap createBitmap(Size2D sourceImageSize, Size2D outputImageSize) {
        int sourceHeight = sourceImageSize.height;
        int outputWidth = outputImageSize.width;
        int outputHeight = outputImageSize.height;

        // Compute the width that keeps the output aspect ratio at the source height
        int computedWidth = (int) Math.ceil((float) sourceHeight / outputHeight * outputWidth);
        return Bitmap.createBitmap(computedWidth, sourceHeight, Bitmap.Config.RGB_565);
    }

    public abstract String getPageLabel(int pagePosition);

    /***
     * return the line and char index of the point
     */
    public abstract int[] getOffsetAt(PointF point);

    /**
     * return the index object at the point
     */
    public abstract Index getIndexAt(PointF point);

    /**
     * return the text object at the point
     */
    public abstract TextAndIndex getTextAt(PointF point);

    /**
     * return the string object at the point
     */
    public abstract String getStringAt(PointF point);

    public abstract Path[] getPaths();

    /**
     * return the path at the point
     */
    public abstract Path getPathAt(PointF point);

    public abstract LinkTarget getLinkAt(PointF point);

    public abstract LinkTarget getImageLinkAt(PointF point);
}
