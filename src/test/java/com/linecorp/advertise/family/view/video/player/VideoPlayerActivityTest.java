/*
 * Runs the end-page video ad from load to close under Robolectric against the shared backend. The
 * test loads ads for a key, shows the second one in an ad view and taps play, then builds the
 * full-screen activity from the intent Robolectric recorded. It feeds the player a surface,
 * toggles pause and play through the controls, and presses Back twice. await polls every 50 ms for
 * up to 20 s and idles the main looper each time, so posted callbacks run on the test thread. A
 * second test checks that a new stream player starts at position 0 with duration -1.
 */
package com.linecorp.advertise.family.view.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.linecorp.advertise.family.R;
import com.linecorp.advertise.family.api.LineAdvertise;
import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.manager.LineNativeAdsManager;
import com.linecorp.advertise.family.view.LineAdView;
import com.linecorp.multimedia.MMPlayer;
import com.linecorp.multimedia.MMPlayerExoPlayerImpl;
import com.linecorp.multimedia.ui.LineVideoView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerActivityTest {

    @Test
    public void theEndPageVideoAdOpensFullScreenItsButtonPausesAndPlaysItAndBackCloses() throws Exception {
        // Called before init and load so the shared backend is in place when ads are requested;
        // the return value is not needed.
        Backend.shared();
        LineAdvertise.init(RuntimeEnvironment.getApplication(), "token", "TW", "YOUR_ADVERTISE_APP_ID", "1.0");
        // A copy-on-write list, because the callbacks may run on another thread while await reads
        // the list on this one.
        List<List<LineAdvertiseContent>> loaded = new CopyOnWriteArrayList<>();
        LineNativeAdsManager adsManager = new LineNativeAdsManager("l.YOUR_ENDPAGE_CARD_ID");
        adsManager.loadListener = (code, contents) -> loaded.add(contents);
        adsManager.load();
        await(() -> !loaded.isEmpty());
        // The second content of the first load, which must be the video card end-card-2.
        LineAdvertiseContent videoAd = loaded.get(0).get(1);
        assertEquals("end-card-2", videoAd.getContent());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LineAdView adView = new LineAdView(host);
        host.setContentView(adView);
        adView.setAdContent(videoAd);
        List<Boolean> shown = new CopyOnWriteArrayList<>();
        adView.setOnAdResultListener(new OnAdResultListener() {
            public void onSuccess() {
                shown.add(true);
            }

            public void onFailure() {
                shown.add(false);
            }
        });
        await(() -> !shown.isEmpty());
        // Exactly [true]: one result, and it is a success.
        assertEquals(List.of(true), shown);

        adView.findViewById(R.id.video_ad_content_play_button).performClick();
        // Robolectric records the started activity instead of launching it, so the test builds it
        // from that intent.
        Intent fullScreen = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), fullScreen.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, fullScreen).setup().get();
        LineVideoView video = player.findViewById(com.linecorp.multimedia.R.id.video_player_video);
        // the display hands the player's view its surface, which this host never draws
        TextureView surface = (TextureView) video.getChildAt(0);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        await(video::isPlaying);

        // a tap on the video shows the controls; their button pauses the playback and plays it again
        video.performClick();
        // Runs the work the click posted, so the controls exist before the button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View playPause = player.findViewById(com.linecorp.multimedia.R.id.play_pause_button);
        // The underlying player is checked, so the test sees the real playback state and not just
        // the view's.
        MMPlayer media = video.getPlayer().player;
        playPause.performClick();
        await(() -> !media.isPlaying());
        playPause.performClick();
        await(media::isPlaying);

        // Back again while the player closes
        player.onBackPressed();
        // The second Back arrives while the first is closing the player; the test then waits for
        // it to finish.
        player.onBackPressed();
        await(player::isFinishing);
    }

    @Test
    public void aNewStreamPlayerIsAtItsStartWithItsDurationUnknown() {
        // No media or listener and the main looper; -1 means the duration is not yet known.
        MMPlayer player = new MMPlayerExoPlayerImpl(null, null, Looper.getMainLooper());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(-1, player.getDuration());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met right at the deadline still passes,
        // and one still false fails here.
        assertTrue(done.getAsBoolean());
    }
}
