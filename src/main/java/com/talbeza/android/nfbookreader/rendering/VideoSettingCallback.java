package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.view.View;

/**
 * ビデオレンダリング時のコールバックとして設定可能なインターフェース。
 */
public interface VideoSettingCallback {
    /**
     * Supplies the View used during video rendering. getBitmap supplies the Bitmap.
     */
    public abstract View getView();

    public abstract Bitmap getBitmap();
}
