/*
 * A Drawable whose pixels come from a shared BitmapHolder kept in a FactoryConstantState, so
 * copies from newDrawable share the holder, paint and intrinsic size. Construction retains the
 * holder, and release decrements refCount, recycling and detaching the bitmap only when no cache
 * owns the holder. Drawing goes through a DrawableAnimator. Every invalidateSelf recomputes the
 * intrinsic size from holder data, then the fallback bitmap, then the fallback drawable. As a
 * LoadListener it takes dispatcher callbacks, forwards them to its own listener and flags a
 * DImageView callback to reload.
 */
package jp.quatenex.toybox.drawablefactory;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.ref.WeakReference;

public class FactoryDrawable
extends Drawable
implements LoadListener {

    /**
     * Public, non-final statics that copy the platform PixelFormat constants.
     */
    public static int OPACITY_OPAQUE = android.graphics.PixelFormat.OPAQUE;
    public static int OPACITY_TRANSLUCENT = android.graphics.PixelFormat.TRANSLUCENT;
    /**
     * 이미지 로드 정보
     */
    public static class LoadInfo {

        public int state;
        public int width;
        public int height;
        public boolean sizeKnown;
        public long timestamp;
        public long lastAccess;
        int loadCount = 0;

        /**
         * 이미지 로드 정보 초기화
         */
        public final void reset() {
            width = 0;
            height = 0;
            sizeKnown = false;
            state = 0;
            timestamp = 0L;
            lastAccess = 0L;
            loadCount = 0;
        }
    }

    /**
     * Shared by all drawables made from it. The constructor throws on a null holder, so entry is
     * always set in a built state.
     */
    public static final class FactoryConstantState
    extends ConstantState {

        public final BitmapHolder entry;
        public final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

        public int intrinsicWidth;
        public int intrinsicHeight;

        public Shader.TileMode tileModeX = null;
        public Shader.TileMode tileModeY = null;

        // Density used to create this drawable.
        public int targetDensity = DisplayMetrics.DENSITY_DEFAULT;

        public Bitmap bitmap;
        public Drawable drawable;

        FactoryConstantState(BitmapHolder holder) {
            super();
            entry = holder;
            if (holder == null) {
                throw new IllegalStateException("BitmapHolder could not be null.");
            }
        }

        @Override
        public final Drawable newDrawable() {
            // Each copy retains the holder again, so each copy's release accounts for one
            // decrement.
            return new FactoryDrawable(this, null);
        }

        @Override
        public final Drawable newDrawable(Resources r) {
            return new FactoryDrawable(this, r);
        }

        @Override
        public final int getChangingConfigurations() {
            return 0;
        }
    }

    protected final FactoryConstantState bitmapState;

    protected LoadListener listener;

    protected WeakReference<View> viewReference;

    protected String cacheKey;

    /**
     * draw and resetDraw delegate here, and onBoundsChange marks its bounds dirty.
     */
    protected final DrawableAnimator drawHelper = new DrawableAnimator(this);

    /**
     * Create a drawable backed by the given holder.
     */
    public FactoryDrawable(
            Resources res,
            BitmapHolder holder,
            LoadListener listener) {
        this(new FactoryConstantState(holder), res);
        this.listener = listener;
    }

    protected FactoryDrawable(
            FactoryConstantState state,
            Resources res) {
        this.bitmapState = state;
        // With null Resources the state's density is kept, 160 for a fresh state.
        if (res != null) {
            this.bitmapState.targetDensity = res.getDisplayMetrics().densityDpi;
        }
        if (this.bitmapState.entry != null) {
            // The retain balances a later release. invalidateSelf also computes the intrinsic size
            // for the new drawable.
            this.bitmapState.entry.retain();
            invalidateSelf();
        }
    }

    @Override
    public Drawable mutate() {
        // Returns this, so paint changes affect every drawable sharing the same constant state.
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (this.bitmapState.drawable != null) {
            this.bitmapState.drawable.setBounds(bounds);
        }
        drawHelper.boundsDirty = true;
    }

    @Override
    public void invalidateSelf() {
        // Recomputed before invalidating, so callbacks see the current intrinsic size.
        updateIntrinsicSize();
        super.invalidateSelf();
    }

    protected final void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    protected final String getCacheKey() {
        return cacheKey;
    }

    @Override
    public Callback getCallback() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // On older platforms the callback comes from viewReference instead of the base class.
            return viewReference != null ? viewReference.get() : null;
        } else {
            return super.getCallback();
        }
    }

    @Override
    public final ConstantState getConstantState() {
        return bitmapState;
    }

    @Override
    public void draw(Canvas canvas) {
        drawHelper.draw(canvas);
    }

    @Override
    public final void onFinished(BitmapCache cacheContext, boolean success) {
        // Fallbacks are cleared so the intrinsic size comes from holder data. super.invalidateSelf
        // is used because the size was just updated.
        bitmapState.bitmap = null;
        bitmapState.drawable = null;
        updateIntrinsicSize();
        if (listener != null) {
            listener.onFinished(cacheContext, success);
        }
        Callback callback = getCallback();
        if (callback != null && callback instanceof DImageView) {
            ((DImageView) callback).reloadPending = true;
        }
        super.invalidateSelf();
    }

    @Override
    public final void onFailed(BitmapCache cacheContext, FactoryDrawable entry, Exception error) {
        if (listener != null) {
            // Passes this rather than the entry argument to the listener.
            listener.onFailed(cacheContext, this, error);
        }
        Callback callback = getCallback();
        if (callback != null && callback instanceof DImageView) {
            ((DImageView) callback).reloadPending = true;
        }
        super.invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        int oldAlpha = bitmapState.paint.getAlpha();
        // Only a real change invalidates.
        if (alpha != oldAlpha) {
            bitmapState.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setDither(boolean dither) {
        bitmapState.paint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        bitmapState.paint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapState.paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapState.intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapState.intrinsicHeight;
    }

    @Override
    public int getOpacity() {
        // obtain() locks the holder; it is unlocked in every case
        BitmapData data = bitmapState.entry.obtain();
        // With no data the result stays TRANSLUCENT.
        int opacity = android.graphics.PixelFormat.TRANSLUCENT;
        try {
            if (data != null) {
                boolean main;
                // A bitmap with alpha, byte-source data or paint alpha below 255 is translucent.
                // An alpha-free bitmap drawn at alpha 128 still gives TRANSLUCENT. Data with
                // neither a bitmap nor a byte source throws, and finally still unlocks.
                if (data.bitmap != null) {
                    main = data.bitmap.hasAlpha();
                } else if (data.byteSource != null) {
                    main = true;
                } else {
                    throw new RuntimeException();
                }
                if (main || bitmapState.paint.getAlpha() < 255) {
                    opacity = android.graphics.PixelFormat.TRANSLUCENT;
                } else {
                    opacity = android.graphics.PixelFormat.OPAQUE;
                }
            }
        } finally {
            bitmapState.entry.lock.unlock();
        }
        return opacity;
    }

    public final BitmapCache getCacheContext() {
        return bitmapState.entry.cache;
    }

    public final BitmapHolder getBitmapHolder() {
        return bitmapState.entry;
    }

    public final void resetDraw() {
        drawHelper.resume();
    }

    public final void release() {
        if (bitmapState.entry != null) {
            final BitmapHolder holder = bitmapState.entry;
            holder.lock.lock();
            try {
                // A negative refCount, which cache removal sets to -1 or -2, is left untouched.
                // Going from 2 to 1 does nothing more. Reaching 0 while a cache is set puts it
                // back to 1. Reaching 0 with no cache recycles when autoRecycle is set and sets
                // refCount to -1.
                if (holder.refCount > 0) {
                    holder.refCount--;
                    if (holder.refCount <= 0) {
                        if (holder.cache != null) {
                            // still owned by a cache, keep one reference
                            holder.refCount = 1;
                        } else {
                            holder.lock.lock();
                            try {
                                if (holder.autoRecycle && holder.bitmapData != null
                                        && !holder.bitmapData.isRecycled()) {
                                    holder.bitmapData.recycle();
                                }
                                holder.refCount = -1;
                                holder.bitmapData = null;
                            } finally {
                                holder.lock.unlock();
                            }
                        }
                    }
                }
            } finally {
                holder.lock.unlock();
            }
            // The shader is cleared whenever a holder exists, whether or not the count changed.
            bitmapState.paint.setShader(null);
        }
    }

    /**
     * Sets -1 for both sizes when there is nothing to measure. Holder data takes precedence over
     * the fallbacks.
     */
    private void updateIntrinsicSize() {
        if (bitmapState.entry == null) {
            bitmapState.intrinsicWidth = -1;
            bitmapState.intrinsicHeight = -1;
            return;
        }
        final BitmapData data = bitmapState.entry.obtain();
        if (data != null) {
            bitmapState.intrinsicWidth = data.getScaledWidth(bitmapState.targetDensity);
            bitmapState.intrinsicHeight = data.getScaledHeight(bitmapState.targetDensity);
        } else {
            final Bitmap bitmap = bitmapState.bitmap;
            if (bitmap != null) {
                // Scaled from the bitmap's own density, so a 100 pixel wide bitmap at 160 dpi
                // reports 200 at a target of 320.
                bitmapState.intrinsicWidth = bitmap.getScaledWidth(bitmapState.targetDensity);
                bitmapState.intrinsicHeight = bitmap.getScaledHeight(bitmapState.targetDensity);
            } else {
                final Drawable drawable = bitmapState.drawable;
                if (drawable != null) {
                    bitmapState.intrinsicWidth = drawable.getIntrinsicWidth();
                    bitmapState.intrinsicHeight = drawable.getIntrinsicHeight();
                } else {
                    bitmapState.intrinsicWidth = -1;
                    bitmapState.intrinsicHeight = -1;
                }
            }
        }
        // Pairs with the obtain above; the unlock is not in a finally block.
        bitmapState.entry.lock.unlock();
    }
}
