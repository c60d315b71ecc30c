package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.ViewPager;

/**
 * Forwards events to the external then internal listener, then moves the pager away from the
 * virtual edges.
 */
class LoopViewPager2$InternalPageListener
  implements ViewPager.OnPageChangeListener
{
  final LoopViewPager2 pager;

  LoopViewPager2$InternalPageListener(LoopViewPager2 pager)
  {
    this.pager = pager;
  }
  
  @Override
  public void onPageScrollStateChanged(int state)
  {
    if (pager.externalPageChangeListener != null) {
      pager.externalPageChangeListener.onPageScrollStateChanged(state);
    }
    if (pager.internalPageChangeListener != null) {
      pager.internalPageChangeListener.onPageScrollStateChanged(state);
    }
    // State 0 is idle; only settling on item 2 triggers the jump.
    if (state == 0 && pager.loopAdapter != null && pager.loopAdapter.getRealCount() > 0
        && pager.getCurrentItemDirectly() == 2) {
      int adapterCount = pager.loopAdapter.getCount();
      int realCount = pager.loopAdapter.getRealCount();
      // The copy of the same real item at the middle. Count 1000, real count 4: 2 + 500 - 0 = 502.
      int position = 2 + adapterCount / 2 - adapterCount / 2 % realCount;
      pager.setCurrentItemDirectly(position);
    }
  }
  
  @Override
  public void onPageScrolled(int position, float offset, int offsetPixels)
  {
    if (pager.externalPageChangeListener != null) {
      pager.externalPageChangeListener.onPageScrolled(position, offset, offsetPixels);
    }
    if (pager.internalPageChangeListener != null) {
      pager.internalPageChangeListener.onPageScrolled(position, offset, offsetPixels);
    }
  }
  
  @Override
  public void onPageSelected(int selected)
  {
    if (pager.externalPageChangeListener != null) {
      pager.externalPageChangeListener.onPageSelected(selected);
    }
    if (pager.internalPageChangeListener != null) {
      pager.internalPageChangeListener.onPageSelected(selected);
    }
    // Nothing to wrap with no adapter or no real items.
    if ((pager.loopAdapter == null) || (pager.loopAdapter.getRealCount() <= 0)) {
      return;
    }
    int adapterCount = pager.loopAdapter.getCount();
    int realCount = pager.loopAdapter.getRealCount();
    // Item 1 jumps at once, to the copy of the same real item at the middle: 1 + 500 - 500 % 4 =
    // 501 for count 1000 and real count 4.
    if (selected == 1)
    {
      int position = 1 + adapterCount / 2 - adapterCount / 2 % realCount;
      pager.setCurrentItemDirectly(position);
      return;
    }
    // Second-to-last item: jump posted until after this callback, to the copy at the middle. Count
    // 1000, real count 4 gives 998 - 500 = 498.
    if (selected == adapterCount - 2)
    {
      int position = selected - (adapterCount / 2 - adapterCount / 2 % realCount);
      pager.post(new LoopViewPager2$InternalPageListener$WrapAroundRunnable(this, position));
    }
  }
}
