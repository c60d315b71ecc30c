/*
 * Builds the BitmapCache that loads ad images and wraps them as drawables. createDrawableFactory
 * fills a BitmapCache.Builder with a drawable cache of the library's default size, a three-thread
 * executor and a decoder over the shared static request factory. It then repeats the builder's own
 * checks and defaults, builds the cache and attaches a listener. DrawableFactoryCreator is the
 * builder's factory: the extra argument of each load decides whether the result is a
 * ShapedBitmapDrawable, a RoundedRegionDrawable or the library's default drawable.
 */
package com.linecorp.advertise.family.delivery.client.support;

import android.content.Context;
import android.graphics.Bitmap;

import jp.quatenex.toybox.bitmap.BitmapRequestFactory;
import jp.quatenex.toybox.bitmap.request.BitmapRequestFactoryImpl;
import jp.quatenex.toybox.drawablefactory.BitmapCache;
import jp.quatenex.toybox.drawablefactory.BitmapHolder;
import jp.quatenex.toybox.drawablefactory.DrawableCache;
import jp.quatenex.toybox.drawablefactory.FactoryDrawable;
import jp.quatenex.toybox.drawablefactory.LoadListener;

public class DrawableFactoryProvider {

    /**
     * One request factory for the whole process. Every call to createDrawableFactory wraps this
     * same instance in a new decoder.
     */
    static BitmapRequestFactory<Bitmap> bitmapCache = new BitmapRequestFactoryImpl<Bitmap>("com.linecorp.advertise");

    public static BitmapCache createDrawableFactory() {
        // thread count : 3
        long maxMemorySize = BitmapCache.defaultMemoryCacheSize();
        // Assigned directly as the builder's memory cache below, so builder.memoryCacheSize is
        // never consulted for its size.
        DrawableCache drawableCache = new DrawableCache(maxMemorySize);
        jp.quatenex.toybox.drawablefactory.DrawableExecutor drawableExecutor = new jp.quatenex.toybox.drawablefactory.DrawableExecutor("drawable-factory", 3, true);
        jp.quatenex.toybox.drawablefactory.RequestBitmapDecoder loader = new jp.quatenex.toybox.drawablefactory.RequestBitmapDecoder<>(bitmapCache);

        BitmapCache.Builder builder = new BitmapCache.Builder(loader);
        // Keeps the memory cache enabled. The cache-default step below tests this flag together
        // with memoryCache.
        builder.noMemoryCache = false;
        // builder.memoryCacheSize still holds its -1 unset marker at this point, so this check and the one below
        // pass.
        if (builder.memoryCacheSize != -1L) {
            throw new IllegalArgumentException("To set memory cache is wrong. Already be set max memory cache size.");
        }
        builder.memoryCache = drawableCache;
        // threadCount is likewise still at its -1 marker, so the preset executor is accepted.
        if (builder.threadCount != -1) {
            throw new IllegalArgumentException("To set executor is wrong. Already be set max thread count.");
        }
        builder.executor = drawableExecutor;
        builder.autoRecycle = true;
        // Routes each load's extra argument to the matching drawable class; see
        // DrawableFactoryCreator.
        builder.factory = new DrawableFactoryCreator();

        // Build: fill in defaults (5MB memory cache, 4 threads) where nothing was set
        if (builder.decoder == null && builder.source == null) {
            throw new IllegalArgumentException("RequestBitmapRunnable must be not null.");
        }
        // Not taken here, because memoryCache was assigned above. The size default applies only to
        // a builder with neither a cache nor a size.
        if (builder.memoryCache == null && !builder.noMemoryCache) {
            if (builder.memoryCacheSize == -1L) {
                builder.memoryCacheSize = 5242880L;
            }
            builder.memoryCache = new DrawableCache(builder.memoryCacheSize);
        }
        // Also skipped, since executor was set above, so the default thread count is not used by
        // this method.
        if (builder.executor == null) {
            if (builder.threadCount == -1) {
                builder.threadCount = 4;
            }
            builder.executor = new jp.quatenex.toybox.drawablefactory.DrawableExecutor(builder.threadName, builder.threadCount, builder.daemon);
        }
        BitmapCache drawableFactory;
        // builder.decoder takes priority over builder.source. At least one of them is non-null, which is
        // checked above.
        if (builder.decoder != null) {
            drawableFactory = builder.build(builder.decoder);
        } else {
            if (builder.source == null) {
                throw new IllegalStateException("Worker is null.");
            }
            drawableFactory = builder.build(builder.source);
        }

        // Both callbacks are empty, so load failures and completions are dropped without any
        // action.
        LoadListener listener = new LoadListener() {
            @Override
            public void onFailed(BitmapCache factory, FactoryDrawable drawable, Exception exception) {
            }

            @Override
            public void onFinished(BitmapCache factory, boolean fromRequest) {
            }
        };
        // Set on the built factory's dispatcher before the factory is returned to the caller.
        drawableFactory.dispatcher.setListener(listener);
        return drawableFactory;
    }
    
    /**
     * Chooses the drawable class from the load argument. Any other argument, including null since
     * instanceof is false for it, falls through to the default factory.
     */
    static class DrawableFactoryCreator extends BitmapCache.DrawableFactory {

        @Override
        public FactoryDrawable create(Context context, String url, Object arg,
                BitmapHolder bitmapHolder, LoadListener loadListener) {
            
            // The mode object is stored on the new drawable, which reads it on every draw to pick
            // its shape.
            if (arg instanceof ShapedBitmapDrawable.CornerMode) {
                ShapedBitmapDrawable drawable = new ShapedBitmapDrawable(context.getResources(), bitmapHolder, loadListener);
                drawable.cornerMode = (ShapedBitmapDrawable.CornerMode) arg;
                return drawable;
            }

            if (arg instanceof RoundedRegionDrawable.RegionMode) {
                RoundedRegionDrawable drawable = new RoundedRegionDrawable(context.getResources(), bitmapHolder, loadListener);
                drawable.regionMode = (RoundedRegionDrawable.RegionMode) arg;
                return drawable;
            }
            
            return super.create(context, url, arg, bitmapHolder, loadListener);
        }
    }
}
