/*
 * Tests SnsConnectionActivity, which loads a link URL in its web view and closes according to the
 * pages reported as finished. The first test gets the Twitter link from the backend replacement
 * and fetches that page itself over TLS with the backend's TLS context. It reports the page's
 * first href as finished through the web view's client, then checks the result code and the
 * member's auth_status. The second test checks that an http URL is closed without loading, and
 * that finishing on auth/cancel closes with RESULT_CANCELED.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Linking an SNS account on the link page that the server hands (its https page); the test
 * stands in for the web view's engine, which loads the page and reports the pages finished. The
 * JDK's own TLS serves it (Conscrypt's EC curves break the JDK's TLS classes).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SnsConnectionActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private static SnsConnectionActivity open(String url) {
        // setup runs the activity through resume, so a screen that refuses its URL is already
        // finishing when it is returned.
        return Robolectric.buildActivity(SnsConnectionActivity.class,
                SnsConnectionActivity.createIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
    }

    private static WebView web(SnsConnectionActivity screen) {
        return screen.findViewById(R.id.webview);
    }

    private static void finished(SnsConnectionActivity screen, String url) {
        // The test calls the screen's own client with the URL a page would reach, standing where
        // the engine would call it.
        WebViewClient client = shadowOf(web(screen)).getWebViewClient();
        client.onPageFinished(web(screen), url);
    }

    @Test
    public void theLinkPageLinksTheAccountAndClosesWithOk() throws Exception {
        String token = Screens.signIn();
        String link = Screens.call("api/auth/twitter", null, token).getAsJsonObject("result").get("redirect_url").getAsString();
        SnsConnectionActivity screen = open(link);
        assertEquals(link, shadowOf(web(screen)).getLastLoadedUrl());

        HttpsURLConnection page = (HttpsURLConnection) new URL(link).openConnection();
        // This connection uses the backend's TLS context rather than the JVM default.
        page.setSSLSocketFactory(Backend.shared().tlsContext().getSocketFactory());
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href in the page is taken as the next page; if there is none, the assertion
        // below fails.
        Matcher next = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(next.find());
        finished(screen, next.group(1));

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // auth_status 1, read back from api/auth/twitter, shows the link is stored for the member.
        assertEquals(1, Screens.call("api/auth/twitter", null, token).getAsJsonObject("result").get("auth_status").getAsInt());
    }

    @Test
    public void aPlainHttpPageIsRefusedAndCancelClosesWithoutOk() {
        // The plain-http listener's URL for the same path is refused: nothing is loaded and the
        // screen finishes at once.
        SnsConnectionActivity refused = open(Backend.shared().url() + "auth/twitter?key=x");
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(web(refused)).getLastLoadedUrl());

        SnsConnectionActivity cancelled = open(Backend.shared().tlsUrl() + "auth/twitter?key=x");
        // auth/cancel on the TLS URL is reported as finished directly, which closes the screen
        // without RESULT_OK.
        finished(cancelled, Backend.shared().tlsUrl() + "auth/cancel");
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
