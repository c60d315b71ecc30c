/*
 * Drives the bulk purchase flow end to end under Robolectric against a backend started once per
 * class. A deep link opens book b101 in the main screen, the bulk-buy button starts
 * BulkPurchaseActivity, and the test confirms the purchase dialog, then checks the shelf and the
 * server's coin balance. The download service binding is wired before the main screen opens,
 * because the bought books start it. Screens supplies the shared helpers for sign-in, opening,
 * tapping, waiting and raw API calls.
 */
package jp.quatenex.linemanga.android;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.service.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book detail's bulk-buy button opens the series' volumes; the unbought ones selected are bought with coins and land on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class BulkPurchaseActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void buysTheSelectedVolumes() throws Exception {
        String token = Screens.signIn();
        // the system's part of binding the download service, which the bought books start
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Registering the service's binder under its component name lets a bindService call for
        // DownloadService connect to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://book/b101"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        Screens.waitFor(() -> main.findViewById(R.id.series) != null && main.findViewById(R.id.series).isShown());
        Screens.tap(main.findViewById(R.id.series).findViewById(R.id.bulk_purchase_button));

        // getNextStartedActivity hands back started intents in order, so the loop drops the
        // earlier ones until the bulk purchase screen turns up.
        Intent started = shadowOf(main).getNextStartedActivity();
        while (!started.getComponent().getClassName().equals(BulkPurchaseActivity.class.getName())) { // past the startup notice
            started = shadowOf(main).getNextStartedActivity();
        }
        BulkPurchaseActivity bulk = (BulkPurchaseActivity) Screens.open(started);
        ListView volumes = bulk.findViewById(R.id.booklist);
        Screens.waitFor(() -> volumes.getCount() == 3); // b101 is already bought
        assertEquals(2, volumes.getCheckedItemCount()); // the unbought ones start selected
        Screens.tap(bulk.findViewById(R.id.bottom_area));
        DialogFragment confirm = (DialogFragment) Screens.shown(bulk, "tag_dialog");
        String message = ((TextView) confirm.getDialog().findViewById(R.id.text)).getText().toString();
        // The confirmation text must give the total price of the two selected volumes and the
        // balance before buying.
        assertTrue(message, message.contains("190 coins") && message.contains("Your coins: 350"));
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        // Waiting for both the last volume on the shelf and the activity finishing shows that the
        // purchase completed and the screen closed itself.
        Screens.waitFor(() -> BookShelfManager.getInstance().hasId(bulk, "b103") && bulk.isFinishing());
        assertTrue(BookShelfManager.getInstance().hasId(bulk, "b102"));
        // The expected balance is 350 before, minus 190 spent, plus 15 added after the purchase,
        // which gives 175.
        assertEquals(350 - 190 + 15, Screens.call("api/coin/balance", null, token).getAsJsonObject("result").getAsJsonObject("coin").get("total_coin").getAsInt());
    }
}
