/*
 * Groups a page bitmap with its drawn width, height and scale. The bitmap reference is stored as
 * given, not copied.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Bitmap;

/**
 * ページを描画するビットマップと, その描画サイズ・倍率
 */
public final class PageBitmap {
    public final Bitmap bitmap;
    public final int width;
    public final int height;
    public final float scale;

    public PageBitmap(Bitmap bitmap, int width, int height, float scale) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }
}
