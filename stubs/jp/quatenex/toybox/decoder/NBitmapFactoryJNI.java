/*
 * Stand-in for the native image decoder "imgdecoder"/"imgdecoderjni" (not in this project), in
 * place of the app's NBitmapFactoryJNI class that binds it. It decodes nothing: drawing a frame
 * leaves the target untouched and reports no frame duration, and recycling frees nothing.
 */
package jp.quatenex.toybox.decoder;

import android.graphics.Bitmap;

public class NBitmapFactoryJNI {

    static int draw(int nativeHandle, int currentFrameIndex, int width, int height, int pixels[]) {
        return 0;
    }

    static int draw(int nativeHandle, int currentFrameIndex, Bitmap bmp) {
        return 0;
    }

    static int recycle(int nativeHandle) {
        return 0;
    }
}
