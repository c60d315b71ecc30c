/*
 * Drives the transcoding service through its binder under Robolectric. Each test builds the
 * service, binds it, queues tasks with a stub callback, and waits on that callback's future for
 * the finish flag. The first test then polls until the service has stopped itself. The second
 * queues a task with a backwards trim range ahead of a plain task, to show one failed task does
 * not block the next. The third calls the worker's trim-setting parser directly.
 */
package com.linecorp.multimedia.transcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.linecorp.multimedia.transcoding.ffmpeg.MediaInfoParcelable;
import com.linecorp.recorder.policy.VideoTranscodingQuality;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A client binds the transcoding service and queues a transcode (no app screen uses it). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoTranscodingServiceTest {

    /** A client that leaves the command to the service and takes the FFmpeg engine. */
    static class Client extends IVideoTranscodingServiceCallback.Stub {
        /**
         * The finish callback arrives on another thread, so the test blocks on this future with a
         * timeout instead of reading a field.
         */
        final CompletableFuture<Boolean> finished = new CompletableFuture<>();

        public void onProgress(int progress) {
        }

        public void onFinished(boolean success) {
            // Only the first call sets the value; a later complete on an already completed future
            // has no effect.
            finished.complete(success);
        }

        public List<String> requestCommand(String inputPath, String outputPath, MediaInfoParcelable info) {
            return null;
        }

        public boolean isReady() {
            // The second test overrides this to true, which its own comment ties to the MediaCodec
            // engine.
            return false;
        }

        public boolean keepsAudio() {
            return false;
        }

        /**
         * Null means no trim settings, so the task runs over the whole input.
         */
        public List<String> getTrimSettings() {
            return null;
        }
    }

    @Test
    public void aQueuedTranscodeIsAnsweredAndTheIdleServiceStopsItself() throws Exception {
        // create() runs onCreate without any start command, and get() returns the live instance so
        // onBind and the shadow can be reached.
        VideoTranscodingService service = Robolectric.buildService(VideoTranscodingService.class).create().get();
        IVideoTranscodingService binder = (IVideoTranscodingService) service.onBind(new Intent());
        Client client = new Client();
        binder.startTranscoding("/sdcard/in.mp4", "/sdcard/out.mp4", client, null);

        // the FFmpeg launcher is a native library that this host lacks: the transcode fails
        assertFalse(client.finished.get(20, TimeUnit.SECONDS));
        // The self-stop can come after the finish callback and on another thread, so this polls
        // every 20 ms for up to 5 s instead of asserting at once.
        long deadline = System.currentTimeMillis() + 5000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTrimEndingBeforeItsStartFailsThatTaskAndTheQueueGoesOn() throws Exception {
        VideoTranscodingService service = Robolectric.buildService(VideoTranscodingService.class).create().get();
        IVideoTranscodingService binder = (IVideoTranscodingService) service.onBind(new Intent());
        // a client of the MediaCodec engine whose trim ends at 1 s but starts at 5 s
        Client trimmed = new Client() {
            public boolean isReady() {
                return true;
            }

            public List<String> getTrimSettings() {
                // The values are quality, start time and end time in microseconds, then the audio
                // flag. The empty quality falls back to the default policy, and a 5 000 000 µs
                // start after a 1 000 000 µs end makes the range invalid.
                return Arrays.asList("", "5000000", "1000000", "false");
            }
        };
        Client next = new Client();
        binder.startTranscoding("/sdcard/in.mp4", "/sdcard/trimmed.mp4", trimmed, null);
        // Queued behind the trimmed task, so it runs only if the queue continues after that task
        // fails.
        binder.startTranscoding("/sdcard/in.mp4", "/sdcard/out.mp4", next, null);

        assertFalse(trimmed.finished.get(20, TimeUnit.SECONDS));
        // This task fails for the same reason as in the first test (no native launcher on this
        // host), but it must still be answered.
        assertFalse(next.finished.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void trimSettingsNeedFourValuesAndOneBadTimeClearsTheRange() {
        // Three values are one short of the four parse needs, so it returns null instead of
        // guessing.
        assertNull(TranscodingWorker.MediaCodecInfo.parse(Arrays.asList("HIGH", "0", "1000000")));
        // The end time "abc" is not a number, which resets the valid start of 1 000 000 to -1 as
        // well; "TRUE" still counts as true for the audio flag.
        TranscodingWorker.MediaCodecInfo info = TranscodingWorker.MediaCodecInfo.parse(Arrays.asList("", "1000000", "abc", "TRUE"));
        assertEquals(-1, info.startTimeUs);
        assertFalse(TranscodingWorker.hasTrimRange(info));
        assertTrue(info.audioDisabled);
        assertEquals(VideoTranscodingQuality.DEFAULT.policy, info.policy);
        // A start of 0 counts as a range, so -1 and not 0 is what marks a missing start.
        assertTrue(TranscodingWorker.hasTrimRange(TranscodingWorker.MediaCodecInfo.parse(Arrays.asList("", "0", "5000000", "false"))));
    }
}
