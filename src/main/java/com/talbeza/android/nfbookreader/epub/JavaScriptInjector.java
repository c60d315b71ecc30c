package com.talbeza.android.nfbookreader.epub;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Message;

import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.concurrent.MessageFuture;
import com.talbeza.android.nfbookreader.rendering.HighlightChangeListener;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.google.common.base.Function;
import com.google.common.io.CharStreams;
import com.google.common.io.InputSupplier;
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
   * Runs a script in the page. The callback may be null when no result is needed.
   */
  public interface JavaScriptRunner {
    void execute(String script, Message callback);
    void executeAndNotify(String script, Message callback);
  }

  private final AssetManager assetManager;
  final JavaScriptRunner javaScriptRunner;

  /**
   * Set on the first injectScripts call. Later calls return this same future, so scripts are
   * injected once per injector.
   */
  private ListenableFuture<?> injectionFuture = null;

  HighlightChangeListener highlightChangeListener = null;
  UserEventListener userEventListener = null;
  ContentMessage.ContentMessageListener contentMessageListener = null;
  ExternalMediaPlayerListener externalMediaPlayerListener = null;
  public JavaScriptInjector(AssetManager assetManager, JavaScriptRunner javaScriptRunner) {
    this.assetManager = assetManager;
    this.javaScriptRunner = javaScriptRunner;
  }

  /**
   * The returned future completes when bookmark.js reports back, not after the last script.
   */
  public final ListenableFuture<?> injectScripts() {
    if (injectionFuture != null) {
      return injectionFuture;
    }

    MessageFuture<String> selectionScriptExecutionFuture = new MessageFuture<>();
    // This must be assigned before evaluateScript below runs. Otherwise its injectScripts call
    // would inject the scripts again.
    injectionFuture = selectionScriptExecutionFuture;

    javaScriptRunner.execute(readAsset("acs.js"), null);
    javaScriptRunner.execute(readAsset("external.js"), null);
    javaScriptRunner.execute(readAsset("epub_cfi.js"), null);
    javaScriptRunner.execute(readAsset("acs_epub_cfi.js"), null);
    javaScriptRunner.execute(readAsset("selection.js"), null);
    // bookmark.jsの実行完了でinjectionFutureが完了する
    javaScriptRunner.execute(readAsset("bookmark.js"), selectionScriptExecutionFuture.handler.obtainMessage());

    javaScriptRunner.execute(readAsset("acs_message.js"), null);

    javaScriptRunner.execute(readAsset("player.js"), null);

    // Queued until injectionFuture completes, so it runs after bookmark.js has reported.
    evaluateScript("_ACS.postReady()");

    return injectionFuture;
  }

  /**
   * Reads the asset from the nfbr/ folder as UTF-8. A missing or unreadable asset becomes a
   * RuntimeException.
   */
  private String readAsset(final String name) {
    try {
      return CharStreams.toString(new InputSupplier<Reader>() {
        @Override
        public Reader getInput() throws IOException {
          InputStream in = assetManager.open("nfbr/" + name);
          return new InputStreamReader(in, "UTF-8");
        }
      });
    } catch (IOException e) {
      throw new RuntimeException("unexpected", e);
    }
  }

  /**
   * Waits for injection, then runs the script. The future completes with the script result on the
   * current looper.
   */
  final ListenableFuture<String> evaluateScript(final String script) {
    return Futures.transform(injectScripts(), new AsyncFunction<Object, String>() {
      @Override
      public ListenableFuture<String> apply(Object unused) {
        MessageFuture<String> scriptExecutionFuture = new MessageFuture<>();
        javaScriptRunner.execute(script, scriptExecutionFuture.handler.obtainMessage());
        return scriptExecutionFuture;
      }
    }, LooperExecutor.current());
  }

  public final void setTouchEventsEnabled(boolean enabled) {
    evaluateScript("_ACS.Selection.setUpTouchEventListeners({enabled:" + enabled + "})");
  }

  public final ListenableFuture<Rect> getRectForCfi(String cfi) {
    // JSONObject quotes the CFI as a JSON literal so it can be pasted into the script call.
    JSONObject arg = new JSONObject();
    try {
      arg.put("epubcfi", cfi);
    } catch (JSONException e) {
      // 起こりえない
      throw new RuntimeException(e);
    }

    // Locale.US keeps the formatting independent of the device locale.
    String script = String.format(Locale.US, "_ACS.Selection.getPositionFromCFI(%s)", arg);
    return Futures.transform(evaluateScript(script),
        new Function<String, android.graphics.Rect>() {
          @Override
          public android.graphics.Rect apply(String rectJSON) {
            // A null result, invalid JSON or a missing integer field all yield null instead of
            // throwing.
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


}
