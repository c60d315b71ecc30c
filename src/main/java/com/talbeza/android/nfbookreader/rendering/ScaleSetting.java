/*
 * Holds a zoom factor, a fit-to-screen choice and a focus point, with only zoom and fitToScreen
 * public. fitToScreen is a boxed Boolean, so it can also be null.
 */
package com.talbeza.android.nfbookreader.rendering;

/**
 * スケーリング設定を表す
 */
public class ScaleSetting {
    private final float focusX;
    private final float focusY;
    /**
     * 拡大率
     */
    public final float zoom;

    /**
     * true なら画面フィットモード
     */
    public final Boolean fitToScreen;

    /**
     * コンストラクタ
     */
    public ScaleSetting(float focusX, float focusY,
            float zoom, Boolean fitToScreen) {
        this.focusX = focusX;
        this.focusY = focusY;
        this.zoom = zoom;
        this.fitToScreen = fitToScreen;
    }
}
