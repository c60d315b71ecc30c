/*
 * Deprecated helpers: recycle skips null or already recycled bitmaps, and allocate forwards to
 * BitmapAllocator.allocate with its shrinking retries.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;

import com.talbeza.android.nfbookreader.Size2D;

@Deprecated
final class BitmapCache {

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap allocate(Size2D size) {
        return BitmapAllocator.allocate(size);
    }

}
