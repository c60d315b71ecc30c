/*
 * Wraps one of two reading views, a PageViewNovel or a PageViewComic, inside a FrameLayout and
 * forwards settings, queries and listeners to whichever one is active, as chosen by the isComic
 * flag. Each setter stores its value in a field of this class and then forwards it, so the value
 * outlives the child. rebuildPageView discards the old child, creates a new one, and replays the
 * stored values onto it. Most getters copy the child's current value back into the same field, so
 * that field is also the fallback returned when no child exists. The constructors leave no child
 * attached, so queries return null or stored defaults until setContents or setContentsWithPage
 * builds one.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nfbookreader.scalescroll.ScrollAction;
import com.talbeza.util.epub.AbstractJSONContainer;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;
import java.util.Set;

/**
 * Implements SearchManager itself. Each search call goes to the active child's own manager, so
 * callers can keep searching through this view after the child has been replaced.
 */
public class PageView extends FrameLayout

		implements SearchManager {
	private static final LogicalDirection DEFAULT_DIRECTION = LogicalDirection.BACKWARD;

	/**
	 * Page-turn styles forwarded to the child. SCROLL is the only type for which
	 * shouldUseComicView can choose the comic view, so changing it can switch the kind of child.
	 */
	@SuppressWarnings("deprecation") //AnimationType.UNKNOWN
	public	enum	AnimationType {
		@SuppressWarnings("dep-ann") //AnimationType.UNKNOWN
		@Deprecated
		UNKNOWN,
		SLIDE_WITHOUT_ANIMATION,
		CURL,
		SLIDE,
		SCROLL,
		NONE,
	}

	public	enum	ScrollDirection {		// コンテンツを表示する為のスクロール方向
		UNKNOWN,
		VERTICAL,
		HORIZONTAL,
	}

	public enum ScrollState {
		SCROLL_START_TO_LEFT,
		SCROLL_START_TO_RIGHT,
		SCROLL_FINISHED,
		SCROLLING,
	}

	public interface OnPageChangedListener extends EventListener {
		/**
		 * ビューに表示しているページが変わったときに呼び出されるメソッド
		 */
		public void onPageChanged();
	}

	public interface PageChangeFailureListener extends EventListener {
	}

	public interface BadContentListener extends EventListener {
	}

	/**
	 * Passed unchanged to the active child by setAnalysisListener and rebuildPageView; this class
	 * never calls these methods itself.
	 */
	public interface AnalysisListener extends EventListener {
		public void onAnalysisStart();

		public void onAnalysisEnd();
	}

	public interface SelectionListener extends EventListener {
	}

	/**
	 * Like the other listener interfaces here, it is stored in a field and handed to each new
	 * child, so it survives a rebuild.
	 */
	public interface DrawListener extends EventListener {
		public void onDrawStart();
		public void onDrawEnd();
	}

	public interface LowResolutionModeListener extends EventListener {
	}
	public interface ScaleListener extends EventListener {
	}

	/**
	 * Unlike the listener interfaces above, this does not extend EventListener. It is stored in
	 * scalingListener and forwarded to the child, which reports a ScaleProperties at each progress
	 * step and at the end.
	 */
	public interface ScaleProgressListener {
		public void onScaleProgressStart();
		public void onScaleProgress(ScaleProperties scaleProperties);
		public void onScaleProgressEnd(ScaleProperties scaleProperties);
	}

	public interface HighlightListener extends EventListener {
	}

	public interface CustomViewListener extends EventListener {
	}

	public interface CustomViewHiddenCallback extends EventListener {
	}

	public interface PageAnalyticsListener extends EventListener{
		public enum PageAnalyticsType { PAGE_CHANGE, PAGE_ZOOM, PAGE_SCROLL }
		/**
		 * Pairs a page index with that page's bounds for PageAnalyticsListener consumers.
		 */
		public class PageAnalyticsArea {
			public int pageIndex;
			public RectF bounds;
			/**
			 * The no-argument form leaves the index at Integer.MIN_VALUE and the bounds as an
			 * empty RectF. Integer.MIN_VALUE is also what getCurrentPageNo returns when no child
			 * exists.
			 */
			public PageAnalyticsArea() {
				this.pageIndex = Integer.MIN_VALUE;
				this.bounds = new RectF();
			}
			/**
			 * The given RectF reference is stored as is, not copied, so later changes the caller
			 * makes to it show through in this area.
			 */
			public PageAnalyticsArea(int index, RectF bounds) {
				this.pageIndex = index;
				this.bounds = bounds;
			}
		}
	}

	/**
	 * Stored in audioPlayingType, which defaults to PAUSE_ON_PAGE_CHANGE, and pushed to every
	 * child that rebuildPageView creates.
	 */
	public enum AudioPlayingType {
		PAUSE_ON_PAGE_CHANGE,
		PAUSE_ON_FILE_CHANGE,
		PLAY_ON_EXTERNAL_MEDIA_PLAYER;
	}

	/**
	 * Only setStartSelectionHandle and setEndSelectionHandle set these flags to false.
	 * rebuildPageView pushes a stored handle to the new child only when its flag is false, so a
	 * child otherwise keeps its own handle.
	 */
	private boolean isStartSelectionHandleDefault = true; //true ⇒ デフォルトの SelectionHandle を使用する
	private boolean isEndSelectionHandleDefault = true;   //true ⇒ デフォルトの SelectionHandle を使用する

	private SelectionHandle startSelectionHandle;
	private SelectionHandle endSelectionHandle;

	/**
	 * Every forwarding method uses this flag to choose a child. shouldUseComicView recomputes it
	 * in setContents, setContentsWithPage and setAnimationType. After rebuildPageView, the child
	 * of the other kind is null.
	 */
	boolean isComic;

	/**
	 * Kept so that rebuildPageView can build each new child with the same context and XML
	 * attributes this view was inflated with.
	 */
	private Context context = null;
	private AttributeSet attributeSet = null;
	/**
	 * Package-visible. After rebuildPageView at most one of the two is non-null, and both are null
	 * from the end of construction until content is first set.
	 */
	PageViewNovel novelView;
	PageViewComic comicView;

	private OnPageChangedListener onPageChangedListener = null;
	private PageChangeFailureListener pageChangeFailureListener = null;
	private BadContentListener badContentListener = null;
	private DrawListener drawListener = null;
	private OutOfMemoryErrorHandler outOfMemoryErrorHandler = null;
	private SelectionListener selectionListener = null;
	private HighlightListener highlightListener = null;
	private CustomViewListener customViewListener = null;
	private UserEventListener userEventListener = null;
	private ContentMessage.ContentMessageListener messageListener = null;
	private boolean keepScale = false;
	private PageAnalyticsListener pageAnalyticsListener = null;

	/**
	 * Builds a temporary PageViewNovel only to read its defaults. isComic is false and novelView
	 * is set, so most get... calls below copy the novel view's value into the matching field. A
	 * few values are read directly from the novel view's members instead. The temporary view is
	 * then destroyed and nulled, and these fields are what rebuildPageView later applies to the
	 * real child.
	 */
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attributeSet = attrs;

		isComic = false;
		novelView = new PageViewNovel(this.context, this.attributeSet);

		getAnimationType();
		getSlideAnimationDuration();

		// isComic was just set to false, so only the novel branch runs. The value comes straight
		// from the animator inside the novel view's scale scroller, because no getter exists for
		// it.
		if (isComic) {
			if (comicView != null) {
				scrollAnimationEnabled = false;
			}
		} else {
			if (novelView != null) {
				scrollAnimationEnabled = novelView.sheetPlacer.scaleScroller.animator.animated;
			}
		}

		getPageSwitchThresholdRatio();

		if (isComic) {
			if (comicView != null) {
				sheetSwitchByFlingEnabledWhenScaling = false;
			}
		} else {
			if (novelView != null) {
				sheetSwitchByFlingEnabledWhenScaling = novelView.sheetPlacer.scaleScroller.animateScale;
			}
		}

		getGutterIsDrawn();
		getScrollDirectionIsLocked();
		if (isComic) {
			if (comicView != null) {
				userEventListenerEnabled = comicView.userEventListenerEnabled;
			}
		} else {
			if (novelView != null) {
				userEventListenerEnabled = novelView.userEventListenerEnabled;
			}
		}

		getSelectionHighlightColor();

		// Reset before reading, so it would stay false if no child were present. Here novelView
		// exists, so the novel view's pinchEnabled is what gets stored.
		pinchEnabled = false;

		if (isComic) {
			if (comicView != null) {
				pinchEnabled = comicView.pinchEnabled;
			}
		} else {
			if (novelView != null) {
				pinchEnabled = novelView.pinchEnabled;
			}
		}

		getMaxZoomRate();

		getMaxClampedScale();

		getMinDynamicScale();

		getDefaultColor();

		getScalingFrameColor();

		getInterpageSpace();

		getInterpageSpaceColor();

		getContentsPreviewID();
		getKeepScale();

		// The temporary view was never passed to addView, so destroying and nulling it leaves this
		// FrameLayout with no child.
		novelView.destroy();
		novelView = null;
	}

	/**
	 * Delegates to the two-argument constructor, which already reads the defaults. It then resets
	 * the context and attributes and runs the same reading sequence again with a second temporary
	 * novel view, which it also destroys.
	 */
	public PageView(Context context) {
		this(context, null);
		this.context = context;
		this.attributeSet = null;

		isComic = false;
		novelView = new PageViewNovel(this.context, this.attributeSet);

		getAnimationType();
		getSlideAnimationDuration();

		if (isComic) {
			if (comicView != null) {
				scrollAnimationEnabled = false;
			}
		} else {
			if (novelView != null) {
				scrollAnimationEnabled = novelView.sheetPlacer.scaleScroller.animator.animated;
			}
		}

		getPageSwitchThresholdRatio();

		if (isComic) {
			if (comicView != null) {
				sheetSwitchByFlingEnabledWhenScaling = false;
			}
		} else {
			if (novelView != null) {
				sheetSwitchByFlingEnabledWhenScaling = novelView.sheetPlacer.scaleScroller.animateScale;
			}
		}

		getGutterIsDrawn();
		getScrollDirectionIsLocked();
		if (isComic) {
			if (comicView != null) {
				userEventListenerEnabled = comicView.userEventListenerEnabled;
			}
		} else {
			if (novelView != null) {
				userEventListenerEnabled = novelView.userEventListenerEnabled;
			}
		}

		getSelectionHighlightColor();

		pinchEnabled = false;

		if (isComic) {
			if (comicView != null) {
				pinchEnabled = comicView.pinchEnabled;
			}
		} else {
			if (novelView != null) {
				pinchEnabled = novelView.pinchEnabled;
			}
		}

		getMaxZoomRate();

		getMaxClampedScale();

		getMinDynamicScale();

		getDefaultColor();

		getScalingFrameColor();

		getInterpageSpace();

		getInterpageSpaceColor();

		getContentsPreviewID();
		getKeepScale();

		novelView.destroy();
		novelView = null;
	}

	/**
	 * If a child exists, its animation type replaces the cached one. Otherwise the last value set
	 * here is returned, starting as CURL. shouldUseComicView calls this, so the view-kind decision
	 * sees the child's type when a child exists.
	 */
	public AnimationType getAnimationType() {
		if (isComic) {
			if (comicView != null) {
				animationType = comicView.getAnimationType();
			}
		} else {
			if (novelView != null) {
				animationType = novelView.getAnimationType();
			}
		}

		return animationType;
	}

	private AnimationType animationType = AnimationType.CURL;

	/**
	 * Null is rejected before anything is stored. The comic view is chosen only for SCROLL, so a
	 * new type can change which kind of child the current book needs. In that case the current
	 * page is saved and the book is reopened in the other kind of view.
	 */
	public void	setAnimationType(AnimationType type) {
		if (type == null) {
			throw	new	NullPointerException();
		}

		animationType = type;


		if (isComic) {
			if (comicView != null) {
				comicView.setAnimationType(type);
			}
		} else {
			if (novelView != null) {
				novelView.setAnimationType(type);
			}
		}

		// マルチコンテンツモデルフラグの再設定。
		Book book = getBook();
		// Computed after the new type is stored and, if a child exists, passed to it, so the
		// getAnimationType call inside shouldUseComicView sees the new type. Example: a BookEPUB
		// with an AbstractJSONContainer shown in the novel view with CURL, then switched to
		// SCROLL, gives true here while isComic is still false.
		boolean currentIsComic = shouldUseComicView(book);

		if (isComic != currentIsComic) {
			isComic = shouldUseComicView(book);
			Serializable page = null;

			// Reads the page from whichever child still exists, checking comicView first.
			// getPageReference cannot be used, because isComic has already flipped and the child
			// of the new kind is still null.
			if (comicView != null) {
				page = comicView.getPageReference();
			}else if (novelView != null) {
				page = novelView.getPageReference();
			}

			// A saved page reopens the book at that page. Otherwise it opens with setContents at
			// the child's default position.
			if (book != null) {
				if (page != null) {
					setContentsWithPage(book, page);
				} else {
					setContents(book);
				}
			} else {
				// With no book, an empty child of the new kind is still built and given all stored
				// settings.
				rebuildPageView();
			}
		} else {
			// The kind of view is unchanged, so a loaded book is only reloaded in place, passing
			// false for fullRender. With no book, nothing more happens.
			if (book != null) {
				reloadContents(false);
			}
		}

		return;
	}

	private ScrollDirection scrollDirection = ScrollDirection.VERTICAL;

	/**
	 * Null is rejected. The stored value, VERTICAL by default, is reapplied to every rebuilt
	 * child.
	 */
	public void setScrollDirection(ScrollDirection direction) {
		if (direction == null) {
			throw	new	NullPointerException();
		}
		scrollDirection = direction;

		if (isComic) {
			if (comicView != null) {
				comicView.setScrollDirection(direction);
			}
		} else {
			if (novelView != null) {
				novelView.setScrollDirection(direction);
			}
		}
		return;
	}

	/**
	 * Refreshes the cached action from the active child when one exists. Otherwise it returns the
	 * last value set, starting as SWITCH_SHEET.
	 */
	public ScrollAction getGoNeighborPageScrollAction() {
		if (isComic) {
			if (comicView != null) {
				goNeighborPageScrollAction = comicView.getGoNeighborPageScrollAction();
			}
		} else {
			if (novelView != null) {
				goNeighborPageScrollAction = novelView.getGoNeighborPageScrollAction();
			}
		}

		return goNeighborPageScrollAction;
	}

	private ScrollAction goNeighborPageScrollAction = ScrollAction.SWITCH_SHEET;

	/**
	 * Accepts null and forwards it to the current child. rebuildPageView skips a null action, so a
	 * later child keeps its own default.
	 */
	public void setGoNeighborPageScrollAction(ScrollAction action) {
		goNeighborPageScrollAction = action;
		if (isComic) {
			if (comicView != null) {
				comicView.setGoNeighborPageScrollAction(action);
			}
		} else {
			if (novelView != null) {
				novelView.setGoNeighborPageScrollAction(action);
			}
		}
		return;
	}

	public int getSlideAnimationDuration() {
		if (isComic) {
			if (comicView != null) {
				slideAnimationDuration = comicView.getSlideAnimationDuration();
			}
		} else {
			if (novelView != null) {
				slideAnimationDuration = novelView.getSlideAnimationDuration();
			}
		}

		return slideAnimationDuration;
	}

	private int slideAnimationDuration = 250;

	public void	setSlideAnimationDuration(int duration) {
		slideAnimationDuration = duration;

		if (isComic) {
			if (comicView != null) {
				comicView.setSlideAnimationDuration(duration);
			}
		} else {
			if (novelView != null) {
				novelView.setSlideAnimationDuration(duration);
			}
		}
		return;
	}

	/**
	 * No getter exists for this flag. The constructors fill it from the novel view's scroller
	 * animator, and rebuildPageView always pushes it to the new child.
	 */
	private boolean scrollAnimationEnabled = true;

	public void	setScrollAnimationEnabled	(boolean enabled) {
		scrollAnimationEnabled = enabled;
		if (isComic) {
			if (comicView != null) {
				comicView.setScrollAnimationEnabled(enabled);
			}
		} else {
			if (novelView != null) {
				novelView.setScrollAnimationEnabled(enabled);
			}
		}
		return;
	}

	public float getPageSwitchThresholdRatio() {
		if (isComic) {
			if (comicView != null) {
				pageSwitchThresholdRatio = comicView.getPageSwitchThresholdRatio();
			}
		} else {
			if (novelView != null) {
				pageSwitchThresholdRatio = novelView.getPageSwitchThresholdRatio();
			}
		}

		return pageSwitchThresholdRatio;
	}

	private float pageSwitchThresholdRatio = 0.5f;

	public void	setPageSwitchThresholdRatio(float ratio) {
		pageSwitchThresholdRatio = ratio;
		if (isComic) {
			if (comicView != null) {
				comicView.setPageSwitchThresholdRatio(ratio);
			}
		} else {
			if (novelView != null) {
				novelView.setPageSwitchThresholdRatio(ratio);
			}
		}
		return;
	}

	private boolean sheetSwitchByFlingEnabledWhenScaling = true;

	/**
	 * The two children expose this setter under different spellings. Both receive the same flag,
	 * which rebuildPageView reapplies after every rebuild.
	 */
	public void	setSheetSwitchByFlingEnabledWhenScaling	(boolean enabled) {
		sheetSwitchByFlingEnabledWhenScaling = enabled;
		if (isComic) {
			if (comicView != null) {
				comicView.setSheetSwitchByFlingEnabledWhenScaling(enabled);
			}
		} else {
			if (novelView != null) {
				novelView.setSheetSwitchByFlingEnabledWhenScalling(enabled);
			}
		}
		return;
	}

	/**
	 * Holds the detector set here so it can be given to each rebuilt child. getGestureDetector
	 * asks the child instead and returns null when no child exists; it never falls back to this
	 * field.
	 */
	private GestureDetector gestureDetector = null;

	public GestureDetector getGestureDetector() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getGestureDetector();
			}
		} else {
			if (novelView != null) {
				return novelView.getGestureDetector();
			}
		}

		return null;
	}

	public void setGestureDetector(GestureDetector detector) {
		gestureDetector = detector;
		if (isComic) {
			if (comicView != null) {
				comicView.setGestureDetector(detector);
			}
		} else {
			if (novelView != null) {
				novelView.setGestureDetector(detector);
			}
		}

		return;
	}

	/**
	 * Returns the child's page bounds, or null when no child exists.
	 */
	public Rect[] getCurrentPageBounds() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getCurrentPageBounds();
			}
		} else {
			if (novelView != null) {
				return novelView.getCurrentPageBounds();
			}
		}

		return null;
	}


	/**
	 * Chooses the view kind from the book, then always rebuilds the child, even when the kind did
	 * not change. Every load therefore starts from a fresh child that carries the stored settings.
	 * A null book or a non-EPUB book gives the novel view.
	 */
	public void	setContents	(Book book) {
		isComic = shouldUseComicView(book);
		rebuildPageView();

		if (isComic) {
			comicView.setContents(book);
		} else {
			novelView.setContents(book);
		}

		return;
	}

	/**
	 * Same as setContents, but opens at the given page reference. The comic view receives it
	 * through openBook and the novel view through loadBook.
	 */
	public void	setContentsWithPage(Book mBook, Serializable index) {
		isComic = shouldUseComicView(mBook);
		rebuildPageView();
		if (isComic) {
			comicView.openBook(mBook, index);
		} else {
			novelView.loadBook(mBook, index);
		}
	}

	/** Get display type from book **/
	private boolean shouldUseComicView(Book book) {
		// True only for a BookEPUB whose getContainer result is an AbstractJSONContainer
		// while the animation type is SCROLL. A null book or any other Book type gives false.
		boolean	result = false;

		if (book instanceof BookEPUB) {
			BookEPUB	book_epub = (BookEPUB)book;
			Object	contents_ref = book_epub.getContainer();
			// Both conditions must hold. getAnimationType also refreshes animationType from the
			// active child, so the outcome can depend on the type the current child reports rather
			// than only the last value set here.
			if (contents_ref instanceof AbstractJSONContainer && getAnimationType() == AnimationType.SCROLL) {
				Log.error();
				result = true;
			} else {
				Log.error();
				result = false;
			}
		}
		return	result;
	}

	/**
	 * The provider is set only when present, but the manager is always passed, including null when
	 * no advertisement is loaded.
	 */
	private void applyAdvertisementToComic() {
		if (advertisementViewProvider != null) {
			comicView.setAdvertisementViewProvider(advertisementViewProvider);
		}
		comicView.setAdvertisementManager(advertisementManager);
	}

	/**
	 * Novel-side counterpart of applyAdvertisementToComic, with the same null handling for the
	 * provider and the manager.
	 */
	private void applyAdvertisementToNovel() {
		if (advertisementViewProvider != null) {
			novelView.setAdvertisementViewProvider(advertisementViewProvider);
		}
		novelView.setAdvertisementManager(advertisementManager);
	}

	/**
	 ** rebuild Pageview
	 **/
	private void rebuildPageView() {
		// The link highlight manager is set on one child, so the old one is cleared and released
		// before that child goes away. A new manager is created below for the new child.
		if (linkHighlightManager != null) {
			linkHighlightManager.clear();
			linkHighlightManager.release();
			linkHighlightManager = null;
		}

		// Whichever children exist are detached and released before the replacement is built. The
		// comic view is freed with releaseResources and the novel view with destroy.
		if (comicView != null) {
			removeView(comicView);
			comicView.releaseResources();
			comicView = null;
		}
		if (novelView != null) {
			removeView(novelView);
			novelView.destroy();
			novelView = null;
		}

		// Views that the advertisement manager placed are removed. The manager itself is kept and
		// given to the new child at the end.
		if (advertisementManager != null) {
			advertisementManager.removeAllViews();
		}

		if (isComic) {
			// Each rebuild constructs a new comic view from the stored context and attributes.
			comicView = new PageViewComic(context, attributeSet);
			linkHighlightManager = new LinkHighlightManager(this);
			comicView.setLinkHighlightManager(linkHighlightManager);
			// The provider and overlay are linked only when a provider was set earlier. Otherwise
			// setLinkAreaHighlightViewProvider fills both in later.
			if (linkAreaHighlightViewProvider != null) {
				linkHighlightManager.viewProvider = linkAreaHighlightViewProvider;
				linkHighlightManager.overlayView = comicView;
			}
			// Index 0 places the child beneath any other views already in this FrameLayout, so
			// those draw on top of the page.
			addView(comicView, 0);
			// Listeners and helpers are copied only when non-null, so the new child keeps its own
			// defaults for anything never set here.
			if(analysisListener != null)
				comicView.setAnalysisListener(analysisListener);
			if(lowResolutionModeListener != null)
				comicView.setLowResolutionModeListener(lowResolutionModeListener);
			if(drawListener != null)
				comicView.setDrawListener(drawListener);

			if (this.goNeighborPageScrollAction != null) {
				comicView.setGoNeighborPageScrollAction(this.goNeighborPageScrollAction);
			}
			if(gestureDetector != null) {
				comicView.setGestureDetector(gestureDetector);
			}
			if (onPageChangedListener != null) {
				comicView.setOnPageChangedListener(onPageChangedListener);
			}
			if (pageChangeFailureListener != null) {
				comicView.setPageChangeFailureListener(pageChangeFailureListener);
			}
			if (badContentListener != null) {
				comicView.setBadContentListener(badContentListener);
			}
			if (pageAnalyticsListener != null) {
				comicView.setPageAnalyticsListener(pageAnalyticsListener);
			}
			if (scaleListener != null) {
				comicView.setScaleListener(scaleListener);
			}
			if (messageListener != null) {
				comicView.setMessageListener(messageListener);
			}
			if (outOfMemoryErrorHandler != null) {
				comicView.setOutOfMemoryErrorHandler(outOfMemoryErrorHandler);
			}
			if (selectionListener != null) {
				comicView.setSelectionListener(selectionListener);
			}
			if (highlightListener != null) {
				comicView.setHighlightListener(highlightListener);
			}
			if (customViewListener != null) {
				comicView.setCustomViewListener(customViewListener);
			}
			if (userEventListener != null) {
				comicView.setUserEventListener(userEventListener);
			}
			if(scalingListener != null) {
				comicView.setScalingListener(scalingListener);
			}
			if (progressDialogManager != null) {
				comicView.setProgressDialogManager(progressDialogManager);
			}
			// Plain values are always copied. Their fields hold either a value read in the
			// constructor or one from a setter.
			comicView.setScrollDirection(this.scrollDirection);
			comicView.setAnimationType(this.animationType);
			comicView.setSlideAnimationDuration(this.slideAnimationDuration);
			comicView.setScrollAnimationEnabled(this.scrollAnimationEnabled);
			comicView.setPageSwitchThresholdRatio(pageSwitchThresholdRatio);
			comicView.setSheetSwitchByFlingEnabledWhenScaling(this.sheetSwitchByFlingEnabledWhenScaling);
			comicView.setGutterIsDrawn(gutterIsDrawn);
			comicView.setScrollDirectionIsLocked(scrollDirectionIsLocked);
			comicView.setUserEventListenerEnabled(userEventListenerEnabled);
			if (horizontalScrollIndicator != null) {
				comicView.setHorizontalScrollIndicator(horizontalScrollIndicator);
			}
			if (verticalScrollIndicator != null) {
				comicView.setVerticalScrollIndicator(verticalScrollIndicator);
			}

			comicView.setSelectionHighlightColor(selectionHighlightColor);
			if (loadingImage != null) {
				comicView.setLoadingImage(loadingImage);
			}
			comicView.setLoadingImageBackgroundColor(loadingImageBackgroundColor);
			comicView.setPinchEnabled(pinchEnabled);
			comicView.setMaxZoomRate(maxZoomRate);
			comicView.setMaxClampedScale(maxClampedScale);
			comicView.setMinDynamicScale(minDynamicScale);
			comicView.setDefaultColor(defaultColor);
			if(highlightPaint !=null) {
				comicView.setHighlightPaint(highlightPaint);
			}

			comicView.setScalingFrameColor(scalingFrameColor);

			comicView.setInterpageSpace(interpageSpace);
			comicView.setInterpageSpaceColor(interpageSpaceColor);

			if (contentsPreviewId != null) {
				comicView.setContentsPreviewID(contentsPreviewId);
			}

			comicView.setKeepScale(this.keepScale);
			comicView.setAudioPlayingType(this.audioPlayingType);
			// Custom handles are pushed only after a setter marked them non-default. Otherwise the
			// child keeps its built-in handles.
			if (!isStartSelectionHandleDefault) {
				comicView.setStartSelectionHandle(startSelectionHandle);
			}

			if (!isEndSelectionHandleDefault) {
				comicView.setEndSelectionHandle(endSelectionHandle);
			}

			comicView.setFlickSwitchingEnabled(this.flickSwitchingEnabled);

			if (videoLoadingProgressView != null) {
				comicView.setVideoLoadingProgressView(videoLoadingProgressView);
			}

			if (defaultVideoPoster != null) {
				comicView.setDefaultVideoPoster(defaultVideoPoster);
			}

			if (externalMediaPlayerListener != null) {
				comicView.setExternalMediaPlayerListener(externalMediaPlayerListener);
			}

			// Advertisement settings go last, after the child has been added and configured.
			applyAdvertisementToComic();

		} else {
			// Novel-side mirror of the comic branch, with the same order of listener wiring and
			// settings.
			novelView = new PageViewNovel(context, attributeSet);
			linkHighlightManager = new LinkHighlightManager(this);
			novelView.setLinkHighlightManager(linkHighlightManager);
			if (linkAreaHighlightViewProvider != null) {
				linkHighlightManager.viewProvider = linkAreaHighlightViewProvider;
				linkHighlightManager.overlayView = novelView;
			}
			addView(novelView, 0);
			if(analysisListener != null)
				novelView.setAnalysisListener(analysisListener);
			if(lowResolutionModeListener != null)
				novelView.setLowResolutionModeListener(lowResolutionModeListener);
			if(drawListener != null)
				novelView.setDrawListener(drawListener);

			if (this.goNeighborPageScrollAction != null) {
				novelView.setGoNeighborPageScrollAction(this.goNeighborPageScrollAction);
			}
			if(gestureDetector != null) {
				novelView.setGestureDetector(gestureDetector);
			}
			if (onPageChangedListener != null) {
				novelView.setOnPageChangedListener(onPageChangedListener);
			}
			if (pageChangeFailureListener != null) {
				novelView.setPageChangeFailureListener(pageChangeFailureListener);
			}
			if (badContentListener != null) {
				novelView.setBadContentListener(badContentListener);
			}
			if (pageAnalyticsListener != null) {
				novelView.setPageAnalyticsListener(pageAnalyticsListener);
			}
			if (scaleListener != null) {
				novelView.setScaleListener(scaleListener);
			}
			if (messageListener != null) {
				novelView.setMessageListener(messageListener);
			}
			if (outOfMemoryErrorHandler != null) {
				novelView.setOutOfMemoryErrorHandler(outOfMemoryErrorHandler);
			}
			if (selectionListener != null) {
				novelView.setSelectionListener(selectionListener);
			}
			if (highlightListener != null) {
				novelView.setHighlightListener(highlightListener);
			}

			if (customViewListener != null) {
				novelView.setCustomViewListener(customViewListener);
			}

			if (userEventListener != null) {
				novelView.setUserEventListener(userEventListener);
			}
			if(scalingListener != null) {
				novelView.setScalingListener(scalingListener);
			}
			if (progressDialogManager != null) {
				novelView.setProgressDialogManager(progressDialogManager);
			}
			novelView.setScrollDirection(scrollDirection);
			novelView.setAnimationType(animationType);
			novelView.setSlideAnimationDuration(slideAnimationDuration);
			novelView.setScrollAnimationEnabled(scrollAnimationEnabled);
			novelView.setPageSwitchThresholdRatio(pageSwitchThresholdRatio);
			novelView.setSheetSwitchByFlingEnabledWhenScalling(sheetSwitchByFlingEnabledWhenScaling);
			novelView.setGutterIsDrawn(gutterIsDrawn);
			novelView.setScrollDirectionIsLocked(scrollDirectionIsLocked);
			novelView.setUserEventListenerEnabled(userEventListenerEnabled);
			// Unlike the comic branch, both scroll indicators are passed even when null.
			novelView.setHorizontalScrollIndicator(horizontalScrollIndicator);
			novelView.setVerticalScrollIndicator(verticalScrollIndicator);
			novelView.setSelectionHighlightColor(selectionHighlightColor);
			if (loadingImage != null) {
				novelView.setLoadingImage(loadingImage);
			}
			novelView.setLoadingImageBackgroundColor(loadingImageBackgroundColor);
			novelView.setPinchEnabled(pinchEnabled);
			novelView.setMaxZoomRate(maxZoomRate);
			novelView.setMaxClampedScale(maxClampedScale);
			novelView.setMinDynamicScale(minDynamicScale);
			novelView.setDefaultColor(defaultColor);
			if(highlightPaint !=null) {
				novelView.setHighlightPaint(highlightPaint);
			}

			novelView.setScalingFrameColor(scalingFrameColor);

			novelView.setInterpageSpace(interpageSpace);
			novelView.setInterpageSpaceColor(interpageSpaceColor);

			if (contentsPreviewId != null) {
				novelView.setContentsPreviewID(contentsPreviewId);
			}

			novelView.setKeepScale(this.keepScale);
			novelView.setAudioPlayingType(this.audioPlayingType);

			if (!isStartSelectionHandleDefault) {
				novelView.setStartSelectionHandle(startSelectionHandle);
			}

			if (!isEndSelectionHandleDefault) {
				novelView.setEndSelectionHandle(endSelectionHandle);
			}

			novelView.setFlickSwitchingEnabled(this.flickSwitchingEnabled);

			if (videoLoadingProgressView != null) {
				novelView.setVideoLoadingProgressView(videoLoadingProgressView);
			}

			if (defaultVideoPoster != null) {
				novelView.setDefaultVideoPoster(defaultVideoPoster);
			}

			if (externalMediaPlayerListener != null) {
				novelView.setExternalMediaPlayerListener(externalMediaPlayerListener);
			}

			applyAdvertisementToNovel();
		}

		// Rebinds searchManager to the new child's manager and attaches any stored result
		// receiver. The return value is not needed here.
		getSearchManager();
	}

	private boolean scrollDirectionIsLocked;

	/**
	 * Reads the lock flag from the active child when one exists, and otherwise returns the stored
	 * flag.
	 */
	public boolean getScrollDirectionIsLocked(){
		if (isComic) {
			if (comicView != null) {
				scrollDirectionIsLocked = comicView.getScrollDirectionIsLocked();
			}
		} else {
			if (novelView != null) {
				scrollDirectionIsLocked = novelView.getScrollDirectionIsLocked();
			}
		}
		return	scrollDirectionIsLocked;
	}

	public void setScrollDirectionIsLocked(boolean isLocked){
		scrollDirectionIsLocked = isLocked;
		if (isComic) {
			if (comicView != null) {
				comicView.setScrollDirectionIsLocked(isLocked);
			}
		} else {
			if (novelView != null) {
				novelView.setScrollDirectionIsLocked(isLocked);
			}
		}
		return;
	}

	private boolean userEventListenerEnabled = false;

	public void setUserEventListenerEnabled(boolean userEventListenerEnabled) {
		this.userEventListenerEnabled = userEventListenerEnabled;
		if (isComic) {
			if (comicView != null) {
				comicView.setUserEventListenerEnabled(this.userEventListenerEnabled);
			}
		} else {
			if (novelView != null) {
				novelView.setUserEventListenerEnabled(this.userEventListenerEnabled);
			}
		}
	}

	/**
	 * Returns null when no child exists. setAnimationType treats that null as "no book loaded".
	 */
	public Book getBook() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getBook();
			}
		} else {
			if (novelView != null) {
				return novelView.getBook();
			}
		}

		return null;
	}

	public PageNoManager getPageNoManager() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getPageNoManager();
			}
		} else {
			if (novelView != null) {
				return novelView.getPageNoManager();
			}
		}

		return null;
	}

	/**
	 * Returns the active child's hasNextPage result, or false when no child exists.
	 */
	public final boolean isPageTransitioning() {
		if (isComic) {
			if (comicView != null) {
				return comicView.hasNextPage();
			}
		} else {
			if (novelView != null) {
				return novelView.hasNextPage();
			}
		}
		return false;
	}

	/**
	 * 指定のページに移動する
	 * @param	no	目的のページ番号
	 */
	public final boolean isPageMovable(int no) {
		// Forwards the page number to the comic view's showPage or the novel view's goToPage and
		// returns that call's boolean. It returns false when no child exists.
		if (isComic) {
			if (comicView != null) {
				return comicView.showPage(no);
			}
		} else {
			if (novelView != null) {
				return novelView.goToPage(no);
			}
		}
		return false;
	}

	public Index	getCaptionedPageReference() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getCaptionedPageReference();
			}
		} else {
			if (novelView != null) {
				return novelView.getCaptionedPageReference();
			}
		}

		return null;
	}

	/**
	 * This is the value setAnimationType saves before switching view kinds, so it must reopen the
	 * same place when passed to setContentsWithPage.
	 */
	public Serializable getPageReference() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getPageReference();
			}
		} else {
			if (novelView != null) {
				return novelView.getPageReference();
			}
		}

		return null;
	}

	public List<Index> getCaptionedPageReferenceList() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getCaptionedPageReferenceList();
			}
		} else {
			if (novelView != null) {
				return novelView.getCaptionedPageReferenceList();
			}
		}

		return null;
	}

	public List<Serializable> getPageReferenceList() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getPageReferenceList();
			}
		} else {
			if (novelView != null) {
				return novelView.getPageReferenceList();
			}
		}

		return null;
	}

	/** refで指定するページが全体のうち何ページ目かを調べる */
	public final int getPageNoOf(Serializable ref) {
		// Returns -1 when no child exists, unlike getCurrentPageNo, which uses Integer.MIN_VALUE.
		if (isComic) {
			if (comicView != null) {
				return comicView.getPageNoForReference(ref);
			}
		} else {
			if (novelView != null) {
				return novelView.getPageNoForReference(ref);
			}
		}

		return -1;
	}

	/** 目次データを返す */
	public List<Index> getIndexList() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getIndexList();
			}
		} else {
			if (novelView != null) {
				return novelView.getIndexList();
			}
		}

		return null;
	}

	/**
	 * 現在表示中の1ページ全体のうち何ページ目かを返す。
	 */
	public	int	getCurrentPageNo() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getCurrentPageNo();
			}
		} else {
			if (novelView != null) {
				return novelView.getCurrentPageNo();
			}
		}

		// Integer.MIN_VALUE marks "no child"; callers must check for it before using the result as
		// a page number.
		return	Integer.MIN_VALUE;
	}

	public	int[] getCurrentPageNos() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getCurrentPageNos();
			}
		} else {
			if (novelView != null) {
				return novelView.getCurrentPageNos();
			}
		}

		return	null;
	}

	public PageProgressionDirection getPageProgressionDirection() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getPageProgressionDirection();
			}
		} else {
			if (novelView != null) {
				return novelView.getPageProgressionDirection();
			}
		}

		return null;
	}

	/**
	 * Returns false when no child exists or when the move does not happen.
	 */
	public final boolean movePage(PhysicalDirection direction) {
		boolean moved = false;
		if(this.isComic) { // Comicの場合は PageViewComicにそのまま投げる
			if (this.comicView != null) {
				// Comic navigation is logical. The physical direction is converted through the
				// comic's page progression direction, and a null conversion leaves moved false.
				LogicalDirection logicalDirection = comicView.getPageProgressionDirection().toLogicalDirection(direction);
				if (logicalDirection != null) {
					moved = comicView.goToNeighborPage(logicalDirection, true, false);
				}
			}
		} else {
			if (this.novelView != null) {
				// The novel view takes the physical direction directly.
				moved = novelView.navigatePhysical(direction, true);
			}
		}

		return moved;
	}

	private String contentsPreviewId = null;

	/**
	 * Unlike most getters, this does not refresh contentsPreviewId. With no child, it returns null
	 * even if an ID was set.
	 */
	public String getContentsPreviewID() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getContentsPreviewID();
			}
		} else {
			if (novelView != null) {
				return novelView.getContentsPreviewID();
			}
		}

		return null;
	}

	/**
	 * The stored ID is reapplied after a rebuild only when it is non-null.
	 */
	public void setContentsPreviewID(String id) {
		contentsPreviewId = id;
		if (isComic) {
			if (comicView != null) {
				comicView.setContentsPreviewID(contentsPreviewId);
			}
		} else {
			if (novelView != null) {
				novelView.setContentsPreviewID(contentsPreviewId);
			}
		}
	}

	private Drawable loadingImage = null;

	public void setLoadingImage(Drawable drawable) {
		loadingImage = drawable;
		if (isComic) {
			if (comicView != null) {
				comicView.setLoadingImage(loadingImage);
			}
		} else {
			if (novelView != null) {
				novelView.setLoadingImage(loadingImage);
			}
		}
		return;
	}

	private int loadingImageBackgroundColor = 0x00000000;

	public void setLoadingImageBackgroundColor(int color) {
		loadingImageBackgroundColor = color;
		if (isComic) {
			if (comicView != null) {
				comicView.setLoadingImageBackgroundColor(loadingImageBackgroundColor);
			}
		} else {
			if (novelView != null) {
				novelView.setLoadingImageBackgroundColor(loadingImageBackgroundColor);
			}
		}
		return;
	}

	/**
	 * Reloads the child's pages, passing fullRender through. Advertisements are reloaded first so
	 * the child gets the new manager.
	 */
	public final void reloadContents(boolean fullRender) {
		// Drops the current advertisement manager and loads again under the stored ID. A null ID
		// leaves no manager.
		loadAdvertisement(advertisementId);
		if (isComic) {
			if (comicView != null) {
				comicView.reloadContents(fullRender);

				// The new manager is handed to the child only when an ID exists. Otherwise the
				// child keeps whatever manager it already had.
				if (advertisementId != null) {
					applyAdvertisementToComic();
				}
			}
		} else {
			if (novelView != null) {
				novelView.reloadPages(fullRender);
				if (advertisementId != null) {
					applyAdvertisementToNovel();
				}
			}
		}

		return;
	}

	/**
	 * The initializer is replaced by the novel view's value during construction.
	 */
	private boolean pinchEnabled = true;

	public void setPinchEnabled(boolean pinchEnabled) {
		this.pinchEnabled = pinchEnabled;
		if (isComic) {
			if (comicView != null) {
				comicView.setPinchEnabled(pinchEnabled);
			}
		} else {
			if (novelView != null) {
				novelView.setPinchEnabled(pinchEnabled);
			}
		}
	}

	private float maxZoomRate = 4.0f;

	@Deprecated
	public void setMaxZoomRate	(float ratio) {
		maxZoomRate = ratio;
		if (isComic) {
			if (comicView != null) {
				comicView.setMaxZoomRate(ratio);
			}
		} else {
			if (novelView != null) {
				novelView.setMaxZoomRate(ratio);
			}
		}

		return;
	}

	@Deprecated
	public float getMaxZoomRate() {
		if (isComic) {
			if (comicView != null) {
				maxZoomRate = comicView.getMaxZoomRate();
			}
		} else {
			if (novelView != null) {
				maxZoomRate = novelView.getMaxZoomRate();
			}
		}
		return maxZoomRate;
	}

	private float maxClampedScale = 4.0f;

	public float getMaxClampedScale() {
		if (isComic) {
			if (comicView != null) {
				maxClampedScale = comicView.getMaxClampedScale();
			}
		} else {
			if (novelView != null) {
				maxClampedScale = novelView.getMaxClampedScale();
			}
		}
		return maxClampedScale;
	}

	public void setMaxClampedScale(float scale) {
		maxClampedScale = scale;
		if (isComic) {
			if (comicView != null) {
				comicView.setMaxClampedScale(scale);
			}
		} else {
			if (novelView != null) {
				novelView.setMaxClampedScale(scale);
			}
		}
	}

	private float minDynamicScale = 0.0f;

	public float getMinDynamicScale() {
		if (isComic) {
			if (comicView != null) {
				minDynamicScale = comicView.getMinDynamicScale();
			}
		} else {
			if (novelView != null) {
				minDynamicScale = novelView.getMinDynamicScale();
			}
		}
		return minDynamicScale;
	}

	public void setMinDynamicScale(float scale) {
		minDynamicScale = scale;
		if (isComic) {
			if (comicView != null) {
				comicView.setMinDynamicScale(scale);
			}
		} else {
			if (novelView != null) {
				novelView.setMinDynamicScale(scale);
			}
		}
	}

	/**
	 * Package-visible. setScale stores it and getScale refreshes it from the child, but
	 * rebuildPageView does not push it to a new child.
	 */
	float scale = 0.0F;

	public float getScale() {
		if (isComic) {
			if (comicView != null) {
				scale = comicView.getScale();
			}
		} else {
			if (novelView != null) {
				scale = novelView.getScale();
			}
		}
		return scale;
	}

	private int defaultColor = 0xff000000;

	public void setDefaultColor(int color) {
		defaultColor = color;
		if (isComic) {
			if (comicView != null) {
				comicView.setDefaultColor(defaultColor);
			}
		} else {
			if (novelView != null) {
				novelView.setDefaultColor(defaultColor);
			}
		}
	}

	public int getDefaultColor() {
		if (isComic) {
			if (comicView != null) {
				defaultColor = comicView.getDefaultColor();
			}
		} else {
			if (novelView != null) {
				defaultColor = novelView.getDefaultColor();
			}
		}

		return defaultColor;
	}

	private Paint highlightPaint = null;

	public void setHighlightPaint(Paint paint) {
		this.highlightPaint = paint;
		if (isComic) {
			if (comicView != null) {
				comicView.setHighlightPaint(highlightPaint);
			}
		} else {
			if (novelView != null) {
				novelView.setHighlightPaint(highlightPaint);
			}
		}
	}

	/**
	 * Asks the child directly. With no child it returns null even if setHighlightPaint stored a
	 * paint.
	 */
	public Paint getHighlightPaint() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getHighlightPaint();
			}
		} else {
			if (novelView != null) {
				return novelView.getHighlightPaint();
			}
		}

		return null;
	}

	private ScaleListener scaleListener = null;

	/**
	 * When a child exists, its listener replaces the stored one. Whatever the child holds then
	 * becomes the value reapplied after the next rebuild.
	 */
	public ScaleListener getScaleListener() {
		if (isComic) {
			if (comicView != null) {
				scaleListener = comicView.getScaleListener();
			}
		} else {
			if (novelView != null) {
				scaleListener = novelView.getScaleListener();
			}
		}

		return scaleListener;
	}

	public void setScaleListener(ScaleListener scaleListener) {
		this.scaleListener = scaleListener;
		if (isComic) {
			if (comicView != null) {
				comicView.setScaleListener(scaleListener);
			}
		} else {
			if (novelView != null) {
				novelView.setScaleListener(scaleListener);
			}
		}
	}

	/**
	 * No initializer, so it is 0 until the constructors read the novel view's value or a setter
	 * runs.
	 */
	private int scalingFrameColor;

	public int getScalingFrameColor() {
		if (isComic) {
			if (comicView != null) {
				scalingFrameColor = comicView.getScalingFrameColor();
			}
		} else {
			if (novelView != null) {
				scalingFrameColor = novelView.getScalingFrameColor();
			}
		}

		return scalingFrameColor;
	}

	public void setScalingFrameColor(int color) {
		this.scalingFrameColor = color;

		if (isComic) {
			if (comicView != null) {
				comicView.setScalingFrameColor(color);
			}
		} else {
			if (novelView != null) {
				novelView.setScalingFrameColor(color);
			}
		}
	}
	private int interpageSpace = 0;

	public int getInterpageSpace() {
		if (isComic) {
			if (comicView != null) {
				interpageSpace = comicView.getInterpageSpace();
			}
		} else {
			if (novelView != null) {
				interpageSpace = novelView.getInterpageSpace();
			}
		}

		return interpageSpace;
	}

	public void setInterpageSpace(int interpageSpace) {
		this.interpageSpace = interpageSpace;

		if (isComic) {
			if (comicView != null) {
				comicView.setInterpageSpace(interpageSpace);
			}
		} else {
			if (novelView != null) {
				novelView.setInterpageSpace(interpageSpace);
			}
		}
	}

	private int interpageSpaceColor;

	public int getInterpageSpaceColor() {
		if (isComic) {
			if (comicView != null) {
				interpageSpaceColor = comicView.getInterpageSpaceColor();
			}
		} else {
			if (novelView != null) {
				interpageSpaceColor = novelView.getInterpageSpaceColor();
			}
		}
		return interpageSpaceColor;
	}

	public void setInterpageSpaceColor(int interpageSpaceColor) {
		this.interpageSpaceColor = interpageSpaceColor;

		if (isComic) {
			if (comicView != null) {
				comicView.setInterpageSpaceColor(interpageSpaceColor);
			}
		} else {
			if (novelView != null) {
				novelView.setInterpageSpaceColor(interpageSpaceColor);
			}
		}
	}

	private boolean gutterIsDrawn = true;//default値はtrueにする

	public boolean getGutterIsDrawn() {
		if (isComic) {
			if (comicView != null) {
				gutterIsDrawn = comicView.getGutterIsDrawn();
			}
		} else {
			if (novelView != null) {
				gutterIsDrawn = novelView.getGutterIsDrawn();
			}
		}

		return gutterIsDrawn;
	}

	public void setGutterIsDrawn(boolean bool) {
		this.gutterIsDrawn = bool;

		if (isComic) {
			if (comicView != null) {
				comicView.setGutterIsDrawn(bool);
			}
		} else {
			if (novelView != null) {
				novelView.setGutterIsDrawn(bool);
			}
		}
	}

	/**
	 * The value is not stored, so a rebuilt child never receives it. setScale, by contrast, at
	 * least records its value.
	 */
	@Deprecated
	public void setZoomScale(float r){
		if (isComic) {
			if (comicView != null) {
				comicView.setZoomScale(r);
			}
		} else {
			if (novelView != null) {
				novelView.setZoomScale(r);
			}
		}
		return;
	}

	public void setScale(float r) {
		this.scale = r;
		if (isComic) {
			if (comicView != null) {
				comicView.setScale(r);
			}
		} else {
			if (novelView != null) {
				novelView.setScale(r);
			}
		}
		return;
	}


	/**
	 * Returns the stored manager itself and never consults the child.
	 */
	private ProgressDialogManager progressDialogManager = null;

	public ProgressDialogManager getProgressDialogManager() {
		return progressDialogManager;
	}

	public void setProgressDialogManager(ProgressDialogManager manager) {
		progressDialogManager = manager;

		if (isComic) {
			if (comicView != null) {
				comicView.setProgressDialogManager(progressDialogManager);
			}
		} else {
			if (novelView != null) {
				novelView.setProgressDialogManager(progressDialogManager);
			}
		}
	}

	private Drawable horizontalScrollIndicator = null;

	public Drawable getHorizontalScrollIndicator() {
		if (isComic) {
			if (comicView != null) {
				horizontalScrollIndicator = comicView.getHorizontalScrollIndicator();
			}
		} else {
			if (novelView != null) {
				horizontalScrollIndicator = novelView.getHorizontalScrollIndicator();
			}
		}
		return horizontalScrollIndicator;
	}

	public void setHorizontalScrollIndicator(Drawable horizontalScrollImgPath) {
		this.horizontalScrollIndicator = horizontalScrollImgPath;
		if (isComic) {
			if (comicView != null) {
				comicView.setHorizontalScrollIndicator(horizontalScrollIndicator);
			}
		} else {
			if (novelView != null) {
				novelView.setHorizontalScrollIndicator(horizontalScrollIndicator);
			}
		}
	}
	private Drawable verticalScrollIndicator = null;

	public Drawable getVerticalScrollIndicator() {
		if (isComic) {
			if (comicView != null) {
				verticalScrollIndicator = comicView.getVerticalScrollIndicator();
			}
		} else {
			if (novelView != null) {
				verticalScrollIndicator = novelView.getVerticalScrollIndicator();
			}
		}

		return verticalScrollIndicator;
	}

	public void setVerticalScrollIndicator(Drawable verticalScrollImgPath) {
		this.verticalScrollIndicator = verticalScrollImgPath;

		if (isComic) {
			if (comicView != null) {
				comicView.setVerticalScrollIndicator(verticalScrollIndicator);
			}
		} else {
			if (novelView != null) {
				novelView.setVerticalScrollIndicator(verticalScrollIndicator);
			}
		}
	}

	// SearchManager -->
	private SearchManager			searchManager 	= null;
	/**
	 * Kept here so getSearchManager can attach it to each new child's manager after a rebuild.
	 */
	private SearchManager.ResultReceiver resultReceiver = null;

	/**
	 * With no cached manager, getSearchManager both looks one up and attaches this receiver. The
	 * else branch covers only an already cached manager.
	 */
	@Override
	public void setResultReceiver(SearchManager.ResultReceiver resultReceiver) {
		this.resultReceiver = resultReceiver;

		if (this.searchManager == null) {
			// マネージャを初期化する
			getSearchManager();
		} else {
			searchManager.setResultReceiver(resultReceiver);
		}
	}

	public SearchManager.ResultReceiver getResultReceiver() {
		return resultReceiver;
	}

	@Override
	public final void	search(String keyword, int no, Set<SearchManager.Option> options) {
		if (searchManager == null) {
			// マネージャの初期化
			getSearchManager();
			// A null manager after the lookup means no child exists, and the call is dropped
			// silently. The other search methods below follow the same pattern.
			if (searchManager == null) return;
		}
		searchManager.search(keyword, no, options);
	}

	@Override
	public final void	cancel() {
		if (searchManager == null) {
			// マネージャの初期化
			getSearchManager();
			if (searchManager == null) return;
		}
		searchManager.cancel();
	}

	@Override
	public final void findNext() {
		if (searchManager == null) {
			// マネージャの初期化
			getSearchManager();
			if (searchManager == null) return;
		}
		searchManager.findNext();
	}

	@Override
	public final void findPrevious() {
		if (searchManager == null) {
			// マネージャの初期化
			getSearchManager();
			if (searchManager == null) return;
		}
		searchManager.findPrevious();
	}

	/**
	 * Caches the child's manager and attaches the stored receiver. It returns this wrapper, not
	 * the child's manager, so callers keep going through the forwarding methods even after the
	 * child is replaced.
	 */
	public SearchManager getSearchManager() {
		if (isComic) {
			if (comicView != null) {
				searchManager = comicView.getSearchManager();
			}
		} else {
			if (novelView != null) {
				searchManager = novelView.getSearchManager();
			}
		}

		if (this.searchManager != null && this.resultReceiver != null) {
			searchManager.setResultReceiver(resultReceiver);
		}

		return this;
	}
	// SearchManager <--


	public String getSelectedText() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getSelectedText();
			}
		} else {
			if (novelView != null) {
				return novelView.getSelectedText();
			}
		}

		return null;
	}

	public SelectionHandle getStartSelectionHandle() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getStartSelectionHandle();
			}
		} else {
			if (novelView != null) {
				return novelView.getStartSelectionHandle();
			}
		}

		return null;
	}

	/**
	 * Marks the start handle as custom, so every later rebuild pushes it to the new child.
	 */
	public void setStartSelectionHandle(SelectionHandle handle) {
		this.startSelectionHandle = handle;
		this.isStartSelectionHandleDefault = false;
		if (isComic) {
			if (comicView != null) {
				comicView.setStartSelectionHandle(handle);
			}
		} else {
			if (novelView != null) {
				novelView.setStartSelectionHandle(handle);
			}
		}
	}

	public SelectionHandle getEndSelectionHandle() {
		if (isComic) {
			if (comicView != null) {
				return comicView.getEndSelectionHandle();
			}
		} else {
			if (novelView != null) {
				return novelView.getEndSelectionHandle();
			}
		}

		return null;
	}

	/**
	 * Same as setStartSelectionHandle, for the end handle.
	 */
	public void setEndSelectionHandle(SelectionHandle handle) {
		this.endSelectionHandle = handle;
		this.isEndSelectionHandleDefault = false;

		if (isComic) {
			if (comicView != null) {
				comicView.setEndSelectionHandle(handle);
			}
		} else {
			if (novelView != null) {
				novelView.setEndSelectionHandle(handle);
			}
		}
	}

	private int selectionHighlightColor;

	public int getSelectionHighlightColor() {
		if (isComic) {
			if (comicView != null) {
				selectionHighlightColor = comicView.getSelectionHighlightColor();
			}
		} else {
			if (novelView != null) {
				selectionHighlightColor = novelView.getSelectionHighlightColor();
			}
		}

		return selectionHighlightColor;
	}

	public void setSelectionHighlightColor(int color) {
		this.selectionHighlightColor = color;

		if (isComic) {
			if (comicView != null) {
				comicView.setSelectionHighlightColor(color);
			}
		} else {
			if (novelView != null) {
				novelView.setSelectionHighlightColor(color);
			}
		}
	}

	/**
	 * A listener held by the child overwrites the stored one. The child's listener is therefore
	 * what rebuildPageView hands on next.
	 */
	public OnPageChangedListener getOnPageChangedListener() {
		if (isComic) {
			if (comicView != null) {
				onPageChangedListener = comicView.getOnPageChangedListener();
			}
		} else {
			if (novelView != null) {
				onPageChangedListener = novelView.getOnPageChangedListener();
			}
		}

		return onPageChangedListener;
	}


	public void setOnPageChangedListener(OnPageChangedListener listener) {
		this.onPageChangedListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setOnPageChangedListener(onPageChangedListener);
			}
		} else {
			if (novelView != null) {
				novelView.setOnPageChangedListener(onPageChangedListener);
			}
		}
	}

	public PageChangeFailureListener getPageChangeFailureListener() {
		if (isComic) {
			if (comicView != null) {
				pageChangeFailureListener = comicView.getPageChangeFailureListener();
			}
		} else {
			if (novelView != null) {
				pageChangeFailureListener = novelView.getPageChangeFailureListener();
			}
		}

		return pageChangeFailureListener;
	}

	public void setPageChangeFailureListener(PageChangeFailureListener listener) {
		this.pageChangeFailureListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setPageChangeFailureListener(pageChangeFailureListener);
			}
		} else {
			if (novelView != null) {
				novelView.setPageChangeFailureListener(pageChangeFailureListener);
			}
		}
	}

	/**
	 * No getter exists. The stored listener is reapplied on each rebuild.
	 */
	public void setBadContentListener(BadContentListener listener) {
		this.badContentListener = listener;
		if (isComic) {
			if (comicView != null) {
				comicView.setBadContentListener(badContentListener);
			}
		} else {
			if (novelView != null) {
				novelView.setBadContentListener(badContentListener);
			}
		}
	}



	private AnalysisListener analysisListener = null;

	public AnalysisListener getAnalysisListener() {
		if (isComic) {
			if (comicView != null) {
				analysisListener = comicView.getAnalysisListener();
			}
		} else {
			if (novelView != null) {
				analysisListener = novelView.getAnalysisListener();
			}
		}

		return analysisListener;
	}

	public void setAnalysisListener(AnalysisListener listener) {
		analysisListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setAnalysisListener(analysisListener);
			}
		} else {
			if (novelView != null) {
				novelView.setAnalysisListener(analysisListener);
			}
		}
	}

	public DrawListener getDrawListener() {
		if (isComic) {
			if (comicView != null) {
				drawListener = comicView.getDrawListener();
			}
		} else {
			if (novelView != null) {
				drawListener = novelView.getDrawListener();
			}
		}

		return drawListener;
	}

	public void setDrawListener(DrawListener listener) {
		this.drawListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setDrawListener(drawListener);
			}
		} else {
			if (novelView != null) {
				novelView.setDrawListener(drawListener);
			}
		}
	}

	/**
	 * Stored so that a rebuilt child also gets the handler. No getter exists.
	 */
	public void setOutOfMemoryErrorHandler(OutOfMemoryErrorHandler outOfMemoryErrorHandler) {
		this.outOfMemoryErrorHandler = outOfMemoryErrorHandler;

		if (isComic) {
			if (comicView != null) {
				comicView.setOutOfMemoryErrorHandler(outOfMemoryErrorHandler);
			}
		} else {
			if (novelView != null) {
				novelView.setOutOfMemoryErrorHandler(outOfMemoryErrorHandler);
			}
		}
	}



	private LowResolutionModeListener lowResolutionModeListener = null;

	public LowResolutionModeListener getLowResolutionModeListener() {
		if (isComic) {
			if (comicView != null) {
				lowResolutionModeListener = comicView.getLowResolutionModeListener();
			}
		} else {
			if (novelView != null) {
				lowResolutionModeListener = novelView.getLowResolutionModeListener();
			}
		}

		return lowResolutionModeListener;
	}

	public void setLowResolutionModeListener(LowResolutionModeListener listener) {
		this.lowResolutionModeListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setLowResolutionModeListener(lowResolutionModeListener);
			}
		} else {
			if (novelView != null) {
				novelView.setLowResolutionModeListener(lowResolutionModeListener);
			}
		}
	}



	public SelectionListener getSelectionListener() {
		if (isComic) {
			if (comicView != null) {
				selectionListener = comicView.getSelectionListener();
			}
		} else {
			if (novelView != null) {
				selectionListener = novelView.getSelectionListener();
			}
		}

		return selectionListener;
	}

	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setSelectionListener(selectionListener);
			}
		} else {
			if (novelView != null) {
				novelView.setSelectionListener(selectionListener);
			}
		}
	}



	public HighlightListener getHighlightListener() {
		if (isComic) {
			if (comicView != null) {
				highlightListener = comicView.getHighlightListener();
			}
		} else {
			if (novelView != null) {
				highlightListener = novelView.getHighlightListener();
			}
		}

		return highlightListener;
	}

	public void setHighlightListener(HighlightListener listener) {
		this.highlightListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setHighlightListener(highlightListener);
			}
		} else {
			if (novelView != null) {
				novelView.setHighlightListener(highlightListener);
			}
		}
	}



	public UserEventListener getUserEventListener() {
		if (isComic) {
			if (comicView != null) {
				userEventListener = comicView.getUserEventListener();
			}
		} else {
			if (novelView != null) {
				userEventListener = novelView.getUserEventListener();
			}
		}

		return userEventListener;
	}

	public void setUserEventListener(UserEventListener listener) {
		this.userEventListener = listener;

		if (isComic) {
			if (comicView != null) {
				comicView.setUserEventListener(userEventListener);
			}
		} else {
			if (novelView != null) {
				novelView.setUserEventListener(userEventListener);
			}
		}
	}

public void setCustomViewListener(CustomViewListener listener) {
	this.customViewListener = listener;

	if (isComic) {
		if (comicView != null) {
			comicView.setCustomViewListener(customViewListener);
		}
	} else {
		if (novelView != null) {
			novelView.setCustomViewListener(customViewListener);
		}
	}
}

private Bitmap defaultVideoPoster = null;

/**
 * Asks the child directly and returns null when no child exists, even if a poster was set.
 */
public Bitmap getDefaultVideoPoster() {
	if (isComic) {
		if (comicView != null) {
			return comicView.getDefaultVideoPoster();
		}
	} else {
		if (novelView != null) {
			return novelView.getDefaultVideoPoster();
		}
	}

	return null;
}

public void setDefaultVideoPoster(Bitmap defaultVideoPoster) {
	this.defaultVideoPoster = defaultVideoPoster;

	if (isComic) {
		if (comicView != null) {
			comicView.setDefaultVideoPoster(this.defaultVideoPoster);
		}
	} else {
		if (novelView != null) {
			novelView.setDefaultVideoPoster(this.defaultVideoPoster);
		}
	}
}

private View videoLoadingProgressView = null;

/**
 * Asks the child directly and returns null when no child exists.
 */
public View getVideoLoadingProgressView() {
	if (isComic) {
		if (comicView != null) {
			return comicView.getVideoLoadingProgressView();
		}
	} else {
		if (novelView != null) {
			return novelView.getVideoLoadingProgressView();
		}
	}

	return null;
}

public void setVideoLoadingProgressView(View view) {
	this.videoLoadingProgressView = view;

	if (isComic) {
		if (comicView != null) {
			comicView.setVideoLoadingProgressView(this.videoLoadingProgressView);
		}
	} else {
		if (novelView != null) {
			novelView.setVideoLoadingProgressView(this.videoLoadingProgressView);
		}
	}
}

/**
 * Not stored, so the thread reaches only the current child and is not passed on after a rebuild.
 */
public void setForeignThread(CancellableThread thread) {
	if (isComic) {
		if (comicView != null) {
			comicView.setForeignThread(thread);
		}
	} else {
		if (novelView != null) {
			novelView.setForeignThread(thread);
		}
	}
}

public void setMessageListener(ContentMessage.ContentMessageListener listener) {
	this.messageListener = listener;

	if (isComic) {
		if (comicView != null) {
			comicView.setMessageListener(messageListener);
		}
	} else {
		if (novelView != null) {
			novelView.setMessageListener(messageListener);
		}
	}
}

/**
 * Holds the ScaleProgressListener separately from scaleListener. Each is forwarded through its own
 * setter.
 */
private ScaleProgressListener scalingListener = null;

public void setScalingListener(ScaleProgressListener listener) {
	this.scalingListener = listener;

	if (isComic) {
		if (comicView != null) {
			comicView.setScalingListener(scalingListener);
		}
	} else {
		if (novelView != null) {
			novelView.setScalingListener(scalingListener);
		}
	}
}

public void setKeepScale(boolean keepScale) {
	this.keepScale = keepScale;

	if (isComic) {
		if (comicView != null) {
			comicView.setKeepScale(keepScale);
		}
	} else {
		if (novelView != null) {
			novelView.setKeepScale(keepScale);
		}
	}
}
/**
 * Does not update keepScale. With no child it returns false, even after setKeepScale(true).
 */
public boolean getKeepScale() {
	if (isComic) {
		if (comicView != null) {
			return comicView.getKeepScale();
		}
	} else {
		if (novelView != null) {
			return novelView.getKeepScale();
		}
	}
	return false;
}

private AudioPlayingType audioPlayingType = AudioPlayingType.PAUSE_ON_PAGE_CHANGE;

public void setAudioPlayingType(AudioPlayingType type) {
	this.audioPlayingType = type;

	if (isComic) {
		if (comicView != null) {
			comicView.setAudioPlayingType(this.audioPlayingType);
		}
	} else {
		if (novelView != null) {
			novelView.setAudioPlayingType(this.audioPlayingType);
		}
	}
}

/**
 * Returns null when no child exists, although the stored type has a non-null default.
 */
public AudioPlayingType getAudioPlayingType() {
	if (isComic) {
		if (comicView != null) {
			return comicView.getAudioPlayingType();
		}
	} else {
		if (novelView != null) {
			return novelView.getAudioPlayingType();
		}
	}
	return null;
}

public void	setPageAnalyticsListener(PageAnalyticsListener listener) {
	this.pageAnalyticsListener = listener;
	if (isComic) {
		if (comicView != null) {
			comicView.setPageAnalyticsListener(pageAnalyticsListener);
		}
	} else {
		if (novelView != null) {
			novelView.setPageAnalyticsListener(pageAnalyticsListener);
		}
	}
}

/**
 * Replaces the stored listener with the child's when a child exists.
 */
public PageAnalyticsListener getPageAnalyticsListener() {
	if (isComic) {
		if (comicView != null) {
			pageAnalyticsListener = comicView.getPageAnalyticsListener();
		}
	} else {
		if (novelView != null) {
			pageAnalyticsListener = novelView.getPageAnalyticsListener();
		}
	}
	return pageAnalyticsListener;
}

private ExternalMediaPlayerListener externalMediaPlayerListener = null;

public void	setExternalMediaPlayerListener(ExternalMediaPlayerListener listener){
	externalMediaPlayerListener = listener;
	if (isComic) {
		if (comicView != null) {
			comicView.setExternalMediaPlayerListener(externalMediaPlayerListener);
		}
	} else {
		if (novelView != null) {
			novelView.setExternalMediaPlayerListener(externalMediaPlayerListener);
		}
	}
}

@Override
public boolean dispatchTouchEvent(final MotionEvent event) {
	Log.error();

	// The event goes to the children first through the normal FrameLayout dispatch.
	boolean consumed = super.dispatchTouchEvent(event);
	if (!consumed) {
		// イベントがどこからも消費されていない MOVE は、ACTION_DOWN として再送する
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The copy from obtain is changed and recycled, which leaves the caller's event
			// untouched.
			final MotionEvent downEvent = MotionEvent.obtain(event);
			downEvent.setAction(MotionEvent.ACTION_DOWN);
			super.dispatchTouchEvent(downEvent);
			downEvent.recycle();
		}
	}

	// The re-sent DOWN does not change the result. The first dispatch's answer is returned.
	return consumed;
}


/**
 * Only loadAdvertisement replaces advertisementManager. The apply methods hand whatever it holds,
 * including null, to the child.
 */
private AdvertisementManager advertisementManager = null;
private String advertisementId = null;
/**
 * flickSwitchingEnabled defaults to false and is pushed to every rebuilt child.
 */
private boolean flickSwitchingEnabled = false;

/**
 * Returns true when no ID is given or when loading succeeds, and false when loading fails.
 */
private boolean loadAdvertisement(String advertisementId) {
	if (advertisementManager != null) {
		// The previous manager is emptied and detached from this view before the reference is
		// dropped.
		advertisementManager.loadAdvertisements(null);
		advertisementManager.setContainer(null);
		advertisementManager = null;
	}
	this.advertisementId = advertisementId;
	if (advertisementId == null) {
		return true; // no advertisement is specified
	}

	// The new manager is attached to this view before it loads, so it has a container to place
	// views into.
	advertisementManager = new AdvertisementManager();
	advertisementManager.setContainer(this);
	if (advertisementManager.loadAdvertisements(advertisementId)) {
		return true;
	} else {
		// On failure the manager is discarded, so the apply methods pass null to the child.
		advertisementManager = null;
		return false;
	}
}

/** 無い場合nullが返る */
public EPUBAdvertisementDeployment[] getAdvertisementDeployments() {
	if (advertisementManager == null) {
		return null;
	}
	return advertisementManager.getDeployments();
}

private AdvertisementViewProvider advertisementViewProvider = null;
/**
 * Stored so that both apply methods and each rebuilt child receive the provider.
 */
public void setAdvertisementViewProvider(AdvertisementViewProvider advertisementViewProvider) {
	this.advertisementViewProvider = advertisementViewProvider;

	if (isComic) {
		if (comicView != null) {
			comicView.setAdvertisementViewProvider(advertisementViewProvider);
		}
	} else {
		if (novelView != null) {
			novelView.setAdvertisementViewProvider(advertisementViewProvider);
		}
	}
}

public void setFlickSwitchingEnabled(boolean enabled) {
	this.flickSwitchingEnabled = enabled;
	if (isComic) {
		if (comicView != null) {
			comicView.setFlickSwitchingEnabled(enabled);
		}
	} else {
		if (novelView != null) {
			novelView.setFlickSwitchingEnabled(enabled);
		}
	}
}

private LinkHighlightManager linkHighlightManager = null;
private LinkAreaHighlightViewProvider linkAreaHighlightViewProvider = null;
/**
 * Any existing highlight manager is updated at once and pointed at the active child as its
 * overlay. With no manager yet, the stored provider is applied at the next rebuild.
 */
public void setLinkAreaHighlightViewProvider(LinkAreaHighlightViewProvider linkAreaHighlightViewProvider) {
	this.linkAreaHighlightViewProvider = linkAreaHighlightViewProvider;
	if(linkHighlightManager != null) {
		linkHighlightManager.viewProvider = linkAreaHighlightViewProvider;
		if (isComic) {
			if (comicView != null) {
				linkHighlightManager.overlayView = comicView;
			}
		} else {
			if (novelView != null) {
				linkHighlightManager.overlayView = novelView;
			}
		}
	}
}
}
