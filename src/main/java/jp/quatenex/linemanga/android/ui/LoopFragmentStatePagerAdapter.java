/*
 * Same wrap-around scheme as the non-state loop adapter, built on FragmentStatePagerAdapter, which
 * can drop off-screen fragments and keep their saved state. Pager positions are folded to real
 * positions before the base sees them, and subclasses provide getRealCount and createFragment.
 * During each update, activePositions guards a real page that is instantiated and destroyed in the
 * same pass.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public abstract class LoopFragmentStatePagerAdapter extends FragmentStatePagerAdapter implements LoopPagerAdapter {
    /**
     * Holds the real positions instantiated since startUpdate; the set is cleared again in
     * finishUpdate.
     */
    private Set<Integer> activePositions;

    public LoopFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        if (getRealCount() == 0) {
            return 0;
        } else {
            // 1000 virtual pages whenever at least one real page exists, otherwise 0.
            return 1000;
        }
    }

    public final int toRealPosition(int position) { return getRealPosition(position); }

    protected final int getRealPosition(int position) {
        if (getRealCount() == 0) {
            return 0;
        } else {
            // Example: with 4 real pages, position 10 folds to 2. An empty adapter folds
            // everything to 0.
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
        // The base keeps fragments and saved states indexed by position, so passing folded
        // positions keeps those slots within the real count.
        return super.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int realPosition = getRealPosition(position);
        // The destroy is skipped when the same real page was instantiated in this update, because
        // the fragment is still in use.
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

    public CharSequence getRealPageTitle(int position) {
        return null;
    }
}
