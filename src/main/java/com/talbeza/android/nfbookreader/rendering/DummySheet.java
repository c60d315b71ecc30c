/*
 * Sheet for a single page number that paints a constant background colour and has no text, links,
 * indexes or input handling. Size, bounds and page rectangles are fixed at construction, and the
 * same objects are returned on every call. Its state can also render itself into a new bitmap.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;

import java.util.Collections;
import java.util.List;

/**
 * An implementation of Sheet that displays a sheet with a constant color background.
 */
final class DummySheet extends Sheet {

    private final int pageNo;
    final int backgroundColor;
    final Size2D size;
    /**
     * bounds and rects are derived once from size and handed out as they are, so a caller that
     * modifies them changes what later callers see.
     */
    private final RectF bounds;
    private final Rect[] rects;

    /**
     * Throws NullPointerException for a null size; the background colour is always 0.
     */
    public DummySheet(int pageNo, Size2D size) {
        if (size == null) {
            throw new NullPointerException();
        }
        this.pageNo = pageNo;
        this.backgroundColor = 0;
        this.size = size;
        this.bounds = size.toRectF();
        this.rects = new Rect[] {size.toRect()};
    }

    @Override
    protected final AbstractState createState() {
        return new AbstractState() {

            @Override
            public final void setText(String text, int index) {
            }

            // Fills the whole canvas and ignores param and immediate. It returns a default
            // DrawResult with GOOD quality and PLAIN scaling.
            @Override
            public final DrawResult draw(Canvas canvas, boolean immediate, RenderingParameter param) {
                ensureNotReleased();
                canvas.drawColor(backgroundColor);
                return new DrawResult();
            }

            @Override
            public final boolean hasTextAt(PointF pagePosition) {
                return false;
            }

            @Override
            public final void setUserEventListener(UserEventListener listener) {
            }

            @Override
            public final void setSelectionListener(SelectionListener listener) {
            }

            @Override
            public final void onSelectionMotionEvent(SelectionMotionEvent event) {
            }

            @Override
            public final void onMotionEvent(RelocatedMotionEvent event) {
            }

            @Override
            public final void setScrollState(PageView.ScrollState state) {
            }

            // Scales the canvas so the sheet's height maps to the bitmap's height: a sheet 1000
            // units tall drawn into a 500-pixel-tall bitmap gets scale 0.5. maxSize is not used,
            // and the drawing goes through this state's own draw.
            @Override
            public final Bitmap createPageBitmap(int maxSize, Size2D mode) {
                Bitmap bitmap = DummySheet.createBitmap(mode, size);
                Canvas canvas = new Canvas(bitmap);
                float scale = (float) bitmap.getHeight() / (float) size.height;
                canvas.scale(scale, scale);
                PageBitmap param =
                        new PageBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1f);
                RenderingParameter parameter = new RenderingParameter(param, scale,
                        new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                draw(canvas, false, parameter);
                return bitmap;
            }

            @Override
            public final void pause() {
            }

            @Override
            public final void resume() {
            }
        };
    }

    /**
     * First and last page are the same, so the sheet spans exactly one page.
     */
    @Override
    public final int getFirstPage() {
        return pageNo;
    }

    @Override
    public final int getLastPage() {
        return pageNo;
    }

    @Override
    public final Size2D getSize() {
        return size;
    }

    @Override
    public final RectF getBounds() {
        return bounds;
    }

    @Override
    public final Rect[] getPageRects() {
        return rects;
    }

    @Override
    public final int getMargin(boolean left) {
        return backgroundColor;
    }

    @Override
    public final ScaleSetting getScaleSetting() {
        return null;
    }

    @Override
    public final void recycle() {
        // nothing to do.
    }

    @Override
    public final List<Index> getIndexes() {
        return Collections.emptyList();
    }

    /**
     * This query throws UnsupportedOperationException, while the other position queries return
     * null.
     */
    @Override
    public final int[] getOffsetAt(PointF pagePosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Index getIndexAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final LinkTarget getLinkAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final TextAndIndex getTextAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final String getStringAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final LinkTarget getImageLinkAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final Path[] getPaths() {
        return new Path[0];
    }

    @Override
    public final Path getPathAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final int getFlags() {
        return -1;
    }

    @Override
    public final String getPageLabel(int pageNo) {
        return "";
    }

    @Override
    public final Object getTag() {
        return null;
    }
}
