/*
 * Native entry points for the image decoder. The static block loads the decoder library and the
 * JNI binding that matches the running SDK, then sets NativeState.loaded so the loading is skipped
 * once it has been done.
 */
package jp.quatenex.toybox.decoder;

import android.graphics.Bitmap;
import android.os.Build;

public class NBitmapFactoryJNI {
	
    static {
    	if (NativeState.loaded == false) {
            System.loadLibrary("imgdecoder");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            	System.loadLibrary("imgdecoderjni");
            } else {
            	System.loadLibrary("imgdecoderjni2.1orLess");
            }
            NativeState.loaded = true;
    	}
    }
    static native int draw(int nativeHandle, int currentFrameIndex, int width, int height, int pixels[]);
    static native int draw(int nativeHandle, int currentFrameIndex, Bitmap bmp);
    static native int recycle(int nativeHandle);

}
