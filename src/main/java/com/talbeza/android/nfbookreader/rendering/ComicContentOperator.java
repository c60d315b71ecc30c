/*
 * Runs comic rendering requests on a handler: handleMessage dispatches numbered requests,
 * answering some through a TaskBroker result and others with a reply message sent to the handler
 * given at construction. It shares the ComicRenderedSheets singleton and registers itself as its
 * renderer, so the singleton calls back renderSheet2 to draw a sheet while that sheet is locked.
 * Scroll-offset messages choose the visible sheets, keep them in sheets for link hit-testing, and
 * queue one neighbouring sheet for prefetch in the scroll direction. Pause detaches the renderer
 * and empties the shared lists, resume reattaches it, and destroy waits for locked sheets before
 * dropping the shared reference.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.LinkHighlightArea;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TaskBroker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * コミックを扱うためのクラス。
 */
class ComicContentOperator extends ContentOperator
    implements ComicRenderedSheets.ComicRenderer {
    /**
     * Simple class name, used as the prefix of the handleMessage log text.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Receives the reply messages of the scroll-offset and sheet-at-scroll-position requests; set
     * to null on destroy.
     */
    private Handler replyHandler;
    /**
     * The shared singleton; null after destroy, in which case the link lookups and renderSheet2
     * return null.
     */
    private ComicRenderedSheets renderedSheets;
    /**
     * Sheets last chosen by a scroll-offset message; link lookups search only these and report
     * nothing while it is null, as it is after loadContent.
     */
    private Sheet[] sheets;
    /**
     * Previous scroll position, used to tell forward from backward scrolling; -1 means none, so
     * the first scroll at any position of 0 or more counts as forward.
     */
    private int lastScrollPos;
    /**
     * Gap between pages, handed to the book on the next loadContent; zero until a
     * set-inter-page-space message arrives.
     */
    private int interPageSpace = 0;

    /**
     * Clears the singleton's sheet lists so that none from before this operator remain, then
     * points its handler and renderer at this instance.
     */
    public ComicContentOperator(Handler handler) {
        super(handler);

        pageNoManager = new PageNoManager.MirroringPageNoManager();
        lastScrollPos = -1;

        replyHandler = handler;
        renderedSheets = ComicRenderedSheets.getInstance();
        renderedSheets.handler = handler;
        renderedSheets.setRenderingSheets(null);
        renderedSheets.setSheets2((Sheet[])null);
        renderedSheets.renderer = this;
    }

    /*
     * PageNoManagerを返します
     *
     */
    @Override
    public final PageNoManager getPageNoManager() {
        return pageNoManager;
    }

    /**
     * Forgets the visible sheets and gives the current inter-page space to the book before the
     * base class loads, so the new layout uses it.
     */
    @Override
    protected final void loadContent(TaskBroker<Serializable, PageProgressionDirection> broker) {
        sheets = null;
        if (book != null) {
            book.setInterPageSpace(interPageSpace);
        }

        super.loadContent(broker);
        if(paginatedContent == null)
            return;

        // Reads the field once so that the check and the calls below use the same reference.
        ComicRenderedSheets renderedSheets = this.renderedSheets;
        if (renderedSheets != null) {
            // After a load that produced content, both shared lists are emptied so that no sheet
            // of the previous content is rendered or prefetched.
            renderedSheets.setSheets2((Sheet[])null);
            renderedSheets.setRenderingSheets(null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // ログ文字列は組み立てるのみで、Log.e() には渡されない
        new StringBuilder().append(tag).append(":handleMessage(").append(msg.what).append(")");
        Log.error();

        // Handled codes break out and return false; pause, resume, destroy and unknown codes
        // return whatever the base class answers.
        switch (msg.what) {
            case 1: { // MSG_CURRENT_PAGE_CHANGED
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_CURRENT_PAGE_CHANGED)");
                Log.error();
                // 現在ページの変更通知を受け取ったらこの位置の sheet を取得しておく
                int pageNo = msg.arg1;
                // Records the new current index, then recycles the sheet at the new page unless it
                // also holds the previous page: going from page 3 to 4 keeps a sheet spanning 3
                // and 4 but recycles one spanning 4 and 5.
                if (paginatedContent != null) {
                    int lastIndex = currentIndex;
                    currentIndex = pageNo;
                    Sheet sheet = paginatedContent.getSheet(pageNo);
                    // 変更前のページを含まないシートは解放する
                    if (sheet != null && !sheet.containsPage(lastIndex))
                    {
                        sheet.recycle();
                    }
                }
                break;
            }

            case 43: { // MSG_REQUEST_PAGE_THUMBNAIL
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_REQUEST_PAGE_THUMBNAIL)");
                Log.error();
                // arg1 and arg2 give the thumbnail width and height and the broker value gives the
                // page number; the bitmap, or null, becomes the broker result.
                int w = msg.arg1;
                int h = msg.arg2;
                @SuppressWarnings("unchecked")
                TaskBroker<Integer, Bitmap> broker = (TaskBroker<Integer, Bitmap>)msg.obj;
                broker.setResult(renderThumbnail(broker.value, new Size2D(w, h)));
                break;
            }

            case 15: // MSG_ON_PAUSE
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_ON_PAUSE)");
                Log.error();
                // Activityが一時停止中の間、レンダリングを行わない
                if (null != renderedSheets) {
                    // Detaching the renderer and emptying both lists stops the shared sheets from
                    // rendering while paused; resetting lastScrollPos makes the first scroll after
                    // resume count as forward.
                    renderedSheets.renderer = null;
                    renderedSheets.setSheets2((Sheet[])null);
                    renderedSheets.setRenderingSheets(null);
                }
                lastScrollPos = -1;
                return super.handleMessage(msg);

            case 16: // MSG_ON_RESUME
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_ON_RESUME)");
                Log.error();
                // Activityが再開した場合、レンダリングを再開する
                if (null != renderedSheets) {
                    renderedSheets.renderer = this;
                }
                return super.handleMessage(msg);

            case 17: // MSG_ON_DESTROY
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_ON_DESTROY)");
                Log.error();
                // 複数回destroy()が呼ばれる可能性がある
                replyHandler = null;

                // Waits for sheets still locked by a render before dropping the reference; a
                // repeated destroy skips this because the field is already null.
                if (null != renderedSheets) {
                    renderedSheets.waitForLockedSheets();
                }
                renderedSheets = null;
                return super.handleMessage(msg);

            case 20: { // MSG_REQUEST_LINK_PATH
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_REQUEST_LINK_PATH)");
                Log.error();
                @SuppressWarnings("unchecked")
                TaskBroker<PointF, Path> broker = (TaskBroker<PointF, Path>)msg.obj;
                broker.setResult(findLinkPath(broker.value));
                break;
            }

            case 21: { // MSG_REQUEST_LINK_TARGET
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_REQUEST_LINK_TARGET)");
                Log.error();
                @SuppressWarnings("unchecked")
                TaskBroker<PointF, LinkTarget> broker = (TaskBroker<PointF, LinkTarget>)msg.obj;
                broker.setResult(findLinkTarget(broker.value));
                break;
            }

            case 53: { // MSG_REQUEST_ALL_LINK_PATH
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_REQUEST_ALL_LINK_PATH)");
                Log.error();
                @SuppressWarnings("unchecked")
                TaskBroker<Serializable, LinkHighlightArea[]> broker = (TaskBroker<Serializable, LinkHighlightArea[]>) msg.obj;
                broker.setResult(findAllLinkHighlights());
                break;
            }

            case 54: { // MSG_CURRENT_SCROLL_OFFSET
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_CURRENT_SCROLL_OFFSET)");
                Log.error();
                ComicContentOperatorProxy.ScrollParam param = (ComicContentOperatorProxy.ScrollParam)msg.obj;

                // Without content, or when no sheets match the scroll parameters, nothing is
                // stored and no reply is sent.
                if (paginatedContent == null) {
                    break;
                }
                Sheet[] ns = paginatedContent.getScrollSheets(param);
                if (ns == null) {
                    break;
                }

                int scrollPos;
                // The position compared between scrolls is origin when vertical and offset
                // otherwise.
                if (param.isVertical()) {
                    scrollPos = param.origin;
                } else {
                    scrollPos = param.offset;
                }

                // Equal positions count as backward.
                boolean isGoingForward = lastScrollPos < scrollPos;
                lastScrollPos = scrollPos;

                // The visible sheets become both the shared list to render and the local list for
                // link lookups.
                renderedSheets.setSheets2(ns);
                sheets = ns;
                // スクロール位置に基づいて、先読みを行うシートを更新する。
                {
                    Sheet[] preSheets = new Sheet[1];
                    int nextIndex = -1;
                    // Forward, the prefetch page follows the first page of the last visible sheet;
                    // backward, it precedes the first page of the first one. Example: sheets
                    // starting at pages 4 and 6 give 7 forward and 3 backward, and a first sheet
                    // at page 0 gives -1, meaning no prefetch.
                    if (isGoingForward) {
                        Sheet last = ns[ns.length - 1];
                        nextIndex = last.getFirstPage() + 1;
                    } else {
                        Sheet first = ns[0];
                        nextIndex = first.getFirstPage() - 1;
                        if (nextIndex < 0) {
                            nextIndex = -1;
                        }
                    }
                    if (nextIndex != -1) {
                        preSheets[0] = paginatedContent.getSheet(nextIndex);
                    }
                    // Only a sheet that exists is queued for prefetch; otherwise the prefetch list
                    // is emptied.
                    if (nextIndex != -1 && preSheets[0] != null) {
                        "updateRendererSheets(): preSheets[0].pageNo=".concat(String.valueOf(nextIndex));
                        Log.error();
                        renderedSheets.setRenderingSheets(preSheets);
                    } else {
                        renderedSheets.setRenderingSheets(null);
                    }
                }

                // Reply code 24 carries the visible sheets back, with arg1 set to 0.
                Message reply = replyHandler.obtainMessage();
                reply.what = 24;
                reply.obj = ns;
                reply.arg1 = 0;
                reply.sendToTarget();
                break;
            }

            case 58: { // MSG_GET_SHEET_SCROLL_OFFSET
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_GET_SHEET_SCROLL_OFFSET)");
                Log.error();
                ComicContentOperatorProxy.ScrollParam param = (ComicContentOperatorProxy.ScrollParam)msg.obj;
                if (paginatedContent != null) {
                    // Replies with code 25 and the sheet at the scroll position, which may be
                    // null; without content no reply is sent.
                    Sheet sheet = paginatedContent.getScrollSheet(param);

                    Message reply = replyHandler.obtainMessage();
                    reply.what = 25;
                    reply.obj = sheet;
                    reply.arg1 = 0;
                    reply.sendToTarget();
                }
                break;
            }

            case 55: { // MSG_GET_SHEET_PAGE_NO
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_GET_SHEET_PAGE_NO)");
                Log.error();
                @SuppressWarnings("unchecked")
                TaskBroker<Integer, Sheet> broker = (TaskBroker<Integer, Sheet>)msg.obj;
                // The broker result is the sheet for the page number, or null when there is no
                // content.
                int pageNo = broker.value;

                Sheet sheet = null;
                if (paginatedContent != null) {
                    sheet = paginatedContent.getSheet(pageNo);
                }

                broker.setResult(sheet);
                "sheet:".concat(String.valueOf(sheet));
                Log.error();
                break;
            }

            case 59: { // MSG_SET_INTER_PAGE_SPACE
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_SET_INTER_PAGE_SPACE)");
                Log.error();
                // Only stored; it reaches the book at the next loadContent.
                interPageSpace = msg.arg1;
                break;
            }

            case 56: { // MSG_SET_SCROLL_DIRECTION
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_SET_SCROLL_DIRECTION)");
                Log.error();
                // Also decides whether toSheetPoint mirrors x, and is passed into each highlight
                // area.
                scrollDirection = (PageView.ScrollDirection)msg.obj;
                break;
            }

            case 57: { // MSG_SET_ANIMATION_TYPE
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_SET_ANIMATION_TYPE)");
                Log.error();
                animationType = (PageView.AnimationType)msg.obj;
                break;
            }

            default:
                // Unknown codes are left to the base class.
                return super.handleMessage(msg);
        }
        return false;
    }

    /**
     * Returns the link path at a view point from the first visible sheet whose area contains it,
     * or null without content, after destroy, before any scroll message, or when nothing is hit.
     */
    private Path findLinkPath(PointF point) {
        if (paginatedContent == null) {
            return null;
        }
        PageProgressionDirection ppd = paginatedContent.getPageProgressionDirection();
        if (renderedSheets == null || sheets == null) {
            return null;
        }
        for (Sheet sheet : sheets) {
            PointF p = toSheetPoint(ppd, sheet, point);
            if (p != null) {
                return sheet.getPathAt(p);
            }
        }
        return null;
    }

    /**
     * Builds one highlight area per link path of each visible sheet, numbering the paths from 0
     * within each sheet and passing the view size, progression and scroll direction; returns null
     * rather than an empty array when none are found.
     */
    private LinkHighlightArea[] findAllLinkHighlights() {
        if (paginatedContent == null) {
            return null;
        }
        PageProgressionDirection ppd = paginatedContent.getPageProgressionDirection();
        if (renderedSheets == null || sheets == null) {
            return null;
        }
        List<LinkHighlightArea> highlightAreaList = new ArrayList<>();
        for (Sheet sheet : sheets) {
            Path[] paths = sheet.getPaths();
            if (paths == null || paths.length == 0) {
                continue;
            }
            int n = 0;
            for (Path path : paths) {
                LinkHighlightArea area = new LinkHighlightArea(
                        sheet, n, path, this.viewSize.width, this.viewSize.height, ppd, this.scrollDirection);
                highlightAreaList.add(area);
                n++;
            }
        }
        if (highlightAreaList.isEmpty()) {
            return null;
        } else {
            return highlightAreaList.toArray(new LinkHighlightArea[0]);
        }
    }

    /**
     * Called back by the shared sheets to draw the sheet for a page; returns null without content,
     * after destroy, or when no state can be locked.
     */
    @Override
    public final RenderedSheet renderSheet2(int pageNo, boolean draftOnly) {
        "renderSheet(): pageNo = ".concat(String.valueOf(pageNo));
        Log.error();
        if (paginatedContent == null) {
            return null;
        }
        Sheet sheet = paginatedContent.getSheet(pageNo);
        ComicRenderedSheets renderedSheets = this.renderedSheets;
        if (renderedSheets == null) {
            return null;
        }
        Sheet.State state = renderedSheets.lockSheet(sheet);
        if (state == null) {
            return null;
        }
        // Renders at zoom 1 and with no clip, so the whole screen-sized sheet is drawn, using the
        // base class's bitmap cache.
        SheetImageBuilder builder = new SheetImageBuilder(sheet, state);
        builder.zoom = 1.0f;
        // comicは、常に画面サイズを指定
        builder.clipRect = null;
        builder.cache = bitmapCache;
        builder.fromCache = drawGutter;
        // Draft requests get POOR quality and full requests get GOOD.
        if (draftOnly) {
            builder.quality = ImageQuality.POOR;
        } else {
            builder.quality = ImageQuality.GOOD;
        }
        RenderedSheet renderedSheet;
        // The unlock sits in finally so that the sheet is released even when rendering throws.
        try {
            renderedSheet = this.renderSheetFromBuilder(builder);
        } finally {
            renderedSheets.unlockSheet(state);
        }
        return renderedSheet;
    }

    /**
     * Same hit test as findLinkPath, returning the link target of the first sheet that contains
     * the point.
     */
    private LinkTarget findLinkTarget(PointF point) {
        if (paginatedContent == null) {
            return null;
        }
        PageProgressionDirection ppd = paginatedContent.getPageProgressionDirection();
        if (renderedSheets == null || sheets == null) {
            return null;
        }
        for (Sheet sheet : sheets) {
            PointF p = toSheetPoint(ppd, sheet, point);
            if (p != null) {
                return sheet.getLinkAt(p);
            }
        }
        return null;
    }

    /**
     * Converts a view point to sheet coordinates: x and y are truncated for the bounds test, with
     * edges counted inside, and null is returned outside. Example: a sheet at (100, 0) that is 500
     * wide maps the point (250.7, 40.2) to (150, 40.2), since only x stays truncated.
     */
    private PointF toSheetPoint(PageProgressionDirection ppd, Sheet sheet, PointF point) {
        int x = (int)point.x;
        int y = (int)point.y;
        RectF bounds = sheet.getBounds();
        if (sheet.positionX > x || sheet.positionX + bounds.width() < x) {
            return null;
        }
        if (sheet.positionY > y || sheet.positionY + bounds.height() < y) {
            return null;
        }
        PointF p = new PointF(x - sheet.positionX, point.y - sheet.positionY);
        // For a sheet 600 wide, an x of 150 becomes 450.
        if (ppd == PageProgressionDirection.RIGHT_TO_LEFT &&
            scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
            /* MEMO 右綴じかつ横スクロールの場合、Sheet座標系は左右反転されている為、
             *　x座標を反転してから処理に入る
             */
            p.x = sheet.getSize().width - p.x;
        }
        return p;
    }

    /**
     * 縮小ページを生成し取得します。
     *
     * @param pageNo 縮小ページのページ番号
     * @param thumbSize 縮小ページのサイズ
     */
    private Bitmap renderThumbnail(int pageNo, Size2D thumbSize) {
        if (paginatedContent == null) {
            return null;
        }
        Sheet sheet = paginatedContent.getSheet(pageNo);
        if (sheet == null) {
            return null;
        }
        // The sheet stays locked while its page bitmap is created and is released in finally; null
        // is returned without content, without a sheet at that page, or without a lockable state.
        Sheet.State state = renderedSheets.lockSheet(sheet);
        if (state == null) {
            return null;
        }

        try {
            return state.createPageBitmap(pageNo, thumbSize);
        } finally {
            renderedSheets.unlockSheet(state);
        }
    }
}
