/*
 * Off-screen render target whose color attachment is a Texture, so what is drawn into it can be
 * read back as that texture. The constructor creates the GL framebuffer and attaches the texture,
 * bind targets it and sets the viewport, and clearListeners deletes both GL objects while
 * deleteFrameBuffer deletes only the framebuffer.
 */
package com.linecorp.opengl;

import android.opengl.GLES20;
import android.opengl.GLException;

public class TextureFrameBuffer extends FrameBuffer {

    public Texture texture;

    /**
     * Boxed so that null marks a deleted framebuffer; both delete paths check it, so a repeated
     * call skips the GL deletion.
     */
    private Integer framebufferId;

    public TextureFrameBuffer(final int width, final int height) {
        this(TextureFactory.createTexture(width, height));
    }

    public TextureFrameBuffer(final Texture aTexture) {
        super(aTexture.width, aTexture.height);
        texture = aTexture;
        final int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        framebufferId = framebuffers[0];

        // The bind must come before the attach and the status check, because both act on the
        // currently bound framebuffer; the framebuffer stays bound after the constructor returns.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, texture.target, texture.textureId, 0);
        final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            // the exception is created and thrown
            throw new GLException(status, "FrameBuffer could not be created. glError is frame buffer status code.");
        }
    }

    @Override
    public final void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public final void setSize(final int width, final int height) {
        // The texture is resized first, so it already has the new size when the base class size
        // update runs.
        TextureFactory.resizeTexture(texture, width, height);
        super.setSize(width, height);
    }

    @Override
    public final void clearListeners() {
        int[] handles = new int[1];
        if (framebufferId != null) {
            // framebuffer
            handles[0] = framebufferId;
            GLES20.glDeleteFramebuffers(1, handles, 0);
            framebufferId = null;
        }
        if (texture != null) {
            // texture
            texture.delete();
            texture = null;
        }
        super.clearListeners();
    }

    public final void deleteFrameBuffer() {
        int[] handles = new int[1];
        if (framebufferId != null) {
            handles[0] = framebufferId;
            GLES20.glDeleteFramebuffers(1, handles, 0);
            framebufferId = null;
        }
        // Only drops the reference; unlike clearListeners, this does not delete the texture
        // object.
        texture = null;
    }
}
