/*
 * Wraps a natively decoded image: an int handle to native state, plus pixels held in a Bitmap on
 * FROYO and later or in an int[] ARGB array before it. Each size, drawing, shader and recycling
 * method branches on that same SDK check. The handle is released through
 * NBitmapFactoryJNI.recycle() from both recycle() and finalize().
 */
package jp.quatenex.toybox.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;

public class NativeBitmapImage implements NativeImage {

    protected int nativeHandle;

    protected int width;
    protected int height;

    protected int sampleSize;
    protected Bitmap bitmap;
    protected int[] pixels;


    /**
     * Rounds srcLength * density / scale to the nearest integer. For example, 100 with scale 240
     * and density 160 gives (16000 + 120) / 240 = 67. A scale of 0, or a scale equal to density,
     * returns srcLength unchanged.
     */
    private static int scaleDimension(int srcLength, int scale, int density) {
        if (scale != 0 && density != scale) {
            return (srcLength * density + (scale >> 1)) / scale;
        }
        return srcLength;
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final int getScaledWidth(int viewDensity) {
        // sampleSize serves as the source scale and the view density as the target.
        int highDensity = sampleSize;
        int lowDensity = viewDensity;
        return scaleDimension(width, highDensity, lowDensity);
    }

    @Override
    public final int getScaledHeight(int viewDensity) {
        int highDensity = sampleSize;
        int lowDensity = viewDensity;
        return scaleDimension(height, highDensity, lowDensity);
    }

    @Override
    public final boolean isRecycled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return bitmap.isRecycled();
        } else {
            // Before FROYO, recycle() drops the pixel array, so null means recycled.
            return pixels == null;
        }
    }

    @Override
    public void draw(Canvas canvas, Rect bounds, Paint paint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        } else {
            canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, true, paint);
        }
    }

    @Override
    public final void recycle() {
        NBitmapFactoryJNI.recycle(nativeHandle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            bitmap.recycle();
        } else if (pixels != null) {
            pixels = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            NBitmapFactoryJNI.recycle(nativeHandle);
        } finally {
            super.finalize();
        }
    }

    @Override
    public final int getRowBytes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return bitmap.getRowBytes();
        } else {
           // Each int pixel takes 4 bytes.
           return width * 4;
        }
    }

    @Override
    public final int getByteCount() {
        // For example, a 100x50 image below FROYO gives 400 * 50 = 20000 bytes.
        return getRowBytes() * height;
    }

    @Override
    public final BitmapShader createShader(Shader.TileMode tileX, Shader.TileMode tileY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new BitmapShader(bitmap, tileX, tileY);
        } else {
            // Builds a new ARGB_8888 Bitmap from the pixels on every call, for the shader to
            // sample.
            Bitmap tempimage = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            return new BitmapShader(tempimage, tileX, tileY);
        }
    }

}
