/*
 * Shows one tab per real page of a LoopPeriodicViewPager in a horizontally scrolling row, and
 * centers and colors the tab that follows the pager's scroll. setViewPager registers a single
 * PageListener in three roles: the pager's internal page listener, its adapter-change listener,
 * and a data-set observer on its adapter. Each adapter swap or data change rebuilds the tabs
 * through populateTabs and later recenters on the pager's real item. Scroll callbacks arrive as
 * virtual positions, are mapped to real indexes, and drive updateIndicator, which posts a
 * centering scroll, blends text colors and moves the under bar. The text view id and
 * equalWidthTabs are read while building tabs, so they must be set before setViewPager.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.utils.Utils;

public class LoopPeriodicTopPagerTabStrip extends HorizontalScrollView {

    /**
     * The pager's adapter must implement this, or populateTabs throws IllegalStateException.
     * createTabView is called once per real index, from 0 to the real count minus one, with this
     * strip as parent.
     */
    public interface PagerTabStripAdapter {
        View createTabView(int position, ViewGroup parent);
    }

    /**
     * One object serves as page listener, adapter-change listener and data-set observer, so the
     * same instance can later be unregistered from an old adapter.
     */
    private final PageListener pageListener = new PageListener();

    private LoopPeriodicViewPager viewPager;
    private LinearLayout tabContainer;
    /**
     * tabViews and tabTextViews are indexed by real page index and sized tabCount. A tabTextViews
     * entry stays null when no text view id is set or when the tab lacks that view, and the color
     * code skips null entries.
     */
    private View[] tabViews;
    private TextView[] tabTextViews;
    private int tabCount;
    /**
     * A weak reference to the adapter the observer is registered on; setViewPager passes it as the
     * old adapter to unregister.
     */
    private WeakReference<PagerAdapter> adapterRef;
    /**
     * The most recent pending centering scroll. Each update cancels the previous one, and it is
     * reposted on attach and removed on detach.
     */
    private Runnable scrollRunnable;
    /**
     * Last scroll state reported by the pager; tab clicks are ignored unless it is
     * SCROLL_STATE_IDLE.
     */
    private int scrollState;

    private int indicatorTextViewResId;
    private int indicatorCircleColor;
    private int indicatorTextColor;
    private int indicatorActiveTextColor;

    /**
     * Read only in populateTabs, so a change takes effect on the next rebuild.
     */
    public boolean equalWidthTabs;

    public LoopPeriodicTopPagerTabStrip(Context context) {
        super(context);
        initView();
    }

    public LoopPeriodicTopPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoopPeriodicTopPagerTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        this.setHorizontalScrollBarEnabled(false);

        this.tabContainer = new LinearLayout(getContext());
        this.tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.tabContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setBackgroundColor(getResources().getColor(R.color.background));
        this.addView(this.tabContainer);
    }

    public void setIndicatorTextViewResId(int resId) {
        this.indicatorTextViewResId = resId;
    }
    public int getIndicatorTextViewResId() {
        return this.indicatorTextViewResId;
    }

    public void setIndicatorActiveTextColor(int color) {
        this.indicatorActiveTextColor = color;
    }
    public int getIndicatorActiveTextColor() {
        return this.indicatorActiveTextColor;
    }

    public void setIndicatorTextColor(int color) {
        this.indicatorTextColor = color;
    }
    public int getIndicatorTextColor() {
        return this.indicatorTextColor;
    }

    public void setIndicatorCircleColor(int color) {
        this.indicatorCircleColor = color;
    }
    public int getIndicatorCircleColor() {
        return this.indicatorCircleColor;
    }

    /**
     * The pager must be non-null. The previously observed adapter, if still reachable, is
     * unregistered in favor of the pager's current one.
     */
    public void setViewPager(LoopPeriodicViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        viewPager.setInternalPageChangeListener(pageListener);
        viewPager.setOnAdapterChangeListener(pageListener);
        this.viewPager = viewPager;
        applyAdapterChange(adapterRef != null ? adapterRef.get() : null, adapter);
    }

    /**
     * Called from setViewPager and from the pager's adapter-change callback. Tabs are rebuilt only
     * once a pager is set, because populateTabs reads the adapter from it.
     */
    private void applyAdapterChange(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(pageListener);
            adapterRef = null;
        }
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(pageListener);
            adapterRef = new WeakReference<PagerAdapter>(newAdapter);
        }
        if (viewPager != null) {
            refreshAfterDataChange();
            requestLayout();
        }
    }

    private void refreshAfterDataChange() {
        populateTabs();
        // update indicator.
        if (tabCount > 0) {
            // Runs 100 ms later rather than at once. The centering it triggers reads tab positions
            // through getLeft(), which new tabs only have after they are laid out.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCursorPosition(viewPager.getRealCurrentItem());
                }
            }, 100);
        }
    }

    private void populateTabs() {
        // Old tabs are cleared first. A missing adapter or a zero real count therefore leaves an
        // empty strip with tabCount 0, and updateIndicator then ignores every position.
        tabContainer.removeAllViews();
        tabCount = 0;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        if (!(viewPager.getAdapter() instanceof PagerTabStripAdapter)) {
            throw new IllegalStateException("Adapter must implement " + PagerTabStripAdapter.class);
        }
        final PagerTabStripAdapter adapter = (PagerTabStripAdapter) viewPager.getAdapter();

        // The count comes from LoopPagerAdapter, so the adapter must implement that type as well.
        tabCount = ((LoopPagerAdapter)adapter).getRealCount();
        if (tabCount <= 0) return;
        tabViews = new View[tabCount];
        tabTextViews = new TextView[tabCount];

        for (int i = 0; i < tabCount; i++) {
            View tabView = adapter.createTabView(i, this);

            // resize layout_weight for even width.
            ViewGroup.LayoutParams param = tabView.getLayoutParams();
            // The tab view must already carry layout params; its height is kept. Its width is also
            // kept unless equalWidthTabs is set, in which case the screen width minus this strip's
            // horizontal padding is split evenly. For example, 1080 px with no padding and 4 tabs
            // gives 270 px each.
            int width = param.width;
            if(equalWidthTabs) {
                width = (int)((Utils.getScreenWidth(getContext()) - getPaddingLeft() - getPaddingRight() + 0.0f) / tabCount);
            }
            param = new LinearLayout.LayoutParams(width, param.height ,1.0f);
            tabView.setLayoutParams(param);

            final int tabIndex = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks during a drag or settle are ignored. Otherwise the pager takes the
                    // shortest way round to this tab's real index.
                    if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                        viewPager.setNearestCurrentItem(tabIndex);
                    }
                }
            });
            tabViews[i] = tabView;
            
            if (indicatorTextViewResId != 0) {
                TextView textView = (TextView)tabView.findViewById(indicatorTextViewResId);
                tabTextViews[i] = textView;
                // for fill line of even width.
                if (textView != null && equalWidthTabs) {
                    textView.setPadding(0, 0, 0, 0);
                }
            }

            // add to container
            tabContainer.addView(tabView);
        }
        // Marks the first tab until the delayed cursor update moves the under bar to the pager's
        // real item.
        setSelectedTab(0);
    }

    /**
     * An offset of 0 gives the tab at this real index the full active color and centers it.
     */
    public void setCursorPosition(int tab) {
        // set position to center
        updateIndicator(tab, 0);
    }
    private void updateIndicator(final int position, float positionOffset) {
        // Indexes outside the tab range are ignored, which keeps the array accesses in bounds;
        // while tabCount is 0 every index is ignored.
        if (position < 0 || position >= tabCount) {
            return;
        }

        invalidate();
        final View targetView;
        // the last tab wraps to the first one once it is scrolled past half way
        if (position == tabCount - 1) {
            // With 5 tabs, position 4 at offset 0.6 already centers tab 0.
            if (positionOffset >= 0.5f) {
                targetView = tabViews[0];
            } else {
                targetView = tabViews[tabCount - 1];
            }
        } else {
            targetView = tabViews[position];
        }
        // Only the newest target is scrolled to; a pending scroll toward a tab already passed is
        // dropped.
        if (scrollRunnable != null) {
            this.removeCallbacks(scrollRunnable);
        }
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
            	// Centers the target tab. With a 1000 px strip and a 200 px tab at left 600, this
            	// gives 600 - (1000 - 200) / 2 = 200.
            	int targetPosition = targetView.getLeft() - ((getWidth() - targetView.getWidth()) / 2);
                smoothScrollTo(targetPosition, 0);
            }
        };
        post(scrollRunnable);

        // text color
        for (int i = 0 ; i < tabCount; i++) {
            if (tabTextViews[i] != null) tabTextViews[i].setTextColor(indicatorTextColor);
        }
        // During the first half of a swipe the active color fades out of the current tab, with
        // weight t = (0.5 - offset) * 2. Offset 0 gives t = 1 (fully active), 0.25 gives 0.5 (an
        // even mix), and 0.5 gives 0 (the plain text color).
        if (positionOffset <= 0.5f) {
            positionOffset = (0.5f - positionOffset) * 2;

            // Each channel is mixed as t * active + (1 - t) * normal and truncated to int.
            // Color.rgb returns an opaque color, so alpha is not blended.
            int from = (int) (positionOffset * ((float) Color.red(indicatorActiveTextColor)) + (1.0f - positionOffset) * ((float) Color.red(indicatorTextColor)));
            int to   = (int) (positionOffset * ((float) Color.green(indicatorActiveTextColor)) + (1.0f - positionOffset) * ((float) Color.green(indicatorTextColor)));
            int back = (int) (positionOffset * ((float) Color.blue(indicatorActiveTextColor)) + (1.0f - positionOffset) * ((float) Color.blue(indicatorTextColor)));

            int newColor = Color.rgb(from, to, back);
            if (tabTextViews[position] != null) tabTextViews[position].setTextColor(newColor);
        } else {
            // In the second half the active color fades into the next tab, with t = (offset - 0.5)
            // * 2, so offset 1 gives the full active color. The modulo hands the color from the
            // last tab to tab 0.
            positionOffset = (positionOffset - 0.5f) * 2;

            int from = (int) (positionOffset * ((float) Color.red(indicatorActiveTextColor)) + (1.0f - positionOffset) * ((float) Color.red(indicatorTextColor)));
            int to   = (int) (positionOffset * ((float) Color.green(indicatorActiveTextColor)) + (1.0f - positionOffset) * ((float) Color.green(indicatorTextColor)));
            int back = (int) (positionOffset * ((float) Color.blue(indicatorActiveTextColor)) + (1.0f - positionOffset) * ((float) Color.blue(indicatorTextColor)));

            int newColor = Color.rgb(from, to, back);
            if (tabTextViews[(position + 1) % tabCount] != null) tabTextViews[(position + 1) % tabCount].setTextColor(newColor);
        }
        // The under bar stays on the scrolled-from position whatever the offset.
        setSelectedTab(position);

    }
    /**
     * Shows the under_bar view only in the tab at the given index; an index outside the tab range
     * hides every bar.
     */
    private void setSelectedTab(int index) {
        int childCount = tabContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tabView = tabContainer.getChildAt(i);
            boolean selected = i == index;
            View underBar = tabView.findViewById(jp.quatenex.linemanga.android.R.id.under_bar);
            if (underBar != null) {
            	underBar.setVisibility(selected ? VISIBLE : GONE);
            }
        }
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reposts the last centering so the strip scrolls to its target after reattaching;
        // detaching drops a pending run.
        if (scrollRunnable != null) {
            post(scrollRunnable);
        }
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrollRunnable != null) {
            this.removeCallbacks(scrollRunnable);
        }
    }

    class PageListener extends DataSetObserver
        implements LoopPeriodicViewPager.OnPageChangeListener, LoopPeriodicViewPager.OnAdapterChangeListener {
        PageListener() {}

        @Override
        public void onChanged() {
            // Any data change rebuilds all tabs, since the real count may differ.
            refreshAfterDataChange();
        }
        @Override
        public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels) {
            // Scroll events that arrive while the pager has no adapter are ignored.
            if (viewPager.getAdapter() == null) {
                return;
            }

            // Positions arrive as virtual pager positions and are mapped to a real index through
            // the adapter's getRealPosition.
            int index = 0;
            if (viewPager.getAdapter() instanceof LoopFragmentStatePagerAdapter) {
                index = ((LoopFragmentStatePagerAdapter) viewPager.getAdapter()).getRealPosition(position);
            } else {
                index = ((LoopFragmentPagerAdapter) viewPager.getAdapter()).getRealPosition(position);
            }
            updateIndicator(index, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            int index = 0;
            if (viewPager.getAdapter() instanceof LoopFragmentStatePagerAdapter) {
                index = ((LoopFragmentStatePagerAdapter) viewPager.getAdapter()).getRealPosition(position);
            } else {
                index = ((LoopFragmentPagerAdapter) viewPager.getAdapter()).getRealPosition(position);
            }
            // Selection moves only the under bar; colors and centering come from the scroll
            // events.
            setSelectedTab(index);
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored for the idle check in each tab's click listener.
            scrollState = state;
        }
        @Override
        public final void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            applyAdapterChange(oldAdapter, newAdapter);
        }
    }
}
