/*
 * A natively decoded animation. getFrameDuration() renders the requested frame into the shared
 * Bitmap (FROYO and later) or into the pixel array, and returns the native draw result, which
 * DrawableAnimator treats as that frame's duration. drawCurrentFrame() then draws whichever frame
 * was rendered last. draw() always renders frame 0 first.
 */
package jp.quatenex.toybox.decoder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

public class AnimatedNativeImage extends NativeBitmapImage {
    /**
     * frameCount and loopCount are read by DrawableAnimator to wrap the frame index and to stop
     * looping.
     */
    public int frameCount;
    public int loopCount;

    public final void drawCurrentFrame(Canvas canvas, Rect bounds, Paint paint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        } else {
            canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, true, paint);
        }
    }

    public final int getFrameDuration(int frameIndex) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? NBitmapFactoryJNI.draw(nativeHandle, frameIndex, bitmap) : NBitmapFactoryJNI.draw(nativeHandle, frameIndex, width, height, pixels);
    }

    @Override
    public final void draw(Canvas canvas, Rect rt, Paint paint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            NBitmapFactoryJNI.draw(nativeHandle, 0, bitmap);
            canvas.drawBitmap(bitmap, null, rt, paint);
        } else {
            NBitmapFactoryJNI.draw(nativeHandle, 0, width, height, pixels);
            canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, true, paint);
        }
    }
}
