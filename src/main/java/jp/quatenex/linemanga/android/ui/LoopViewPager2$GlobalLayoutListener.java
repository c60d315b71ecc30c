/*
 * One-shot layout listener: on the first global layout after it is registered, it removes itself
 * while the observer is still alive, then reports the stored position to the pager's
 * onPageScrolled with zero offset.
 */
package jp.quatenex.linemanga.android.ui;

import android.view.ViewTreeObserver;

class LoopViewPager2$GlobalLayoutListener
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  final LoopViewPager2 pager;
  final ViewTreeObserver observer;
  final int position;

  LoopViewPager2$GlobalLayoutListener(LoopViewPager2 pager, ViewTreeObserver observer, int position)
  {
    this.pager = pager;
    this.observer = observer;
    this.position = position;
  }
  
  @Override
  public void onGlobalLayout()
  {
    if (observer.isAlive()) {
      observer.removeGlobalOnLayoutListener(this);
    }
    pager.onPageScrolled(position, 0.0F, 0);
  }
}
