/*
 * Callback type that receives both the previous and the new adapter when the pager's adapter is
 * replaced.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.PagerAdapter;

public abstract interface LoopViewPager$OnAdapterChangeListener
{
  public abstract void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter);
}
