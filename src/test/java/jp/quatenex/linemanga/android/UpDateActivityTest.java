/*
 * Runs UpDateActivity once for member U1001 after resetting the backend replacement. It checks
 * that the activity starts LineMangaMainActivity, puts book b101 on the shelf, stores update
 * version 7 and records a latest purchase time above zero. It signs in through AppSession.login
 * instead of Screens.signIn.
 */
package jp.quatenex.linemanga.android;

import android.app.Application;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start imports the purchase history onto the shelf, then reads the bootstrap. */
@RunWith(RobolectricTestRunner.class)
public class UpDateActivityTest {

    @BeforeClass
    public static void startBackend() {
        // This is the same call that Screens.startBackend makes.
        Backend.shared();
    }

    @Test
    public void firstStartPutsEarlierPurchasesOnTheShelf() throws Exception {
        Backend.shared().reset();
        Application app = RuntimeEnvironment.getApplication();
        // The member is signed in before the activity is built, so its first-start work runs for
        // U1001.
        AppSession.login("U1001");

        Robolectric.buildActivity(UpDateActivity.class).setup();
        final Intent[] started = new Intent[1];
        // The start is read from the Application's record, not from the activity's.
        Screens.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(LineMangaMainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(BookShelfManager.getInstance().hasId(app, "b101"));
        assertEquals(7, PrefUtils.getInstance(app).getUpdateVersion());
        assertTrue(BookShelfManager.getInstance().getLatestBuyEpoch(app) > 0);
    }
}
