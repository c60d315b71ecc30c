/*
 * Opens the episode list for product p4 from episode e401, with Robolectric instrumenting
 * retrofit2, and taps rows as a reader would. A free episode makes the list finish with RESULT_OK
 * and the chosen id in the result. A locked one keeps the list open behind a CommonDialog.
 * openTheList waits for more than four rows so both episodes used are present before any tap.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linemanga.android.data.BookDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking an episode from the list that the viewer opens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class EpisodeListActivityTest {
    private EpisodeListActivity list;
    /**
     * Set inside the wait in openTheList once the list view exists.
     */
    private ListView rows;

    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void openTheList() throws Exception {
        Screens.signIn();
        list = Robolectric.buildActivity(EpisodeListActivity.class, EpisodeListActivity.createProductIntent(
                RuntimeEnvironment.getApplication(), "p4", "Harbor Days", true, false, "e401")).setup().get();
        Screens.waitFor(() -> (rows = (ListView) list.findViewById(R.id.item_list)) != null
                && rows.getAdapter() != null && rows.getAdapter().getCount() > 4);
    }

    /** Taps the row of the episode, as the reader does. */
    private void tap(String episodeId) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // Rows whose item is not a BookDTO are skipped, and the match is on the book's id.
            if (item instanceof BookDTO && episodeId.equals(((BookDTO) item).getBook().id)) {
                // The row view comes from the adapter, so a row need not be laid out to be tapped.
                Screens.tap(rows.getAdapter().getView(i, null, rows));
                return;
            }
        }
        // An unknown id fails the test at once instead of tapping nothing.
        throw new AssertionError("no row for " + episodeId);
    }

    @Test
    public void aFreeEpisodeGoesBackToTheViewer() {
        tap("e402");
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // getSelectedId reads the chosen episode back out of the result intent.
        assertEquals("e402", EpisodeListActivity.getSelectedId(shadowOf(list).getResultIntent()));
    }

    @Test
    public void aLockedEpisodeAsksToUnlockFirst() {
        tap("e404");
        assertTrue(((DialogFragment) Screens.shown(list, "CommonDialog")).getDialog().isShowing());
        // The dialog is showing and the list has not finished.
        assertFalse(list.isFinishing());
    }
}
