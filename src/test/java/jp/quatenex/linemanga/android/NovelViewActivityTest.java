package jp.quatenex.linemanga.android;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An episode of a private-brand novel serial (Moth and Candle), opened by its deep link, one HTML page at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class NovelViewActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private static String pageShown(NovelViewActivity viewer) {
        return shadowOf(viewer.webView.mWebView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void turnsTheHtmlPagesOfAnEpisode() throws Exception {
        Screens.signIn();
        NovelViewActivity viewer = OriginalPeriodicViewActivityTest.openViewer("e801", NovelViewActivity.class);
        Screens.waitFor(() -> viewer.webView != null && shadowOf(viewer.webView.mWebView).getLastLoadDataWithBaseURL() != null);
        assertTrue(pageShown(viewer), pageShown(viewer).contains("Wick - 1"));

        // pulled up past the bottom of the page
        viewer.scrollListener.onReachedBottom();
        assertTrue(pageShown(viewer), pageShown(viewer).contains("Wick - 2"));
    }
}
