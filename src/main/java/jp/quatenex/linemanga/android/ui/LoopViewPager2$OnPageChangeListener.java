/*
 * Page-change callback type that the pager forwards its ViewPager events to.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.ViewPager;

public abstract interface LoopViewPager2$OnPageChangeListener
  extends ViewPager.OnPageChangeListener
{}
