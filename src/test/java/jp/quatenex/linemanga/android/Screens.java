package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the screen tests: signs the backend replacement's member U1001 in (as the login screen
 * leaves it: the app token stored) and waits on the app's calls, which answer on the main looper.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Before the Application exists: starts the backend replacement and points the app at it
     * (Retrofit answers on the main looper as on Android: the pom tells it java.vm.name Dalvik).
     */
    public static void startBackend() {
        Backend.shared();
    }

    /** Resets the backend replacement to its data and signs in again; returns the app token. */
    public static String signIn() throws IOException {
        Backend.shared().reset();
        String line = call("line/token", "user=U1001", null).get("access_token").getAsString();
        String token = call("api/login/post", "access_token=" + line + "&device_name=test", null)
                .getAsJsonObject("result").get("line_manga_token").getAsString();
        PrefUtils.getInstance(RuntimeEnvironment.getApplication()).setToken(token);
        return token;
    }

    /** GET (form null) or POST a form to the backend replacement with the app token. */
    public static JsonObject call(String path, String form, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.shared().url() + path).openConnection();
        if (token != null) {
            connection.setRequestProperty("X-LINE-MANGA-TOKEN", token);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Runs the main looper until done holds, for at most 10 seconds; its clock moves on with the
     * wait, so that delayed tasks run.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Taps the view and lets the main looper run, as a device does between taps (ButterKnife's
     * click listeners take one tap at a time until then).
     */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the intent's screen as a device does (a screen that finishes in onCreate is not
     * started) and follows the screens started on the way, until that screen stays.
     */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        String target = intent.getComponent().getClassName();
        while (true) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).create();
            Activity current = controller.get();
            if (!current.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            if (!current.isFinishing() && current.getClass().getName().equals(target)) {
                return current;
            }
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            intent = next[0];
        }
    }

    /** The page that the screen's in-app web view (in webview_container) loaded, or null. */
    public static String loadedUrl(Activity screen) {
        LineMangaWebView web = (LineMangaWebView) ((ViewGroup) screen.findViewById(R.id.webview_container)).getChildAt(0);
        return shadowOf(web.mWebView).getLastLoadedUrl();
    }

    /** The dialog fragment shown under the tag, once it is there. */
    public static Fragment shown(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The shown row of the list whose text view of the given id shows the text, or null. */
    public static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.contentEquals(shown.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
