/*
 * Drives the login screen end to end. A tap on the browser-login button starts the terms screen,
 * an OK result from it starts the sign-in screen, and the user id typed there decides what the
 * backend answers. Each test builds a fresh LoginActivity in open(). signInScreen() and signIn()
 * chain the steps so that each test can stop at the outcome it checks: the main screen, device
 * purge, the country error, or cancellation with nothing stored.
 */
package jp.quatenex.linemanga.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.quatenex.line.android.LineSignInActivity;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in with LINE on the login screen, through the LINE sign-in stand-in, to the
 * backend replacement's login and on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    private LoginActivity login;

    @Before
    public void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Taps "log in in the browser" and accepts the terms; returns the LINE sign-in screen. */
    private LineSignInActivity signInScreen() {
        Screens.tap(login.findViewById(R.id.logininput));
        // Each getNextStartedActivity call takes the oldest intent the login screen started, so
        // the first is the terms screen and, once its OK result is fed back, the next is the
        // sign-in screen.
        Intent terms = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(terms, Activity.RESULT_OK, null);
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // The sign-in screen is built from the exact intent the login screen started, so whatever
        // extras it carried reach it.
        return Robolectric.buildActivity(LineSignInActivity.class, signIn).setup().get();
    }

    /**
     * The sign-in content view is a LinearLayout whose first child is the user id field and second
     * the sign-in button; the cancel test uses the third child, so reordering that layout breaks
     * these index lookups.
     */
    private static void signIn(LineSignInActivity screen, String user) {
        LinearLayout layout = (LinearLayout) shadowOf(screen).getContentView();
        ((EditText) layout.getChildAt(0)).setText(user);
        Screens.tap(layout.getChildAt(1));
    }

    @Test
    public void loggingInWithLineStoresTheTokenAndOpensTheMainScreen() {
        signIn(signInScreen(), "U1001");
        // A one-element array lets the lambda keep the intent it polled, since a lambda may only
        // capture effectively final locals; polling goes on until the login's answer has started a
        // screen.
        Intent[] main = new Intent[1];
        Screens.waitFor(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(LineMangaMainActivity.class.getName(), main[0].getComponent().getClassName());
        // Both the app's stored token and the SDK's access token are checked; the latter's mid
        // must be the id typed in, U1001.
        assertNotNull(PrefUtils.getInstance(RuntimeEnvironment.getApplication()).getToken());
        assertEquals("U1001", LineSdkContextManager.getInstance().getAuthManager().getAccessToken().mid);
    }

    /** Before the first bootstrap, the terms page loads from the notice server with no error. */
    @Test
    public void theTermsPageShowsBeforeLogin() {
        Screens.tap(login.findViewById(R.id.logininput));
        // Only the terms screen is built here and it is never accepted, so the test stops before
        // any sign-in.
        LoginAcceptActivity terms = Robolectric.buildActivity(LoginAcceptActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(LanUtils.getTermsUrl(), Screens.loadedUrl(terms));
        // No toast may have appeared while the page loaded.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cancellingTheLineSignInLeavesTheLoginScreenAsItWas() {
        LinearLayout layout = (LinearLayout) shadowOf(signInScreen()).getContentView();
        // The third child of the sign-in layout acts as the cancel control.
        Screens.tap(layout.getChildAt(2));
        // Cancelling must leave the progress indicator hidden, start no further screen and store
        // no token.
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PrefUtils.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void aMemberOnTooManyDevicesIsSentToChooseOneToLogOut() {
        // U1002 is a member the backend reports as on too many devices, so the login opens
        // DevicePurgeActivity instead of the main screen and keeps no token.
        signIn(signInScreen(), "U1002");
        Intent[] purge = new Intent[1];
        Screens.waitFor(() -> (purge[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(DevicePurgeActivity.class.getName(), purge[0].getComponent().getClassName());
        assertNull(PrefUtils.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void anOverseasUserIsToldTheServiceIsNotForTheirCountry() {
        // U9001 is answered as an overseas user, so a CommonDialog carrying that error string
        // appears and no screen is started.
        signIn(signInScreen(), "U9001");
        CommonDialog dialog = (CommonDialog) Screens.shown(login, CommonDialog.class.getSimpleName());
        assertTrue(shows(dialog.getDialog().getWindow().getDecorView(), login.getString(jp.linebd.lbdmanga.R.string.error_oversea_user)));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given string exactly;
     * a ViewGroup is searched child by child and the first match ends the search, while other
     * views and empty groups give false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
