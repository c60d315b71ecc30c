/*
 * Moves 16-bit PCM audio from a decoder track, or from an AudioRecord, toward an encoder track
 * with the codec work done on a background AsyncWorker. The synchronized start and stop calls only
 * build or drop an AudioTrackRendererInfo, which bundles the tracks, recorder, buffer pool, queue
 * and converter, and pass it to the worker, which starts or releases the codecs and the recorder.
 * Decoded buffers go through AudioBufferToDecodeListener, which converts channel count and sample
 * rate with AudioSampleConverter and queues them. AudioBufferToEncodeListener drains that queue
 * into encoder input buffers. Failures are stored on the info and posted back through the worker,
 * whose onResult hands them to the OnErrorListener.
 */
package com.linecorp.recorder.core;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import com.linecorp.recorder.core.tracks.MediaCodecDecodeTrack;
import com.linecorp.recorder.core.tracks.MediaCodecEncodeTrack;
import com.linecorp.recorder.jni.AudioReSamplerJNI;
import com.linecorp.recorder.util.AsyncWorker;
import com.linecorp.recorder.util.AudioReSampler;
import com.linecorp.recorder.util.AudioUtil;
import com.linecorp.recorder.util.SampleBufferHolder;
import com.linecorp.recorder.util.SampleBufferPool;
import com.linecorp.recorder.util.SampleBufferQueue;

import java.nio.ByteBuffer;

/**
 * Feeds decoded audio, converted to the encoder's channel count and sample rate, into an encode track.
 */
@TargetApi(16)
public class AudioTrackRenderer {

    /**
     * Non-null exactly while started: setTracks and start throw when it is set, and stop hands it
     * to the worker and clears it.
     */
    private AudioTrackRendererInfo info;

    /**
     * Set when start is called before any track is given; setTracks then performs the deferred
     * start, and stop only clears it.
     */
    private boolean pendingStart;

    private MediaCodecDecodeTrack decodeTrack;
    private MediaCodecEncodeTrack encodeTrack;

    private OnErrorListener errorListener;

    public final AudioTrackRendererWorker worker;

    /**
     * One worker serves the renderer for its whole life, while each start creates a fresh info.
     */
    public AudioTrackRenderer() {
        worker = new AudioTrackRendererWorker("AudioTrackRenderer");
    }

    public final synchronized void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Allowed only while stopped. If start was requested earlier, it runs now; if both tracks are
     * still null, start just marks itself pending again.
     */
    public final synchronized void setTracks(MediaCodecDecodeTrack decodeTrack, MediaCodecEncodeTrack encodeTrack) {
        if (info != null) {
            throw new IllegalStateException("AudioTrackRenderer is already started.");
        }
        this.decodeTrack = decodeTrack;
        this.encodeTrack = encodeTrack;

        if (pendingStart) {
            start();
        }
    }

    /**
     * The info constructor runs here on the caller's thread, so its IllegalArgumentException,
     * AudioRecord errors or resampler setup failures propagate out of start and leave info null.
     */
    public final synchronized void start() {
        if (info != null) {
            throw new IllegalStateException("AudioTrackRenderer is already started.");
        }
        if (decodeTrack == null && encodeTrack == null) {
            pendingStart = true;
            return;
        }
        pendingStart = false;

        info = new AudioTrackRendererInfo(worker, decodeTrack, encodeTrack, errorListener);
        worker.sendWork(AudioTrackRendererWorker.ACTION_START, info);
    }

    /**
     * Clearing info right after queuing ACTION_STOP lets start be called again at once, while the
     * worker keeps working on the old info.
     */
    public final synchronized void stop() {
        if (pendingStart) {
            pendingStart = false;
            return;
        }

        if (info == null) {
            return;
        }

        worker.sendWork(AudioTrackRendererWorker.ACTION_STOP, info);
        info = null;
    }

    public interface OnErrorListener {

        void onError(Exception e);

    }

    public static class AudioTrackRendererWorker extends AsyncWorker {

        public static final int ACTION_START = 0;
        public static final int ACTION_STOP = 1;

        public AudioTrackRendererWorker(String name) {
            super(name);
        }

        /**
         * In START the recorder starts first, and the decoder gets its output listener before it
         * is started. If starting the decoder throws, the error is reported and the method returns
         * before the encoder listener is attached. STOP releases only the decoder and the
         * recorder.
         */
        @Override
        public final void onWork(int what, Object data) {
            AudioTrackRendererInfo info = (AudioTrackRendererInfo) data;
            switch (what) {
                case ACTION_START:
                    if (info.recorder != null) {
                        info.recorder.startRecording();
                    }
                    if (info.decodeTrack != null) {
                        info.decodeTrack.setOutputBufferListener(new AudioBufferToDecodeListener(info), null);

                        try {
                            info.decodeTrack.start(null);
                        } catch (Exception e) {
                            info.reportError(e);
                            return;
                        }
                    }
                    if (info.encodeTrack != null) {
                        info.encodeTrack.setInputBufferListener(new AudioBufferToEncodeListener(info), null);
                    }
                    break;
                case ACTION_STOP:
                    if (info.decodeTrack != null) {
                        info.decodeTrack.release();
                    }
                    if (info.recorder != null) {
                        info.recorder.stop();
                        info.recorder.release();
                    }
                    break;
            }
        }

        /**
         * Only START results reach the error listener, and only when an error was stored; STOP
         * results are ignored.
         */
        @Override
        public final void onResult(int what, Object data) {
            AudioTrackRendererInfo info = (AudioTrackRendererInfo) data;
            switch (what) {
                case ACTION_START:
                    if (info.errorListener != null) {
                        if (info.error != null) {
                            info.errorListener.onError(info.error);
                        }
                    }
                    break;
                case ACTION_STOP:
                    break;
            }
        }

    }

    /**
     * Per-start state shared by the worker and both listeners. With an encoder alone it records
     * from AudioRecord and pool and queue stay null; with both tracks it buffers decoded samples
     * instead, and only then is a converter built.
     */
    static class AudioTrackRendererInfo {
        final AudioTrackRendererWorker worker;
        final OnErrorListener errorListener;

        final MediaCodecDecodeTrack decodeTrack;
        final MediaCodecEncodeTrack encodeTrack;

        final AudioRecord recorder;

        final SampleBufferPool pool;
        final SampleBufferQueue queue;

        final AudioSampleConverter converter;

        /**
         * Written by reportError and read by onResult.
         */
        Exception error;

        public AudioTrackRendererInfo(AudioTrackRendererWorker worker, MediaCodecDecodeTrack decodeTrack, MediaCodecEncodeTrack encodeTrack, OnErrorListener errorListener) {
            this.worker = worker;
            this.errorListener = errorListener;

            this.decodeTrack = decodeTrack;
            this.encodeTrack = encodeTrack;

            audioSource = MediaRecorder.AudioSource.DEFAULT;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            if (decodeTrack == null && encodeTrack == null) {
                throw new IllegalArgumentException("MediaTracks are null.");
            }

            // A decoder without an encoder is rejected, so past this check encodeTrack is never
            // null.
            if (decodeTrack != null && encodeTrack == null) {
                throw new IllegalArgumentException("Not support player yet.");
            }

            if (decodeTrack == null) {
                MediaTrackFormat format = encodeTrack.format;
                int channelConfig = AudioUtil.getChannelConfig(format.mandatoryValues.channelCount);
                int minBufLen = AudioRecord.getMinBufferSize(format.mandatoryValues.sampleRate, channelConfig, audioFormat);

                // Record buffer is sampleRate * channels * 16 bytes; for 44100 Hz stereo that is
                // 1,411,200 bytes, eight seconds of 16-bit audio. Only if that falls under the
                // platform minimum is twice the minimum used instead.
                int bufLen = format.mandatoryValues.sampleRate * format.mandatoryValues.channelCount * 16;
                if (bufLen < minBufLen) bufLen = minBufLen * 2;

                channelConfig = AudioUtil.getChannelConfig(format.mandatoryValues.channelCount);
                recorder = new AudioRecord(audioSource, format.mandatoryValues.sampleRate, channelConfig, audioFormat, bufLen);
                pool = null;
                queue = null;

            } else {
                recorder = null;
                pool = new SampleBufferPool();
                queue = new SampleBufferQueue();
            }

            converter = decodeTrack == null || encodeTrack == null ? null : new AudioSampleConverter(decodeTrack, encodeTrack);
        }

        /**
         * Stores the failure and posts this info as a worker result, which is the path onResult
         * uses to reach the error listener.
         */
        public final void reportError(Exception e) {
            error = e;
            worker.postResult(this);
        }

        final int audioSource;
        final int audioFormat;

    }

    /**
     * Fills encoder input buffers from the shared queue, splitting a holder across several encoder
     * buffers when it does not fit.
     */
    static class AudioBufferToEncodeListener implements MediaTrack.OnInputBufferListener {

        private final AudioTrackRendererInfo info;

        public AudioBufferToEncodeListener(AudioTrackRendererInfo info) {
            this.info = info;
        }

        @Override
        public final boolean isReady(MediaTrack track) {
            // Returns true only when a holder is waiting. In recorder mode the queue is null, so
            // this always returns false there.
            return info.queue != null && info.queue.queue.peek() != null;
        }

        @Override
        public final void onBuffer(MediaTrack track, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            if (info.queue == null) return;

            SampleBufferHolder holder = info.queue.poll();
            // len is the number of bytes moved into the encoder buffer; whatever stays in the
            // holder is sent on a later call.
            int len = SampleBufferHolder.copyFrom(holder, buffer, bufferInfo);
            if (holder.buffer.remaining() <= 0) {
                info.pool.recycle(holder);
                return;
            }

            // Part of the holder is left over: advance its timestamp by the bytes consumed and requeue it at the head.
            bufferInfo = holder.info;
            long pts = bufferInfo.presentationTimeUs;
            // Bytes to time: len / (channels * 2) gives frames and dividing by the sample rate
            // gives seconds. For example, 4096 bytes of stereo at 44100 Hz is 1024 frames, which
            // adds 23219 µs.
            pts += (long) ((double) len / (double) (info.converter.encodeChannels * 2) / (double) info.converter.encodeSampleRate * 1000000.0);
            bufferInfo.presentationTimeUs = pts;

            // Requeued at the head so sample order is kept. The byte total is raised by hand
            // because the inner deque is used directly.
            info.queue.queue.addFirst(holder);
            info.queue.totalBytes += (long) holder.buffer.capacity();
        }

        @Override
        public final void onError(Exception e) {
            info.reportError(e);
        }

    }

    static class AudioBufferToDecodeListener implements MediaTrack.OnOutputBufferListener {

        private final AudioTrackRendererInfo info;

        public AudioBufferToDecodeListener(AudioTrackRendererInfo info) {
            this.info = info;
        }

        @Override
        public final void onFormatChanged(MediaTrack track, MediaTrackFormat format) {
        }

        @Override
        public final boolean isReady(MediaTrack track) {
            // Acts as backpressure: decoder output is taken only while fillRatio is below 0.75.
            return info.queue.fillRatio() < 0.75f;
        }

        @Override
        public final void onBuffer(MediaTrack track, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            SampleBufferHolder holder;
            // Without conversion the decoder buffer is wrapped as it is; with conversion its
            // samples are copied into a pooled buffer sized for the output.
            if (!info.converter.converting) {
                holder = info.pool.wrap(buffer, bufferInfo);
            } else {
                try {
                    // The estimate is doubled. For 4096 bytes of 48000 Hz stereo going to 44100 Hz
                    // mono: ceil(4096 * 0.5 * 0.91875 * 2) = 3764 bytes.
                    int newSize = (int) Math.ceil(buffer.remaining() * info.converter.const_ChannelRatio * info.converter.const_SampleRateRatio * 2.0);

                    holder = info.pool.acquire(newSize, buffer.isDirect(), buffer.order());

                    // Converted data starts at the beginning of the pooled buffer, and flags and
                    // timestamp carry over from the decoder.
                    holder.info.offset = 0;
                    holder.info.flags = bufferInfo.flags;
                    holder.info.presentationTimeUs = bufferInfo.presentationTimeUs;

                    // The end-of-stream flag is passed down to the native resampler as its
                    // end-of-input signal.
                    boolean endOfStream = (holder.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    info.converter.copy(buffer, holder.buffer, endOfStream);

                    // copy flips the target, so remaining is the converted length.
                    holder.info.size = holder.buffer.remaining();

                } catch (Exception e) {
                    // Conversion failures are rethrown unchecked instead of going through
                    // reportError.
                    throw new RuntimeException("Audio channel could not convert.", e);
                }
            }

            info.queue.add(holder);
        }

        @Override
        public final void onError(Exception e) {
            info.reportError(e);
        }

    }

    /**
     * Converts interleaved 16-bit PCM from the decoder's layout to the encoder's: it resamples
     * first, still at the decoder's channel count, and then remaps channels.
     */
    static class AudioSampleConverter {

        final int decodeChannels;
        final int encodeChannels;
        final double const_ChannelRatio;

        private final int decodeSampleRate;
        final int encodeSampleRate;
        final double const_SampleRateRatio;

        final int chunkSize;
        final byte[] chunk;

        final AudioReSampler resampler;

        ByteBuffer resampleBuffer;

        final boolean converting;

        public AudioSampleConverter(MediaCodecDecodeTrack decodeTrack, MediaCodecEncodeTrack encodeTrack) {
            decodeChannels = decodeTrack.format.mandatoryValues.channelCount;
            encodeChannels = encodeTrack.format.mandatoryValues.channelCount;
            const_ChannelRatio = (double) encodeChannels / (double) decodeChannels;

            decodeSampleRate = decodeTrack.format.mandatoryValues.sampleRate;
            encodeSampleRate = encodeTrack.format.mandatoryValues.sampleRate;
            const_SampleRateRatio = (double) encodeSampleRate / (double) decodeSampleRate;

            // When false, no sample copying takes place and the decoder buffers pass through
            // wrapped.
            converting = decodeChannels != encodeChannels || const_SampleRateRatio != 1;

            // 16-bit samples: 2 bytes per channel
            chunkSize = decodeChannels * 2;
            chunk = new byte[chunkSize];

            // Starts at 2048 bytes and is replaced in copy whenever a larger buffer is needed.
            resampleBuffer = ByteBuffer.allocateDirect(2048);

            // A resampler exists only when the rates differ. It is set up for decodeChannels
            // because it runs before channel remapping.
            if (const_SampleRateRatio != 1) {
                resampler = new AudioReSampler();
                try {
                    AudioReSampler.ConverterType type = AudioReSampler.ConverterType.SRC_LINEAR;
                    if (AudioReSamplerJNI.initialize(resampler.nativeHandle, type.value, decodeChannels) != 0) {
                        throw new Exception(AudioReSamplerJNI.getErrorMessage(resampler.nativeHandle));
                    }
                } catch (Exception e) {
                    // An initialization failure here makes the constructor, and so start, fail.
                    throw new RuntimeException("Could not initialize AudioReSampler.");
                }

            } else {
                resampler = null;
            }
        }

        /**
         * Writes into to from its current position and flips it at the end, so afterwards to holds
         * just the converted bytes, ready to read.
         */
        public final void copy(ByteBuffer from, ByteBuffer to, boolean endOfStream) throws Exception {
            if (resampler != null) {
                // Doubled estimate of resampled bytes; 4096 bytes at a ratio of 0.91875 needs
                // ceil(7526.4) = 7527.
                int reshapeLength = (int) Math.ceil(from.remaining() * const_SampleRateRatio * 2);
                if (resampleBuffer.capacity() < reshapeLength) {
                    resampleBuffer = ByteBuffer.allocateDirect(reshapeLength);
                }
                resampleBuffer.clear();
                // Cleared so each call starts empty, and set to the input's byte order so samples
                // are read consistently.
                resampleBuffer.order(from.order());

                // Resample natively, then advance both buffers by what was consumed and produced.
                if (AudioReSamplerJNI.process(resampler.nativeHandle, const_SampleRateRatio, endOfStream,
                        from, from.position(), from.remaining(),
                        resampleBuffer, resampleBuffer.position(), resampleBuffer.remaining()) != 0) {
                    throw new Exception(AudioReSamplerJNI.getErrorMessage(resampler.nativeHandle));
                }
                long consumedNumOfBytes = AudioReSamplerJNI.getConsumedNumOfBytes(resampler.nativeHandle);
                long generatedNumOfBytes = AudioReSamplerJNI.getGeneratedNumOfBytes(resampler.nativeHandle);
                from.position((int) (from.position() + consumedNumOfBytes));
                resampleBuffer.position((int) (resampleBuffer.position() + generatedNumOfBytes));
                // After the flip, the resampled bytes become the source for channel remapping.
                resampleBuffer.flip();
                from = resampleBuffer;
            }

            if (decodeChannels == encodeChannels) {
                to.put(from);

            } else if (decodeChannels > encodeChannels) {
                // Downmixing keeps only the first encodeChannels samples of each frame. Going from
                // 6 to 2 channels copies bytes 0–3 of every 12-byte frame. The source must hold
                // whole frames, or get throws BufferUnderflowException.
                while (from.hasRemaining()) {
                    from.get(chunk, 0, chunkSize);
                    for (int i = 0; i < encodeChannels; i++) {
                        to.put(chunk, i * 2, 2);
                    }
                }

            } else {
                // Upmixing copies each source sample and then repeats the last one, still held in
                // chunk, for the extra channels: mono to stereo writes L L, and stereo to three
                // channels writes L R R.
                while (from.hasRemaining()) {
                    for (int i = 0; i < decodeChannels; i++) {
                        from.get(chunk, 0, 2);
                        to.put(chunk, 0, 2);
                    }
                    for (int i = 0, n = (encodeChannels - decodeChannels); i < n; i++) {
                        to.put(chunk, 0, 2);
                    }
                }
            }

            // Flipping here lets callers read to's remaining as the output size.
            to.flip();
        }

    }

}
