package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.fragment.BookListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search (deep link search) shows the pickup keywords, suggests while typing, lists the results of a suggestion and opens one;
 * a search with no hits says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    /** Lets the main looper's clock run on, as the screens show their lists a moment later. */
    private static boolean later(boolean done) {
        // Each poll moves the clock 100 ms on top of the 10 ms that Screens.waitFor adds, so tasks
        // the screen posts with a delay get to run. The argument is evaluated before the clock
        // moves, so a true result reflects the state seen at the start of this poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return done;
    }

    @Test
    public void suggestsListsAndOpensASeries() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://search"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // Moves the main looper's clock 350 ms, so tasks the main screen posts with a delay run
        // before its started screens are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Intent next;
        do { // the start-up notices open first
            // Started intents are read in order and skipped until one names SearchActivity. If
            // none does, getNextStartedActivity returns null and the loop's condition throws,
            // which fails the test.
            next = shadowOf(main).getNextStartedActivity();
        } while (!SearchActivity.class.getName().equals(next.getComponent().getClassName()));
        // Screens.open builds SearchActivity from the intent the main screen started and resumes
        // it.
        SearchActivity search = (SearchActivity) Screens.open(next);
        GridView keywords = search.findViewById(R.id.search_key_word_grid);
        Screens.waitFor(() -> later(keywords.getAdapter() != null));
        // The backend replacement's data holds three pickup keywords.
        assertEquals(3, keywords.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.edittext)).setText("Sky");
        // The suggestion list may not exist until the first suggestions arrive, so its null check
        // comes first. "Sky" is expected to match two entries.
        Screens.waitFor(() -> search.findViewById(R.id.suggest_list) != null && ((ListView) search.findViewById(R.id.suggest_list)).getCount() == 2);
        ListView suggestions = search.findViewById(R.id.suggest_list);
        assertEquals("Steel Sky", ((TextView) suggestions.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // Position 1 is the second suggestion, the Steel Sky row checked above.
        suggestions.performItemClick(suggestions.getChildAt(1), 1, 1);

        // Picking a suggestion runs a search, and its result list is expected to hold four
        // entries.
        Screens.waitFor(() -> search.findViewById(R.id.resultlist) != null && ((ListView) search.findViewById(R.id.resultlist)).getCount() == 4);
        ListView results = search.findViewById(R.id.resultlist);
        assertEquals("Steel Sky", ((TextView) results.getChildAt(1).findViewById(R.id.title)).getText().toString());
        results.performItemClick(results.getChildAt(1), 1, 1);
        // Opening a result replaces content_container with a BookListFragment.
        Screens.waitFor(() -> search.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof BookListFragment);
    }

    @Test
    public void aSearchWithNoHitsSaysSo() throws Exception {
        Screens.signIn();
        // Built directly, without the deep link route; setup runs create through resume and makes
        // the screen visible.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = search.findViewById(R.id.edittext);
        field.setText("Qzxw");
        // IME_ACTION_SEARCH submits the typed text as the keyboard's search key does; "Qzxw" is
        // expected to match nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // isShown needs the view and all its ancestors to be visible, so this waits for the empty
        // state to appear, not just to exist.
        Screens.waitFor(() -> search.findViewById(R.id.search_empty_text) != null && search.findViewById(R.id.search_empty_text).isShown());
        TextView empty = search.findViewById(R.id.search_empty_text);
        assertEquals(search.getString(jp.linebd.lbdmanga.R.string.book_not_found), empty.getText().toString());
        // The empty state's image is looked up in the same parent view as its text.
        assertNotNull(((ImageView) ((View) empty.getParent()).findViewById(R.id.image)).getDrawable());
    }
}
