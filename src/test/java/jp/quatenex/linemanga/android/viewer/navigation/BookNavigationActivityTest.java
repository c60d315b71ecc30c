/*
 * Takes the bought book b101 through the viewer's navigation screen: a bookmark set on page 3 is
 * the only entry in the bookmark list, and picking the fifth chapter in the contents brings the
 * viewer to page 5. The viewer asks for the navigation screen with a result; the test builds that
 * activity by hand from the requested intent and then feeds its result code and intent back to the
 * viewer, so both halves of the round trip run in one test. The backend is started once per class
 * and a user is signed in before each test.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.viewer.LineMangaBookViewerActivity;
import jp.quatenex.linemanga.android.viewer.LineMangaBookViewerActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bookmark set in the viewer is listed; a chapter picked in the contents is shown. */
@RunWith(RobolectricTestRunner.class)
public class BookNavigationActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
    }

    /** The menu button with the given label or description. */
    private static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // When nothing matches, the failure message names the missing label instead of ending in
        // an index error on the empty list.
        assertTrue(activity.getString(text), !found.isEmpty());
        return found.get(0);
    }

    @Test
    public void bookmarksAndContentsLeadBackIntoTheBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LineMangaBookViewerActivityTest.download(app, "b101");
        LineMangaBookViewerActivity viewer = LineMangaBookViewerActivityTest.open("b101");
        LineMangaBookViewerActivityTest.turnPage(viewer);
        // Two turns from page 1 leave the viewer on page 3, the page that gets the bookmark.
        assertEquals("3 / 6", LineMangaBookViewerActivityTest.turnPage(viewer));
        // A tap in the middle of the page shows the menu.
        viewer.onCenterTapped();
        // The bookmark button marks the current page; the contents button then starts the
        // navigation screen for a result.
        Screens.tap(button(viewer, R.string.page_booknavigation_bookmark));
        Screens.tap(button(viewer, R.string.page_booknavigation_tableofcontents));
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        BookNavigationActivity navigation = Robolectric.buildActivity(BookNavigationActivity.class, request.intent).setup().get();
        ListView bookmarks = (ListView) navigation.findViewById(R.id.list);
        // Header and footer rows are subtracted so the count covers bookmarks only, which must be
        // the single one on page 3.
        assertEquals(1, bookmarks.getAdapter().getCount() - bookmarks.getHeaderViewsCount() - bookmarks.getFooterViewsCount());

        FragmentTabHost tabs = (FragmentTabHost) navigation.findViewById(android.R.id.tabhost);
        // Tab 1 holds the contents; its fragment is attached only once the pending transactions
        // run, and the "|| true" ends the wait after one pass.
        tabs.setCurrentTab(1);
        Screens.waitFor(() -> navigation.getSupportFragmentManager().executePendingTransactions() || true);
        TableOfContentsListFragment contents = (TableOfContentsListFragment) navigation.getSupportFragmentManager()
                .findFragmentByTag(TableOfContentsListFragment.class.getSimpleName());
        ListView chapters = contents.mListView;
        int first = chapters.getHeaderViewsCount();
        // b101 lists six chapters, as many as its six pages.
        assertEquals(6, chapters.getAdapter().getCount() - first - chapters.getFooterViewsCount());
        // Position first + 4 is the fifth chapter, and picking it finishes the navigation screen
        // with a result.
        chapters.performItemClick(null, first + 4, first + 4);
        assertTrue(navigation.isFinishing());

        // The result is delivered as the system would deliver it, and idling the main looper lets
        // the viewer move to the picked chapter, page 5.
        shadowOf(viewer).receiveResult(request.intent, shadowOf(navigation).getResultCode(), shadowOf(navigation).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("5 / 6", LineMangaBookViewerActivityTest.pageShown(viewer));
    }
}
