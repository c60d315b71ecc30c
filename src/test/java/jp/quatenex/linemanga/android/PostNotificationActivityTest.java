package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My posts with an episode's number, the notice of a post that the operator removed, and deleting that post. */
@RunWith(RobolectricTestRunner.class)
public class PostNotificationActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void myPostsShowTheEpisodeNumber() throws Exception {
        // Screens.signIn returns the token used for the API call; the comment is on episode e401,
        // which the history lists as Ep. 1.
        Screens.call("api/book_comment/create_or_update", "book_id=e401&nickname=Aki&body=Calm+waters.", Screens.signIn());
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://post_history"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // The row's title view must exist and be shown before its text is read.
        Screens.waitFor(() -> main.findViewById(R.id.book_title) != null && main.findViewById(R.id.book_title).isShown());
        assertEquals("Ep. 1", ((TextView) main.findViewById(R.id.book_title)).getText().toString());
    }

    @Test
    public void aPostIsDeletedAfterACommentWrittenMeanwhile() throws Exception {
        String token = Screens.signIn();
        Screens.call("api/book_comment/create_or_update", "book_id=e401&nickname=Aki&body=Calm+waters.", token);
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://post_history"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        ListView list = main.findViewById(R.id.list);
        // The wait is on the row, since rows exist only once the history has arrived.
        Screens.waitFor(() -> Screens.row(list, R.id.book_title, "Ep. 1") != null);
        // another screen covers the list while a comment is written there, as the comment screen does
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Screens.call("api/book_comment/create_or_update", "book_id=e402&nickname=Aki&body=Still+calm.", token);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("filter_comment_create"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Screens.waitFor(() -> Screens.row(list, R.id.book_title, "Ep. 2") != null);

        // The delete button is looked up inside the Ep. 1 row, so the older post is the one
        // removed.
        Screens.tap(Screens.row(list, R.id.book_title, "Ep. 1").findViewById(R.id.delete));
        // the confirmation; the main screen's startup notice, whose answer comes when it comes, may show after it
        Screens.tap(ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.ok_btn) != null)
                .reduce((first, last) -> last).get().findViewById(R.id.ok_btn));
        // After deletion Ep. 1 leaves the list while Ep. 2 stays.
        Screens.waitFor(() -> Screens.row(list, R.id.book_title, "Ep. 1") == null);
        assertTrue(Screens.row(list, R.id.book_title, "Ep. 2") != null);
        assertEquals(2, Screens.call("api/comment_user_report/my_comment_list", null, token)
                .getAsJsonObject("result").getAsJsonArray("comments").size());
    }

    @Test
    public void leavingBeforeTheRemovedPostIsExplainedIsNoCrash() throws Exception {
        Screens.signIn();
        // create().start() stops short of resume, so the screen is destroyed while r1's answer is
        // still queued.
        ActivityController<PostNotificationActivity> screen = Robolectric.buildActivity(PostNotificationActivity.class,
                PostNotificationActivity.createIntent(RuntimeEnvironment.getApplication(), "r1")).create().start();
        Thread.sleep(1000); // the answer (r1 has the contact form) waits on the main looper
        screen.destroy();
        // Idling the looper delivers that answer to the destroyed screen; the test passes if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRemovedPostIsExplainedAndDeleted() throws Exception {
        String token = Screens.signIn();
        // r1 is the removed post; its reason text fills in once the answer arrives.
        PostNotificationActivity activity = Robolectric.buildActivity(PostNotificationActivity.class,
                PostNotificationActivity.createIntent(RuntimeEnvironment.getApplication(), "r1")).setup().get();
        TextView reason = activity.findViewById(R.id.delete_reason);
        Screens.waitFor(() -> reason.length() > 0);
        assertEquals("Advertising is not allowed in comments.", reason.getText().toString());

        Screens.tap(activity.findViewById(R.id.delete_button));
        // Deleting finishes the screen with RESULT_OK and comment_deleted true, and the backend
        // then lists no comments for the user.
        Screens.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("comment_deleted", false));
        assertEquals(0, Screens.call("api/comment_user_report/my_comment_list", null, token)
                .getAsJsonObject("result").getAsJsonArray("comments").size());
    }
}
