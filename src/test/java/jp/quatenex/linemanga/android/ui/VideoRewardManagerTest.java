package jp.quatenex.linemanga.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Backend;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoRewardManagerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void aMovieRewardWatchedThroughAMoAdFinishesAndIsRecorded() throws Exception {
        Backend.shared();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // as BaseVideoRewardActivity.initMovieReward and onResume do
        VideoRewardManager manager = VideoRewardManager.getInstance();
        manager.setOwner(screen, new AdfurikunMovieRewardListener() {
            public void onPrepareSuccess() {
                events.add("prepared");
            }

            public void onPrepareFailure(AdfurikunMovieError error) {
                events.add("prepare failed " + error.errorType);
            }

            public void onStartPlaying(MovieData movieData) {
                events.add("start " + ((MovieRewardData) movieData).adnetworkKey);
            }

            public void onFinishedPlaying(MovieData movieData) {
                events.add("finished " + ((MovieRewardData) movieData).adnetworkKey);
            }

            public void onFailedPlaying(MovieData movieData) {
                events.add("failed");
            }

            public void onAdClose(MovieData movieData) {
                events.add("close");
            }
        });
        manager.movieReward.load();
        await(() -> !events.isEmpty());
        assertEquals(List.of("prepared"), events);
        assertTrue(manager.movieReward.isPrepared());

        // as ShortenChargeActivity.startMovieReward does
        manager.movieReward.play();
        await(() -> events.contains("close"));
        assertEquals(List.of("prepared", "start 6010", "finished 6010", "close"), events);
        await(() -> count("adfurikun:finish:reward-amoad") == 1 && count("adfurikun:impression:reward-amoad") == 1);
    }

    private static int count(String key) {
        try (Scanner in = new Scanner(new URL(Backend.shared().url() + "ad/counts").openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).optInt(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
