/*
 * Opens the main screen with the feature link t1 after signing in and waits until it starts
 * WebViewActivity. The page arrives as HTML in the Html extra, which must carry the feature's
 * title and both product names.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feature page (deep link feature) opens as HTML with the feature's title and products. */
@RunWith(RobolectricTestRunner.class)
public class FeatureCallbackTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void opensTheFeaturePage() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://feature/t1"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        Intent[] page = new Intent[1];
        // Each poll takes the next started intent and keeps waiting until one targets
        // WebViewActivity, so intents for other screens are passed over; the array lets the lambda
        // keep the intent it found.
        Screens.waitFor(() -> (page[0] = shadowOf(main).getNextStartedActivity()) != null
                && WebViewActivity.class.getName().equals(page[0].getComponent().getClassName()));
        String html = page[0].getStringExtra("Html");
        // The HTML is the failure message, so a failed check prints the whole page.
        assertTrue(html, html.contains("<title>Staff picks</title>") && html.contains("Steel Sky") && html.contains("Northern Lights"));
    }
}
