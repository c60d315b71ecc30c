/*
 * Draws a bitmap into any destination rectangle so that a fixed 10-pixel strip on each side keeps
 * its width while the middle strip stretches horizontally. Vertically, all three strips are scaled
 * to the destination height. The constructor fixes the strips, and draw cuts the bitmap into three
 * source rectangles and paints each one into the matching part of the destination.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 水平3分割の素材を読み込み、横方向に伸長して描画するクラス
 * 左右端は伸縮せず、中央部分だけが水平方向に伸縮して描画される
 */
public final class HorizontalThreePatch implements ResizableDrawable {
    /**
     * 素材のBitmap
     * 水平方向3分割を前提とする
     */
    private final Bitmap bitmap;

    /**
     * 伸縮されない左端部分の幅
     */
    private final int leftInset;

    /**
     * 伸縮されない右端部分の幅
     */
    private final int rightInset;

    /**
     * コンストラクタ
     * @param bitmap 素材画像
     */
    public HorizontalThreePatch(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException();
        }

        // 左右端それぞれ 10px を伸縮しない部分とするため、幅 20px 以上を要求する
        if (20 > bitmap.getWidth()) {
            throw new IllegalArgumentException();
        }

        this.bitmap = bitmap;
        this.leftInset = 10;
        this.rightInset = 10;
    }

    /**
     * ビットマップの幅を返す
     */
    @Override
    public final int getWidth() {
        return this.bitmap.getWidth();
    }

    /**
     * ビットマップの高さを返す
     */
    @Override
    public final int getHeight() {
        return this.bitmap.getHeight();
    }

    /**
     * 素材を描画する
     * @param canvas 描画先キャンバス
     * @param bounds 描画先
     */
    @Override
    public final void draw(Canvas canvas, RectF bounds) {
        // The save count is restored in the finally block, so the clip set below never carries
        // over to later drawing on this canvas, even on an early return or an exception.
        int save = canvas.save();

        try {
            // 描画先領域でクリップする
            if (!canvas.clipRect(bounds)) {
                // An empty clip means nothing would show, so none of the strips is drawn.
                return;
            }

            // 中央部分を切り抜いて描画する
            Rect src = new Rect();
            // src starts as an all-zero Rect, so its top stays 0 and with this bottom each strip
            // spans the full bitmap height; dest copies its top and bottom from bounds.
            src.bottom = this.bitmap.getHeight();
            RectF dest = new RectF(bounds);
            src.left = this.leftInset;
            src.right = this.bitmap.getWidth() - this.rightInset;
            // Example: a 40-pixel-wide bitmap drawn into bounds 0 to 100 maps source 10–30 to
            // destination 10–90, the left strip 0–10 to 0–10, and the right strip 30–40 to 90–100.
            dest.left = bounds.left + this.leftInset;
            dest.right = bounds.right - this.rightInset;
            canvas.drawBitmap(this.bitmap, src, dest, null);

            // 左端部分を切り抜いて描画する
            src.left = 0;
            src.right = this.leftInset;
            dest.left = bounds.left;
            dest.right = bounds.left + this.leftInset;
            canvas.drawBitmap(this.bitmap, src, dest, null);

            // 右端部分を切り抜いて描画する
            src.right = this.bitmap.getWidth();
            // src.right is set first because the left edge is derived from it, and dest follows
            // the same order.
            src.left = src.right - this.rightInset;
            dest.right = bounds.right;
            dest.left = dest.right - this.rightInset;
            canvas.drawBitmap(this.bitmap, src, dest, null);
        } finally {
            canvas.restoreToCount(save);
        }
    }
}
