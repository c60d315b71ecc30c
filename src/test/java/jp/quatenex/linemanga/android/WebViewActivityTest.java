/*
 * Checks how Utils.openUrl routes a URL and what the started screens do with it. The notice
 * server's help page opens WebViewActivity and is loaded there. A page on neither allow list is
 * refused even when WebViewActivity is handed it directly. Through openUrl, such a page opens a
 * confirmation whose ok starts an ACTION_VIEW intent. The stored server list is removed before
 * each test so that only the built-in list decides. The push test checks that PushDialogActivity
 * starts WebViewActivity for its target and finishes.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In-app web pages, the leave-the-app confirmation and the push target. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    /** A page of the notice server (the setting points it here). */
    private static String help() {
        // Builds the help board's URL from the notice server setting.
        return ApiHelper.getBoardUrl("help", null);
    }

    /** Before the startup screen has stored the server's allow list, the built-in one holds. */
    @Before
    public void noServerAllowList() {
        // commit writes synchronously, so the key is gone before the test opens any screen.
        PrefUtils.getInstance(RuntimeEnvironment.getApplication()).preferences.edit().remove("whiteList").commit();
    }

    private static Intent opened(Activity from, String url) {
        // openUrl picks and starts the target screen from the given activity; the test reads back
        // the started intent instead of running it.
        Utils.openUrl(from, url);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void anAllowedPageOpensInTheApp() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = opened(from, help());
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The help page is loaded unchanged.
        assertEquals(help(), Screens.loadedUrl(screen));
    }

    /** A page on neither allow list is not loaded, also when a screen is handed it directly. */
    @Test
    public void aPageOnNeitherListIsRefused() {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), "Page", "https://www.example.org/page")).setup().get();
        // On refusal the web view never loads anything, and the default error message is shown as
        // a toast.
        assertNull(Screens.loadedUrl(screen));
        assertEquals(screen.getString(jp.linebd.lbdmanga.R.string.error_default_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherSiteIsConfirmedFirst() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = opened(from, "https://www.example.org/page");
        assertEquals(OpenExternalUrlConfirmDialogActivity.class.getName(), intent.getComponent().getClassName());
        OpenExternalUrlConfirmDialogActivity screen = Robolectric.buildActivity(OpenExternalUrlConfirmDialogActivity.class, intent).setup().get();
        // The confirmation is the dialog fragment tagged dialogTagOpenExternalUrl, waited for in
        // case it is added after setup.
        DialogFragment confirm = (DialogFragment) Screens.shown(screen, "dialogTagOpenExternalUrl");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent carries the URL unchanged, and the confirmation screen finishes after
        // ok.
        assertEquals("https://www.example.org/page", browser.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPushOpensItsTarget() {
        PushDialogActivity screen = Robolectric.buildActivity(PushDialogActivity.class,
                new Intent().putExtra("target_url", help()).putExtra("message", "New episode")).setup().get();
        // The push screen starts the web screen during setup and finishes itself.
        assertEquals(WebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
