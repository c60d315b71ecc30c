package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notices the main screen pops up at its start, and the notice board. */
@RunWith(RobolectricTestRunner.class)
public class MangaBBSNoticeActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
    }

    private static LineMangaMainActivity openMain(String uri) throws Exception {
        // The intent names the activity class explicitly, so the deep link goes straight to
        // LineMangaMainActivity rather than through intent resolution.
        return (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
    }

    /** The notice popup that the main screen shows a moment after it opens. */
    private static DialogFragment noticeShown(LineMangaMainActivity main) {
        FragmentManager manager = main.getSupportFragmentManager();
        Screens.waitFor(() -> {
            // The paused main looper's clock is moved 100 ms per poll; without that, delayed posts
            // on it would never run and the fragment would never be added.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return manager.findFragmentByTag("NOTICE_DIALOG_FRAGMENT") != null;
        });
        return (DialogFragment) manager.findFragmentByTag("NOTICE_DIALOG_FRAGMENT");
    }

    @Test
    public void startupNoticesShowOnceEach() throws Exception {
        LineMangaMainActivity main = openMain("linemanga://home");
        DialogFragment notice = noticeShown(main);
        assertEquals("For you", ((TextView) notice.getDialog().findViewById(R.id.title)).getText().toString());
        Screens.tap(notice.getDialog().findViewById(R.id.cancel_btn));
        // Closing the first notice, "For you", must record its id n3 in the read set that
        // PrefUtils keeps.
        assertTrue(PrefUtils.getInstance(main).getReadNoticeIdSet().contains("n3"));
        // and the notice library's popups of the notices in force
        assertEquals(NoticeNotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Opened again, the main screen skips n3, now read, and pops the next notice, "Spring
        // sale".
        main = openMain("linemanga://home");
        notice = noticeShown(main);
        assertEquals("Spring sale", ((TextView) notice.getDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void myMenuOpensTheNoticeBoard() throws Exception {
        LineMangaMainActivity main = openMain("linemanga://mymenu");
        // the board's new documents (2) counted and marked on the row
        Screens.waitFor(() -> main.findViewById(R.id.information_new_badge) != null && main.findViewById(R.id.information_new_badge).isShown());
        // Tapping the information row starts MangaBBSNoticeActivity, which the test then builds
        // from that same intent.
        Screens.tap(main.findViewById(R.id.information));
        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals(MangaBBSNoticeActivity.class.getName(), board.getComponent().getClassName());
        MangaBBSNoticeActivity screen = Robolectric.buildActivity(MangaBBSNoticeActivity.class, board).setup().get();
        // The board's WebView is the second child of the content view; its last loaded URL must
        // hold the board's notice path followed by a query.
        WebView page = (WebView) ((ViewGroup) shadowOf(screen).getContentView()).getChildAt(1);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("notice/board/notice?"));

        // the board's picture picker (request 101) closed with OK but no picture
        screen.onActivityResult(101, android.app.Activity.RESULT_OK, null);
        // An OK result with a null data intent must leave the board screen open.
        assertFalse(screen.isFinishing());
    }
}
