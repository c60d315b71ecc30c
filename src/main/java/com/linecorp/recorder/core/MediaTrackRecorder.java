/*
 * Records a set of MediaTrack encoders into one muxed file, doing all track and muxer work on a
 * private looper thread. Public calls on the caller's side build a RecordInfo snapshot and post
 * ACTION_START or ACTION_FINISH to RecorderHandler, which starts each track with an
 * InternalOutputBufferListener. That listener registers track formats with the MuxerHelper, queues
 * encoded samples and starts the muxer once every track has reported its format. activeRecord and
 * pendingRecord are guarded by the recorder's monitor, and a startRecording call made before
 * tracks exist is parked as pending until setTracks supplies them. Listener callbacks travel back
 * through OutgoingEventHandler.
 */
package com.linecorp.recorder.core;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.linecorp.opengl.util.LazyStartPresentationClock;
import com.linecorp.recorder.core.exceptions.RecordingCancelException;
import com.linecorp.recorder.util.MuxerHelper;
import com.linecorp.recorder.util.SampleBufferHolder;
import com.linecorp.recorder.util.SampleBufferQueueForMuxer;
import com.linecorp.recorder.util.SortedSampleBufferQueue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.ypresto.qtfaststart.QtFastStart;

@TargetApi(18)
public class MediaTrackRecorder {

    /**
     * A progress event is posted once a buffer's timestamp is more than this far past the last
     * reported one; it is copied into each RecordInfoParam as the default.
     */
    private static final long PROGRESS_INTERVAL_US = TimeUnit.SECONDS.toMicros(1);
    /**
     * Default minimum buffered duration handed to MuxerHelper for every recording.
     */
    private static final long MIN_BUFFER_DURATION_US = TimeUnit.SECONDS.toMicros(1);
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes, the default maxFileSize passed to MuxerHelper.
     */
    private static final long DEFAULT_MAX_FILE_SIZE = 30 * 1024 * 1024;
    /**
     * How long isReady may keep reporting a full sample queue before the recording is finished
     * with an error.
     */
    private static final long NOT_AVAILABLE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(7);

    /**
     * Every callback runs on the looper of eventHandler, not on the recorder thread; onProgress
     * receives the presentation time of the buffer that triggered it.
     */
    public interface OnRecordListener {
        void onProgress(long durationUs);
        void onRecordComplete();
        void onRecordError(Exception e);
    }

    /**
     * Delivers listener callbacks on the looper of the thread that built the recorder.
     */
    private final OutgoingEventHandler eventHandler;
    /**
     * Assigned on the worker thread before the constructor returns, and set to null by release so
     * a second release does nothing.
     */
    private RecorderHandler recorderHandler;

    /**
     * Either null or holding at least one non-null track, as enforced by setTracks.
     */
    private MediaTrack[] tracks;
    /**
     * The recording currently owned by the worker thread; cleared as soon as finishing is
     * requested.
     */
    private RecordInfo activeRecord;
    /**
     * A recording requested while tracks were null, started later by setTracks or failed by
     * finishRecording.
     */
    private RecordInfo pendingRecord;

    public final RecordInfoParam params;

    /**
     * Last value read from the active clock, returned after the recording ends.
     */
    private long recordedDurationUs;

    /**
     * Falls back to the main looper when the calling thread has none, so outgoing events always
     * have a looper to run on.
     */
    public MediaTrackRecorder() {
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }
        eventHandler = new OutgoingEventHandler(this, myLooper);
        params = new RecordInfoParam();

        // Blocks the constructor until the worker thread has created recorderHandler, so callers
        // never see it null right after construction.
        final ConditionVariable exchanger = new ConditionVariable();
        new Thread("MediaTrackRecorder") {
            @Override
            public void run() {
                Looper.prepare();
                recorderHandler = new RecorderHandler(MediaTrackRecorder.this, Looper.myLooper(), eventHandler);
                exchanger.open();
                Looper.loop();
            }
        }.start();
        exchanger.block();
    }

    /**
     * Filters null entries out of the array; an all-null or empty array collapses to null so
     * startRecording treats it as having no tracks. For example (a, null) becomes [a], while
     * (null, null) becomes null.
     */
    public final synchronized void setTracks(MediaTrack... tracks) {
        if (tracks != null) {
            ArrayList<MediaTrack> arrayList = new ArrayList<MediaTrack>();
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i] != null) {
                    arrayList.add(tracks[i]);
                }
            }
            // This reassigns the parameter, not the field; the field is set after filtering.
            tracks = new MediaTrack[arrayList.size()];
            arrayList.toArray(tracks);

            if (tracks.length <= 0) {
                tracks = null;
            }
        }

        this.tracks = tracks;

        // A parked request is retried with the new tracks; if they are still null, startRecording
        // parks it again.
        if (pendingRecord != null) {
            startRecording(pendingRecord.filePath, pendingRecord.listener);
        } else if (activeRecord != null) {
            throw new IllegalStateException("Can not setTracks() while recording! Recorder is already started.");
        }
    }

    /**
     * Clears the tracks by passing null, so the same active-recording check applies.
     */
    public final synchronized void clearTracks() {
        setTracks((MediaTrack[]) null);
    }

    /**
     * Affects only recordings started afterwards, because each RecordInfo copies params.
     */
    public final void setFastStart(boolean fastStart) {
        params.fastStart = fastStart;
    }

    public final void setIgnoreFastStartFailure(boolean ignoreFastStartFailure) {
        params.ignoreFastStartFailure = ignoreFastStartFailure;
    }

    /**
     * While recording, it reads the clock and caches the value, so after the recording finishes it
     * returns the last value read; startRecording resets it to 0.
     */
    public final synchronized long getRecordedDuration() {
        if (activeRecord == null) {
            return recordedDurationUs;
        }

        recordedDurationUs = activeRecord.presentationClock.peekMicros();
        return recordedDurationUs;
    }

    /**
     * Throws if a recording is already active. Without tracks, it only stores a pending request
     * and returns.
     */
    public final synchronized void startRecording(String filePath, OnRecordListener listener) {
        if (activeRecord != null) {
            throw new IllegalStateException("Recorder is already started.");
        }

        if (tracks == null) {
            pendingRecord = new RecordInfo(filePath, tracks, params, listener);
            return;
        }

        pendingRecord = null;
        recordedDurationUs = 0;
        activeRecord = new RecordInfo(filePath, tracks, params, listener);
        // The worker thread performs the actual start, so failures there arrive later through
        // finishRecording.
        recorderHandler.sendMessage(recorderHandler.obtainMessage(RecorderHandler.ACTION_START, activeRecord));
    }

    /**
     * Goes through the normal finish path with RecordingCancelException as the error, so the
     * output file is deleted and onRecordError receives that exception.
     */
    public final void cancel() {
        finishRecording(new RecordingCancelException("Recording is canceled."));
    }

    /**
     * cancel runs first so its ACTION_FINISH message is queued ahead of ACTION_CLEANUP and is
     * handled before the looper quits.
     */
    public final synchronized void release() {
        if (recorderHandler == null) {
            return;
        }

        cancel();
        recorderHandler.sendEmptyMessage(RecorderHandler.ACTION_CLEANUP);
        recorderHandler = null;
    }

    /* internal */ final synchronized void finishRecording(Exception e) {
        if (pendingRecord != null) {
            eventHandler.dispatchStart(pendingRecord);
            pendingRecord.error = e;

            if (pendingRecord.error == null) {
                pendingRecord.error = new Exception("Recorder is not started. Maybe no available tracks. Check logic to invoke setTracks().");
            }

            eventHandler.dispatchError(pendingRecord);
            pendingRecord = null;
            return;
        }

        if (activeRecord == null) {
            return;
        }

        activeRecord.error = e;

        recorderHandler.sendMessage(recorderHandler.obtainMessage(RecorderHandler.ACTION_FINISH, activeRecord));
        activeRecord = null;
    }

    // Renames the file before deleting it
    private static boolean deleteFile(File file) {
        if(!file.exists()) {
            return false;
        }

        String rnd = "thisistempfordelete";
        String to = file.getAbsolutePath() + rnd;
        File tmp = new File(to);
        if(file.renameTo(tmp)){
            if(tmp.delete()){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return false;
        }
    }

    // Rewrites the file with its index moved to the front, replacing the original
    static boolean convertToProgressive(File file) throws Exception {
        String absolutePath = file.getAbsolutePath();
        File progressiveFile = new File(absolutePath + ".progressive");
        if (QtFastStart.fastStart(file, progressiveFile)) {
            deleteFile(file);
            if (!progressiveFile.renameTo(new File(absolutePath))) {
                // Reaching this means the original was already deleted but the copy could not take
                // its name.
                throw new Exception("Could not rename file converted to progressive.");
            }
            return true;
        }
        return false;
    }

    /**
     * Turns RecordInfo messages into OnRecordListener calls on the looper given at construction.
     */
    static class OutgoingEventHandler extends Handler {

        private final MediaTrackRecorder recorder;

        public OutgoingEventHandler(MediaTrackRecorder recorder, Looper looper) {
            super(looper);
            this.recorder = recorder;
        }

        public final void dispatchStart(RecordInfo recordInfo) {
            sendMessage(obtainMessage(Actions.START, recordInfo));
        }

        public final void dispatchComplete(RecordInfo recordInfo) {
            sendMessage(obtainMessage(Actions.COMPLETE, recordInfo));
        }

        /**
         * Requires error to be set, because handleMessage passes it straight to onRecordError.
         */
        public final void dispatchError(RecordInfo recordInfo) {
            if (recordInfo.error == null) {
                throw new IllegalStateException("Could not dispatch Fail. Because exception is null.");
            }

            sendMessage(obtainMessage(Actions.FAIL, recordInfo));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            RecordInfo recordInfo = (RecordInfo)msg.obj;
            OnRecordListener listener = recordInfo.listener;
            if (listener == null) {
                return;
            }

            switch (msg.what) {
                case Actions.START:
                    break;

                case Actions.COMPLETE:
                    File file = new File(recordInfo.filePath);
                    listener.onRecordComplete();
                    break;

                case Actions.FAIL:
                    listener.onRecordError(recordInfo.error);
                    break;

                case Actions.PROGRESS:
                    // Holds the recorder lock and compares with activeRecord, which
                    // finishRecording clears, so progress messages still queued after a finish
                    // request are not delivered.
                    synchronized (recorder) {
                        if (recordInfo == recorder.activeRecord) {
                            // prevent pending events are delivered after stopped
                            listener.onProgress(recordInfo.lastProgressUs);
                        }
                    }
                    break;

                default:
                    return;
            }
        }

        private static class Actions {
            public final static int START = 0;
            public final static int PAUSE = 1;
            public final static int RESUME = 2;
            public final static int PROGRESS = 3;
            public final static int COMPLETE = 4;
            public final static int FAIL = 5;
        }
    }

    /**
     * One instance per track for each start or resume. Deferred instances, created on resume, skip
     * format registration because those tracks were already added to the muxer.
     */
    static class InternalOutputBufferListener implements MediaTrack.OnOutputBufferListener {

        private final MediaTrackRecorder recorder;
        private final OutgoingEventHandler eventHandler;
        private final RecordInfo info;
        private final boolean isDeferred;
        /**
         * Zero means the queue was not full on the last check; otherwise it holds when it first
         * became full.
         */
        private long unavailableSinceMs;

        public InternalOutputBufferListener(MediaTrackRecorder recorder, OutgoingEventHandler eventHandler, RecordInfo info, boolean deferred) {
            this.recorder = recorder;
            this.eventHandler = eventHandler;
            this.info = info;
            isDeferred = deferred;
        }

        /**
         * Applies back-pressure: the track is ready while its queued bytes stay below 75% of the
         * queue capacity. For example, capacity 4,000,000 with 3,200,000 queued gives 0.8, so the
         * track is not ready. A track whose format is not registered yet counts as empty.
         */
        @Override
        public final boolean isReady(MediaTrack track) {
            MuxerHelper muxer = info.muxer;
            Integer trackIndex = muxer.trackMap.get(track.hashCode());
            float capacityRatio;
            if (trackIndex == null) {
                capacityRatio = 0.0f;
            } else {
                SampleBufferQueueForMuxer sampleQueue = muxer.sampleQueue;
                int queueIndex = sampleQueue.trackIndexMap.get(trackIndex.intValue()).intValue();
                SortedSampleBufferQueue queue = sampleQueue.trackQueues[queueIndex];
                capacityRatio = (float) queue.totalBytes / queue.capacity;
            }
            boolean result = capacityRatio < 0.75f;
            if (result) {
                unavailableSinceMs = 0;
            } else {
                // The first failed check stamps the time; once checks keep failing for more than 7
                // seconds, the recording is finished with an error. Later calls return early in
                // finishRecording because activeRecord is already null.
                if (unavailableSinceMs == 0) {
                    unavailableSinceMs = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - unavailableSinceMs > NOT_AVAILABLE_TIMEOUT_MS) {
                        recorder.finishRecording(new Exception("Not available output buffer for long time. Maybe, Media is too big against buffer size to mux."));
                    }
                }
            }

            return result;
        }

        /**
         * Adds the track to the muxer, maps the track's hashCode to the muxer index, and gives it
         * the next queue slot; onBuffer and isReady depend on these maps.
         */
        @Override
        public final void onFormatChanged(MediaTrack track, MediaTrackFormat mediaTrackFormat) {
            if (isDeferred) {
                return;
            }

            MuxerHelper muxer = info.muxer;
            // The orientation hint is set before the muxer starts, and only for a non-zero
            // rotation.
            if (mediaTrackFormat.mandatoryValues.rotation != 0) {
                muxer.muxer.setOrientationHint(mediaTrackFormat.mandatoryValues.rotation);
            }
            int muxerTrackIndex = muxer.muxer.addTrack(mediaTrackFormat.mediaFormat);
            muxer.trackIndices.add(Integer.valueOf(muxerTrackIndex));
            muxer.trackMap.put(track.hashCode(), muxerTrackIndex);

            SampleBufferQueueForMuxer sampleQueue = muxer.sampleQueue;
            // totalSamples serves as the count of registered queues here, so each new track takes
            // slot totalSamples and then increments it.
            sampleQueue.trackIndexes[sampleQueue.totalSamples] = muxerTrackIndex;
            sampleQueue.trackIndexMap.put(muxerTrackIndex, sampleQueue.totalSamples);
            sampleQueue.totalSamples++;

            // start muxing once every track has been added
            if (muxer.trackMap.size() == muxer.maxTracks) {
                muxer.muxer.start();
                muxer.started = true;
            }
        }

        @Override
        public final void onBuffer(MediaTrack track, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            MuxerHelper muxer = info.muxer;
            // Expects onFormatChanged to have registered this track first; trackMap is keyed by
            // the track's hashCode.
            int index = muxer.trackMap.get(track.hashCode()).intValue();

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                muxer.trackEos.put(index, Boolean.TRUE);
            }

            // A timestamp that goes backwards, or jumps more than 10 s ahead of the track's last
            // one, is replaced by last + 33,000 us. For example, last 1,000,000 and incoming
            // 900,000 gives 1,033,000, and a first buffer at 12,000,000 becomes 33,000.
            long frameDuration = 33000; // 33ms
            Long lastTime = muxer.trackTimes.get(track);
            long trackLastTime;
            if (lastTime == null) {
                trackLastTime = 0;
            } else {
                trackLastTime = lastTime;
            }
            if (bufferInfo.presentationTimeUs < trackLastTime ||
                bufferInfo.presentationTimeUs - trackLastTime > 10000000) {
                bufferInfo.presentationTimeUs = trackLastTime + frameDuration;
            }
            muxer.trackTimes.put(track, bufferInfo.presentationTimeUs);

            // filter too long video
            if (bufferInfo.presentationTimeUs > muxer.maxDuration) {
                muxer.trackEos.put(index, Boolean.TRUE);
                if (muxer.isTrackLimitReached()) {
                    muxer.stopRequested = true;
                }
            } else if (bufferInfo.size >= 0) {
                SampleBufferQueueForMuxer sampleQueue = muxer.sampleQueue;
                if (bufferInfo.size > 0) {
                    int queueIndex = sampleQueue.trackIndexMap.get(index).intValue();
                    SampleBufferHolder holder = sampleQueue.pool.wrap(buffer, bufferInfo);
                    SortedSampleBufferQueue queue = sampleQueue.trackQueues[queueIndex];
                    queue.queue.add(holder);
                    // Counts the buffer's capacity, not bufferInfo.size, which is the figure
                    // isReady compares against the queue capacity.
                    queue.totalBytes += (long) holder.buffer.capacity();
                    long[] lastTimes = sampleQueue.lastTimestampsUs;
                    // Keeps the highest timestamp seen for each queue.
                    if (lastTimes[queueIndex] < holder.info.presentationTimeUs) {
                        lastTimes[queueIndex] = holder.info.presentationTimeUs;
                    }
                }
                if (muxer.started) {
                    muxer.sampleQueue.writeSamples(muxer.muxer, false);
                }
            }

            // For example, with lastProgressUs 0 and the default 1,000,000 us interval, a buffer
            // at 1,000,001 us posts progress and becomes the new reference.
            if ((bufferInfo.presentationTimeUs - info.lastProgressUs) > info.params.progressIntervalUs) {
                info.lastProgressUs = bufferInfo.presentationTimeUs;
                eventHandler.sendMessage(eventHandler.obtainMessage(OutgoingEventHandler.Actions.PROGRESS, info));
            }

            // The finishing flag, set by ACTION_FINISH, keeps buffers drained during the stop from
            // requesting another finish; a null error means normal completion.
            if (!info.finishing && info.muxer.isTrackLimitReached()) {
                recorder.finishRecording(null);
            }
        }

        @Override
        public final void onError(Exception e) {
            recorder.finishRecording(e);
        }
    }

    /**
     * Runs on the recorder thread; track start, pause, resume, muxer stop and file handling all
     * happen here, in message order.
     */
    static class RecorderHandler extends Handler {

        private final MediaTrackRecorder recorder;
        private final OutgoingEventHandler eventHandler;

        public RecorderHandler(MediaTrackRecorder recorder, Looper looper, OutgoingEventHandler eventHandler) {
            super(looper);
            this.recorder = recorder;
            this.eventHandler = eventHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            int action = msg.what;
            switch (action) {
                case ACTION_CLEANUP:
                    // Ends Looper.loop, which lets the recorder thread exit.
                    getLooper().quit();
                    break;

                case ACTION_START: {
                    RecordInfo recordInfo = (RecordInfo)msg.obj;
                    RecordInfoParam params = recordInfo.params;

                    // Start is dispatched before setup, so the listener sees a start even when
                    // setup then fails.
                    eventHandler.dispatchStart(recordInfo);

                    try {
                        // All tracks share this clock, which places their timestamps on one
                        // timeline starting at this recording.
                        recordInfo.presentationClock.reset();
                        recordInfo.presentationClock.start();
                        recordInfo.muxer = new MuxerHelper(recordInfo.filePath, recordInfo.tracks.length, params.maxFileSize, params.minBufferDurationUs, params.maxDurationUs);

                        for (MediaTrack track : recordInfo.tracks) {
                            // Passing this looper makes buffer callbacks run on the recorder
                            // thread, serialized with these messages.
                            track.setOutputBufferListener(new InternalOutputBufferListener(recorder, eventHandler, recordInfo, false), Looper.myLooper());
                            track.start(recordInfo.presentationClock);
                        }

                    } catch (Exception e) {
                        // Setup failures go through finishRecording, which posts ACTION_FINISH
                        // with the error.
                        recorder.finishRecording(e);
                    }
                } break;

                // Running tracks get scheduleInput and the clock is paused, so paused time is not
                // counted in presentation timestamps.
                case ACTION_PAUSE: {
                    RecordInfo recordInfo = (RecordInfo)msg.obj;
                    try {
                        for (MediaTrack track : recordInfo.tracks) {
                            if (track.isRunning()) {
                                track.scheduleInput();
                            }
                        }

                        recordInfo.presentationClock.pause();
                        eventHandler.sendMessage(eventHandler.obtainMessage(OutgoingEventHandler.Actions.PAUSE, recordInfo));
                    } catch (Exception e) {
                        recorder.finishRecording(e);
                    }
                } break;

                case ACTION_RESUME: {
                    RecordInfo recordInfo = (RecordInfo)msg.obj;
                    try {
                        // Restarts the clock before the stopped tracks, using deferred listeners
                        // because their formats are already in the muxer.
                        recordInfo.presentationClock.start();
                        for (MediaTrack track : recordInfo.tracks) {
                            if (!track.isRunning()) {
                                track.setOutputBufferListener(new InternalOutputBufferListener(recorder, eventHandler, recordInfo, true), Looper.myLooper());
                                track.start(recordInfo.presentationClock);
                            }
                        }

                        eventHandler.sendMessage(eventHandler.obtainMessage(OutgoingEventHandler.Actions.RESUME, recordInfo));
                    } catch (Exception e) {
                        recorder.finishRecording(e);
                    }
                } break;

                case ACTION_FINISH: {
                    RecordInfo recordInfo = (RecordInfo)msg.obj;
                    // finishing stops onBuffer from requesting another finish while tracks drain;
                    // detaching the listeners stops further buffers from reaching the muxer.
                    recordInfo.finishing = true;
                    for (MediaTrack file : recordInfo.tracks) {
                        file.scheduleInput();
                        file.setOutputBufferListener(null, null);
                    }

                    // If any track never reported its format, the muxer never started and there is
                    // no usable file.
                    if (recordInfo.error == null && !recordInfo.muxer.started) {
                        recordInfo.error = new Exception("Muxer is not started. Some tracks are not started.");
                    }

                    try {
                        if (recordInfo.muxer != null) {
                            recordInfo.muxerStopped = recordInfo.muxer.stopRequested;
                            recordInfo.muxer.stop();
                        }
                    } catch (Exception e) {
                        // Keeps the first error, so a stop failure does not hide an earlier cause.
                        if (recordInfo.error == null) {
                            recordInfo.error = e;
                        }
                    }

                    recordInfo.muxer = null;

                    recordInfo.presentationClock.pause();

                    File file = new File(recordInfo.filePath);
                    recordInfo.finishing = false;

                    // clear recorded files if error occurred
                    if (recordInfo.error != null) {
                        deleteFile(file);
                        eventHandler.dispatchError(recordInfo);
                        break;
                    }

                    if (!file.exists()) {
                        recordInfo.error = new Exception("Output file is not exist. Maybe nothing to write.");
                        eventHandler.dispatchError(recordInfo);
                        break;
                    }

                    // do fast-start
                    try {
                        // When conversion returns false, the file is left as written and still
                        // reported as complete.
                        if (recordInfo.params.fastStart) {
                            convertToProgressive(file);
                        }

                        eventHandler.dispatchComplete(recordInfo);

                    } catch (Exception e) {
                        // With ignoreFastStartFailure, a conversion exception is reported as a
                        // completion; otherwise the file is deleted and the exception becomes the
                        // error.
                        if (recordInfo.params.ignoreFastStartFailure) {
                            eventHandler.dispatchComplete(recordInfo);
                            break;
                        }

                        deleteFile(file);
                        recordInfo.error = e;
                        eventHandler.dispatchError(recordInfo);
                    }
                } break;
            }
        }

        /**
         * Message codes for RecorderHandler; they are separate from the
         * OutgoingEventHandler.Actions values.
         */
        private static final int ACTION_START = 0;
        private static final int ACTION_PAUSE = 1;
        private static final int ACTION_RESUME = 2;
        private static final int ACTION_FINISH = 3;
        private static final int ACTION_CLEANUP = 4;
    }

    /**
     * State of one recording, shared between the caller thread, the recorder thread and the event
     * looper; the fields below are filled in by the recorder thread.
     */
    static class RecordInfo {
        final RecordInfoParam params;
        final MediaTrack[] tracks;
        final String filePath;
        final OnRecordListener listener;
        final LazyStartPresentationClock presentationClock = new LazyStartPresentationClock();

        /* internal */ MuxerHelper muxer;
        /* internal */ long lastProgressUs;
        /* internal */ boolean muxerStopped;
        /* internal */ boolean finishing;
        /* internal */ Exception error;

        public RecordInfo(String filePath, MediaTrack[] tracks, RecordInfoParam params, OnRecordListener listener) {
            this.filePath = filePath;
            this.tracks = tracks;
            // Copies the settings, so setter calls after start do not affect this recording.
            this.params = params.copy();
            this.listener = listener;
        }
    }

    /**
     * Recording settings; maxDurationUs is public and the rest are set through setters or from
     * within the package.
     */
    public static class RecordInfoParam {
        public long maxDurationUs = Long.MAX_VALUE;

        long progressIntervalUs = PROGRESS_INTERVAL_US;
        long maxFileSize = DEFAULT_MAX_FILE_SIZE;
        long minBufferDurationUs = MIN_BUFFER_DURATION_US;
        boolean fastStart = true;
        boolean ignoreFastStartFailure = false;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return copy();
        }

        protected final RecordInfoParam copy() {
            RecordInfoParam copy = new RecordInfoParam();
            copy.progressIntervalUs = progressIntervalUs;
            copy.maxFileSize = maxFileSize;
            copy.minBufferDurationUs = minBufferDurationUs;
            copy.maxDurationUs = maxDurationUs;
            copy.fastStart = fastStart;
            copy.ignoreFastStartFailure = ignoreFastStartFailure;
            return copy;
        }
    }
}
