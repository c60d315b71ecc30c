/*
 * Opens a free serial's first episode in the progressive EPUB viewer and drives it through its
 * menu, its page turns and the jump to the next episode, reusing the page-label and page-turn
 * helpers of the book viewer's test. Each test signs in and registers the range loader binding
 * before the viewer is built, then waits until the viewer has an adapter and a page label. Menu
 * buttons are found by the text they show, so the like and comment counts in those labels are
 * checked too.
 */
package jp.quatenex.linemanga.android.viewer;

import android.content.res.Configuration;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.CommentListActivity;
import jp.quatenex.linemanga.android.EpisodeListActivity;
import jp.quatenex.linemanga.android.Screens;

import static jp.quatenex.linemanga.android.viewer.LineMangaBookViewerActivityTest.pageShown;
import static jp.quatenex.linemanga.android.viewer.LineMangaBookViewerActivityTest.turnPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A free serial's EPUB episode opens; its menu likes it and opens its comments and the
 * episode list; its pages turn, and past its end the next episode opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LineMangaProgressiveBookViewerActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void anEpisodesMenuWorksItsPagesTurnThenTheNextOneOpens() throws Exception {
        LineMangaProgressiveBookViewerActivity viewer = openFirstEpisode();
        assertEquals("1 / 4", pageShown(viewer));
        // The like takes effect only later, so the test waits for the label to change from "Like
        // 0" to "Liked 1".
        Screens.tap(menuButton(viewer, "Like 0"));
        Screens.waitFor(() -> menuButton(viewer, "Liked 1") != null);
        // The episode already has one comment, hence "Comments 1"; tapping it starts the comment
        // list as a new activity.
        Screens.tap(menuButton(viewer, "Comments 1"));
        assertEquals(CommentListActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        Screens.tap(menuButton(viewer, "Episodes"));
        assertEquals(EpisodeListActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2 / 4", turnPage(viewer));
        // The third page's label is not checked; this turn only brings the next one to 4 of 4.
        turnPage(viewer);
        assertEquals("4 / 4", turnPage(viewer));

        // pulled on past the end: episode 2, free, from its first page
        viewer.overScrollListener.onOverScrollEnd();
        // The next episode loads in the background, so the wait needs both the id switched to e402
        // and a first-page label of 1 / 4.
        Screens.waitFor(() -> "e402".equals(viewer.getBookId()) && pageShown(viewer).equals("1 / 4"));
        // The viewer's book field follows the switch, so the title is that of episode 2.
        assertEquals("Nets", viewer.book.name);
    }

    @Test
    public void theEndGuideStaysOnePageWhenTheScreenTurns() throws Exception {
        LineMangaProgressiveBookViewerActivity viewer = openFirstEpisode();
        // The child count taken before the change is the baseline that the guide must keep after
        // handling a landscape configuration.
        int children = viewer.endGuideView.getChildCount();
        Configuration landscape = new Configuration(viewer.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Only the guide receives the new configuration; the activity is not recreated, so just
        // the guide's own handling is tested.
        viewer.endGuideView.dispatchConfigurationChanged(landscape);
        assertEquals(children, viewer.endGuideView.getChildCount());
    }

    /** Signs in and opens episode e401 at its first page shown. */
    private static LineMangaProgressiveBookViewerActivity openFirstEpisode() throws Exception {
        Screens.signIn();
        // The binding is registered before the activity is built, so a bind made during setup
        // receives the service's binder.
        LineMangaBookViewerActivityTest.bindRangeLoader(RuntimeEnvironment.getApplication());
        LineMangaProgressiveBookViewerActivity viewer = Robolectric.buildActivity(LineMangaProgressiveBookViewerActivity.class,
                LineMangaProgressiveBookViewerActivity.createIntent(RuntimeEnvironment.getApplication(), "e401")).setup().get();
        Screens.waitFor(() -> viewer.adapter != null && pageShown(viewer).length() > 0);
        return viewer;
    }

    /** The menu's button that shows the text, or null. */
    private static View menuButton(BaseBookViewerActivity viewer, String text) {
        ArrayList<View> found = new ArrayList<>();
        viewer.mMenuView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returning null rather than failing lets a caller wait for a label that is not shown yet,
        // as with "Liked 1".
        return found.isEmpty() ? null : found.get(0);
    }
}
