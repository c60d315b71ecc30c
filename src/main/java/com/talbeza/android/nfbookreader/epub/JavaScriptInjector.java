/*
 * Loads bundled JavaScript from the nfbr asset folder and runs it once through a JavaScriptRunner,
 * keeping the resulting injection future. Every later command goes through evaluateScript, which
 * waits for that future before running its script and completes when the runner replies through a
 * Message. Query methods parse the returned JSON string into a Rect, a Point, bookmark data or
 * element properties. Command methods pass their results to numbered callbacks that notify the
 * listener fields or log.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;

import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.concurrent.MessageFuture;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;
import com.talbeza.android.nfbookreader.rendering.HighlightChangeListener;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.base.Function;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScriptRunnerを通して各種scriptを注入するためのクラス。
 */
class JavaScriptInjector {
  /**
   * The callback Message may be null, as injectScripts passes for scripts whose completion is not
   * awaited.
   */
  public interface JavaScriptRunner {
    void execute(String script, Message callback);
    void executeAndNotify(String script, Message callback);
  }

  private final AssetManager assetManager;
  final JavaScriptRunner javaScriptRunner;

  /**
   * Null until the first injectScripts call; afterwards that same future is returned to every
   * caller.
   */
  private ListenableFuture<?> injectionFuture = null;

  /**
   * The listener fields are read by the success callbacks. A null listener means the event is
   * dropped.
   */
  HighlightChangeListener highlightChangeListener = null;
  UserEventListener userEventListener = null;
  ContentMessage.ContentMessageListener contentMessageListener = null;
  ExternalMediaPlayerListener externalMediaPlayerListener = null;
  public JavaScriptInjector(AssetManager assetManager, JavaScriptRunner javaScriptRunner) {
    this.assetManager = assetManager;
    this.javaScriptRunner = javaScriptRunner;
  }

  public final ListenableFuture<?> injectScripts() {
    if (injectionFuture != null) {
      return injectionFuture;
    }

    MessageFuture<String> selectionScriptExecutionFuture = new MessageFuture<>();
    // The future is stored before any script runs. The evaluateScript call below re-enters
    // injectScripts and must get this cached future instead of starting injection again.
    injectionFuture = selectionScriptExecutionFuture;

    javaScriptRunner.execute(readAsset("acs.js"), null);
    javaScriptRunner.execute(readAsset("external.js"), null);
    javaScriptRunner.execute(readAsset("epub_cfi.js"), null);
    javaScriptRunner.execute(readAsset("acs_epub_cfi.js"), null);
    javaScriptRunner.execute(readAsset("selection.js"), null);
    // bookmark.jsの実行完了でinjectionFutureが完了する
    javaScriptRunner.execute(readAsset("bookmark.js"), selectionScriptExecutionFuture.handler.obtainMessage());

    // Scripts run after bookmark.js are not covered by the injection future.
    javaScriptRunner.execute(readAsset("acs_message.js"), null);

    javaScriptRunner.execute(readAsset("player.js"), null);

    // Queued behind the injection future, so postReady is sent only after bookmark.js reports
    // completion.
    evaluateScript("_ACS.postReady()");

    return injectionFuture;
  }

  /**
   * Reads the whole asset as UTF-8 text, closing the reader and then the stream. A missing or
   * unreadable asset surfaces as an unchecked RuntimeException.
   */
  private String readAsset(final String name) {
    try {
      InputStream in = assetManager.open("nfbr/" + name);
      try {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
          return CharStreams.toString(reader);
        } finally {
          reader.close();
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException("unexpected", e);
    }
  }

  /**
   * Chains the script after injection using the executor from LooperExecutor.current() at call
   * time. If injection fails, the failure propagates and the script is not run.
   */
  final ListenableFuture<String> evaluateScript(final String script) {
    return Futures.transformAsync(injectScripts(), new AsyncFunction<Object, String>() {
      @Override
      public ListenableFuture<String> apply(Object unused) {
        MessageFuture<String> scriptExecutionFuture = new MessageFuture<>();
        javaScriptRunner.execute(script, scriptExecutionFuture.handler.obtainMessage());
        return scriptExecutionFuture;
      }
    }, LooperExecutor.current());
  }

  public final void setTouchEventsEnabled(boolean enabled) {
    // The boolean is concatenated as the literal true or false.
    evaluateScript("_ACS.Selection.setUpTouchEventListeners({enabled:" + enabled + "})");
  }

  public final ListenableFuture<Rect> getRectForCfi(String cfi) {
    JSONObject arg = new JSONObject();
    try {
      arg.put("epubcfi", cfi);
    } catch (JSONException e) {
      // 起こりえない
      throw new RuntimeException(e);
    }

    // Serializing the argument through JSONObject turns the CFI into a quoted, escaped JavaScript
    // object literal.
    String script = String.format(Locale.US, "_ACS.Selection.getPositionFromCFI(%s)", arg);
    return Futures.transform(evaluateScript(script),
        new Function<String, android.graphics.Rect>() {
          @Override
          public android.graphics.Rect apply(String rectJSON) {
            // A null or malformed result yields a null Rect. For example,
            // {"left":10,"top":20,"right":110,"bottom":60} becomes Rect(10, 20, 110, 60).
            if (rectJSON == null) {
              return null;
            }
            try {
              JSONObject rect = new JSONObject(rectJSON);
              return new Rect(rect.getInt("left"),
                  rect.getInt("top"),
                  rect.getInt("right"),
                  rect.getInt("bottom"));
            } catch (JSONException notJSON) {
              return null;
            }
          }
        }, LooperExecutor.current());
  }

  /** Bookmark (node index and offset) of the first text in the rectangle of the page. */
  final ListenableFuture<WebView.BookmarkData> getBookmarkData(Rect rect, boolean horizontal) {
    // Locale.US keeps the digits ASCII on any device. For example, Rect(0,0,720,1280) with true
    // gives getBookmarkData(0,0,720,1280,true).
    String script = String.format(Locale.US, "_ACS.Bookmark.getBookmarkData(%d,%d,%d,%d,%b)",
        rect.left, rect.top, rect.right, rect.bottom, horizontal);
    return Futures.transform(evaluateScript(script), new JavaScriptInjector$6(this), LooperExecutor.current());
  }

  /** Position in the document of the text at the node index and offset. */
  final ListenableFuture<Point> getPageOffset(int nodeIndex, int offset) {
    String script = String.format(Locale.US, "_ACS.Bookmark.getPageOffset(%d,%d)", nodeIndex, offset);
    return Futures.transform(evaluateScript(script), new JavaScriptInjector$7(this), LooperExecutor.current());
  }

  final void clearSelection() {
    evaluateScript("_ACS.Selection.clearSelection()");
  }

  /** Turns the current selection into a highlight; its id is reported as added. */
  final void createAnnotationFromSelection(String uuid, int color, String cfi) {
    JSONObject arg = new JSONObject();
    try {
      arg.put("id", uuid);
      arg.put("color", color);
      arg.put("epubcfi", cfi);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // Fire-and-forget: the caller gets no future, and the id is delivered only through
    // highlightChangeListener.
    Futures.addCallback(evaluateScript(String.format(Locale.US, "_ACS.Selection.createHighlight(%s)", arg)),
        new JavaScriptInjector$3(this), LooperExecutor.current());
  }

  final void addExtraHighlights(ExtraHighlight highlight) {
    JSONObject arg = new JSONObject();
    try {
      arg.put("text", highlight.text);
      arg.put("annotation", highlight.annotation);
      arg.put("color", highlight.color);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    Futures.addCallback(evaluateScript(String.format(Locale.US, "_ACS.Selection.addExtraHighlight(%s)", arg)),
        new JavaScriptInjector$4(this), LooperExecutor.current());
  }

  final void postContentMessage(ContentMessage message) {
    // JSONObject.quote turns the text into a quoted JavaScript string literal. The script result
    // is only logged.
    Futures.addCallback(evaluateScript(String.format(Locale.US, "_ACS.Message.post(%s)", JSONObject.quote(message.text))),
        new JavaScriptInjector$5(this), LooperExecutor.current());
  }

  /** Replies to the message with the HTMLElementProperties of the page's root element, or null. */
  final void getElementInfo(final Message message) {
    Futures.addCallback(evaluateScript("_ACS.getElementInfo()"), new SuccessCallback<String>() {
      @Override
      public void onSuccess(String json) {
        // The reply defaults to null. Only a JSON description with type svg, in any letter case,
        // replaces it.
        message.obj = null;
        if (json != null) {
          try {
            JSONObject info = new JSONObject(json);
            if (info.optString("type").equalsIgnoreCase("svg")) {
              message.obj = new HTMLElementProperties(HTMLElementProperties.HTMLElementType.SVG,
                  new RectF((float) info.getDouble("left"), (float) info.getDouble("top"),
                      (float) info.getDouble("right"), (float) info.getDouble("bottom")));
            }
          } catch (JSONException e) {
            // not an element description
          }
        }
        // The message is sent whether parsing succeeded or not, so the receiver always gets a
        // reply once the script returns.
        message.sendToTarget();
      }
    }, LooperExecutor.current());
  }

  final void modifyMediaPlayerForExternal() {
    // The script result is only logged.
    Futures.addCallback(evaluateScript("_ACS.Player.modifyForExternal()"),
        new JavaScriptInjector$9(this), LooperExecutor.current());
  }
}
