/*
 * Holds one BitmapCache entry: a bitmap, the string key that findBitmap and addImage match, and
 * the integer id that removeImage matches.
 */
package jp.quatenex.linemanga.android.viewer.ui.data;

import android.graphics.Bitmap;

public class BitmapCache$CacheImage
{

    final BitmapCache cache;
    Bitmap bitmap;
    String key;
    int cacheId;

    BitmapCache$CacheImage(BitmapCache cache, Bitmap bitmap, String key, int cacheId)
    {
        this.cache = cache;
        this.bitmap = bitmap;
        this.key = key;
        this.cacheId = cacheId;
    }
}
