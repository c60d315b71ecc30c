/*
 * Defines the contract between a codec track and the listeners that feed its input and take its
 * output, each registered with a Looper argument; AudioTrackRenderer passes null for it.
 */
package com.linecorp.recorder.core;

import android.media.MediaCodec;
import android.os.Looper;

import com.linecorp.opengl.util.PresentationClock;

import java.nio.ByteBuffer;

/**
 * A codec-backed track with a start and release lifecycle that exchanges buffers with one
 * input listener and one output listener.
 */
public interface MediaTrack {

    void start(PresentationClock clock) throws Exception;

    void scheduleInput();

    void release();

    boolean isRunning();

    void setInputBufferListener(OnInputBufferListener listener, Looper looper);

    void setOutputBufferListener(OnOutputBufferListener listener, Looper looper);

    interface OnInputBufferListener {

        /**
         * AudioTrackRenderer's input listener returns false here while it has no queued audio to
         * give.
         */
        boolean isReady(MediaTrack track);

        void onBuffer(MediaTrack track, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        void onError(Exception e);

    }

    interface OnOutputBufferListener {

        void onFormatChanged(MediaTrack track, MediaTrackFormat format);

        /**
         * AudioTrackRenderer's output listener returns false here while its queue is too full to
         * take more.
         */
        boolean isReady(MediaTrack track);

        void onBuffer(MediaTrack track, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        void onError(Exception e);

    }

}
