/*
 * Renders a single PDF page through FoxitProxy. When the parameter carries a fallbackUrl, it also
 * drives a WebViewController for that page and draws it first, mapped into the same coordinate
 * space. The constructor checks whether the PDF stream opens and builds the optional web view. It
 * then waits for either the web view to finish or Foxit's page size future before calling
 * finishRendering with bounds scaled to a width of 10800. draw paints the web view layer, then
 * reuses or restarts a tiled Foxit bitmap render for the current clip and scale. Text and
 * highlight-path lookups go to the web view after mapping points through fitMatrix; most other
 * Renderer operations do nothing or return completed null futures.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Message;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.android.nfbookreader.rendering.HighlightGestureListener;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.ScalingMethod;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SingleTapHandler;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;

final class PdfRenderer extends Renderer {

    /**
     * Owns the Foxit document for this page. Its pageSizeFuture drives finishing when there is no
     * fallback, and its bitmapRenderingController holds the in-flight or last bitmap render that
     * draw uses.
     */
    private final FoxitProxy foxitProxy;
    /**
     * Null unless parameter.fallbackUrl is set; fitMatrix, getTextAt and getHighlightPathAt depend
     * on it and on its renderingSummary.
     */
    private final WebViewController webViewController;
    private final SingleTapHandler singleTapHandler = new SingleTapHandler();
    /**
     * Holds parameter.url when the PDF stream could not be opened, otherwise null;
     * getUnavailableResources gives this set priority over the web view's answer.
     */
    private Set<String> unavailableResources;
    /**
     * Set through setUserEventListener; while it is null, handleMotionEvent drops every event.
     */
    private UserEventListener userEventListener;

    public PdfRenderer(RenderingParameter parameter, Context context,
                       int blankResourceId, WebView.FileScrambleListener fileScrambleListener) {
        super(parameter);
        Uri uri = Uri.parse(parameter.url);
        PdfFile file = new PdfFile(uri, context.getContentResolver());
        // Opening and closing the stream once up front tells whether the content URI is readable.
        // A failure does not stop construction; it only records the URL as unavailable.
        if (!canOpen(file)) {
            if (unavailableResources == null) unavailableResources = new HashSet<>();
            unavailableResources.add(parameter.url);
        } else {
            unavailableResources = null;
        }
        // Native library directory handed to FoxitProxy, built from the application's data
        // directory plus "/lib".
        String libraryPath = context.getApplicationInfo().dataDir + "/lib";
        foxitProxy = new FoxitProxy(file, libraryPath);
        final boolean asyncLoading = false;
        if (parameter.fallbackUrl == null) {
            webViewController = null;
        } else {
            // The fallback is rendered as an ordinary web page: its url is fallbackUrl, it has no
            // further fallback, and it copies size, layout and typography from this parameter.
            // extraOptions and extra are not carried over, so they become "" and null.
            RenderingParameter webViewParameter = new RenderingParameter(RenderingParameter.RendererType.WEBVIEW,
                    parameter.fallbackUrl, null, parameter.width, parameter.height, parameter.fixedLayout,
                    parameter.spacing, parameter.fontFace, parameter.fontFamily, parameter.language,
                    parameter.styleSheet, parameter.margin, parameter.verticalText);
            // The web view gets no pagination, a NoHighlightManager so highlighting reports
            // unsupported, and non-async loading because asyncLoading is fixed to false.
            webViewController = new WebViewController(new WebView(context), webViewParameter,
                    PaginationType.NONE, new NoHighlightManager(), blankResourceId, fileScrambleListener,
                    asyncLoading);
        }
        if (webViewController != null) {
            // With a fallback, this renderer finishes when the web view does, so page bounds come
            // from the web view's laid-out size rather than from Foxit.
            webViewController.addRenderingListener(new RenderingListener() {
                @Override
                public void onRenderingFinished(Renderer renderer) {
                    // The web view's shutDown also wakes pending listeners. This guard keeps a
                    // shutdown from being treated as a finished layout and from reading a
                    // renderingSummary that may still be null.
                    if (renderer.shutDown) return;
                    RenderingSummary renderingSummary = webViewController.renderingSummary;
                    // Scaling the web view bounds to width 10800 keeps their aspect ratio, so
                    // fitMatrix can map one onto the other with a uniform scale.
                    Rect pageBounds = getPageBounds(renderingSummary.bounds);
                    RenderingSummary summary = new RenderingSummary(true,
                            PaginationType.NONE, -1, pageBounds, null);
                    finishRendering(summary);
                }
            });
        } else {
            // Without a fallback, finishing waits on Foxit's page size. Callbacks run on the
            // current thread's looper, so finishRendering happens on that thread.
            Futures.addCallback(foxitProxy.pageSizeFuture, new FutureCallback<Rect>() {
                @Override
                public void onSuccess(Rect result) {
                    Rect pageBounds = getPageBounds(result);
                    RenderingSummary summary = new RenderingSummary(true,
                            PaginationType.NONE, -1, pageBounds, null);
                    finishRendering(summary);
                }

                @Override
                public void onFailure(Throwable ex) {
                    // Both branches only log, and a cancelled future is not logged at all. Any
                    // failure still calls finishRendering, so pending listeners are notified.
                    if (ex instanceof FoxitException) {
                        Log.debug();
                    } else {
                        if (!(ex instanceof CancellationException)) {
                            Log.debug();
                        }
                    }
                    // An empty Rect has width and height 0, so getPageBounds computes 0f / 0 as
                    // NaN. Math.round turns that into 0, and the page bounds become 0, 0, 10800,
                    // 0.
                    Rect pageBounds = getPageBounds(new Rect());
                    RenderingSummary summary = new RenderingSummary(true,
                            PaginationType.NONE, -1, pageBounds, null);
                    finishRendering(summary);
                }
            }, LooperExecutor.current());
        }
    }

    // Scales the page to a width of 10800, keeping its aspect ratio.
    private static Rect getPageBounds(Rect pageSize) {
        // Example: a 612 x 792 page gives 792 / 612 * 10800 = 13976.47, which rounds to a height
        // of 13976.
        int height = Math.round((float) pageSize.height() / pageSize.width() * 10800.0f);
        return new Rect(0, 0, 10800, height);
    }

    /**
     * Returns false for any IOException from opening or closing, including the
     * FileNotFoundException the ContentResolver throws for an unreadable URI.
     */
    private static boolean canOpen(PdfFile file) {
        try {
            file.openStream().close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Maps the web view's bounds onto this renderer's page bounds with ScaleToFit.CENTER, scaling
     * uniformly and centring. For example, web view bounds of 1080 x 1400 and page bounds of 10800
     * x 14000 give a scale of 10. Use it only when the web view exists and both renderers have a
     * renderingSummary.
     */
    private Matrix fitMatrix() {
        RectF src = new RectF(webViewController.renderingSummary.bounds);
        RectF dst = new RectF(renderingSummary.bounds);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    @Override
    protected void releaseResources() {
        // Releases the Foxit side first, then shuts down the web view. Renderer.shutDown calls
        // this after pending listeners have been notified.
        foxitProxy.release();
        if (webViewController != null) webViewController.shutDown();
    }

    @Override
    public PaginationType getPaginationType() {
        return PaginationType.NONE;
    }

    @Override
    public Set<String> getUnavailableResources() {
        // Null until finishRendering has run. After that, an unopenable PDF reports its own URL, a
        // PDF without fallback reports an empty set, and otherwise the web view's answer is
        // returned; the local set is wrapped read-only.
        if (!hasRendered) return null;
        if (unavailableResources != null) {
            return Collections.unmodifiableSet(unavailableResources);
        } else if (webViewController == null) {
            return Collections.emptySet();
        } else {
            return webViewController.getUnavailableResources();
        }
    }

    @Override
    public Rect[] searchText(String pattern, String pageUrl) {
        // Text search is not supported for PDF pages, so every query yields an empty array.
        return new Rect[0];
    }

    @Override
    public DrawResult draw(Canvas canvas, float scale, SearchState state, ImageQuality quality) {
        // The web view layer is drawn before the Foxit bitmap, which paints over it. The canvas is
        // scaled and mapped through fitMatrix, then the combined horizontal scale s is read back
        // and divided out. This lets the web view draw in device pixels and receive s as its own
        // scale.
        if (webViewController != null) {
            int restoreCount = canvas.save();
            canvas.scale(scale, scale);
            Matrix matrix = fitMatrix();
            canvas.concat(matrix);
            // getMatrix returns the canvas's full current transform, including any transform the
            // caller already applied, so s is the total scale rather than just scale times the
            // fit.
            canvas.getMatrix(matrix);
            float[] m = new float[9];
            matrix.getValues(m);
            float s = m[Matrix.MSCALE_X];
            float inv = 1.0f / s;
            // Example with no prior transform: scale 0.5 and a fit scale of 10 give s = 5. Scaling
            // by 0.2 leaves only the translation, and the web view is told to draw at scale 5.
            canvas.scale(inv, inv);
            webViewController.draw(canvas, s, state, null);
            canvas.restoreToCount(restoreCount);
        }
        FoxitProxy.BitmapRenderingController controller = foxitProxy.bitmapRenderingController;
        Rect clip = canvas.getClipBounds();
        // An empty clip means nothing is visible, so no render is started.
        if (clip.isEmpty()) return new DrawResult();
        // A pending render is returned as is. A finished one is drawn if its scale matches, but it
        // ends the call only if its bounds cover the clip.
        if (controller.renderer != null) {
            // A render still in progress comes back as a POOR result without checking its scale or
            // clip, so no second render starts until it completes.
            if (!controller.renderer.bitmapFuture.isDone()) {
                return new DrawResult(controller.renderer.acquire(), ImageQuality.POOR, ScalingMethod.TILED);
            }
            FoxitBitmapRendering renderer = controller.renderer;
            // isDone was checked above, so getUnchecked does not block. A disposed render yields
            // no bitmap and falls through to a fresh render.
            DIBitmap dibitmap = !renderer.disposed ? Futures.getUnchecked(renderer.bitmapFuture) : null;
            if (dibitmap != null) {
                // A bitmap rendered for a different scale is not drawn, which leads to a re-render
                // at the current scale.
                if (!FoxitProxy.BitmapRenderingController.isNearlyOne(renderer.scale, scale)) {
                    dibitmap = null;
                }
            }
            if (dibitmap != null) {
                Rect bounds = renderer.bounds;
                int left = bounds.left, top = bounds.top;
                int width = dibitmap.width, height = dibitmap.height;
                // Copies the bitmap in at most 16 strips of at least 16 rows each.
                int unit = Math.max(16, (height + 15) / 16);
                // One int buffer of width * unit pixels is reused for every strip, so memory is
                // bounded by a single strip rather than the whole bitmap.
                int[] colors = new int[width * unit];
                Rect src = new Rect();
                src.left = 0;
                src.right = width;
                // Example: height 1000 gives unit (1000 + 15) / 16 = 63 and 16 strips, the last
                // covering rows 945 to 1000. Height 100 gives unit 16 and 7 strips, the last only
                // 4 rows high. Each strip is drawn at bounds.left, bounds.top plus its row offset,
                // with alpha enabled.
                for (int i = 0; unit * i < height; ++i) {
                    src.top = i * unit;
                    src.bottom = Math.min(src.top + unit, height);
                    if (!src.isEmpty()) dibitmap.nativeGetColors(colors, 0, width, src);
                    canvas.drawBitmap(colors, 0, width, left + src.left, top + src.top,
                            src.width(), src.height(), true, null);
                }
                // Only a bitmap that covers the whole clip ends the call. A partial one has
                // already been drawn, and a new render for the current clip follows.
                if (bounds.contains(clip)) {
                    return new DrawResult(ScalingMethod.TILED);
                }
            }
        }
        // The previous render is released before the controller gets a new task for exactly the
        // current clip and scale. The caller receives a POOR result built from that render's
        // acquire().
        controller.release();
        controller.renderer = new FoxitBitmapRendering(foxitProxy.new BitmapRenderingTask(clip, scale));
        return new DrawResult(controller.renderer.acquire(), ImageQuality.POOR, ScalingMethod.TILED);
    }

    @Override
    public void setVideoSettingCallback(VideoSettingCallback videoSettingCallback) {}

    @Override
    public void sendMessage(String url, Message message) {
        // Sends no content for PDF pages; the message is still delivered to its target, with obj
        // cleared.
        message.obj = null;
        message.sendToTarget();
    }

    @Override
    public ListenableFuture<WebView.BookmarkData> getBookmark(Rect bounds) {
        // Bookmarks, page offsets, link URLs, anchors, annotations and highlight lists are not
        // supported here; each returns an already completed future holding null.
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Point> getPageOffset(int pageNumber, int currentPs) {
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<String> getTextAt(PointF point) {
        if (webViewController == null) {
            return Futures.immediateFuture(null);
        } else {
            // Points arrive in this renderer's page coordinates, and the inverse of fitMatrix
            // converts them to web view coordinates. For example, it divides by 10 when the page
            // is ten times wider than the web view.
            Matrix targetToBase = fitMatrix();
            Matrix baseToTarget = new Matrix();
            targetToBase.invert(baseToTarget);
            PointF anotherPoint = GraphicsUtils.mapPoint(baseToTarget, point);
            return webViewController.getTextAt(anotherPoint);
        }
    }

    @Override
    public ListenableFuture<Path[]> getHighlightPaths() {
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Path> getHighlightPathAt(PointF point) {
        if (webViewController == null) {
            return Futures.immediateFuture(null);
        } else {
            final Matrix targetToBase = fitMatrix();
            Matrix baseToTarget = new Matrix();
            targetToBase.invert(baseToTarget);
            PointF anotherPoint = GraphicsUtils.mapPoint(baseToTarget, point);
            ListenableFuture<Path> listenableFuture;
            listenableFuture = webViewController.getHighlightPathAt(anotherPoint);
            // The path comes back in web view coordinates and is transformed in place by fitMatrix
            // to return it to page coordinates; a null path passes through unchanged. The
            // transform runs on the current looper.
            return Futures.transform(listenableFuture,
                    new Function<Path, Path>() {
                        @Override
                        public Path apply(Path path) {
                            if (path != null) path.transform(targetToBase);
                            return path;
                        }
                    }, LooperExecutor.current());
        }
    }

    @Override
    public void setHighlightGestureListener(HighlightGestureListener highlightGestureListener) {}

    @Override
    public void handleSelectionEvent(SelectionMotionEvent ev) {}

    @Override
    public void handleMotionEvent(RelocatedMotionEvent ev) {
        if (userEventListener == null) return;
        singleTapHandler.onTouchEvent(ev, userEventListener);
    }

    @Override
    public ListenableFuture<String> getLinkUrlAt(PointF point) {
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Rect> getAnchorRect(String anchorName) {
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<String> getAnnotationAt(PointF point) {
        return Futures.immediateFuture(null);
    }

    @Override
    public boolean isTextAt(Rect rect, PointF point) {
        return false;
    }

    @Override
    public String getTextInRect(Rect rect) {
        return null;
    }

    @Override
    public void setFontSize(int fontSize) {}

    @Override
    public void setVerticalWriting(boolean vertical) {}

    @Override
    public void setContentMessageListener(ContentMessage.ContentMessageListener l) {}

    @Override
    public void postContentMessage(ContentMessage contentMessage) {}

    @Override
    public void setExternalMediaPlayerListener(ExternalMediaPlayerListener externalMediaPlayerListener) {}

    @Override
    public void setUserEventListener(UserEventListener userEventListener) {
        this.userEventListener = userEventListener;
    }

    @Override
    public void addExtraHighlight(ExtraHighlight extraHighlight) {}

    @Override
    public void setPageIndex(int pageIndex) {}

    @Override
    public void restoreScrollState(PageView.ScrollState scrollState) {}

    @Override
    public void setCurrentUrl(String url) {}

    @Override
    public String getCurrentUrl() {
        return null;
    }

    @Override
    public void setAnnotations(JSONArray annotations) {}

    @Override
    public void applyStyle(String target, int type, String value) {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onDestroy() {}

    /**
     * Identifies the PDF by its content URI and opens it through the ContentResolver; both must be
     * non-null.
     */
    static final class PdfFile implements FoxitProxy.PdfFile {

        private final Uri uri;
        private final ContentResolver contentResolver;

        public PdfFile(Uri uri, ContentResolver contentResolver) {
            this.uri = Preconditions.checkNotNull(uri);
            this.contentResolver = Preconditions.checkNotNull(contentResolver);
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses only the URI, so two instances with different resolvers compare equal.
            return (o instanceof PdfFile) && uri.equals(((PdfFile) o).uri);
        }

        @Override
        public InputStream openStream() throws FileNotFoundException {
            // Each call opens a new stream that the caller must close, as canOpen does.
            return contentResolver.openInputStream(uri);
        }
    }
}
