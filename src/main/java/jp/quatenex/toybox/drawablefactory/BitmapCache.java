package jp.quatenex.toybox.drawablefactory;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Drawable factory: hands out FactoryDrawables for image URLs at once and fills them when the
 * loader has decoded the image. Holders are shared through the memory cache, so drawables of one
 * URL share one bitmap.
 */
public class BitmapCache {

    final DrawableCache memoryCache;
    final boolean autoRecycle;
    final DrawableFactory factory;
    public final DrawableDispatcher dispatcher;
    final DrawableLoader loader;

    BitmapCache(Builder builder, BitmapDecoder decoder, BitmapSource source) {
        this.memoryCache = builder.memoryCache;
        this.autoRecycle = builder.autoRecycle;
        this.factory = builder.factory;
        this.dispatcher = new DrawableDispatcher(this);
        this.loader = decoder != null
                ? new DrawableLoader(this, decoder, builder.executor)
                : new DrawableLoader(this, source, builder.executor);
    }

    /**
     * An eighth of the heap, the size that a memory cache gets by default.
     */
    public static long defaultMemoryCacheSize() {
        return Runtime.getRuntime().maxMemory() / 8;
    }

    public static String getKey(FactoryDrawable drawable) {
        return drawable.getCacheKey();
    }

    public final FactoryDrawable createDrawable(Context context, String url, LoadListener listener) {
        return createDrawable(context, url, null, listener);
    }

    /**
     * source is handed to the decoder and to the DrawableFactory, which may pick the drawable's
     * kind by it. The listener hears of the load on the main thread.
     */
    public final FactoryDrawable createDrawable(Context context, String url, Object source, LoadListener listener) {
        try {
            if (memoryCache != null) {
                return memoryCache.load(context, this, url, source, listener);
            }
            BitmapHolder holder = new BitmapHolder(this, autoRecycle);
            FactoryDrawable drawable = factory.create(context, url, source, holder, listener);
            drawable.setCacheKey(url);
            dispatcher.addPending(holder, drawable);
            loader.submit(context, url, source, holder, autoRecycle);
            return drawable;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives back the drawable's reference. A load that no other drawable waits for is cancelled
     * and its holder leaves the cache.
     */
    public final void cancelRequest(FactoryDrawable drawable) {
        BitmapHolder holder = drawable.getBitmapHolder();
        drawable.release();
        if (memoryCache != null) {
            memoryCache.removeEntry(drawable.getCacheKey(), holder);
        } else {
            loader.cancel(holder);
        }
    }

    /**
     * Drops the memory cache's entries that no drawable holds any more, with their loads. The
     * cache is shared: the loads and bitmaps that other drawables still wait for or show are
     * kept, and the loader's threads keep running.
     */
    public final void release() {
        if (memoryCache != null) {
            for (Map.Entry<Object, Object> entry : memoryCache.snapshot().entrySet()) {
                memoryCache.removeEntry((String) entry.getKey(), (BitmapHolder) entry.getValue());
            }
        }
    }

    /**
     * Makes the drawable for each request; subclasses may choose another kind by the source.
     */
    public static class DrawableFactory {
        public FactoryDrawable create(Context context, String url, Object source, BitmapHolder holder, LoadListener listener) {
            return new FactoryDrawable(context.getResources(), holder, listener);
        }
    }

    /**
     * Settings of a BitmapCache. The caller fills in the memory cache and the executor (or sets
     * noMemoryCache) before build.
     */
    public static class Builder {
        public BitmapDecoder decoder;
        public BitmapSource source;
        public DrawableCache memoryCache;
        public DrawableFactory factory = new DrawableFactory();
        public ExecutorService executor;
        public long memoryCacheSize = -1L;
        public int threadCount = -1;
        public String threadName = "drawable-factory";
        public boolean daemon;
        public boolean noMemoryCache;
        public boolean autoRecycle;

        public Builder(BitmapDecoder decoder) {
            this.decoder = decoder;
        }

        public BitmapCache build(BitmapDecoder decoder) {
            return new BitmapCache(this, decoder, null);
        }

        public BitmapCache build(BitmapSource source) {
            return new BitmapCache(this, null, source);
        }
    }
}
