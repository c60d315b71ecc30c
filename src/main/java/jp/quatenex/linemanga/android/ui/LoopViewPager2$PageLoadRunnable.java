/*
 * Re-centers the pager after setAdapter. It recomputes the middle copy of the current real item
 * the same way setAdapter does and jumps through the items just below it without animation. It
 * then lands on that item and asks for an onPageScrolled report at the next layout.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.PagerAdapter;

class LoopViewPager2$PageLoadRunnable
  implements Runnable
{
  final LoopViewPager2 pager;
  final PagerAdapter adapter;

  LoopViewPager2$PageLoadRunnable(LoopViewPager2 pager, PagerAdapter adapter)
  {
    this.pager = pager;
    this.adapter = adapter;
  }
  
  @Override
  public void run()
  {
    int position;
    if (pager.loopAdapter.getRealCount() > 0)
    {
      position = adapter.getCount() / 2 - adapter.getCount() / 2 % pager.loopAdapter.getRealCount() + pager.getRealCurrentItem();
    }
    else
    {
      position = adapter.getCount() / 2 + pager.getRealCurrentItem();
    }
    for (int limit = pager.getOffscreenPageLimit(); limit >= 0; limit--)
    {
      // With offscreen limit 1 and target 503, this visits 500 and then 501 before the final jump
      // to 503.
      pager.setCurrentItemDirectly(position - 2 - limit);
    }
    pager.setCurrentItemDirectly(position);
    pager.notifyPageScrolledOnLayout(position);
  }
}
