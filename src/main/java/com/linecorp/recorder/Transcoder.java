/*
 * Starts and stops a transcoding job described by a TranscodingInfo. Each start builds a fresh
 * TranscodingWorker from the shared info, a preview surface and a listener, then prepares it; stop
 * releases it. Both methods are synchronized on the Transcoder.
 */
package com.linecorp.recorder;

import android.view.Surface;

public class Transcoder {
    private final TranscodingInfo info;
    private TranscodingWorker worker;

    /**
     * The info object is kept as given, not copied, so later changes to it reach the next worker.
     */
    public Transcoder(final TranscodingInfo info) {
        this.info = info;
    }

    public final synchronized void start(final Surface previewSurface, final TranscodeListener listener) {
        // Only a worker that is still active blocks a restart; an inactive one is simply replaced.
        if (worker != null && worker.isActive()) {
            throw new IllegalStateException("Transcoder is already started.");
        }

        worker = new TranscodingWorker(info, previewSurface, listener);
        worker.prepare();
    }

    public final synchronized void stop() {
        if (worker != null) {
            worker.release();
        }

        worker = null;
    }

    /**
     * Collects options into the public info field, which the caller then passes to the Transcoder
     * constructor.
     */
    public static class Builder {
        public final TranscodingInfo info;

        public Builder(final String inputPath, final String outputPath) {
                this.info = new TranscodingInfo(inputPath, outputPath);
        }

        public final Builder setForceTranscode(final boolean forceTranscode) {
            this.info.forceTranscode = forceTranscode;
            return this;
        }
    }

    public interface TranscodeListener {
        void onComplete();
        void onProgress(long progressMicros, long totalMicros);
        void onError();
    }
}
