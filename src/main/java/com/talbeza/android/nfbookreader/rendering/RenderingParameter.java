/*
 * Immutable bundle of the target page bitmap, scale factor and content bounds that is passed to
 * page drawing, with an optional image quality hint.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.RectF;

import com.talbeza.android.nfbookreader.PageBitmap;

/**
 * レンダリングするために使われるパラメータ値
 */
public final class RenderingParameter {
    /**
     * レンダリングに使われるビットマップ
     */
    public final PageBitmap bitmap;

    /**
     * ビットマップの拡大率
     */
    public final float scale;

    /**
     * ビットマップにレンダリングするコンテントの矩形位置
     */
    public final RectF bounds;

    /**
     * レンダリング時の画質に関するヒント
     * 指定されていなければ null
     */
    public final ImageQuality quality;

    /**
     * 画質を指定せずに構築する
     */
    public RenderingParameter(PageBitmap bitmap, float scale, RectF bounds) {
        this.bitmap = bitmap;
        this.scale = scale;
        this.bounds = bounds;
        // A null quality means no hint was given.
        this.quality = null;
    }

    /**
     * quality may still be null here, which means the same as using the three-argument
     * constructor.
     */
    public RenderingParameter(PageBitmap bitmap, float scale, RectF bounds, ImageQuality quality) {
        this.bitmap = bitmap;
        this.scale = scale;
        this.bounds = bounds;
        this.quality = quality;
    }
}
