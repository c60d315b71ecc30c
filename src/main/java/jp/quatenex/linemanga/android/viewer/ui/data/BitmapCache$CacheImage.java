package jp.quatenex.linemanga.android.viewer.ui.data;

import android.graphics.Bitmap;

/**
 * One cache entry: the bitmap, its lookup key and the id that removeImage matches on.
 */
public class BitmapCache$CacheImage
{

    final BitmapCache cache;
    Bitmap bitmap;
    String key;
    int cacheId;

    BitmapCache$CacheImage(BitmapCache bitmapcache, Bitmap bitmap1, String s, int i)
    {
        cache = bitmapcache;
        bitmap = bitmap1;
        key = s;
        cacheId = i;
    }
}
