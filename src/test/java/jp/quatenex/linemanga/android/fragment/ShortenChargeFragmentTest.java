/*
 * Robolectric test that reserves a waited episode through the API to start its wait, records when
 * the wait ends, then opens the episode list for product p4 and taps episode e405's row. The
 * dialog shown for it has a friend button, which starts ShortenChargeActivity; the test builds
 * that activity from the started intent, waits for the friend list to load, taps send on friend
 * U1002 and confirms. It then polls the backend until the wait end moves earlier and checks that
 * it moved by exactly six hours.
 */
package jp.quatenex.linemanga.android.fragment;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.EpisodeListActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.ShortenChargeActivity;
import jp.quatenex.linemanga.android.ShortenChargeActivityTest;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.FriendData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shortening a serial's wait by sharing it with a LINE friend, from a waiting episode's dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShortenChargeFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void sharingWithAFriendShortensTheWait() throws Exception {
        String token = Screens.signIn();
        Screens.call("api/v2/periodic2/reserve", "book_id=e403", token); // reading a waited episode starts the wait
        // The wait end before sharing, read from the backend with the token; the assertion below
        // treats it as seconds.
        long waitUntil = ShortenChargeActivityTest.waitUntil(token);
        EpisodeListActivity list = Robolectric.buildActivity(EpisodeListActivity.class, EpisodeListActivity.createProductIntent(
                RuntimeEnvironment.getApplication(), "p4", "Harbor Days", true, false, "e401")).setup().get();
        ListView rows = list.findViewById(R.id.item_list);
        Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 5);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The instanceof check skips rows that are not BookDTO items, so only e405's row is
            // tapped.
            if (rows.getAdapter().getItem(i) instanceof BookDTO && "e405".equals(((BookDTO) rows.getAdapter().getItem(i)).getBook().id)) {
                Screens.tap(rows.getAdapter().getView(i, null, rows));
            }
        }
        // the next waited episode's dialog offers the friend button before its cancel row
        Screens.tap(((DialogFragment) Screens.shown(list, "CommonDialog")).getDialog().findViewById(R.id.friend_btn));

        // The friend button only records the started intent, so the activity is built from it
        // here.
        ShortenChargeActivity screen = Robolectric.buildActivity(ShortenChargeActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        ShortenChargeFragment fragment = (ShortenChargeFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_container);
        Screens.waitFor(() -> fragment.friendListAdapter.getCount() > 1);
        for (int i = 0; i < fragment.friendListAdapter.getCount(); i++) {
            if ("U1002".equals(((FriendData) fragment.friendListAdapter.getItem(i)).mid)) {
                // getView with no view to reuse and no parent builds a row for this friend, whose
                // send button is then tapped.
                Screens.tap(fragment.friendListAdapter.getView(i, null, null).findViewById(R.id.send));
            }
        }
        DialogFragment confirm = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("CommonDialog");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        // Polls until the wait end is earlier than before, so the assertion reads the updated
        // value.
        Screens.waitFor(() -> ShortenChargeActivityTest.waitUntil(token) < waitUntil);
        // 6 * 3600 = 21600 seconds, a six-hour cut.
        assertEquals(6 * 3600, waitUntil - ShortenChargeActivityTest.waitUntil(token));
    }
}
