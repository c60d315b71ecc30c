/*
 * Walks the login path through the device purge screen. It resets the backend, passes the login
 * screen's sign-in step with member id U1002, then builds the purge screen the login starts. The
 * test logs out the second device, leaves the purge screen with RESULT_OK and feeds that result
 * back to the login screen, which then opens the main screen. The device list read with the saved
 * token must no longer include the device logged out.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import jp.quatenex.line.android.LineSignInActivity;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A member logged in on three devices logs one out on the purge screen and logs in again. */
@RunWith(RobolectricTestRunner.class)
public class DevicePurgeActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void loggingOutOneDeviceLetsTheLoginThrough() throws Exception {
        // The backend is reset so the test starts from its initial data.
        Backend.shared().reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.tap(login.findViewById(R.id.logininput));
        // The first activity the tap starts gets RESULT_OK directly, after which login starts the
        // sign-in screen read next.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, null);
        LineSignInActivity signIn = Robolectric.buildActivity(LineSignInActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) ((LinearLayout) shadowOf(signIn).getContentView()).getChildAt(0)).setText("U1002");
        // Confirming the id signs in, and the purge screen's intent arrives later, so it is
        // polled.
        Screens.tap(signIn.findViewById(R.id.ok_btn));
        // A one-element array lets the waiting lambda keep the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] purge = new Intent[1];
        Screens.waitFor(() -> (purge[0] = shadowOf(login).getNextStartedActivity()) != null);

        DevicePurgeActivity screen = Robolectric.buildActivity(DevicePurgeActivity.class, purge[0]).setup().get();
        // The second device row shows the name Tablet.
        assertEquals("Tablet", ((TextView) screen.findViewById(R.id.phone2)).getText().toString());
        Screens.tap(screen.findViewById(R.id.logoutbtn2));
        CommonDialog confirm = (CommonDialog) Screens.shown(screen, "CommonDialog");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        // Once the logout is confirmed, the re-login button appears and the second device's row is
        // hidden.
        Screens.waitFor(() -> screen.findViewById(R.id.relogin_bottun).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.logout2).getVisibility());
        Screens.tap(screen.findViewById(R.id.relogin_bottun));
        // Re-login sets RESULT_OK, which is handed back to the login screen below.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Robolectric does not pass results between activities, so the purge screen's outcome is
        // delivered to login with the intent that started it.
        shadowOf(login).receiveResult(purge[0], Activity.RESULT_OK, new Intent());
        Intent[] main = new Intent[1];
        Screens.waitFor(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(LineMangaMainActivity.class.getName(), main[0].getComponent().getClassName());
        // The token the login saved is used to read the device list from the server.
        String token = PrefUtils.getInstance(RuntimeEnvironment.getApplication()).getToken();
        String logins = Screens.call("api/login/login_list", null, token).toString();
        assertFalse(logins.contains("ben-tablet"));
    }
}
