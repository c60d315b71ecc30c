/*
 * Reports comment 1 through UserReportActivity; signing in before each test resets the backend
 * replacement. The reason is picked along the screen's own path. The tap starts
 * UserReportReasonListActivity for a result, that screen is built from the started intent, its
 * first cell is clicked, and its result is handed back to the report screen. Sending a second
 * report for the same comment is refused with a toast and leaves the screen open.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting another member's comment, with a reason picked from the list. */
@RunWith(RobolectricTestRunner.class)
public class UserReportActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
    }

    private UserReportActivity open() {
        // Comment id 1 and its text build the report intent.
        return Robolectric.buildActivity(UserReportActivity.class, UserReportActivity.createCommentReportIntent(
                RuntimeEnvironment.getApplication(), 1, "What a calm start.")).setup().get();
    }

    /** Picks the first reason through the reason list, as a tap does. */
    private static void pickReason(UserReportActivity activity) {
        Screens.tap(activity.findViewById(R.id.report_reason_group));
        // If the tap started nothing, getNextStartedActivityForResult returns null and reading its
        // intent throws.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        UserReportReasonListActivity list = Robolectric.buildActivity(UserReportReasonListActivity.class, pick).setup().get();
        GridView grid = list.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // Delivers the list's result code and data to the report screen, as a device would on
        // return.
        shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void aReportIsSentOnce() {
        UserReportActivity activity = open();
        pickReason(activity);
        Screens.tap(activity.findViewById(R.id.send));
        // A successful send finishes the screen with RESULT_OK.
        Screens.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        UserReportActivity again = open();
        pickReason(again);
        Screens.tap(again.findViewById(R.id.send));
        // String.valueOf turns "no toast yet" into "null", so polling continues until the exact
        // text appears.
        Screens.waitFor(() -> "already reported".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(again.isFinishing());
    }

    @Test
    public void noReasonNoSend() {
        UserReportActivity activity = open();
        // Send stays disabled until a reason is picked.
        assertFalse(activity.findViewById(R.id.send).isEnabled());
        pickReason(activity);
        assertTrue(activity.findViewById(R.id.send).isEnabled());
    }
}
