/*
 * Renders an advertisement page with no text content. The constructor finishes rendering at once,
 * with a summary that covers the full parameter width and height and has no pagination. draw only
 * paints the canvas white and returns a DrawResult carrying the id cut from the page URL. Queries
 * answer with empty sets, empty arrays, false, null, or futures already completed with null, and
 * the listener, style, event and lifecycle methods ignore their input.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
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
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.HighlightGestureListener;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;

/**
 * 広告ページ専用のRenderer
 */
public class AdvertisementPageRenderer extends Renderer {
    private Context context;

    protected AdvertisementPageRenderer(RenderingParameter parameter, Context context) {
        super(parameter);
        this.context = context;
        int wholeWidth  = parameter.width;
        int wholeHeight = parameter.height;
        Rect sheetRect = new Rect(0, 0, wholeWidth, wholeHeight);
        // The summary spans the whole sheet from (0,0) and uses pagination type NONE, so rendering
        // is complete as soon as the object exists.
        RenderingSummary summary = new RenderingSummary(true, PaginationType.NONE, -1, sheetRect, null);
        finishRendering(summary);
    }

    @Override
    public final Set<String> getUnavailableResources() {
        return Collections.<String> emptySet();
    }

    @Override
    public final Rect[] searchText(String pattern, String cls) {
        // There is no text on the page, so every search returns an empty array.
        return new Rect[0];
    }

    @Override
    public final void setFontSize(int fontSizePercent) {
        //何もしない
    }

    /**
     * URL中の "advertisement-" 以降の部分を取り出す
     */
    private String extractAdvertisementId(){

        // Stays null when the URL lacks the marker.
        String overrideURI= null;

        // URL-encoding leaves "advertisement-" unchanged because it holds only letters and a
        // hyphen. A URL ending in "advertisement-123" yields "123", and only the first occurrence
        // counts.
        String postfix = null;
        try {
            postfix = URLEncoder.encode("advertisement-", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final int p = parameter.url.indexOf(postfix);
                if (p != -1) {
                    overrideURI = parameter.url.substring(p + postfix.length());
                }

        return overrideURI;
    }


    @Override
    public final DrawResult draw(Canvas canvas, float scale, SearchState searchState, ImageQuality imageQuality) {
        // The page is drawn as plain white; the extracted id, null if the URL has none, goes back
        // in the DrawResult.
        canvas.drawColor(0xFFFFFFFF); // white

        String overrideURI= extractAdvertisementId();
        return new DrawResult(overrideURI);
    }

    @Override
    public final ListenableFuture<Point> getPageOffset(int x, int y) {
        // The future is already complete with null, so listeners run at once and callers must
        // treat null as no result.
        return Futures.immediateFuture(null);
    }

    @Override
    public final ListenableFuture<Rect> getAnchorRect(String anchorId) {
        return Futures.immediateFuture(null);
    }

    @Override
    public final ListenableFuture<String> getLinkUrlAt(PointF absPoint) {
        return Futures.immediateFuture(null);
    }

    @Override
    public final ListenableFuture<String> getAnnotationAt(PointF absPoint) {
        return Futures.immediateFuture(null);
    }

    @Override
    public final ListenableFuture<String> getTextAt(PointF absPoint) {
        return Futures.immediateFuture(null);
    }

    @Override
    public final boolean isTextAt(Rect absRect, PointF startPoint) {

        return false;
    }

    @Override
    public final String getTextInRect(Rect absRect) {
        return null;
    }

    @Override
    public final ListenableFuture<Path[]> getHighlightPaths() {
        return Futures.immediateFuture(null);
    }

    @Override
    public final ListenableFuture<Path> getHighlightPathAt(PointF absPoint) {
        return Futures.immediateFuture((Path) null);
    }

    @Override
    public final void setContentMessageListener(ContentMessage.ContentMessageListener listener) {
    }

    @Override
    public final void postContentMessage(ContentMessage message) {
    }

    @Override
    public final void setExternalMediaPlayerListener(final ExternalMediaPlayerListener listener) {
    }
    @Override
    public final void addExtraHighlight(final ExtraHighlight extraHighlight) {
    }
    @Override
    public final PaginationType getPaginationType() {
        return null;
    }

    @Override
    public final void restoreScrollState(final PageView.ScrollState state) {
        // NOP
    }

    @Override
    public final void setPageIndex(final int pageIndex) {
    }

    @Override
    public final void setHighlightGestureListener(final HighlightGestureListener listener) {
    }

    @Override
    public final void handleMotionEvent(final RelocatedMotionEvent e) {
    }

    @Override
    public final void handleSelectionEvent(final SelectionMotionEvent event) {
    }

    @Override
    public final void setUserEventListener(final UserEventListener userEventListener) {
    }

    @Override
    public final void applyStyle(final String colorValue, final int alpha, final String imageURIString) {
    }

    @Override
    public final void sendMessage(final String jquery, final Message message) {
    }

    @Override
    public final void setAnnotations(final JSONArray annotations) {
    }

    @Override
    public final void setVerticalWriting(final boolean vertical) {
    }
    @Override
    public final void setCurrentUrl(final String url) {
    }

    @Override
    public final String getCurrentUrl() {
        return null;
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onDestroy() {

    }

    @Override
    public final ListenableFuture<WebView.BookmarkData> getBookmark(final Rect rect) {
        // Returns null rather than a completed future, so callers must check for null before
        // attaching listeners.
        return null;
    }
}
