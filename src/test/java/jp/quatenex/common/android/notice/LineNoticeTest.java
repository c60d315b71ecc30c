/*
 * Exercises the notice library against the shared Backend. setUp calls init and then sets every
 * config value before any request. Each request answers through the main looper, and await runs
 * that looper until a condition holds or 10 s pass. Activities the library starts are taken from
 * the shadow application and built with Robolectric, so the tests can drive their dialogs and web
 * views.
 */
package jp.quatenex.common.android.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.NoticeBoardActivity;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The notice library as the app sets it up (LineManga.onCreate) and calls it, against the notice
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineNoticeTest {

    private Application app;

    @Before
    public void setUp() {
        // Backend.shared() is called before the library is configured, so the backend exists
        // before any request is sent.
        Backend.shared();
        app = RuntimeEnvironment.getApplication();
        // init comes before the config setters, and the tests start only after both.
        LineNotice.init(app);
        LineNoticeConfig.setAppId("YOUR_LAN_APP_ID");
        LineNoticeConfig.setPhase(LineNoticePhase.REAL);
        LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);
        LineNoticeConfig.setLanguage("en");
        LineNoticeConfig.setCountry("TW");
    }

    @Test
    public void noticesInForceShowOneAfterAnotherAndStayReadOnceRead() {
        LineNotice.showNotices(true, null);
        // The notice screen starts only after the background fetch, so it is polled for instead of
        // read at once.
        Intent started = awaitStarted();
        assertEquals(NoticeNotificationActivity.class.getName(), started.getComponent().getClassName());

        // setup() runs the activity through create, start and resume, and that shows the first
        // dialog.
        ActivityController<NoticeNotificationActivity> popup = Robolectric.buildActivity(NoticeNotificationActivity.class, started).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome", shadowOf(first).getTitle().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The next dialog is posted to the main looper, so it appears only after the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        // the update offer: the app (1.0) is older than the release (1.1.0)
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(second).getTitle().toString());
        // Declining the update leaves no more notices, so the popup finishes.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.get().isFinishing());

        List<NoticeCallbackResult<List<NotificationData>>> answers = new ArrayList<>();
        // A second forced request finds every notice already read, so the answer is empty and no
        // activity starts.
        LineNotice.showNotices(true, (success, result) -> answers.add(result));
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0).getData().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginScreenShowsOnlyForceUpdateAndMaintenanceNotices() {
        NoticeOption option = new NoticeOption();
        option.addShowingType(NotificationType.forceupdate);
        option.addShowingType(NotificationType.maintenance);
        List<NoticeCallbackResult<List<NotificationData>>> answers = new ArrayList<>();
        // The option limits the request to force-update and maintenance notices, and the backend
        // has neither, so the answer succeeds with an empty list.
        LineNotice.showNotices(true, option, (success, result) -> answers.add(result));
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0).isSuccess());
        assertTrue(answers.get(0).getData().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void boardOpensItsPagesAndItsDocumentsStopCountingAsNew() {
        List<Integer> counts = new ArrayList<>();
        LineNotice.getBoardNewCount("notice", (success, result) -> counts.add(result.getData().getNewCount()));
        await(() -> counts.size() == 1);
        // Before the board is opened, two of its documents count as new.
        assertEquals(2, (int) counts.get(0));

        LineNotice.showBoard("notice");
        Intent board = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticeBoardActivity.class.getName(), board.getComponent().getClassName());
        NoticeBoardActivity activity = Robolectric.buildActivity(NoticeBoardActivity.class, board).setup().get();
        // The WebView is the second child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) shadowOf(activity).getContentView()).getChildAt(1);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/notice/board/notice?appId=YOUR_LAN_APP_ID"));

        LineNotice.getBoardNewCount("notice", (success, result) -> counts.add(result.getData().getNewCount()));
        await(() -> counts.size() == 2);
        // Opening the board marks its documents as read, so the count drops from 2 to 0.
        assertEquals(0, (int) counts.get(1));
    }

    @Test
    public void appInfoGivesTheLatestReleaseAndItsMarketLink() {
        List<AppInfoData> infos = new ArrayList<>();
        LineNotice.getAppInfo((success, result) -> infos.add(result.getData()));
        await(() -> !infos.isEmpty());
        assertEquals("1.1.0", infos.get(0).getVersion());
        assertEquals("market://details?id=jp.linebd.lbdmanga", infos.get(0).getMarketAppLink());
    }

    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        // A lambda can only capture an effectively final local, so the one-slot array carries the
        // started intent out of the condition.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until the background request has answered. */
    static void await(BooleanSupplier done) {
        // Each round idles the main looper and then sleeps 10 ms so background threads can post;
        // after 10 s it fails with "no answer".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt while sleeping fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
