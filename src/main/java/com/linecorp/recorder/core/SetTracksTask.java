/*
 * Swaps the renderer's decode and encode tracks when run. It stops the old tracks, stores the new
 * ones, then sizes and activates the virtual surface, restarts encoding and decoding, and picks
 * the rendering behavior from which tracks are set. The old tracks are passed separately from the
 * new ones so that stopDecode and stopEncode act on the tracks that were actually running.
 * startEncode does nothing while previewFrameBuffer is null, so in that case encoding starts later
 * from attachMainBuffer.
 */
package com.linecorp.recorder.core;

import com.linecorp.recorder.core.tracks.VideoDecodeTrack;
import com.linecorp.recorder.core.tracks.VideoEncodeTrack;

public class SetTracksTask implements Runnable {
    final VideoTrackRenderer renderer;
    final VideoDecodeTrack decodeTrack;
    final VideoEncodeTrack encodeTrack;
    final VideoDecodeTrack newDecodeTrack;
    final VideoEncodeTrack newEncodeTrack;

    public SetTracksTask(VideoTrackRenderer renderer, VideoDecodeTrack videoDecodeTrack, VideoEncodeTrack encodeTrack, VideoDecodeTrack newDecodeTrack, VideoEncodeTrack newEncodeTrack) {
        this.renderer = renderer;
        this.decodeTrack = videoDecodeTrack;
        this.encodeTrack = encodeTrack;
        this.newDecodeTrack = newDecodeTrack;
        this.newEncodeTrack = newEncodeTrack;
    }

    @Override
    public void run() {
        // Stop current encoder and decoder
        renderer.stopDecode(decodeTrack);
        renderer.stopEncode(encodeTrack);

        // Reset variables
        renderer.mediaFilter.setRotation(0.0F);

        // Set details
        renderer.decodeTrack = newDecodeTrack;
        renderer.encodeTrack = newEncodeTrack;

        // Setup MediaFilter
        if (renderer.listener != null && newDecodeTrack != null) {
            // setVirtualSurfaceListener refuses the reverse order, so a decode track and a virtual
            // surface listener are mutually exclusive.
            throw new IllegalStateException("You should not call setVideoDecodeTrack() after calling setOnVirtualSurfaceListener()");
        }
        if (newDecodeTrack != null) {
            // VideoDecodeTrack available.
            renderer.virtualSurfaceManager.setSize(newDecodeTrack.format.mandatoryValues.width, newDecodeTrack.format.mandatoryValues.height);
            // The virtual surface takes the decoded video's size, and the filter takes the
            // stream's rotation. The reset to 0 above means a setup with no decode track leaves no
            // old rotation behind.
            renderer.mediaFilter.setRotation(newDecodeTrack.format.mandatoryValues.rotation);
        } else {
            // With no decode track, the size falls back to the one last given to setSurfaceSize;
            // both values are null if it was never called.
            renderer.virtualSurfaceManager.setSize(renderer.virtualWidth, renderer.virtualHeight);
        }

        // Setup virtual SurfaceTexture enabled or not.
        // We need to make SurfaceTexture enabled for:
        // 1. listener != null
        // 2. newDecodeTrack != null
        renderer.virtualSurfaceManager.setActive(renderer.listener != null || newDecodeTrack != null);

        // Start encoding if there is a new EncodeTrack
        renderer.startEncode(renderer.previewFrameBuffer, newEncodeTrack, newDecodeTrack != null);

        // Start decode to filter pipeline.
        renderer.startDecode(newDecodeTrack);

        // Update rendering behavior
        if (renderer.decodeTrack == null && renderer.encodeTrack == null) {
            // No tracks gives preview only. An encode track alone records the virtual surface. A
            // decode track alone plays to the display. Both together transcode.
            renderer.behavior = renderer.new PreviewBehavior();
        } else if (renderer.decodeTrack == null && renderer.encodeTrack != null) {
            renderer.behavior = renderer.new VirtualSurfaceToEncodeTrackBehavior();
        } else if (renderer.decodeTrack != null && renderer.encodeTrack == null) {
            renderer.behavior = renderer.new DecodeTrackToDisplayBehavior();
        } else if (renderer.decodeTrack != null && renderer.encodeTrack != null) {
            renderer.behavior = renderer.new DecodeTrackToEncodeTrackBehavior();
        }
    }
}
