package jp.quatenex.linemanga.android;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 39: an indies episode, read top to bottom and on into the next one. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class IndiesViewActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void readsAnEpisodeAndGoesOnToTheNext() throws Exception {
        Screens.signIn();
        IndiesViewActivity viewer = Robolectric.buildActivity(IndiesViewActivity.class,
                IndiesViewActivity.createIntent(RuntimeEnvironment.getApplication(), "ib1")).setup().get();
        Screens.waitFor(() -> viewer.scrollView != null);
        assertEquals("1 / 3", viewer.viewerMenu.getPageText().toString());
        assertTrue(viewer.imageList.getItem(0).toString(), viewer.imageList.getItem(0).toString().contains("/book/ib1/1.png"));

        // scrolled past the end of the episode
        viewer.canScrollNext();
        Screens.waitFor(() -> "ib2".equals(viewer.bookId));
        assertTrue(viewer.imageList.getItem(0).toString(), viewer.imageList.getItem(0).toString().contains("/book/ib2/1.png"));
    }
}
