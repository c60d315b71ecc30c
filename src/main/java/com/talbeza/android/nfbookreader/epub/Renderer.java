/*
 * Base for a page renderer. It holds the RenderingParameter and a one-shot lifecycle: subclasses
 * call finishRendering once layout is known, and shutDown ends it. Listeners added with
 * addRenderingListener wait in a pending list and are notified once, on the first finishRendering
 * or on shutDown, whichever comes first; listeners added after that are called immediately.
 * shutDown marks the renderer, notifies pending listeners, then calls releaseResources for
 * subclass cleanup. Package-private fields such as renderingSummary carry state that subclasses
 * read, and the abstract methods cover drawing, input, text lookup and settings.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;

import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.rendering.ContentChangedListener;
import com.talbeza.android.nfbookreader.rendering.CustomViewListener;
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.HighlightChangeListener;
import com.talbeza.android.nfbookreader.rendering.HighlightGestureListener;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SelectionListener;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Provides APIs to handle loading, layout, drawing, user events, metadata, etc. of
 * a document file of an electronic publication.
 */
public abstract class Renderer {

    public final RenderingParameter parameter;
    /**
     * Set by the first finishRendering and never cleared. It makes later finishRendering calls
     * return false and makes new listeners fire immediately.
     */
    boolean hasRendered = false;
    /**
     * Listeners waiting for the first finish or for shutdown. The field is set back to null before
     * they are notified.
     */
    private List<RenderingListener> pendingRenderingListeners = null;
    /**
     * Summary from the first finishRendering. It is null until then, and still null for listeners
     * woken by a shutdown that came before finishing.
     */
    RenderingSummary renderingSummary = null;
    /**
     * Set by shutDown before listeners are notified, so a RenderingListener can tell a shutdown
     * from a finished render by checking it.
     */
    boolean shutDown = false;
    SelectionListener selectionListener = null;
    List<ContentChangedListener> contentChangedListeners = null;
    HighlightChangeListener highlightChangeListener = null;
    CustomViewListener customViewListener = null;
    VideoSettingCallback videoSettingCallback = null;
    HTMLElementProperties htmlElementProperties = null;

    protected Renderer(RenderingParameter parameter) {
        this.parameter = Preconditions.checkNotNull(parameter);
    }

    /**
     * Only the first call counts: it records the summary, wakes pending listeners and returns
     * true. Any later call returns false and keeps the first summary. hasRendered is set before
     * notifying, so a listener that registers another listener gets an immediate callback.
     */
    protected final boolean finishRendering(RenderingSummary renderingSummary) {
        if (hasRendered) return false;
        hasRendered = true;
        this.renderingSummary = renderingSummary;
        notifyRenderingListeners();
        return true;
    }

    /**
     * Hook that shutDown runs after listeners are notified; the default does nothing.
     */
    protected void releaseResources() {}

    public final void addRenderingListener(RenderingListener listener) {
        if (listener == null) return;
        // Once the renderer has finished or shut down there is nothing to wait for, so the
        // listener is called synchronously on the caller's thread instead of being stored. A null
        // listener is ignored.
        if (shutDown || hasRendered) {
            listener.onRenderingFinished(this);
            return;
        }
        if (pendingRenderingListeners == null) {
            pendingRenderingListeners = new ArrayList<RenderingListener>();
        }
        pendingRenderingListeners.add(listener);
    }

    private void notifyRenderingListeners() {
        if (pendingRenderingListeners == null) return;
        // The list is detached before iterating so no listener is notified twice. A second notify,
        // from shutDown after finishing, finds the field null and does nothing.
        List<RenderingListener> listeners = pendingRenderingListeners;
        pendingRenderingListeners = null;
        for (RenderingListener listener : listeners) {
            listener.onRenderingFinished(this);
        }
        pendingRenderingListeners = null;
    }

    protected final void checkNotShutDown() {
        if (shutDown) throw new IllegalStateException("Renderer has been shut down");
    }

    /**
     * Calling shutDown twice throws IllegalStateException. The flag is set before listeners run so
     * they see the renderer as shut down, and resources are released only after every listener has
     * returned.
     */
    public final void shutDown() {
        checkNotShutDown();
        shutDown = true;
        notifyRenderingListeners();
        releaseResources();
    }

    /**
     * By default the callback is stored in videoSettingCallback; PdfRenderer overrides this to
     * ignore it.
     */
    public void setVideoSettingCallback(VideoSettingCallback videoSettingCallback) {
        this.videoSettingCallback = videoSettingCallback;
    }

    public abstract PaginationType getPaginationType();

    public abstract DrawResult draw(Canvas canvas, float scale, SearchState searchState,
                                    ImageQuality imageQuality);

    public abstract void setFontSize(int fontSize);

    public abstract void setVerticalWriting(boolean verticalWriting);

    public abstract void setContentMessageListener(ContentMessage.ContentMessageListener contentMessageListener);

    public abstract void postContentMessage(ContentMessage contentMessage);

    public abstract void setExternalMediaPlayerListener(ExternalMediaPlayerListener externalMediaPlayerListener);

    public abstract void setUserEventListener(UserEventListener userEventListener);

    public abstract void addExtraHighlight(ExtraHighlight extraHighlight);

    public abstract void setPageIndex(int pageIndex);

    public abstract void setCurrentUrl(String url);

    public abstract String getCurrentUrl();

    public abstract void restoreScrollState(PageView.ScrollState ps);

    public abstract void setAnnotations(JSONArray annotations);

    public abstract void applyStyle(String customValue, int type, String tag);

    public abstract ListenableFuture<Point> getPageOffset(int pageLength, int currentPs);

    public abstract ListenableFuture<WebView.BookmarkData> getBookmark(Rect pageBounds);

    public abstract ListenableFuture<Rect> getAnchorRect(String pageUrl);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();

    public abstract Set<String> getUnavailableResources();

    public abstract Rect[] searchText(String query, String startUrl);

    public abstract ListenableFuture<String> getTextAt(PointF point);

    public abstract ListenableFuture<Path[]> getHighlightPaths();

    public abstract ListenableFuture<Path> getHighlightPathAt(PointF point);

    public abstract void handleMotionEvent(RelocatedMotionEvent event);

    public abstract void handleSelectionEvent(SelectionMotionEvent event);

    public abstract void setHighlightGestureListener(HighlightGestureListener listener);

    public abstract void sendMessage(String url, Message message);

    public abstract ListenableFuture<String> getLinkUrlAt(PointF point);

    public abstract ListenableFuture<String> getAnnotationAt(PointF point);

    public abstract boolean isTextAt(Rect pageBounds, PointF point);

    public abstract String getTextInRect(Rect bounds);

    public interface RenderingListener {
        void onRenderingFinished(Renderer renderer);
    }

    /**
     * Result handed to finishRendering: whether rendering finished, its pagination type, a spine
     * index (PdfRenderer passes -1), the content bounds and optional viewport data.
     */
    public static final class RenderingSummary {
        public final boolean finished;
        public final PaginationType paginationType;
        public final int spineIndex;
        public final Rect bounds;
        public final WebView.ViewportData viewport;
        /**
         * Unlike the other fields, this one is mutable and not set by the constructor, so it
         * starts null.
         */
        public HTMLElementProperties htmlProperties;

        public RenderingSummary(boolean finished, PaginationType paginationType,
                                int spineIndex, Rect bounds, WebView.ViewportData viewport) {
            this.finished = finished;
            this.paginationType = paginationType;
            this.spineIndex = spineIndex;
            this.bounds = bounds;
            this.viewport = viewport;
        }
    }

    /**
     * Holds a search query, the page URL and the starting page, passed to draw.
     */
    public static final class SearchState {
        public final String query;
        public final String pageUrl;
        public final int startPage;

        public SearchState(String query, String pageUrl, int startPage) {
            this.query = query;
            this.pageUrl = pageUrl;
            this.startPage = startPage;
        }
    }
}
