/*
 * Opens an indies series detail the way the indies viewer hands it to the running main activity:
 * onNewIntent with an indies product intent for ip1. It then checks the episode list and taps its
 * subscribe button. The subscription is confirmed at the backend by polling the product detail API
 * with the signed-in user's token until is_subscription is true.
 */
package jp.quatenex.linemanga.android.fragment;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;

import static org.junit.Assert.assertEquals;

/** An indies series' detail, opened as the indies viewer's end guide opens it, lists its episodes and subscribes. */
@RunWith(RobolectricTestRunner.class)
public class IndiesProductDetailFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void showsTheSeriesAndSubscribes() throws Exception {
        String token = Screens.signIn();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(LineMangaMainActivity.createBaseIntent(RuntimeEnvironment.getApplication()));
        // the started app's indies viewer (end guide, related series) sends this to the main screen
        main.onNewIntent(LineMangaMainActivity.createIndiesProductIntent(RuntimeEnvironment.getApplication(), "ip1"));
        // A one-element array lets the lambda keep the list it found, since a lambda cannot assign
        // a local variable.
        ListView[] list = new ListView[1];
        // At least three rows must be in the adapter before the title is read and the button is
        // tapped.
        Screens.waitFor(() -> (list[0] = main.findViewById(R.id.chapter_list)) != null && list[0].getAdapter() != null
                && list[0].getAdapter().getCount() >= 3);
        ListView episodes = list[0];
        assertEquals("Paper Cranes", ((TextView) episodes.findViewById(R.id.title)).getText().toString());
        Screens.tap(episodes.findViewById(R.id.btn_detail_second));
        Screens.waitFor(() -> subscribed(token));
    }

    /**
     * Reads is_subscription for ip1 fresh from the backend on each poll, wrapping an IOException
     * as unchecked for use inside waitFor.
     */
    private static boolean subscribed(String token) {
        try {
            return Screens.call("api/indies/product/detail?id=ip1", null, token).getAsJsonObject("result")
                    .getAsJsonObject("product").get("is_subscription").getAsBoolean();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
