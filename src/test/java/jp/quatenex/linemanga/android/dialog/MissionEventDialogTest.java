/*
 * Checks two dialogs. The first test signs in and opens LineMangaMainActivity with the
 * mission_event2/card deep link for event 1. It waits for a MissionEventDialog whose view exists
 * and checks that its web view loaded the card page with focus_event_id=1. The second test shows a
 * not-cancelable CommonDialog over a bare FragmentActivity and checks that a full back press, down
 * then up, leaves the dialog showing and added.
 */
package jp.quatenex.linemanga.android.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.Shadows.shadowOf;

/** The mission card (deep link mission_event2/card) shows the event's web page from the bootstrap. */
@RunWith(RobolectricTestRunner.class)
public class MissionEventDialogTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void showsTheMissionCard() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://mission_event2/card?id=1"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        Fragment[] card = new Fragment[1];
        // Every poll scans all fragments and keeps the last MissionEventDialog that has a view; a
        // dialog without a view yet is passed over.
        Screens.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                card[0] = f instanceof MissionEventDialog && f.getView() != null ? f : card[0];
            }
            return card[0] != null;
        });
        LineMangaWebView page = card[0].getView().findViewById(R.id.webview);
        String url = shadowOf(page.mWebView).getLastLoadedUrl();
        // The deep link's id=1 becomes focus_event_id=1 on the loaded URL; the URL itself is the
        // failure message.
        assertTrue(url, url.endsWith("mission_event2/card?focus_event_id=1"));
    }

    @Test
    public void backLeavesANotCancelableDialogShown() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CommonDialog dialog = new CommonDialog.DialogBuilder(activity).setNotCancelable().setMessageText("Updating")
                .show(activity.getSupportFragmentManager());
        // Lets the fragment's show complete, so getLatestDialog returns its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the down and the up event are sent, because the dialog's back handling runs across
        // the whole key press.
        getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // isDialogShowing shows the dialog is still up, and isAdded shows the fragment was not
        // removed.
        assertTrue(dialog.isDialogShowing() && dialog.isAdded());
    }
}
