/*
 * Creates and resizes Texture objects for GL work: a 2D texture with allocated storage, an
 * external OES texture, or a 2D texture filled from a Bitmap. Each creating method runs
 * GLES2Utils.checkGlError after its GL work, so an error shows up at the creation site.
 */
package com.linecorp.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.linecorp.opengl.util.GLES2Utils;

public final class TextureFactory {

    public static Texture createTexture(final int width, final int height) {
        Texture texture = new Texture(GLES20.GL_TEXTURE_2D, width, height);
        // Storage is allocated here, before the error check; createMutableTexture does not call
        // allocate for its external target.
        texture.allocate();
        GLES2Utils.checkGlError("createTexture with width height");
        return texture;
    }

    public static Texture createMutableTexture(final int width, final int height) {
        final Texture texture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, width, height);
        GLES2Utils.checkGlError("createMutableTexture with width height");
        return texture;
    }

    /**
     * Delegates to Texture.setSize, with no GL error check afterwards.
     */
    public static void resizeTexture(final Texture texture, final int width, final int height) {
        texture.setSize(width, height);
    }

    /**
     * @throw IllegalStateException bitmap と Texture サイズが一致しない場合
     */
    public static Texture createTextureFromBitmap(final Bitmap bitmap) {
        Texture texture = new Texture(GLES20.GL_TEXTURE_2D, bitmap.getWidth(), bitmap.getHeight());
        if (texture.width != bitmap.getWidth() || texture.height != bitmap.getHeight()) {
            throw new IllegalStateException("Bitmap size is wrong." + " Texture w: " + texture.width + " h: " + texture.height + " Bitmap w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
        }
        // create bitmap texture
        final int maxTextureSize = GLES2Utils.getMaxTextureSize();
        // The upload size is the texture size clamped on each axis to the device maximum; for a
        // 5000x3000 bitmap and a maximum of 4096, loadTexture gets 4096x3000.
        int textureWidth = texture.width;
        int textureHeight = texture.height;
        if (texture.width > maxTextureSize) {
            textureWidth = maxTextureSize;
        }
        if (texture.height > maxTextureSize) {
            textureHeight = maxTextureSize;
        }
        GLES2Utils.loadTexture(texture.target, textureWidth, textureHeight, bitmap);
        // Set directly because allocate is not called on this path.
        texture.allocated = true;
        GLES2Utils.checkGlError("createTexture with bitmap");
        return texture;
    }
}
