package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 52: the notice of a post that the operator removed, and deleting that post. */
@RunWith(RobolectricTestRunner.class)
public class PostNotificationActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void theRemovedPostIsExplainedAndDeleted() throws Exception {
        String token = Screens.signIn();
        PostNotificationActivity activity = Robolectric.buildActivity(PostNotificationActivity.class,
                PostNotificationActivity.createIntent(RuntimeEnvironment.getApplication(), "r1")).setup().get();
        TextView reason = activity.findViewById(R.id.delete_reason);
        Screens.waitFor(() -> reason.length() > 0);
        assertEquals("Advertising is not allowed in comments.", reason.getText().toString());

        Screens.tap(activity.findViewById(R.id.delete_button));
        Screens.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("comment_deleted", false));
        assertEquals(0, Screens.call("api/comment_user_report/my_comment_list", null, token)
                .getAsJsonObject("result").getAsJsonArray("comments").size());
    }
}
