package jp.quatenex.toybox.drawablefactory;

import android.graphics.Bitmap;

import jp.quatenex.toybox.decoder.NativeImage;

/**
 * 홀더가 보관하는 디코딩 결과. Android Bitmap 또는 네이티브 이미지 중 하나를 가진다.
 */
public class BitmapData {

    public enum BitmapBackend {
        ANDROID, NATIVE
    }

    Bitmap bitmap;
    NativeImage nativeImage;
    /**
     * Encoded image bytes drawn by the native decoder.
     */
    byte[] byteSource;
    BitmapBackend backend;
    /**
     * True while the data is only a stand-in whose size the holder gives.
     */
    boolean holderSized;

    /**
     * Null in gives null out.
     */
    public static BitmapData wrap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        BitmapData data = new BitmapData();
        data.bitmap = bitmap;
        data.backend = BitmapBackend.ANDROID;
        return data;
    }

    public static Bitmap getBitmap(BitmapData data) {
        return data.bitmap;
    }

    public static NativeImage getNativeImage(BitmapData data) {
        return data.nativeImage;
    }

    public final boolean isRecycled() {
        if (bitmap != null) {
            return bitmap.isRecycled();
        }
        return nativeImage == null || nativeImage.isRecycled();
    }

    public final void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        } else if (nativeImage != null) {
            nativeImage.recycle();
        }
    }

    public final int getScaledWidth(int density) {
        return bitmap != null ? bitmap.getScaledWidth(density) : nativeImage.getScaledWidth(density);
    }

    public final int getScaledHeight(int density) {
        return bitmap != null ? bitmap.getScaledHeight(density) : nativeImage.getScaledHeight(density);
    }
}
