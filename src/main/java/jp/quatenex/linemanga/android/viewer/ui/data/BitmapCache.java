/*
 * Keeps a small list of decoded page bitmaps that can be looked up by string key or removed by
 * integer id, with every access synchronized on the list. Callers store a bitmap with addImage,
 * read it back with findBitmap, and replace it by calling removeImage before addImage. Removal and
 * clearing recycle the stored bitmaps, so a bitmap taken from the cache cannot be drawn after its
 * entry is gone. No entry is ever evicted automatically.
 */
package jp.quatenex.linemanga.android.viewer.ui.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quatenex.linemanga.android.viewer.util.DebugMsg;

public class BitmapCache
{
    /**
     * Capacity checked by addImage. A full cache refuses new keys instead of evicting, so callers
     * must remove entries first.
     */
    public int maxSize = 3;
    private ArrayList<BitmapCache$CacheImage> images = new ArrayList<BitmapCache$CacheImage>();

    public BitmapCache()
    {
    }

    /**
     * Scans the list in order under its lock and returns the bitmap of the first entry whose key
     * equals s by compareTo. Entries with a null key are skipped. Returns null for a null s or
     * when nothing matches.
     */
    public final Bitmap findBitmap(String s)
    {
        if (s != null && images != null)
        {
            synchronized (images)
            {
                Iterator<BitmapCache$CacheImage> iterator = images.iterator();
                BitmapCache$CacheImage cacheimage;
                do
                {
                    if (!iterator.hasNext())
                    {
                        return null;
                    }
                    cacheimage = iterator.next();
                } while (cacheimage.key == null || cacheimage.key.compareTo(s) != 0);
                return cacheimage.bitmap;
            }
        }
        return null;
    }

    /**
     * Recycles every stored bitmap before dropping the entries, so bitmaps handed out earlier are
     * no longer drawable.
     */
    public final void clear()
    {
        if (images != null)
        {
            synchronized (images)
            {
                for (BitmapCache$CacheImage cacheimage : images)
                {
                    cacheimage.bitmap.recycle();
                }
                images.clear();
            }
        }
    }

    /**
     * Removes only the first entry whose cacheId equals i and recycles its bitmap. Does nothing if
     * no entry has that id.
     */
    public final void removeImage(int i)
    {
        if (images != null)
        {
            synchronized (images)
            {
                Iterator<BitmapCache$CacheImage> iterator = images.iterator();
                BitmapCache$CacheImage cacheimage;
                do
                {
                    if (!iterator.hasNext())
                    {
                        return;
                    }
                    cacheimage = iterator.next();
                } while (cacheimage.cacheId != i);
                images.remove(cacheimage);
                cacheimage.bitmap.recycle();
                new StringBuilder("remove cache. id=").append(cacheimage.key);
                DebugMsg.noOpThree();
                StringBuilder stringbuilder = new StringBuilder("image size =");
                int rowBytes = cacheimage.bitmap.getRowBytes();
                stringbuilder.append(cacheimage.bitmap.getHeight() * rowBytes);
                DebugMsg.noOpThree();
            }
        }
    }

    /**
     * Returns false for a null bitmap or key, or when the list already holds exactly maxSize
     * entries. If the key is already present it returns true but keeps the old bitmap, so
     * replacing an image needs removeImage first. The event runnables' finish methods follow that
     * order.
     */
    public final boolean addImage(Bitmap bitmap, String s, int i)
    {
        if (bitmap != null && s != null)
        {
            synchronized (images)
            {
                // The loop exits early on a key match and otherwise runs to the end, where the add
                // path runs.
                Iterator<BitmapCache$CacheImage> iterator = images.iterator();
                do
                {
                    if (!iterator.hasNext())
                    {
                        // Not cached yet: add it unless the cache is full
                        if (maxSize == images.size())
                        {
                            return false;
                        }
                        BitmapCache$CacheImage cacheimage = new BitmapCache$CacheImage(this, bitmap, s, i);
                        images.add(cacheimage);
                        return true;
                    }
                } while (iterator.next().key.compareTo(s) != 0);
                return true;
            }
        }
        return false;
    }
}
