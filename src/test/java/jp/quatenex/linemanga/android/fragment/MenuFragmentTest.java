/*
 * Opens My menu from its mymenu deep link before each test, as a signed-in user with Google Play
 * services present, and taps rows to check where each leads. The rows covered are the coin balance
 * and push setting, app info with its update and licence rows, the labo auto-download switch, the
 * user's posts, and SNS links. Started activities are taken in order from the activity shadow's
 * queue of started intents, so each read must follow the tap that started it. PrefUtils
 * preferences outlive a test, which is why one test puts its flag back.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.linemanga.android.LicenseActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.PostNotificationActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.SnsConnectionActivity;
import jp.quatenex.linemanga.android.WebViewActivity;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My menu (deep link mymenu) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    /**
     * Set again by openMyMenu before each test.
     */
    private LineMangaMainActivity main;

    @Before
    public void openMyMenu() throws Exception {
        Screens.signIn();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://mymenu"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // The menu's scroll view being present marks the menu as laid out, before any row is
        // tapped.
        Screens.waitFor(() -> main.findViewById(R.id.menu_scroll_view) != null);
    }

    /**
     * Takes a view id, not a position: each menu row is found by its id.
     */
    private void tap(int row) {
        Screens.tap(main.findViewById(row));
    }

    @Test
    public void showsTheCoinsAndSetsPush() {
        TextView coins = main.findViewById(R.id.coin_value);
        // The balance comes from the backend, so the test waits for the text rather than reading
        // it at once.
        Screens.waitFor(() -> "350".equals(coins.getText().toString()));
        tap(R.id.push_setting);
        // the menu shows it in its tab's fragment manager
        FragmentManager tab = main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager();
        Screens.waitFor(() -> tab.findFragmentByTag("dialog") != null);
        DialogFragment list = (DialogFragment) tab.findFragmentByTag("dialog");
        ListView items = list.getDialog().findViewById(R.id.list);
        // Clicks position 1, the second item of the push list, which must turn push off in the
        // preferences.
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals(false, PrefUtils.getInstance(main).isPushEnabled());
    }

    @Test
    public void appInfoAndLicences() {
        tap(R.id.app_info);
        // the notice service knows a newer build (1.1.0): the version row offers its market link
        Screens.waitFor(() -> main.findViewById(R.id.new_version) != null && main.findViewById(R.id.new_version).isShown());
        tap(R.id.version);
        // The version row starts a market intent, and its data string is compared exactly.
        assertEquals("market://details?id=jp.linebd.lbdmanga", shadowOf(main).getNextStartedActivity().getDataString());
        tap(R.id.license);
        // The market intent was already taken from the queue, so the next started activity here is
        // the licence screen's.
        assertEquals(LicenseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the privacy policy and ad optimization pages, on the hosts of the bootstrap's allow list
        Screens.waitFor(() -> PrefUtils.getInstance(main).preferences.getString("whiteList", null) != null);
        // These pages are checked only after the whiteList preference is stored, since they load
        // on the allow-listed hosts. Each URL is read by building a WebViewActivity from the
        // started intent.
        tap(R.id.privacy);
        assertEquals(LanUtils.getPrivacyPolicyUrl(), Screens.loadedUrl(Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()));
        tap(R.id.ad_optimization);
        assertEquals(AppConfig.getTermsUrl(), Screens.loadedUrl(Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()));
        // No toast may have appeared during any of these taps.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void laboTurnsAutoDownloadOn() {
        tap(R.id.labo);
        Screens.waitFor(() -> main.findViewById(R.id.auto_download_check) != null);
        Screens.tap(main.findViewById(R.id.auto_download_check));
        // One tap on the box sets the auto download preference and reveals the Wi-Fi row.
        assertTrue(PrefUtils.getInstance(main).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.auto_download_wifi).getVisibility());
    }

    @Test
    public void laboOpensWithoutTheDescriptionWhenAutoDownloadIsOn() {
        // The flag is on before the screen opens, so the box must show as ticked and no
        // description dialog should appear.
        PrefUtils.getInstance(main).setBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK", true);
        try {
            tap(R.id.labo);
            Screens.waitFor(() -> main.findViewById(R.id.auto_download_check) != null);
            assertTrue(((CheckBox) main.findViewById(R.id.auto_download_check)).isChecked());
            assertEquals(View.VISIBLE, main.findViewById(R.id.auto_download_wifi).getVisibility());
            // the description comes with a tick of the box, not with each opening of the screen
            FragmentManager tab = main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager();
            // The dialog is looked for in both the home tab's manager and the activity's, so it is
            // absent wherever it could have been added.
            assertNull(tab.findFragmentByTag("CommonDialog"));
            assertNull(main.getSupportFragmentManager().findFragmentByTag("CommonDialog"));
        } finally {
            // the preferences outlive the test in this process
            PrefUtils.getInstance(main).setBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK", false);
        }
    }

    @Test
    public void myPostsShowTheRemovedOne() {
        tap(R.id.post_list);
        Screens.waitFor(() -> main.findViewById(R.id.notification) != null && main.findViewById(R.id.notification).isShown());
        // The removed post's notification row opens PostNotificationActivity.
        Screens.tap(main.findViewById(R.id.notification));
        assertEquals(PostNotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void snsLinksListTwitter() {
        tap(R.id.sns_connection_manage);
        Screens.waitFor(() -> main.findViewById(R.id.sns_name) != null);
        // The row's button passes the SNS link page its address in the snsConnectionUrl extra, and
        // only a part of that address is checked.
        Screens.tap(main.findViewById(R.id.button));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(SnsConnectionActivity.class.getName(), link.getComponent().getClassName());
        assertTrue(link.getStringExtra("snsConnectionUrl").contains("auth/twitter"));
    }
}
