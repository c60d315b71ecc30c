/*
 * Drives one WebView through a staged page load and then answers reader queries against the loaded
 * page. Every loading step is a message to renderingHandler, handled by RenderingCallback. First
 * about:blank loads, then settings are applied and the content URL loads, then scripts run and
 * pagination is checked, and finally listeners are installed and finishRendering publishes a
 * summary. The WebViewClient's onPageFinished advances the shared stage field and posts the next
 * message. Afterwards, queries such as search, bookmarks, selection, highlights and hit tests
 * either ask the WebView directly, with a Message from a MessageFuture, or run scripts through
 * JavaScriptInjector. Page scripts report back through alerts prefixed "-acs-callback:", which
 * onJsAlert parses and routes to the registered listeners.
 */
package com.talbeza.android.nfbookreader.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talbeza.android.nfbookreader.BookContentMotionEvent;
import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.SelectionHandleParameters;
import com.talbeza.android.nfbookreader.StaticConfig;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.concurrent.MessageFuture;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;
import com.talbeza.android.nfbookreader.rendering.ContentChangedListener;
import com.talbeza.android.nfbookreader.rendering.CustomViewListener;
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.HighlightChangeListener;
import com.talbeza.android.nfbookreader.rendering.HighlightGestureListener;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SelectionListener;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SingleTapHandler;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;
import com.talbeza.android.nflifebrowser.webkit.JsResult;
import com.talbeza.android.nflifebrowser.webkit.WebChromeClient;
import com.talbeza.android.nflifebrowser.webkit.WebSettings;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.android.nflifebrowser.webkit.WebViewClient;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewController extends Renderer {
  /**
   * Built in the constructor around a runner that sends scripts to the WebView. It also carries
   * the user-event, content-message and external-player listeners that the setters below install
   * and that onJsAlert reads when a page callback arrives.
   */
  final JavaScriptInjector javaScriptInjector;

  /** WebView instance to be controlled by this object */
  final WebView webView;
  
  /** Signal to trigger a task to load about:blank */
  private static final int MSG_LOAD_BLANK = 0;
  /** Signal to trigger a task to set up and load actual content */
  private static final int MSG_SETUP_AND_LOAD = 1;
  /** Signal to trigger a task to begin loading actual content */
  private static final int MSG_LOAD_CONTENT = 2;
  /** Signal to trigger a task to run the scripts after the content has finished loading */
  private static final int MSG_FINALIZE = 3;
  /** Signal to trigger a task to send other messages after the current pending messages */
  private static final int MSG_SEND_PENDING = 4;
  /** Signal to trigger a task to check the pagination of the loaded content */
  private static final int MSG_MANUALLY_PAGINATE = 5;
  /** Signal to trigger a task to set other listeners */
  private static final int MSG_SET_LISTENERS = 6;
  /** Signal to trigger a task to get HTML Element info */
  private static final int MSG_GET_ELEMENT_INFO = 7;
  
  /** 
   * The stage of the page loading: 0 while about:blank is loading, 1 while the content is
   * loading, 2 once the content has finished loading.
   */
  private int stage;
  
  /** Whether media playback is handed to the external player. */
  private final boolean externalPlayerEnabled;
  
  
  /**
   * Fixed to NONE for reflowable content. For fixed layout it starts from the constructor argument
   * and may be replaced in MSG_MANUALLY_PAGINATE by the type that matches the loaded document's
   * direction, which triggers a reload.
   */
  private PaginationType paginationType;
  /** Last find-matches query (search keyword), or null if we were last in the "select" mode */
  private String lastFindQuery;
  /** Last find-matches text, or null if we were last in the "select" mode */
  private String lastFindText;
  /**
   * Cached result of the last findAll. updateFindMatches returns it unchanged while the query and
   * text stay the same, and resets it to 0 when the search is cleared.
   */
  private int findMatchCount;
  /**
   * Consulted on every getBookmark and getPageOffset call to choose between the native WebView
   * request and the JavaScript path.
   */
  private final HighlightManager highlightManager;
  
  /** Decides whether highlights are handled through JavaScript for a renderer. */
  public interface HighlightManager {
    /**
     * When this returns true, getPageOffset asks the script for the offset, and getBookmark merges
     * the script's answer with the WebView's own answer.
     */
    boolean isHighlightSupported(final Renderer renderer);
  }
  
  /** Key used for descrambling JPEG images */
  private final int scrambleKey;
  /** Listener for scrambled files being loaded */
  private final WebView.FileScrambleListener fileScrambleListener;

  /** URLs of the resources which we failed to load correctly */
  Set<String> failedUrls = null;
  /** Currently selected text. */
  String selectedText = null;
  /** 
   * Selection parameters (start/stop/move) for the upcoming
   * dispatchTouchEvent() call.
   */
  SelectionMotionEvent pendingSelectionEvent = null;

  /** Listener to be notified when a tap on a highlight region is detected. */
  private HighlightGestureListener highlightGestureListener;
  
  /** Listener to be notified when the user taps on this view. */
  private UserEventListener userEventListener;

  /**
   * Receives the touches that handleMotionEvent finds outside the document rectangle, together
   * with the current userEventListener.
   */
  private final SingleTapHandler singleTapHandler = new SingleTapHandler();

  /** Handler that drives the rendering steps. */
  final Handler renderingHandler = new Handler(new RenderingCallback());

  /** Whether touch events are enabled in the injected scripts. */
  private final boolean debugEnabled;
  
  /** The last scroll state reported by the page view. */
  private PageView.ScrollState scrollState;
  
  /**
   * Constructor.
   * @param webView The WebView to be controlled.
   * @param parameter The rendering parameters.
   * @param inPaginationType The pagination type used for fixed layout content.
   * @param highlightManager Object to handle highlight-related operations.
   * @param scrambleKey the key to descramble images.
   * @param fileScrambleListener the listener for onFileScrambleNeeded events.
   * @param debugEnabled whether touch events are enabled in the injected scripts.
   */
  public WebViewController(
      WebView webView, RenderingParameter parameter, PaginationType inPaginationType,
      HighlightManager highlightManager,
      int scrambleKey, WebView.FileScrambleListener fileScrambleListener,
      boolean debugEnabled) {
    // The stored parameter is read later by configureAndLoad, by the load messages and by the
    // logging in the page callbacks.
    super(parameter);
    this.webView = webView;
    this.scrambleKey = scrambleKey;
    this.fileScrambleListener = fileScrambleListener;
    // Reflowable content gets NONE. configureAndLoad then sets the page width and height to 0, and
    // MSG_MANUALLY_PAGINATE skips its direction check.
    paginationType = parameter.fixedLayout ? inPaginationType : PaginationType.NONE;
    this.highlightManager = highlightManager;
    this.debugEnabled = debugEnabled;

    // Initialize our JavaScriptInjector.
    AssetManager assetManager = webView.getContext().getAssets();
    // The runner has two entry points. execute defers a script until rendering is reported
    // finished, while executeAndNotify runs it at once. Both answer a cancelled computation with a
    // null result when the controller has been shut down.
    javaScriptInjector = new JavaScriptInjector(assetManager, new JavaScriptInjector.JavaScriptRunner() {
      @Override
      public void execute(final String script, final Message message) {
        // A fresh rendering listener is added for each script. The script therefore runs from
        // onRenderingFinished rather than at the call, and scripts queued during loading each run
        // once when rendering is announced.
        WebViewController.this.addRenderingListener(new RenderingListener() {
          @Override public void onRenderingFinished(Renderer renderer) {
            // Shutdown may come between queuing and the rendering notification. The waiting
            // message is still delivered, with a null obj, so the injector's pending computation
            // receives an answer instead of the script.
            if(shutDown) {
              if(message != null) {
                // Cancel the computation. JavaScriptInjector will get a null value as the result.
                message.obj = null;
                message.sendToTarget();
              }
              return;
            }
            executeAndNotify(script, message);
          }
        });
      }

      @Override public void executeAndNotify(final String script, final Message message) {
        // The same shutdown rule as execute, applied to immediate runs. Here message is
        // dereferenced without a null check.
        if(shutDown) {
          // Cancel the computation. JavaScriptInjector will get a null value as the result.
          message.obj = null;
          message.sendToTarget();
          return;
        }
        // The script's result is delivered through the given message to its target handler, which
        // is how MessageFutures built from that message complete.
        webView.runJavaScript(script, message);
      }
    });
    
    // Before forwarding the event, adding a highlight ends any selection mode through onPause. The
    // shutDown guard matters here because onPause begins with checkNotShutDown.
    javaScriptInjector.highlightChangeListener = new HighlightChangeListener() {
      @Override
      public void onHighlightAdded(String idValue) {
        if (!shutDown) {
          onPause();
        }
        if (highlightChangeListener != null) {
          highlightChangeListener.onHighlightAdded(idValue);
        }
      }
      
      @Override
      public void onHighlightRemoved(String idValue) {
        if (highlightChangeListener != null) {
          highlightChangeListener.onHighlightRemoved(idValue);
        }
      }
    };

    // Enable touch events in the injected scripts.
    if (debugEnabled) {
      // Only a true value is pushed, so a controller built without debugging leaves the injector's
      // default setting untouched.
      javaScriptInjector.setTouchEventsEnabled(debugEnabled);
    }
    
    // Start the rendering process by sending an empty message.
    renderingHandler.sendEmptyMessage(MSG_LOAD_BLANK);
    // The load message above is handled later by the handler's looper. Handler(Callback) binds to
    // the looper of the constructing thread, so this assignment completes before MSG_FINALIZE
    // reads the field when construction happens on that thread.
    externalPlayerEnabled = parameter.verticalText;
  }

  /**
   * Resuming pauses the WebView's audio.
   */
  @Override
  public void onResume() {
    // Pause any playing audio.
    webView.pauseAudio();
  }

  @Override
  protected void releaseResources() {
    // The clients and the selection callback are detached before about:blank is loaded. The
    // release load therefore cannot re-enter the stage logic in onPageFinished or the selection
    // and alert handlers.
    webView.setWebViewClient(null);
    webView.setWebChromeClient(null);
    webView.setSelectionHandlesCallback(null);
    webView.loadUrl("about:blank");
  }
  
  @Override
  public Set<String> getUnavailableResources() {
    // Null means that rendering has not finished, so failures are not yet known. An empty set
    // means that rendering finished and nothing failed.
    if (!hasRendered) {
      return null;
    }
    if (failedUrls != null) {
      // This is a read-only view backed by failedUrls, so failures recorded after this call also
      // show through it.
      return Collections.unmodifiableSet(failedUrls);
    } else {
      return Collections.emptySet();
    }
  }

  @Override
  public PaginationType getPaginationType() {
    return paginationType;
  }

  /**
   * Looks for matches to the given query/text and returns how many were found.
   * The search is repeated only when the query or text has changed.
   * @param query The text to find.
   * @param text Null if we are now in the "select" mode. Otherwise, must be equal to query.
   * @return Number of matches found.
   */
  private int updateFindMatches(String query, String text) {
    // A null query or null text clears the find state. This is the path draw takes when there is
    // no search.
    if (query == null || text == null) {
      webView.setFindIsUp(false);
      findMatchCount = 0;
    } else if (!query.equals(lastFindQuery) || !text.equals(lastFindText)) {
      webView.setFindIsUp(true);
      findMatchCount = webView.findAll(query, text);
    }
    // keep this state to determine whether to repeat searches on the same or another page
    lastFindQuery = query;
    lastFindText = text;
    return findMatchCount;
  }
  
  @Override
  public Rect[] searchText(String query, String text) {
    checkNotShutDown();
    // One rectangle is produced per match, indexes 0 to count-1. With zero matches the result is
    // an empty array.
    int length = updateFindMatches(query, text);
    Rect[] range = new Rect[length];
    for (int i = 0; i < length; i++) {
      range[i] = webView.getMatchRect(i);
    }
    return range;
  }

  @Override
  public DrawResult draw(final Canvas canvas, final float scale,
      SearchState searchState, ImageQuality imageQuality) {
    checkNotShutDown();
    final WebView.ExtrasType paintExtras;
    if (searchState != null) {
      // The search state's query and pageUrl are passed as the query and text pair, so an
      // unchanged pair reuses the previous match count.
      updateFindMatches(searchState.query, searchState.pageUrl);
      // select the Nth highlighted (matched) text in the page
      int startFromIndex = searchState.startPage;
      // The WebView's current match is moved one findNext call at a time until it equals the
      // requested index. For example, moving from current index 1 to startPage 4 takes three
      // forward calls, and moving from 4 back to 1 takes three backward calls.
      if (0 <= startFromIndex && startFromIndex < findMatchCount) {
        paintExtras = WebView.ExtrasType.FIND;
        int currentIndex = webView.findIndex();
        while (currentIndex < startFromIndex) {
          webView.findNext(true);
          currentIndex++;
        }
        while (currentIndex > startFromIndex) {
          webView.findNext(false);
          currentIndex--;
        }
      } else {
        paintExtras = WebView.ExtrasType.FIND;
      }
    } else {
      updateFindMatches(null, null);
      // Without a search, selection extras are painted only while the WebView's select dialog is
      // up. Otherwise nothing extra is painted.
      paintExtras = webView.selectDialogIsUp() ?
          WebView.ExtrasType.SELECTION : WebView.ExtrasType.NONE;
    }

    // The whole page is painted into the caller's canvas at the given scale, with the extras
    // chosen above.
    webView.drawPageWithExtras(canvas, scale, true, paintExtras);

    return new DrawResult();
  }

  @Override
  public String getCurrentUrl() {
    // Reports the WebView's title.
    return webView.getTitle();
  }

  @Override
  public void sendMessage(String frag, Message message) {
    checkNotShutDown();
    // The WebView computes the fragment's position and replies through the caller's message.
    webView.getFragmentPosition(frag, message);
  }

  @Override
  public ListenableFuture<WebView.BookmarkData> getBookmark(final Rect rect) {
    checkNotShutDown();
    MessageFuture<WebView.BookmarkData> messageFuture = new MessageFuture<WebView.BookmarkData>();
    // The native bookmark request is sent in every case. Without highlight support, its future is
    // the whole result.
    webView.requestBookmarkData(rect, messageFuture.handler.obtainMessage());
    if (!highlightManager.isHighlightSupported(this)) {
      return messageFuture;
    } else {
      // Scroll to the given rectangle.
      boolean horizontal = renderingSummary.finished;
      Rect thisDocRect = webView.getDocumentRect();
      float scale = webView.getScale();
      // Document coordinates are converted to scaled scroll offsets. For example, rect.left 300,
      // document left 100 and scale 1.5 give x = 300.
      int x = (int) ((rect.left - thisDocRect.left) * scale);
      int y = (int) ((rect.top - thisDocRect.top) * scale);
      webView.scrollTo(x, y);

      Rect adjustedRect = new Rect(rect);
      // After the scroll, the rectangle is moved to the origin while keeping its size. For
      // example, (300,200,500,400) becomes (0,0,200,200), which is the region the script is asked
      // about.
      adjustedRect.offset(-rect.left, -rect.top);
      ListenableFuture<WebView.BookmarkData> getBookmarkFuture =
          javaScriptInjector.getBookmarkData(adjustedRect, horizontal);

      // Combine two BookmarkData objects.
      ListenableFuture<List<WebView.BookmarkData>> calculateOffsetFuture =
          Futures.allAsList(messageFuture, getBookmarkFuture);
      return Futures.transform(calculateOffsetFuture,
          new Function<List<WebView.BookmarkData>, WebView.BookmarkData>() {
            @Override public WebView.BookmarkData apply(List<WebView.BookmarkData> results) {
              int nodeIndex = 0;
              int offset = 0;
              String caption = null;
              // Each later non-null result overwrites nodeIndex and offset, so the script's values
              // win when present. The caption is the last non-null one. If both results are null,
              // the merged value is (0, 0, null).
              for (WebView.BookmarkData result : results) {
                if (result == null) {
                  continue;
                }
                nodeIndex = result.nodeIndex;
                offset = result.offset;
                if (result.caption != null) {
                  caption = result.caption;
                }
              }
              return new WebView.BookmarkData(nodeIndex, offset, caption);
            }
          }, LooperExecutor.current());
    }
  }

  @Override
  public ListenableFuture<Point> getPageOffset(int nodeIndex, int offset) {
    checkNotShutDown();

    // With highlight support the offset is computed by script. Otherwise the WebView resolves the
    // bookmark point natively.
    if (highlightManager.isHighlightSupported(this)) {
      return javaScriptInjector.getPageOffset(nodeIndex, offset);
    } else {
      MessageFuture<Point> messageFuture = new MessageFuture<Point>();
      webView.requestBookmarkPoint(nodeIndex, offset, messageFuture.handler.obtainMessage());
      return messageFuture;
    }
  }
  
  @Override
  public ListenableFuture<Rect> getAnchorRect(String anchor) {
    checkNotShutDown();
    // The anchor string is handed to the injector as a CFI, and its rectangle comes back
    // asynchronously.
    return javaScriptInjector.getRectForCfi(anchor);
  }
  
  @Override
  public ListenableFuture<String> getTextAt(PointF position) {
    checkNotShutDown();
    MessageFuture<String> messageFuture = new MessageFuture<String>();
    // The position is truncated to integers. The future completes with the WebView's anchor-href
    // reply for that point.
    webView.requestAnchorHref((int) position.x, (int) position.y,
        messageFuture.handler.obtainMessage());
    return messageFuture;
  }
  
  @Override
  public ListenableFuture<Path[]> getHighlightPaths() {
    // This renderer supplies no highlight paths, so the future is already complete with null.
    return Futures.immediateFuture((Path[]) null);
  }
  
  @Override
  public ListenableFuture<String> getLinkUrlAt(PointF position) {
    checkNotShutDown();
    MessageFuture<String> messageFuture = new MessageFuture<String>();
    // The position is truncated to integers. The future completes with the WebView's image-source
    // reply for that point.
    webView.requestImageSource((int) position.x, (int) position.y,
        messageFuture.handler.obtainMessage());
    return messageFuture;
  }
  
  @Override
  public ListenableFuture<Path> getHighlightPathAt(PointF position) {
    checkNotShutDown();
    // The WebView replies with the anchor's rectangles. They are merged into one Region, so
    // overlapping or adjacent boxes form a single outline. A null reply yields a null path.
    MessageFuture<Path> messageFuture = new MessageFuture<Path>() {
      @Override
      public final void onMessage(Message msg) {
        Rect[] rects = (Rect[]) msg.obj;
        Path path = null;
        if (rects != null) {
          Region region = new Region();
          for (Rect rect : rects) {
            region.union(rect);
          }
          path = region.getBoundaryPath();
        }
        set(path);
      }
    };
    webView.requestAnchorRects((int) position.x, (int) position.y,
        messageFuture.handler.obtainMessage());
    return messageFuture;
  }
  
  @Override
  public String getTextInRect(Rect rect) {
    checkNotShutDown();
    // Returns the WebView's text within the given rectangle, synchronously.
    return webView.getAllText(rect);
  }
  
  @Override
  public boolean isTextAt(Rect rect, PointF position) {
    // Any previous selection is cleared, the view is scrolled to the rectangle using the same
    // conversion as getBookmark, and then a word selection is attempted at the position.
    checkNotShutDown();
    // Clear the previous selection.
    javaScriptInjector.clearSelection();
    
    // Scroll to the given rectangle,
    Rect thisDocRect = webView.getDocumentRect();
    float scale = webView.getScale();
    int x = (int) ((rect.left - thisDocRect.left) * scale);
    int y = (int) ((rect.top - thisDocRect.top) * scale);
    webView.scrollTo(x, y);

    // Reset so that an earlier selection is not reported. notifyRenderingListeners replaces
    // selectedText only when the fetched text is non-empty.
    selectedText = "";
    
    boolean result = webView.wordSelection((int) position.x, (int) position.y);
    
    // On success, the selected text is fetched and the selection listener is notified. On failure,
    // selection mode is ended at once.
    if (result) {
      notifyRenderingListeners();
    } else {
      webView.selectionDone();
    }
    return result;
  }
  
  /** Fetches the selected text and then notifies the selection listener. */
  private void notifyRenderingListeners() {
    // Nothing happens unless the WebView is in select mode. The callback checks shutDown again
    // because the future completes later, possibly after shutdown.
    assert !shutDown;
    if (!webView.isInSelectMode()) {
      return;
    }
    ListenableFuture<String> getSelectedTextFuture = fetchSelectedText();
    Futures.addCallback(getSelectedTextFuture, new SuccessCallback<String>() {
      @Override public void onSuccess(String result) {
        if (!shutDown) {
          // An empty or null result keeps the previous selectedText. For example, after isTextAt
          // that is "".
          if (result != null && result.length() > 0) {
            selectedText = result;
          }
          notifySelectionChanged();
        }
      }
    }, LooperExecutor.current());
  }

  /** Notifies the selection listener of the current selection handles and text. */
  private void notifySelectionChanged() {
    // Reads the listener field once into a local, so one notification is not split between two
    // different listeners.
    SelectionListener listener = selectionListener;
    if (listener != null) {
      // Prepare SelectionState object.
      Pair<Rect, Rect> rects = webView.getSelectionHandlePositions();
      // Without handle positions, no notification is sent.
      if (rects != null) {
        SelectionHandleParameters.TextDirection textDirection =
                                                     SelectionHandleParameters.TextDirection.LEFT_TO_RIGHT;
        // Vertical documents use top-to-bottom handles.
        if(!webView.isHorizontalDocument()) {
          textDirection = SelectionHandleParameters.TextDirection.TOP_TO_BOTTOM;
        }
        SelectionHandleParameters startHandleParameters =
            new SelectionHandleParameters(textDirection, new RectF(rects.first));
        SelectionHandleParameters endHandleParameters =
            new SelectionHandleParameters(textDirection, new RectF(rects.second));
        // Notify the listener.
        listener.onSelectionChanged(new SelectionListener.SelectionState(startHandleParameters,
                                            endHandleParameters, selectedText));
      }
    }
  }
  
  ListenableFuture<String> fetchSelectedText() {
    assert !shutDown;
    // The WebView's selection range is sent first, and only then does the script read the selected
    // text.
    webView.sendSelectionRange();
    return javaScriptInjector.evaluateScript("_ACS.Selection.getSelectedText()");
  }
  
  @Override
  public void onPause() {
    checkNotShutDown();
    // Pausing ends the WebView's selection mode. It requires that the controller has not been shut
    // down.
    webView.selectionDone();
  }
  
  @Override
  public void handleMotionEvent(final RelocatedMotionEvent relo) {
    checkNotShutDown();
    // Scroll WebView so that the touched point becomes the origin of
    // its viewport,
    Rect docRect = webView.getDocumentRect();
    float scale = webView.getScale();
    int slop = webView.getNavSlop();
    // The view is scrolled so that the touched point, minus the nav slop, lands at the viewport
    // origin, and the event is placed at slop times scale. For example, point (500,300), document
    // origin (100,50), slop 8 and scale 2 give a scroll of (784,484) and an event at (16,16).
    int x = (int) (((float) relo.point.x - (float) docRect.left - (float) slop) * scale);
    int y = (int) (((float) relo.point.y - (float) docRect.top - (float) slop) * scale);
    webView.scrollTo(x, y);

    MotionEvent motionEvent = relo.event;
    motionEvent.setLocation((float) slop * scale, (float) slop * scale);

    // If the touched point lies in the WebView document, send the given
    // MotionEvent to WebView as is; otherwise handle the touch event
    // for other purpose (e.g. single-tap).
    boolean hit = relo.point.x >= docRect.left && relo.point.x <= docRect.right &&
        relo.point.y >= docRect.top && relo.point.y <= docRect.bottom;
    if (hit) {
      // Any running scroll animation is stopped before the event is delivered, so it does not move
      // the view away from the position just set.
      webView.abortAnimation();
      webView.dispatchTouchEvent(relo.event);
    } else {
      singleTapHandler.onTouchEvent(relo, userEventListener);
    }
  }

  @Override
  public void handleSelectionEvent(final SelectionMotionEvent relo) {
    checkNotShutDown();

    // The caller's point is scaled in place, so the SelectionMotionEvent passed in is changed by
    // this call.
    float scale = webView.getScale();
    
    // Transform the coordinates of the point (caller designates it in
    // the screen coordinate system) to that of this WebView.
    relo.point.x *= scale;
    relo.point.y *= scale;
    relo.event.setLocation(relo.point.x, relo.point.y);
    // The field is set only for the duration of this dispatch. The SelectionHandlesCallback
    // installed in MSG_SET_LISTENERS reads handleStart and handleEnd from it during that dispatch,
    // and the field is null again afterwards.
    pendingSelectionEvent = relo;
    webView.dispatchTouchEvent(relo.event);
    pendingSelectionEvent = null;
    
    // Stop any scrolling started by the dispatched event.
    webView.abortAnimation();
    
    int action = relo.event.getAction();
    // The selected text is fetched and reported only when the gesture ends with up or cancel.
    // Moves are reported through onSelectionMove instead.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      notifyRenderingListeners();
    }
  }

  @Override
  public void setFontSize(int color) {
    // The argument is applied as the WebView's selection highlight color.
    webView.setSelectionHighlightColor(color);
  }

  @Override
  public void setAnnotations(JSONArray annotations) {
    // An empty array runs no script. Otherwise the array's JSON text becomes the argument of the
    // addHighlight call.
    if (annotations.length() > 0) {
      javaScriptInjector.evaluateScript(
          String.format(Locale.US, "_ACS.Selection.addHighlight(%s)", annotations));
    }
  }

  @Override
  public void applyStyle(String uuid, int color, String cfi) {
    // The selection range is sent before the annotation is created, so the script works on the
    // WebView's current selection.
    webView.sendSelectionRange();
    javaScriptInjector.createAnnotationFromSelection(uuid, color, cfi);
  }
  
  @Override
  public void setCurrentUrl(String uuid) {
    // Builds {"id": uuid} and passes it as the clearHighlight argument. A JSONException is
    // rethrown unchecked.
    JSONObject object = new JSONObject();
    try {
      object.put("id", uuid);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    javaScriptInjector.evaluateScript(
        String.format(Locale.US, "_ACS.Selection.clearHighlight(%s)", object));
  }

  @Override
  public void setHighlightGestureListener(HighlightGestureListener highlightGestueListener) {
    // Stores the listener that is told about highlight taps.
    this.highlightGestureListener = highlightGestueListener;
  }
  
  @Override
  public ListenableFuture<String> getAnnotationAt(final PointF position) {
    checkNotShutDown();
    MessageFuture<String> messageFuture = new MessageFuture<String>();
    // The position is truncated to integers. The future completes with the class attribute of the
    // span at that point, as the WebView reports it.
    webView.requestClassAttrOfSpan((int) position.x, (int) position.y, messageFuture.handler
        .obtainMessage());
    return messageFuture;
  }

  @Override
  public void addExtraHighlight(ExtraHighlight eh) {
    // Passes the extra highlight to the injector.
    javaScriptInjector.addExtraHighlights(eh);
  }

  @Override
  public void onDestroy() {
    // Destroying clears the extra highlights through a script call.
    javaScriptInjector.evaluateScript("_ACS.Selection.clearExtraHighlights()");
  }

  @Override
  public void setUserEventListener(UserEventListener listener) {
    // The given listener is stored and also wrapped into the injector's listener. Page-originated
    // events therefore pass through the scroll and slop handling below before reaching it.
    this.userEventListener = listener;
    
    javaScriptInjector.userEventListener = new UserEventListener() {
      @Override
      public void onUserEvent(BookContentMotionEvent bcme) {
        // The first event after a scroll only marks the scroll as finished.
        if (scrollState != PageView.ScrollState.SCROLL_FINISHED) {
          scrollState = PageView.ScrollState.SCROLL_FINISHED;
          return;
        }
        
        int slop = webView.getNavSlop();
        MotionEvent motionEvent = bcme.motionEvent;
        // Only NORMAL events with a MotionEvent are shifted by the nav slop and floored. For
        // example, an x of 16.7 with slop 8 becomes 24.
        if (bcme.type == BookContentMotionEvent.EventType.NORMAL && motionEvent != null) {
          float x = (float) Math.floor(motionEvent.getX() + (float) slop);
          float y = (float) Math.floor(motionEvent.getY() + (float) slop);
          bcme.motionEvent.setLocation((int)x, (int)y);
        }
        // Reads the fields at event time, so the most recently set listeners receive the event.
        // HIGHLIGHT events are also reported to the highlight gesture listener with their URL.
        userEventListener.onUserEvent(bcme);
        if (bcme.type == BookContentMotionEvent.EventType.HIGHLIGHT) {
          highlightGestureListener.onHighlightTapped(bcme.url);
        }
      }
    };
  }

  @Override
  public void setContentMessageListener(ContentMessage.ContentMessageListener listener) {
    javaScriptInjector.contentMessageListener = listener;
  }

  @Override
  public void postContentMessage(final ContentMessage contentMessage) {
    javaScriptInjector.postContentMessage(contentMessage);
  }

  @Override
  public void restoreScrollState(PageView.ScrollState scrollState) {
    // Any state other than SCROLL_FINISHED makes the wrapped listener swallow the next user event
    // and mark the scroll finished.
    this.scrollState = scrollState;
  }

  @Override
  public void setVerticalWriting(boolean verticalWriting) {
    // The writing-mode flag is passed straight to the injector as its touch-event setting.
    javaScriptInjector.setTouchEventsEnabled(verticalWriting);
  }

  @Override
  public void setExternalMediaPlayerListener(ExternalMediaPlayerListener externalMediaPlayerListener) {
    javaScriptInjector.externalMediaPlayerListener = externalMediaPlayerListener;
  }

  @Override
  public void setPageIndex(int currentIndex) {
    // The ended notification is posted only when an external player listener is set, and it
    // carries the given index.
    if (javaScriptInjector.externalMediaPlayerListener != null) {
      javaScriptInjector.evaluateScript(
          String.format(Locale.US, "_ACS.Player.postMediaEnded(%d)", Integer.valueOf(currentIndex)));
    }
  }
  
  /**
   * Callback to handle messages sent to {@link WebViewController#renderingHandler}
   */
  final class RenderingCallback implements Handler.Callback {
    /**
     * Set when the content load starts and subtracted in MSG_FINALIZE to log how long the load
     * took.
     */
    private long renderStartTime;

    /** Properties of the last fetched HTML elements. */
    private HTMLElementProperties lastElementProperties;
    
    @Override
    public boolean handleMessage(Message msg) {
      // After shutdown every message is ignored and reported as unhandled. This stops the load
      // chain wherever it was.
      if(shutDown) {
        return false;
      }
      if(StaticConfig.logWarn) {
        Log.verboseFormat("RenderingCallback: msg=%s, url=%s", msg, parameter.url);
      }
      
      // The load chain is MSG_LOAD_BLANK, then MSG_SETUP_AND_LOAD, MSG_LOAD_CONTENT, MSG_FINALIZE,
      // MSG_MANUALLY_PAGINATE and MSG_SET_LISTENERS. MSG_SEND_PENDING and MSG_GET_ELEMENT_INFO are
      // helpers along the way.
      switch (msg.what) {
        case MSG_LOAD_BLANK:
          // Install the clients and load 'about:blank' first; the content is loaded once it
          // has finished.
          webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              new StringBuilder("onReceivedError : errorCode: ").append(errorCode)
                  .append(", description: ").append(description)
                  .append(", failingUrl: ").append(failingUrl);
              Log.error();
            }

            @Override
            public void onReceivedLoadError(WebView view, String description, String failingUrl) {
              Log.verboseFormat("onReceivedLoadError %s for %s", description, failingUrl);
              // Created on the first failure. getUnavailableResources reports an empty set while
              // this is still null.
              if (failedUrls == null) {
                failedUrls = new HashSet<String>();
              }
              failedUrls.add(failingUrl);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
              if (StaticConfig.logWarn) {
                Log.verboseFormat("onPageFinished %s for %s", url, parameter.url);
              }
              // The stage field gates which onPageFinished calls advance the load chain. Once
              // stage is 2, further finishes are ignored.
              switch (stage) {
                case 0:
                  // on stage 0, we should have only received about:blank...
                  if (url.contentEquals("about:blank")) {
                    stage = 1; // blank page loaded; now head to actual pages.
                    renderingHandler.sendEmptyMessage(MSG_SETUP_AND_LOAD);
                  }
                  break;
                case 1:
                  // on stage 1, we should receive about:blank (retransmission) or the target
                  // url...
                  if (!url.contentEquals("about:blank") || parameter.url.contentEquals("about:blank")) {
                    stage = 2;
                    renderingHandler.sendEmptyMessage(MSG_FINALIZE);
                  }
                  break;
                default:
                  break;
              }
            }

            // Returning true keeps the WebView on the current document for every navigation
            // request.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newcontent) {
              // Block any 'jump' (by link or history) to another page.
              return true;
            }
          });
          webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message,
                                     final JsResult result) {
              // 14 is the length of "-acs-callback:". For example,
              // "-acs-callback:link-tapped:ch2.html" gives the name "link-tapped" and the argument
              // "ch2.html". Only the first colon splits the two, so the argument may itself
              // contain colons.
              if (message != null && message.startsWith("-acs-callback:")) {
                if (!shutDown) {
                  JavaScriptInjector injector = javaScriptInjector;
                  String callback = message.substring(14);
                  Log.debugFormat("JavaScript callback: %s", callback);
                  // The callback has the form "<name>:<argument>".
                  int separator = callback.indexOf(':');
                  if (separator >= 0) {
                    String name = callback.substring(0, separator);
                    String argument = callback.substring(separator + 1);
                    // The argument is passed on as the event's URL, and the event carries no
                    // MotionEvent.
                    if (name.contentEquals("highlight-tapped")) {
                      if (injector.userEventListener != null) {
                        injector.userEventListener.onUserEvent(new BookContentMotionEvent(
                            BookContentMotionEvent.EventType.HIGHLIGHT, argument, null));
                      }
                    } else if (name.contentEquals("link-tapped")) {
                      // Links with an empty or null argument are dropped.
                      if (injector.userEventListener != null
                          && !(argument == null || argument.length() == 0)) {
                        injector.userEventListener.onUserEvent(new BookContentMotionEvent(
                            BookContentMotionEvent.EventType.LINK, argument, null));
                      }
                    } else if (name.contentEquals("body-tapped")) {
                      // The argument is JSON with x, y, downTime, eventTime and optionally
                      // elementName. An elementName of LINK, HIGHLIGHT or CANVAS selects that
                      // event type, any other name becomes CONSUMED_EVENT, and an absent name
                      // keeps NORMAL.
                      BookContentMotionEvent.EventType type = BookContentMotionEvent.EventType.NORMAL;
                      if (injector.userEventListener != null) {
                        int x = 0;
                        int y = 0;
                        long downTime = 0L;
                        long eventTime = 0L;
                        try {
                          JSONObject tap = new JSONObject(argument);
                          x = tap.getInt("x");
                          y = tap.getInt("y");
                          downTime = tap.getLong("downTime");
                          eventTime = tap.getLong("eventTime");
                          if (tap.has("elementName")) {
                            String elementName = tap.getString("elementName");
                            type = !elementName.equals("LINK") && !elementName.equals("HIGHLIGHT")
                                && !elementName.equals("CANVAS")
                                ? BookContentMotionEvent.EventType.CONSUMED_EVENT
                                : BookContentMotionEvent.EventType.valueOf(elementName.toUpperCase(Locale.US));
                          }
                          // Presses longer than a tap are not reported.
                          if (eventTime - downTime >= (int) (ViewConfiguration.getTapTimeout() * 1.5)) {
                            result.confirm();
                            return true;
                          }
                        } catch (JSONException e) {
                          e.printStackTrace();
                        }
                        // Convert the wall-clock times to uptime.
                        long timeOffset = System.currentTimeMillis() - SystemClock.uptimeMillis();
                        MotionEvent event = MotionEvent.obtain(downTime - timeOffset,
                            eventTime - timeOffset, MotionEvent.ACTION_UP, x, y, 0);
                        injector.userEventListener.onUserEvent(new BookContentMotionEvent(type, null, event));
                        // The event is recycled as soon as the listener returns, so the listener
                        // must not keep it.
                        event.recycle();
                      }
                    } else if (name.contentEquals("acsmessage")) {
                      // The argument text is wrapped as a ContentMessage and delivered only if a
                      // content message listener is set.
                      ContentMessage contentMessage = new ContentMessage(argument);
                      if (injector.contentMessageListener != null) {
                        injector.contentMessageListener.onMessage(contentMessage);
                      }
                    } else if (name.contentEquals("externalplayer")
                        && injector.externalMediaPlayerListener != null) {
                      try {
                        JSONObject command = new JSONObject(argument);
                        String commandType = command.getString("type");
                        int playId = command.getInt("playID");
                        if (commandType.contentEquals("play")) {
                          String source = command.getString("arg");
                          injector.externalMediaPlayerListener.onPlayerReady(playId, Uri.parse(source));
                        } else if (commandType.contentEquals("pause")) {
                          String source = command.getString("arg");
                          injector.externalMediaPlayerListener.onPlayerError(playId, Uri.parse(source));
                        } else if (commandType.contentEquals("setCurrentTime")) {
                          int currentTime = command.getInt("arg");
                          injector.externalMediaPlayerListener.onPositionChanged(playId, currentTime);
                        }
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
                // Every alert with the callback prefix is confirmed and consumed, even after
                // shutdown or when malformed. Only other alerts reach the default handling.
                result.confirm();
                return true;
              }
              return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onSelectionStart(WebView view) {
              Log.verboseFormat("onSelectionStart for %s", parameter.url);
            }

            @Override
            public void onSelectionMove(WebView view) {
              Log.verboseFormat("onSelectionMove for %s", parameter.url);
              // Each handle move reports the current handle positions and the last known
              // selectedText.
              notifySelectionChanged();
            }

            @Override
            public void onSelectionDone(WebView view) {
              Log.verboseFormat("onSelectionDone for %s", parameter.url);
              // When selection ends, the text is fetched and reported as a link selection. A null
              // result is reported as "".
              if (selectionListener == null || shutDown) {
                return;
              }
              Futures.addCallback(fetchSelectedText(), new SuccessCallback<String>() {
                @Override public void onSuccess(String result) {
                  String text = result != null ? result : "";
                  if (selectionListener != null) {
                    selectionListener.onLinkSelected(text);
                  }
                }
              }, LooperExecutor.current());
            }
            
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
              // The shown view and its callback are wrapped for the custom view listener. Without
              // a listener, the request is not handled here.
              CustomViewListener.CustomViewContainer container =
                  new CustomViewListener.CustomViewContainer(view, callback);
              if (customViewListener != null) {
                customViewListener.onCustomViewShown(container);
              }
            }

            @Override
            public void onHideCustomView() {
              if (customViewListener != null) {
                customViewListener.onCustomViewHidden();
              }
            }
            
            @Override
            public Bitmap getDefaultVideoPoster() {
              // The poster bitmap and loading view come from the video setting callback when one
              // is set. Otherwise null is returned.
              if (videoSettingCallback != null) {
                return videoSettingCallback.getVideoBitmap();
              }
              return null;
            }

            @Override
            public View getVideoLoadingProgressView() {
              if (videoSettingCallback != null) {
                return videoSettingCallback.getVideoView();
              }
              return null;
            }
          });
          
          // The stage is reset before loading, so the blank page's onPageFinished moves it to 1
          // and posts MSG_SETUP_AND_LOAD.
          stage = 0;
          webView.loadUrl("about:blank");
          return true;
        case MSG_SETUP_AND_LOAD:
          configureAndLoad();
          return true;
        case MSG_LOAD_CONTENT:
          // The scramble key and listener are set before loadUrl so that they apply to the content
          // load.
          renderStartTime = System.currentTimeMillis();
          webView.setJpegScrambleKey(scrambleKey);
          webView.setFileScrambleListener(fileScrambleListener);
          webView.loadUrl(parameter.url);
          return true;
        case MSG_FINALIZE:
          {
            if(StaticConfig.logWarn) {
              long dt = System.currentTimeMillis() - renderStartTime;
              new StringBuilder("onPageFinished in ").append(dt).append("ms: url=")
                  .append(parameter.url);
              Log.error();
            }
            // The injector answers with this message, so the element info returns as
            // MSG_GET_ELEMENT_INFO on this same callback.
            Message finalized = renderingHandler.obtainMessage(MSG_GET_ELEMENT_INFO);

            javaScriptInjector.getElementInfo(finalized);

            // Keep a single replaced image from overflowing the page.
            MessageFuture<String> overflowFuture = new MessageFuture<String>();
            // When the page has exactly one image: if that image is absolutely positioned, its max
            // size is lifted. Otherwise, if it sits alone in the given nesting with 100% max
            // sizes, the html element's class is switched from hltr to vrtl and the image is
            // top-aligned.
            javaScriptInjector.javaScriptRunner.executeAndNotify("(function() {var imgs = document.getElementsByTagName('img');if (imgs.length !== 1) return;if (getComputedStyle(imgs[0]).position === 'absolute') {imgs[0].style.maxWidth = 'none';imgs[0].style.maxHeight = 'none';return;}var img = document.querySelector('html.hltr > body.vrtl > div:only-child > div:only-child > p:only-child > img:only-child');if (img !== null) {var style = getComputedStyle(img);if (style.maxWidth !== '100%' || style.maxHeight !== '100%') return;var htmlcls = document.body.parentElement.classList;htmlcls.remove('hltr');htmlcls.add('vrtl');img.style.verticalAlign = 'top';}})();",
                overflowFuture.handler.obtainMessage());

            // Hand media playback to the external player if enabled.
            if (externalPlayerEnabled) {
                javaScriptInjector.modifyMediaPlayerForExternal();
            }

            // With one block, pagination is checked after the WebView's pending internal messages
            // have been processed.
            sendAfterPendingMessages(renderingHandler.obtainMessage(MSG_MANUALLY_PAGINATE), 1);
          }
          return true;
        case MSG_SEND_PENDING:
          // Unwraps a deferred message, with its remaining block count carried in arg1.
          sendAfterPendingMessages((Message) msg.obj, msg.arg1);
          return true;
        case MSG_MANUALLY_PAGINATE:
          // Fixed-layout pages are checked against the direction the loaded document reports. On a
          // mismatch the type is corrected, stage is set to 1 and the content is reloaded, so its
          // onPageFinished leads back to MSG_FINALIZE and this check.
          if (paginationType != PaginationType.NONE) {
            PaginationType correctType =
                PaginationType.fromFlags(true, webView.isHorizontalDocument());
            if (paginationType != correctType) {
              Log.verboseFormat("re-rendering with correct pagination %s: %s", correctType, parameter.url);
              paginationType = correctType;
              stage = 1;
              configureAndLoad();
              return true;
            }
          }
          sendAfterPendingMessages(renderingHandler.obtainMessage(MSG_SET_LISTENERS), 1);
          return true;
        case MSG_SET_LISTENERS:
          // Each new picture from the WebView notifies every content-changed listener.
          webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
              if (contentChangedListeners != null) {
                for (ContentChangedListener listener : contentChangedListeners) {
                  listener.onContentChanged();
                }
              }
            }
          });
          webView.setSelectionHandlesCallback(new WebView.SelectionHandlesCallback() {
            @Override public boolean onHitTestSelectionStart(float x, float y) {
              Log.verboseFormat("onHitTestSelectionStart (%f, %f)", x, y);
              // The hit tests read pendingSelectionEvent, which handleSelectionEvent sets only
              // while it dispatches a selection touch.
              return pendingSelectionEvent.handleStart;
            }
            @Override public boolean onHitTestSelectionEnd(float x, float y) {
              Log.verboseFormat("onHitTestSelectionEnd (%f, %f)", x, y);
              return pendingSelectionEvent.handleEnd;
            }
            @Override public void onHandlePositionChanged(Rect startHandlePosition,
                Rect endHandlePosition) {
              Log.verboseFormat("onHandlePositionChanged start=%s end=%s",
                  startHandlePosition, endHandlePosition);
            }
          });
          
          // Store the document's properties that we've gathered for later use.
          finishRendering(new RenderingSummary(webView.isHorizontalDocument(),
              paginationType,
              webView.getContentBackgroundColor(),
              webView.getDocumentRect(),
              webView.getViewportData()));
          return true;
        case MSG_GET_ELEMENT_INFO:
          // Only a properties object is stored. A null obj, as sent when a script is cancelled at
          // shutdown, is ignored.
          if (msg.obj instanceof HTMLElementProperties) {
            HTMLElementProperties properties = (HTMLElementProperties)msg.obj;
            if (properties != null) {
              WebViewController.this.htmlElementProperties = properties;
              this.lastElementProperties = htmlElementProperties;
            }
          }
          return true;
      }
      // Unknown message codes are reported as unhandled.
      return false;
    }

    /**
     * Convenience method for applying the current rendering parameters and loading actual
     * page content.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureAndLoad() {
      // Converts the requested size to pixels with the display density. For example, 360 × 2.0
      // gives a width of 720.
      Context context = webView.getContext();
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      float density = metrics.density;
      // The size of this WebView.
      int width = Math.round(parameter.width * density);
      int height = Math.round(parameter.height * density);

      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);

      int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
      int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
      // The WebView is measured and laid out at exactly that size before the load, so the content
      // lays out against the page size.
      webView.measure(widthSpec, heightSpec);
      webView.layout(0, 0, width, height);

      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);

      // Disable views that restrict the pagination/rendering process.
      settings.setUseWideViewPort(false);
      settings.setUseFixedViewport(true);
      settings.setSupportMultipleWindows(false);

      settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
      
      // Load images now.
      settings.setLoadsImagesAutomatically(true);
      settings.setBlockNetworkImage(false);

      settings.setSupportZoom(false);
      settings.setBuiltInZoomControls(false);

      // Page sizes use the unscaled parameter values. RIGHT_TO_LEFT swaps width and height, while
      // NONE uses 0 for both.
      switch (paginationType) {
        case NONE:
          settings.setPageWidth(0);
          settings.setPageHeight(0);
          break;
        case TOP_TO_BOTTOM:
          settings.setPageWidth(parameter.width);
          settings.setPageHeight(parameter.height);
          break;
        case RIGHT_TO_LEFT:
          settings.setPageWidth(parameter.height);
          settings.setPageHeight(parameter.width);
          break;
        default:
          break;
      }

      settings.setTextZoom(parameter.spacing);

      // AUTHOR leaves the initial font family unforced. SERIF and SANS_SERIF force their generic
      // family.
      switch (parameter.fontFace) {
      case AUTHOR:
        settings.setStandardFontFamily(parameter.language);
        settings.setForceInitialFontFamily(false);
        break;
      case SERIF:
        settings.setStandardFontFamily("serif");
        settings.setForceInitialFontFamily(true);
        break;
      case SANS_SERIF:
        settings.setStandardFontFamily("sans-serif");
        settings.setForceInitialFontFamily(true);
        break;
      default:
        break;
      }
      
      settings.setShouldTrackVisitedLinks(false);

      settings.setUserStyleSheetLocation(parameter.styleSheet);

      // After the settings are applied, MSG_LOAD_CONTENT is posted and the content load starts.
      webView.setEnableSlop(false);

      // Immediately go to post-setup page loading process. 
      renderingHandler.sendEmptyMessage(MSG_LOAD_CONTENT);
    }

    /**
     * Sends a message after all pending internal WebView messages have been processed, and
     * (optionally) redelivers back to self if block release count has not yet been met.
     * @param msg Message to send.
     * @param blocks Number of message block iterations to wait for before sending {@code msg}.
     */
    final void sendAfterPendingMessages(Message msg, int blocks) {
      // Each extra block wraps msg in MSG_SEND_PENDING with one fewer block, and each wrapper
      // unwraps once on arrival. For example, 3 blocks means wrap with arg1 2, then wrap with arg1
      // 1, then send msg, so msg is delayed by three drains. A count of 1 or less sends directly.
      Message send = msg;
      if (blocks - 1 > 0) {
        send = renderingHandler.obtainMessage(MSG_SEND_PENDING, blocks - 1, 0, msg);
      }
      webView.sendAfterPendingInternalMessages(send);
    }
  }
}
