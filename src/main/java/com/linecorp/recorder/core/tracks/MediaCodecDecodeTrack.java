/*
 * Decodes with a MediaCodec created for the format's mime type and configured without a surface,
 * so decoded data reaches the output listener as byte buffers through the base polling loop. All
 * lifecycle hooks are empty, and processOutputInfo returns false, so no output buffer is rendered.
 */
package com.linecorp.recorder.core.tracks;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.linecorp.opengl.util.PresentationClock;
import com.linecorp.recorder.core.MediaTrackFormat;

// variation of MediaCodecTrack
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaCodecDecodeTrack extends MediaCodecTrack {

    /**
     * Requested format, used both to configure the codec and as the base for later output-format
     * changes.
     */
    public final MediaTrackFormat format;

    public MediaCodecDecodeTrack(MediaTrackFormat format) {
        this.format = format;
    }

    @Override
    public final MediaCodec createCodec() throws Exception {
        MediaCodec codec = null;
        // A codec that was created but failed to configure is released before the exception is
        // rethrown, so a failed start leaves no codec behind.
        try {
            codec = MediaCodec.createDecoderByType(format.mandatoryValues.mimeType);
            codec.configure(format.toMediaFormat(), null, null, 0);
            return codec;
        } catch (Exception e) {
            if (codec != null) {
                codec.release();
            }
            throw e;
        }
    }

    @Override
    protected final MediaTrackFormat onOutputFormatChanged(MediaCodec codec) {
        return MediaTrackFormat.mergeDefaults(codec.getOutputFormat(), format);
    }

    @Override
    protected final void onCodecStarted(MediaCodec codec, PresentationClock clock) {
    }

    @Override
    protected final void onStarted() {
    }

    @Override
    protected final void onInputQueued() {
    }

    @Override
    protected final boolean processOutputInfo(MediaCodec.BufferInfo info) {
        return false;
    }

    @Override
    protected final void onStopping() {
    }

    @Override
    protected final void onReleased() {
    }

}
