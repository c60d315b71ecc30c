/*
 * Stands in for another Page. Size, page count, first page index, index and scale level are read
 * from the wrapped page, while content queries return null, empty values or fixed values. Its
 * state draws nothing but an optional fill. It forwards relocated motion events only to a
 * single-tap handler and ignores selection, scroll and navigation calls.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.util.epub.SpreadLayoutSpec;

/**
 * A dummy Page that has the same size and page count as the given Page.
 * Its page image is only a background fill, or nothing at all when transparent.
 */
public final class DummyPage extends Page {

    final Page page;
    /**
     * When true, draw leaves the canvas untouched.
     */
    final boolean transparent;

    @Override
    protected final AbstractState createState() {
        return new AbstractState() {

            // Turns relocated motion events into taps for userEventListener, which stays null
            // until setUserEventListener is called.
            private final SingleTapHandler tapHandler = new SingleTapHandler();
            private UserEventListener userEventListener;

            @Override
            public final void onSelectionStart() {
            }

            @Override
            public final void onSelectionEnd() {
            }

            @Override
            public final boolean handleTouch(PointF point) {
                return false;
            }

            @Override
            public final void applyScrollState(PageView.ScrollState state) {
            }

            // Calls ensureNotReleased before touching the canvas. It always returns a default
            // DrawResult with GOOD quality and PLAIN scaling, whatever the parameters are.
            @Override
            public final DrawResult draw(Canvas canvas, RenderingParameter param,
                    Sheet.AnomalyPageSizeDetector anomalyPageSizeDetector, boolean immediate) {
                ensureNotReleased();
                if (!transparent) {
                    int color = page.getFirstPageIndex();
                    GraphicsUtils.fillBackground(canvas, color);
                }
                return new DrawResult();
            }

            @Override
            public final void setUserEventListener(UserEventListener listener) {
                this.userEventListener = listener;
            }

            @Override
            public final void setSelectionListener(SelectionListener listener) {
            }

            @Override
            public final void dispatchRelocatedEvent(RelocatedMotionEvent event) {
                tapHandler.onTouchEvent(event, userEventListener);
            }

            @Override
            public final void dispatchSelectionEvent(SelectionMotionEvent event) {
            }

            @Override
            public final void onNavigate(String navigation, int pageNo) {
            }
        };
    }

    /**
     * A null page is rejected at once, since most methods delegate to it.
     */
    public DummyPage(Page page, boolean transparent) {
        if (page == null)
            throw new NullPointerException();
        this.page = page;
        this.transparent = transparent;
    }

    @Override
    public final int getPageCount() {
        return page.getPageCount();
    }

    /**
     * Returns Integer.MIN_VALUE instead of delegating to the wrapped page.
     */
    @Override
    public final int getPageSpan() {
        return Integer.MIN_VALUE;
    }

    @Override
    public final void invalidate() {
        page.invalidate();
    }

    @Override
    public final Size2D getSize() {
        return page.getSize();
    }

    /**
     * Builds a new RectF from the wrapped page's size on every call.
     */
    @Override
    public final RectF getBounds() {
        return page.getSize().toRectF();
    }

    // ***** Implementation of common methods *****

    @Override
    public final int getFirstPageIndex() {
        return page.getFirstPageIndex();
    }

    @Override
    public final Index getIndex() {
        return page.getIndex();
    }

    @Override
    public final LinkTarget getLinkTargetAt(PointF pagePosition) {
        // A DummyPage has no content, so we simply return null here.
        return null;
    }

    @Override
    public final LinkTarget getLinkAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final String getTextAt(PointF pagePosition) {
        return null;
    }

    @Override
    public final int getScaleLevel() {
        return page.getScaleLevel();
    }

    @Override
    public final Object getPageData() {
        return null;
    }

    @Override
    public final ScaleSetting getScaleSetting() {
        return null;
    }

    /**
     * Returns a new empty array rather than null, so callers can iterate without a null check.
     */
    @Override
    public final Path[] getPaths() {
        return new Path[0];
    }

    @Override
    public final String getPageTitle() {
        return "";
    }

    @Override
    public final SpreadLayoutSpec.RenditionLayout getRenditionLayout() {
        return null;
    }

    @Override
    public final int[] getPixelOffsets() {
        return null;
    }

    @Override
    public final BookEPUB.LayoutMode getLayoutMode() {
        return null;
    }

    /**
     * This returns UNDEFINED, while getRenditionLayout returns null.
     */
    @Override
    public final SpreadLayoutSpec.RenditionLayout getPageRenditionLayout() {
        return SpreadLayoutSpec.RenditionLayout.UNDEFINED;
    }

    @Override
    public final Path getPathAt(PointF pagePosition) {
        return null;
    }
}
