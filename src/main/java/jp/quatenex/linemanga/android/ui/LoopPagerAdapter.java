/*
 * Reports how many real pages a looping adapter wraps around.
 */
package jp.quatenex.linemanga.android.ui;

public interface LoopPagerAdapter {
    int getRealCount();
}
