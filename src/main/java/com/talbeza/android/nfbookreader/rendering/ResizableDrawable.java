package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * 「サイズ変更可能な」ビットマップを表す
 */
public interface ResizableDrawable {
    /**
     * 実際の画像の幅を返す
     */
    int getWidth();

    /**
     * ビットマップの高さを返す
     */
    int getHeight();

    /**
     * ビットマップを描画する
     *
     * @param bounds 描画先領域
     */
    void draw(Canvas canvas, RectF bounds);
}
