/*
 * Draws a horizontal row of tabs for a looping pager, with a translucent circle or pill indicator
 * that slides under the tabs as pages scroll. setViewPager hooks one PageListener into the pager
 * as both page-change and adapter-change listener. When the adapter changes, that listener moves
 * to the new adapter as a data-set observer and the tabs are rebuilt through populateTabs. Scroll
 * callbacks are mapped from looped to real positions and passed to updateIndicator, which stores
 * the indicator centre, its alpha and the label colours; dispatchDraw then paints the indicator
 * beneath the child tabs. The text-view id must be set before tabs are built, because populateTabs
 * reads it.
 */
package jp.quatenex.linemanga.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PeriodicTopPagerTabStrip extends FrameLayout {
    /**
     * Centre of the indicator in this view's coordinates; while x or y is zero, dispatchDraw skips
     * the indicator.
     */
    private Point cursorCenter;
    private RectF indicatorRect;
    private Paint indicatorPaint;
    private int tabCount;
    /**
     * Left plus right padding of the first tab's text view; when non-zero, the indicator is drawn
     * as a pill widened by this amount instead of a circle.
     */
    private int tabHorizontalPadding;
    private View[] tabViews;
    private TextView[] tabTextViews;
    private int indicatorCircleColor;
    private int indicatorTextColor;
    private int indicatorActiveTextColor;
    private int indicatorTextViewResId;
    private LinearLayout tabContainer;
    LoopViewPager viewPager;
    /**
     * Held only so the next setViewPager call can unregister the observer from the adapter it was
     * registered on.
     */
    private WeakReference<PagerAdapter> adapterRef;
    /**
     * Last state reported by onPageScrollStateChanged; tab clicks are ignored unless it is 0.
     */
    int scrollState;
    /**
     * One object serves as the pager's page-change listener, its adapter-change listener and the
     * adapter's data-set observer.
     */
    private final PageListener pageListener = new PageListener(this, (byte) 0);

    public interface PagerTabStripAdapter {
        View createTabView(int i, ViewGroup viewGroup);
    }

    /**
     * Forwards pager and adapter events to the enclosing strip; onPageSelected does nothing
     * because the indicator follows onPageScrolled.
     */
    class PageListener extends DataSetObserver implements LoopViewPager.OnAdapterChangeListener, LoopViewPager.OnPageChangeListener {
        final PeriodicTopPagerTabStrip tabStrip;

        private PageListener(PeriodicTopPagerTabStrip periodicTopPagerTabStrip) {
            super();
            this.tabStrip = periodicTopPagerTabStrip;
        }

        @SuppressWarnings("unused")
		PageListener(PeriodicTopPagerTabStrip periodicTopPagerTabStrip, byte b) {
            this(periodicTopPagerTabStrip);
        }

        @Override
        public final void onAdapterChanged(PagerAdapter pagerAdapter, PagerAdapter pagerAdapter2) {
            this.tabStrip.onAdapterChanged(pagerAdapter, pagerAdapter2);
        }

        @Override
        public void onChanged() {
            this.tabStrip.populateTabs();
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        	// Looped positions run past the real page count, so they are converted by whichever of
        	// the two loop adapter types is installed before being used as tab indices.
        	if (this.tabStrip.viewPager.getAdapter() != null) {
        		int realPosition = 0;
        		if(this.tabStrip.viewPager.getAdapter() instanceof LoopFragmentStatePagerAdapter) {
        			realPosition = ((LoopFragmentStatePagerAdapter)this.tabStrip.viewPager.getAdapter()).toRealPosition(position);
        		}
        		else {
        			realPosition = ((LoopFragmentPagerAdapter)this.tabStrip.viewPager.getAdapter()).toRealPosition(position);
        		}
        		this.tabStrip.updateIndicator(realPosition, positionOffset);
        	}
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            this.tabStrip.scrollState = state;
        }
    }

    public PeriodicTopPagerTabStrip(Context context) {
        super(context);
        init();
    }

    public PeriodicTopPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public PeriodicTopPagerTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.tabContainer = new LinearLayout(getContext());
        // Orientation 0 is horizontal, and paint flag 1 is anti-aliasing, so the indicator edges
        // are smooth.
        this.tabContainer.setOrientation(0);
        addView(this.tabContainer);
        this.cursorCenter = new Point();
        this.indicatorRect = new RectF();
        this.indicatorPaint = new Paint(1);
    }

    private void updateIndicator(int position, float positionOffset) {
        // Positions outside the built tabs are ignored, including every call made while tabCount
        // is 0.
        if (position >= 0 && position < this.tabCount) {
            float leftRatio;
            float rightRatio;
            View leftView;
            invalidate();
            // Scrolling from the last tab wraps to the first, so the indicator fades out on the
            // last tab over the first half of the offset and fades back in on the first tab over
            // the second half. Example: offset 0.25 gives alpha 0.5*255 on the last tab, and
            // offset 0.75 gives alpha 0.5*255 on the first tab.
            if (position == this.tabCount - 1) {
                if (positionOffset >= 0.5f) {
                    leftView = this.tabViews[0];
                    leftRatio = 1.0f;
                    rightRatio = (positionOffset - 0.5f) * 2.0f;
                } else {
                    leftView = this.tabViews[this.tabCount - 1];
                    leftRatio = 1.0f;
                    rightRatio = (0.5f - positionOffset) * 2.0f;
                }
            } else {
                // For any other tab the indicator stays fully opaque and moves across the current
                // tab in proportion to the offset.
                View rightView = this.tabViews[position];
                leftRatio = 1.0f - positionOffset;
                rightRatio = 1.0f;
                leftView = rightView;
            }
            // leftRatio blends the tab's left and right edges, and half the width turns that edge
            // into a centre. Example: a tab at left 0 with width 100 and offset 0.25 gives
            // leftRatio 0.75, so 0.75*0 + 0.25*100 = 25, plus 50 = 75, plus the left padding.
            this.cursorCenter.x = getPaddingLeft() + ((int) ((leftRatio * ((float) leftView.getLeft())) + ((1.0f - leftRatio) * ((float) leftView.getRight())))) + (leftView.getWidth() / 2);
            // Vertical middle of the area inside the top and bottom padding.
            this.cursorCenter.y = ((getHeight() - getPaddingTop()) - getPaddingBottom()) / 2 + getPaddingTop();
            int alpha = (int) (255.0f * rightRatio);
            // Keeps the RGB of the configured colour and replaces only its alpha byte.
            this.indicatorPaint.setColor((indicatorCircleColor & 0xffffff) | (alpha << 24));
            // Every label is reset to the normal colour first, so only one label carries the
            // highlight blend.
            for (TextView tv: tabTextViews) {
            	tv.setTextColor(indicatorTextColor);
            }
            int color = 0;
            float ratio = 0f;
            // The current label fades from the active colour at offset 0 to the normal colour at
            // offset 0.5. Past 0.5, the next label fades toward the active colour, wrapping to tab
            // 0 after the last tab. Example: offset 0.25 gives ratio 0.5, so each channel is the
            // midpoint of the two colours.
            if(positionOffset <= 0.5f) {
            	ratio = (0.5f - positionOffset) * 2.0f;
            	color = Color.rgb((int)(Color.red(indicatorActiveTextColor) * ratio + Color.red(indicatorTextColor) * (1.0f - ratio)),
            			(int)(Color.green(indicatorActiveTextColor) * ratio + Color.green(indicatorTextColor) * (1.0f - ratio)),
            			(int)(Color.blue(indicatorActiveTextColor) * ratio + Color.blue(indicatorTextColor)* (1.0f -  ratio)));
            	tabTextViews[position].setTextColor(color);
            }
            else {
            	ratio = (positionOffset - 0.5f) * 2.0f;
             	color = Color.rgb((int)(Color.red(indicatorActiveTextColor) * ratio + Color.red(indicatorTextColor) * (1.0f - ratio)),
            			(int)(Color.green(indicatorActiveTextColor) * ratio + Color.green(indicatorTextColor) * (1.0f - ratio)),
            			(int)(Color.blue(indicatorActiveTextColor) * ratio + Color.blue(indicatorTextColor) * (1.0f - ratio)));
            	tabTextViews[(position + 1) % tabCount].setTextColor(color);
            }
        }
    }

    private void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter's
        // data changes rebuild the tabs.
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(this.pageListener);
            this.adapterRef = null;
        }
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(this.pageListener);
            this.adapterRef = new WeakReference<PagerAdapter>(newAdapter);
        }
        // Tabs are rebuilt only once a pager is attached, since populateTabs reads its adapter.
        if (this.viewPager != null) {
            populateTabs();
            requestLayout();
        }
    }

    final void populateTabs() {
        // The count is reset before the checks, so a missing pager or adapter leaves an empty row
        // and no indicator.
        this.tabContainer.removeAllViews();
        this.tabCount = 0;
        if (this.viewPager != null) {
            if (this.viewPager.getAdapter() != null) {
                if (this.viewPager.getAdapter() instanceof PagerTabStripAdapter) {
                	PagerTabStripAdapter tabAdapter = (PagerTabStripAdapter) this.viewPager.getAdapter();
                    // One tab per distinct page: the count comes from the real page count, not the
                    // looped one.
                    this.tabCount = ((LoopPagerAdapter)tabAdapter).getRealCount();
                    if (this.tabCount > 0) {
                        this.tabViews = new View[this.tabCount];
                        this.tabTextViews = new TextView[this.tabCount];
                        for (int i = 0; i < this.tabCount; i++) {
                        	final int position = i;
                            View tabView = tabAdapter.createTabView(i, this);
                            ViewGroup.LayoutParams layoutParams = tabView.getLayoutParams();
                            // Weight 1 in the horizontal container shares spare width evenly among
                            // tabs while keeping each tab's own size values.
                            tabView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height, 1.0f));
                            tabView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clicks during a scroll are dropped; otherwise the pager
                                    // moves to the nearest looped item that shows this tab's page.
                                    if (PeriodicTopPagerTabStrip.this.scrollState == 0) {
                                        PeriodicTopPagerTabStrip.this.viewPager.setNearestCurrentItem(position);
                                    }
                                }
                            });
                            this.tabViews[i] = tabView;
                            if(this.indicatorTextViewResId != 0)
                            	this.tabTextViews[i] = (TextView)tabView.findViewById(this.indicatorTextViewResId);
                            this.tabContainer.addView(tabView);
                        }
                        tabHorizontalPadding = tabTextViews[0].getPaddingLeft() + tabTextViews[0].getPaddingRight();
                    }
                } else {
                    throw new IllegalStateException("Adapter must implement " + PagerTabStripAdapter.class);
                }
            }
        }
        
        // Set the cursor position after a short delay.
        if(tabCount > 0) {
            // The indicator is placed at the real current item with offset 0. updateIndicator
            // reads tab edges, which new tab views only get once they have been laid out.
            postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				setCursorPosition(PeriodicTopPagerTabStrip.this.viewPager.getRealCurrentItem());
    				
    			}
    		}, 100);
        }
        
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.cursorCenter.x == 0 || this.cursorCenter.y == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // Half the content height, so the indicator spans the strip's inner height.
        int radius = (((getHeight() - getPaddingTop()) - getPaddingBottom()) / 2);
        if (this.tabHorizontalPadding == 0) {
            canvas.drawCircle((float) this.cursorCenter.x, (float) this.cursorCenter.y, (float) radius, this.indicatorPaint);
        } else {
            // The pill reaches half the label padding past the circle on each side, and its
            // radius-sized corners keep the ends round.
            this.indicatorRect.left = (float) ((this.cursorCenter.x - radius) - (this.tabHorizontalPadding / 2));
            this.indicatorRect.right = (float) ((this.cursorCenter.x + radius) + (this.tabHorizontalPadding / 2));
            this.indicatorRect.top = (float) (this.cursorCenter.y - radius);
            this.indicatorRect.bottom = (float) (this.cursorCenter.y + radius);
            canvas.drawRoundRect(this.indicatorRect, (float) radius, (float) radius, this.indicatorPaint);
        }
        // Children are drawn after the indicator, so the tab labels sit on top of it.
        super.dispatchDraw(canvas);
    }

    public int getIndicatorActiveTextColor() {
		return indicatorActiveTextColor;
	}

	public int getIndicatorCircleColor() {
        return this.indicatorCircleColor;
    }

    public int getIndicatorTextColor() {
		return indicatorTextColor;
	}

    public int getIndicatorTextViewResId() {
		return indicatorTextViewResId;
	}

	/**
	 * Moves the indicator to a tab with no scroll offset, giving that tab's label the full active
	 * colour.
	 */
	public void setCursorPosition(int position) {
        updateIndicator(position, 0);
    }

    public void setIndicatorActiveTextColor(int indicatorActiveTextColor) {
		this.indicatorActiveTextColor = indicatorActiveTextColor;
	}

	public void setIndicatorCircleColor(int indicatorColor) {
        this.indicatorCircleColor = indicatorColor;
    }

	public void setIndicatorTextColor(int indicatorTextColor) {
		this.indicatorTextColor = indicatorTextColor;
	}

	public void setIndicatorTextViewResId(int indicatorTextViewResId) {
		this.indicatorTextViewResId = indicatorTextViewResId;
	}

	public void setViewPager(LoopViewPager pager) {
        PagerAdapter pagerAdapter = pager.getAdapter();
        // The pager is stored before onAdapterChanged so that call can rebuild the tabs. The
        // adapter remembered from an earlier pager is passed as the old one so its observer is
        // removed.
        pager.setInternalPageChangeListener(this.pageListener);
        pager.setOnAdapterChangeListener(this.pageListener);
        this.viewPager = pager;
        onAdapterChanged(this.adapterRef != null ? (PagerAdapter) this.adapterRef.get() : null, pagerAdapter);
    }
}
