/*
 * Covers the main screen, with the RealTabHost shadows registered. It tests a new member accepting
 * the terms, which the server then records. It tests tab switching with the last tab remembered,
 * and the two finishes needed to leave. It also tests deep links routed to tabs, and the free
 * coins link opening the offer wall. shows() searches the view tree for visible text, which
 * several of the waits use.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terms a new member must accept, the main screen's tabs, its deep-link
 * router, the free coins link (linemanga://freecoin) opening the offer wall page that the server names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LineMangaMainActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private static LineMangaMainActivity open(String link) throws Exception {
        // A null link opens the screen as a plain launch with no data.
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return (LineMangaMainActivity) Screens.open(intent.setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
    }

    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible, so text on a hidden tab does not
        // count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Recurses depth first through view groups and stops at the first match.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aNewMemberMustAcceptTheTermsWhichTheServerThenRecords() throws Exception {
        // The backend is reset so the member used here starts from the backend's initial data.
        Backend.shared().reset();
        // Signs in by hand rather than through Screens.signIn: a sign-in token for U1003 is
        // exchanged for the app's token, which is saved as the app's own.
        String line = Screens.call("line/token", "user=U1003", null).get("access_token").getAsString();
        String token = Screens.call("api/login/post", "access_token=" + line + "&device_name=test", null)
                .getAsJsonObject("result").get("line_manga_token").getAsString();
        PrefUtils.getInstance(RuntimeEnvironment.getApplication()).setToken(token);

        LineMangaMainActivity main = open(null);
        ShadowActivity.IntentForResult terms;
        // Skips other screens started for a result until the one with request code 10090, which
        // must be the terms screen.
        do {
            terms = shadowOf(main).getNextStartedActivityForResult();
        } while (terms.requestCode != 10090);
        assertEquals(LoginAcceptActivity.class.getName(), terms.intent.getComponent().getClassName());
        LoginAcceptActivity accept = Robolectric.buildActivity(LoginAcceptActivity.class, terms.intent).setup().get();
        // Pressing back alone must not close the terms screen.
        accept.onBackPressed();
        assertFalse(accept.isFinishing());
        Screens.tap(accept.findViewById(R.id.accept));
        assertTrue(accept.isFinishing());
        // Polls the bootstrap until terms.need_agreement turns false; the IOException is rethrown
        // as an AssertionError because the lambda cannot throw checked exceptions.
        Screens.waitFor(() -> {
            try {
                return !Screens.call("api/bootstrap/", null, token).getAsJsonObject("result")
                        .getAsJsonObject("terms").get("need_agreement").getAsBoolean();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // The terms result goes back to the main screen by hand, and afterwards the screen must
        // stay open and show the New series text.
        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_OK, new Intent());
        assertFalse(main.isFinishing());
        Screens.waitFor(() -> shows(main.getWindow().getDecorView(), "New series"));
    }

    @Test
    public void tabsSwitchTheLastOneReopensAndBackTwiceLeaves() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = open(null);
        // the bookshelf is not kept as the last tab
        for (int last : new int[]{2, 0}) {
            // Taps tab last, then tab 3, the bookshelf, and reopens the screen; it comes back on
            // the tab used before the bookshelf, so index 2 gives store and 0 gives home.
            Screens.tap(main.tabHost.getTabWidget().getChildTabViewAt(last));
            Screens.tap(main.tabHost.getTabWidget().getChildTabViewAt(3));
            assertEquals("bookshelf", main.tabHost.getCurrentTabTag());
            // Reopening creates a new activity, which has to read the remembered tab.
            main = open(null);
            assertEquals(last == 2 ? "store" : "home", main.tabHost.getCurrentTabTag());
        }
        // back at a tab's root ends in finish() (Robolectric's back press skips the screen's own)
        main.finish();
        // The first finish only shows the finish_confirm toast, and the second really finishes.
        assertFalse(main.isFinishing());
        assertEquals(main.getString(jp.linebd.lbdmanga.R.string.finish_confirm), ShadowToast.getTextOfLatestToast());
        main.finish();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = open("linemanga://store");
        Screens.waitFor(() -> "store".equals(main.tabHost.getCurrentTabTag()));

        // onNewIntent is called directly, as when a link arrives while the screen is already
        // running.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://bookshelf")));
        Screens.waitFor(() -> "bookshelf".equals(main.tabHost.getCurrentTabTag()));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://mymenu")));
        // mymenu shows on the home tab, so the wait also needs the menu's scroll view.
        Screens.waitFor(() -> "home".equals(main.tabHost.getCurrentTabTag()) && main.findViewById(R.id.menu_scroll_view) != null);

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://product/p1")));
        // A product link switches to store and shows the product's title.
        Screens.waitFor(() -> "store".equals(main.tabHost.getCurrentTabTag()) && shows(main.getWindow().getDecorView(), "Steel Sky"));
    }

    @Test
    public void theFreeCoinsLinkOpensTheOfferWall() throws Exception {
        Screens.signIn();
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://freecoin"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // the bootstrap names the offer wall, as the launcher's does before a link can be followed
        Screens.waitFor(() -> !TextUtils.isEmpty(LineManga.getInstance().lastNoticeKey));
        Intent[] opened = new Intent[1];
        // Each poll runs 100 ms of main-looper work before taking the next started intent, so
        // delayed starts get to run, and intents for other screens are dropped.
        Screens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            opened[0] = shadowOf(main).getNextStartedActivity();
            return opened[0] != null && WebViewActivity.class.getName().equals(opened[0].getComponent().getClassName());
        });
        // The offer wall URL is the backend's base URL plus ad/offerwall.
        assertEquals(Backend.shared().url() + "ad/offerwall", opened[0].getStringExtra("Url"));
        // the ad lead info asked on resume: my menu's free coins row with its new badge, which the
        // offer wall opened from the row marks seen
        Screens.waitFor(() -> LineManga.getInstance().vpnActive);
        ((LineMangaMainActivity) main).onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://mymenu")));
        // The new badge must be visible before the row is tapped.
        Screens.waitFor(() -> main.findViewById(R.id.bonus_coin_get_new_badge) != null && main.findViewById(R.id.bonus_coin_get_new_badge).isShown());
        Screens.tap(main.findViewById(R.id.bonus_coin_container));
        // Tapping the row opens the same offer wall URL.
        assertEquals(Backend.shared().url() + "ad/offerwall", shadowOf(main).getNextStartedActivity().getStringExtra("Url"));
        // After the tap, the saved new-label hash equals extraInfo, which marks the badge as seen.
        assertEquals(LineManga.getInstance().extraInfo, PrefUtils.getInstance(main).getAdLeadInfoNewLabelHash());
    }
}
