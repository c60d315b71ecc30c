/*
 * Wraps a GL texture id with its target and size. allocate binds the texture, creates RGBA storage
 * clamped to the device's maximum texture size, and clears it to transparent black through a
 * temporary framebuffer. setSize reallocates only once storage exists.
 */
package com.linecorp.opengl;

import android.opengl.GLES20;

import com.linecorp.opengl.util.GLES2Utils;

public class Texture {

    protected Texture(int target, int width, int height) {
        this(target, width, height, GLES2Utils.createTexture(target));
    }

    private Texture(int target, int width, int height, int textureId) {
        this.target = target;
        this.width = width;
        this.height = height;
        this.textureId = textureId;
    }

    public final void bind() {
        GLES20.glBindTexture(target, textureId);
    }

    public final void delete() {
        // textureId becomes null after deletion, so repeated calls do nothing.
        if (textureId != null) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
            textureId = null;
        }
    }

    protected final void allocate() {
        bind();
        int newWidth = width;
        int newHeight = height;
        int textureSize = GLES2Utils.getMaxTextureSize();
        // Each side is clamped on its own, and width and height keep the requested values, so they
        // can exceed the real storage. Example: with a maximum of 4096, a 5000 x 1000 request gets
        // 4096 x 1000 storage.
        if (newWidth > textureSize) {
            newWidth = textureSize;
        }
        if (newHeight > textureSize) {
            newHeight = textureSize;
        }

        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, newWidth, newHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        allocated = true;

        // Clear the newly allocated texture through a temporary frame buffer
        TextureFrameBuffer frame = new TextureFrameBuffer(this);
        frame.bind();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Only the temporary framebuffer is deleted; the texture and its cleared storage remain.
        frame.deleteFrameBuffer();
    }

    protected final void setSize(int width, int height) {
        // An unchanged size skips reallocation, and before allocate has run only the fields
        // change.
        if (this.width == width && this.height == height) {
            return;
        }

        this.width = width;
        this.height = height;

        if (allocated) {
            allocate();
        }
    }

    boolean allocated;
    public Integer textureId;
    public int target, width, height;
}
