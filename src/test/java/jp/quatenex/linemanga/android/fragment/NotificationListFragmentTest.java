/*
 * Robolectric test that starts the shared backend once per class, signs in, opens the main
 * activity through the notification deep link and waits until the list adapter holds five rows. It
 * checks the second row's title and background color, then clicks that row. It then checks that a
 * product deep link was started, that this row's background changed to the plain background color
 * and that the third row's did not. The background helper builds its row from the adapter rather
 * than reading the on-screen child, so it reflects the adapter's current state.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The in-app notifications list (deep link notification) shows the backend's notifications and opens one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void listsNotificationsAndOpensOne() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://notification"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // The list view may not exist yet and its adapter may be null while loading, so each is
        // checked before the count on every poll.
        Screens.waitFor(() -> main.findViewById(R.id.list) instanceof ListView && ((ListView) main.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.list)).getAdapter().getCount() == 5);
        ListView list = main.findViewById(R.id.list);
        assertEquals("Harbor Days episode 4 is out", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // Unread notifications are highlighted; one opened is then shown as read.
        int unread = main.getResources().getColor(R.color.notification_unread);
        assertEquals(unread, background(list, 1));
        // Clearing earlier started intents makes the intent read below come from this click alone.
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("linemanga://product/p4", shadowOf(main).getNextStartedActivity().getData().toString());
        assertEquals(main.getResources().getColor(R.color.background), background(list, 1));
        assertEquals(unread, background(list, 2));
    }

    private static int background(ListView list, int position) {
        // Passing null as the view to reuse asks the adapter for a new row, so the color follows
        // its current state, not a child view the list has not yet rebound.
        View row = list.getAdapter().getView(position, null, list);
        return ((ColorDrawable) row.findViewById(R.id.main_item_layout).getBackground()).getColor();
    }
}
