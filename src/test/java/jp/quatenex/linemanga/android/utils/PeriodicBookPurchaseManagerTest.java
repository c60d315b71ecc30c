/*
 * Drives PeriodicBookPurchaseManager end to end as U1001 against a reset backend. Product p4 and
 * episode e404 come from the backend, and the manager gets a bare FragmentActivity and a listener
 * that records each outcome. Selecting the episode is expected to show a CommonDialog. The case
 * clicks that dialog's first button once it appears, waits for the listener, then checks the
 * unlocked id and the coin balance.
 */
package jp.quatenex.linemanga.android.utils;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import jp.quatenex.linemanga.android.AppSession;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.model.API;

import static org.junit.Assert.assertEquals;

/** Unlocking a paid episode of a free serial with coins, through the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicBookPurchaseManagerTest {

    private Application app;

    @BeforeClass
    public static void startBackend() {
        Backend.shared();
    }

    @Before
    public void setUp() {
        Backend.shared().reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void paidEpisodeIsUnlockedWithCoinsFromTheConfirmDialog() throws Exception {
        AppSession.login("U1001");
        API api = new API(app);
        Product product = api.getProductInfo("p4");
        Book episode = api.getPeriodicBookDetailV2("e404", false, false).getBook();
        // A plain FragmentActivity brought through setup gives the manager a live fragment manager
        // to show its dialog in.
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> unlocked = new ArrayList<>();
        // Each outcome is recorded as a distinct string: failed, the book id, or free plus the id,
        // so the first entry shows which path ran.
        PeriodicBookPurchaseManager manager = new PeriodicBookPurchaseManager(activity, product,
                new PeriodicBookPurchaseManager.PeriodicBookUtilListener() {
                    @Override public void onPurchaseFailed() { unlocked.add("failed"); }
                    @Override public void onPurchaseSucceeded(String bookId) { unlocked.add(bookId); }
                    @Override public void onFreeRead(String bookId) { unlocked.add("free " + bookId); }
                });

        manager.selectBook(episode);
        final View[] coinButton = new View[1];
        // The dialog appears asynchronously, so the case polls until firstButton finds its view;
        // the array carries the view out of the lambda.
        Screens.waitFor(() -> (coinButton[0] = firstButton(activity)) != null);
        coinButton[0].performClick();

        // The purchase also completes asynchronously, so the case waits again for the listener.
        Screens.waitFor(() -> !unlocked.isEmpty());
        assertEquals("e404", unlocked.get(0));
        // The balance drops by 30, from 350 to 320.
        assertEquals(350 - 30, api.getCoinData().getTotalCoin());
    }

    /** The first button row of the confirm dialog, which is the coin button for a paid episode. */
    private static View firstButton(FragmentActivity activity) {
        // Returns the R.id.base view of the first CommonDialog whose view exists; it returns null
        // until the dialog is shown, which keeps waitFor polling.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommonDialog && fragment.getView() != null) {
                return fragment.getView().findViewById(jp.quatenex.linemanga.android.R.id.base);
            }
        }
        return null;
    }
}
