/*
 * Empty callback type for adapter changes; it declares no methods.
 */
package jp.quatenex.linemanga.android.ui;

public abstract interface LoopViewPager2$OnAdapterChangeListener {}
