/*
 * Endless paging like LoopViewPager, over a LoopViewPagerAdapter2 and without reflection.
 * setAdapter always moves to the middle copy with setCurrentItem and then posts a
 * PageLoadRunnable. That runnable steps through nearby pages and reports the position at the next
 * layout. The internal page listener is the only listener registered with ViewPager; it forwards
 * events to the external and internal listener fields before making the edge jumps.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

public class LoopViewPager2
  extends ViewPager
{
  /**
   * Null until setAdapter receives an adapter of the right type; the listener and runnable classes
   * read it directly.
   */
  LoopViewPagerAdapter2 loopAdapter;
  /**
   * Stored by the overridden setOnPageChangeListener instead of being registered, and called first
   * by the internal listener.
   */
  ViewPager.OnPageChangeListener externalPageChangeListener;
  LoopViewPager2$OnPageChangeListener internalPageChangeListener;
  private LoopViewPager2$OnAdapterChangeListener adapterChangeListener;
  private ViewPager.OnPageChangeListener internalPageListener = new LoopViewPager2$InternalPageListener(this);
  
  public LoopViewPager2(Context context)
  {
    super(context);
    init();
  }
  
  public LoopViewPager2(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }
  
  private void init()
  {
    // Must use super: this class's setOnPageChangeListener only fills externalPageChangeListener.
    super.setOnPageChangeListener(internalPageListener);
  }

  // ViewPager の setCurrentItem をスクロールなしで直接呼ぶ
  void setCurrentItemDirectly(int item)
  {
    super.setCurrentItem(item, false);
  }

  // ViewPager の getCurrentItem を直接呼ぶ
  int getCurrentItemDirectly()
  {
    return super.getCurrentItem();
  }

  // 次のレイアウト時に onPageScrolled を呼ぶ
  void notifyPageScrolledOnLayout(int position)
  {
    ViewTreeObserver observer = getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new LoopViewPager2$GlobalLayoutListener(this, observer, position));
  }
  
  public int getRealCurrentItem()
  {
    // Real item under the current index, for example 501 with 4 real items is 1. Returns 0 when
    // there is no adapter or no real items.
    if ((loopAdapter == null) || (loopAdapter.getRealCount() == 0)) {
      return 0;
    }
    return super.getCurrentItem() % loopAdapter.getRealCount();
  }
  
  @Override
  protected void onPageScrolled(int position, float offset, int offsetPixels)
  {
    super.onPageScrolled(position, offset, offsetPixels);
  }
  
  @Override
  public void setAdapter(PagerAdapter adapter)
  {
    super.setAdapter(adapter);
    try
    {
      // A null adapter passes the cast and leaves nothing to position.
      loopAdapter = (LoopViewPagerAdapter2)adapter;
    }
    catch (ClassCastException e)
    {
      // The message names LoopPagerAdapter, the interface that LoopViewPagerAdapter2 implements.
      throw new IllegalArgumentException(PagerAdapter.class.getSimpleName() + " must be " + LoopPagerAdapter.class.getSimpleName());
    }
    if (loopAdapter == null) {
      return;
    }
    if (loopAdapter.getRealCount() > 0)
    {
      // Middle copy of the current real item: count 1000, real count 4 and real item 3 give 500 -
      // 0 + 3 = 503.
      int half = adapter.getCount() / 2;
      int realCount = loopAdapter.getRealCount();
      int realCurrent = getRealCurrentItem();
      super.setCurrentItem(half - half % realCount + realCurrent, false);
    }
    else
    {
      // With no real items getRealCurrentItem is 0, so the target is just half the adapter's
      // count.
      super.setCurrentItem(adapter.getCount() / 2 + getRealCurrentItem(), false);
    }
    // Posted even after positioning; the runnable recomputes the same target once setAdapter has
    // returned and handles page loading and the scroll report.
    post(new LoopViewPager2$PageLoadRunnable(this, adapter));
  }
  
  protected void setInternalPageChangeListener(LoopViewPager2$OnPageChangeListener listener)
  {
    internalPageChangeListener = listener;
  }
  
  /**
   * Smooth-scrolls to the nearest copy of a real item. With 4 real items at 500 (real 0), target 3
   * gives offset 3; that exceeds 4 / 2, so it becomes -1 and the pager scrolls to 499. The adapter
   * must have a nonzero real count.
   */
  public void setNearestCurrentItem(int itemPosition)
  {
    int currentItem = super.getCurrentItem();
    int offset = itemPosition - super.getCurrentItem() % loopAdapter.getRealCount();
    if (Math.abs(offset) > loopAdapter.getRealCount() / 2) {
      if (offset < 0) {
        offset = offset + loopAdapter.getRealCount();
      } else {
        offset = offset - loopAdapter.getRealCount();
      }
    }
    setCurrentItem(offset + currentItem, true);
  }
  
  protected void setOnAdapterChangeListener(LoopViewPager2$OnAdapterChangeListener listener)
  {
    adapterChangeListener = listener;
  }
  
  @Override
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
  {
    // Replaces only the forwarded listener; ViewPager keeps the internal one.
    externalPageChangeListener = listener;
  }
}
