/*
 * Names the three kinds of scroll action a request can take.
 */
package com.talbeza.android.nfbookreader.scalescroll;

/**
 * スクロール操作の種類。
 */
public enum ScrollAction {
    SWITCH_SHEET,
    SWITCH_PAGE,
    SCROLL_TO_END_OR_SWITCH_SHEET,
}
