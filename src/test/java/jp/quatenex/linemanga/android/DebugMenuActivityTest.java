/*
 * Opens the debug menu after signing in. It checks that the preferences show the session token and
 * the system phase, and that in the REAL phase the activity is already finishing once setup ends.
 */
package jp.quatenex.linemanga.android;

import android.preference.PreferenceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The debug menu shows the session's values, and the REAL phase closes it at once. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void showsTheSessionThenClosesInTheRealPhase() throws Exception {
        String token = Screens.signIn();
        PreferenceActivity menu = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        assertEquals(token, menu.findPreference("user_line_manga_access_token").getSummary());
        assertEquals("REAL", menu.findPreference("system_phase").getSummary());
        // The summaries are filled in even though the screen closes in the REAL phase.
        assertTrue(menu.isFinishing());
    }
}
