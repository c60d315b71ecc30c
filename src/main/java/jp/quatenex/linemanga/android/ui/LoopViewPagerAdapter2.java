/*
 * Base adapter that presents a subclass's real items as a fixed range of 1000 virtual pages.
 * instantiateItem maps each virtual position to a real one by modulo before calling
 * instantiateRealItem. Subclasses supply getRealCount and the real create and destroy methods, and
 * the position-based PagerAdapter overrides are marked deprecated.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class LoopViewPagerAdapter2
  extends PagerAdapter
  implements LoopPagerAdapter
{
  /**
   * Returns 0 when there are no real items, which also avoids a modulo by zero; otherwise 499 with
   * 3 real items gives 1.
   */
  private int getRealPosition(int position)
  {
    if (getRealCount() == 0) {
      return 0;
    }
    return position % getRealCount();
  }
  
  public abstract void destroyRealItem(ViewGroup container, Object object);
  
  /**
   * Width that getPageWidth returns for every page; 1.0 is one full pager width.
   */
  public float getDefaultPageWidth()
  {
    return 1.0F;
  }
  
  @Override
  public abstract int getRealCount();
  
  public abstract Object instantiateRealItem(ViewGroup container, int position);
  
  @Override
  @Deprecated
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    getRealPosition(position);
    destroyRealItem(container, object);
  }
  
  @Override
  public int getCount()
  {
    // No real items means no pages at all; otherwise the count stays 1000 whatever the real count
    // is.
    if (getRealCount() == 0) {
      return 0;
    }
    return 1000;
  }
  
  @Override
  @Deprecated
  public CharSequence getPageTitle(int position)
  {
    getRealPosition(position);
    return null;
  }
  
  @Override
  @Deprecated
  public float getPageWidth(int position)
  {
    getRealPosition(position);
    return getDefaultPageWidth();
  }
  
  @Override
  @Deprecated
  public Object instantiateItem(ViewGroup container, int position)
  {
    return instantiateRealItem(container, getRealPosition(position));
  }
  
  @Override
  @Deprecated
  public void setPrimaryItem(ViewGroup container, int position, Object object)
  {
    getRealPosition(position);
  }
}
