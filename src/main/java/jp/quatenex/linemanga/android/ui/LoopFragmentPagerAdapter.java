/*
 * Presents a fixed number of virtual pages that wrap around a smaller set of real fragments, so a
 * ViewPager can keep swiping past the last real page. Every position from the pager is folded by
 * getRealPosition before it reaches the FragmentPagerAdapter base, and subclasses supply
 * getRealCount and createFragment for real positions. Between startUpdate and finishUpdate,
 * activePositions records the real positions instantiated in that pass, so that a destroy of the
 * same real page is skipped.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public abstract class LoopFragmentPagerAdapter extends FragmentPagerAdapter implements LoopPagerAdapter {
    /**
     * Real positions instantiated in the current update; the set is cleared at the start and end
     * of each update.
     */
    private Set<Integer> activePositions;

    public LoopFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        if (getRealCount() == 0) {
            return 0;
        } else {
            // A non-empty adapter reports 1000 virtual pages; it reports none when there are no
            // real pages.
            return 1000;
        }
    }

    public final int toRealPosition(int position) { return getRealPosition(position); }

    protected final int getRealPosition(int position) {
        if (getRealCount() == 0) {
            return 0;
        } else {
            // Example: with 3 real pages, position 7 gives 1. Folding a position that is already
            // real leaves it unchanged, so the base may fold again safely.
            return position % getRealCount();
        }
    }

    @Override
    @Deprecated
    public Fragment getItem(int position) {
        int realPosition = getRealPosition(position);
        return createFragment(realPosition);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        if (activePositions == null) {
            activePositions = new HashSet<Integer>();
        } else {
            activePositions.clear();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (activePositions != null) {
            activePositions.clear();
        }
        super.finishUpdate(container);
        container.requestLayout();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPosition = getRealPosition(position);
        if (activePositions != null) {
            activePositions.add(realPosition);
        }
        return super.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int realPosition = getRealPosition(position);
        // Two virtual positions can map to one real fragment. If that real page was instantiated
        // in this pass, the destroy is dropped and its mark is consumed.
        if (activePositions == null || !activePositions.contains(realPosition)) {
            super.destroyItem(container, realPosition, object);
        } else {
            activePositions.remove(realPosition);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, getRealPosition(position), object);
    }

    public abstract Fragment createFragment(int position);

    @Override
    @Deprecated
    public CharSequence getPageTitle(int position) {
        int realPosition = getRealPosition(position);
        return getRealPageTitle(realPosition);
    }

    @Override
    @Deprecated
    public float getPageWidth(int position) {
        getRealPosition(position);
        return 1f;
    }

    @Override
    public long getItemId(int position) {
        // The base names fragments by item id, so ids taken from real positions make every virtual
        // copy reuse one fragment.
        return super.getItemId(getRealPosition(position));
    }

    public CharSequence getRealPageTitle(int position) {
        return null;
    }
}
