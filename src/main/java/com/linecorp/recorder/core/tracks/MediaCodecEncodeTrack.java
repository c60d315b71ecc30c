/*
 * Encodes with a MediaCodec created for the format's mime type and configured with
 * CONFIGURE_FLAG_ENCODE and the profile-bearing format. Raw data is fed through input buffers
 * filled by the input listener, and encoded buffers go to the output listener. All lifecycle hooks
 * are empty, and output is never rendered.
 */
package com.linecorp.recorder.core.tracks;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.linecorp.opengl.util.PresentationClock;
import com.linecorp.recorder.core.MediaTrackFormat;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaCodecEncodeTrack extends MediaCodecTrack {

    /**
     * Requested format, used both to configure the encoder and as the base for later output-format
     * changes.
     */
    public final MediaTrackFormat format;

    public MediaCodecEncodeTrack(MediaTrackFormat format) {
        this.format = format;
    }

    @Override
    public final MediaCodec createCodec() throws IOException {
        MediaCodec codec = null;
        // If configure fails, the created encoder is released before the exception is rethrown.
        try {
            codec = MediaCodec.createEncoderByType(format.mandatoryValues.mimeType);
            codec.configure(format.toMediaFormatWithProfile(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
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
