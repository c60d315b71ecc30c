/*
 * Adds drag-to-sort and full-width header and footer rows to a grid. A drag starts from a long
 * press when no handle id is set, or from a touch on the handle view inside a cell. A translucent
 * bitmap of the cell then follows the finger, and the real cell is hidden. Each time the copy
 * crosses a neighbour's midpoint, a swap is recorded in EditableWrapperAdapter, which reorders the
 * grid only on screen. On release, the copy slides into its cell, and only when that animation
 * ends are the recorded swaps replayed on the caller's adapter. HeaderFooterViewGridAdapter wraps
 * that adapter when fixed views exist, padding them and the last content row to whole rows.
 */
package jp.quatenex.linemanga.android.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EditableGridView extends GridView {

	private static final String TAG = "EditableGridView";

	// Touch states.
	private static final int TOUCH_STATE_RESTING = -1;
	/**
	 * PRESSED means the down landed on a content cell and has not yet moved vertically by
	 * touchSlop; a long press in this state promotes it to DRAG.
	 */
	private static final int TOUCH_STATE_PRESSED = 0;
	private static final int TOUCH_STATE_DRAG = 1;

	/**
	 * On drop, swapItems is called once per recorded swap, in the order they happened, with
	 * content positions that exclude header rows; replaying them in sequence reproduces the order
	 * shown during the drag.
	 */
	public interface EditableAdapter {
		void swapItems(int from, int to);
	}

	/**
	 * baseAdapter and editableAdapter hold the same object that setAdapter received, cast two
	 * ways; editableWrapperAdapter wraps it.
	 */
	private BaseAdapter baseAdapter;
	private EditableAdapter editableAdapter;
	private EditableWrapperAdapter editableWrapperAdapter;

	// Variables required for touch handling.
	private int touchSlop;
	private int touchState = TOUCH_STATE_RESTING;
	/**
	 * -1 means no pointer is tracked, and ACTION_MOVE then does no drag work.
	 */
	private int activePointerId = -1;
	/**
	 * Reset to the latest pointer position after every swap, so the deltas in onTouchEvent and
	 * swapWithNeighbor measure movement since that swap.
	 */
	private int downX = -1, downY = -1;
	private int lastX = -1, lastY = -1;

	// Variables for drawing the hover cell.
	private Rect hoverCellOriginBounds;
	/**
	 * hoverCellOriginBounds is where the picked cell sat when the drag began; hoverCellBounds is
	 * where the floating copy is drawn now.
	 */
	private Rect hoverCellBounds;
	private Drawable hoverCellDrawable;
	/**
	 * Pointer movement already consumed by earlier swaps; origin plus these offsets plus the
	 * current delta gives the copy's position.
	 */
	private int offsetX = 0, offsetY = 0;

	private Animation hoverCellAnimation;
	/**
	 * Time taken in onDraw, so dispatchDraw samples the drop animation at the time of the frame
	 * being drawn.
	 */
	private long drawTimeMillis;

	// State variables.
	private boolean hoverActive = false;
	/**
	 * True after autoScroll requested a scroll; when scrolling goes idle, the scroll listener
	 * calls autoScroll again to keep moving.
	 */
	private boolean autoScrolling = false;
	/**
	 * Set by the latest swapWithNeighbor call that found a candidate neighbour; autoScroll only
	 * scrolls when it is true.
	 */
	private boolean hasSwapped = false;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * The finger was lifted while the list was still scrolling; the drop completes when the scroll
	 * listener reports idle.
	 */
	private boolean dropPending = false;

	/**
	 * Ids of the dragged item and of the four cells around it; INVALID_ROW_ID marks a side with no
	 * neighbour.
	 */
	private long hoverItemId = AdapterView.INVALID_ROW_ID;
	private long leftItemId = AdapterView.INVALID_ROW_ID;
	private long rightItemId = AdapterView.INVALID_ROW_ID;
	private long aboveItemId = AdapterView.INVALID_ROW_ID;
	private long belowItemId = AdapterView.INVALID_ROW_ID;
	/**
	 * Grid position where the drag began; the drop compares it with the item's final cell.
	 */
	private int hoverPosition = -1;

	private Transformation animationTransformation = new Transformation();

	/**
	 * Stays false with the one-argument constructor; the attribute constructor defaults it to
	 * true.
	 */
	private boolean dragToSortEnabled;
	/**
	 * A value of 0 means no handle, and a long press starts the drag instead.
	 */
	private int dragToSortHandle;

	// User callbacks.
	private OnItemLongClickListener userItemLongClickListener;
	private OnScrollListener userScrollListener;

	/** ヘッダー部分のビュー */
	private ArrayList<FixedViewInfo> headerViewInfos = new ArrayList<EditableGridView.FixedViewInfo>();
	/** フッター部分のビュー */
	private ArrayList<FixedViewInfo> footerViewInfos = new ArrayList<EditableGridView.FixedViewInfo>();

	public EditableGridView(Context context) {
		super(context);
		initView();
	}

	public EditableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();

		if (attrs == null) {
			return;
		}

		String attrDragToSortEnabled = attrs.getAttributeValue(
				"http://schemas.android.com/apk/lib/jp.quatenex.linemanga.android",
				"dragToSortEnabled");
		// An absent attribute enables sorting; any other value goes through Boolean.valueOf, so
		// only "true" in any case enables it.
		setDragToSortEnabled(attrDragToSortEnabled == null ? true
				: Boolean.valueOf(attrDragToSortEnabled));

		String attrDragToSortHandle = attrs
				.getAttributeValue(
						"http://schemas.android.com/apk/lib/jp.quatenex.linemanga.android",
						"dragToSortHandle");
		if (attrDragToSortHandle != null) {
			// Removes the first "+" so a value written as a new-id reference resolves as an id
			// name; getIdentifier returns 0 when nothing matches, which the class treats as no
			// handle.
			attrDragToSortHandle = attrDragToSortHandle.replaceFirst("\\+", "");
			setDragToSortHandle(getResources().getIdentifier(
					attrDragToSortHandle, null, context.getPackageName()));
		}
	}

	private void initView() {
		// The overridden setters only store the caller's listeners, so the grid's internal
		// listeners must be installed through super.
		super.setOnItemLongClickListener(itemLongClickListener);
		super.setOnScrollListener(scrollListener);

		Context ctx = getContext();
		ViewConfiguration vc = ViewConfiguration.get(ctx);
		touchSlop = vc.getScaledTouchSlop();

		// Goes through super because this class's setClipChildren does nothing.
		super.setClipChildren(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// HeaderFooterViewGridAdapterにはcolumnsを設定する機会がないので、setNumColumnsされるたびに同じ値をセットしておく
		ListAdapter adapter = getAdapter();
		if (adapter != null && adapter instanceof HeaderFooterViewGridAdapter) {

			int columnWidth = getNumColumnsCompat();
			// getNumColumns can be non-positive before the grid has resolved its columns;
			// setNumColumns in the wrapper notifies only when the count changes, so repeated
			// measures do not loop.
			if (columnWidth > 0) {
				((HeaderFooterViewGridAdapter) adapter).setNumColumns(columnWidth);
			}
		}
	}

	/**
	 * ListAdapterでHeader部分を表示する
	 *
	 * @param v
	 */
	public final void addHeaderView(View v) {
		final ListAdapter adapter = getAdapter();
		// Once an adapter is set, fixed views can only be added if setAdapter already wrapped it,
		// which happens only when at least one header or footer existed at that time.
		if (adapter != null && (adapter instanceof HeaderFooterViewGridAdapter) == false) {
			throw new IllegalStateException(
					"Cannot add header view to grid -- setAdapter has already been called.");
		}

		final FixedViewInfo info = new FixedViewInfo();
		// The container stretches the view across the grid's full inner width while the view
		// occupies one cell; the rest of its row is filled with invisible placeholders.
		FrameLayout fl = new FullWidthFixedViewLayout(getContext());
		fl.addView(v);
		info.view = v;
		info.container = fl;
		info.data = null;
		info.selectable = false;
		headerViewInfos.add(info);

		// The wrapper shares headerViewInfos, so the new entry is already visible to it; the
		// notify makes the grid re-read the counts.
		if (adapter != null) {
			((HeaderFooterViewGridAdapter) adapter).dataSetObservable.notifyChanged();
		}
	}

	/**
	 * 登録済みのHeader部のビュー数を取得する
	 */
	public int getHeaderViewsCount() {
		return headerViewInfos.size();
	}

	/**
	 * ListAdapterでFooter部分を表示する
	 *
	 * @param v
	 */
	public final void addFooterView(View v) {
		final ListAdapter adapter = getAdapter();
		if (adapter != null && (adapter instanceof HeaderFooterViewGridAdapter) == false) {
			throw new IllegalStateException(
					"Cannot add footer view to grid -- setAdapter has already been called.");
		}

		final FixedViewInfo info = new FixedViewInfo();
		FrameLayout fl = new FullWidthFixedViewLayout(getContext());
		fl.addView(v);
		info.view = v;
		info.container = fl;
		info.data = null;
		info.selectable = false;
		footerViewInfos.add(info);

		if (adapter != null) {
			((HeaderFooterViewGridAdapter) adapter).dataSetObservable.notifyChanged();
		}

	}

	/**
	 * 登録済みのFooter部のビュー数を取得する
	 */
	public int getFooterViewsCount() {
		return footerViewInfos.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {

		if (adapter != null) {

			// Drag-to-sort needs notifyDataSetChanged from BaseAdapter, swapItems from
			// EditableAdapter, and stable ids, because dragged and neighbouring cells are tracked
			// by id.
			if (!(adapter instanceof BaseAdapter)) {
				throw new RuntimeException(adapter + " should be a "
						+ BaseAdapter.class.getName());
			}

			if (!(adapter instanceof EditableAdapter)) {
				throw new RuntimeException(adapter + " must implements "
						+ EditableAdapter.class.getName());
			}

			if (!adapter.hasStableIds()) {
				throw new RuntimeException(adapter + " should have stable ids");
			}
		}

		// Detaches the previous wrapper's forwarding observer from the old adapter before a new
		// wrapper is built.
		if (editableWrapperAdapter != null) {
			editableWrapperAdapter.wrappedBaseAdapter.unregisterDataSetObserver(
					editableWrapperAdapter.wrappedDataSetObserver);
		}

		this.baseAdapter = (BaseAdapter) adapter;
		this.editableAdapter = (EditableAdapter) adapter;

		if (baseAdapter != null) {
			editableWrapperAdapter = new EditableWrapperAdapter(baseAdapter);
		} else {
			editableWrapperAdapter = null;
		}

		// The header/footer wrapper is used only when fixed views exist at this moment; otherwise
		// the grid sees the sorting wrapper directly.
		if (headerViewInfos.size() > 0 || footerViewInfos.size() > 0) {

			HeaderFooterViewGridAdapter wrapper = new HeaderFooterViewGridAdapter(headerViewInfos,
					footerViewInfos, editableWrapperAdapter);

			int columnWidth = getNumColumnsCompat();
			// The wrapper starts at one column, so only larger counts need passing here; onMeasure
			// keeps it current later.
			if (columnWidth > 1) {
				wrapper.setNumColumns(columnWidth);
			}

			super.setAdapter(wrapper);
		} else {
			super.setAdapter(editableWrapperAdapter);
		}
	}

	@Override
	public ListAdapter getAdapter() {
		return super.getAdapter();
	}

	public void setDragToSortEnabled(boolean dragToSortEnabled) {
		this.dragToSortEnabled = dragToSortEnabled;
	}

	public void setDragToSortHandle(int dragToSortHandle) {
		this.dragToSortHandle = dragToSortHandle;
	}

	@SuppressWarnings("unused")
	public int getDragToSortHandle() {
		return this.dragToSortHandle;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.userItemLongClickListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		this.userScrollListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!this.isEnabled()) {
			return super.onTouchEvent(ev);
		}

		// The masked action drives the drag state machine; cases that break out fall through to
		// GridView's own handling at the end.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			if (touchState == TOUCH_STATE_RESTING) {

				activePointerId = ev.getPointerId(0);
				downX = (int) ev.getX();
				downY = (int) ev.getY();
				// pointToPosition returns INVALID_POSITION off any cell, and getChildAt then gives
				// null, so no handle is found.
				final int position = pointToPosition(downX, downY);
				final View child = getChildViewAtPosition(position);
				final View dragHandle = child == null ? null : child.findViewById(dragToSortHandle);

				boolean dragHandleFound = false;

				if (dragToSortEnabled && dragHandle != null) {
					// Handle bounds are relative to its parent; the loop adds each ancestor's left
					// and top until it reaches the grid. A handle at (10,5) inside a cell at
					// (200,300) becomes (210,305) in grid coordinates.
					Rect dragHandleBounds = new Rect(dragHandle.getLeft(), dragHandle.getTop(),
							dragHandle.getRight(), dragHandle.getBottom());
					View v = dragHandle;
					while (true) {
						View parent = (ViewGroup) v.getParent();
						if (parent == this) {
							break;
						}
						v = parent;
						dragHandleBounds.offset(parent.getLeft(), parent.getTop());
					}
					if (dragHandleBounds.contains(downX, downY)) {
						touchState = TOUCH_STATE_DRAG;
						beginHoverDrag(downX, downY);
						dragHandleFound = true;
					}
				}

				// Only content cells enter PRESSED, so headers, footers and padding never start a
				// long-press drag.
				if (!dragHandleFound && isItemDraggable(position)) {
					touchState = TOUCH_STATE_PRESSED;
				}

				if (dragHandleFound) {
					// Consuming the down keeps GridView from starting its own press or scroll for
					// a gesture that is already a drag.
					return true;
				}
			}

			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// The index of the lifted pointer is packed into the action bits; only lifting the
			// tracked pointer ends the drag.
			int pointerId = ev.getPointerId((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);

			if (pointerId == activePointerId) {
				if (!dropPending) {
					final boolean r = super.onTouchEvent(ev);
					settleHoverCell();
					return r;
				}
			}

			break;
		}

		case MotionEvent.ACTION_UP:
			if (!dropPending) {
				// GridView gets the up event first so it can finish its own gesture;
				// settleHoverCell then drops or resets the drag.
				final boolean r = super.onTouchEvent(ev);
				settleHoverCell();
				return r;
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancel throws away the drag and its recorded swaps instead of dropping the item.
			if (!dropPending) {
				final boolean r = super.onTouchEvent(ev);
				cancelDrag();
				return r;
			}

			break;

		case MotionEvent.ACTION_MOVE: {
			if (activePointerId == -1) {
				break;
			}

			final int pointerIndex = ev.findPointerIndex(activePointerId);
			final int pointerX = (int) ev.getX(pointerIndex);
			final int pointerY = (int) ev.getY(pointerIndex);
			lastX = pointerX;
			lastY = pointerY;
			int deltaX = lastX - downX;
			int deltaY = lastY - downY;

			switch (touchState) {
			case TOUCH_STATE_DRAG:
				if (touchState == TOUCH_STATE_DRAG) {
					// In the DRAG case, adding the offsets gives movement since the drag began.
					// With origin left 100, offsetX 150 after one swap and a current delta of 20,
					// the copy's left edge is 270.
					deltaX += offsetX;
					deltaY += offsetY;
				}

				int left = hoverCellOriginBounds.left;
				int top = hoverCellOriginBounds.top;

				Rect r = new Rect(hoverCellBounds);
				hoverCellBounds.offsetTo(left + deltaX, top + deltaY);
				hoverCellDrawable.setBounds(hoverCellBounds);
				// Invalidates the union of the old and new bounds so both the area the copy left
				// and the area it entered are redrawn.
				r.union(hoverCellBounds);
				invalidate(r);

				if (touchState == TOUCH_STATE_DRAG) {
					swapWithNeighbor();
					autoScroll();
				}

				// Returning without calling super keeps the grid from scrolling under the finger
				// while dragging.
				return true;

			case TOUCH_STATE_PRESSED: {
				final int deltaYTolerance = Math.abs(deltaY);

				// Only vertical movement cancels the pending drag, so a scroll gesture started
				// from a cell is not turned into a drag when the long press fires.
				if (deltaYTolerance >= touchSlop) {
					touchState = TOUCH_STATE_RESTING;
				}

				break;
			}
			}

			break;
		}

		}

		return super.onTouchEvent(ev);
	}

	private void settleHoverCell() {
		// Nothing is hovering and no drop is waiting, so only the touch state needs resetting.
		if (!hoverActive && !dropPending) {
			cancelDrag();
			return;
		}

		if (touchState != TOUCH_STATE_DRAG) {
			return;
		}

		activePointerId = -1;
		hoverActive = false;
		autoScrolling = false;

		// The drop is deferred while scrolling because cell positions are still changing; the
		// scroll listener calls back here on idle, and dropPending then carries it past the first
		// check.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			dropPending = true;
			return;
		}

		dropPending = false;

		final View hoverView = getViewForItemId(hoverItemId);
		// The dragged item's cell can be off screen, giving null; the drop then uses a zero-length
		// translation.
		final int hoverViewPosition = hoverView == null ? -1 : getPositionForView(hoverView);

		Rect hoverViewBounds = hoverCellDrawable.getBounds();

		TranslateAnimation animation = null;
		if (touchState == TOUCH_STATE_DRAG && hoverView != null) {
			// Moves the bounds to the target cell and starts the animation at the copy's current
			// offset from it. With the copy's left edge at 260 and the cell's at 200, it starts at
			// +60 and slides to 0.
			hoverCellBounds.offsetTo(hoverView.getLeft(), hoverView.getTop());
			int offsetX = hoverViewBounds.left - hoverCellBounds.left;
			int offsetY = hoverViewBounds.top - hoverCellBounds.top;
			animation = new TranslateAnimation(offsetX, 0.0f, offsetY, 0.0f);
		}

		if (animation == null) {
			animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
		}

		// An animation must be initialized before getTransformation; the zero sizes do not matter
		// because the deltas are absolute pixels.
		animation.initialize(0, 0, 0, 0);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {
				// While the copy lands, the grid is disabled, so onTouchEvent passes new touches
				// straight to GridView without drag handling.
				EditableGridView.this.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				// Un-hides the real cell so it shows under the copy as the copy disappears.
				editableWrapperAdapter.hiddenItemId = AdapterView.INVALID_ROW_ID;
				invalidateViews();
				EditableGridView.this.setEnabled(true);

				// Swaps are replayed if the item ended in a different cell or any were recorded. clearSwaps and
				// the wrapper notify come first, so the wrapper reverts to identity mapping before
				// the real adapter reorders itself. Otherwise the mapping would be applied on top
				// of the already-reordered data.
				if (touchState == TOUCH_STATE_DRAG && (hoverPosition != hoverViewPosition
						|| !editableWrapperAdapter.swapHistory.isEmpty())) {
					// Copied first because clearSwaps empties the list that the loop needs.
					List<Map.Entry<Integer, Integer>> swaps = new LinkedList<Map.Entry<Integer, Integer>>(
							editableWrapperAdapter.swapHistory);
					editableWrapperAdapter.clearSwaps();
					editableWrapperAdapter.notifyDataSetChanged();

					for (Map.Entry<Integer, Integer> e : swaps) {
						editableAdapter.swapItems(
								e.getKey(),
								e.getValue());
					}
					baseAdapter.notifyDataSetChanged();
				}

				// Drop is finished; all drag state returns to resting so the next down can start
				// fresh.
				hoverItemId = AdapterView.INVALID_ROW_ID;
				rightItemId = AdapterView.INVALID_ROW_ID;
				leftItemId = AdapterView.INVALID_ROW_ID;
				belowItemId = AdapterView.INVALID_ROW_ID;
				aboveItemId = AdapterView.INVALID_ROW_ID;
				hoverCellDrawable = null;
				invalidate();
				touchState = TOUCH_STATE_RESTING;
			}
		});

		// The copy slides into place over 150 ms, slowing at the end, and stays at the final
		// transform until the end callback clears it.
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(150);
		animation.setFillAfter(true);
		animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
		// Sampling once now primes animationTransformation, so the first frame is drawn at the
		// starting offset. Later samples, including the one that fires onAnimationEnd, happen in
		// dispatchDraw.
		animation.startNow();
		animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
									animationTransformation);

		hoverCellAnimation = animation;
		invalidate();
	}

	private void cancelDrag() {
		if (hoverActive) {
			// The real adapter has not been touched during the drag, so clearing the mapping and
			// rebinding restores the original order on screen.
			editableWrapperAdapter.hiddenItemId = AdapterView.INVALID_ROW_ID;
			invalidateViews();
			editableWrapperAdapter.clearSwaps();
			hoverItemId = AdapterView.INVALID_ROW_ID;
			rightItemId = AdapterView.INVALID_ROW_ID;
			leftItemId = AdapterView.INVALID_ROW_ID;
			belowItemId = AdapterView.INVALID_ROW_ID;
			aboveItemId = AdapterView.INVALID_ROW_ID;
			hoverCellDrawable = null;
			invalidate();
		}

		activePointerId = -1;
		hoverActive = false;
		autoScrolling = false;
		touchState = TOUCH_STATE_RESTING;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawTimeMillis = AnimationUtils.currentAnimationTimeMillis();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The copy is drawn after the children so it floats on top of them; with clipping off it
		// can extend past cell edges.
		super.dispatchDraw(canvas);

		if (hoverCellDrawable != null) {
			final Drawable drawable = hoverCellDrawable;

			if (hoverCellAnimation != null &&
					hoverCellAnimation.hasStarted() &&
					!hoverCellAnimation.hasEnded() &&
					hoverCellAnimation.getTransformation(
					drawTimeMillis, animationTransformation)) {
				RectF hoverViewF = new RectF();
				// Maps the copy's rectangle, sized from the original cell, through the animation
				// matrix, so the drop translation moves the drawable toward its cell.
				hoverViewF.set(hoverCellBounds.left, hoverCellBounds.top,
						hoverCellBounds.left + hoverCellOriginBounds.width(),
						hoverCellBounds.top + hoverCellOriginBounds.height());
				Matrix transformationMatrix = animationTransformation.getMatrix();
				transformationMatrix.mapRect(hoverViewF);
				drawable.setBounds((int) hoverViewF.left, (int) hoverViewF.top,
						(int) hoverViewF.right, (int) hoverViewF.bottom);
				// Keeps requesting frames until the animation ends, and the end callback then runs
				// from within getTransformation during a draw.
				invalidate();
			}

			drawable.draw(canvas);
		}
	}

	private void setupHoverCell(View view) {
		final int width = view.getWidth();
		final int height = view.getHeight();
		final int top = view.getTop();
		final int left = view.getLeft();

		// The cell is rendered once into an offscreen bitmap, and that bitmap is what follows the
		// finger while the real cell stays hidden.
		final Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		boolean isViewSelected = view.isSelected();

		// Draws the snapshot in the selected state for touch feedback, then restores the view's
		// previous selection.
		if (touchState == TOUCH_STATE_DRAG) {
			// Touch feedback.
			view.setSelected(true);
		}

		final float w = width * 0.05f;
		final float h = height * 0.05f;
		canvas.scale(1.0f, 1.0f, w, h);
		view.draw(canvas);
		view.setSelected(isViewSelected);

		// Origin bounds are the cell's layout rectangle in grid coordinates, captured before the
		// cell is hidden.
		hoverCellOriginBounds = new Rect(left, top, width + left, height
				+ top);
		hoverCellBounds = new Rect(hoverCellOriginBounds);

		BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
		// Alpha 192 of 255 leaves the copy about three-quarters opaque, so the grid shows through
		// it.
		d.setAlpha(192);
		d.setBounds(hoverCellBounds);
		hoverCellDrawable = d;

		return;
	}

	private View getViewForItemId(long itemId) {
		int firstVisiblePosition = getFirstVisiblePosition();

		// Matches by adapter id at each visible position, so it returns null for items scrolled
		// off screen and reflects the wrapper's current mapping even before the grid lays out
		// again.
		for (int i = 0; i < getChildCount(); i++) {
			if (getItemIdAtPosition(firstVisiblePosition + i) == itemId) {
				return getChildAt(i);
			}
		}

		return null;
	}

	private View getChildViewAtPosition(int position) {
		// Converts an adapter position to a child index; getChildAt returns null when the position
		// is not on screen.
		return getChildAt(position - getFirstVisiblePosition());
	}

	private void updateNeighborIds(long hoverItemId) {
		View hoverView = getViewForItemId(hoverItemId);
		int hoverPos = hoverView == null ? -1 : getPositionForView(hoverView);
		int numColumns = getNumColumnsCompat();
		// Positions include header rows, each a full row of cells. With 3 columns, 1 header and 7
		// items, headerCount is 3 and lastPositionIndex is 9. For hover position 4 (column 1):
		// left is 3, right is 5, below is 7, and above (1) is under headerCount, so it is
		// INVALID_ROW_ID.
		int headerCount = getHeaderViewsCount() * numColumns;
		int contentCount = baseAdapter.getCount();
		int lastPositionIndex = headerCount + contentCount - 1;
		// The column can be computed directly from the position because header rows always fill
		// whole rows.
		int column = hoverPos % numColumns;

		this.leftItemId = hoverPos - 1 >= (headerCount + 0) && column > 0 ?
				getItemIdAtPosition(hoverPos - 1) :
				AdapterView.INVALID_ROW_ID;
		this.rightItemId = hoverPos + 1 <= lastPositionIndex && column < numColumns - 1 ?
				getItemIdAtPosition(hoverPos + 1) :
				AdapterView.INVALID_ROW_ID;
		this.aboveItemId = hoverPos - numColumns >= (headerCount + 0) ?
				getItemIdAtPosition(hoverPos - numColumns) :
				AdapterView.INVALID_ROW_ID;
		this.belowItemId = hoverPos + numColumns <= lastPositionIndex ?
				getItemIdAtPosition(hoverPos + numColumns) :
				AdapterView.INVALID_ROW_ID;
	}

	private boolean isItemDraggable(int position) {
		int numColumns = getNumColumnsCompat();
		int headerCount = getHeaderViewsCount() * numColumns;
		int contentCount = baseAdapter.getCount();

		int lastPositionIndex = headerCount + contentCount - 1;

		// Only content cells qualify. Header cells, the footer rows and the invisible padding
		// after the last item all fall outside the range.
		if (position < headerCount || position > lastPositionIndex) {
			return false;
		}

		return true;
	}

	private boolean beginHoverDrag(int pointerX, int pointerY) {
		int position = pointToPosition(pointerX, pointerY);

		// Returns false for non-content positions, which the long-click listener passes back as
		// not handled.
		if (!isItemDraggable(position)) {
			return false;
		}

		offsetX = 0;
		offsetY = 0;
		setupHoverCell(getChildViewAtPosition(position));
		hoverPosition = position;
		hoverItemId = getItemIdAtPosition(position);
		// Hiding the picked item's view through the wrapper leaves only the floating copy visible.
		editableWrapperAdapter.hiddenItemId = hoverItemId;
		invalidateViews();
		hoverActive = true;
		updateNeighborIds(hoverItemId);
		return true;
	}

	private void swapWithNeighbor() {
		final int deltaX = (lastX - downX);
		final int deltaY = (lastY - downY);

		// Recomputes the copy's top-left exactly as ACTION_MOVE does, so the swap test uses the
		// drawn position.
		int hoverX = hoverCellOriginBounds.left + offsetX + deltaX;
		int hoverY = hoverCellOriginBounds.top + offsetY + deltaY;
		View hoverView = getViewForItemId(hoverItemId);

		if (hoverView == null) {
			return;
		}

		View leftView = getViewForItemId(leftItemId);
		View rightView = getViewForItemId(rightItemId);
		View aboveView = getViewForItemId(aboveItemId);
		View belowView = getViewForItemId(belowItemId);

		// A left swap needs the copy's left edge past the left neighbour's midpoint. A right swap
		// needs its right edge past the right neighbour's midpoint: for a neighbour at left 200,
		// width 100, and a copy 100 wide, the threshold is 150. The edge checks require the
		// neighbour not to be cut off on that side.
		boolean isLeft = leftView != null &&
				leftView.getLeft() >= 0 &&
				hoverX < leftView.getLeft() + leftView.getWidth() / 2;
		boolean isRight = rightView != null &&
				rightView.getRight() <= getWidth() &&
				hoverX > rightView.getLeft() + rightView.getWidth() / 2
				- hoverView.getWidth();

		boolean isAbove = aboveView != null &&
				aboveView.getTop() >= 0 &&
				hoverY < aboveView.getTop() + aboveView.getHeight() / 2;
		boolean isBelow = belowView != null &&
				belowView.getBottom() <= getHeight() &&
				hoverY > belowView.getTop() + belowView.getHeight() / 2 -
				hoverView.getHeight();

		if (!(isLeft || isRight || isAbove || isBelow)) {
			return;
		}

		View targetView = null;
		long targetItemId = AdapterView.INVALID_ROW_ID;
		hasSwapped = false;

		// When several directions qualify, left wins, then right, then above, then below.
		if (isLeft) {
			targetView = leftView;
			targetItemId = leftItemId;
		} else if (isRight) {
			targetView = rightView;
			targetItemId = rightItemId;
		} else if (isAbove) {
			targetView = aboveView;
			targetItemId = aboveItemId;
		} else if (isBelow) {
			targetView = belowView;
			targetItemId = belowItemId;
		}

		final int originalPosition = getPositionForView(hoverView);
		final int targetPosition = getPositionForView(targetView);

		if (!isItemDraggable(targetPosition)) {
			return;
		}

		// Subtracting the header cells turns grid positions into content positions, the space used
		// by the wrapper's mapping and by swapItems.
		final int from = originalPosition - getHeaderViewsCount() * getNumColumnsCompat();
		final int to = targetPosition - getHeaderViewsCount() * getNumColumnsCompat();

		editableWrapperAdapter.recordSwap(from, to);
		hasSwapped = true;
		// The delta consumed by this swap is folded into offsetX and offsetY at the next pre-draw,
		// so the copy keeps its place.
		downX = lastX;
		downY = lastY;
		editableWrapperAdapter.hiddenItemId = hoverItemId;

		invalidateViews();

		// The target's current position is captured before the grid rebinds; the pre-draw callback
		// uses it to animate the displaced item from its old cell to its new one.
		final long hitemId = targetItemId;
		final int left = targetView.getLeft();
		final int top = targetView.getTop();
		final ViewTreeObserver observer = getViewTreeObserver();

		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onPreDraw() {
				// Removed first, so the callback runs for exactly one frame.
				observer.removeOnPreDrawListener(this);

				EditableGridView.this.offsetX += deltaX;
				EditableGridView.this.offsetY += deltaY;

				View target = getViewForItemId(hitemId);

				if (target == null) {
					// Returning false cancels this one frame when the target is no longer on
					// screen.
					return false;
				}

				int offsetX = left - target.getLeft();
				int offsetY = top - target.getTop();

				// Starts the view at its old place through translation and animates translation to
				// 0 over 150 ms, so it slides into its new cell.
				target.setTranslationX(offsetX);
				ObjectAnimator animX = ObjectAnimator.ofFloat(target,
						View.TRANSLATION_X, 0.0f);
				animX.setDuration(150);
				animX.start();

				target.setTranslationY(offsetY);
				ObjectAnimator animY = ObjectAnimator.ofFloat(target,
						View.TRANSLATION_Y, 0.0f);
				animY.setDuration(150);
				animY.start();

				return true;
			}
		});

		// Neighbours are recomputed around the dragged item's new position; this works before
		// relayout because lookups go through adapter ids, which already reflect the new mapping.
		updateNeighborIds(hoverItemId);
	}

	private void autoScroll() {
		int scrollOffset = computeVerticalScrollOffset();
		int height = getHeight();
		int extent = computeVerticalScrollExtent();
		int range = computeVerticalScrollRange();
		int hoverViewTop = hoverCellBounds.top;
		int hoverHeight = hoverCellBounds.height();

		autoScrolling = false;

		// Scrolls up when the copy touches the top and content exists above, and scrolls down when
		// it reaches the bottom edge and content remains below. Each call moves at most 20 px: a
		// copy whose bottom sits at 1030 in a grid 1000 high scrolls by 20, not 30.
		if (hasSwapped && hoverViewTop <= 0 && scrollOffset > 0) {
			int delta = -hoverViewTop;
			int scrollBy = delta >= 20 ? 20 : delta;

			smoothScrollBy(-scrollBy, 0);

			autoScrolling = true;
		}

		if (hasSwapped && hoverViewTop + hoverHeight >= height && (scrollOffset + extent) < range) {
			int bottom = hoverViewTop + hoverHeight;
			int delta = bottom - height;
			int scrollBy = delta >= 20 ? 20 : delta;

			smoothScrollBy(scrollBy, 0);

			autoScrolling = true;
		}
	}

	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {
			// A long press starts a drag only when sorting is on, no handle is configured and the
			// press has not turned into a scroll; otherwise the caller's listener decides.
			if (dragToSortEnabled && dragToSortHandle == 0 &&
					touchState == TOUCH_STATE_PRESSED) {
				touchState = TOUCH_STATE_DRAG;
				return beginHoverDrag(downX, downY);
			} else if (userItemLongClickListener != null) {
				return userItemLongClickListener.onItemLongClick(parent, view,
						position, id);
			}

			return false;
		}
	};

	private OnScrollListener scrollListener = new OnScrollListener() {

		private int lastScrollState = SCROLL_STATE_IDLE;
		private int firstVisible;
		private int visibleCount;

		private int prevFirstVisible = -1;
		private int prevVisibleCount = -1;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			if (userScrollListener != null) {
				userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			this.firstVisible = firstVisibleItem;
			this.visibleCount = visibleItemCount;
			// The first callback seeds the previous values, so it never counts as a change.
			this.prevFirstVisible = this.prevFirstVisible == -1 ? this.firstVisible :
					this.prevFirstVisible;
			this.prevVisibleCount = this.prevVisibleCount == -1 ? this.visibleCount :
					this.prevVisibleCount;

			// When the visible window shifts during a drag, children are rebound, so neighbours
			// and the swap test are re-evaluated; changes at the start and at the end of the
			// window are checked separately.
			if (this.firstVisible != this.prevFirstVisible && hoverActive &&
					hoverItemId != AdapterView.INVALID_ROW_ID) {
				updateNeighborIds(hoverItemId);
				swapWithNeighbor();
			}

			if (this.firstVisible + this.visibleCount != this.prevFirstVisible +
					this.prevVisibleCount && hoverActive && hoverItemId != AdapterView.INVALID_ROW_ID) {
				updateNeighborIds(hoverItemId);
				swapWithNeighbor();
			}

			this.prevFirstVisible = this.firstVisible;
			this.prevVisibleCount = this.visibleCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (userScrollListener != null) {
				userScrollListener.onScrollStateChanged(view, scrollState);
			}

			this.lastScrollState = scrollState;
			EditableGridView.this.scrollState = scrollState;

			// isScrollCompleted
			if (this.visibleCount > 0 && this.lastScrollState == SCROLL_STATE_IDLE) {
				if (hoverActive && autoScrolling) {
					autoScroll();
				} else if (dropPending) {
					settleHoverCell();
				}
			}
		}
	};

	/**
	 * 列数を返す
	 */
	public int getNumColumnsCompat() {
		return getNumColumns();
	}

	// Clipping stays disabled so the hover cell can be drawn outside its children.
	@Override
	public void setClipChildren(boolean clipChildren) {
	}

	/**
	 * Shows the wrapped adapter's items in a temporary order during a drag, through a sparse map
	 * from displayed position to source position, and hides the dragged item's view. The data
	 * underneath is never reordered here.
	 */
	static class EditableWrapperAdapter extends BaseAdapter {

		private BaseAdapter wrappedBaseAdapter;
		long hiddenItemId = AdapterView.INVALID_ROW_ID;
		private DataSetObserver wrappedDataSetObserver;
		List<Map.Entry<Integer, Integer>> swapHistory =
				new LinkedList<Map.Entry<Integer, Integer>>();
		private SparseIntArray positionMapping = new SparseIntArray();

		public EditableWrapperAdapter(BaseAdapter baseAdapter) {
			// Both fields are still null in a new instance, so this branch does not run; the
			// wrapped adapter receives an observer that relays its change and invalidation events
			// to this wrapper's own notify methods.
			if (this.wrappedBaseAdapter != null && this.wrappedDataSetObserver != null) {
				this.wrappedBaseAdapter.unregisterDataSetObserver(this.wrappedDataSetObserver);
			}

			this.wrappedBaseAdapter = baseAdapter;

			if (this.wrappedDataSetObserver == null) {
				this.wrappedDataSetObserver = new DataSetObserver() {
					@Override
					public void onChanged() {
						super.onChanged();
						notifyDataSetChanged();
					}

					@Override
					public void onInvalidated() {
						super.onInvalidated();
						notifyDataSetInvalidated();
					}
				};
			}

			this.wrappedBaseAdapter.registerDataSetObserver(this.wrappedDataSetObserver);
		}

		@Override
		public int getCount() {
			// The mapping only permutes positions, so the count stays the same.
			return wrappedBaseAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return wrappedBaseAdapter.getItem(this.mapPosition(position));
		}

		@Override
		public long getItemId(int position) {
			return wrappedBaseAdapter.getItemId(this.mapPosition(position));
		}

		@Override
		public int getItemViewType(int position) {
			return wrappedBaseAdapter.getItemViewType(this.mapPosition(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = wrappedBaseAdapter.getView(
					this.mapPosition(position), convertView, parent);

			// Visibility is set on every bind because recycled views may still be invisible from a
			// previous bind.
			if (this.getItemId(position) == hiddenItemId) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return wrappedBaseAdapter.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return wrappedBaseAdapter.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			return wrappedBaseAdapter.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver dataSetObserver) {
			wrappedBaseAdapter.registerDataSetObserver(dataSetObserver);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
			wrappedBaseAdapter.unregisterDataSetObserver(dataSetObserver);
		}

		/**
		 * Keeps the mapping so that the two displayed positions exchange items. Swap (2,3) on an
		 * empty map stores 2→3; a later (3,2) matches that entry and deletes it, restoring
		 * identity. An entry already held at newPosition is moved under originalPosition.
		 */
		public final boolean recordSwap(int originalPosition, int newPosition) {
			this.swapHistory.add(
					new SimpleEntry<Integer, Integer>(originalPosition, newPosition));

			if (this.positionMapping.get(originalPosition, -1) == newPosition) {
				this.positionMapping.delete(originalPosition);
			} else if (this.positionMapping.get(newPosition, -1) == originalPosition) {
				this.positionMapping.delete(newPosition);
			} else {
				if (this.positionMapping.indexOfKey(newPosition) >= 0) {
					this.positionMapping.put(originalPosition,
							this.positionMapping.get(newPosition));
					this.positionMapping.delete(newPosition);
				} else {
					this.positionMapping.put(originalPosition, newPosition);
				}
			}

			return true;
		}

		/**
		 * The list and the map must be cleared together, since the map is derived from the swaps
		 * in the list.
		 */
		public final void clearSwaps() {
			this.swapHistory.clear();
			this.positionMapping.clear();
		}

		/**
		 * Explicit entries map directly; other positions follow values back to the start of their
		 * chain. After (2,3) then (3,4), the map is {2→3, 3→4}: 2 shows 3, 3 shows 4, and 4 walks
		 * 4→3→2 and shows 2, the order that replaying both swaps on real data gives.
		 */
		private int mapPosition(int position) {
			if (this.positionMapping.indexOfKey(position) >= 0) {
				return this.positionMapping.get(position);
			}

			int key = position;

			if (this.positionMapping.indexOfValue(position) >= 0) {
				while (this.positionMapping.indexOfValue(key) >= 0) {
					key = this.positionMapping.keyAt(this.positionMapping.indexOfValue(key));
				}
			}

			return key;
		}

		/**
		 * Immutable key with a settable value; equals and hashCode follow the Map.Entry contract
		 * by comparing both parts and XORing their hashes.
		 */
		public static class SimpleEntry<K, V> implements Serializable, Map.Entry<K, V> {

			private final K key;
			private V value;

			public SimpleEntry(K key, V value) {
				this.key = key;
				this.value = value;
			}

			public K getKey() {
				return key;
			}

			public V getValue() {
				return value;
			}

			public V setValue(V newValue) {
				V oldValue = this.value;
				this.value = newValue;
				return oldValue;
			}

			public boolean equals(Object o) {
				if (this == o) {
					return true;
				}

				if (o instanceof Map.Entry<?, ?>) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;

					return ((key == null ? e.getKey() == null : key.equals(e.getKey())) &&
							(value == null ? e.getValue() == null : value.equals(e.getValue())));
				}

				return false;
			}

			public int hashCode() {
				return (key == null ? 0 : key.hashCode()) ^
						(value == null ? 0 : value.hashCode());
			}

			public String toString() {
				return key + "=" + value;
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return this.wrappedBaseAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return this.wrappedBaseAdapter.isEnabled(position);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return this.wrappedBaseAdapter.getDropDownView(position, convertView, parent);
		}

	}

	/**
	 * Lays out header rows, content and footer rows as one flat list of cells. Each fixed view
	 * takes the first cell of a whole row, and the rest of that row is invisible placeholders.
	 * When footers exist, the last content row is padded to full width.
	 */
	static class HeaderFooterViewGridAdapter implements Filterable, WrapperListAdapter {
		final DataSetObservable dataSetObservable = new DataSetObservable();
		private final ListAdapter listAdapter;
		private final boolean wrappedFilterable;
		private int numColumns = 1;

		ArrayList<FixedViewInfo> headerViewInfos;
		ArrayList<FixedViewInfo> footerViewInfos;

		boolean allItemsEnabled;

		public HeaderFooterViewGridAdapter(ArrayList<FixedViewInfo> wHeaderViewInfos,
										   ArrayList<FixedViewInfo> wFooterViewInfos,
										   ListAdapter wListAdapter) {
			listAdapter = wListAdapter;
			wrappedFilterable = listAdapter instanceof Filterable;

			if (wHeaderViewInfos == null) {
				throw new IllegalArgumentException("headerViewInfos cannot be null");
			}
			headerViewInfos = wHeaderViewInfos;

			if (wFooterViewInfos == null) {
				throw new IllegalArgumentException("footerViewInfos cannot be null");
			}
			footerViewInfos = wFooterViewInfos;

			allItemsEnabled = areAllFixedViewsEnabled(headerViewInfos) &&
					areAllFixedViewsEnabled(footerViewInfos);
		}

		public int getCount() {
			// With 3 columns, 1 header, 1 footer and 7 items: 6 fixed cells plus 7 items plus
			// padding of 3-1-(9%3)=2 gives 15. With 6 items the padding is 0.
			int count = (headerViewInfos.size() + footerViewInfos.size()) * numColumns;
			if (listAdapter != null) {
				count += listAdapter.getCount();
				if (footerViewInfos.size() != 0 && listAdapter.getCount() != 0) {
					count += numColumns - 1 - (listAdapter.getCount() + numColumns - 1) % numColumns;
				}
			}
			return count;
		}

		public boolean areAllItemsEnabled() {
			if (listAdapter != null) {
				return allItemsEnabled && listAdapter.areAllItemsEnabled();
			} else {
				return true;
			}
		}

		public boolean isEnabled(int position) {
			final int adapterCount = listAdapter != null ? listAdapter.getCount() : 0;
			// Rounds the content up to whole rows; 7 items in 3 columns give 9.
			final int adapterPaddedCount = adapterCount == 0 ? 0 :
					(((adapterCount - 1) / numColumns) + 1) * numColumns;
			final int headerColumnCount = headerViewInfos.size() * numColumns;

			if (position < headerColumnCount) {
				// Only the first cell of a fixed row can be selectable; its placeholders never
				// are.
				return (position % numColumns == 0) ?
						headerViewInfos.get(position / numColumns).selectable : false;
			}

			final int footerColumnCount = headerColumnCount + adapterPaddedCount;

			if (position >= footerColumnCount) {
				position -= footerColumnCount;
				return (position % numColumns == 0) ?
						footerViewInfos.get(position / numColumns).selectable : false;
			}

			position -= headerColumnCount;

			if (listAdapter != null) {
				if (position < adapterCount) {
					return listAdapter.isEnabled(position);
				} else if (position < adapterPaddedCount) {
					return false;
				}
			}

			throw new ArrayIndexOutOfBoundsException(position + headerColumnCount);
		}

		public Object getItem(int position) {
			final int adapterCount = this.listAdapter != null ?
					this.listAdapter.getCount() : 0;
			final int adapterPaddedCount = adapterCount == 0 ? 0 :
					(((adapterCount - 1) / numColumns) + 1) * numColumns;
			final int headerColumnCount = headerViewInfos.size() * numColumns;

			if (position < headerColumnCount) {
				return (position % numColumns == 0) ?
						headerViewInfos.get(position / numColumns).data : null;
			}

			final int footerColumnCount = headerColumnCount + adapterPaddedCount;

			if (position >= footerColumnCount) {
				position -= footerColumnCount;
				return (position % numColumns == 0) ?
						footerViewInfos.get(position / numColumns).data : null;
			}

			position -= headerColumnCount;
			if (listAdapter != null) {
				if (position < adapterCount) {
					return this.listAdapter.getItem(position);
				} else if (position < adapterPaddedCount) {
					return null;
				}
			}

			throw new ArrayIndexOutOfBoundsException(position + headerColumnCount);
		}

		public long getItemId(int position) {
			final int headerColumnCount = headerViewInfos.size() * numColumns;

			if (listAdapter != null && position >= headerColumnCount) {
				position -= headerColumnCount;

				if (position < listAdapter.getCount()) {
					return listAdapter.getItemId(position);
				}
			}

			// Header, footer and padding cells all report -1.
			return -1;
		}

		public boolean hasStableIds() {
			if (listAdapter != null) {
				return listAdapter.hasStableIds();
			}

			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final int adapterCount = this.listAdapter != null ?
					this.listAdapter.getCount() : 0;
			final int adapterPaddedCount = adapterCount == 0 ? 0 :
					(((adapterCount - 1) / numColumns) + 1) * numColumns;
			final int headerColumnCount = this.headerViewInfos.size() * numColumns;

			if (position < headerColumnCount) {
				View headerViewContainer = this.headerViewInfos.get(position / numColumns).container;
				if (position % numColumns == 0) {
					return headerViewContainer;
				} else {
					if (convertView == null) {
						convertView = new View(parent.getContext());
					}
					convertView.setVisibility(View.INVISIBLE);
					// Placeholders copy the fixed view's height, so the row keeps the same height
					// across all columns.
					convertView.setMinimumHeight(headerViewContainer.getHeight());
					convertView.requestLayout();
					return convertView;
				}
			}

			final int footerColumnCount = headerColumnCount + adapterPaddedCount;

			if (position >= footerColumnCount) {
				position -= footerColumnCount;

				View footerViewContainer = footerViewInfos.get(position / numColumns).container;

				if (position % numColumns == 0) {
					return footerViewContainer;
				} else {
					if (convertView == null) {
						convertView = new View(parent.getContext());
					}
					convertView.setVisibility(View.INVISIBLE);
					convertView.setMinimumHeight(footerViewContainer.getHeight());
					convertView.requestLayout();
					return convertView;
				}
			}

			position -= headerColumnCount;

			if (listAdapter != null) {
				if (position < adapterCount) {
					return listAdapter.getView(position, convertView, parent);
				} else if (position < adapterPaddedCount) {
					// Padding cells reuse a view from the last item, made invisible, so they match
					// content cell sizes.
					convertView = listAdapter.getView(adapterCount - 1, convertView, parent);
					convertView.setVisibility(View.INVISIBLE);
					return convertView;
				}
			}

			throw new ArrayIndexOutOfBoundsException(position + headerColumnCount);
		}

		public int getItemViewType(int position) {
			final int adapterCount = listAdapter != null ? listAdapter.getCount() : 0;
			final int adapterPaddedCount = adapterCount == 0 ? 0 :
					(((adapterCount - 1) / numColumns) + 1) * numColumns;
			final int headerColumnCount = headerViewInfos.size() * numColumns;

			if (position < headerColumnCount && position % numColumns != 0) {
				// Placeholders use the type numbered after the wrapped types, which
				// getViewTypeCount reserves with its extra +1.
				return (listAdapter == null) ? 1 :
						listAdapter.getViewTypeCount();
			}

			final int footerColumnCount = headerColumnCount + adapterPaddedCount;

			if (position >= footerColumnCount && (position - footerColumnCount) % numColumns != 0) {
				return (listAdapter == null) ? 1 :
						listAdapter.getViewTypeCount();
			}

			position -= headerColumnCount;

			if (listAdapter != null && position >= 0) {
				if (position < adapterCount) {
					return listAdapter.getItemViewType(position);
				} else if (position < adapterPaddedCount) {
					// Fixed-view cells and padding return -2, a negative type, which list
					// recycling does not pool.
					return -2;
				}
			}

			return -2;
		}

		public int getViewTypeCount() {
			if (listAdapter != null) {
				return listAdapter.getViewTypeCount() + 1;
			}

			return 2;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers join both this wrapper's observable, used for fixed-view and column
			// changes, and the wrapped adapter's, so changes on either side reach the grid.
			dataSetObservable.registerObserver(observer);

			if (listAdapter != null) {
				listAdapter.registerDataSetObserver(observer);
			}
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservable.unregisterObserver(observer);

			if (listAdapter != null) {
				listAdapter.unregisterDataSetObserver(observer);
			}
		}

		public Filter getFilter() {
			if (wrappedFilterable) {
				return ((Filterable) listAdapter).getFilter();
			}

			return null;
		}

		public ListAdapter getWrappedAdapter() {
			return listAdapter;
		}

		public final void setNumColumns(int numColumns) {
			if (numColumns <= 0) {
				throw new IllegalArgumentException("Number of columns must be 1 or more");
			}

			// Notifies only on a real change, which lets onMeasure call this on every measure
			// pass.
			if (this.numColumns != numColumns) {
				this.numColumns = numColumns;
				dataSetObservable.notifyChanged();
			}
		}

		public boolean isEmpty() {
			return (listAdapter == null || listAdapter.isEmpty()) &&
					headerViewInfos.size() == 0 && footerViewInfos.size() == 0;
		}

		private static boolean areAllFixedViewsEnabled(ArrayList<FixedViewInfo> infos) {
			// A null or empty list counts as all enabled.
			if (infos != null) {
				for (FixedViewInfo info : infos) {
					if (!info.selectable) {
						return false;
					}
				}
			}

			return true;
		}
	}

	static class FixedViewInfo {
		/** The view to add to the grid */
		public View view;
		/**
		 * The container is what the grid receives for the row; view is the caller's view inside
		 * it.
		 */
		public ViewGroup container;
		/** The data backing the view. This is returned from {@link HeaderFooterViewGridAdapter#getItem(int)}. */
		public Object data;
		/** <code>true</code> if the fixed view should be selectable in the grid */
		public boolean selectable;

		private FixedViewInfo() {
		}
	}

	class FullWidthFixedViewLayout extends FrameLayout {

		public FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measures at the grid's width minus its padding instead of the cell width, keeping
			// the caller's measure mode, so the fixed view spans the whole row.
			int targetWidth = EditableGridView.this.getMeasuredWidth() - EditableGridView.this.getPaddingLeft() -
					EditableGridView.this.getPaddingRight();
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, widthMode), heightMeasureSpec);
		}
	}
}
