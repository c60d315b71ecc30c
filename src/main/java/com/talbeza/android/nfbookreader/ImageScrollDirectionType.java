package com.talbeza.android.nfbookreader;

/**
 * Declaration order fixes each constant's ordinal(), so reordering the constants changes those
 * values.
 */
public enum ImageScrollDirectionType {
    /** 漫画本用 (ページ単位ビューを表示) */
    HORIZONTAL,
    /** 雑誌コミック用 (スクロールビューを表示) */
    VERTICAL,
    /** 固定レイアウト本用 (ページをそのまま表示) */
    NOT_SCROLL
}
