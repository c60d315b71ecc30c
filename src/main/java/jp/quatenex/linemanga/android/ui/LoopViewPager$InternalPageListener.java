package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Forwards each event to the external listener, then the internal one, then moves the pager away
 * from the edges of the virtual pages.
 */
class LoopViewPager$InternalPageListener
  implements ViewPager.OnPageChangeListener
{
  final LoopViewPager pager;

  LoopViewPager$InternalPageListener(LoopViewPager pager)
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
    // State 0 is idle; only settling on item 2 triggers the jump to its copy at the middle.
    if (state == 0) {
      if ((pager.loopAdapter != null) && (pager.loopAdapter.getRealCount() > 0))
      {
        int position;
        if (pager.getCurrentItemDirectly() == 2)
        {
          int adapterCount = ((PagerAdapter) pager.loopAdapter).getCount();
          int realCount = pager.loopAdapter.getRealCount();
          // The copy of the same real item at the middle, where setAdapter starts. Count 1000,
          // real count 3: 2 + 500 - 500 % 3 = 500, and 500 % 3 == 2.
          position = 2 + adapterCount / 2 - adapterCount / 2 % realCount;
          pager.setCurrentItemDirectly(position);
        }
      }
      else {
        return;
      }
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
    int adapterCount = ((PagerAdapter) pager.loopAdapter).getCount();
    int realCount = pager.loopAdapter.getRealCount();
    // Item 1 jumps at once, to the copy of the same real item at the middle: 499 for count 1000
    // and real count 3.
    if (selected == 1)
    {
      int position = 1 + adapterCount / 2 - adapterCount / 2 % realCount;
      pager.setCurrentItemDirectly(position);
      return;
    }
    // Second-to-last item: jump posted until after this callback, to the copy at the middle. Count
    // 1000, real count 3 gives 998 - (500 - 500 % 3) = 500.
    if (selected == adapterCount - 2)
    {
      int position = selected - (adapterCount / 2 - adapterCount / 2 % realCount);
      pager.post(new LoopViewPager$InternalPageListener$WrapAroundRunnable(this, position));
    }
  }
}
