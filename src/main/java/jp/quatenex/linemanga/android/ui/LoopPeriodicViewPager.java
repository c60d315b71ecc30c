/*
 * Pages over a virtual range of adapter.getCount() positions, where position p maps to real index
 * p % realCount. setAdapter starts the pager near the middle of that range, on the copy of the
 * current real item. The page-change handler jumps from positions next to either edge to the same
 * real page near the middle. The constructor installs internalPageChangeHandler as ViewPager's
 * listener, and setOnPageChangeListener stores the caller's listener instead. The handler forwards
 * every event to the caller's listener and then to the internal listener set by the tab strip;
 * adapter swaps are reported to the adapter-change listener.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ViewPager that loops endlessly over the pages of a {@link LoopPagerAdapter}.
 */
public class LoopPeriodicViewPager extends ViewPager {

    /**
     * The same object as ViewPager's adapter, cast once in setAdapter; it is null after
     * setAdapter(null).
     */
    private LoopPagerAdapter loopAdapter;
    /**
     * The caller's listener is kept here, because ViewPager's own listener slot holds
     * internalPageChangeHandler.
     */
    private ViewPager.OnPageChangeListener externalPageListener;
    private OnPageChangeListener internalPageListener;
    private OnAdapterChangeListener adapterChangeListener;

    /**
     * ViewPager's private setCurrentItemInternal, or null when the lookup failed. When it is null,
     * setAdapter takes the posted fallback path.
     */
    private Method setCurrentItemInternalMethod;

    public LoopPeriodicViewPager(Context context) {
        super(context);
        initReflection();
    }

    public LoopPeriodicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReflection();
    }

    private void initReflection() {
        Class[] parameterTypes = {int.class, boolean.class, boolean.class};
        try {
            setCurrentItemInternalMethod = ViewPager.class.getDeclaredMethod("setCurrentItemInternal", parameterTypes);
            setCurrentItemInternalMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // use original setCurrentItem method
        }
        // Field initializers run before constructor bodies, so internalPageChangeHandler is
        // already non-null here.
        super.setOnPageChangeListener(internalPageChangeHandler);
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter == null) {
            loopAdapter = null;
            return;
        }
        // The previous adapter, passed to the change callback and compared by reference with the
        // new one.
        PagerAdapter oldAdapter = (PagerAdapter) loopAdapter;
        try {
            loopAdapter = (LoopPagerAdapter)adapter;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(PagerAdapter.class.getSimpleName() + " must be " + LoopPagerAdapter.class.getSimpleName());
        }

        // start in the middle of the virtual range, aligned to the current real item
        int index = adapter.getCount() / 2;
        if (loopAdapter.getRealCount() > 0) {
            // Example with 1000 virtual and 7 real pages and real item 2: 500 % 7 is 3, so 500 - 3
            // = 497, a multiple of 7, and 497 + 2 = 499, whose real index is again 2.
            index = adapter.getCount() / 2 - (adapter.getCount() / 2 % loopAdapter.getRealCount()) + getRealCurrentItem();
        } else {
            // With no real pages, getRealCurrentItem returns 0, so the index is simply the middle.
            index += getRealCurrentItem();
        }

        boolean received = false;
        if (setCurrentItemInternalMethod != null) {
            try {
                // Moves without smooth scrolling, with the third argument passed as true.
                setCurrentItemInternalMethod.invoke(this, index, false, true);
                received = true;
            } catch (IllegalAccessException e) {
                received = false;
            } catch (InvocationTargetException e) {
                received = false;
            }
        }
        if (received) {
            // immediate dispatch
            onPageScrolled(index, 0f, 0);
        } else {
            super.setCurrentItem(index, false);

            // realign once the current layout pass is done
            post(new Runnable() {
                @Override
                public void run() {
                    // Recomputed when the runnable runs. The current item is already the earlier
                    // index, so the result matches it.
                    final int index;
                    if (loopAdapter.getRealCount() > 0) {
                        index = adapter.getCount() / 2 - (adapter.getCount() / 2 % loopAdapter.getRealCount()) + getRealCurrentItem();
                    } else {
                        index = adapter.getCount() / 2 + getRealCurrentItem();
                    }
                    // step through the off-screen pages before settling on the target
                    int initialOffLen = getOffscreenPageLimit();
                    // With an off-screen limit of 1, this visits index - 3 and index - 2 before
                    // settling on index.
                    for (int i = initialOffLen; i >= 0; i--) {
                        LoopPeriodicViewPager.super.setCurrentItem(index - 2 - i, false);
                    }
                    LoopPeriodicViewPager.super.setCurrentItem(index, false);

                    final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                    // A one-shot listener that removes itself on the first global layout, then
                    // dispatches a scroll event at index.
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (viewTreeObserver.isAlive()) {
                                viewTreeObserver.removeGlobalOnLayoutListener(this);
                            }
                            onPageScrolled(index, 0, 0);
                        }
                    });
                }
            });
        }

        // Fires only for a different adapter; setAdapter(null) has already returned without
        // reporting.
        if (adapterChangeListener != null && oldAdapter != adapter) {
            adapterChangeListener.onAdapterChanged(oldAdapter, adapter);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        externalPageListener = listener;
    }

    protected void setInternalPageChangeListener(OnPageChangeListener listener) {
        internalPageListener = listener;
    }

    protected void setOnAdapterChangeListener(OnAdapterChangeListener listener) {
        adapterChangeListener = listener;
    }

    /**
     * @return real index. between 0 and getRealCount - 1
     */
    public int getRealCurrentItem() {
        // Returns 0 with no adapter or no real pages. Otherwise it wraps the virtual item; for
        // example, 499 with 7 real pages gives 2.
        if (loopAdapter == null
                || loopAdapter.getRealCount() == 0) {
            return 0;
        } else {
            return super.getCurrentItem() % loopAdapter.getRealCount();
        }
    }

    /**
     * Public here, unlike ViewPager's, so setAdapter and callers can trigger the listener dispatch
     * that ViewPager performs.
     */
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
    }

    /**
     * Scrolls to the given real index the shortest way round.
     * @param index real index
     */
    public void setNearestCurrentItem(int index) {
        // Needs an adapter with a nonzero real count. With 7 real pages at virtual 499 (real 2),
        // target 6 gives a difference of 4, more than 7 / 2 = 3, so it becomes -3 and the pager
        // smooth-scrolls to 496. Target 0 gives -2 and goes to 497.
        int currentIndex = super.getCurrentItem();
        int difference = index - (super.getCurrentItem() % loopAdapter.getRealCount());
        if (Math.abs(difference) > loopAdapter.getRealCount() / 2) {
            if (difference < 0) {
                difference = difference + loopAdapter.getRealCount();
            } else {
                difference = difference - loopAdapter.getRealCount();
            }
        }
        setCurrentItem(currentIndex + difference, true);
    }

    /**
     * The only listener registered on ViewPager itself; it fans events out and performs the edge
     * jumps.
     */
    private ViewPager.OnPageChangeListener internalPageChangeHandler = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The external listener is called first, then the internal one, each with the raw
            // virtual position.
            if (externalPageListener != null) {
                externalPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            if (internalPageListener != null) {
                internalPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (externalPageListener != null) {
                externalPageListener.onPageSelected(position);
            }
            if (internalPageListener != null) {
                internalPageListener.onPageSelected(position);
            }

            // Each jump adds or subtracts size / 2 - size / 2 % realSize, a multiple of realSize,
            // so the real index stays the same.
            if (loopAdapter != null && loopAdapter.getRealCount() > 0) {
                int size = ((PagerAdapter) loopAdapter).getCount();
                int realSize = loopAdapter.getRealCount();
                // Each edge jumps to the copy of the same real page at the middle. Example with
                // 1000 virtual and 7 real pages: reaching 1 jumps at once to 1 + 500 - 3 = 498.
                // Reaching 998 jumps, from a posted runnable, to 998 - 497 = 501.
                if (position == 1) {
                    // This jump happens at once, while the size - 2 jump is posted and runs after
                    // the current callback returns.
                    int callPos = 1 + size / 2 - size / 2 % realSize;
                    LoopPeriodicViewPager.super.setCurrentItem(callPos, false);
                } else if (position == size - 2) {
                    final int callPos = position - (size / 2 - size / 2 % realSize);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            LoopPeriodicViewPager.super.setCurrentItem(callPos, false);
                        }
                    });
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (externalPageListener != null) {
                externalPageListener.onPageScrollStateChanged(state);
            }
            if (internalPageListener != null) {
                internalPageListener.onPageScrollStateChanged(state);
            }

            // Runs only once scrolling has settled, so a drag in progress is not cut short.
            if (state == SCROLL_STATE_IDLE
                    && loopAdapter != null && loopAdapter.getRealCount() > 0) {
                // wrap around when resting near the start of the range
                if (LoopPeriodicViewPager.super.getCurrentItem() == 2) {
                    // To its copy at the middle, as for position 1 in onPageSelected.
                    int size = ((PagerAdapter) loopAdapter).getCount();
                    int realSize = loopAdapter.getRealCount();
                    int callPos = 2 + size / 2 - size / 2 % realSize;
                    LoopPeriodicViewPager.super.setCurrentItem(callPos, false);
                }
            }
        }
    };

    /**
     * A protected sub-interface that types the internal listener slot, which the tab strip fills
     * through setInternalPageChangeListener.
     */
    protected interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    /**
     * Receives the previous loop adapter, which is null on the first set, and the new adapter.
     */
    protected interface OnAdapterChangeListener {
        void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter);
    }
}
