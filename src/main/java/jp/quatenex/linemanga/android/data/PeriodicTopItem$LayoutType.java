/*
 * Layout slots for periodic top items; NONE is the fallback when no layout is set.
 */
package jp.quatenex.linemanga.android.data;

public enum PeriodicTopItem$LayoutType {
    SINGLE, NORMAL_TOP, HIGHLIGHT_TOP, MIDDLE, BOTTOM, NONE;
}
