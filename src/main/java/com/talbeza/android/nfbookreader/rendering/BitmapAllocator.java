/*
 * Creates a Bitmap of a requested size and, when memory runs out, retries with a smaller area
 * until the reduction is used up. recycleAndAllocate recycles an optional old bitmap first and
 * then calls allocate, which picks the pixel format by API level.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.os.Build;

import com.talbeza.android.nfbookreader.Size2D;

final class BitmapAllocator {

    public static Bitmap recycleAndAllocate(Size2D size, Bitmap oldBitmap) {
        // 古いBitmapを破棄する
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
        return allocate(size);
    }

    public static Bitmap allocate(Size2D size) throws OutOfMemoryError {
        double reduction = 1.0;

        for (;;) {
            // Bitmapの生成を試行する
            try {
                // The reduction applies to the area, so each side scales by its square root: at
                // 0.5, a 1000x800 request becomes 707x565.
                double s = Math.sqrt(reduction);
                int w = (int)((double)(size.width) * s);
                // createBitmap rejects a zero side, so tiny results are raised to 1.
                if (w < 1) {
                    w = 1;
                }

                int h = (int)((double)(size.height) * s);
                if (h < 1) {
                    h = 1;
                }

                Bitmap.Config conf;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API level 26 以上ではこちらにする
                    conf = Bitmap.Config.ARGB_8888;
                } else {
                    conf = Bitmap.Config.RGB_565;
                }

                Bitmap bmp = Bitmap.createBitmap(w, h, conf);

                return bmp;
            } catch (OutOfMemoryError e) {
                // 生成失敗ならサイズを少しずつ縮小して再度試す
                reduction -= 0.25;
                // Tries run at 1.0, 0.75, 0.5 and 0.25, so at most four attempts are made before
                // the last error is rethrown.
                if (reduction <= 0.0) {
                    // 再チャレンジの国力が尽きた…
                    throw e;
                }
            }
        }
    }
}
