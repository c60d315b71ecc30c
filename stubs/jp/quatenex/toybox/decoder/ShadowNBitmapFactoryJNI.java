/*
 * Stand-in for the native image decoder "imgdecoder"/"imgdecoderjni" (not in this project) behind
 * the app's NBitmapFactoryJNI binding; a Robolectric shadow of its native methods, registered in
 * robolectric.properties (its System.loadLibrary calls pass under Robolectric). It decodes
 * nothing: drawing a frame leaves the target untouched and reports no frame duration, and
 * recycling frees nothing.
 */
package jp.quatenex.toybox.decoder;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NBitmapFactoryJNI.class)
public class ShadowNBitmapFactoryJNI {

    @Implementation
    protected static int draw(int nativeHandle, int currentFrameIndex, int width, int height, int pixels[]) {
        return 0;
    }

    @Implementation
    protected static int draw(int nativeHandle, int currentFrameIndex, Bitmap bmp) {
        return 0;
    }

    @Implementation
    protected static int recycle(int nativeHandle) {
        return 0;
    }
}
