// Stand-in for the texture loader of the native library "opengljni" (not in this project): the
// call that com.linecorp.opengl makes, done with the framework's GLUtils.
package com.linecorp.opengl.jni;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

public class GLES2UtilsJNI {
    /** Uploads the bitmap scaled to width x height; a negative result when it can't. */
    public static int resizeAndLoadTextureWithoutMipmap(int target, int width, int height, int internalFormat, int type, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return -1;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        GLUtils.texImage2D(target, 0, internalFormat, scaled, type, 0);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return 0;
    }
}
