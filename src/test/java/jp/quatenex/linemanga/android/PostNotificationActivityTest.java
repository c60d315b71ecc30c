package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

/** Job 52: my posts with an episode's number, the notice of a post that the operator removed, and deleting that post. */
@RunWith(RobolectricTestRunner.class)
public class PostNotificationActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void myPostsShowTheEpisodeNumber() throws Exception {
        Screens.call("api/book_comment/create_or_update", "book_id=e401&nickname=Aki&body=Calm+waters.", Screens.signIn());
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://post_history"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        Screens.waitFor(() -> main.findViewById(R.id.book_title) != null && main.findViewById(R.id.book_title).isShown());
        assertEquals("Ep. 1", ((TextView) main.findViewById(R.id.book_title)).getText().toString());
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
