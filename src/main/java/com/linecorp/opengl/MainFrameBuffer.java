/*
 * Targets the default framebuffer, object 0, and sets the viewport to the full stored size on each
 * bind.
 */
package com.linecorp.opengl;

import android.opengl.GLES20;

public class MainFrameBuffer extends FrameBuffer {

    public MainFrameBuffer(int width, int height) {
        super(width, height);
        framebufferId = 0;
    }

    @Override
    public final void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public final void clearListeners() {
        super.clearListeners();
    }

    private final int framebufferId;
}
