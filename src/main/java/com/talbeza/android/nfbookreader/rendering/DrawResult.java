/*
 * Describes the outcome of one draw: a future for work that may still be pending, the image
 * quality reached, the scaling method used and an optional message. The convenience constructors
 * default to GOOD quality and PLAIN scaling and attach a newly created SettableFuture. merge folds
 * two results into one.
 */
package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class DrawResult {

    public final ListenableFuture<?> future;
    public ImageQuality quality = ImageQuality.GOOD;
    public final ScalingMethod method;
    public String message = null;

    public DrawResult(ListenableFuture<?> future, ImageQuality quality, ScalingMethod method) {
        // checkNotNull throws NullPointerException on a null argument, so every result starts with
        // a future, a quality and a method.
        this.future = Preconditions.checkNotNull(future);
        this.quality = Preconditions.checkNotNull(quality);
        this.method = Preconditions.checkNotNull(method);
    }

    private DrawResult(ImageQuality quality, ScalingMethod method) {
        this(SettableFuture.create(), quality, method);
    }

    public DrawResult(ImageQuality quality) {
        this(quality, ScalingMethod.PLAIN);
    }

    public DrawResult(ScalingMethod method) {
        this(ImageQuality.GOOD, method);
    }

    public DrawResult(String message) {
        this(ImageQuality.GOOD, ScalingMethod.PLAIN);
        this.message = message;
    }

    public DrawResult() {
        this(ScalingMethod.PLAIN);
    }

    /**
     * Combines the two futures with ThreadUtils.combine, and keeps the lower quality and the
     * higher scaling method under their natural ordering.
     */
    public static DrawResult merge(DrawResult l, DrawResult r) {
        ListenableFuture<?> future = ThreadUtils.combine(l.future, r.future);
        ImageQuality quality = Ordering.natural().min(l.quality, r.quality);
        ScalingMethod method = Ordering.natural().max(l.method, r.method);
        return new DrawResult(future, quality, method);
    }
}
