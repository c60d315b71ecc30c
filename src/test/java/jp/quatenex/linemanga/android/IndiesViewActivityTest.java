/*
 * Opens indies episode ib1 through OpenViewerSchemaUtil from a plain host activity, builds the
 * IndiesViewActivity it starts, and checks the page counter and the first image. canScrollNext
 * then moves past the end, the viewer loads ib2 in place, and the test waits until ib2's first
 * page image is fetched as well.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.quatenex.linemanga.android.utils.OpenViewerSchemaUtil;
import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An indies episode, read top to bottom and on into the next one. */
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
        // opened as the main screen opens the link linemanga://viewer/ib1?type=indies
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OpenViewerSchemaUtil.openViewerForSchema(host, "ib1", "indies");
        Intent[] opened = new Intent[1];
        Screens.waitFor(() -> (opened[0] = shadowOf(host).getNextStartedActivity()) != null);
        IndiesViewActivity viewer = Robolectric.buildActivity(IndiesViewActivity.class, opened[0]).setup().get();
        // Waiting on scrollView holds the checks until the viewer has set it up.
        Screens.waitFor(() -> viewer.scrollView != null);
        // Page 1 of 3 shows that ib1 has three pages and reading starts at the first.
        assertEquals("1 / 3", viewer.viewerMenu.getPageText().toString());
        assertTrue(viewer.imageList.getItem(0).toString(), viewer.imageList.getItem(0).toString().contains("/book/ib1/1.png"));

        // scrolled past the end of the episode
        viewer.canScrollNext();
        Screens.waitFor(() -> "ib2".equals(viewer.bookId));
        assertTrue(viewer.imageList.getItem(0).toString(), viewer.imageList.getItem(0).toString().contains("/book/ib2/1.png"));
        // read vertically, the next episode's first page is fetched too
        Screens.waitFor(() -> LineMangaImage.getImagePath("ib2", viewer.imageList.pageCount, 0) != null);
    }
}
