/*
 * Tracks link highlight areas for one sheet, keyed by linkId, and shows a highlight View for each
 * area that lies mostly inside the visible rectangle. Call setSheet first, then add areas with
 * addLinkHighlightAreas. After that, updateViewport or updateLinkHighlightArea moves each area
 * from INITIALIZED to CREATING_VIEW. On the handler's thread the area then goes to CREATED_VIEW
 * and ANIMATION_STARTED, and a View from viewProvider is added to the container. stop removes
 * those Views on the handler thread and resets their areas to INITIALIZED or FINISHED. While
 * scrolling, or at any scale other than 1.0, no new highlights are created, and a 100 ms timer
 * ends the scrolling state.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.nfbookreader.rendering.RenderedSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * すべての領域についてハイライト表示を行う。
 * 複数の領域が重なっている場合も、それぞれ表示する。
 */
public class LinkHighlightManager {
    /**
     * View の元となる Sheet のページ番号
     */
    private int sheetIndex;
    /**
     * 1 枚の Sheet の中のページ番号
     */
    private int sheetSubIndex;
    private final String tag = this.getClass().getSimpleName();

    private FrameLayout container = null;
    private Handler handler = null;
    private HashMap<String, LinkHighlightArea> linkAreas = null;
    /**
     * Must be set before addLinkHighlightAreas, which otherwise ignores its input; getView may
     * return null, and the area then still advances to ANIMATION_STARTED with no view added to the
     * container.
     */
    LinkAreaHighlightViewProvider viewProvider;
    /**
     * Invalidated after new areas are added and each time the scroll timer fires; when null, both
     * redraws are skipped.
     */
    View overlayView = null;
    /**
     * Index range of the rendered sheets last seen by removeOutOfRangeLinkHighlights;
     * Integer.MIN_VALUE means none, so any real range counts as a change.
     */
    private int firstSheet = Integer.MIN_VALUE;
    private int lastSheet = Integer.MIN_VALUE;
    /**
     * While true, the scroll timer keeps scrolling set and updateViewport treats every call as a
     * scroll.
     */
    volatile boolean dragging = false;
    // 現在の拡大率。1.0 以外の場合、本クラスによる Link の表示をしない。
    float scale = 1.0f;
    /**
     * Set by setScrollState and cleared by the scroll timer; while true, no area leaves
     * INITIALIZED.
     */
    private boolean scrolling = false;

    /**
     * Posted 100 ms after the latest viewport move and re-posted on each move, so it runs once
     * motion pauses; it ends scrolling unless a drag is still active, and redraws the overlay
     * either way.
     */
    private final Runnable scrollTimer = new Runnable() {
        @Override
        public void run() {
            Log.error();
            if (overlayView != null) {
                if (!dragging) {
                    Log.error();
                    scrolling = false;
                }
                overlayView.invalidate();
            }
        }
    };

    /**
     * Last viewport seen; only a change of its left or top, not of its size, counts as a scroll.
     */
    private RectF viewport = new RectF(0,0,0,0);

    public LinkHighlightManager(FrameLayout container) {
        this.container = container;
        // Handler() binds to the looper of the constructing thread, so every posted view add or
        // remove runs there.
        handler = new Handler();
        linkAreas = new HashMap<String, LinkHighlightArea>();
    }

    /**
     * Queues removal of the views of ANIMATION_STARTED areas before the map is replaced, and
     * forgets the sheet range so the next removeOutOfRangeLinkHighlights reports a change.
     */
    public void clear() {
        Log.error();
        if (linkAreas != null) {
            stop(linkAreas, false);
        }
        linkAreas = new HashMap<String, LinkHighlightArea>();
        firstSheet = Integer.MIN_VALUE;
        lastSheet = Integer.MIN_VALUE;
    }

    public void addLinkHighlightAreas(LinkHighlightArea[] areas) {
        Log.error();
        if (viewProvider == null) return;
        if (areas == null) return;

        boolean viewFlg = false;
        for (LinkHighlightArea area : areas) {
            // An area belongs to the current sheet only when its pageWidth equals sheetIndex and
            // its pageHeight equals sheetSubIndex; an area whose linkId is already held is
            // skipped, so the first one added wins.
            boolean b = (area.pageWidth == sheetIndex && area.pageHeight == sheetSubIndex);
            if (b && !linkAreas.containsKey(area.linkId)) {
                linkAreas.put(area.linkId, area);
                Log.error();
                viewFlg = true;
            }
        }
        if (overlayView != null && viewFlg) overlayView.invalidate();
    }

    public void updateLinkHighlightArea(final int page, final RectF rect) {
        Log.error();
        // Any zoom other than 1.0 removes every shown highlight and parks those areas in FINISHED.
        if (this.scale != 1.0) {
            stopAll(false);
            Log.error();
            return;
        }
        if (scrolling) {
            Log.error();
            return;
        }
        if (linkAreas.isEmpty()) {
            Log.error();
            return;
        }

        boolean intersectFlg = false;
        for (String linkID : linkAreas.keySet()) {
            LinkHighlightArea area = linkAreas.get(linkID);
            // Example: an area with sheetNumber 4 and pageNumber 5 matches page 4 and page 5 but
            // not page 6.
            if (area.sheetNumber <= page && area.pageNumber >= page) { // 1枚の Sheet に複数ページ描画する可能性も考慮する
                // Only areas mostly inside rect react: INITIALIZED ones start, animating ones
                // follow rect, and CREATING_VIEW or CREATED_VIEW ones wait for the pending
                // runnable.
                boolean b = area.isMostlyIn(rect);
                if (b) {
                    switch (area.status) {
                        case INITIALIZED:
                            area.setStatus(LinkHighlightArea.Status.CREATING_VIEW);
                            intersectFlg = true;
                            break;
                        case ANIMATION_STARTED:
                            area.updateViewPosition(rect);
                            break;
                    }
                }
            }
        }

        if (intersectFlg) {
            // view の作成処理は UI Thread で行う
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.error();
                    List<LinkHighlightArea> loaderList = new ArrayList<LinkHighlightArea>();
                    for (String linkID : linkAreas.keySet()) {
                        LinkHighlightArea area = linkAreas.get(linkID);
                        switch (area.status) {
                            case CREATING_VIEW:
                                Log.error();
                                View view = viewProvider.getView();
                                area.highlightView = view;
                                // The status leaves CREATING_VIEW even when getView returns null,
                                // so a later runnable does not pick the area again.
                                area.setStatus(LinkHighlightArea.Status.CREATED_VIEW);
                                if (view != null) {
                                    area.updateViewPosition(rect);
                                    container.addView(view);
                                }
                                loaderList.add(area);
                                break;
                            default:
                                break;
                        }
                    }
                    // Areas become ANIMATION_STARTED only after all views are added; from then on,
                    // update calls reposition them and stop removes them.
                    if (!loaderList.isEmpty()) {
                        LinkHighlightArea[] areas = loaderList.toArray(new LinkHighlightArea[0]);
                        for (LinkHighlightArea area : areas) {
                            area.setStatus(LinkHighlightArea.Status.ANIMATION_STARTED);
                        }
                    }
                }
            });
        }
    }

    public void updateViewport(final RectF rect) {
        Log.error();
        if (linkAreas.isEmpty()) {
            Log.error();
            return;
        }
        if (scale != 1.0) {
            stopAll(false);
            return;
        }

        // Example: a stored viewport at left/top (0,0) and a rect with top 120 count as a move.
        // Storing a copy keeps later changes to the caller's rect out of the next comparison.
        // Entering the scroll state also stops every shown highlight.
        if (dragging || scrolling || rect.left != viewport.left || rect.top != viewport.top) {
            this.viewport = new RectF(rect);
            setScrollState(PageView.ScrollState.SCROLLING);

            handler.removeCallbacks(this.scrollTimer);
            handler.postDelayed(this.scrollTimer, 100);
        }

        boolean viewFlg = true;
        // A call that moves the viewport has just set scrolling, so it never creates views;
        // creation happens on a later call with the same left/top, after the timer has cleared
        // scrolling.
        if (scrolling) {
            Log.error();
            viewFlg = false;
        }

        boolean intersectFlg = false;
        HashMap<String, LinkHighlightArea> hideAreaMap = new HashMap<String, LinkHighlightArea>();
        for (String linkID : linkAreas.keySet()) {
            LinkHighlightArea area = linkAreas.get(linkID);
            boolean b = RectF.intersects(area.scaledRect, rect);
            if (b) {
                b = area.isMostlyIn(rect);
                if (b) {
                    switch (area.status) {
                        case INITIALIZED:
                            if (viewFlg) {
                                area.setStatus(LinkHighlightArea.Status.CREATING_VIEW);
                                intersectFlg = true;
                            }
                            break;
                        case ANIMATION_STARTED:
                            area.updateViewPosition(rect);
                            break;
                    }
                }
            } else {
                // Areas that do not intersect rect at all are stopped with needInvalidate true,
                // which also returns FINISHED areas to INITIALIZED so they can be shown again when
                // they come back into view; areas that only partly overlap are left as they are.
                hideAreaMap.put(area.linkId, area);
            }
        }

        if (intersectFlg) {
            // view の作成処理は UI Thread で行う
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.error();
                    List<LinkHighlightArea> loaderList = new ArrayList<LinkHighlightArea>();
                    for (String linkID : linkAreas.keySet()) {
                        LinkHighlightArea area = linkAreas.get(linkID);
                        switch (area.status) {
                            case CREATING_VIEW:
                                Log.error();
                                View view = viewProvider.getView();
                                area.highlightView = view;
                                area.setStatus(LinkHighlightArea.Status.CREATED_VIEW);
                                if (view != null) {
                                    area.updateViewPosition(rect);
                                    container.addView(view);
                                }
                                loaderList.add(area);
                                break;
                            default:
                                break;
                        }
                    }
                    if (!loaderList.isEmpty()) {
                        LinkHighlightArea[] areas = loaderList.toArray(new LinkHighlightArea[0]);
                        for (LinkHighlightArea area : areas) {
                            area.setStatus(LinkHighlightArea.Status.ANIMATION_STARTED);
                        }
                    }
                }
            });
        }
        if (!hideAreaMap.isEmpty()) {
            stop(hideAreaMap, true);
        }
    }

    // すべてのリンクハイライトの表示を消去する
    public void stopAll(boolean needInvalidate) {
        // With needInvalidate false, shown areas become FINISHED and are not recreated until they
        // leave the viewport or the manager is cleared.
        this.stop(this.linkAreas, needInvalidate);
    }

    private void stop(HashMap<String, LinkHighlightArea> areaHashMap, boolean needInvalidate) {
        Log.error();
        if (areaHashMap == null || areaHashMap.isEmpty()) return;

        List<LinkHighlightArea> loaderList = new ArrayList<LinkHighlightArea>();
        for (String linkID : areaHashMap.keySet()) {
            LinkHighlightArea area = areaHashMap.get(linkID);
            // Only ANIMATION_STARTED areas have views to remove; FINISHED areas just return to
            // INITIALIZED when needInvalidate is set, and INITIALIZED, CREATING_VIEW and
            // CREATED_VIEW areas are not touched.
            switch (area.status) {
                case ANIMATION_STARTED:
                    loaderList.add(area);
                    break;
                case FINISHED:
                    if (needInvalidate) area.setStatus(LinkHighlightArea.Status.INITIALIZED);
                    break;
            }
        }
        if (loaderList.isEmpty()) return;

        LinkHighlightArea[] areas = loaderList.toArray(new LinkHighlightArea[0]);
        // view の削除処理は UI Thread で行う
        final List<View> views = new ArrayList<View>();
        for (LinkHighlightArea area : areas) {
            View view = area.highlightView;
            if (view != null) {
                views.add(view);
                // The area drops its view reference now, and the captured View list lets the
                // handler thread remove the views even if the area is reused or the map is
                // replaced in the meantime.
                area.highlightView = null;
            }

            // status の変更は UI Thread への投入前に行う
            if (needInvalidate) {
                area.setStatus(LinkHighlightArea.Status.INITIALIZED);
            } else {
                area.setStatus(LinkHighlightArea.Status.FINISHED);
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // container is null after release.
                if (container == null) return;
                for (View view : views) {
                    Log.error();
                    container.removeView(view);
                }
            }
        });
    }

    /**
     * Any non-null state, not only SCROLLING, sets scrolling and moves shown highlights to
     * FINISHED; null ends scrolling without recreating anything.
     */
    public void setScrollState(PageView.ScrollState state) {
        Log.error();
        if (state == null) {
            scrolling = false;
        } else {
            scrolling = true;
            stopAll(false);
        }
    }

    public void release() {
        // removeCallbacksAndMessages(null) drops every pending post, including the scroll timer
        // and queued view adds and removes; release must be the last call, since linkAreas and
        // handler are null afterwards.
        if (this.handler != null) this.handler.removeCallbacksAndMessages(null);
        this.linkAreas = null;
        this.container = null;
        this.handler = null;
        this.viewProvider = null;
        this.overlayView = null;
    }

    public void setSheet(int index, int subIndex) {
        // clear runs before the new indices are stored, so areas of the previous sheet are dropped
        // and new areas must be added after this call.
        this.clear();
        this.sheetIndex = index;
        this.sheetSubIndex = subIndex;
    }

    /**
     * 表示中の Sheet の範囲外にあるリンクハイライトを取り除く。
     * 範囲が変わった場合 true を返す。
     */
    public boolean removeOutOfRangeLinkHighlights(RenderedSheet[] rSheetArray) {
        if (rSheetArray == null) {
            this.clear();
            return false;
        }
        // Element 0 is read directly, so the array must be non-empty; a null element at either end
        // leaves everything unchanged and returns false.
        RenderedSheet firstRSheet = rSheetArray[0];
        RenderedSheet lastRSheet = rSheetArray[rSheetArray.length - 1];
        if (firstRSheet != null && lastRSheet != null) {
            int first = firstRSheet.minIndex;
            int last = lastRSheet.maxIndex;
            if (firstSheet != first || lastSheet != last) {
                firstSheet = first;
                lastSheet = last;

                Log.error();

                HashMap<String, LinkHighlightArea> removeMap = new HashMap<String, LinkHighlightArea>();
                for (String linkID : linkAreas.keySet()) {
                    LinkHighlightArea area = linkAreas.get(linkID);
                    // Example: the range minIndex 3 to maxIndex 6 removes an area spanning
                    // sheetNumber 2 to pageNumber 4, since it starts before 3, and keeps one
                    // spanning 5 to 6.
                    if (area.sheetNumber < firstSheet || area.pageNumber > lastSheet) {
                        removeMap.put(area.linkId, area);
                    }
                }

                if (!removeMap.isEmpty()) {
                    // Views are queued for removal before the entries are dropped from linkAreas.
                    stop(removeMap, false);

                    for (String linkID : removeMap.keySet()) {
                        Log.error();
                        linkAreas.remove(linkID);
                    }
                }
                // Returns true for any range change, even when no area was removed.
                return true;
            }
        }
        return false;
    }
}
