/*
 * Backs a ViewPager that appears to loop over a finite list. Whenever real data exists it reports
 * a fixed count of 1000 pages, then maps each pager position onto a real index by modulo before
 * handing creation to subclasses. Subclasses supply getRealCount, instantiateRealItem and
 * destroyRealItem.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class BaseLoopViewPagerAdapter extends PagerAdapter implements LoopPagerAdapter {
    @Override
    public int getCount() {
        // ループ表示のため、実データがあれば固定の大きな件数を返す
        return getRealCount() == 0 ? 0 : 1000;
    }

    private int toRealPosition(int position) {
        // With 7 real items, position 15 maps to 1. The zero check avoids a division by zero on
        // modulo.
        return getRealCount() == 0 ? 0 : position % getRealCount();
    }

    @Deprecated
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        return instantiateRealItem(container, toRealPosition(position));
    }

    @Deprecated
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        toRealPosition(position);
        // Removal gets only the page object, so subclasses must find what to remove from the
        // object alone.
        destroyRealItem(container, object);
    }


    @Deprecated
    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        toRealPosition(position);
    }

    @Deprecated
    @Override
    public CharSequence getPageTitle(final int position) {
        toRealPosition(position);
        return null;
    }

    @Deprecated
    @Override
    public float getPageWidth(final int position) {
        toRealPosition(position);
        return (1.f);
    }

    @Override
    public abstract int getRealCount();

    public abstract Object instantiateRealItem(final ViewGroup container, final int position);

    public abstract void destroyRealItem(final ViewGroup container, final Object object);
}
