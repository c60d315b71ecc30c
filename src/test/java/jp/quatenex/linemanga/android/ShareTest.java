/*
 * Each test shows ShareDialog over a bare FragmentActivity, taps one of its targets and reads the
 * intent the tap starts. The sheet's listener calls ShareUtil for book b101 as the book screen
 * does, so the started intent carries the same extras. The friend, timeline and Twitter screens
 * are then built from that intent, send through the backend replacement, and the test waits for
 * their success dialog. The Facebook test only checks which activity is started. The @Before
 * sign-in resets the backend replacement, so every test starts from the same data with a fresh
 * token.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.utils.ShareUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share sheet and sharing a book to LINE friends, the timeline, Twitter and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    /**
     * App token from the sign-in, used for direct calls to the backend replacement.
     */
    private String token;
    /**
     * Rebuilt for each test; it holds the sheet and is the context ShareUtil starts screens from.
     */
    private FragmentActivity host;

    @Before
    public void signIn() throws Exception {
        token = Screens.signIn();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The share sheet's pick, joined to the share as the book screen joins it. */
    private Intent share(int target) {
        ShareDialog sheet = new ShareDialog();
        final ShareUtil util = new ShareUtil(host);
        // Each callback shares book b101 through host's fragment manager, one for each of the
        // sheet's four targets.
        sheet.listener = new ShareDialog.Listener() {
            public void onTalkSelected() { util.shareToLineTalk(ItemType.BOOK, "b101", host.getSupportFragmentManager()); }
            public void onTimelineSelected() { util.shareToLineTimeline(ItemType.BOOK, "b101", host.getSupportFragmentManager()); }
            public void onTwitterSelected() { util.shareToTwitter(ItemType.BOOK, "b101", host.getSupportFragmentManager()); }
            public void onFacebookSelected() { util.shareToFacebook(ItemType.BOOK, "b101", host.getSupportFragmentManager()); }
        };
        ShareDialog.showOnce(host.getSupportFragmentManager(), sheet);
        // Waits until the sheet is added under the tag ShareDialog, so its view exists before it
        // is tapped.
        Screens.shown(host, "ShareDialog");
        // target is the id of one of the sheet's rows, such as R.id.text_talk for LINE friends.
        Screens.tap(sheet.getView().findViewById(target));
        Intent[] next = new Intent[1];
        // Polls rather than reading once, because the start may happen only after the main looper
        // has run further.
        Screens.waitFor(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void sent(FragmentActivity screen) {
        // Success means the share_success_message_dialog fragment appears on the share screen;
        // waitFor fails the test after 10 seconds without it.
        Screens.shown(screen, "share_success_message_dialog");
    }

    @Test
    public void toALineFriend() {
        Intent intent = share(R.id.text_talk);
        FriendShareActivity screen = Robolectric.buildActivity(FriendShareActivity.class, intent).setup().get();
        ListView friends = screen.findViewById(R.id.list);
        // More than three friends must be listed so that position 3 exists.
        Screens.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > 3);
        // With a null view, this picks the fourth friend by position alone.
        friends.performItemClick(null, 3, 0);
        // The friend list is the fragment tagged Friend, and its confirmation lives in that
        // fragment's child fragment manager, not the activity's.
        Fragment list = screen.getSupportFragmentManager().findFragmentByTag("Friend");
        Screens.waitFor(() -> list.getChildFragmentManager().findFragmentByTag("confirm_line_share") != null);
        DialogFragment confirm = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("confirm_line_share");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        sent(screen);
    }

    @Test
    public void toTheTimeline() {
        TimeLineShareActivity screen = Robolectric.buildActivity(TimeLineShareActivity.class, share(R.id.text_timeline)).setup().get();
        
        // For book b101 the backend replacement's title is Steel Sky, and the timeline text starts
        // with it.
        assertTrue(((EditText) screen.findViewById(R.id.edittext)).getText().toString().startsWith("Steel Sky"));
        Screens.tap(screen.findViewById(R.id.send));
        sent(screen);
    }

    @Test
    public void toFacebookThroughItsSdk() {
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.INTERNET); // granted at install on a device
        // Only the started activity's class is checked; FacebookActivity itself is never built.
        assertEquals(com.facebook.FacebookActivity.class.getName(), share(R.id.text_facebook).getComponent().getClassName());
    }

    @Test
    public void toTwitterOnceLinked() throws Exception {
        // The test relies on fetching this link page once to link the member's Twitter account
        // before the Twitter share is sent.
        String link = Screens.call("api/auth/twitter", null, token).getAsJsonObject("result").get("redirect_url").getAsString();
        // the link page (served over TLS for the app, and by the plain listener too)
        new java.net.URL(link.replace(backend.Backend.shared().tlsUrl(), backend.Backend.shared().url())).openStream().close();
        SnsShareActivity screen = Robolectric.buildActivity(SnsShareActivity.class, share(R.id.text_twitter)).setup().get();
        // Send is only pressed after the link page has been fetched.
        Screens.tap(screen.findViewById(R.id.send));
        sent(screen);
    }
}
