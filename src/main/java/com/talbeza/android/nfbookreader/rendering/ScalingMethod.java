package com.talbeza.android.nfbookreader.rendering;

/**
 * スケーリング処理の種類
 */
public enum ScalingMethod {
    /**
     * デフォルトのスケーリング機能を使う。
     */
    PLAIN,

    /**
     * タイル化スケーリングを使う。
     */
    TILED
}
