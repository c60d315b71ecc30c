package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.view.View;

/**
 * ビデオレンダリング時のコールバックとして設定可能なインターフェース。
 */
public interface VideoSettingCallback {
    /**
     * Supplies the View used during video rendering. getVideoBitmap supplies the Bitmap.
     */
    public abstract View getVideoView();

    public abstract Bitmap getVideoBitmap();
}
