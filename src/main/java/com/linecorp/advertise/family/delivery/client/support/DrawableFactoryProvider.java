package com.linecorp.advertise.family.delivery.client.support;

import android.content.Context;
import android.graphics.Bitmap;

import jp.quatenex.toybox.drawablefactory.d;
import jp.quatenex.toybox.drawablefactory.e;
import jp.quatenex.toybox.drawablefactory.j;
import jp.quatenex.toybox.drawablefactory.l;
import jp.quatenex.toybox.drawablefactory.m;

public class DrawableFactoryProvider {

    /**
     * A single bitmap cache is shared by every factory this class builds.
     */
    static jp.quatenex.toybox.c.b<Bitmap> bitmapCache = new jp.quatenex.toybox.c.a.c<Bitmap>("com.linecorp.advertise");

    /**
     * Builds a factory with its own three-thread executor and a memory-sized drawable cache, so
     * the build defaults below are skipped.
     */
    public static l createDrawableFactory() {
        // thread count : 3
        long maxMemorySize = l.a();
        jp.quatenex.toybox.drawablefactory.f drawableCache = new jp.quatenex.toybox.drawablefactory.f(maxMemorySize);
        jp.quatenex.toybox.drawablefactory.a.c drawableExecutor = new jp.quatenex.toybox.drawablefactory.a.c("drawable-factory", 3, true);
        jp.quatenex.toybox.drawablefactory.a.d loader = new jp.quatenex.toybox.drawablefactory.a.d<>(bitmapCache);

        m builder = new l.b(loader);
        builder.k = false;
        // builder.f still holds its -1 unset marker at this point, so this check and the one below
        // pass.
        if (builder.f != -1L) {
            throw new IllegalArgumentException("To set memory cache is wrong. Already be set max memory cache size.");
        }
        builder.c = drawableCache;
        if (builder.h != -1) {
            throw new IllegalArgumentException("To set executor is wrong. Already be set max thread count.");
        }
        builder.e = drawableExecutor;
        builder.l = true;
        builder.d = new DrawableFactoryCreator();

        // Build: fill in defaults (5MB memory cache, 4 threads) where nothing was set
        if (builder.a == null && builder.b == null) {
            throw new IllegalArgumentException("RequestBitmapRunnable must be not null.");
        }
        if (builder.c == null && !builder.k) {
            if (builder.f == -1L) {
                // 5242880 bytes = 5 × 1024 × 1024.
                builder.f = 5242880L;
            }
            builder.c = new jp.quatenex.toybox.drawablefactory.f(builder.f);
        }
        if (builder.e == null) {
            if (builder.h == -1) {
                builder.h = 4;
            }
            builder.e = new jp.quatenex.toybox.drawablefactory.a.c(builder.i, builder.h, builder.j);
        }
        l drawableFactory;
        // builder.a takes priority over builder.b. At least one of them is non-null, which is
        // checked above.
        if (builder.a != null) {
            drawableFactory = builder.a(builder.a);
        } else {
            if (builder.b == null) {
                throw new IllegalStateException("Worker is null.");
            }
            drawableFactory = builder.a(builder.b);
        }

        j listener = new j() {
            @Override
            public void a(l factory, e drawable, Exception exception) {
            }

            @Override
            public void a(l factory, boolean fromRequest) {
            }
        };
        // Registers callbacks that do nothing.
        drawableFactory.c.a(listener);
        return drawableFactory;
    }
    
    /**
     * Chooses the drawable from the type of arg: CornerMode gives ShapedBitmapDrawable and
     * RegionMode gives RoundedRegionDrawable. Any other arg, including null, goes to the parent.
     */
    static class DrawableFactoryCreator extends l.a_2 {

        @Override
        public e a(Context context, String url, Object arg,
                d bitmapHolder, j loadListener) {
            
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
            
            return super.a(context, url, arg, bitmapHolder, loadListener);
        }
    }
}
