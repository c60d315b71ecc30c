package jp.quatenex.toybox.decoder;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public interface NativeImage {

    public static enum NativePixelFormat {
        /**
         * bitsPerPixel gives 4 bytes per pixel for ARGB_8888 and 2 for RGB_565.
         */
        ARGB_8888(0, 32), RGB_565(1, 16);
        private int code;
        private int bitsPerPixel;
        NativePixelFormat(int code, int bitsPerPixel) {
        	this.code = code;
        	this.bitsPerPixel = bitsPerPixel;
        }
    }

    public int getWidth();
    public int getHeight();
    
    /**
     * 디바이스 해상도에 알맞게 스케일링 된 Width를 구한다.
     * @param density 디바이스의 density
     * @return 스케일링 되어야 할 width
     */
    int getScaledWidth(int density);

    /**
     * 디바이스 해상도에 알맞게 스케일링 된 Height를 구한다.
     * @param viewDensity 디바이스의 density
     * @return 스케일링 되어야 할 height
     */
    int getScaledHeight(int viewDensity);    
    
    /**
     * On older platforms this may allocate a new Bitmap on every call.
     */
    public BitmapShader createShader(Shader.TileMode tileX, Shader.TileMode tileY);
    
    public boolean isRecycled();
    public int getRowBytes();
    public int getByteCount();
    public void draw(Canvas canvas, Rect rt, Paint paint);
    /**
     * After recycle, isRecycled() reports true and the image must not be drawn again.
     */
    public void recycle();

}
