/*
 * An LRU cache of BitmapHolder entries keyed by string, whose budget is an estimated byte size per
 * holder. load is the entry point: it reuses or creates a holder, wraps it in a FactoryDrawable,
 * then either notifies at once or parks the drawable with the dispatcher, and starts a background
 * decode for holders it created. The loader later calls updateSize and updateBitmap, which each
 * subtract the holder's old estimate, change the holder, add the new estimate and trim. Removal,
 * whether by eviction or removeEntry, cancels the holder's task, notifies the dispatcher, may
 * recycle the bitmap and leaves refCount negative.
 */
package jp.quatenex.toybox.drawablefactory;

import android.content.Context;

import jp.quatenex.toybox.drawablefactory.util.LruCache;

public class DrawableCache extends LruCache {

    public DrawableCache() {
        // Default budget of 5,242,880 estimated bytes.
        this(5 * 1024 * 1024);
    }

    public DrawableCache(long maxSize) {
        super(maxSize);
    }

    @Override
    public final long sizeOf(Object value) {
        BitmapHolder entry = (BitmapHolder) value;
        return estimateSize(entry);
    }

    /**
     * Uses three bytes per pixel of the holder's width and height when there is no data, or when
     * the data is holder-sized and the holder has positive dimensions or its bitmap is recycled.
     * Otherwise it asks BitmapHolder.sizeOf for the actual data.
     */
    private static long estimateSize(BitmapHolder entry) {
        BitmapData data = entry.bitmapData;
        final long bytes;
        if (data != null) {
            if (data.holderSized) {
                if (entry.width <= 0 || entry.height <= 0) {
                    if (entry.bitmapData.isRecycled()) {
                        bytes = entry.width * entry.height * 3;
                    } else {
                        bytes = BitmapHolder.sizeOf(data);
                    }
                } else {
                    // A 200 by 100 holder counts as 60,000 bytes, whatever bitmap it currently
                    // carries.
                    bytes = entry.width * entry.height * 3;
                }
            } else {
                // Data not sized from the holder can only be measured from its bitmap, so a
                // recycled one cannot be sized and is rejected.
                if (data.isRecycled()) {
                    throw new IllegalStateException(entry.getClass().getName() + "ABitmap has been recycled. Remove recycle logic on out of DrawableFactory.");
                } else {
                    bytes = BitmapHolder.sizeOf(data);
                }
            }
        } else {
            bytes = entry.width * entry.height * 3;
        }
        return bytes;
    }

    @Override
    public final Object put(Object key, Object value) {
        return putEntry(
                (String) key,
                (BitmapHolder) value);
    }

    /**
     * The holder is retained before insertion so the cache's own reference is counted. Being
     * synchronized, retain and put happen as one step relative to the other synchronized methods.
     */
    private synchronized BitmapHolder putEntry(String key, BitmapHolder entry) {
        entry.retain();
        return (BitmapHolder) super.put(key, entry);
    }

    @Override
    public final void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        entryRemoved(evicted, (String) key, (BitmapHolder) oldValue, (BitmapHolder) newValue);
    }

    /**
     * Runs after the base hook, under the holder's lock. If the loader had no task to cancel, or
     * the entry was evicted, waiting drawables get an error. Otherwise their pending list is just
     * dropped. refCount becomes -2 on eviction and -1 on explicit removal, and bitmapData is
     * detached.
     */
    private void entryRemoved(boolean evicted, String key, BitmapHolder oldValue, BitmapHolder newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        oldValue.lock.lock();
        try {
            BitmapCache cacheContext = oldValue.cache;
            if (!cacheContext.loader.cancel(oldValue) || evicted) {
                cacheContext.dispatcher.notifyError(oldValue);
            } else {
                cacheContext.dispatcher.clearPending(oldValue);
            }
            if (oldValue.autoRecycle && oldValue.bitmapData != null
                    && !oldValue.bitmapData.isRecycled()) {
                oldValue.bitmapData.recycle();
            }
            if (evicted) {
                oldValue.refCount = -2;
            } else {
                oldValue.refCount = -1;
            }
            oldValue.bitmapData = null;
        } finally {
            oldValue.lock.unlock();
        }
    }

    /**
     * Removes the entry only when refCount is exactly 1 after obtain. Otherwise it returns null
     * and leaves the entry in place. size is adjusted by hand because the map is edited directly,
     * and the removal hook runs outside the cache lock with evicted false.
     */
    final BitmapHolder removeEntry(String key, BitmapHolder entry) {
        if (key == null || entry == null) {
            return null;
        }
        BitmapHolder removed = null;
        synchronized (this) {
            // obtain is paired with lock.unlock in the finally block, including the early return.
            entry.obtain();
            try {
                if (entry.refCount != 1) {
                    return null;
                }
                removed = (BitmapHolder) map.remove(key);
                if (removed != null) {
                    size -= sizeOf(key, removed);
                }
            } finally {
                entry.lock.unlock();
            }
        }
        if (removed != null) {
            entryRemoved(false, key, removed, null);
        }
        return removed;
    }

    /**
     * Returns false if the key has left the cache. If the holder refuses the new data, the old
     * estimate is restored and the data is recycled when autoRecycle is set. On success the new
     * estimate is added and trimToSize may evict this or other entries.
     */
    final synchronized boolean updateBitmap(String key, BitmapHolder cached, BitmapData data) {
        if (!containsKey(key)) {
            return false;
        }
        // Subtracting before the change keeps exactly one estimate per entry in size. A
        // holder-sized 100 by 100 entry removes 30,000, then its new estimate is added.
        size -= estimateSize(cached);
        if (!cached.replaceBitmapData(data)) {
            size += estimateSize(cached);
            if (cached.autoRecycle && data != null) {
                data.recycle();
            }
            return false;
        }
        size += estimateSize(cached);
        trimToSize(maxSize);
        return true;
    }

    /**
     * Same accounting as updateBitmap. A holder-sized entry going from 0 by 0 to 300 by 200 moves
     * size from 0 to 180,000 for that entry and may trigger eviction.
     */
    final synchronized boolean updateSize(String key, BitmapHolder cached, int width, int height) {
        if (!containsKey(key)) {
            return false;
        }
        size -= estimateSize(cached);
        cached.width = width;
        cached.height = height;
        size += estimateSize(cached);
        trimToSize(maxSize);
        return true;
    }

    final synchronized FactoryDrawable load(Context context, BitmapCache cacheContext, String key, Object source, LoadListener listener)
            throws Exception {
        BitmapHolder holder = null;
        boolean cached = false;
        try {
            // Pull get a bitmap from memory cached.
            holder = (BitmapHolder) get(key);
            if (holder == null) {
                holder = new BitmapHolder(cacheContext, cacheContext.autoRecycle);
                putEntry(key, holder);
                cached = true;
            }
        } catch (Exception e) {
            if (holder == null) {
                holder = new BitmapHolder(cacheContext, cacheContext.autoRecycle);
            }
            FactoryDrawable d = cacheContext.factory.create(context, key, source, holder, listener);
            d.setCacheKey(key);
            DrawableDispatcher dispatcher = cacheContext.dispatcher;
            // One shared notifier instance; its three fields are overwritten just before each
            // post.
            DrawableDispatcher.LoadFailedNotifier notifier = dispatcher.failedNotifier;
            notifier.entry = d;
            notifier.listener = listener;
            notifier.exception = e;
            dispatcher.post(dispatcher.failedNotifier);
            return d;
        }
        // Create drawable.
        FactoryDrawable d = cacheContext.factory.create(context, key, source, holder, listener);
        d.setCacheKey(key);
        // Check cached entry and decode bitmap if required.
        BitmapData data = holder.obtain();
        try {
            // Only data that exists and is not holder-sized counts as ready. Anything else waits
            // in the dispatcher's pending list until the loader finishes.
            if (data != null && !data.holderSized) {
                cacheContext.dispatcher.notifyLoaded(d, listener);
            } else {
                cacheContext.dispatcher.addPending(holder, d);
            }
        } finally {
            holder.lock.unlock();
        }
        // Only a holder created by this call starts a decode. Cache hits depend on the task
        // already running, and submit ignores a holder that already has a task.
        if (cached) {
            cacheContext.loader.submit(context, key, source, holder, cacheContext.autoRecycle);
        }
        return d;
    }
}
