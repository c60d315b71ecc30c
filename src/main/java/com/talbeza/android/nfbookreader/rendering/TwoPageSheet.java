/*
 * Combines two pages into one side-by-side spread, placing whichever page is first at x = 0 and
 * the second page to its right, offset by the first page's width. The constructor checks that the
 * two pages are no more than one page number apart. createState takes a Page.State from each page
 * and wraps them in a SheetState, which draws both halves and routes touches and selection events
 * to one half. Every point lookup splits on toSecondPagePoint: a point left of the first page's
 * width belongs to the first page. Other points are shifted into the second page's own
 * coordinates.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.BookContentMotionEvent;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TextAndIndex;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 2つのページを併置する見開きの「ページ」を表すクラスです。
 * versoFirst の値によって、verso と recto のどちらを前半（左側）に配置するかが決まります。
 */
final class TwoPageSheet extends Sheet {
    /**
     * The two pages by reading role; getFirstPage, getLastPage, getIndexes and getTag read these
     * directly.
     */
    private final Page verso;
    private final Page recto;
    /**
     * The same two pages by screen position; first is drawn at x = 0 and second at x = first
     * width.
     */
    private final Page first;
    private final Page second;

    /**
     * @param verso verso ページ
     * @param recto recto ページ
     * @param versoFirst true なら verso を前半に、false なら recto を前半に配置する
     * @throws NullPointerException verso、recto の少なくとも一方が null です
     * @throws IllegalArgumentException recto と verso のページ番号の差が 0 または 1 ではありません
     */
    public TwoPageSheet(Page verso, Page recto, boolean versoFirst) {
        if (verso == null) {
            throw new NullPointerException("verso");
        }
        if (recto == null) {
            throw new NullPointerException("recto");
        }
        // The recto number must equal the verso number or exceed it by one: verso 4 with recto 5
        // passes, and so do 4 and 4, but 5 and 4 throws.
        int range = recto.getPageCount() - verso.getPageCount();
        if (range < 0 || 1 < range) {
            throw new IllegalArgumentException("verso page # = " + verso.getPageCount() + ", recto page # = " + recto.getPageCount());
        }

        this.verso = verso;
        this.recto = recto;

        if (versoFirst) {
            first = verso;
            second = recto;
        } else {
            first = recto;
            second = verso;
        }
    }

    /* package */ final class SheetState extends Sheet.AbstractState {
        /**
         * Per-page render states taken in createState; release frees both together with this
         * state.
         */
        private final Page.State versoState;
        private final Page.State rectoState;
        /**
         * The half chosen by the last hasTextAt call; setText sends navigation only to it, and
         * pause clears it.
         */
        private Page.State selectedState;

        /*
         * drawで発生したページサイズの異常を記録する変数
         */
        boolean anomalyDetected = false;

        /**
         * Both states must be non-null; createState only calls this once both takeState calls have
         * succeeded.
         */
        public SheetState(Page.State vs, Page.State rs) {
            super();
            this.versoState = vs;
            this.rectoState = rs;
        }

        @Override
        public final void release() {
            super.release();
            versoState.release();
            rectoState.release();
        }

        @Override
        public final DrawResult draw(Canvas canvas, boolean debug, RenderingParameter param) {
            ensureNotReleased();

            DrawResult res1, res2;
            // Horizontal offset of the second half; used for translating, for shifting bounds and
            // for the gutter position.
            int width1 = first.getSize().width;

            // Reset on every draw so that an anomaly reported in an earlier frame does not carry
            // over.
            anomalyDetected = false;
            Sheet.AnomalyPageSizeDetector detector = new Sheet.AnomalyPageSizeDetector() {
                @Override
                public final void onAnomaly()
                {
                    anomalyDetected = true;
                }
            };

            // When the first page has the higher number, the second half is drawn before the
            // first. Only in this order does the second half's draw get the detector, and its
            // anomaly flag is then passed on to the first half's draw.
            if(first.getPageCount() > second.getPageCount())
            {
                {
                    int saveCount = canvas.save();
                    canvas.translate(width1, 0);
                    if (canvas.clipRect(second.getBounds())) {
                        Size2D size = second.getSize();
                        RenderingParameter p = param;
                        // param.bounds is in scaled sheet pixels. For example, with scale 2 and
                        // width1 500 the rect shifts left by 1000 and is clipped to the page's
                        // scaled size, so the page state gets bounds in its own coordinates.
                        if (param.bounds != null) {
                            RectF rect = new RectF(param.bounds);
                            float sc = param.scale;
                            rect.offset(-width1 * sc, 0);
                            rect.intersect(0, 0, size.width * sc, size.height * sc);
                            p = new RenderingParameter(param.bitmap, sc, rect, param.quality);
                        }
                        // The detector may set anomalyDetected during this call, and the
                        // first-half draw below reads it.
                        res2 = rectoState.draw(canvas, p, detector, false);
                    } else {
                        res2 = new DrawResult();
                    }
                    canvas.restoreToCount(saveCount);
                }

                {
                    int saveCount = canvas.save();
                    canvas.translate(0, 0);
                    if (canvas.clipRect(first.getBounds())) {
                        Size2D size = first.getSize();
                        RenderingParameter p = param;
                        if (param.bounds != null) {
                            RectF rect = new RectF(param.bounds);
                            float sc = param.scale;
                            // The first half sits at x = 0, so the offset is zero and only the
                            // intersection changes the rect.
                            rect.offset(-0 * sc, 0);
                            rect.intersect(0, 0, size.width * sc, size.height * sc);
                            p = new RenderingParameter(param.bitmap, sc, rect, param.quality);
                        }
                        res1 = versoState.draw(canvas, p, null, anomalyDetected);
                    } else {
                        res1 = new DrawResult();
                    }
                    canvas.restoreToCount(saveCount);
                }
            }
            else
            {
                {
                    int saveCount = canvas.save();
                    canvas.translate(0, 0);
                    if (canvas.clipRect(first.getBounds())) {
                        Size2D size = first.getSize();
                        RenderingParameter p = param;
                        if (param.bounds != null) {
                            RectF rect = new RectF(param.bounds);
                            float sc = param.scale;
                            rect.offset(-0 * sc, 0);
                            rect.intersect(0, 0, size.width * sc, size.height * sc);
                            p = new RenderingParameter(param.bitmap, sc, rect, param.quality);
                        }
                        res1 = versoState.draw(canvas, p, null, false);
                    } else {
                        res1 = new DrawResult();
                    }
                    canvas.restoreToCount(saveCount);
                }

                {
                    int saveCount = canvas.save();
                    canvas.translate(width1, 0);
                    if (canvas.clipRect(second.getBounds())) {
                        Size2D size = second.getSize();
                        RenderingParameter p = param;
                        if (param.bounds != null) {
                            RectF rect = new RectF(param.bounds);
                            float sc = param.scale;
                            rect.offset(-width1 * sc, 0);
                            rect.intersect(0, 0, size.width * sc, size.height * sc);
                            p = new RenderingParameter(param.bitmap, sc, rect, param.quality);
                        }
                        res2 = rectoState.draw(canvas, p, null, false);
                    } else {
                        res2 = new DrawResult();
                    }
                    canvas.restoreToCount(saveCount);
                }
            }

            // The gutter only ever appears when debug is true. If both pages are
            // PREPAGINATED_ADJOINED and the legal pair holds, both page rendition layouts must
            // also be PREPAGINATED.
            boolean drawGutter = false;
            BookEPUB.LayoutMode mode1 = first.getLayoutMode();
            BookEPUB.LayoutMode mode2 = second.getLayoutMode();
            SpreadLayoutSpec.RenditionLayout uiRead    = first.getPageRenditionLayout();
            SpreadLayoutSpec.RenditionLayout uiNetWork = second.getPageRenditionLayout();
            boolean legal = false;
            SpreadLayoutSpec.RenditionLayout rl1 = second.getRenditionLayout();
            SpreadLayoutSpec.RenditionLayout rl2 = first.getRenditionLayout();
            // legal holds when both layouts are PREPAGINATED, or when one is PREPAGINATED and the
            // other UNDEFINED; a null layout leaves it false.
            if(rl1!=null && rl2!=null) {
                if ((rl1 == SpreadLayoutSpec.RenditionLayout.PREPAGINATED
                        && (rl2 == SpreadLayoutSpec.RenditionLayout.PREPAGINATED
                        || rl2 == SpreadLayoutSpec.RenditionLayout.UNDEFINED))
                        || (rl1 == SpreadLayoutSpec.RenditionLayout.UNDEFINED
                        && rl2 == SpreadLayoutSpec.RenditionLayout.PREPAGINATED)) {
                    legal = true;
                }
            }
            if(mode1==BookEPUB.LayoutMode.PREPAGINATED_ADJOINED && mode2==BookEPUB.LayoutMode.PREPAGINATED_ADJOINED && legal) {
                if(uiRead==SpreadLayoutSpec.RenditionLayout.PREPAGINATED && uiNetWork==SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
                    drawGutter = debug;
                }
            } else {
                // 素通り
                drawGutter = debug;
            }

            if (drawGutter) {
                Paint draw = new Paint(Paint.ANTI_ALIAS_FLAG);
                draw.setColor(Color.BLACK);
                draw.setStyle(Paint.Style.FILL);
                Rect rect = new Rect(width1 - 1, 0, width1 + 1, 65536);
                canvas.drawRect(rect, draw);

                // The shading on each side runs over 5 px from half-opaque black at the seam to
                // fully transparent away from it.
                int alpha = 127;
                int[] colors = { Color.argb(      alpha, 0x00, 0x00, 0x00),
                        Color.argb(0x00, 0x00, 0x00, 0x00)};
                rect.set(width1 - 6, 0, width1 - 1, 65536);
                draw.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top,
                        colors[1], colors[0], Shader.TileMode.CLAMP));
                canvas.drawRect(rect, draw);

                rect.set(width1 + 1, 0, width1 + 6, 65536);
                draw.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top,
                        colors[0], colors[1], Shader.TileMode.CLAMP));
                canvas.drawRect(rect, draw);
            }

            return DrawResult.merge(res1, res2);
        }

        @Override
        public final Bitmap createPageBitmap(int page, Size2D size) {
            ensureNotReleased();

            Page.State state;
            Size2D pageSize;
            // Chooses a half by comparing page against first's page span; any other value picks
            // the second half.
            if (first.getPageSpan() == page) {
                state = versoState;
                pageSize = first.getSize();
            } else {
                state = rectoState;
                pageSize = second.getSize();
            }
            Bitmap bm = createBitmap(size, pageSize);

            Canvas canvas = new Canvas(bm);
            // Scales the page to the bitmap height; an 800 px bitmap for a 400 px page gives a
            // factor of 2, and the full bitmap rect is passed as the bounds.
            float sc = (float)bm.getHeight() / pageSize.height;
            canvas.scale(sc, sc);
            PageBitmap pageBitmap =new PageBitmap(bm, bm.getWidth(), bm.getHeight(), 1.0f);
            int saveCount = canvas.save();
            RenderingParameter p = new RenderingParameter(pageBitmap, sc, new RectF(0, 0, bm.getWidth(), bm.getHeight()));
            state.draw(canvas, p, null, false);
            canvas.restoreToCount(saveCount);
            return bm;
        }

        @Override
        public final void setSelectionListener(SelectionListener listener) {
            versoState.setSelectionListener(listener);
            // Selection bounds from the recto state are moved right by the first page width before
            // forwarding, so listeners receive sheet coordinates.
            rectoState.setSelectionListener(new SelectionListener.ForwardingSelectionListener(listener) {
                @Override
                public final void onSelectionChanged(SelectionState state) {
                    int wd = first.getSize().width;
                    state.start.bounds.offset(wd, 0);
                    state.end.bounds.offset(wd, 0);
                    super.onSelectionChanged(state);
                }
            });
        }

        @Override
        public final boolean hasTextAt(PointF p) {
            ensureNotReleased();

            // A null result means the point lies over the first half, and the point is then used
            // unchanged.
            PointF q = toSecondPagePoint(p);
            if (q == null) {
                selectedState = versoState;
                return versoState.handleTouch(p);
            } else {
                selectedState = rectoState;
                return rectoState.handleTouch(q);
            }
        }

        @Override
        public final void pause() {
            ensureNotReleased();

            // Both halves get the same call so that neither keeps an active selection, and
            // clearing selectedState stops setText until the next hasTextAt.
            versoState.onSelectionStart();
            rectoState.onSelectionStart();
            selectedState = null;
        }

        @Override
        public final void resume() {
            ensureNotReleased();

            versoState.onSelectionEnd();
            rectoState.onSelectionEnd();
        }

        @Override
        public final void onMotionEvent(RelocatedMotionEvent e) {
            ensureNotReleased();

            PointF p = toSecondPagePoint(e.point);
            if (p == null) {
                versoState.dispatchRelocatedEvent(e);
            } else {
                // The event's point is overwritten in place with second-page coordinates before
                // dispatch, so the caller's event object is changed.
                e.point.set(p);
                rectoState.dispatchRelocatedEvent(e);
            }
        }

        @Override
        public final void onSelectionMotionEvent(SelectionMotionEvent e) {
            ensureNotReleased();

            PointF p = toSecondPagePoint(e.point);
            if (p == null) {
                versoState.dispatchSelectionEvent(e);
            } else {
                e.point.set(p);
                rectoState.dispatchSelectionEvent(e);
            }
        }

        @Override
        public final void setText(String text, int flags) {
            ensureNotReleased();

            if (selectedState != null) {
                selectedState.onNavigate(text, flags);
            }
        }

        @Override
        public final void setUserEventListener(UserEventListener listener) {
            versoState.setUserEventListener(listener);
            // Touch locations from the recto state are moved right by the first page width in
            // place. Events without a MotionEvent are forwarded as they are.
            rectoState.setUserEventListener(new UserEventListener.ForwardingUserEventListener(listener) {
                @Override
                public final void onUserEvent(BookContentMotionEvent e) {
                    MotionEvent event = e.motionEvent;
                    if (event != null) {
                        int wd = first.getSize().width;
                        PointF p = new PointF(event.getX() + wd, event.getY());
                        event.setLocation(p.x, p.y);
                    }
                    super.onUserEvent(e);
                }
            });
        }

        @Override
        public final void setScrollState(PageView.ScrollState state) {
            versoState.applyScrollState(state);
            rectoState.applyScrollState(state);
        }
    }

    @Override
    protected final Sheet.AbstractState createState() {
        // If either takeState call returns null or throws, the finally block releases whichever
        // state was already taken and returns null.
        Page.State state1 = null;
        Page.State state2 = null;
        SheetState sheetState = null;
        try {
            state1 = first.takeState();
            state2 = second.takeState();
            if (state1 != null && state2 != null) {
                sheetState = new SheetState(state1, state2);
            }
        } finally {
            // SheetState を作れなかった場合は取得済みの状態を解放する
            if (sheetState == null) {
                if (state1 != null) {
                    state1.release();
                }
                if (state2 != null) {
                    state2.release();
                }
            }
        }
        return sheetState;
    }

    @Override
    public final int getFirstPage() {
        // The spread's page range runs from the verso number to the recto number, which the
        // constructor keeps at most one apart.
        return verso.getPageCount();
    }

    @Override
    public final int getLastPage() {
        return recto.getPageCount();
    }

    @Override
    public final Size2D getSize() {
        Size2D s1 = first.getSize();
        Size2D s2 = second.getSize();
        // Widths add up because the halves sit side by side, and the height is the taller of the
        // two pages.
        int width = s1.width + s2.width;
        int height = Math.max(s1.height, s2.height);
        return new Size2D(width, height);
    }

    @Override
    public final RectF getBounds() {
        RectF r1 = first.getBounds();
        RectF r2 = second.getBounds();
        // The second page's bounds are shifted right by the first page's width, then joined with
        // the first page's bounds.
        RectF r = new RectF(r2);
        r.offset(first.getSize().width, 0);
        r.union(r1);
        return r;
    }

    @Override
    public final Rect[] getPageRects() {
        Rect rectVerso = verso.getSize().toRect();
        Rect rectRecto = recto.getSize().toRect();
        // The page in second position is moved to the right edge of the other page, with tops
        // aligned; the array always lists verso then recto.
        if (second == verso) {
            rectVerso.offsetTo(rectRecto.right, rectRecto.top);
        } else {
            assert (second == recto);
            rectRecto.offsetTo(rectVerso.right, rectVerso.top);
        }
        return new Rect[] { rectVerso, rectRecto };
    }

    @Override
    public final void recycle() {
        verso.invalidate();
        recto.invalidate();
    }

    /**
     * Returns first's first-page index for the leading margin and second's for the trailing one.
     */
    @Override
    public final int getMargin(boolean leadingMargin) {
        if (leadingMargin) {
            return first.getFirstPageIndex();
        } else {
            return second.getFirstPageIndex();
        }
    }

    @Override
    public final Index getIndexAt(PointF point) {
        // A null point skips toSecondPagePoint, which would dereference it, and falls back to the
        // verso index.
        if (point == null) {
            return verso.getIndex();
        } else if (toSecondPagePoint(point) == null) {
            return first.getIndex();
        } else {
            return second.getIndex();
        }
    }

    @Override
    public final List<Index> getIndexes() {
        // Equal verso and recto numbers give a count of 1, so only one index is returned.
        int pageCount = getLastPage() - getFirstPage() + 1;
        if (pageCount == 1) {
            // verso と recto のページ番号が同じなら verso の index だけを返す
            return Collections.singletonList(getIndexAt(null));
        } else {
            return Arrays.asList(verso.getIndex(), recto.getIndex());
        }
    }

    @Override
    public final int getFlags() {
        return verso.getScaleLevel();
    }

    @Override
    public final Object getTag() {
        return verso.getPageData();
    }

    @Override
    public final ScaleSetting getScaleSetting() {
        return verso.getScaleSetting();
    }

    @Override
    public final Path getPathAt(PointF p) {
        PointF q = toSecondPagePoint(p);
        if (q == null) {
            return first.getPathAt(p);
        }else {
            Path pathSrc = second.getPathAt(q);
            if(pathSrc == null) return null;
            Path pathDst = new Path();
            pathSrc.offset(first.getSize().width, 0, pathDst);
            return pathDst;
        }
    }

    @Override
    public final LinkTarget getLinkAt(PointF p) {
        PointF q = toSecondPagePoint(p);
        if (q == null) {
            return first.getLinkTargetAt(p);
        } else {
            return second.getLinkTargetAt(q);
        }
    }

    @Override
    public final LinkTarget getImageLinkAt(PointF p) {
        PointF q = toSecondPagePoint(p);
        if (q == null) {
            return first.getLinkAt(p);
        } else {
            return second.getLinkAt(q);
        }
    }

    @Override
    public final String getStringAt(PointF p) {
        PointF q = toSecondPagePoint(p);
        if (q == null) {
            return first.getTextAt(p);
        } else {
            return second.getTextAt(q);
        }
    }

    @Override
    public final String getPageLabel(int pageIndex) {
        StringBuilder sb = new StringBuilder();

        // Each page contributes its title only when its number matches pageIndex. When the numbers
        // are equal, both titles are joined.
        if (verso.getPageCount() == pageIndex) {
            sb.append(verso.getPageTitle());
        } else {
            sb.append("");
        }
        if (recto.getPageCount() == pageIndex) {
            sb.append(recto.getPageTitle());
        } else {
            sb.append("");
        }
        return sb.toString();
    }

    @Override
    public final TextAndIndex getTextAt(PointF p) {
        PointF q = toSecondPagePoint(p);
        if (q == null) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public final int[] getOffsetAt(PointF p) {
        if (toSecondPagePoint(p) == null) {
            return first.getPixelOffsets();
        } else {
            return second.getPixelOffsets();
        }
    }

    /**
     * The result lists first's paths and then second's. A null array from either page contributes
     * nothing, so two nulls give an empty array.
     */
    @Override
    public final Path[] getPaths() {
        Path[] path1 = first.getPaths();
        Path[] path2 = second.getPaths();
        byte pos = 0;
        int pathCount = pos;

        if (path1 != null) {
            pathCount += path1.length;
        }
        if (path2 != null) {
            for (Path p : path2) {
                // Each of second's Path objects is offset in place by the first page width; pos is
                // 0, so there is no vertical shift.
                p.offset(first.getSize().width, pos);
            }
            pathCount += path2.length;
        }

        Path[] array = new Path[pathCount];
        int dst = 0;

        if (path1 != null) {
            System.arraycopy(path1, 0, array, 0, path1.length);
            dst += path1.length;
        }
        if (path2 != null) {
            System.arraycopy(path2, 0, array, dst, path2.length);
        }
        return array;
    }

    /**
     * Maps a sheet point into second-page coordinates, or returns null when it lies left of the
     * first page's width. With width 500, x = 620 gives 120 and x = 499 gives null.
     */
    private PointF toSecondPagePoint(PointF p) {
        int width = first.getSize().width;
        float x = p.x - width;
        if (x < 0.0f) {
            return null;
        } else {
            return new PointF(x, p.y);
        }
    }
}
