/*
 * Runs MediaExtractor over one file at a time on its own looper thread and feeds samples to the
 * MediaTrack consumers a listener selects, reporting events on the creating thread's looper or the
 * main looper. A run passes through start(), ExtractorHandler MSG_START (metadata, trim sync time,
 * track formats), OutgoingEventHandler MSG_START and MSG_SELECT_TRACKS, complete(), and then
 * ExtractorHandler MSG_COMPLETE (select, seek). After that, tracks pull samples through
 * InternalInputBufferListener. The extractingInfo field, guarded by this object's lock, marks the
 * live run. finish() clears it and posts MSG_FINISH, which releases the extractor and reports the
 * result.
 */
package com.linecorp.recorder.core;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.linecorp.recorder.TrimRange;
import com.linecorp.recorder.core.exceptions.ExtractingCancelException;
import com.linecorp.recorder.util.MediaMetaInfo;
import com.linecorp.recorder.util.MediaMetaInfoUtil;
import com.linecorp.recorder.util.SampleBufferHolder;
import com.linecorp.recorder.util.SampleBufferPool;
import com.linecorp.recorder.util.SampleBufferQueue;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaTrackExtractor {

    /**
     * Created on the worker thread inside the constructor and set to null by stop(). complete()
     * checks it so that results arriving after a stop are dropped.
     */
    private ExtractorHandler extractorHandler;

    /**
     * The run in progress, or null when idle. Handlers compare their message's info object with
     * this field to ignore messages from runs that have already finished or been replaced.
     */
    private InternalExtractingInfo extractingInfo;

    private final OutgoingEventHandler eventHandler;

    private final SampleBufferPool sampleBufferPool;

    public MediaTrackExtractor() {

        // Listener callbacks are delivered on the calling thread's looper if it has one, otherwise
        // on the main looper.
        Looper eventLooper = Looper.myLooper();
        if (eventLooper == null) {
            eventLooper = Looper.getMainLooper();
        }
        eventHandler = new OutgoingEventHandler(this, eventLooper);

        sampleBufferPool = new SampleBufferPool();

        // The constructor blocks on this until the worker thread has created extractorHandler, so
        // the field is set before any public method can use it.
        final ConditionVariable handlerReady = new ConditionVariable();

        synchronized (this) {
            new Thread("MediaTrackExtractor") {
                @Override
                public void run() {
                    // Looper.prepare must run before the Handler is created, because the Handler
                    // binds to this thread's looper. loop() then runs until MSG_STOP quits it.
                    Looper.prepare();
                    extractorHandler = new ExtractorHandler(
                            MediaTrackExtractor.this,
                            Looper.myLooper(),
                            eventHandler);
                    handlerReady.open();
                    Looper.loop();
                }
            }.start();
        }

        handlerReady.block();
    }

    public final synchronized void start(
            String path,
            TrimRange trimRange,
            OnExtractListener listener) {

        // A new run is accepted only after finish() has cleared the previous one, whether by error,
        // cancel or normal completion.
        if (extractingInfo != null) {
            throw new IllegalStateException("Extractor is already started.");
        }

        // The same info object travels through every message of this run, which lets later
        // handlers match it against the extractingInfo field.
        final InternalExtractingInfo extractingInfo = new InternalExtractingInfo(path, trimRange, listener);
        this.extractingInfo = extractingInfo;
        extractorHandler.sendMessage(extractorHandler.obtainMessage(ExtractorHandler.MSG_START, extractingInfo));
    }

    /**
     * Cancel is reported to the listener as a failure carrying ExtractingCancelException. It does
     * nothing when no run is active.
     */
    public final void cancel() {
        finish(new ExtractingCancelException("Extracting is canceled."));
    }

    /**
     * Cancels any active run, then queues MSG_STOP behind the pending MSG_FINISH so the run is
     * torn down before the worker looper quits. A second call returns early because
     * extractorHandler is already null.
     */
    public final synchronized void stop() {

        if (extractorHandler == null) {
            return;
        }

        cancel();
        extractorHandler.sendEmptyMessage(ExtractorHandler.MSG_STOP);
        extractorHandler = null;
    }

    /**
     * Ends the current run once: a null exception means normal completion and any other value
     * means failure. Clearing extractingInfo lets start() accept a new run and turns later
     * finish() and complete() calls for the old run into no-ops. The actual cleanup happens on the
     * worker thread in MSG_FINISH.
     */
    private synchronized void finish(Exception exception) {

        if (extractingInfo == null) {
            // Already finished
            return;
        }

        extractingInfo.error = exception;

        final Message msg = extractorHandler.obtainMessage(ExtractorHandler.MSG_FINISH, extractingInfo);
        extractorHandler.sendMessage(msg);

        extractingInfo = null;
    }

    /**
     * Called from OutgoingEventHandler after the listener has chosen tracks. It forwards the run
     * to the worker thread so that track selection happens there.
     */
    private synchronized void complete(InternalExtractingInfo extractingInfo) {

        // Discard if a new extraction is started.
        if (extractorHandler == null || this.extractingInfo != extractingInfo) {
            return;
        }

        final Message msg = extractorHandler.obtainMessage(ExtractorHandler.MSG_COMPLETE, extractingInfo);
        extractorHandler.sendMessage(msg);
    }

    /**
     * Per-run state shared between the caller, the worker thread and the event thread.
     */
    static class InternalExtractingInfo {
        /**
         * Indices of tracks that have delivered end of stream. The run counts as complete once the
         * size of this set reaches selectedTrackCount.
         */
        final Set<Integer> finishedTracks = new HashSet<>();
        final String path;
        final TrimRange trimRange;
        final OnExtractListener listener;

        boolean started;
        long startTimeUs;
        long endTimeUs;

        long trimStartUs;

        Exception error;

        MediaMetaInfo metaInfo;

        MediaExtractor mediaExtractor;
        MediaTrackFormat[] trackFormats;
        MediaTrack[] tracks;
        int selectedTrackCount;

        SampleBufferQueue[] sampleBufferQueues;

        public InternalExtractingInfo(String path, TrimRange trimRange, OnExtractListener listener) {
            this.path = path;
            this.trimRange = trimRange;
            this.listener = listener;

            // Without a trim range, timestamps pass through unchanged because startTimeUs stays 0.
            // With a trim range, started is false, so the first sample read sets startTimeUs and
            // output times are rebased to begin at 0.
            this.started = trimRange == null;
            this.startTimeUs = 0;
            // Long.MAX_VALUE means there is no end limit. readSample treats any sample after
            // endTimeUs as end of stream.
            this.endTimeUs = trimRange != null ? trimRange.endTimeUs : Long.MAX_VALUE;
            // Replaced by the sync time found in MSG_START when that lookup succeeds.
            this.trimStartUs = trimRange != null ? trimRange.startTimeUs : 0;
        }

    }

    public interface OnExtractListener {
        void onStart(
                String path,
                MediaMetaInfo metaInfo,
                long trimStartUs,
                long expectedTrimEndUs);

        void onProgress(long extractedTimeUs);

        void onError(Exception e);

        /**
         * Returns an array in which entry i is the consumer for extractor track i, or null to
         * leave that track unselected. A null result is treated as an empty array, which ends the
         * run as a failure.
         */
        MediaTrack[] selectTracks(MediaTrackFormat[] formats);
    }

    /**
     * Runs on the caller's looper and turns run events into listener calls. Its message codes are
     * separate from ExtractorHandler's codes.
     */
    static class OutgoingEventHandler extends Handler {

        static final int MSG_START = 0;
        static final int MSG_SELECT_TRACKS = 1;
        static final int MSG_PROGRESS = 2;
        static final int MSG_COMPLETE = 3;
        static final int MSG_ERROR = 4;

        private final MediaTrackExtractor extractor;

        public OutgoingEventHandler(MediaTrackExtractor extractor, Looper looper) {
            super(looper);
            this.extractor = extractor;
        }

        /**
         * Requires error to be set beforehand; callers set it either in finish() or in MSG_FINISH.
         */
        public final void dispatchFailure(InternalExtractingInfo extractionInfo) {
            if (extractionInfo.error == null) {
                throw new IllegalStateException("Could not dispatch Fail. Because exception is null.");
            }

            sendMessage(obtainMessage(MSG_ERROR, extractionInfo));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            InternalExtractingInfo extractingInfo = (InternalExtractingInfo) msg.obj;
            final OnExtractListener listener = extractingInfo.listener;
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case MSG_START:
                    listener.onStart(
                            extractingInfo.path,
                            extractingInfo.metaInfo,
                            extractingInfo.trimStartUs,
                            extractingInfo.endTimeUs);
                    break;
                case MSG_SELECT_TRACKS:
                    // Holding the extractor's lock keeps the run from being finished or replaced
                    // between the check that it is still current and the complete() call.
                    synchronized (extractor) {
                        if (extractor.extractingInfo != extractingInfo) {
                            break;
                        }
                        extractingInfo.tracks = listener.selectTracks(extractingInfo.trackFormats);
                        if (extractingInfo.tracks == null) {
                            extractingInfo.tracks = new MediaTrack[0];
                        }
                        extractor.complete(extractingInfo);
                    }
                    break;
                case MSG_PROGRESS:
                    synchronized (extractor) {
                        if (extractor.extractingInfo != extractingInfo) {
                            break;
                        }
                        // The value is the lesser of the trim end and the duration multiplied by
                        // 1000, minus the trim start. For example, no trim end (Long.MAX_VALUE), a
                        // duration of 10000 and trimStartUs 0 give 10,000,000.
                        listener.onProgress(Math.min(extractingInfo.endTimeUs, extractingInfo.metaInfo.duration * 1000L) - extractingInfo.trimStartUs);
                    }
                    break;
                case MSG_ERROR:
                    listener.onError(extractingInfo.error);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the worker thread and performs all MediaExtractor work for a run.
     */
    static class ExtractorHandler extends Handler {

        static final int MSG_START = 0;
        static final int MSG_COMPLETE = 1;
        static final int MSG_FINISH = 2;
        static final int MSG_STOP = 3;

        private final MediaTrackExtractor extractor;
        private final OutgoingEventHandler eventHandler;

        public ExtractorHandler(MediaTrackExtractor extractor, Looper looper, OutgoingEventHandler eventHandler) {
            super(looper);
            this.extractor = extractor;
            this.eventHandler = eventHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:

                    InternalExtractingInfo extractingInfo = (InternalExtractingInfo) msg.obj;

                    // Extract meta data
                    extractingInfo.metaInfo = MediaMetaInfoUtil.extractMetaInfo(extractingInfo.path);

                    try {
                        if (extractingInfo.trimRange != null) {
                            // Moves the trim start to the sync time found for the requested start
                            // under the range's sync mode.
                            extractingInfo.trimStartUs = MediaMetaInfoUtil.findSyncTime(
                                    extractingInfo.path,
                                    extractingInfo.trimRange.startTimeUs,
                                    extractingInfo.trimRange.getSyncMode());
                        }

                        // If the sync time lands past the trim end, the end is moved to 50,000 µs
                        // after it. For example, a trim of 2,000,000–2,100,000 whose sync time is
                        // 3,000,000 gets endTimeUs 3,050,000.
                        if (extractingInfo.endTimeUs < extractingInfo.trimStartUs) {
                            extractingInfo.endTimeUs = extractingInfo.trimStartUs + 50 * 1000;
                        }

                    } catch (Exception e) {
                        // Keep the requested trim range if the sync time lookup fails.
                    }

                    // onStart is sent before the extractor is opened, so it reports the adjusted
                    // trim start and end even if opening fails afterwards.
                    eventHandler.sendMessage(eventHandler.obtainMessage(OutgoingEventHandler.MSG_START, extractingInfo));

                    try {
                        // Setup media extractor
                        extractingInfo.mediaExtractor = new MediaExtractor();
                        extractingInfo.mediaExtractor.setDataSource(extractingInfo.path);

                        final int trackCount = extractingInfo.mediaExtractor.getTrackCount();
                        extractingInfo.trackFormats = new MediaTrackFormat[trackCount];

                        for (int i = 0; i < trackCount; i++) {
                            MediaFormat mediaFormat = extractingInfo.mediaExtractor.getTrackFormat(i);
                            MediaTrackFormat trackFormat = MediaTrackFormat.fromMediaFormat(mediaFormat);

                            // Apply the rotation from the meta info to video tracks.
                            if (trackFormat.isVideo() && extractingInfo.metaInfo.videoRotation != null) {
                                trackFormat.setRotation(extractingInfo.metaInfo.videoRotation);
                            }

                            extractingInfo.trackFormats[i] = trackFormat;
                        }

                        // The listener chooses tracks on the event thread, and the worker
                        // continues in MSG_COMPLETE once complete() is called.
                        eventHandler.sendMessage(eventHandler.obtainMessage(OutgoingEventHandler.MSG_SELECT_TRACKS, extractingInfo));
                    } catch (IOException e) {
                        // Only an IOException is turned into a failed run here.
                        extractor.finish(e);
                    }

                    break;
                case MSG_COMPLETE:
                    extractingInfo = (InternalExtractingInfo) msg.obj;

                    MediaTrack[] tracks = extractingInfo.tracks;
                    extractingInfo.sampleBufferQueues = new SampleBufferQueue[tracks.length];
                    SampleBufferQueue[] sampleBufferQueues = extractingInfo.sampleBufferQueues;

                    final MediaExtractor mediaExtractor = extractingInfo.mediaExtractor;
                    // Each selected track gets a buffer listener bound to this worker looper, so
                    // its sample requests are served on this thread. It also gets a queue for
                    // samples that were read while another track was being fed.
                    for (int i = 0; i < tracks.length; i++) {
                        if (tracks[i] != null) {
                            mediaExtractor.selectTrack(i);

                            tracks[i].setInputBufferListener(
                                    new InternalInputBufferListener(extractor, extractingInfo),
                                    getLooper());

                            sampleBufferQueues[i] = new SampleBufferQueue();

                            extractingInfo.selectedTrackCount++;
                        } else {
                            mediaExtractor.unselectTrack(i);
                        }
                    }

                    // An empty or all-null selection ends the run as a failure.
                    if (extractingInfo.selectedTrackCount <= 0) {
                        extractor.finish(new Exception("All tracks are unselected. Nothing to extract."));
                        break;
                    }

                    // Seeks to the trim start using the range's sync mode. Without a trim range,
                    // reading starts at the beginning of the file.
                    if (extractingInfo.trimRange != null) {
                        extractingInfo.mediaExtractor.seekTo(
                                extractingInfo.trimStartUs,
                                extractingInfo.trimRange.getSyncMode());
                    }

                    eventHandler.sendMessage(eventHandler.obtainMessage(OutgoingEventHandler.MSG_PROGRESS, extractingInfo));
                    break;

                case MSG_FINISH:
                    // Reached through finish() for errors, cancel and normal completion alike. The
                    // extractor is released and listeners are detached before the outcome is
                    // reported.
                    extractingInfo = (InternalExtractingInfo) msg.obj;

                    // tracks is still null when the run ended before track selection, for example
                    // on a cancel or an IOException during MSG_START.
                    final MediaTrack[] mediaTracks = extractingInfo.tracks;

                    int trackCount = 0;
                    if (mediaTracks != null) {
                        trackCount = mediaTracks.length;
                    }

                    if (extractingInfo.mediaExtractor != null) {
                        extractingInfo.mediaExtractor.release();
                        extractingInfo.mediaExtractor = null;
                    }

                    for (int i = 0; i < trackCount; i++) {
                        if (mediaTracks[i] != null) {
                            mediaTracks[i].setInputBufferListener(null, null);
                        }
                    }

                    // The run is complete only when every selected track has reported end of
                    // stream. For example, 2 selected tracks with 1 finished and no error produce
                    // the "did not extract completely" failure.
                    boolean completed = extractingInfo.selectedTrackCount <= extractingInfo.finishedTracks.size();

                    if (extractingInfo.error != null) {
                        eventHandler.dispatchFailure(extractingInfo);
                    } else if (completed) {
                        eventHandler.sendMessage(eventHandler.obtainMessage(OutgoingEventHandler.MSG_COMPLETE, extractingInfo));
                    } else {
                        extractingInfo.error = new Exception("Did not extract completely. Something's wrong.");
                        eventHandler.dispatchFailure(extractingInfo);
                    }

                    break;

                case MSG_STOP:
                    // Once the looper quits, messages still queued behind this one are not
                    // handled.
                    getLooper().quit();
                    final SampleBufferPool pool = extractor.sampleBufferPool;
                    pool.directPools.clear();
                    pool.heapPools.clear();
                    pool.totalBytes = 0L;
                    break;
            }
        }
    }

    /**
     * Serves each selected track's requests for input on the worker looper. MediaExtractor yields
     * samples in file order across all tracks, so this class routes each sample to its own track,
     * either directly or through that track's queue.
     */
    static class InternalInputBufferListener implements MediaTrack.OnInputBufferListener {

        private final MediaTrackExtractor extractor;
        private final InternalExtractingInfo info;

        InternalInputBufferListener(MediaTrackExtractor extractor, InternalExtractingInfo info) {
            this.extractor = extractor;
            this.info = info;
        }

        /**
         * Tells a track whether it may take a buffer now. It returns true at the end of the
         * extractor's data (onBuffer then sends end of stream), when the next sample is this
         * track's and the track is not done, or when the next sample belongs to a finished track.
         * Otherwise it schedules input on the track that owns the next sample and returns false.
         * If this track is already done, it first skips the rest of this track's samples.
         */
        @Override
        public final boolean isReady(MediaTrack track) {
            final MediaExtractor mediaExtractor = info.mediaExtractor;

            int nextTrackIndex = mediaExtractor.getSampleTrackIndex();

            if (nextTrackIndex < 0) {
                return true;
            }

            int requestedTrackIndex = -1;
            for (int i = 0; i < info.tracks.length; i++) {
                if (info.tracks[i] == track) {
                    requestedTrackIndex = i;
                    break;
                }
            }

            if (nextTrackIndex == requestedTrackIndex) {

                if (!isTrackDone(requestedTrackIndex)) {
                    return true;
                }

                // Track is done.
                if (info.selectedTrackCount <= info.finishedTracks.size()) {
                    // Already all tracks are done.
                    return false;
                }

                // Skip track extracting until next sample is not current track index.
                while (requestedTrackIndex == nextTrackIndex) {
                    mediaExtractor.advance();
                    nextTrackIndex = mediaExtractor.getSampleTrackIndex();
                    if (nextTrackIndex < 0) {
                        // Reached EOS. Early exit.
                        return false;
                    }
                }
                info.tracks[nextTrackIndex].scheduleInput();
            } else if (isTrackDone(nextTrackIndex)) {
                return true;
            } else {
                info.tracks[nextTrackIndex].scheduleInput();
            }
            return false;
        }

        /**
         * Fills the buffer for the given track. Queued samples go first. Otherwise, while the next
         * file sample belongs to another track, that sample is read into a pooled holder and
         * queued for its own track, and then this track's sample is read directly. Reaching the
         * end of the data or of the trim range yields an end-of-stream buffer and marks the track
         * done.
         */
        @Override
        public final void onBuffer(MediaTrack track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            final SampleBufferPool pool = extractor.sampleBufferPool;

            final MediaExtractor mediaExtractor = this.info.mediaExtractor;

            int requestedTrackIndex = -1;
            for (int i = 0; i < this.info.tracks.length; i++) {
                if (this.info.tracks[i] == track) {
                    requestedTrackIndex = i;
                    break;
                }
            }

            if (isTrackDone(requestedTrackIndex)) {
                sendEndOfStream(buffer, info);
                return;
            }

            final SampleBufferHolder queuedSampleHolder = this.info.sampleBufferQueues[requestedTrackIndex].poll();
            if (queuedSampleHolder != null) {
                SampleBufferHolder.copyFrom(queuedSampleHolder, buffer, info);
                pool.recycle(queuedSampleHolder);

                // A queued end-of-stream holder marks this track done only when it is handed out,
                // so the track finishes after all of its earlier queued samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    markTrackDone(requestedTrackIndex);
                }

                return;
            } else {
                for (; ; ) {
                    final int nextTrackIndex = mediaExtractor.getSampleTrackIndex();

                    if (nextTrackIndex < 0) {
                        sendEndOfStream(buffer, info);
                        markTrackDone(requestedTrackIndex);
                        return;
                    }

                    if (requestedTrackIndex == nextTrackIndex) {
                        break;
                    }

                    // Each holder matches the consumer buffer's capacity, directness and byte
                    // order, because the queued sample is later copied into the other track's
                    // buffer.
                    final SampleBufferHolder holder = pool.acquire(buffer.capacity(), buffer.isDirect(), buffer.order());
                    if (readSample(holder.buffer, holder.info)) {
                        this.info.sampleBufferQueues[nextTrackIndex].add(holder);
                    } else {
                        // When the other track's sample lies past the trim end, an end-of-stream
                        // holder is queued for that track. If that track is already done, the
                        // holder goes back to the pool instead.
                        if (!isTrackDone(nextTrackIndex)) {
                            // End of Stream
                            sendEndOfStream(holder.buffer, holder.info);
                            this.info.sampleBufferQueues[nextTrackIndex].add(holder);
                        } else {
                            pool.recycle(holder);
                        }
                    }

                    // Moves past the sample just parked so the loop can examine the next one.
                    mediaExtractor.advance();
                }
            }

            if (!readSample(buffer, info)) {
                // End of Stream
                sendEndOfStream(buffer, info);
                markTrackDone(requestedTrackIndex);
            }

            mediaExtractor.advance();
        }

        @Override
        public final void onError(Exception e) {
            // An error from any track ends the whole run as a failure.
            extractor.finish(e);
        }

        /**
         * @return false if end of stream.
         */
        private boolean readSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {

            // Copies the extractor's current sample into the buffer at its current position
            // without advancing; the caller advances. Timestamps are rebased by startTimeUs: with
            // a trim, a first sample at 2,000,000 and a later one at 2,033,000 come out as 0 and
            // 33,000.
            final MediaExtractor mediaExtractor = this.info.mediaExtractor;
            final long sampleTimeUs = mediaExtractor.getSampleTime();

            if (sampleTimeUs > this.info.endTimeUs) {
                // Treat it as EOS because it's after trim-end time.
                return false;
            }

            if (!this.info.started) {
                this.info.started = true;
                this.info.startTimeUs = sampleTimeUs;
            }

            final long sampleTimeWithOffsetUs = sampleTimeUs - this.info.startTimeUs;
            final int offset = buffer.position();
            final int sampleFlags = mediaExtractor.getSampleFlags();
            if (sampleFlags == MediaExtractor.SAMPLE_FLAG_ENCRYPTED) {
                throw new UnsupportedOperationException("Encrypted sample is not supported yet.");
            }

            final int sampleSize = mediaExtractor.readSampleData(buffer, offset);
            ((Buffer) buffer).position(offset);
            ((Buffer) buffer).limit(offset + sampleSize);

            if (sampleSize < 0) {
                // -1 = end of stream
                return false;
            }

            info.offset = offset;
            info.size = sampleSize;
            // Only a flag value exactly equal to SAMPLE_FLAG_SYNC maps to a key frame; every other
            // value becomes 0.
            info.flags = sampleFlags == MediaExtractor.SAMPLE_FLAG_SYNC ?
                    MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.presentationTimeUs = sampleTimeWithOffsetUs;
            return true;
        }

        /**
         * finishedTracks is a set, so marking a track twice counts once. When the last selected
         * track finishes, finish(null) ends the run without an error.
         */
        private void markTrackDone(int trackIndex) {
            info.finishedTracks.add(trackIndex);
            if (info.selectedTrackCount <= info.finishedTracks.size()) {
                extractor.finish(null);
            }
        }

        private boolean isTrackDone(int trackIndex) {
            return info.finishedTracks.contains(trackIndex);
        }

        /**
         * Empties the buffer and sets size 0, time 0 and the end-of-stream flag. onBuffer later
         * checks this flag on queued holders.
         */
        private static void sendEndOfStream(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(0);
            info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

}
