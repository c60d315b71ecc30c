/*
 * Abstract base for a horizontally paged row of items, with an optional header (title and a "show
 * all" button) and top and bottom dividers, all inflated from one shared layout. The constructor
 * looks up the child views and precomputes geometry for subclasses from the screen width and
 * dimension resources: side margin, page margin, column count, item width and start offset. Page
 * selections on the inner ViewPager are forwarded to a registered listener. Touch handling either
 * passes events through or swallows horizontal drags of more than one pixel. The nested adapter
 * base supplies item count, view identity and view removal to subclass adapters.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BaseItemPager<T> extends FrameLayout {

    public interface OnPageSelectedListener {
        public void onPageSelected(int position);
    }

    protected Context context;
    protected ViewPager pager;
    protected LoopStoreViewPager loopPager;
    protected View header;
    protected TextView title;
    protected View showAllView;
    protected TextView showAllText;
    protected ImageMaskedImageView showAllArrow;
    protected View topDivider;
    protected View topDividerLine;
    protected View bottomDivider;
    protected float sideMargin;
    protected float pagerMargin;
    protected float contentWidth;
    protected int columnCount;
    protected float itemWidth;
    protected float itemStartX;
    protected CustomItemContentsType contentsType;
    protected CustomItemViewClickListener itemViewClickListener;
    private OnPageSelectedListener pageSelectedListener;
    protected View.OnClickListener showAllClickListener;
    protected String additionalId;
    protected boolean touchPassThrough;

    public BaseItemPager(Context context) {
        super(context);
        this.context = context;
        DebugLog.trace();
        // Inflating attaches the layout to this view, so it must come before every findViewById
        // below.
        inflate(this.context, R.layout.common_banner_pager, this);

        pager = (ViewPager) this.findViewById(jp.quatenex.linemanga.android.R.id.pager);
        loopPager = (LoopStoreViewPager) this.findViewById(jp.quatenex.linemanga.android.R.id.loop_pager);
        // The pixel margin comes from the same dimension later kept as the float pagerMargin.
        pager.setPageMargin(this.context.getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin));
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The listener field is read at each callback, so a listener registered after construction
        // still receives selections.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (pageSelectedListener != null) {
                    pageSelectedListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        header = findViewById(jp.quatenex.linemanga.android.R.id.header);
        title = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.title);
        showAllView = findViewById(jp.quatenex.linemanga.android.R.id.show_all);
        showAllText = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.show_all_text);
        showAllArrow = (ImageMaskedImageView) findViewById(jp.quatenex.linemanga.android.R.id.show_all_arrow);
        showAllArrow.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.black_pure)));

        // The field is still null during construction, so the button has no click handler until
        // setOnShowAllClickListener installs one.
        showAllView.setOnClickListener(this.showAllClickListener);
        topDivider = findViewById(jp.quatenex.linemanga.android.R.id.top_divider);
        topDividerLine = findViewById(jp.quatenex.linemanga.android.R.id.top_divider_line);
        bottomDivider = findViewById(jp.quatenex.linemanga.android.R.id.bottom_divider);

        sideMargin = getResources().getDimension(R.dimen.common_side_margin);
        pagerMargin = getResources().getDimension(R.dimen.banner_view_pager_margin);
        // Screen width minus both side margins: a 1080 px screen with a 32 px margin gives 1016.
        contentWidth = Utils.getScreenWidth(this.context) - sideMargin * 2;
        // With side 32, page margin 16 and content 1016, this is 32 + 16 + (1016 − 80) / 6 = 204.
        itemStartX = sideMargin + pagerMargin + (contentWidth - 5 * pagerMargin) / 6;

        boolean isTablet = Utils.isTablet(this.context);
        columnCount = isTablet ? 5 : 3;
        // Column widths share the content width minus the gaps between columns: 3 columns over
        // 1016 with margin 16 gives (1016 − 32) / 3 = 328.
        itemWidth = (contentWidth - (columnCount - 1) * pagerMargin) / columnCount;

        // While this stays true, both touch methods defer straight to the superclass and
        // handleTouchSlop is never consulted.
        touchPassThrough = true;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.pageSelectedListener = listener;
    }

    public void setPagerPosition(int position) {
        if (pager != null) {
            pager.setCurrentItem(position);
        }
    }

    public void setTitle(String titleText) {
        // Setting a title re-shows a header that hideHeader may have hidden.
        header.setVisibility(View.VISIBLE);
        title.setText(titleText);
    }

    public final void hideHeader() {
        header.setVisibility(View.GONE);
    }

    public void setOnShowAllClickListener(View.OnClickListener listener) {
        showAllClickListener = listener;
        showAllView.setOnClickListener(showAllClickListener);
    }

    public void setShowAllText(String buttonText) {
        showAllText.setText(buttonText);
    }

    public void setShowAllVisibility(int visibility) {
        if (showAllView != null) {
            showAllView.setVisibility(visibility);
        }
    }

    public void setAdditionalId(String additionalId) {
        this.additionalId = additionalId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With pass-through off, a drag past the slop is consumed here and not passed to the
        // superclass.
        if (touchPassThrough || handleTouchSlop(event)) {
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true claims the rest of the gesture from child views, including the pager,
        // once a move exceeds the slop.
        if (touchPassThrough || handleTouchSlop(event)) {
            return super.onInterceptTouchEvent(event);
        } else {
            return true;
        }
    }

    private float touchDownX;
    /**
     * Records the X position on ACTION_DOWN and returns false only for a move more than 1 px from
     * it horizontally: a down at 100 and a move to 101.5 gives 1.5, which returns false. All other
     * actions return true.
     */
    private boolean handleTouchSlop(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float f = Math.abs(event.getX() - touchDownX);
                if (f > 1)
                    return false;
            } catch (Exception e) {
            }
        }
        return true;
    }

    public final void setBottomDividerVisible(boolean visible) {
        bottomDivider.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void setTopDividerVisible(boolean visible) {
        topDivider.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCustomItemContentsType(CustomItemContentsType contentsType) {
        this.contentsType = contentsType;
    }

    public void setCustomItemViewClickListener(CustomItemViewClickListener itemViewClickListener) {
        this.itemViewClickListener = itemViewClickListener;
    }

    protected abstract int getViewHeight();

    /**
     * Pages are identified by the view object itself, so a subclass's instantiateItem must add its
     * view to the container and return that same view for isViewFromObject and destroyItem to
     * match.
     */
    abstract class BaseItemPagerAdapter<T> extends PagerAdapter {
        protected Context context;
        protected LayoutInflater inflater;
        protected ArrayList<? extends T> items;

        public BaseItemPagerAdapter(Context context, ArrayList<? extends T> items) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getCount() {
            // The count is zero when CollectionUtils.isEmpty reports the list empty, so no pages
            // are created.
            return CollectionUtils.isEmpty(items) ? 0 : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
