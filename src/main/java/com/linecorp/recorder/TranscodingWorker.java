/*
 * Runs one transcode from info.inputPath to info.outputPath. prepare starts an extractor, a
 * recorder, a video renderer and an audio renderer. The extractor then calls
 * InternalExtractListener.selectTracks, which builds a decode/encode pair for the first video
 * track and the first audio track that need processing, hands each pair to its renderer, and uses
 * pass-through tracks for the rest. Each extractor progress event passes the output tracks to the
 * recorder, and recorder progress is forwarded to the listener. Completion and every error path
 * share the finished flag, so only the first one to find it false releases everything and calls
 * the listener.
 */
package com.linecorp.recorder;

import android.view.Surface;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.transform.ScaleType;
import com.linecorp.recorder.core.AudioTrackRenderer;
import com.linecorp.recorder.core.EncodeRegionTask;
import com.linecorp.recorder.core.MediaTrack;
import com.linecorp.recorder.core.MediaTrackExtractor;
import com.linecorp.recorder.core.MediaTrackFormat;
import com.linecorp.recorder.core.MediaTrackRecorder;
import com.linecorp.recorder.core.SetTracksTask;
import com.linecorp.recorder.core.VideoTrackRenderer;
import com.linecorp.recorder.core.exceptions.ExtractingCancelException;
import com.linecorp.recorder.core.exceptions.RecordingCancelException;
import com.linecorp.recorder.core.exceptions.TranscodingCancelException;
import com.linecorp.recorder.core.tracks.MediaCodecDecodeTrack;
import com.linecorp.recorder.core.tracks.MediaCodecEncodeTrack;
import com.linecorp.recorder.core.tracks.NoOpSampleTrack;
import com.linecorp.recorder.core.tracks.VideoDecodeTrack;
import com.linecorp.recorder.core.tracks.VideoEncodeTrack;
import com.linecorp.recorder.util.MediaMetaInfo;

class TranscodingWorker {

    /**
     * Holds the result of info.copy(), not the caller's object, so every later read in this worker
     * uses that value.
     */
    private final TranscodingInfo info;
    /**
     * May be null or invalid; prepare then renders into a 1x1 offscreen buffer instead of this
     * surface.
     */
    private final Surface surface;

    private final Transcoder.TranscodeListener listener;

    private MediaTrackExtractor extractor;
    private MediaTrackRecorder recorder;
    private VideoTrackRenderer videoRenderer;
    private AudioTrackRenderer audioRenderer;

    /**
     * Total length reported by the extractor's onProgress; recorder progress is clamped to it
     * before it reaches the listener.
     */
    private long durationUs;
    /**
     * Set by the first completion or error handler; every later handler sees it and skips release
     * and the listener call.
     */
    private boolean finished;
    /**
     * Text built in onStart and extended in selectTracks with each extracted track format; the
     * error handlers use it as an exception message.
     */
    private String debugInfo;

    public TranscodingWorker(TranscodingInfo info, Surface surface, Transcoder.TranscodeListener listener) {
        this.info = info.copy();
        this.surface = surface;
        this.listener = listener;
    }

    /**
     * Holds the worker's lock throughout, so an extractor callback on another thread that reaches
     * the synchronized setters waits until all four components exist. The setters return early
     * while their renderer field is still null.
     */
    synchronized final void prepare() {
        extractor = new MediaTrackExtractor();
        extractor.start(info.inputPath, info.trimRange, new InternalExtractListener());

        recorder = new MediaTrackRecorder();
        recorder.startRecording(info.outputPath, new InternalRecordListener());

        videoRenderer = new VideoTrackRenderer(new InternalVideoTrackRendererListener());
        videoRenderer.setUseVsync(false);
        videoRenderer.errorListener = new InternalVideoTrackRendererErrorListener();
        // Preview rendering is turned on only when a valid surface was given; the picture is
        // fitted inside it with CENTER_INSIDE.
        if (surface != null && surface.isValid()) {
            videoRenderer.renderEnabled = true;
            videoRenderer.setPreviewScaleType(ScaleType.CENTER_INSIDE, null);
            videoRenderer.attachSurface(surface);
        } else {
            videoRenderer.renderEnabled = false;
            // No output surface: start the render thread on a 1x1 pixel buffer; attachSurface
            // blocks the caller until the render thread has set it up.
            EGLRenderer renderer = videoRenderer;
            renderer.bufferWidth = 1;
            renderer.bufferHeight = 1;
            renderer.attachSurface(null);
        }

        audioRenderer = new AudioTrackRenderer();
        audioRenderer.setErrorListener(new InternalAudioTrackRendererErrorListener());
        audioRenderer.start();
    }

    /**
     * Returns at once when extractor is null, so a second call, or a call before prepare, does
     * nothing. Both producers are cancelled before tracks are cleared and components are stopped.
     * Nulling the fields makes isActive false and makes the track setters no-ops.
     */
    synchronized final void release() {
        if (extractor == null) {
            return;
        }
        extractor.cancel();
        recorder.cancel();

        recorder.clearTracks();
        extractor.stop();
        recorder.release();
        videoRenderer.stop(false);
        audioRenderer.stop();
        audioRenderer.worker.shutdown();

        extractor = null;
        recorder = null;
        videoRenderer = null;
        audioRenderer = null;
    }

    /**
     * True from prepare until release, because release is the only place extractor is set back to
     * null.
     */
    synchronized final boolean isActive() {
        return extractor != null;
    }

    /**
     * Called on every extractor progress event with the same outputTracks array; does nothing once
     * release has run.
     */
    private synchronized void startRecording(MediaTrack[] tracks) {
        if (recorder == null) {
            return;
        }
        // Fast start is enabled only when info.shouldTranscode() is true, and it is set before the
        // tracks are handed over.
        recorder.setFastStart(info.shouldTranscode());
        recorder.setTracks(tracks);
    }

    private synchronized void setVideoTracks(VideoDecodeTrack decodeTrack,
                                             VideoEncodeTrack encodeTrack) {
        if (videoRenderer == null) {
            return;
        }

        videoRenderer.fpsLimitEnabled = info.forceReencode;
        videoRenderer.throttleEncodeEnabled = info.forceTranscode;

        // Crop and target regions come from info.adaptiveInfo. The EncodeRegionTask is queued on
        // the render thread ahead of the SetTracksTask below.
        videoRenderer.setCropRect(info.adaptiveInfo.cropRect);

        videoRenderer.runOnRenderThread(new EncodeRegionTask(videoRenderer,
                ScaleType.FIT_XY,
                info.adaptiveInfo.targetRect));

        videoRenderer.setPreviewScaleType(ScaleType.CENTER_INSIDE, null);

        // Precondition: a non-null decode track is refused with IllegalStateException while the
        // renderer's listener field is set.
        if (decodeTrack != null && videoRenderer.listener != null) {
            throw new IllegalStateException("You should not call setVideoDecodeTrack() after calling setOnVirtualSurfaceListener()");
        }
        // The current tracks are read here so SetTracksTask can replace them on the render thread.
        VideoDecodeTrack previousDecodeTrack = videoRenderer.decodeTrack;
        VideoEncodeTrack previousEncodeTrack = videoRenderer.encodeTrack;
        videoRenderer.runOnRenderThread(new SetTracksTask(videoRenderer,
                previousDecodeTrack, previousEncodeTrack, decodeTrack, encodeTrack));
    }

    private synchronized void setAudioTracks(MediaCodecDecodeTrack decodeTrack,
                                             MediaCodecEncodeTrack encodeTrack) {
        if (audioRenderer == null) {
            return;
        }
        audioRenderer.setTracks(decodeTrack, encodeTrack);
    }

    /**
     * Receives extractor events. outputTracks is kept between selectTracks and onProgress so the
     * recorder gets the encode side of every pair.
     */
    class InternalExtractListener implements MediaTrackExtractor.OnExtractListener {

        private MediaMetaInfo metaInfo;
        /**
         * Index i matches extractor track i and the returned inputTracks array. A null entry means
         * the track is dropped.
         */
        private MediaTrack[] outputTracks;


        /**
         * Stores the metadata and starts debugInfo. Any exception thrown while building the text
         * is ignored.
         */
        @Override
        public void onStart(String filePath, MediaMetaInfo metaInfo, long startTimeUsToTrim,
                            long endTimeUsToTrim) {
            this.metaInfo = metaInfo;
            try {
                debugInfo = "FilePath: " + filePath + "\n"
                        + "MetaInfo: " + metaInfo + "\n"
                        + "startTimeUsToTrim: " + startTimeUsToTrim + "\n"
                        + "endTimeUsToTrim: " + endTimeUsToTrim + "\n";
            } catch (Exception e) {
                // skip
            }
        }

        /**
         * Returns the input-side tracks for the extractor and fills outputTracks for the recorder.
         * It returns null after an invalid output format, once the worker has been released and
         * the listener told.
         */
        @Override
        public MediaTrack[] selectTracks(MediaTrackFormat[] trackFormats) {

            // The formats are logged before the policy runs, so debugInfo shows them as extracted.
            debugInfo += "Extracted track count: " + trackFormats.length;

            for (int i = 0; i < trackFormats.length; i++) {
                debugInfo += "\n[Extracted Track : " + i + "] " + trackFormats[i];
            }

            // The policy runs before selection, so anything it changes in trackFormats or
            // info.adaptiveInfo affects every choice below.
            if (info.policy != null) {
                info.policy.apply(trackFormats, info.adaptiveInfo);
            }

            outputTracks = new MediaTrack[trackFormats.length];
            MediaTrack[] inputTracks = new MediaTrack[trackFormats.length];

            boolean videoSelected = false;
            boolean audioSelected = false;

            // Example: formats [video, audio, video], all accepted and all needing processing.
            // Index 0 gets a video pair, index 1 gets an audio pair, and index 2 stays null in
            // both arrays.
            for (int i = 0; i < trackFormats.length; i++) {
                MediaTrackFormat format = trackFormats[i];
                // A format the selector rejects leaves null at its index in both arrays.
                if (!info.trackSelector.accepts(format)) {
                    continue;
                }
                // Only the first accepted video track is used, and likewise the first accepted
                // audio track below.
                if (format.isVideo() && videoSelected) {
                    // multiple video tracks not support
                    inputTracks[i] = null;
                    outputTracks[i] = null;
                } else if (format.isAudio() && audioSelected) {
                    // multiple audio tracks not support
                    inputTracks[i] = null;
                    outputTracks[i] = null;
                } else if (format.isVideo() && info.needsVideoProcessing()) {

                    MediaTrackFormat outputFormat = null;

                    // Without an adaptive video format the input format is copied. With one, that
                    // shared object itself receives the width and height changes below.
                    if(info.adaptiveInfo.videoFormat == null){
                        outputFormat = MediaTrackFormat.copyOf(format);
                    }else{
                        outputFormat = info.adaptiveInfo.videoFormat;
                    }

                    // Values of 0 or less keep the existing size. Each side is set on its own
                    // without scaling the other: a 1920x1080 input with maxWidth 1280 and
                    // maxHeight 0 becomes 1280x1080.
                    if(info.adaptiveInfo.maxWidth > 0){
                        outputFormat.setWidth(info.adaptiveInfo.maxWidth);
                    }
                    if(info.adaptiveInfo.maxHeight > 0){
                        outputFormat.setHeight(info.adaptiveInfo.maxHeight);
                    }

                    // An invalid format ends the whole transcode: the worker is marked finished
                    // and released, and the listener's onError is called.
                    if(!outputFormat.isValid()){
                        Exception exception = new Exception("Video Encoding Format is not validate. " + outputFormat);
                        if (!finished) {
                            finished = true;
                            release();
                            if (listener != null) {
                                if (!(exception instanceof ExtractingCancelException) && !(exception instanceof RecordingCancelException)) {
                                    new Exception(debugInfo, exception);
                                } else {
                                    new TranscodingCancelException("Transcoding is canceled.", exception);
                                }
                                listener.onError();
                            }
                        }
                        return null;
                    }

                    VideoEncodeTrack encodeTrack = new VideoEncodeTrack(outputFormat);
                    VideoDecodeTrack decodeTrack = new VideoDecodeTrack(format);
                    // The renderer gets the pair before the arrays are filled; setVideoTracks does
                    // nothing if the renderer is already released.
                    setVideoTracks(decodeTrack, encodeTrack);

                    inputTracks[i] = decodeTrack;
                    outputTracks[i] = encodeTrack;
                    videoSelected = true;
                } else if (format.isAudio() && info.needsAudioProcessing()) {

                    MediaTrackFormat outputFormat = null;

                    // Audio takes the adaptive audio format or a copy of the input format; no size
                    // limits apply.
                    if(info.adaptiveInfo.audioFormat == null){
                        outputFormat = MediaTrackFormat.copyOf(format);
                    }else{
                        outputFormat = info.adaptiveInfo.audioFormat;
                    }

                    if(!outputFormat.isValid()){
                        Exception exception = new Exception("Audio Encoding Format is not validate. " + outputFormat);
                        if (!finished) {
                            finished = true;
                            release();
                            if (listener != null) {
                                if (!(exception instanceof ExtractingCancelException) && !(exception instanceof RecordingCancelException)) {
                                    new Exception(debugInfo, exception);
                                } else {
                                    new TranscodingCancelException("Transcoding is canceled.", exception);
                                }
                                listener.onError();
                            }
                        }
                        return null;
                    }

                    MediaCodecEncodeTrack encodeTrack = new MediaCodecEncodeTrack(outputFormat);
                    MediaCodecDecodeTrack decodeTrack = new MediaCodecDecodeTrack(format);
                    setAudioTracks(decodeTrack, encodeTrack);

                    inputTracks[i] = decodeTrack;
                    outputTracks[i] = encodeTrack;
                    audioSelected = true;
                } else {
                    // The same NoOpSampleTrack object fills both arrays, so the track's samples go
                    // to the recorder without decoding or encoding.
                    inputTracks[i] = new NoOpSampleTrack(format);
                    outputTracks[i] = inputTracks[i];
                }
            }
            return inputTracks;
        }

        /**
         * Every progress event updates the duration used for clamping and passes outputTracks to
         * the recorder again.
         */
        @Override
        public void onProgress(long durationUs) {
            TranscodingWorker.this.durationUs = durationUs;
            startRecording(outputTracks);
        }

        @Override
        public void onError(Exception error) {
            if (!finished) {
                finished = true;
                release();
                if (listener != null) {
                    if (!(error instanceof ExtractingCancelException) && !(error instanceof RecordingCancelException)) {
                        new Exception(debugInfo, error);
                    } else {
                        new TranscodingCancelException("Transcoding is canceled.", error);
                    }
                    listener.onError();
                }
            }
        }
    }

    class InternalRecordListener implements MediaTrackRecorder.OnRecordListener {

        /**
         * Example: with durationUs 10_000_000, a recordedTimeUs of 10_033_000 is reported as
         * 10_000_000 of 10_000_000. Nothing is reported once finished is set.
         */
        @Override
        public void onProgress(long recordedTimeUs) {
            if (finished || listener == null) {
                return;
            }
            if (recordedTimeUs > durationUs) {
                recordedTimeUs = durationUs;
            }
            listener.onProgress(recordedTimeUs, durationUs);
        }

        /**
         * The only path that calls the listener's onComplete; it releases all components first.
         */
        @Override
        public void onRecordComplete() {
            if (!finished) {
                finished = true;
                release();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }

        @Override
        public void onRecordError(Exception error) {
            if (!finished) {
                finished = true;
                release();
                if (listener != null) {
                    if (!(error instanceof ExtractingCancelException) && !(error instanceof RecordingCancelException)) {
                        new Exception(debugInfo, error);
                    } else {
                        new TranscodingCancelException("Transcoding is canceled.", error);
                    }
                    listener.onError();
                }
            }
        }
    }

    class InternalVideoTrackRendererListener
            implements EGLRenderer.OnInitializeListener {

        @Override
        public void onRendererCreated() {
            // skip
        }

        @Override
        public void onRendererStarted() {
            // skip
        }

        /**
         * Fires on renderer initialization errors and, like the other handlers, releases the
         * worker only if nothing has finished it yet.
         */
        @Override
        public void onError(Throwable error) {
            if (!finished) {
                finished = true;
                release();
                if (listener != null) {
                    if (!(error instanceof ExtractingCancelException) && !(error instanceof RecordingCancelException)) {
                        new Exception(debugInfo, error);
                    } else {
                        new TranscodingCancelException("Transcoding is canceled.", error);
                    }
                    listener.onError();
                }
            }
        }

        @Override
        public void onRendererReleased() {
            // skip
        }
    }

    class InternalVideoTrackRendererErrorListener
            implements VideoTrackRenderer.OnErrorListener {

        /**
         * Render-time errors from the video renderer end the transcode through the same finished
         * check.
         */
        @Override
        public void onError(Throwable t) {
            if (!finished) {
                finished = true;
                release();
                if (listener != null) {
                    if (!(t instanceof ExtractingCancelException) && !(t instanceof RecordingCancelException)) {
                        new Exception(debugInfo, t);
                    } else {
                        new TranscodingCancelException("Transcoding is canceled.", t);
                    }
                    listener.onError();
                }
            }
        }
    }

    class InternalAudioTrackRendererErrorListener
            implements AudioTrackRenderer.OnErrorListener {


        /**
         * Audio renderer errors end the transcode through the same finished check.
         */
        @Override
        public void onError(Exception e) {
            if (!finished) {
                finished = true;
                release();
                if (listener != null) {
                    if (!(e instanceof ExtractingCancelException) && !(e instanceof RecordingCancelException)) {
                        new Exception(debugInfo, e);
                    } else {
                        new TranscodingCancelException("Transcoding is canceled.", e);
                    }
                    listener.onError();
                }
            }
        }

    }
}
