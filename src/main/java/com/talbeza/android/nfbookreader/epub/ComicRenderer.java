/*
 * Renders one comic page image. A background thread reads the page bytes through the content
 * resolver, posts finishRendering to the handler's thread, and then decodes a full-size bitmap
 * under a lock shared by every instance. draw() reads the image bounds and either uses that
 * full-size bitmap, waiting for the thread when needed, or decodes a subsampled RGB_565 bitmap and
 * stretches it to the page size. An out-of-memory error at GOOD quality is retried once in
 * low-quality-only mode. Page link info passed as the parameter's extra supplies the drawing size,
 * link text at a point and highlight paths; URLs that could not be read are reported as
 * unavailable resources.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.HighlightGestureListener;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.talbeza.util.epub.OPFPackageDocumentJSON;
import com.talbeza.util.epub.Rectangle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class ComicRenderer extends Renderer {
    /**
     * Pixel bounds, 200 wide and 320 high: an image larger than either is treated as needing a
     * resize and is subsampled toward these sizes when drawn at POOR.
     */
    private final int maxWidth = 200;
    private final int maxHeight = 320;
    /**
     * Attempts made to read the page bytes before the URL is recorded in failedPaths.
     */
    private final int maxRetries = 3;

    /**
     * Static, so all instances synchronize their full-size decodes on this one object and only one
     * such decode runs at a time across every comic page.
     */
    private static Integer decodeLock = 0;

    private Context context = null;
    private Handler handler = null;
    private Thread  decodeThread = null;
    /**
     * Written by the decode thread after a successful read and read by draw; it stays null when
     * every read attempt failed.
     */
    private byte[]  imageData = null;

    /**
     * Set only when the parameter's extra is page link info; while null, the link, text and
     * highlight lookups return null and draw sizes the page from the image itself.
     */
    private OPFPackageDocumentJSON.FileLinkInfo linkInfo = null;

    /**
     * Created on the first failed read; holds each URL, with its extra options appended, whose
     * bytes could not be read.
     */
    private Set<String> failedPaths = null;

    /**
     * Volatile because the decode thread writes these and draw reads them. The full-size bitmap is
     * stored once; the subsampled one is kept until a later GOOD draw posts its recycle.
     */
    private volatile Bitmap highQualityBitmap = null;
    private volatile Bitmap lowQualityBitmap = null;
    /**
     * Set to true at most once, under the instance lock, when the decode thread publishes its
     * result, even if that result is null.
     */
    private AtomicBoolean highQualityReady = new AtomicBoolean(false);
    /**
     * Quality reached by the last completed draw; it is GOOD until the first draw.
     */
    private ImageQuality currentQuality = ImageQuality.GOOD;

    /**
     * Loads the page bytes: up to maxRetries reads of the URL plus extra options, where a null or
     * empty result or an out-of-memory error counts as a failed attempt. The first non-empty read
     * is stored in imageData; after three failures imageData stays null and the URL is added to
     * failedPaths.
     */
    private void notifyRenderingListeners() {
        int retry = 0;

        String url = parameter.url + parameter.extraOptions;
        do {
            try {
                byte[] data = readImageBytes(url);
                if (data != null && data.length != 0) {
                    imageData = data;
                    return;
                }
            }
            catch (OutOfMemoryError ex) {
                // Requests a collection before the next attempt; the error is swallowed, not
                // rethrown.
                System.gc();
            }
        } while (++retry < maxRetries);

        if (failedPaths == null) {
            failedPaths = new HashSet<String>();
        }
        failedPaths.add(url);
    }

    protected ComicRenderer(RenderingParameter parameter, Context context) {
        super(parameter);

        this.context = context;
        // A Handler built with no arguments binds to the calling thread's looper, so
        // finishRendering and the recycle posted by draw run on that thread.
        this.handler = new Handler();
        this.imageData = null;

        if (parameter.extra instanceof OPFPackageDocumentJSON.FileLinkInfo) {
            this.linkInfo = (OPFPackageDocumentJSON.FileLinkInfo) parameter.extra;
        }

        // Order on this thread: read the bytes, post the rendering summary, then decode the
        // full-size bitmap.
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Notify rendering listeners
                final Rect printRect   = new Rect(0, 0, parameter.width, parameter.height);
                // The summary spans the parameter's width and height; it is posted before
                // imageData is checked, so finishRendering runs even when every read failed.
                final RenderingSummary result =
                        new RenderingSummary(true, PaginationType.NONE, -1, printRect, null);
                notifyRenderingListeners();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishRendering(result);
                    }
                });

                // With no bytes nothing is decoded, and draw returns null for this page.
                if (imageData == null) {
                    return;
                }

                new StringBuilder("decodeByteArrayHQ() start:").append(parameter.url);
                Log.error();
                synchronized (decodeLock) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    long startTime = System.currentTimeMillis();
                    // Null options mean a default full-size decode, which falls back to RGB_565 if
                    // it keeps running out of memory.
                    Bitmap bmp = decodeBitmapWithRetry(imageData, null);
                    long endTime = System.currentTimeMillis();
                    new StringBuilder("decodeByteArrayHQ() done:").append(parameter.url);
                    Log.error();
                    new StringBuilder("decodeByteArrayHQ() measure: ").append(endTime-startTime);
                    Log.error();

                    // The instance lock pairs with the check in draw, so draw either sees the
                    // published bitmap or keeps its own subsampled one.
                    synchronized (ComicRenderer.this) {
                        if (!highQualityReady.get()) {
                            highQualityReady.set(true);
                            highQualityBitmap = bmp;
                        }
                    }
                }
            }
        });
        decodeThread.start();
    }

    /**
     * Each pass of the loop draws once. A second pass happens only after an out-of-memory error at
     * GOOD quality, with lowQualityOnly set so the full-size bitmap is ignored and only a
     * subsampled one is drawn.
     */
    @Override
    public final DrawResult draw(Canvas canvas, float zoom, SearchState sstate, ImageQuality maximum) {
        BitmapFactory.Options options = null;
        Bitmap tmpBitmap = null;
        Rect drawingArea = null;
        Rect src = null;
        String url = parameter.url + parameter.extraOptions;
        ImageQuality quality = maximum;
        boolean lowQualityOnly = false;

        do {
            options = new BitmapFactory.Options();
            // Returns null rather than a DrawResult when the bytes never loaded.
            if (imageData == null || imageData.length == 0) {
                "buffer null error:".concat(String.valueOf(url));
                Log.verbose();
                return null;
            }

            // A null maximum is treated as POOR.
            if (quality == null) {
                quality = ImageQuality.POOR;
            }

            // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            int imgHeight = options.outHeight;
            int imgWidth = options.outWidth;
            Size2D originalSize = new Size2D(imgWidth, imgHeight);
            new StringBuilder("Comic Page ").append(parameter.url).append(" original size width:").append(imgWidth)
                    .append(" height:").append(imgHeight);
            Log.error();

            // Images within 200x320 are drawn at GOOD unless a GOOD draw has run out of memory.
            // This makes the join below wait for the decode thread with no timeout.
            boolean resize = (options.outHeight > maxHeight || options.outWidth > maxWidth);
            // - GOOD : Set original bitmap scale
            // - POOR : Set resized bitmap scale
            if (resize == false && !lowQualityOnly) {
                quality = ImageQuality.GOOD;
            }

            // Wait for the high quality decode; only for a moment when a resized image will do
            long timeoutValue = 0;
            // Only POOR gets the 1 ms wait; GOOD keeps join(0), which blocks until the decode
            // thread has ended.
            if (quality == ImageQuality.POOR) {
                timeoutValue = 1;
            }
            // An interrupted join leaves tmpBitmap null, so the subsampled path below runs
            // instead.
            try {
                tmpBitmap = null;
                decodeThread.join(timeoutValue);
                // After the join the full-size bitmap can still be null, if the thread is still
                // running or its decode failed; a non-null one upgrades the draw to GOOD.
                tmpBitmap = lowQualityOnly ? null : highQualityBitmap;
                if (tmpBitmap != null) {
                    Log.error();
                    quality = ImageQuality.GOOD;
                }
            } catch (InterruptedException e) {
            }
            try {
                long startTime = System.currentTimeMillis();
                // Subsampled path, taken when no full-size bitmap is available or lowQualityOnly
                // is set.
                if (tmpBitmap == null) {
                    new StringBuilder("decodeByteArrayLQ() start:").append(parameter.url);
                    Log.error();
                    int w =   options.outHeight;
                    int h =   options.outWidth;
                    // w holds outHeight and h holds outWidth. A landscape 1600x1200 image gets
                    // round(1200/320) = 4; a portrait 1200x1600 image gets round(1200/200) = 6.
                    // BitmapFactory treats values below 1 as 1, so a 50x50 image, which gets 0,
                    // decodes at full size.
                    if (options.outWidth > options.outHeight) {
                        options.inSampleSize = Math.round((float)w / (float)maxHeight);
                    } else {
                        options.inSampleSize = Math.round((float)h / (float)maxWidth);
                    }
                    options.inJustDecodeBounds = false;
                    // RGB_565 stores 2 bytes per pixel, half the default ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    long lqstartTime = System.currentTimeMillis();
                    tmpBitmap = decodeBitmapWithRetry(imageData, options);
                    long lqendTime = System.currentTimeMillis();
                    new StringBuilder("decodeByteArrayLQ() done:").append(parameter.url);
                    Log.error();
                    new StringBuilder("decodeByteArrayLQ() measure: ").append(lqendTime - lqstartTime);
                    Log.error();

                    // If the decode thread finished in the meantime, its full-size bitmap replaces
                    // the subsampled one, which is recycled at once. Otherwise the subsampled
                    // bitmap is kept in lowQualityBitmap and the draw counts as POOR.
                    synchronized (this) {
                        if (!lowQualityOnly && highQualityReady.get() && highQualityBitmap != null) {
                            Log.error();
                            if (tmpBitmap != null) {
                                tmpBitmap.recycle();
                            }
                            tmpBitmap = highQualityBitmap;
                            quality = ImageQuality.GOOD;
                        } else {
                            Log.error();
                            quality = ImageQuality.POOR;
                            lowQualityBitmap = tmpBitmap;
                        }
                    }
                }

                Paint paint = new Paint();
                // Filtering smooths the bitmap when it is stretched to a drawing area of a
                // different size.
                paint.setFilterBitmap(true);
                // Paint the bitmap
                if (tmpBitmap == null) {
                    "jpeg decode error:".concat(String.valueOf(url));
                    Log.verbose();
                }
                else {
                    src = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());

                    // Adjust drawing area
                    Rectangle rect = (linkInfo != null) ?
                            linkInfo.pageLinkInfo.items.get(0).bounds : null;

                    // With link info, the first item's bounds give the page size, scaled by zoom.
                    // For example, bounds 800 wide and 1200 high at zoom 0.5 give a 400x600 area.
                    if (rect != null) {
                        int w = rect.right - rect.left;
                        int h = rect.bottom - rect.top;
                        drawingArea = new Rect(0, 0, (int) (w * zoom), (int) (h * zoom));
                    }
                    else {
                        // At POOR the subsampled bitmap is stretched back to the original image
                        // size times zoom. For example, a 1200x1600 original at zoom 0.5 fills
                        // 600x800 whatever the bitmap's own size; at GOOD the full-size bitmap's
                        // own dimensions are used.
                        if (quality == ImageQuality.POOR) {
                            drawingArea = new Rect(0,
                                    0,
                                    (int) (originalSize.width * zoom),
                                    (int) (originalSize.height * zoom));
                        }
                        else {
                            drawingArea = new Rect(0,
                                    0,
                                    (int) (tmpBitmap.getWidth() * zoom),
                                    (int) (tmpBitmap.getHeight() * zoom));
                        }
                    }

                    long tmStart = System.currentTimeMillis();
                    canvas.drawBitmap(tmpBitmap, src, drawingArea, paint);
                    long tmEnd = System.currentTimeMillis();
                    new StringBuilder("canvas.drawBitmap() measure: ").append(tmEnd - tmStart);
                    Log.error();
                }
                long endTime = System.currentTimeMillis();
                new StringBuilder("doRenderer() measure: ").append(endTime-startTime);
                Log.error();

            } catch (OutOfMemoryError ex) {
                System.gc();

                // Only the first out-of-memory error at GOOD restarts the loop. Any other
                // out-of-memory error ends the loop, and the quality reached so far is recorded.
                if (quality == ImageQuality.GOOD && !lowQualityOnly) {
                    lowQualityOnly = true;
                    quality = ImageQuality.POOR;
                    continue;
                }
            }

            currentQuality = quality;
            break;

        } while(true);

        // After a GOOD draw the subsampled bitmap is no longer needed, so its recycle is posted to
        // the handler's thread. The null check inside skips it when an earlier posted recycle
        // already cleared the field.
        if (currentQuality == ImageQuality.GOOD && lowQualityBitmap != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ComicRenderer.this.lowQualityBitmap != null) {
                        ComicRenderer.this.lowQualityBitmap.recycle();
                        ComicRenderer.this.lowQualityBitmap = null;
                    }
                }
            });
        }

        return new DrawResult(currentQuality);
    }

    /**
     * Only OutOfMemoryError triggers another attempt. A null result from BitmapFactory, meaning
     * the data could not be decoded, is returned at once without retrying.
     */
    private static Bitmap decodeBitmapWithRetry(byte[] data, BitmapFactory.Options options)
    {
        // OutOfMemoryErrorが発生してもリトライすれば読めることがある
        for (int i = 0; i < 3; i++) {
            try {
                if (options == null) {
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                else {
                    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            }
            catch (OutOfMemoryError e) {
                System.gc();
            }
        }

        // どうしても読めない場合はRGB_565を指定して試してみる
        if (options != null) {
            // The only caller that passes options has already set RGB_565 in them; such calls
            // return null here after three failures.
            return null;
        }

        BitmapFactory.Options rgbOptions = new BitmapFactory.Options();
        rgbOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        for (int i = 0; i < 3; i++) {
            try {
                return BitmapFactory.decodeByteArray(data, 0, data.length, rgbOptions);
            }
            catch (OutOfMemoryError e) {
                System.gc();
            }
        }

        return null;
    }

    @Override
    public final void setContentMessageListener(ContentMessage.ContentMessageListener contentMessageListener) {
    }

    @Override
    public final void postContentMessage(ContentMessage message) {
    }

    @Override
    public final void sendMessage(String jsonString, Message response) {
    }

    @Override
    public final void setExternalMediaPlayerListener(ExternalMediaPlayerListener listener) {
    }

    @Override
    public final void addExtraHighlight(ExtraHighlight highlight) {
    }

    @Override
    public final void setAnnotations(JSONArray annotations) {
    }

    @Override
    public final void restoreScrollState(PageView.ScrollState scrollState) {

    }

    @Override
    public final PaginationType getPaginationType() {
        return null;
    }

    @Override
    public final ListenableFuture<WebView.BookmarkData> getBookmark(final Rect bbBoxInOffsetCSSPixels) {
        return null;
    }

    /**
     * Offsets, anchors, link URLs and annotations all resolve to already-completed futures holding
     * null.
     */
    @Override
    public final ListenableFuture<Point> getPageOffset(final int indexInSpine, final int spineElementIndex) {
        return Futures.immediateFuture((Point) null);
    }

    @Override
    public final ListenableFuture<Rect> getAnchorRect(final String anchor) {
        return Futures.immediateFuture((Rect) null);
    }

    @Override
    public final ListenableFuture<String> getLinkUrlAt(final PointF point) {
        return Futures.immediateFuture((String) null);
    }

    @Override
    public final ListenableFuture<String> getAnnotationAt(final PointF point) {
        return Futures.immediateFuture((String) null);
    }

    /**
     * Returns the link of the first list item, taking items in order, whose area contains the
     * point truncated to ints; for example (12.7, 40.2) is tested as (12, 40). A completed null
     * future means there was no hit or no link info.
     */
    @Override
    public final ListenableFuture<String> getTextAt(final PointF point) {
        if (linkInfo == null) {
            return Futures.immediateFuture((String) null);

        } else {
            for (OPFPackageDocumentJSON.PageLinkInfoItem item : linkInfo.pageLinkInfo.items) {
                int x = (int)point.x;
                int y = (int)point.y;
                String annotation = null;
                for (OPFPackageDocumentJSON.ListItem li : item.listItems) {
                    if (li.contains(x, y)) {
                        annotation = li.link;
                        break;
                    }
                }
                if (annotation != null) {
                    SettableFuture<String> future = SettableFuture.create();
                    future.set(annotation);
                    return future;
                }
            }
        }

        return Futures.immediateFuture((String) null);
    }


    @Override
    public final ListenableFuture<Path[]> getHighlightPaths() {
        if (linkInfo == null) {
            return Futures.immediateFuture((Path[]) null);
        }

        // Each non-null rectangle of every item becomes one boundary path, built from a
        // single-rectangle Region so the path outlines just that rectangle.
        ArrayList<Path> paths = new ArrayList<>();
        SettableFuture<Path[]> future = SettableFuture.create();

        for (OPFPackageDocumentJSON.PageLinkInfoItem linkInfoItem : linkInfo.pageLinkInfo.items) {
            Rectangle[] rects = linkInfoItem.getRectangles();
            for (Rectangle rect : rects) {
                if (rect != null) {
                    Rect highlightRect = BookEPUB.toRect(rect);
                    Region region = new Region();
                    region.union(highlightRect);
                    Rect bounds = region.getBounds();
                    Path boundary = region.getBoundaryPath();
                    paths.add(boundary);
                }
            }
        }

        // No rectangles give null rather than an empty array.
        if (paths.isEmpty()) {
            return Futures.immediateFuture((Path[]) null);
        }

        Path[] pathArray = paths.toArray(new Path[0]);
        future.set(pathArray);
        return future;
    }

    @Override
    public final ListenableFuture<Path> getHighlightPathAt(PointF point) {
        if (linkInfo == null) {
            return Futures.immediateFuture((Path) null);
        }

        // For each item, takes the rectangle of the first list item that contains the point. rect
        // stays null when no list item matches; it is passed to BookEPUB.toRect regardless, and
        // only a non-null Rect ends the scan.
        for (OPFPackageDocumentJSON.PageLinkInfoItem linkInfoItem : linkInfo.pageLinkInfo.items) {
            int x = (int)point.x;
            int y = (int)point.y;
            Rectangle rect = null;
            for (OPFPackageDocumentJSON.ListItem li : linkInfoItem.listItems) {
                if (li.contains(x, y)) {
                    rect = li.rectangle;
                    break;
                }
            }
            Rect highlightRect = BookEPUB.toRect(rect);
            if (highlightRect != null) {
                SettableFuture<Path> future = SettableFuture.create();

                Region region = new Region();
                region.union(highlightRect);
                Path boundary = region.getBoundaryPath();
                future.set(boundary);

                return future;
            }
        }

        return Futures.immediateFuture((Path) null);
    }

    @Override
    public final void setHighlightGestureListener(HighlightGestureListener listener) {

    }

    @Override
    public final void handleMotionEvent(RelocatedMotionEvent motionEvent) {

    }

    @Override
    public final void handleSelectionEvent(SelectionMotionEvent selectionEvent) {

    }

    @Override
    public final void setUserEventListener(UserEventListener listener) {

    }

    @Override
    public final boolean isTextAt(final Rect bbBox, final PointF point) {
        return false;
    }

    @Override
    public final String getTextInRect(final Rect bbBox) {
        return null;
    }

    @Override
    public final void setVerticalWriting(boolean vertical) {

    }

    @Override
    public final void setFontSize(int fontSize) {

    }

    @Override
    public final void applyStyle(String css, int numCharsHint, String message) {

    }

    @Override
    public final void setPageIndex(int pageIndex) {

    }

    @Override
    public final void setCurrentUrl(String rendererURL) {

    }

    @Override
    public final String getCurrentUrl() {
        return null;
    }

    @Override
    public final Rect[] searchText(String query, String cfi) {
        return new Rect[] {};
    }

    @Override
    public final Set<String> getUnavailableResources() {
        // Read-only view over failedPaths, or an empty set while no read has failed.
        return failedPaths != null ? Collections.unmodifiableSet(failedPaths)
                : Collections.<String>emptySet();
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

    /**
     * Returns null when the resolver gives no stream or an I/O error occurs. A missing file is
     * swallowed and yields an empty array. The caller counts either as a failed attempt.
     */
    private byte[] readImageBytes(String url) throws OutOfMemoryError{
        // OutOfMemoryErrorはcatchしない。呼び出し側でのリトライを想定しているため。

        int bufferSize = 1024;
        // The stream is copied in chunks of up to 1024 bytes.
        byte[] buffer = new byte[bufferSize];
        InputStream input = null;
        ByteArrayOutputStream output = null;
        long startTime = System.currentTimeMillis();
        new StringBuilder("readBitmap(").append(url).append(")");
        Log.error();
        try {
            output = new ByteArrayOutputStream();
            // The joined URL, extra options included, is parsed as the URI the resolver opens.
            input = this.context.getContentResolver().openInputStream(Uri.parse(url));
            if (input == null) {
                Log.error();
                return null;
            }

            int readSize = 0;
            // read returns -1 at the end of the stream; every chunk read before that is appended.
            while ((readSize = input.read(buffer)) >= 0) {
                output.write(buffer, 0, readSize);
            }
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
            return null;
        }
        finally {
            // Closes the input on every path; errors from close are ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { }
                input = null;
            }
        }

        long endTime = System.currentTimeMillis();
        // output is created before the stream opens, so after the catches it is non-null and the
        // result is the bytes read so far, possibly none.
        byte[] data = (output != null) ? output.toByteArray() : null;
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
            output = null;
        }
        new StringBuilder("readBitmap() measure: ").append(endTime-startTime);
        Log.error();
        return data;
    }
}
