/*
 * Keeps a least-recently-used pool of at most six page renderers (web view, PDF, comic,
 * advertisement) on one shared handler thread, and builds them on demand or ahead of time from
 * ranked hinted parameters. Every request goes through renderWith: a renderer with a matching
 * parameter gets the listener at once; otherwise the request is queued, and a
 * MSG_START_REQUESTED_RENDERING pass creates one renderer, only when all pooled renderers have
 * finished rendering. ListenerImpl receives every finished rendering, caches summaries, and parks
 * requests whose resources are missing until ResourceAvailability reports them. RendererState
 * tokens mark renderers busy, which shields them from discarding and removal until they are
 * released.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.ResultHandler;
import com.talbeza.android.nfbookreader.concurrent.AbstractLockToken;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.HighlightChangeListener;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SelectionListener;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps multiple Renderers.
 * <p/>
 * <p>All instances of this class use the same thread.</p>
 * <p>By configuring hinted {@linkplain #setHintedParameters parameters} in preparation,
 * you can avoid the occasional delay of rendering.</p>
 */
final class RenderingController {
    /**
     * The thread is started in the static block below, before executor is initialized, because
     * static initializers run in textual order and the executor needs the thread's looper.
     */
    private final static HandlerThread handlerThread;

    static {
        handlerThread = new HandlerThread("EPUB WebView");
        handlerThread.start();
    }

    /**
     * Every runnable passed to execute() is posted to the shared rendering thread's looper, the
     * same looper the handler uses, so queued work and messages run in posting order on one
     * thread.
     */
    private final static Executor executor = new LooperExecutor(handlerThread.getLooper());

    private final String tag = this.getClass().getSimpleName();

    /**
     * Least recently used renderers come first: findRenderer moves each hit to the end, so the
     * order breaks ties during discarding. The limit of six is enforced in createRenderer, not by
     * the list.
     */
    private final List<Renderer> renderers = new ArrayList<Renderer>(6);
    /**
     * Holds renderers that are lent out through an unreleased RendererState; removeRenderers and
     * the discard scan in createRenderer both skip these.
     */
    private final Set<Renderer> busyRenderers = new HashSet<Renderer>();
    /**
     * Ranked list of at most six parameters expected to be needed soon. An index is both the
     * discard score in createRenderer and the order in which idle passes build renderers.
     */
    private final List<HintedRenderingParameter> hintedParameters = new ArrayList<HintedRenderingParameter>();
    /**
     * FIFO queue of requests that had no matching renderer; each scheduling pass polls at most one
     * of them.
     */
    private final Queue<RenderingRequest> pendingRequests = new LinkedList<RenderingRequest>();

    private final ListenerImpl listenerImpl = new ListenerImpl();

    private final ResourceAvailability resourceAvailability = new ResourceAvailability();
    /**
     * Values are unused. Entries disappear once a listener is otherwise unreachable, so
     * registrants never have to unregister.
     */
    final Map<RenderabilityListener, Void> renderabilityListeners = new WeakHashMap<RenderabilityListener, Void>(); //アプリ側から見て弱参照になるように

    /**
     * Reports highlight support for a renderer when the current highlight set holds a non-empty
     * entry for its chapter URL. The field is read at call time, so a set swapped in later is
     * seen.
     */
    private WebViewController.HighlightManager highlightManager = new WebViewController.HighlightManager() {

        @Override
        public boolean isHighlightSupported(Renderer r) {
            String url = r.parameter.url;
            return highlightSet.getForChapter(url).length() != 0;
        }
    };
    /**
     * Starts with no chapters and is replaced on the rendering thread through
     * MSG_SET_HIGHLIGHT_SET.
     */
    HighlightSet highlightSet = new HighlightSet(Collections.<Chapter>emptyList());
    /**
     * These three values are passed to renderers only in createRenderer; changing them does not
     * reconfigure renderers that already exist.
     */
    private int layoutFlags = 0;
    private WebView.FileScrambleListener fileScrambleListener = null;
    private boolean userEventEnabled = false;
    private boolean suspended = false;
    /**
     * Written by the RenderingController$20 to $23 runnables; the media and content listeners
     * reach only renderers created after they are set.
     */
    ExternalMediaPlayerListener mediaPlayerListener;
    ContentMessage.ContentMessageListener contentMessageListener;
    HighlightSet.ChangeListener highlightSetListener;

    /**
     * Runs on the shared rendering thread, so every message-driven change is ordered with the
     * tasks posted through executor.
     */
    final Handler handler = new Handler(handlerThread.getLooper()) {
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_START_REQUESTED_RENDERING:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_START_REQUESTED_RENDERING)");
                    Log.error();
                    // Drops queued duplicates, because one pass examines the current pool and
                    // queue anyway; a burst of scheduleRendering calls collapses into a single
                    // pass.
                    removeMessages(MSG_START_REQUESTED_RENDERING);
                    startRequestedRendering();
                    break;
                case MSG_ADD_AVAILABLE_URI:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_ADD_AVAILABLE_URI)");
                    Log.error();
                    // The constructor makes listenerImpl the availability listener, so parked
                    // requests for this URI can be resubmitted.
                    resourceAvailability.markAvailable((String) message.obj);
                    break;
                case MSG_DESTROY:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_DESTROY)");
                    Log.error();
                    // The sender waits on the CountDownLatch in obj; counting down only after
                    // destroy() guarantees that idle renderers are gone and destroyed is set
                    // before it continues.
                    destroy();
                    ((CountDownLatch) message.obj).countDown();
                    break;
                case MSG_SET_HIGHLIGHT_SET:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_SET_HIGHLIGHT_SET)");
                    Log.error();
                    // Idle renderers receive their chapter annotations only at creation, so all of
                    // them are shut down before the set is replaced; busy renderers are kept and
                    // still hold the old annotations.
                    removeRenderers(null);
                    highlightSet = (HighlightSet) message.obj;
                    break;
                case MSG_SET_HIGHLIGHT_DATA:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_SET_HIGHLIGHT_DATA)");
                    Log.error();
                    setHighlightData((String) message.obj);
                    break;
                case MSG_REMOVE_HIGHLIGHT:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_REMOVE_HIGHLIGHT)");
                    Log.error();
                    removeHighlight((String) message.obj);
                    break;
                case MSG_ADD_EXTRAHIGHLIGHT:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_ADD_EXTRAHIGHLIGHT)");
                    Log.error();
                    addExtraHighlight((ExtraHighlight) message.obj);
                    break;
                case MSG_CLEAR_EXTRAHIGHLIGHTS:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_CLEAR_EXTRAHIGHLIGHTS)");
                    Log.error();
                    clearExtraHighlights();
                    break;
                case MSG_POST_CONTENT_MESSAGE:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_POST_CONTENT_MESSAGE)");
                    Log.error();
                    postContentMessage((ContentMessage) message.obj);
                    break;
                case MSG_SET_USEREVENT_ENABLED:
                    new StringBuilder().append(tag).append(":handleMessage(MSG_SET_USEREVENT_ENABLED)");
                    Log.error();
                    setUserEventEnabled((Boolean) message.obj);
                    break;
                case MSG_SET_PAGE_INDEX:
                    // obj must be a non-null Integer; a null value would throw while unboxing.
                    int index = (Integer) message.obj;
                    setPageIndex(index);
                    break;
            }
        }
    };
    /**
     * @see Renderer#setVideoSettingCallback(VideoSettingCallback)
     */
    VideoSettingCallback videoSettingCallback;
    
    
    int selectionMode;
    
    /**
     * Records highlights reported by renderers in the current set. Calling remove before add with
     * the same parsed object keeps a repeated report from simply appending another copy; malformed
     * JSON is only printed.
     */
    private final HighlightChangeListener highlightListener = new HighlightChangeListener() {
        @Override
        public void onHighlightAdded(String json) {
            try {
                JSONObject jObj = new JSONObject(json);
                highlightSet.remove(jObj);
                highlightSet.add(jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Removals reported by renderers are not applied to the highlight set.
        @Override
        public void onHighlightRemoved(String json) {
        }
    };

    private volatile boolean ready = false;
    /**
     * Once true, new renderers are shut down right after creation, released tokens shut their
     * renderer down, and idle passes stop building hinted renderers.
     */
    private volatile boolean destroyed = false;
    final Context context;
    private final Cache cache;

    /**
     * Every renderer gets this proxy instead of the callback itself, so it always consults the
     * current videoSettingCallback; while that field is null, both the bitmap and the view are
     * null.
     */
    private final VideoSettingCallback videoCallbackProxy = new VideoSettingCallback() {
        @Override
        public Bitmap getVideoBitmap() {
            if (videoSettingCallback == null) {
                return null;
            } else {
                return videoSettingCallback.getVideoBitmap();
            }
        }

        @Override
        public View getVideoView() {
            if (videoSettingCallback == null) {
                return null;
            } else {
                return videoSettingCallback.getVideoView();
            }
        }
    };

    /**
     * Both arguments are required. listenerImpl is wired as the availability listener here so
     * resource arrivals can restart parked requests.
     */
    public RenderingController(Context context, Cache cache) {
        if (context == null || cache == null) {
            throw new NullPointerException();
        }
        this.context = context;
        this.cache = cache;
        this.resourceAvailability.listener = listenerImpl;
    }

    public static Looper getRenderingLooper() {
        return handlerThread.getLooper();
    }

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * Returns the same runnable so a caller can post it and keep a reference in one expression.
     */
    public static <R extends Runnable> R execute(R runnable) {
        executor.execute(runnable);
        return runnable;
    }

    /**
     * Forwards HighlightSet change events to a HighlightChangeListener on the given executor. Each
     * object is turned into a string on the calling thread before posting, so later changes to the
     * JSONObject cannot alter the delivered text.
     */
    final static class HighlightListenerAdapter implements HighlightSet.ChangeListener {
        private final HighlightChangeListener listener;
        private final Executor executor;

        HighlightListenerAdapter(HighlightChangeListener listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        @Override
        public void onAdded(final JSONObject jObj) {
            final String json = jObj.toString();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onHighlightAdded(json);
                }
            });
        }

        @Override
        public void onRemoved(final JSONObject jObj) {
            final String json = jObj.toString();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onHighlightRemoved(json);
                }
            });
        }
    }

    /**
     * While this token is not {@linkplain #release released},
     * the held renderer is not discarded.
     */
    public final class RendererState extends AbstractLockToken {
        /**
         * The renderer lent by this token; it stays in busyRenderers until release().
         */
        final Renderer renderer;
        int rendererFlags;
        SelectionListener selectionListener;

        private RendererState(Renderer renderer) {
            this.renderer = renderer;
        }

        /**
         * Pauses and resumes the renderer, then makes it discardable again. If the controller was
         * destroyed while the token was held, destroy() skipped this busy renderer, so it is
         * removed and shut down here.
         */
        @Override
        public void release() {
            super.release();
            renderer.onPause();
            renderer.onResume();
            busyRenderers.remove(renderer);
            if (destroyed) {
                renderers.remove(renderer);
                renderer.shutDown();
            }
        }

        public DrawResult drawPage(Renderer.SearchState state, Canvas canvas, SpreadLayoutSpec.PageSide pageSide, SpreadLayoutSpec.RenditionLayout renditionLayout, boolean isLandScape, ImageQuality imageQuality) {
            // Every token method first checks that the token has not been released.
            ensureNotReleased();
            DrawResult result;
            int op = canvas.save();
            Rect dirty = canvas.getClipBounds();
            float[] values = new float[9];
            canvas.getMatrix().getValues(values);
            float scale = values[0];
            // values[0] is the matrix's x scale. The canvas is scaled back by its inverse on both
            // axes so the renderer draws in device pixels and receives the scale separately.
            canvas.scale(1 / scale, 1 / scale);
            int right;
            int left;
            // Both branches round dirty.right * scale and dirty.left * scale. For example, right
            // 500 at scale 1.5 gives 750 in either branch.
            if (scale >= 1) {
                right = Math.round(dirty.right + dirty.right * (scale - 1));
                left = Math.round(dirty.left + dirty.left * (scale - 1));
            } else {
                right = Math.round(dirty.right - dirty.right * (1 - scale));
                left = Math.round(dirty.left - dirty.left * (1 - scale));
            }
            // Only the left page of a pre-paginated layout at a non-unit scale is shifted: first
            // by the gap between the scaled right edge and the rescaled clip bound, otherwise by
            // the gap on the left edge, and otherwise by one pixel in landscape.
            if (pageSide != null && renditionLayout != null && renditionLayout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
                if (scale != 1.0f && pageSide == SpreadLayoutSpec.PageSide.LEFT) {
                    if (right != canvas.getClipBounds().right) {
                        canvas.translate(Math.abs(right - canvas.getClipBounds().right), 0);
                    } else if (left != canvas.getClipBounds().left) {
                        canvas.translate(Math.abs(left - canvas.getClipBounds().left), 0);
                    } else if (isLandScape) {
                        canvas.translate(1, 0);
                    }
                }
            }
            result = renderer.draw(canvas, scale, state, imageQuality);
            // Restoring to the saved count undoes both the scale and any translation, so the
            // caller's canvas state is unchanged.
            canvas.restoreToCount(op);
            return result;
        }

        public boolean startSelection(Rect rect, PointF screenPoint) {
            ensureNotReleased();
            // The installed listener reads this token's selectionListener at event time, so that
            // field can be set after startSelection. A selected link detaches the renderer's
            // listener before it is forwarded.
            renderer.selectionListener = new SelectionListener() {
                @Override
                public void onSelectionChanged(SelectionState state) {
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(state);
                    }
                }

                @Override
                public void onLinkSelected(String linkUrl) {
                    renderer.selectionListener = null;
                    if (selectionListener != null) {
                        selectionListener.onLinkSelected(linkUrl);
                    }
                }
            };
            renderer.setFontSize(selectionMode);
            // The return value comes from the renderer's check for text at the rectangle and
            // screen point.
            return renderer.isTextAt(rect, screenPoint);
        }

        /**
         * pause作業を行う。
         * Renderer.onPauseに処理が渡される
         */
        public void pause() {
            ensureNotReleased();
            renderer.onPause();
        }

        /**
         * resume作業を行う。
         * Renderer.onResumeに処理が渡される
         */
        public void resume() {
            ensureNotReleased();
            renderer.onResume();
        }
        
        /**
         * Motion events go straight to the renderer without translation.
         */
        public void handleRelocatedMotion(RelocatedMotionEvent e) {
            ensureNotReleased();
            renderer.handleMotionEvent(e);
        }

        public void handleSelectionMotion(SelectionMotionEvent e) {
            ensureNotReleased();
            renderer.handleSelectionEvent(e);
        }

        /**
         * Passes the three values to the renderer's applyStyle.
         */
        public void runScript(String fontSize, int cssLevel, String script) {
            ensureNotReleased();
            renderer.applyStyle(fontSize, cssLevel, script);
        }
    }

    /**
     * A parameter plus the pagination to build it with, supplied through setHintedParameters.
     */
    public interface HintedRenderingParameter {
        RenderingParameter getParameter();
        PaginationType getPaginationType();
    }

    /**
     * listener is null for requests that ListenerImpl parks, because those only need the renderer
     * rebuilt.
     */
    static final class RenderingRequest {
        public final RenderingParameter parameter;
        public final PaginationType paginationType;
        public final Renderer.RenderingListener listener;

        public RenderingRequest(RenderingParameter parameter, PaginationType paginationType, Renderer.RenderingListener listener) {
            this.parameter = parameter;
            this.paginationType = paginationType;
            this.listener = listener;
        }
    }

    /**
     * Added to every renderer in createRenderer. requestsByUri keeps one parked request per URL
     * whose last rendering lacked resources, until a complete rendering of that URL removes it.
     */
    final class ListenerImpl implements Renderer.RenderingListener, ResourceAvailability.AvailabilityListener {
        private final Map<String, RenderingRequest> requestsByUri = new HashMap<String, RenderingRequest>();
        
        @Override
        public void onRenderingFinished(Renderer renderer) {
            // Scheduling happens before the shutdown check because startRequestedRendering waits
            // until every pooled renderer has rendered; each finish must trigger the next pass.
            scheduleRendering();
            if (renderer.shutDown) {
                return;
            }
            Collection<String> unavailableResources = findUnavailableResources(renderer);
            // A null result means the rendering is complete. If the URL had been parked,
            // renderability listeners are told, and the summary is cached so
            // requestRenderingSummary can answer without rendering.
            if (unavailableResources == null) {
                if(requestsByUri.remove(renderer.parameter.url) != null) {
                    notifyRenderabilityChanged(renderer.parameter.url);
                }
                Renderer.RenderingSummary summary = renderer.renderingSummary;
                cache.putSummary(renderer.parameter, summary);
            } else {
                RenderingParameter parameter = renderer.parameter;
                String url = parameter.url;
                // An empty set, from a renderer that has not rendered, parks the request without
                // recording resources; otherwise the missing URIs not already known to be
                // available are merged into the URL's pending set.
                if (!unavailableResources.isEmpty()) {
                    Set<String> missing = new HashSet<String>(unavailableResources);
                    missing.removeAll(resourceAvailability.availableResources);
                    Set<String> known = resourceAvailability.pendingResources.get(url);
                    if (known == null) {
                        resourceAvailability.pendingResources.put(url, missing);
                    } else {
                        known.addAll(missing);
                    }
                }
                PaginationType paginationType = renderer.getPaginationType();
                // A later incomplete rendering of the same URL replaces the request parked
                // earlier.
                requestsByUri.put(parameter.url, new RenderingRequest(parameter, paginationType, null));
            }
        }

        @Override
        public void onResourceAvailable(String uri) {
            removeRenderers(uri);
            RenderingRequest request = requestsByUri.get(uri);
            if (request == null) {
                return;
            }
            handleRequest(request);
        }
    }

    public interface RenderabilityListener extends EventListener {
        void onRenderabilityChanged(String url);
    }

    private static final int MSG_START_REQUESTED_RENDERING = 1;
    private static final int MSG_ADD_AVAILABLE_URI = 2;
    private static final int MSG_DESTROY = 3;
    private static final int MSG_SET_HIGHLIGHT_SET = 4;
    private static final int MSG_SET_HIGHLIGHT_DATA = 5;
    private static final int MSG_REMOVE_HIGHLIGHT = 6;
    private static final int MSG_ADD_EXTRAHIGHLIGHT = 7;
    private static final int MSG_CLEAR_EXTRAHIGHLIGHTS = 8;
    private static final int MSG_POST_CONTENT_MESSAGE = 9;
    private static final int MSG_SET_USEREVENT_ENABLED = 10;
    private static final int MSG_SET_PAGE_INDEX = 11;

    /**
     * The future holds a token only when the renderer is alive, complete and not already lent, so
     * each renderer has at most one live token; otherwise it holds null. The renderer is marked
     * busy before the token is handed out.
     */
    public final ListenableFuture<RendererState> requestRendererState(final RenderingParameter parameter, final PaginationType paginationType) {
        final SettableFuture<RendererState> future = SettableFuture.create();
        renderWith(parameter, paginationType, new Renderer.RenderingListener() {
            @Override
            public void onRenderingFinished(Renderer renderer) {
                if (!renderer.shutDown && findUnavailableResources(renderer) == null && !isBusy(renderer)) {
                    busyRenderers.add(renderer);
                    future.set(new RendererState(renderer));
                } else {
                    future.set(null);
                }
            }
        });
        return future;
    }

    public final void requestRenderingSummary(final RenderingParameter parameter, final PaginationType paginationType, final ResultCallback<? super Renderer.RenderingSummary> callback, final PaginatedChapter.ContentPropertiesListener listener) {
        // On a cache hit the callback runs before this method returns. If a pooled renderer still
        // exists for the parameter and a properties listener was given, its HTML element
        // properties are attached to the summary and reported.
        if (callback == null) {
            throw new NullPointerException();
        }
        Renderer.RenderingSummary summary = cache.getSummary(parameter);
        if (summary != null) {
            Renderer r = findRenderer(parameter);
            if (r != null) {
                if (listener != null) {
                    htmlProperties = r.htmlElementProperties;
                    summary.htmlProperties = htmlProperties;
                    listener.onContentPropertiesLoaded(r.htmlElementProperties);
                }
            }
            callback.onResult(summary);
            return;
        }
        renderWith(parameter, paginationType, new Renderer.RenderingListener() {
            @Override
            public void onRenderingFinished(Renderer renderer) {
                // Delivers null while resources are missing, including for a renderer that has not
                // rendered yet, because that case yields a non-null empty set.
                callback.onResult(findUnavailableResources(renderer) != null ? null : renderer.renderingSummary);
            }
        });
    }

    public final void requestPlainText(final RenderingParameter parameter, final PaginationType pt, final ResultCallback<? super String> callback) {
        renderWith(parameter, pt, new Renderer.RenderingListener() {
            @Override
            public void onRenderingFinished(Renderer renderer) {
                String text;
                // The result is null while resources are missing; otherwise the renderer's string
                // is delivered, with null mapped to an empty string.
                if (findUnavailableResources(renderer) != null) {
                    text = null;
                } else {
                    text = renderer.getCurrentUrl();
                    if (text == null) {
                        text = "";
                    }
                }
                callback.onResult(text);
            }
        });
    }

    public final void requestElementRect(final RenderingParameter parameter, PaginationType pt, final String anchor, final ResultCallback<? super Rect> callback) {
        renderWith(parameter, pt, new Renderer.RenderingListener() {
            @Override
            public void onRenderingFinished(Renderer renderer) {
                // When the renderer is alive, the rectangle arrives later through the message the
                // renderer sends to the ResultHandler wrapping callback.
                if (renderer.shutDown) {
                    callback.onResult(null);
                    return;
                }
                renderer.sendMessage(anchor, new ResultHandler(callback).obtainMessage());
            }
        });
    }

    public final void requestElementRects(final RenderingParameter parameter, PaginationType pt, final String word, final String exclusion, final ResultCallback<Rect[]> callback) {
        renderWith(parameter, pt, new Renderer.RenderingListener() {
            @Override
            public void onRenderingFinished(Renderer renderer) {
                // Delivers the renderer's searchText results for the word and exclusion, or null
                // when the renderer was shut down.
                callback.onResult(renderer.shutDown ? null : renderer.searchText(word, exclusion));
            }
        });
    }

    final void renderWith(RenderingParameter parameter, PaginationType paginationType, Renderer.RenderingListener listener) {
        // A hit also becomes most recently used through findRenderer, which protects it from the
        // next discard.
        Renderer renderer = findRenderer(parameter);
        if (renderer != null) {//existing
            renderer.addRenderingListener(listener);
            return;
        }
        pendingRequests.add(new RenderingRequest(parameter, paginationType, listener));
        scheduleRendering();
    }

    /**
     * Linear scan using isSameAs. A match is moved to the end of renderers, which is how the pool
     * tracks recency.
     */
    private Renderer findRenderer(RenderingParameter parameter) {
        for (int i = 0; i < renderers.size(); i++) {
            Renderer renderer = renderers.get(i);
            if (renderer.parameter.isSameAs(parameter)) {
                // LRU
                renderers.remove(i);
                renderers.add(renderer);
                return renderer;
            }
        }
        return null;
    }

    private void scheduleRendering() {
        // Duplicate messages are removed in handleMessage, so calling this repeatedly costs at
        // most one extra pass.
        handler.sendEmptyMessage(MSG_START_REQUESTED_RENDERING);
    }

    //VIEWを作るファクトリーメソッド
    private Renderer createRenderer(int hintedIndex, RenderingParameter parameter, PaginationType paginationType) {
        // Idle renderers for the same URL are shut down first, so a new parameter for a chapter
        // replaces its older renderings instead of sitting beside them.
        removeRenderers(parameter.url);
        boolean allocated = renderers.size() < 6;
        int discardedIndex = -1;
        if (!allocated) {
            // When full, discard the idle rendered renderer whose parameter is hinted last (or not at all),
            // but only if it ranks below hintedIndex.
            int maxScore = hintedIndex - 1;
            int i = 0;
            int max = renderers.size();
            for (; i < max; i++) {
                Renderer renderer = renderers.get(i);
                if (renderer.hasRendered && !isBusy(renderer)) {
                    RenderingParameter p = renderer.parameter;
                    int score = Integer.MAX_VALUE;
                    int index = 0;
                    int max2 = hintedParameters.size();
                    for (; index < max2; index++) {
                        HintedRenderingParameter h = hintedParameters.get(index);
                        if (p.isSameAs(h.getParameter())) {
                            score = index;
                            break;
                        }
                    }
                    if (score > maxScore) {
                        maxScore = score;
                        discardedIndex = i;
                    }
                }
            }
            allocated = discardedIndex >= 0;
        }
        Renderer renderer = null;
        if (allocated) {
            if (discardedIndex >= 0) {
                Renderer discarded = renderers.remove(discardedIndex);
                discarded.shutDown();
            }
            // parameter.type selects the renderer implementation; a type without a case throws
            // IncompatibleClassChangeError.
            switch (parameter.type) {
                case WEBVIEW:
                    WebView view = new WebView(context);
                    renderer = new WebViewController(view, parameter, paginationType, highlightManager, layoutFlags, fileScrambleListener, userEventEnabled);
                    break;
                case PDF:
                    renderer = new PdfRenderer(parameter, context, layoutFlags, fileScrambleListener);
                    break;
                case COMIC:
                    renderer = new ComicRenderer(parameter, context);
                    break;
                case ADVERTISEMENT:
                    renderer = new AdvertisementPageRenderer(parameter, context);
                    break;
                default:
                    throw new IncompatibleClassChangeError(parameter.type.toString());
            }
            // The new renderer gets its chapter's current annotations and the controller's
            // listeners; listenerImpl is what reports its completion back to the controller.
            String uri = renderer.parameter.url;
            renderer.setAnnotations(highlightSet.getForChapter(uri));
            renderer.addRenderingListener(listenerImpl);
            renderer.highlightChangeListener = highlightListener;
            renderer.setVideoSettingCallback(videoCallbackProxy);
            renderer.setContentMessageListener(contentMessageListener);
            renderer.setExternalMediaPlayerListener(mediaPlayerListener);
            // A renderer created after destruction is shut down at once and still returned, but it
            // never enters the pool.
            if (!destroyed) {
                renderers.add(renderer);
            } else {
                renderer.shutDown();
            }
        }
        // The result is null when the pool is full and no idle rendered renderer ranks below
        // hintedIndex.
        return renderer;
    }

    private boolean isBusy(Renderer renderer) {
        return busyRenderers.contains(renderer);
    }

    //hinted情報の登録
    public final void setHintedParameters(List<? extends HintedRenderingParameter> newParameters) {
        // Null clears the hints. More than six keeps only the first six, matching the pool size,
        // and addAll copies the elements out of the subList view. A pass is scheduled so idle time
        // can build the first hinted renderer that is missing.
        hintedParameters.clear();
        if (newParameters == null) { return; }
        if (newParameters.size() > 6) { newParameters = newParameters.subList(0, 6); }
        hintedParameters.addAll(newParameters);
        scheduleRendering();
    }

    /**
     * A null uri removes every idle renderer; otherwise the URL must match exactly. Busy renderers
     * are kept in either case.
     */
    private void removeRenderers(String uri) {
        Iterator<Renderer> iterator = renderers.iterator();
        while (iterator.hasNext()) {
            Renderer renderer = iterator.next();
            if (!isBusy(renderer) && (uri == null || renderer.parameter.url.contentEquals(uri))) {
                iterator.remove();
                renderer.shutDown();
            }
        }
    }

    public final void setHighlightSet(final HighlightSet highlightSet) {
        // The listener is attached on the calling thread before posting; the renderer teardown and
        // the swap happen later on the rendering thread.
        if(highlightSetListener != null) {
            highlightSet.changeListener = this.highlightSetListener;
        }
        handler.obtainMessage(MSG_SET_HIGHLIGHT_SET, highlightSet).sendToTarget();
    }

    private void setHighlightData(String json) {
        try {
            // All annotations from the JSON array are added to the current set; a parse failure is
            // only printed and adds nothing.
            highlightSet.addAll(new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void removeHighlight(String uri) {
        for (Renderer renderer : renderers) {
            renderer.setCurrentUrl(uri);
        }
        // Removes the entry with this id from the current highlight set.
        highlightSet.removeById(uri);
    }

    public final void addExtraHighlight(ExtraHighlight highlight) {
        // An annotation that belongs to no known chapter is ignored; otherwise only renderers
        // whose URL equals the chapter URI string receive it.
        URI uri = highlightSet.findChapterUri(highlight.annotation);
        if (uri == null) { return; }
        for (Renderer renderer : renderers) {
            if (renderer.parameter.url.contentEquals(uri.toString())) {
                renderer.addExtraHighlight(highlight);
            }
        }
    }

    public final void clearExtraHighlights() {
        for (Renderer renderer : renderers) {
            renderer.onDestroy();
        }
        HighlightSet set = highlightSet;
        for (HighlightSet.SpineItem item : set.spineItems) {
            Iterator<JSONObject> iterator = item.annotations.iterator();
            while (iterator.hasNext()) {
                // Annotations without a type count as "normal" and are kept; only those typed
                // exactly "extra" are removed.
                if (iterator.next().optString("type", "normal").contentEquals("extra")) {
                    iterator.remove();
                }
            }
        }
        Iterator<Object> iterator = set.unassignedAnnotations.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            // Unassigned entries that are not JSONObjects are never removed.
            if (o instanceof JSONObject && ((JSONObject) o).optString("type", "normal").contentEquals("extra")) {
                iterator.remove();
            }
        }
    }

    public final void setUserEventEnabled(boolean enabled) {
        // The stored flag also reaches web view renderers created later, through their
        // constructor.
        userEventEnabled = enabled;
        for (Renderer r: renderers) {
            r.setVerticalWriting(enabled);
        }
    }

    /** Post a message object to a renderer(s). */
    public final void postContentMessage(ContentMessage message) {
        for (Renderer r : renderers) {
            r.postContentMessage(message);
        }
    }
    
    /**
     * 各Rendererへページのindexを通知する
     * 
     * @param index ページのindex
     */
    public final void setPageIndex(int index) {
        // Every pooled renderer receives the index, including busy ones.
        for (Renderer r : renderers) {
            r.setPageIndex(index);
        }
    }

    /**
     * Idle renderers are shut down now, and busy ones when their token is released; after this,
     * newly created renderers are discarded.
     */
    final void destroy() {
        removeRenderers(null);
        destroyed = true;
    }

    /**
     * There are three outcomes: an empty set means the renderer has not rendered yet, null means
     * nothing is missing (or ready is false), and a non-empty set lists the missing URIs. Callers
     * treat only null as complete.
     */
    private Set<String> findUnavailableResources(Renderer renderer) {
        if (!renderer.hasRendered) {
            return Collections.emptySet();
        }
        if (!ready) {
            return null;
        }
        Set<String> resources = renderer.getUnavailableResources();
        return resources == null || resources.isEmpty() ? null : resources;
    }

    private void notifyRenderabilityChanged(String uri) {
        // Iterates the weak map's keys; entries cleared by the garbage collector are skipped by
        // the null check.
        for (RenderabilityListener listener : renderabilityListeners.keySet()) {
            if(listener != null) {
                listener.onRenderabilityChanged(uri);
            }
        }
    }

    /**
     * Same routing as renderWith, for a request parked by ListenerImpl.
     */
    private void handleRequest(RenderingRequest request) {
        Renderer renderer = findRenderer(request.parameter);
        if (renderer != null) {
            renderer.addRenderingListener(request.listener);
        } else {
            pendingRequests.add(request);
            scheduleRendering();
        }
    }

    private void startRequestedRendering() {
        for (Renderer renderer : renderers) {
            if (!renderer.hasRendered) {   //まだ展開中のRendererがあればリターン
                return;
            }
        }
        // Each pass handles at most one queued request; the next pass is triggered when that
        // renderer finishes rendering.
        RenderingRequest request = pendingRequests.poll();
        if (request == null) {  //未展開の要求が無い場合の処理
            if (!destroyed) {
                Renderer renderer;
                // With no queued request, the first hinted parameter without a renderer is built
                // using its rank as hintedIndex, so only renderers hinted later or not at all can
                // be evicted for it; only one is attempted per pass.
                for (int i = 0; i < hintedParameters.size(); i++) {
                    HintedRenderingParameter hinted = hintedParameters.get(i);
                    RenderingParameter p = hinted.getParameter();
                    renderer = findRenderer(p);
                    if (renderer != null) {
                        continue;
                    }
                    createRenderer(i, p, hinted.getPaginationType());
                    break;
                }
            }
            return;
        }
        // Rank 0 lets any idle rendered renderer be evicted to serve an explicit request.
        Renderer renderer = createRenderer(0, request.parameter, request.paginationType);
        if (renderer != null) {
            renderer.addRenderingListener(request.listener);
        }
    }
    
    /**
     * Holds the properties that requestRenderingSummary last copied into a cached summary.
     */
    private HTMLElementProperties htmlProperties;
}
