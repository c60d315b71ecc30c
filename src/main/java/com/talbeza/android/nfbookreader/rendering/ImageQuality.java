package com.talbeza.android.nfbookreader.rendering;

/**
 * イメージの解像度
 */
public enum ImageQuality {
    /**
     * 粗い解像度
     */
    POOR,

    /**
     * 詳細な解像度
     */
    GOOD
}
