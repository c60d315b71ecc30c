package jp.quatenex.linemanga.android.viewer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.Screens;

import static jp.quatenex.linemanga.android.viewer.LineMangaBookViewerActivityTest.pageShown;
import static jp.quatenex.linemanga.android.viewer.LineMangaBookViewerActivityTest.turnPage;
import static org.junit.Assert.assertEquals;

/** Job 35: a free serial's EPUB episode opens, its pages turn, and past its end the next episode opens. */
@RunWith(RobolectricTestRunner.class)
public class LineMangaProgressiveBookViewerActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void anEpisodeTurnsPagesThenTheNextOneOpens() throws Exception {
        Screens.signIn();
        LineMangaBookViewerActivityTest.bindRangeLoader(RuntimeEnvironment.getApplication());
        LineMangaProgressiveBookViewerActivity viewer = Robolectric.buildActivity(LineMangaProgressiveBookViewerActivity.class,
                LineMangaProgressiveBookViewerActivity.createIntent(RuntimeEnvironment.getApplication(), "e401")).setup().get();
        Screens.waitFor(() -> viewer.adapter != null && pageShown(viewer).length() > 0);
        assertEquals("1 / 4", pageShown(viewer));
        assertEquals("2 / 4", turnPage(viewer));
        turnPage(viewer);
        assertEquals("4 / 4", turnPage(viewer));

        // pulled on past the end: episode 2, free, from its first page
        viewer.overScrollListener.onOverScrollEnd();
        Screens.waitFor(() -> "e402".equals(viewer.getBookId()) && pageShown(viewer).equals("1 / 4"));
        assertEquals("Nets", viewer.book.name);
    }
}
