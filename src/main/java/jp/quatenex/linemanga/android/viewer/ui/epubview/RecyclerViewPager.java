/*
 * Extends RecyclerView, driven by a LinearLayoutManager, to show one item per page, horizontally
 * or vertically and optionally reversed. It also has a VERTICAL_FREE mode that skips page snapping
 * and lets the user pinch-zoom and pan the whole list. In the paged modes, dispatchTouchEvent
 * resets per-gesture state on ACTION_DOWN and handles zoomed children and edge over-scroll on
 * ACTION_MOVE, and onTouchEvent tracks how far the drag-start view travels. When scrolling goes
 * idle, onScrollStateChanged picks the target page and hands it to goToPage; the scroll* methods
 * turn pages directly, and OnPageChangedListener entries hear of changes either at once or from
 * posted runnables. In VERTICAL_FREE, a ScaleGestureDetector and a GestureDetector feed
 * scaleFactor and translateX, which applyScale and updateHeight turn into view scale, translation
 * and height, while children report their own dragging through the OnChildMovingListener
 * callbacks.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.linemanga.android.BaseLineMangaViewActivity.LayoutAdapter;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideMark;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideRelativeLayout;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;

public class RecyclerViewPager extends RecyclerView implements OnChildMovingListener {
	/**
	 * Null until the first addOnPageChangedListener call, and each notify path checks for null
	 * first. Entries may repeat or be null; null entries are skipped when notifying.
	 */
	public List<OnPageChangedListener> pageChangedListeners;
    /**
     * Values for touchMode, set in onTouchEvent: none after a pointer lifts, single after
     * ACTION_DOWN, multi after a second pointer goes down.
     */
    private static int TOUCH_NONE = 0;
    private static int TOUCH_SINGLE = 1;
    private static int TOUCH_MULTI = 2;
    /**
     * Child at the center of the scroll axis when a drag begins; its movement since then decides
     * the page at idle, and it is cleared when scrolling goes idle.
     */
    View dragStartView;
    /**
     * Layout position of dragStartView at drag start, or -1 when no center view was found; a page
     * change is reported only when the final page differs from it.
     */
    private int startPage;
    private Context context;
    /**
     * Set when a drag begins and cleared on every ACTION_DOWN, so an idle state with it still
     * false means the gesture never dragged.
     */
    boolean scrollStarted;
    /**
     * Fraction of the start view's width, or of this view's height in vertical layouts, that a
     * drag must cover to turn the page; 0.2 of 1080 px is 216 px.
     */
    private float swipeThreshold;
    private ZoomImageView.State zoomState;
    boolean dragging;
    /**
     * Multiplier for both fling velocities; at its initial 1.0 flings pass through unchanged.
     */
    private float velocityScale;
    /**
     * Distance in pixels the finger must move from downPoint, away from the content, before
     * checkOverScroll reports an over-scroll.
     */
    private int overScrollThreshold;
    private long dragStartTime;
    /**
     * Absolute distances of the current pointer from downPoint, updated on each move; divided by
     * the drag time they give the swipe speed in pixels per millisecond.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Last state passed to onScrollStateChanged; onScrolled compares it with 2, the settling
     * state.
     */
    private int scrollState;
    /**
     * True from drag start until scrolling goes idle; onScrolled applies its page-turn checks only
     * while it is set.
     */
    private boolean dragActive;
    /**
     * Left and top of dragStartView at drag start, the baselines for the distance travelled at
     * idle.
     */
    int startLeft;
    int startTop;
    /**
     * Furthest positions dragStartView reached during the drag, widened on each move in
     * onTouchEvent. They start at the opposite extreme of int so the first Math.max or Math.min
     * takes the real position, and they are reset to those sentinels at idle.
     */
    int maxLeft;
    int minLeft;
    int maxTop;
    int minTop;
    /**
     * Set while a child reports it is moving, and also on a second pointer or an edge hit; while
     * set, onInterceptTouchEvent returns false in the paged modes.
     */
    private boolean childMoving;
    /**
     * Set by onChildMoveProgress and cleared on each ACTION_DOWN. While it is false, a move with
     * childMoving set returns early; while it is true, a zoomed image can take over the drag.
     */
    private boolean childMoveEnded;
    /**
     * Set when onScrolled stops a settling scroll; while set, the vertical page decision at idle
     * leaves the page at the drag-start view's position.
     */
    private boolean forcePageTurn;
    private OnScrolledListener scrolledListener;
    /**
     * Pointer position from the previous event, used to tell the direction of each move into a
     * zoomed image.
     */
    private PointF lastPoint;
    /**
     * Whether the gesture began with the first item flush at its start edge, or the end guide mark
     * flush at its end edge; checkOverScroll reports only from such a gesture.
     */
    private boolean startEdge;
    private boolean endEdge;
    private int touchMode;
    /**
     * When set, onTouchEvent returns false without calling super, so RecyclerView does not scroll
     * for a move handed to a zoomed image.
     */
    private boolean consumedMove;
    /**
     * Latched once an over-scroll is reported, so each gesture reports at most once; cleared on
     * ACTION_DOWN.
     */
    private boolean overScrolled;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    float focusX;
    float focusY;
    private float translateY;
    private float baseTranslateY;
    /**
     * Raw screen position of the previous event, compared with the current raw position to get the
     * move direction for the zoom-edge check.
     */
    PointF lastRawPoint;
    /**
     * When set, move events are swallowed and the page decision at idle is skipped; each
     * ACTION_DOWN clears it.
     */
    private boolean scrollLocked;
    /**
     * Touch position minus the committed pan at ACTION_DOWN, so translateX = x - downOffsetX adds
     * the finger's movement to the pan.
     */
    private float downOffsetY;
    private float downOffsetX;
    /**
     * Horizontal pan of the zoomed view in VERTICAL_FREE. It is committed into baseTranslateX when
     * a pointer lifts, and applyScale clamps it to the scaled content.
     */
    float translateX;
    /**
     * True from the start of a pinch until 500 ms after it ends; while set, drag panning and fling
     * frames leave translateX alone.
     */
    boolean scaling;
    private ViewerType viewerType;
    private RecyclerViewPagerAdapter<?> pagerAdapter;
    private PointF downPoint;
    /**
     * Current position at the last ACTION_DOWN; goToPage calls ViewUtils.resetItemViewers only
     * when asked for a different page.
     */
    private int lastScrollPosition;
    private ValueAnimator flingAnimator;
    /**
     * Page last requested by goToPage, read by the idle handler's posted runnable when it reports
     * the change.
     */
    private int pendingPage;
    private OnOverScrollListener overScrollListener;
    private boolean movedEnough;
    /**
     * Pointer count of the last event in VERTICAL_FREE; the scale callbacks act only when it is
     * exactly 2.
     */
    private int pointerCount;
    /**
     * Set once a zoomed item's image is pushed against its edge in the current gesture, so that
     * alignment scroll runs at most once per gesture.
     */
    boolean edgeHit;
    ValueAnimator scaleAnimator;
    private long flingTime;
    float baseTranslateX;
    private GestureListener gestureListener;
    /**
     * Scale used by the previous applyScale call, so the next call scrolls only for the change.
     */
    private float lastScaleFactor;
    /**
     * Current zoom of the whole view in VERTICAL_FREE, kept between 1.0 and 2.0 by onScale.
     */
    float scaleFactor;
    
    /**
     * Sets the initial state for all constructors; the other two chain here, filling in a null
     * AttributeSet and a defStyle of 0 as needed.
     */
    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        swipeThreshold = 0.2F;
        velocityScale = 1.0F;
        pendingPage = -1;
        startPage = -1;
        maxLeft = Integer.MIN_VALUE;
        minLeft = Integer.MAX_VALUE;
        maxTop = Integer.MIN_VALUE;
        minTop = Integer.MAX_VALUE;
        childMoving = false;
        childMoveEnded = false;
        lastPoint = new PointF();
        downPoint = new PointF();
        consumedMove = false;
        overScrollThreshold = 50;
        startEdge = false;
        endEdge = false;
        lastRawPoint = new PointF();
        scrollLocked = false;
        downOffsetX = 0.0F;
        downOffsetY = 0.0F;
        translateX = 0.0F;
        translateY = 0.0F;
        baseTranslateX = 0.0F;
        baseTranslateY = 0.0F;
        gestureListener = new GestureListener();
        lastScaleFactor = 1.0F;
        scaleFactor = 1.0F;
        this.context = context;
    }

    public RecyclerViewPager(Context context)
    {
        this(context, ((AttributeSet) (null)));
        this.context = context;
    }

    public RecyclerViewPager(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * Reaches by reflection into the saved state's mLayoutState object before super restores it,
     * and moves the anchor to a whole item. A positive mAnchorOffset steps the position back by
     * one, otherwise it steps forward by one, and the offset becomes 0. For example, anchor 5 with
     * offset 120 restores at position 4 with offset 0. Any failure in these steps is printed, and
     * the state still goes to super.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        try {
            Field field = state.getClass().getDeclaredField("mLayoutState");
            field.setAccessible(true);
            Object obj = field.get(state);
            Field anchorOffset = obj.getClass().getDeclaredField("mAnchorOffset");
            Field anchorPos = obj.getClass().getDeclaredField("mAnchorPosition");
            anchorPos.setAccessible(true);
            anchorOffset.setAccessible(true);
            if(anchorOffset.getInt(obj) > 0) {
                anchorPos.set(obj, anchorPos.getInt(obj) - 1);
            } else {
                anchorPos.set(obj, anchorPos.getInt(obj) + 1);
            }
            anchorOffset.setInt(obj, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Wraps the caller's adapter in a RecyclerViewPagerAdapter and installs the wrapper, while
     * getAdapter hands back the caller's adapter.
     */
    @Override
    public void setAdapter(android.support.v7.widget.RecyclerView.Adapter adapter)
    {
        pagerAdapter = new RecyclerViewPagerAdapter(this, adapter);
        super.setAdapter(pagerAdapter);
        // When layout params exist, lays the view out at 1 px high first. A runnable posted for
        // the next turn of the message queue then lays it out again at the height from
        // Utils.getScreenHeight.
        if(getLayoutParams() != null) {
            getLayoutParams().height = 1;
            requestLayout();
            postDelayed(new Runnable() {
                public void run() {
                    getLayoutParams().height = Utils.getScreenHeight(context);
                    requestLayout();
                }
            }, 0L);
        }
    }

    /**
     * Returns the adapter given to setAdapter rather than the wrapper installed in RecyclerView,
     * or null before any setAdapter call.
     */
    @Override
    public android.support.v7.widget.RecyclerView.Adapter getAdapter()
    {
        if(pagerAdapter != null) {
            return pagerAdapter.wrappedAdapter;
        } else {
            return null;
        }
    }

    /**
     * Scrolls down within a tall item or on to the next one, acting only when the vertical center
     * view is an ItemViewer whose image is not zoomed. offset is how far the item runs past this
     * view's bottom. While offset is positive, the scroll is min(offset, height) and no page
     * change is reported, so an item bottom at 2500 in a 1000 px view moves 1000 px.
     */
    public final void scrollNextVertical()
    {
        // Read before scrolling, so listeners get the page left and the page entered.
        int pos = getCurrentPosition();
        View v = ViewUtils.findVerticalCenterView(this);

        if((v instanceof ItemViewer) && !((ItemViewer) v).getZoomImageView().isZoomed())
        {
            final ItemViewer viewer = (ItemViewer)v;
            int offset = viewer.getBottom() - getHeight();
            int pixels = Math.min(offset, getHeight());
            boolean scrolling = false;
            // The item already ends within the view: move on to the next item's top (a full
            // screen when the item fills it), or stay put on the last item.
            if(offset <= 0) {
                if(pos != getAdapter().getItemCount() - 1) {
                    pixels = viewer.getBottom();
                    scrolling = true;
                } else
                {
                    pixels = 0;
                    scrolling = false;
                }
            }
            smoothScrollBy(0, pixels);
            // Listeners hear (pos, pos + 1) only when the scroll went to the next item. Each
            // listener gets its own runnable after a fixed 200 ms, which is not tied to when the
            // smooth scroll ends.
            if(pageChangedListeners != null && scrolling)
            {
                Iterator<OnPageChangedListener> ite = pageChangedListeners.iterator();
                while (ite.hasNext()) {
                    final OnPageChangedListener listener = ite.next();
                    if (listener != null) {
                        postDelayed(new Runnable()
                        {
                            public void run() {
                                listener.onPageChanged(pos, pos + 1);
                            }
                        }, 200L);
                    }
                }
            }
        }
    }

    /**
     * Scrolls up within a tall item or back to the previous one, under the same ItemViewer and
     * not-zoomed condition as scrollNextVertical. offset is how far the item's top sits above this
     * view's top. Only with the top aligned (offset 0) does it go back a full height and report
     * (pos, pos - 1), and at position 0 it stays put. Otherwise it scrolls by -min(offset,
     * height), so a top at -1500 in a 1000 px view moves up 1000 px with no report.
     */
    public final void scrollPrevVertical()
    {
        final int pos = getCurrentPosition();
        View v = ViewUtils.findVerticalCenterView(this);

        if((v instanceof ItemViewer) && !((ItemViewer) v).getZoomImageView().isZoomed())
        {
            ItemViewer viewer = (ItemViewer)v;
            int offset = -viewer.getTop();
            final int pixels = Math.min(offset, getHeight());
            boolean moved = false;
            int snap = pixels;
            if(offset == 0)
            {
                if(pos == 0)
                {
                    snap = 0;
                    moved = false;
                } else
                {
                    snap = getHeight();
                    moved = true;
                }
            } else
            {
                snap = pixels;
                moved = false;
            }
            smoothScrollBy(0, -snap);
            if(pageChangedListeners != null && moved)
            {
	            Iterator<OnPageChangedListener> ite = pageChangedListeners.iterator();
	            while (ite.hasNext()) 
	            {
	            	final OnPageChangedListener listener = ite.next();
	                if(listener != null) {
                        postDelayed(new Runnable() {
                            public void run() {
                                listener.onPageChanged(pos, pos - 1);
                            }
                        }, 200L);
                    }
	            }
            }
        }
    }

    /**
     * Turns the page shown on the left: the next one when the layout runs right to left (reverse
     * layout), otherwise the previous one.
     */
    public final void scrollLeftPage()
    {
        if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
            scrollNextHorizontal();
        } else {
            scrollPrevHorizontal();
        }
    }

    /**
     * Turns the page shown on the right: the previous one when the layout runs right to left,
     * otherwise the next one.
     */
    public final void scrollRightPage()
    {
        if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
            scrollPrevHorizontal();
        } else {
            scrollNextHorizontal();
        }
    }

    /**
     * Turns to the next item by one view width, under the same ItemViewer and not-zoomed
     * condition. On the last position it scrolls 0 and reports nothing; otherwise each listener
     * gets (pos, pos + 1) 200 ms later.
     */
    public final void scrollNextHorizontal()
    {
        int pos = getCurrentPosition();
        View v = ViewUtils.findHorizontalCenterView(this);
        if((v instanceof ItemViewer) && !((ItemViewer) v).getZoomImageView().isZoomed())
        {
            // Holds the last index only for the comparison below, then is overwritten with the
            // scroll distance.
            int pixels = getAdapter().getItemCount() - 1;
            boolean scrolling = false;
            if(pos == pixels) {
            	pixels = 0;
                scrolling = false;
            } else {
            	pixels = getWidth();
                scrolling = true;
            }
            // In a reverse layout the next item lies to the left, so the distance is negated.
            if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                smoothScrollBy(-pixels, 0);
            } else {
                smoothScrollBy(pixels, 0);
            }
            if(pageChangedListeners != null && scrolling)
            {
            	Iterator<OnPageChangedListener> ite = pageChangedListeners.iterator();
	            while (ite.hasNext()) 
	            {
	            	final OnPageChangedListener listener = ite.next();
	                if(listener != null) {
                        postDelayed(new Runnable() {
                            public void run() {
                                listener.onPageChanged(pos, pos + 1);
                            }
                        }, 200L);
                    }
	            }
            }
        }
    }

    /**
     * Mirrors scrollNextHorizontal. At position 0 it stays; otherwise it moves one width toward
     * the previous item (rightward in a reverse layout) and reports (pos, pos - 1).
     */
    public final void scrollPrevHorizontal()
    {
        int pos = getCurrentPosition();
        View v = ViewUtils.findHorizontalCenterView(this);
        if((v instanceof ItemViewer) && !((ItemViewer) v).getZoomImageView().isZoomed())
        {
            int pixels;
            boolean scrolling = false;
            if(pos == 0) {
            	pixels = 0;
                scrolling = false;
            } else {
            	pixels = getWidth();
                scrolling = true;
            }
            if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                smoothScrollBy(pixels, 0);
            } else {
                smoothScrollBy(-pixels, 0);
            }
            if(pageChangedListeners != null && scrolling)
            {
            	Iterator<OnPageChangedListener> ite = pageChangedListeners.iterator();
	            while (ite.hasNext()) 
	            {
	            	final OnPageChangedListener listener = ite.next();
	                if(listener != null) {
                        postDelayed(new Runnable() {
                            public void run() {
                                listener.onPageChanged(pos, pos - 1);
                            }
                        }, 200L);
                    }
	            }
            }
        }
    }

    /**
     * Scales both velocities by velocityScale and casts the float products back to int before
     * RecyclerView runs the fling.
     */
    @Override
    public final boolean fling(int velocityX, int velocityY)
    {
        return super.fling((int)((float)velocityX * velocityScale), (int)((float)velocityY * velocityScale));
    }

    /**
     * Brings position into view and optionally aligns it. For the last position it only sets
     * stackFromEnd on the layout manager and returns. Otherwise it clears that flag and jumps with
     * scrollToPosition, and for any position but 0 it posts a check that runs after the jump.
     */
    public final void moveToPosition(final int position, final boolean alignBottom, final boolean alignTop)
    {
        if(position == getAdapter().getItemCount() - 1) {
            ((LinearLayoutManager)getLayoutManager()).setStackFromEnd(true);
            return;
        } else {
            ((LinearLayoutManager)getLayoutManager()).setStackFromEnd(false);
            super.scrollToPosition(position);
            if(position != 0) {
                post(new Runnable() {
                    public void run() {
                        View current;
                        int diff;
                        if(getLayoutManager().canScrollHorizontally()) {
                            current = ViewUtils.findHorizontalCenterView(RecyclerViewPager.this);
                        } else {
                            current = ViewUtils.findVerticalCenterView(RecyclerViewPager.this);
                        }
                        // Once the center position matches, the center view's top (alignTop wins)
                        // or bottom is lined up with this view's, and scrollBy(0, -diff) applies
                        // it; a getTop() of 0 with a center top of -300 gives diff 300 and a
                        // scroll of -300. If the position does not match yet, the method runs
                        // again, which jumps and posts another check.
                        if(getCurrentPosition() == position || position <= 0) {
                            diff = 0;
                            if(current != null) {
                                if(alignTop) {
                                    diff = getTop() - current.getTop();
                                } else if(alignBottom) {
                                	diff = getBottom() - current.getBottom();
                                }
                            }
                            scrollBy(0, -diff);
                        } else {
                            moveToPosition(position, alignBottom, alignTop);
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * Scrolls so the page settles on an item boundary, from a runnable posted with no delay. It
     * stores the page in pendingPage at once, reads the child count and the first child now, and
     * calls ViewUtils.resetItemViewers when the page differs from the position at the last touch
     * down. fixScrollSmooth is fixed to true and bottom and top to false, so the runnable always
     * takes the smooth paths and its first offset branch.
     */
    public final void goToPage(final int page)
    {
        pendingPage = page;
        final int visibleChildCount = ((LinearLayoutManager)getLayoutManager()).getChildCount();
        final boolean fixScrollSmooth = true;
        if(page != lastScrollPosition) {
            ViewUtils.resetItemViewers(this);
        }
        final View topView = getChildAt(0);

        final boolean bottom = false;
        final boolean top = false;
        postDelayed(new Runnable() {
            public void run() {
                int horizontal;
                int vertical;
                // With no children there is nothing to measure against, so it falls back to
                // smoothScrollToPosition.
                if(topView == null) {
                    if(fixScrollSmooth) {
                        smoothScrollToPosition(page);
                    } else {
                        scrollToPosition(page);
                    }
                } else {
                    if(!bottom && !top) {
                        // Compares the page index with the child count read before the post. When
                        // the page is larger, the first child is moved fully out past the start;
                        // in a normal layout with this view's left at 0 and the first child's
                        // right at 780, horizontal is -780 and the scroll is 780 px forward.
                        if(page > visibleChildCount) {
                            if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                                vertical = getBottom() - topView.getBottom();
                                horizontal = getRight() * (page - visibleChildCount) - topView.getLeft();
                            } else {
                                vertical = getTop() - topView.getBottom();
                                horizontal = getLeft() - topView.getRight();
                            }
                        } else {

                            // Otherwise the first child is brought back to fill the view. In a
                            // normal layout with this view's right at 1080 and the first child's
                            // right at 780, horizontal is 300 and the scroll is 300 px back.
                            if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                                vertical = getTop() - topView.getBottom();
                                horizontal = getLeft() - topView.getLeft();
                            } else {
                                vertical = getBottom() - topView.getBottom();
                                horizontal = getRight() - topView.getRight();
                            }
                        }
                    } else {
                        horizontal = 0;
                        if(bottom) {
                            vertical = getBottom() - topView.getBottom();
                        } else {
                            if(top) {
                                vertical = getTop() - topView.getBottom();
                            } else {
                                vertical = 0;
                            }
                        }
                    }
                    // The offsets measure how far the child must move, so they are negated to
                    // become a scroll distance. In a horizontal layout where both offsets are
                    // already 0, scrollNextHorizontal moves on one page instead.
                    if(fixScrollSmooth) {
                        if(horizontal == 0 && vertical == 0 && getLayoutManager().canScrollHorizontally()) {
                            scrollNextHorizontal();
                        } else {
                            smoothScrollBy(-horizontal, -vertical);
                        }
                    } else {
                        scrollBy(-horizontal, -vertical);
                    }
                }
            }
        }, 0L);
    }

    /**
     * Position of the child nearest the center along the axis the layout manager scrolls, or 0
     * while no layout manager is set.
     */
    public int getCurrentPosition()
    {
        if(getLayoutManager() == null) {
            return 0;
        }
        if(getLayoutManager().canScrollHorizontally()) {
            return ViewUtils.getHorizontalCenterPosition(this);
        } else {
            return ViewUtils.getVerticalCenterPosition(this);
        }
    }

    /**
     * Creates the list on first use and appends, so the same listener added twice is called twice.
     */
    public final void addOnPageChangedListener(OnPageChangedListener listener)
    {
        if(pageChangedListeners == null) {
            pageChangedListeners = new ArrayList();
        }
        pageChangedListeners.add(listener);
    }

    /**
     * The listener is called on each move more than 50 px from the down point, with whether any
     * attached child is an end guide mark.
     */
    public void setOnScrolledListener(OnScrolledListener listener)
    {
        scrolledListener = listener;
    }

    /**
     * In the paged modes, while a drag is still active and the scroll is settling (state 2), tests
     * the first child against this view's bounds. When the test passes it sets dragging. With more
     * than one child it also stops the scroll, sets forcePageTurn and passes zero offsets to
     * super. super.onScrolled is called only from this branch.
     */
    @Override
    public final void onScrolled(int offsetX, int offsetY)
    {
		final int pos = getCurrentPosition();
        final View child = getChildAt(0);
        if(child != null && scrollState == 2 && dragActive && viewerType != ViewerType.VERTICAL_FREE)
        {
            if(getLayoutManager().canScrollVertically()) {
            	// Passes when the first child's bottom is above this view's bottom and
            	// ViewUtils.isVerticallyCentered holds for it, or when its bottom is below this
            	// view's top and that check fails.
            	if( ((child.getBottom() < getBottom() && ViewUtils.isVerticallyCentered(this, child))
            			|| (child.getBottom() > getTop() && !ViewUtils.isVerticallyCentered(this, child))) ) {
                    dragging = true;
                    if(ViewUtils.hasMultipleChildren(this)) {
                    	forcePageTurn = true;
                        stopScroll();
                        offsetX = 0;
                        offsetY = 0;
                    }
                }
            }else if(getLayoutManager().canScrollHorizontally()) {
            	// Same test along the horizontal axis, using right edges and
            	// ViewUtils.isHorizontallyCentered.
            	if( ( (child.getRight() < getRight() && ViewUtils.isHorizontallyCentered(this, child))
            			|| (child.getRight() > getLeft() && !ViewUtils.isHorizontallyCentered(this, child)) ) ) {
            		dragging = true;
                    if(ViewUtils.hasMultipleChildren(this)) {
                    	forcePageTurn = true;
                        stopScroll();
                        offsetX = 0;
                        offsetY = 0;
                    }
                }
            }
            super.onScrolled(offsetX, offsetY);
        }
        if(viewerType == ViewerType.VERTICAL_FREE ) {
        	View center = null;
        	if(getLayoutManager().canScrollHorizontally()) {
            	center = ViewUtils.findHorizontalCenterView(this);
            }else{
            	center = ViewUtils.findVerticalCenterView(this);
            }
            if(pageChangedListeners != null && (((pos == getAdapter().getItemCount()-1) && (center !=null && center.getTop() <= getTop())) 
            		||( pos != getAdapter().getItemCount() -1) ) ) {
            	// In VERTICAL_FREE every scroll reports (pos, pos). On the last item this waits
            	// until the center view's top reaches this view's top. Nothing is reported before
            	// the first addOnPageChangedListener call.
            	Iterator<OnPageChangedListener> ite = pageChangedListeners.iterator();
	            while (ite.hasNext()) 
	            {
	            	final OnPageChangedListener listener = ite.next();
	                if(listener != null)
	                    listener.onPageChanged(pos, pos);
	            }
            }
        }
    }


    /**
     * Runs the page logic. Dragging records the start view, its position and the start time.
     * Settling stops the scroll when more than one child is shown, leaving the page choice to the
     * idle step. Idle in a paged mode picks the final page from the drag and resets the drag
     * state, while in VERTICAL_FREE it only resets that state.
     */
    @Override
    public final void onScrollStateChanged(int scrollState)
    {
        super.onScrollStateChanged(scrollState);
        this.scrollState = scrollState;
        if(scrollState == SCROLL_STATE_DRAGGING)
        {
        	// Lets the idle step tell a drag from a touch that never dragged.
        	scrollStarted = true;
            dragging = true;
            dragActive = true;
            if(getLayoutManager().canScrollHorizontally()) {
                dragStartView = ViewUtils.findHorizontalCenterView(this);
            } else {
            	dragStartView = ViewUtils.findVerticalCenterView(this);
            }
            if(dragStartView != null)
            {
                // Layout position here, while the idle step later reads the adapter position of
                // the same view.
                startPage = getChildLayoutPosition(dragStartView);
                startLeft = dragStartView.getLeft();
                startTop = dragStartView.getTop();
            } else
            {
                startPage = -1;
            }
            dragStartTime = System.currentTimeMillis();
        } else
        if(scrollState == SCROLL_STATE_SETTLING)
        {
            // stopScroll sends the state to idle, where the page is chosen.
            dragging = false;
            if(ViewUtils.hasMultipleChildren(this)) {
                stopScroll();
            }
        } else
        if(scrollState == SCROLL_STATE_IDLE && viewerType != ViewerType.VERTICAL_FREE) {
        	
        	if(!scrollStarted){
        		//単に中央でタップしただけ
        		View center = null;
                if(getLayoutManager().canScrollHorizontally()) {
                	center = ViewUtils.findHorizontalCenterView(this);
                } else {
                	center = ViewUtils.findVerticalCenterView(this);
                }
                // When that center view is an end guide mark, the scroll is stopped and the
                // current position is scrolled to again 10 ms later. Returning here skips the
                // reset at the end of this branch.
                if( (center instanceof EndGuideMark)){
                	stopScroll();
                	postDelayed(new Runnable() {
                        public void run() {
                        	scrollToPosition(getCurrentPosition());
                        }        
                    }, 10L);           
                }
        		return;
        	}
        	
            if(dragStartView != null)
            {
                // Starts from the start view's adapter position and moves it by at most one page.
                int movedPosition = getChildAdapterPosition(dragStartView);
                long swipeTime = System.currentTimeMillis() - dragStartTime;
                // A zero duration is raised to 1 ms so the speed division never divides by zero.
                if(swipeTime == 0L) swipeTime = 1L;
                if(getLayoutManager().canScrollHorizontally())
                {
                    // diffX is signed and positive when the start view moved right, but velocity
                    // comes from the absolute deltaX and is never negative. A turn needs the move
                    // to pass swipeThreshold of the view's width, or a speed above 1 px/ms (600 px
                    // in 400 ms is 1.5), with the view at its furthest point in that direction.
                    // Moving right goes to the previous item in a normal layout and to the next in
                    // a reverse one. Because -velocity < -1.0F matches velocity > 1.0F, a fast
                    // swipe that fails the maxLeft test can still turn the other way when the view
                    // sits at minLeft.
                    int diffX = dragStartView.getLeft() - startLeft;
                    float velocity = deltaX / (float)swipeTime;
                    if(((float)diffX > (float)dragStartView.getWidth() * swipeThreshold || velocity > 1.0F)
                            && dragStartView.getLeft() >= maxLeft)
                    {
                        if(!((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                            movedPosition--;
                        } else {
                            movedPosition++;
                        }
                    } else
                    if(((float)diffX < (float)(-dragStartView.getWidth()) * swipeThreshold || -velocity < -1.0F)
                            && dragStartView.getLeft() <= minLeft)
                    {
                        if(!((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                            movedPosition++;
                        } else {
                            movedPosition--;
                        }
                    }
                } else
                {
                    // Same rule vertically, except the threshold is a fraction of this view's
                    // height rather than the child's, and no turn is taken while forcePageTurn is
                    // set.
                    int diffY = dragStartView.getTop() - startTop;  
                    float velocity = deltaY / (float)swipeTime;
					if(((float)diffY > (float)getHeight() * swipeThreshold
                            || velocity > 1.0F )
                            && dragStartView.getTop() >= maxTop && !forcePageTurn) {
                        if(!((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                            movedPosition--;
                        } else {
                            movedPosition++;
                        }
                    } else
                    if(((float)diffY < (float)(-getHeight()) * swipeThreshold
                            || -velocity < -1.0F)
                            && dragStartView.getTop() <= minTop && !forcePageTurn)
                    {
                        if(!((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                            movedPosition++;
                        } else {
                            movedPosition--;
                        }
                    }
                }
                // Copied into a final local so the posted runnable can use it.
                final int fixPosition = movedPosition;
                // With a single child, or while scroll is locked, no page is set and no change is
                // reported.
                if(ViewUtils.hasMultipleChildren(this) && !scrollLocked) {
                	
                    post(new Runnable() {
                        public void run() {
                            // Clamped to the adapter's range, so a swipe back from position 0
                            // stays at 0 and a swipe forward from the last item stays on it.
                            int position = fixPosition;
                            if(position < 0)
                            {
                                position = 0;
                            } else
                            if(position >= getAdapter().getItemCount())
                            {
                                position = getAdapter().getItemCount() - 1;
                            }
                            goToPage(position);
                            
                            // goToPage has just stored the clamped position in pendingPage, so
                            // listeners receive (startPage, clamped position) whenever those
                            // differ, including when startPage is -1.
                            if(pendingPage != startPage && pageChangedListeners != null)
                            {
                            	Iterator<OnPageChangedListener> ite = pageChangedListeners.iterator();
        			            while (ite.hasNext() ) 
        			            {
        			            	final OnPageChangedListener listener = ite.next();
        			                if(listener != null) {
                                        listener.onPageChanged(startPage, pendingPage);
                                    }
        			            }
                            }
                        }
                    });
                }
            }
            // Sentinels are restored so the next drag's extremes start fresh.
            maxLeft = Integer.MIN_VALUE;
            minLeft = Integer.MAX_VALUE;
            maxTop = Integer.MIN_VALUE;
            minTop = Integer.MAX_VALUE;
            dragStartView = null;
            dragActive = false;
            forcePageTurn = false;
        }else if(scrollState == SCROLL_STATE_IDLE && viewerType == ViewerType.VERTICAL_FREE) {
        	maxLeft = Integer.MIN_VALUE;
            minLeft = Integer.MAX_VALUE;
            maxTop = Integer.MIN_VALUE;
            minTop = Integer.MAX_VALUE;
            dragStartView = null;
            dragActive = false;
            forcePageTurn = false;
        }
    }

    /**
     * In VERTICAL_FREE, RecyclerView decides as usual. Otherwise interception is refused while a
     * child reports it is moving. It is also refused while the only child is an ItemViewer whose
     * image is at none of its four edges or has disallowParentIntercept set, since the && terms
     * bind before the ||.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(viewerType == ViewerType.VERTICAL_FREE) {
    		return super.onInterceptTouchEvent(ev);
    	}
        boolean zoomingLine = true;
        if(getChildCount() != 1 || !(ViewUtils.findVerticalCenterView(RecyclerViewPager.this) instanceof ItemViewer))
        {
            zoomingLine = false;
        } else
        {
            ZoomImageView zoomImageView = ((ItemViewer)ViewUtils.findVerticalCenterView(this)).getZoomImageView();
            if(!zoomImageView.isAtLeftEdge() && !zoomImageView.isAtRightEdge() && !zoomImageView.isAtTopEdge() && !zoomImageView.isAtBottomEdge() || zoomImageView.disallowParentIntercept) {
                zoomingLine = true;
            } else {
            	zoomingLine = false;
            }
        }
        if(childMoving || zoomingLine) {
        	return false;
        }	
        else {
        	return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Child callbacks: started sets childMoving and ended clears it, while progress sets
     * childMoveEnded instead.
     */
    @Override
    public final void onChildMoveStarted()
    {
        childMoving = true;
    }

    @Override
    public final void onChildMoveEnded()
    {
        childMoving = false;
    }

    /**
     * A set childMoveEnded lets moves through in dispatchTouchEvent even while childMoving is set;
     * ACTION_DOWN clears it again.
     */
    @Override
    public final void onChildMoveProgress()
    {
        childMoveEnded = true;
    }

    /**
     * The lock lasts only until the next ACTION_DOWN, which clears the flag.
     */
    public void setScrollLocked(boolean locked) {
        scrollLocked = locked;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(scrollLocked && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        super.dispatchTouchEvent(ev);
        if (viewerType == ViewerType.VERTICAL_FREE) {
        	
            // The detectors are created on first use and only in VERTICAL_FREE, the only mode that
            // feeds them below.
            if(scaleDetector == null)
                scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            if(gestureDetector == null) {
                gestureDetector = new GestureDetector(context, gestureListener);
            }
        }
        
        switch(ev.getAction() & MotionEvent.ACTION_MASK) 
        {
	        // On any pointer lift, the current pan becomes the base for the next drag.
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_POINTER_UP:{
	        	zoomState = ZoomImageView.State.NONE;
	        	movedEnough = false;
	        	baseTranslateX = translateX;
	            baseTranslateY = translateY;
	        	
	        }break;
	        case MotionEvent.ACTION_DOWN:{
		        View child;
		        // Per-gesture state is reset on each first touch.
		        scrollStarted = false;
		        scrollLocked = false;
		        if(viewerType == ViewerType.VERTICAL_FREE) {
		        	stopScroll();
		        }
		        // startEdge is set when position 0 is an ItemViewer flush at the start side with
		        // its image at that edge (the right side in a reverse horizontal layout). endEdge
		        // is set when the last position is an end guide mark flush at the end side.
		        startEdge = false;
                endEdge = false;
                lastRawPoint.set(ev.getRawX(), ev.getRawY());
                edgeHit = false;
                if(getLayoutManager().canScrollHorizontally()) {
                	child = ViewUtils.findHorizontalCenterView(this);
                    if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                        if(child instanceof ItemViewer &&
                        		((ItemViewer)child).getZoomImageView().isAtRightEdge() &&
                                getCurrentPosition() == 0 && child.getRight() == getRight()) {
                            startEdge = true;
                        }
                        if((child instanceof EndGuideMark) && getCurrentPosition() == getAdapter().getItemCount() - 1 && child.getLeft() == 0) {
                            endEdge = true;
                        }
                    }else{
                        if(child instanceof ItemViewer &&
                        		((ItemViewer)child).getZoomImageView().isAtLeftEdge() &&
                                getCurrentPosition() == 0 && child.getLeft() == 0) {
                            startEdge = true;
                        }
                        if((child instanceof EndGuideMark) && getCurrentPosition() == getAdapter().getItemCount() - 1 && child.getRight() == getRight()) {
                            endEdge = true;
                        }
                    }
                } 
                else {
                    // Vertical layouts test the first and last attached children instead of the
                    // center view.
                    View first = ViewUtils.getFirstChild(this);
                    View last = ViewUtils.getLastChild(this);
                    if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
                        if(first instanceof ItemViewer && ((ItemViewer)first).getZoomImageView().isAtTopEdge() && ViewUtils.getFirstChildPosition(this) == 0 && first.getBottom() == getBottom()) {
                            startEdge = true;
                        }
                        if((last instanceof EndGuideMark) && ViewUtils.getLastChildPosition(this) == getAdapter().getItemCount() - 1 && last.getTop() == 0) {
                            endEdge = true;
                        }
                    } else {
                        if(first instanceof ItemViewer && ((ItemViewer)first).getZoomImageView().isAtTopEdge() && ViewUtils.getFirstChildPosition(this) == 0 && first.getTop() == 0) {
                            startEdge = true;
                        }
                        if((last instanceof EndGuideMark) && ViewUtils.getLastChildPosition(this) == getAdapter().getItemCount() - 1 && last.getBottom() == getBottom()) {
                            endEdge = true;
                        }
                    }
                }
                lastScrollPosition = getCurrentPosition();
                consumedMove = false;
                childMoveEnded = false;
                downPoint.x = ev.getX();
                downPoint.y = ev.getY();
                overScrolled = false;
                // With a committed pan of 40 and a touch at x 500, downOffsetX is 460, so a finger
                // at 560 gives translateX 100.
                downOffsetX = ev.getX() - baseTranslateX;
                downOffsetY = ev.getY() - baseTranslateY;
	        }break;
	        case MotionEvent.ACTION_POINTER_DOWN:{
	        	// A second pointer switches to ZOOM and keeps the pager from moving.
	        	zoomState = ZoomImageView.State.ZOOM;
                childMoving = true;
	        }break;
	        case MotionEvent.ACTION_MOVE:{
	        	
	        	// A child that has started moving and has not reported progress keeps the move;
	        	// returning here also skips the lastPoint update.
	        	if (childMoving && !childMoveEnded && viewerType != ViewerType.VERTICAL_FREE) {
	        			return false;
                }
                if(zoomState != ZoomImageView.State.ZOOM) {
                	zoomState = ZoomImageView.State.DRAG;
                }

                // In a paged mode, a move with two pointers down only records its position and
                // returns false.
                if(zoomState == ZoomImageView.State.ZOOM) {
                    if(viewerType != ViewerType.VERTICAL_FREE) {
                    	lastPoint.x = ev.getX();
                        lastPoint.y = ev.getY();
                    	return false;
                    }
                }
                // Distances from the down point on each axis, which also serve as the numerators
                // of the swipe speed at idle.
                deltaX = Math.abs(downPoint.x - ev.getX());
                deltaY = Math.abs(downPoint.y - ev.getY());
                float delta = Math.max(deltaX, deltaY);
                // Fires on every qualifying move, not once per gesture.
                if(scrolledListener != null && delta > 50.0F)
                {
                	boolean atBottom = false;
                	for(int i = 0; i < getChildCount(); i++) {
                		if(getChildAt(i) instanceof EndGuideMark)
                		{
                			atBottom = true;
                			break;
                		}
                	}
                	scrolledListener.onScrolled(atBottom);
                }
                // Checked until it fires once per gesture. If the zoomed item's image is already
                // at an edge and the finger moves toward that side, the item is scrolled by its
                // own left or top offset; a left of -120 gives scrollBy(-120, 0) and leaves the
                // item at 0. After an edge hit, childMoving is set on each later move of the
                // gesture.
                if(!edgeHit) {
                    boolean isDirectionDown = false;
                    boolean isDirectionRight = false;
                    if(ev.getRawY() > lastRawPoint.y) {
                    	isDirectionDown = true;
                    } else {
                    	isDirectionDown = false;
                    }
                    if(ev.getRawX() > lastRawPoint.x) {
                    	isDirectionRight = true;
                    } else {
                    	isDirectionRight = false;
                    }
                    View centerView = ViewUtils.findZoomedItemView(this);
                    if(centerView != null) {
                        ZoomImageView imageView = ((ItemViewer)centerView).getZoomImageView();
                        if(getLayoutManager().canScrollHorizontally()) {
                            if(imageView.isZoomed() && imageView.isAtRightEdge() && isDirectionRight && centerView.getRight() >= centerView.getWidth() ||
                                    imageView.isZoomed() && imageView.isAtLeftEdge() && !isDirectionRight && centerView.getLeft() <= 0) {
                                scrollBy(centerView.getLeft(), 0);
                                edgeHit = true;
                            }
                        } else if(imageView.isZoomed() && imageView.isAtBottomEdge() && isDirectionDown && centerView.getBottom() >= centerView.getHeight() ||
                                imageView.isZoomed() && imageView.isAtTopEdge() && !isDirectionDown && centerView.getTop() <= 0) {
                            scrollBy(0, centerView.getTop());
                            edgeHit = true;
                        }
                    }
                }
                if(edgeHit)
                {
                    childMoving = true;
                }
                lastRawPoint.set(ev.getRawX(), ev.getRawY());
                // In a paged drag, the over-scroll check runs until it fires once. When the center
                // ItemViewer's image is zoomed, a child has reported progress, and the item's top
                // or left is at or before this view's start while the finger moves toward the
                // start and the image is not at its far edge (or the mirror case at the end), the
                // move goes to the image. The pager scrolls back to that item, forwards the event
                // in DRAG state, marks the move consumed and returns false.
                if(zoomState == ZoomImageView.State.DRAG && viewerType != ViewerType.VERTICAL_FREE) {
                	View center;
                    if(getLayoutManager().canScrollHorizontally()) {
                    	center = ViewUtils.findHorizontalCenterView(this);
                    } else {
                    	center = ViewUtils.findVerticalCenterView(this);
                    }
                    if(!overScrolled) {
                        checkOverScroll(ev, center, startEdge, endEdge);
                    }
                    if(center instanceof ItemViewer) {
                    	ItemViewer viewer = (ItemViewer)center;
                        ZoomImageView imageView = viewer.getZoomImageView();
                        if(getLayoutManager().canScrollVertically()){
                        	if((imageView.isZoomed() && 
                        			((viewer.getTop() <= 0 && ev.getY() - lastPoint.y < 0.0F && !imageView.isAtBottomEdge()) || (viewer.getBottom() >= getHeight() && ev.getY() - lastPoint.y > 0.0F && !imageView.isAtTopEdge())) 
                        			&& childMoveEnded)) 
                        	{
                        		// Only the smoothScrollToPosition call depends on this test; the
                        		// lines after it always run in this branch.
                        		if(viewer.getTop() != 0 && viewer.getBottom() != getHeight())
		                    	smoothScrollToPosition(ViewUtils.getVerticalCenterPosition(this));
		                        childMoving = true;
		                        onInterceptTouchEvent(ev);
		                        imageView.setState(ZoomImageView.State.DRAG);
		                        imageView.onTouchEvent(ev);
		                        lastPoint.x = ev.getX();
		                        lastPoint.y = ev.getY();
		                        consumedMove = true;
		                        return false;
                        	}
                        }else{
                        	if((imageView.isZoomed() && ((viewer.getLeft() <= 0 && ev.getX() - lastPoint.x < 0.0F && !imageView.isAtRightEdge()) 
                        			|| (viewer.getRight() >= getWidth() && ev.getX() - lastPoint.x > 0.0F && !imageView.isAtLeftEdge())) && childMoveEnded))
                        	{
                        		if(viewer.getLeft() != 0 && viewer.getRight() != getWidth())
                                    smoothScrollToPosition(ViewUtils.getHorizontalCenterPosition(this));
                        		childMoving = true;
                                onInterceptTouchEvent(ev);
                                imageView.setState(ZoomImageView.State.DRAG);
                                imageView.onTouchEvent(ev);
                                lastPoint.x = ev.getX();
                                lastPoint.y = ev.getY();
                                consumedMove = true;
                                return false;
                        	}
                        }
                    }
                }
                // In VERTICAL_FREE a pinch stops list scrolling, and a drag runs the over-scroll
                // check and pans. movedEnough is set once the finger is more than 10 px from where
                // it went down, since downOffset plus base pan is the down point. A move from
                // (500, 300) to (506, 308) is exactly 10 px and does not count.
                if(viewerType == ViewerType.VERTICAL_FREE) {
                	if(zoomState == ZoomImageView.State.ZOOM) {
                        stopScroll();
                    } else if(zoomState == ZoomImageView.State.DRAG) {
                    	if(!overScrolled) {
                            checkOverScroll(ev, ViewUtils.findVerticalCenterView(this), startEdge, endEdge);
                        }
                    }
                	if (Math.sqrt(Math.pow(ev.getX() - (downOffsetX + baseTranslateX), 2) + Math.pow(ev.getY() - (downOffsetY + baseTranslateY), 2)) > 10) {
		                movedEnough = true;
		            }
                	if(zoomState == ZoomImageView.State.DRAG) {
                        translateX = ev.getX() - downOffsetX;
                        translateY = ev.getY() - downOffsetY;
                    }
                }
        	}break;
        }
        
        // Kept for the next event's direction checks.
        lastPoint.x = ev.getX();
        lastPoint.y = ev.getY();
        // pointerCount is stored before the detectors run, so the scale callbacks see this event's
        // count. A drag pan is applied only while zoomed, past the 10 px slop and outside a pinch.
        if(viewerType == ViewerType.VERTICAL_FREE) {
        	pointerCount = ev.getPointerCount();
        	scaleDetector.onTouchEvent(ev);
	        gestureDetector.onTouchEvent(ev);
	        if (zoomState == ZoomImageView.State.DRAG && scaleFactor != 1.0f && movedEnough && !scaling) {
	        	applyScale();
	        }
        }
    	return true;
    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {
        overScrollListener = listener;
    }

    /**
     * Reports an over-scroll at most once per gesture, and only when a listener is set, the
     * gesture began at the matching edge, and the finger has moved more than overScrollThreshold
     * from downPoint away from the content. In a normal horizontal layout, position 0 flush left
     * with its image at the left edge, plus a move from x 100 to 160 (60 > 50), fires
     * onOverScrollStart. The end guide flush right with a leftward move of more than 50 fires
     * onOverScrollEnd, and reverse layouts flip the sides and directions.
     */
    private void checkOverScroll(MotionEvent ev, View center, boolean startEdge, boolean endEdge) {
        if(overScrollListener == null) {
            return;
        }
        if(getLayoutManager().canScrollHorizontally()) {
        	if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
        		if(center instanceof ItemViewer && ((ItemViewer)center).getZoomImageView().isAtRightEdge() && getCurrentPosition() == 0 &&
        				ev.getX() - downPoint.x < (float)(-overScrollThreshold) && center.getRight() == getRight() && startEdge) {
        			overScrollListener.onOverScrollStart();
        			overScrolled = true;
        		}
        		if((center instanceof EndGuideMark) && getCurrentPosition() == getAdapter().getItemCount() - 1 &&
        				ev.getX() - downPoint.x > (float)overScrollThreshold && center.getLeft() == 0 && endEdge) {
        			overScrollListener.onOverScrollEnd();
        			overScrolled = true;
        		}
        	}else {
        		if(center instanceof ItemViewer && ((ItemViewer)center).getZoomImageView().isAtLeftEdge() && getCurrentPosition() == 0 &&
                		ev.getX() - downPoint.x > (float)overScrollThreshold && center.getLeft() == 0 && startEdge) {
                	overScrollListener.onOverScrollStart();
                    overScrolled = true;
                }
                if((center instanceof EndGuideMark) && getCurrentPosition() == getAdapter().getItemCount() - 1 &&
                		ev.getX() - downPoint.x < (float)(-overScrollThreshold) && center.getRight() == getRight() && endEdge) {
                	overScrollListener.onOverScrollEnd();
                    overScrolled = true;
                }
        	}
        }else {
        	// Vertical layouts use the first and last attached children and the y distance, with
        	// the same threshold.
        	View first = ViewUtils.getFirstChild(this);
            View last = ViewUtils.getLastChild(this);
            if(((LinearLayoutManager)getLayoutManager()).getReverseLayout()) {
            	if(first instanceof ItemViewer && ((ItemViewer)first).getZoomImageView().isAtBottomEdge() && ViewUtils.getFirstChildPosition(this) == 0 && first.getBottom() == getBottom() &&
                		ev.getY() - downPoint.y < (float)(-overScrollThreshold) && startEdge) {
                    overScrollListener.onOverScrollStart();
                    overScrolled = true;
                }
                if((last instanceof EndGuideMark) && ViewUtils.getLastChildPosition(this) == getAdapter().getItemCount() - 1 &&
                		ev.getY() - downPoint.y > (float)overScrollThreshold && last.getTop() == 0 && endEdge) {
                    overScrollListener.onOverScrollEnd();
                    overScrolled = true;
                }
            }else {
            	if(first instanceof ItemViewer && ((ItemViewer)first).getZoomImageView().isAtTopEdge() && ViewUtils.getFirstChildPosition(this) == 0 && first.getTop() == 0 &&
            			ev.getY() - downPoint.y > (float)overScrollThreshold && startEdge) {
                    overScrollListener.onOverScrollStart();
                    overScrolled = true;
                }
                if((last instanceof EndGuideMark) && ViewUtils.getLastChildPosition(this) == getAdapter().getItemCount() - 1 &&
                		ev.getY() - downPoint.y < (float)(-overScrollThreshold) && last.getBottom() == getBottom() && endEdge) {
                    overScrollListener.onOverScrollEnd();
                    overScrolled = true;
                }
            }
        }
        
    }

    /**
     * Tracks single versus multi touch and, during a drag, the extremes reached by dragStartView
     * for the idle decision. A multi-touch move with a single child and no end guide mark stops
     * the scroll. The event reaches RecyclerView only while consumedMove is false, and then its
     * result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction() & MotionEvent.ACTION_MASK) 
        {
	        case MotionEvent.ACTION_DOWN:
	            touchMode = TOUCH_SINGLE;
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_POINTER_UP:
	            touchMode = TOUCH_NONE;
	            break;
	        case MotionEvent.ACTION_MOVE:
	            if(touchMode == TOUCH_MULTI && !ViewUtils.containsEndGuideMark(this) && !ViewUtils.hasMultipleChildren(this)) {
	                stopScroll();
	            }
	            if(dragStartView != null)
	            {
	                maxLeft = Math.max(dragStartView.getLeft(), maxLeft);
	                maxTop = Math.max(dragStartView.getTop(), maxTop);
	                minLeft = Math.min(dragStartView.getLeft(), minLeft);
	                minTop = Math.min(dragStartView.getTop(), minTop);
	            }
	            break;        
	        case MotionEvent.ACTION_POINTER_DOWN:{
	        	touchMode = TOUCH_MULTI;
	        }break;
        }
        return !consumedMove && super.onTouchEvent(ev);
    }
    
    /**
     * Applies scaleFactor and translateX to this view in VERTICAL_FREE, around the pivot set by
     * onScaleBegin. translateX is clamped so the scaled content's edges do not pull inside the
     * view: with width 1000, pivot 500 and scale 1.5 the range is -250 to 250, and at scale 1 it
     * is 0.
     */
    final void applyScale() {
    	if (viewerType == ViewerType.VERTICAL_FREE) {
        	 setScaleX(scaleFactor);
            setScaleY(scaleFactor);
            if(-1.0f * translateX < -(scaleFactor - 1) * getPivotX()) {
            	translateX = (scaleFactor - 1) * getPivotX();
            } else if (-1.0f * translateX > ((scaleFactor - 1) * (getWidth() - getPivotX()))) {
            	translateX = (1.0f - scaleFactor)  * (getWidth() - getPivotX());
            }
            // At scale 1 any pan is dropped.
            if(scaleFactor == 1.0f) {
            	translateX = 0f;
            	setTranslationX(translateX);
            }
            setTranslationX(translateX);
            // Scrolls by -(last - scale) * focusY / (scale + 1) when the scale changed; going from
            // 1.0 to 1.2 with focusY 600 gives 54.5, cast to 54.
            if(scaleFactor != lastScaleFactor) {
            	scrollBy(0, (int)(-(lastScaleFactor - scaleFactor) * focusY / (scaleFactor + 1)));
            }
            
            // The end guide gets the inverse translation and scale, which counter the list's pan
            // and zoom; at scale 2 it is drawn at 0.5.
            View endGuide = getEndGuideView();
            if(endGuide != null) {   
            	 endGuide.setTranslationX(-translateX / scaleFactor);
                 endGuide.setPivotX(getPivotX());
                 endGuide.setPivotY(0);
                 endGuide.setScaleX(1 / scaleFactor);
                 endGuide.setScaleY(1 / scaleFactor);
                 endGuide.invalidate();
            }
            // Recorded so the next call scrolls only for a further change.
            lastScaleFactor = scaleFactor;
        }
    }
    /**
     * Resets the zoom 500 ms later.
     */
    public final void resetScaleDelayed() {
     	postDelayed(new Runnable() {
			public void run() {
				resetScale();
			}
		}, 500L);
     }

    /**
     * At scale 1 only the height is refreshed. Otherwise the scale returns to 1, the height
     * shrinks back, and applyScale clears the pan and scrolls to make up for the change.
     */
    public final void resetScale() {
    	if(scaleFactor == 1.0F) {
    		updateHeight();
    		
    	}else{
	        scaleFactor = 1.0F;
	        updateHeight();
	        applyScale();
    	}
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Pinch handling for VERTICAL_FREE; each callback acts only when the last event had exactly
     * two pointers.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(android.view.ScaleGestureDetector detector)
        {
            super.onScaleBegin(detector);
            if(pointerCount != 2)
            {
                return false;
            } else
            {
                // Moving the pivot to the pinch focus would shift a scaled view by (old pivot -
                // focus) * (1 - scaleX), so translateX absorbs that shift; a pivot moving from 500
                // to 300 at scale 1.5 changes translateX by -100. With pivot Y at 0, the zoom
                // grows downward from the top.
                float oldPivotX = getPivotX();
                setPivotX(detector.getFocusX());
                setPivotY(0.0F);
                translateX = getTranslationX() + (oldPivotX - detector.getFocusX()) * (1.0F - getScaleX());
                setTranslationX(translateX);
                baseTranslateX = translateX;
                scaling = true;
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }
        }

        @Override
        public boolean onScale(android.view.ScaleGestureDetector detector)
        {
            super.onScale(detector);
            if(pointerCount != 2) {
                return false;
            } else {
            	// The product is clamped to [1, 2] and applied only when the clamped value
            	// differs; 1.8 times 1.25 gives 2.25, applied as 2.0.
            	float newScaleFactor = scaleFactor * detector.getScaleFactor();
            	if(scaleFactor != Math.max(1.0F, Math.min(newScaleFactor, 2.0F))){
                    scaleFactor = Math.max(1.0F, Math.min(newScaleFactor, 2.0F));
                    applyScale();
                }
                return true;
            }
        	
        }

        @Override
        public void onScaleEnd(android.view.ScaleGestureDetector detector)
        {
            super.onScaleEnd(detector);
            if(pointerCount != 2) {
                return;
            }
            // The height is refreshed only while an end guide is visible or the adapter shows one.
            // scaling is cleared 500 ms later, and until then drag pans and fling frames are
            // skipped.
            if( ((getEndGuideView() instanceof EndGuideView) && ((EndGuideView)getEndGuideView()).getVisibility() == View.VISIBLE) ||
                    (getAdapter() instanceof EpubGlobalLayoutAdapter && ((EpubGlobalLayoutAdapter)getAdapter()).showEndGuide)) {
                updateHeight();
            }
            postDelayed(new Runnable() {
                public void run() {
                    scaling = false;
                }
            }, 500L);
        }

        private ScaleListener() {
        }

    }

    /**
     * In VERTICAL_FREE, sets the height to screen height plus (scale - 1) * screen height / scale,
     * so a 2000 px screen gives 3000 px at scale 2 and 2000 px at scale 1. Nothing changes without
     * layout params or a context.
     */
    final void updateHeight() {
    	if(getLayoutParams() == null || context == null) return;
        if(scaleFactor >= 1.0F) {
        	if (viewerType == ViewerType.VERTICAL_FREE) {
        		getLayoutParams().height = (int) (Utils.getScreenHeight(context) + ((scaleFactor - 1.0F) * Utils.getScreenHeight(context) / scaleFactor));
                requestLayout();
        	}
        }
    }

    public void setViewerType(ViewerType type) {
    	viewerType = type;
    }

    /**
     * Finds the end guide view through the caller's adapter: the endGuideView of a LayoutAdapter,
     * or the footerView of an EpubGlobalLayoutAdapter when it is an EndGuideView or
     * EndGuideRelativeLayout; otherwise null.
     */
    final View getEndGuideView() {
        if(getAdapter() instanceof LayoutAdapter) {
            return ((LayoutAdapter)getAdapter()).endGuideView;
        } else if(getAdapter() instanceof EpubGlobalLayoutAdapter && ((EpubGlobalLayoutAdapter)getAdapter()).footerView instanceof EndGuideView) {
            return ((EndGuideView) ((EpubGlobalLayoutAdapter)getAdapter()).footerView);
        } else if(getAdapter() instanceof EpubGlobalLayoutAdapter && ((EpubGlobalLayoutAdapter)getAdapter()).footerView instanceof EndGuideRelativeLayout) {
            return ((EndGuideRelativeLayout) ((EpubGlobalLayoutAdapter)getAdapter()).footerView);
        } else {
            return null;
        }
    }
    
   
    /**
     * Fling handling for VERTICAL_FREE, the only mode whose events reach this detector.
     */
    class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener
    {
    	GestureListener() {
    		super();
    	}
    	
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY)
        {
            // A new fling cancels the previous one. The animator takes the x velocity from its
            // start value to 0 over 300 ms, and each frame adds velocity times the elapsed seconds
            // to translateX, so 2000 px/s over a 16 ms frame adds 32 px. applyScale then clamps
            // the pan and the result becomes the base pan, while frames during a pinch are
            // skipped.
            if(flingAnimator != null) {
                flingAnimator.cancel();
            }
            flingTime = System.currentTimeMillis();
            flingAnimator = ValueAnimator.ofFloat(velocityX, 0);
            flingAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    if(scaling) {
                        return;
                    }
                    float value = ((Float)animation.getAnimatedValue()).floatValue();
                    translateX = translateX + (value * (float)(System.currentTimeMillis() - flingTime)) / 1000F;
                    flingTime = System.currentTimeMillis();
                    applyScale();
                    baseTranslateX = translateX;
                }

            });
            flingAnimator.setDuration(300L);
            flingAnimator.start();

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }


    /**
     * Over-scroll callbacks from checkOverScroll: start at the first item, end at the end guide
     * mark.
     */
    public static interface OnOverScrollListener {

        public abstract void onOverScrollStart();

        public abstract void onOverScrollEnd();
    }


    /**
     * Called on moves more than 50 px from the down point; the flag is true when any attached
     * child is an end guide mark.
     */
    public static interface OnScrolledListener {

        public abstract void onScrolled(boolean flag);
    }
    /**
     * Called with (from, to) positions, and VERTICAL_FREE scrolls report the same position twice.
     */
    public static interface OnPageChangedListener {

        public abstract void onPageChanged(int i, int j);
    }

}
