/*
 * Presents a single Page as a Sheet by forwarding nearly every query to that page, so the sheet's
 * first and last page are the same number and every point lookup is answered by the one page.
 * Drawing and input go through SheetState, which holds the page's exclusive state taken in
 * createState and forwards calls to it. Releasing the sheet state also releases the page state,
 * which lets the page hand out a new state for the next createState call.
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
 * 単一ページを格納するシートを表すクラス
 */
final class OnePageSheet extends Sheet {
    private final Page page;

    /**
     * コンストラクタ
     * @param page 描画するページ
     */
    public OnePageSheet(Page page) {
        if (page == null) {
            throw new NullPointerException();
        }
        this.page = page;
    }

    @Override
    protected AbstractState createState() {
        // Page.takeState throws IllegalStateException while the page's previous state is
        // unreleased, so a new sheet state can only be created after the earlier one is released.
        final Page.State pageState = this.page.takeState();

        if (pageState == null) {
            // Without a page state there is nothing to draw or route input to, so no sheet state
            // is created.
            return null;
        }

        return this.new SheetState(pageState);
    }

    @Override
    public int getFirstPage() {
        // First and last page both return the page's count value, so the sheet covers exactly one
        // page number; getPageLabel compares against the same value.
        return this.page.getPageCount();
    }

    @Override
    public int getLastPage() {
        return this.page.getPageCount();
    }

    @Override
    public Size2D getSize() {
        return this.page.getSize();
    }

    @Override
    public RectF getBounds() {
        return this.page.getBounds();
    }

    @Override
    public Rect[] getPageRects() {
        // A single rectangle at the origin, sized to the page, because the sheet holds one page
        // and applies no offset.
        return new Rect[] { this.page.getSize().toRect() };
    }

    @Override
    public void recycle() {
        this.page.invalidate();
    }

    @Override
    public int getMargin(boolean enableMarginInSpread) {
        return this.page.getFirstPageIndex();
    }

    @Override
    public Index getIndexAt(PointF point) {
        // The point is not used, since every point on this sheet belongs to the same page index.
        return this.page.getIndex();
    }

    @Override
    public List<Index> getIndexes() {
        return Collections.singletonList(this.page.getIndex());
    }

    @Override
    public int getFlags() {
        return this.page.getScaleLevel();
    }

    @Override
    public Object getTag() {
        return this.page.getPageData();
    }

    @Override
    public ScaleSetting getScaleSetting() {
        return page.getScaleSetting();
    }

    @Override
    public Path getPathAt(PointF point) {
        return page.getPathAt(point);
    }

    @Override
    public LinkTarget getLinkAt(PointF point) {
        return this.page.getLinkTargetAt(point);
    }

    @Override
    public String getPageLabel(int page) {
        // Only the one page number this sheet covers has a label; any other number gives null.
        if (page == this.page.getPageCount()) {
            return this.page.getPageTitle();
        } else {
            return null;
        }
    }

    @Override
    public int[] getOffsetAt(PointF point) {
        return page.getPixelOffsets();
    }

    @Override
    public Path[] getPaths() {
        return page.getPaths();
    }

    @Override
    public LinkTarget getImageLinkAt(PointF point) {
        return this.page.getLinkAt(point);
    }

    @Override
    public String getStringAt(PointF point) {
        return this.page.getTextAt(point);
    }

    @Override
    public TextAndIndex getTextAt(PointF point) {
        // 単一ページのシートでは対応していない
        return null;
    }

    final class SheetState extends AbstractState {
        private final Page.State pageState;

        public SheetState(Page.State pageState) {
            this.pageState = pageState;
        }

        @Override
        public void release() {
            // The sheet state is released before the page state, and releasing the page state is
            // what lets the page be taken again.
            super.release();
            this.pageState.release();
        }

        @Override
        public DrawResult draw(Canvas canvas, boolean rightToLeft,
                RenderingParameter parameter) {
            ensureNotReleased();
            // No anomaly detector is passed and area selection stays enabled; rightToLeft has no
            // effect with a single page.
            return this.pageState.draw(canvas, parameter, null, false);
        }

        @Override
        public Bitmap createPageBitmap(int pageIndex, Size2D boundingBox) {
            Size2D size = OnePageSheet.this.page.getSize();
            Bitmap bitmap = OnePageSheet.createBitmap(boundingBox, size);
            Canvas canvas = new Canvas(bitmap);
            // The page is scaled so its height fills the bitmap height. For a page 800 high and a
            // bitmap 400 high the scale is 0.5, and that value is used both on the canvas and in
            // the rendering parameter.
            float scale = (float) bitmap.getHeight() / size.height;
            canvas.scale(scale, scale);
            PageBitmap pageBitmap = new PageBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1.0f);
            RenderingParameter param = new RenderingParameter(pageBitmap, scale, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            // Going through this state's own draw applies the same released check as on-screen
            // drawing.
            this.draw(canvas, false, param);
            return bitmap;
        }

        @Override
        public void setSelectionListener(SelectionListener listener) {
            // The listener setters and setScrollState forward without the released check, unlike
            // the other methods of this state.
            this.pageState.setSelectionListener(listener);
        }

        @Override
        public boolean hasTextAt(PointF point) {
            ensureNotReleased();

            return this.pageState.handleTouch(point);
        }

        @Override
        public void pause() {
            ensureNotReleased();
            // pause and resume map onto the page state's selection start and end hooks, so they
            // are meant to be called in pairs.
            this.pageState.onSelectionStart();
        }

        @Override
        public void resume() {
            ensureNotReleased();
            this.pageState.onSelectionEnd();
        }

        @Override
        public void onMotionEvent(RelocatedMotionEvent event) {
            ensureNotReleased();
            this.pageState.dispatchRelocatedEvent(event);
        }

        @Override
        public void onSelectionMotionEvent(SelectionMotionEvent event) {
            ensureNotReleased();
            this.pageState.dispatchSelectionEvent(event);
        }

        @Override
        public void setText(String s, int direction) {
            ensureNotReleased();
            // The text reaches the page state as a navigation target, together with the direction.
            this.pageState.onNavigate(s, direction);
        }

        @Override
        public void setUserEventListener(UserEventListener listener) {
            this.pageState.setUserEventListener(listener);
        }

        @Override
        public void setScrollState(PageView.ScrollState scrollState) {
            this.pageState.applyScrollState(scrollState);
        }
    }
}
