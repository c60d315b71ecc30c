/*
 * Checks that the coin history screen reached by deep link selects its second tab, and that this
 * tab's list shows a just-bought book first. The purchase is made straight through the API before
 * the screen opens, so the history already holds it. The main screen then starts
 * ChargeHistoryActivity, and the test builds that activity from the captured intent.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Coin history (deep link charge_history) opens on the bonus tab and lists the bonus of a book bought. */
@RunWith(RobolectricTestRunner.class)
public class ChargeHistoryActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void bonusTabListsTheBonusOfABookBought() throws Exception {
        String token = Screens.signIn();
        // Buying b102 at 90 coins through the commit endpoint puts an entry in the history without
        // going through the purchase screens.
        Screens.call("api/v2/buy/commit/post", "book_id=b102&selling_price_b102=90", token);
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://charge_history?tab=bonus"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // Runs 400 ms of delayed main-looper work so the link handling has started its activities
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next;
        do { // the start-up notices open first
            next = shadowOf(main).getNextStartedActivity();
        } while (!ChargeHistoryActivity.class.getName().equals(next.getComponent().getClassName()));
        ChargeHistoryActivity history = (ChargeHistoryActivity) Screens.open(next);
        ViewPager pager = history.findViewById(R.id.tab_pager);
        // Lets the pager settle on the tab the link asked for before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, pager.getCurrentItem());
        // The tab fragments are children of the fragment in content_container, and index 1 matches
        // the pager position checked above.
        Fragment bonus = history.getSupportFragmentManager().findFragmentById(R.id.content_container).getChildFragmentManager().getFragments().get(1);
        ListView list = bonus.getView().findViewById(R.id.coin_history_list);
        Screens.waitFor(() -> list.getAdapter().getCount() > 3);
        // Row 0 is built straight from the adapter, so the list does not need a layout pass, and
        // it must name the volume bought above.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.coindoing);
        assertEquals("Steel Sky 2", row.getText().toString());
    }
}
