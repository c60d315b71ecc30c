package jp.quatenex.linemanga.android;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.Backend;
import jp.quatenex.linemanga.android.realm.ProgressiveManager;
import jp.quatenex.linemanga.android.viewer.data.DataController;
import jp.quatenex.linemanga.android.viewer.data.IImageListener;
import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.net.ImageRequest;
import jp.quatenex.linemanga.android.viewer.net.Request;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.BitmapDecodeController;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.BitmapDecodeThread$BitmapDecodeListener;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.RequestBitmapDecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An image episode of a private-brand serial (Clockwork Fox, read in pages), opened by its
 * deep link. The viewer tests run in a sandbox of their own (retrofit2 instrumented), so that
 * Retrofit is first loaded there after Screens.startBackend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class OriginalPeriodicViewActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
    }

    /** Opens the episode's deep link (linemanga://viewer/<id>) and waits for the viewer's first page. */
    static <T> T openViewer(String episodeId, Class<T> viewerClass) throws Exception {
        // viewerIntent has already opened the main screen; the viewer is then opened from the
        // intent it found.
        return viewerClass.cast(Screens.open(viewerIntent(episodeId, viewerClass)));
    }

    /** The intent that the episode's deep link starts its viewer with. */
    static Intent viewerIntent(String episodeId, Class<?> viewerClass) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application's shadow is polled, not an activity's, so intents started by any screen
        // are seen.
        Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://viewer/" + episodeId))
                .setClassName(app, LineMangaMainActivity.class.getName()));
        // The one-element array carries the polled intent out of the lambda; intents for other
        // classes are taken off the queue and dropped until the viewer's shows up.
        Intent[] started = new Intent[1];
        // (the start's notices open on the way)
        Screens.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(viewerClass.getName()));
        return started[0];
    }

    private static OriginalPeriodicViewActivity open(String episodeId) throws Exception {
        OriginalPeriodicViewActivity viewer = openViewer(episodeId, OriginalPeriodicViewActivity.class);
        // The viewer counts as ready once its pager exists and holds at least one child page.
        Screens.waitFor(() -> viewer.pager != null && viewer.pager.getChildCount() > 0);
        return viewer;
    }

    @Test
    public void turnsThePagesOfAnEpisode() throws Exception {
        OriginalPeriodicViewActivity viewer = open("e701");
        // Episode e701 has four pages, and the first shows as "1 / 4".
        assertEquals("1 / 4", viewer.viewerMenu.getPageText().toString());

        // a tap on the left of a right-to-left page turns to the next one
        viewer.clickListener.onPreviousPageRequested();
        Screens.waitFor(() -> viewer.pager.getCurrentPosition() == 1);
        // Position 1 is displayed as page 2 of 4.
        assertEquals("2 / 4", viewer.viewerMenu.getPageText().toString());
    }

    @Test
    public void theReadDirectionSwitchesTwiceOnTheSameEpisode() throws Exception {
        // The controller is kept and viewer.get() is read afresh at each step, because the
        // direction toggle builds the screen again.
        ActivityController<OriginalPeriodicViewActivity> viewer = Robolectric.buildActivity(OriginalPeriodicViewActivity.class,
                viewerIntent("e701", OriginalPeriodicViewActivity.class)).setup();
        Screens.waitFor(() -> viewer.get().pager != null && viewer.get().pager.getChildCount() > 0);
        viewer.get().clickListener.onPreviousPageRequested();
        Screens.waitFor(() -> viewer.get().pager.getCurrentPosition() == 1);

        // the menu's direction button builds the screen again, read vertically, with the page read kept
        viewer.get().menuListener.onReadDirectionToggled();
        // Vertical mode is recognised by scrollView being set; the reading data saved under p7
        // must then hold page index 1, the page turned to above.
        Screens.waitFor(() -> viewer.get().scrollView != null);
        assertEquals(1, ProgressiveManager.getInstance().loadPeriodicReadingData(viewer.get(), "p7").getPageIndex());
        // Toggling back rebuilds the paged view, and bookId must still be e701, so two switches in
        // a row keep the same episode.
        viewer.get().menuListener.onReadDirectionToggled();
        Screens.waitFor(() -> viewer.get().pager != null && viewer.get().pager.getChildCount() > 0);
        assertEquals("e701", viewer.get().bookId);
    }

    @Test
    public void aPageAfterOneWhoseImageDidNotComeIsStillDecoded() throws Exception {
        // A 4×4 PNG gives valid image bytes for the second request.
        Bitmap page = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapDecodeController decoder = new BitmapDecodeController();
        List<Integer> results = Collections.synchronizedList(new ArrayList<>());
        // The latch waits for two callbacks: one for the request with no data and one for the
        // request it enqueues.
        CountDownLatch decoded = new CountDownLatch(2);
        BitmapDecodeThread$BitmapDecodeListener listener = new BitmapDecodeThread$BitmapDecodeListener() {
            @Override
            public void onDecodeFinished(int resultCode, int requestId, int position, Bitmap bitmap) {
                results.add(resultCode);
                // page 1 comes in while page 0, whose image did not come (no data), is reported
                if (position == 0) {
                    // This reuses the same listener, so the second result also lands in results
                    // and counts the latch down.
                    decoder.enqueue(new RequestBitmapDecode(4, 1, png.toByteArray(), null, true, this));
                }
                decoded.countDown();
            }
        };
        decoder.enqueue(new RequestBitmapDecode(4, 0, null, null, true, listener));
        assertTrue(decoded.await(10, TimeUnit.SECONDS));
        // Results must come in order: -1 for the request with no data, then 0 for the decoded PNG,
        // so a failed first request does not stop the next.
        assertEquals(Arrays.asList(-1, 0), results);
    }

    @Test
    public void aDownloadedPageReachesItsViewAsLoaded() throws Exception {
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        IImageListener view = new IImageListener() {
            @Override
            public void onImageError(Request request) {
                answers.add("error");
            }

            @Override
            public void onImageLoaded(Request request) {
                answers.add("loaded");
            }
        };
        // The request goes straight to the shared DataController with LineMangaImage's instance as
        // its store, fetching page.png from the backend.
        DataController.getInstance().sendRequest(new ImageRequest("page", 1, 0,
                new URL(Backend.shared().url() + "ad/img/page.png"), LineMangaImage.getInstance(), view), 2);
        Screens.waitFor(() -> !answers.isEmpty());
        // Exactly one answer, "loaded", and no error.
        assertEquals(Arrays.asList("loaded"), answers);
    }

    @Test
    public void aLockedNextEpisodeAsksToUnlockInsteadOfShowing() throws Exception {
        OriginalPeriodicViewActivity viewer = open("e702");
        // past the last page: episode 3 waits for its free time or coins; the choice opens 300 ms on
        viewer.canScrollNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(((DialogFragment) Screens.shown(viewer, "CommonDialog")).getDialog().isShowing());
        // bookId is unchanged, so the viewer did not move on to the locked episode.
        assertEquals("e702", viewer.bookId);
    }
}
