/*
 * Shows a book's comic sheets in a custom Android view, handling scrolling, pinch zoom, link
 * highlighting, advertisements and page analytics. ComicContentOperatorProxy opens the book and
 * does the content work through numbered messages posted to its suspendableHandler. The shared
 * ComicRenderedSheets store supplies the rendered images. CallbackImpl takes the callbacks of the
 * proxy, the sheet store, the scale gesture listener and the scroller, and turns them into scroll
 * positions, scale changes and invalidations. onDraw asks the scroller for the page offset and
 * draws the visible sheets, dividers and ads at the current scale. Synchronous queries post a
 * TaskBroker or SettableFuture to the proxy and block on its result.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.rendering.ComicContentOperatorProxy;
import com.talbeza.android.nfbookreader.rendering.ComicRenderedSheets;
import com.talbeza.android.nfbookreader.rendering.CustomViewListener;
import com.talbeza.android.nfbookreader.rendering.RenderedSheet;
import com.talbeza.android.nfbookreader.rendering.ScaleSetting;
import com.talbeza.android.nfbookreader.rendering.SelectionListener;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.android.nfbookreader.rendering.SheetImage;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;
import com.talbeza.android.nfbookreader.scalescroll.ComicScaleGestureListener;
import com.talbeza.android.nfbookreader.scalescroll.ComicScroller;
import com.talbeza.android.nfbookreader.scalescroll.ScrollAction;
import com.talbeza.android.nfbookreader.scalescroll.ScrollIndicator;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.talbeza.util.epub.EPUBPublication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class PageViewComic extends View {

	/**
	 * Logical direction that currentDirection falls back to whenever showPage or onContentChanged
	 * settles on a position.
	 */
	static final LogicalDirection defaultDirection = LogicalDirection.BACKWARD;

	private static final ScaleSetting defaultScaleSetting = new ScaleSetting(
			1, 0.0f,
			java.lang.Float.POSITIVE_INFINITY,
			Boolean.TRUE);

	/**
	 * Message codes for messageHandler. The two link codes carry a TaskBroker in msg.obj; the
	 * reset code carries nothing and is sent delayed by setScrollChangedRecently.
	 */
	private static final int MSG_UPDATE_HIGHLIGHT_RECTS = 2;
	private static final int MSG_RESET_SCROLL_CHANGED_RECENTLY = 3;
	private static final int MSG_UPDATE_ALL_LINK_PATH = 5;

	/**
	 * Set true on ACTION_DOWN inside a sheet and cleared on UP or CANCEL. If it is already false
	 * when the asynchronous highlight result arrives, that result is thrown away.
	 */
	private boolean linkHighlightActive;
	/**
	 * Outline of the touched link in sheet coordinates. It is filled by MSG_UPDATE_HIGHLIGHT_RECTS
	 * and drawn in onDraw shifted by touchedLinkPoint.
	 */
	private Path highlightPath;
	private Paint highlightPaint;
	/**
	 * Last ACTION_DOWN position, already mirrored across the view width for right-to-left
	 * horizontal layout.
	 */
	private PointF touchPoint;
	/**
	 * Grid origin of the sheet containing touchPoint, used to move highlightPath from sheet to
	 * view coordinates.
	 */
	private Point touchedLinkPoint;
	private SelectionHandle startSelectionHandle;
	private RectF startSelectionRect;
	private SelectionHandle endSelectionHandle;
	private RectF endSelectionRect;
	private String selectedText;
	private GestureDetector gestureDetector;
	private AdvertisementManager advertisementManager;
	private SelectionHandleParameters startSelectionParams;
	private SelectionHandleParameters endSelectionParams;
	/**
	 * Raw screen positions of both pointers while exactly two are down; null at any other pointer
	 * count.
	 */
	private PointF[] pinchPoints;
	/**
	 * minIndex of the sheet under the fling origin, set in onFlingStart and Integer.MIN_VALUE when
	 * no sheet contains it. onSheetNotified compares it with the notified sheet's first page.
	 */
	private int scrollAdjustStartPageNo;
	private PageProgressionDirection pageProgressionDirection;
	/**
	 * Scale and content offsets of the last drawn frame. onDraw reuses them with
	 * lastRenderedSheets when no sheets are visible yet.
	 */
	private float lastScale;
	private float lastOffsetX;
	private float lastOffsetY;
	/**
	 * True from onContentChanged until the next double tap, scroll-to or scroll finish. While set,
	 * onDraw does not report single-sheet scroll analytics.
	 */
	private boolean scrollOffsetFixed = false;
	/**
	 * Set by requestRedraw, onSheetRendered and a page change, and consumed once by the next
	 * onDraw.
	 */
	private boolean needsRedraw = false;
	private Size2D lastViewSize = null;
	private RenderedSheet[] lastRenderedSheets = null;
	/**
	 * Largest pbuffer width over all EGL configs, read once in the constructor; 0 when there is no
	 * EGL display.
	 */
	private int maxTextureSize = Integer.MIN_VALUE;
	/**
	 * Largest pixel dimension seen per sheet, keyed by the sheet's maxIndex. It is cleared by
	 * openBook and reloadContents so every sheet of new content is measured again.
	 */
	private HashMap<Integer, Integer> sheetTextureSizes = null;
	private boolean scrollChangedRecently = false;
	LogicalDirection currentDirection = defaultDirection;
	private final ScrollIndicator scrollIndicator = new ScrollIndicator();
	private final Paint interpageSpacePaint;
	private PageView.AnimationType animationType = PageView.AnimationType.CURL;
	private PageView.ScrollDirection scrollDirection = PageView.ScrollDirection.HORIZONTAL;
	private ScrollAction goNeighborPageScrollAction = ScrollAction.SWITCH_SHEET;
	private boolean textSelected = false;
	boolean pinchEnabled = true;
	private float maxDynamicScale = java.lang.Float.POSITIVE_INFINITY;
	private float maxClampedScale = 4;
	private int defaultColor = 0xff000000;
	private ProgressDialogManager progressDialogManager = null;
	private PageView.ScaleListener scaleListener = null;
	private PageView.OnPageChangedListener onPageChangedListener = null;
	private PageView.PageChangeFailureListener pageChangeFailureListener = null;
	private PageView.BadContentListener badContentListener = null;
	private PageView.DrawListener drawListener = null;
	private OutOfMemoryErrorHandler outOfMemoryErrorHandler = null;
	private PageView.LowResolutionModeListener lowResolutionModeListener = null;
	private PageView.SelectionListener selectionListener = null;
	private PageView.HighlightListener highlightListener = null;
	private PageView.CustomViewListener customViewListener = null;
	private UserEventListener userEventListener = null;
	private ContentMessage.ContentMessageListener messageListener = null;
	private ContentMessage contentMessage = null;
	boolean userEventListenerEnabled = false;
	private boolean keepScale = false;
	private PageView.PageAnalyticsListener pageAnalyticsListener = null;
	private long pageAnalyticsTimestamp = -1;
	private int pageAnalyticsPageNo = Integer.MIN_VALUE;
	/**
	 * Default analytics area: page number Integer.MIN_VALUE covering the whole page as 0 to 100
	 * percent. onLayout restores it whenever the bounds change.
	 */
	private PageView.PageAnalyticsListener.PageAnalyticsArea[] pageAnalyticsAreas = new PageView.PageAnalyticsListener.PageAnalyticsArea[] {
			new PageView.PageAnalyticsListener.PageAnalyticsArea(Integer.MIN_VALUE, new RectF(0, 0, 100, 100)) };
	/**
	 * Last zoom pivot in view coordinates, mirrored for right-to-left horizontal layout in
	 * onScaleChanged; null after a centred setScaleAt.
	 */
	private PointF scrollPivot = null;
	/**
	 * Bounds from the last onLayout. A layout with equal bounds returns early, so size-dependent
	 * work runs only on real changes.
	 */
	private Rect viewBounds = new Rect(0, 0, 0, 0);
	/**
	 * Set at the start of adjustScrollToSheets and cleared only once it issues an aligning scroll.
	 * Until then every drawSheets call retries the adjustment.
	 */
	private boolean needsScrollAdjust = false;
	private AdvertisementViewProvider advertisementViewProvider = null;
	private boolean flickSwitchingEnabled = false;
	private LinkHighlightManager linkHighlightManager = null;
	private boolean pendingScaleReset = false;

	/**
	 * Handler bound to the looper of the thread that builds the view. It receives the results of
	 * asynchronous link-path queries and the delayed scroll-flag reset.
	 */
	protected final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_HIGHLIGHT_RECTS: {
				new StringBuilder().append(getClass().getSimpleName())
						.append(":handleMessage(MSG_UPDATE_HIGHLIGHT_RECTS)");
				Log.verbose();
				// The broker already holds its result when this message is delivered, so this read
				// does not wait. A failure in the content task is turned into an AssertionError.
				final TaskBroker broker = (TaskBroker) msg.obj;
				try {
					highlightPath = (Path) broker.getUninterruptibly();
				} catch (ExecutionException e) {
					throw new AssertionError(e);
				}
				// The finger was lifted or the touch cancelled while the path was being computed,
				// so a late result must not show a highlight.
				if (!linkHighlightActive) {
					highlightPath = null;
					break;
				}
				// Fixes the sheet origin for the stored touch point now, so onDraw can place the
				// path even after the view scrolls.
				touchedLinkPoint = findTouchedSheetOrigin(touchPoint);
				invalidate();
				break;
			}
			case MSG_UPDATE_ALL_LINK_PATH: {
				new StringBuilder().append(getClass().getSimpleName())
						.append(":handleMessage(MSG_UPDATE_ALL_LINK_PATH)");
				Log.verbose();
				// Without a LinkHighlightManager there is nowhere to store the areas, and the
				// handler returns without invalidating.
				if(linkHighlightManager == null){
					return;
				}
				final TaskBroker broker = (TaskBroker) msg.obj;
				try {
					LinkHighlightArea[] areas = (LinkHighlightArea[]) broker.getUninterruptibly();
					// A null result adds nothing, but the view is still invalidated below.
					if(areas != null){
						linkHighlightManager.addLinkHighlightAreas(areas);
					}
				} catch (ExecutionException e) {
					throw new AssertionError(e);
				}
				invalidate();
				break;
			}
			case MSG_RESET_SCROLL_CHANGED_RECENTLY:
				new StringBuilder().append(getClass().getSimpleName())
						.append(":handleMessage(MSG_RESET_SCROLL_CHANGED_RECENTLY)");
				Log.verbose();
				setScrollChangedRecently(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Holds the video poster and loading view handed to the proxy in the constructor. The volatile
	 * fields make a write on one thread visible to a reader on another.
	 */
	private SettableVideoSettingCallback videoSettingCallback = new SettableVideoSettingCallback() {
		private volatile Bitmap defaultVideoPoster = null;
		private volatile View videoLoadingProgressView = null;

		@Override
		public final Bitmap getVideoBitmap() {
			return defaultVideoPoster;
		}

		@Override
		public final void setDefaultVideoPoster(Bitmap bitmap) {
			this.defaultVideoPoster = bitmap;
		}

		@Override
		public final View getVideoView() {
			return videoLoadingProgressView;
		}

		@Override
		public final void setVideoLoadingProgressView(View view) {
			this.videoLoadingProgressView = view;
		}
	};

	private int interpageSpace = 0;
	int currentPageNo;
	private CallbackImpl callbackImpl;
	final ComicContentOperatorProxy contentOperatorProxy;
	private boolean initialLayoutDone;
	private final Paint scalingFramePaint;
	public ComicScroller scroller;
	private int slideAnimationDuration;
	private ComicScaleGestureListener scaleGestureListener;
	private GestureDetector flingGestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private ComicRenderedSheets renderedSheets;
	private int originalLayerType;
	private int currentLayerType;

	/**
	 * The construction order matters. The proxy must exist before setVideoSettingListener posts to
	 * its handler. The scroller must exist before the scale listener and fling detector that take
	 * it. callbackImpl must exist before all three.
	 */
	public PageViewComic(Context context, AttributeSet set) {
		super(context, set);
		Paint spacePaint = new Paint();
		// Colour 0 leaves the interpage gaps fully transparent until setInterpageSpaceColor is
		// called.
		spacePaint.setColor(0);
		spacePaint.setStyle(Paint.Style.FILL);
		interpageSpacePaint = spacePaint;
		setFocusable(true);
		setHorizontalScrollBarEnabled(true);
		setVerticalScrollBarEnabled(true);
		currentPageNo = Integer.MIN_VALUE;
		callbackImpl = new CallbackImpl();
		contentOperatorProxy = new ComicContentOperatorProxy(context, callbackImpl);
		initialLayoutDone = false;
		float density = context.getResources().getDisplayMetrics().density;
		Paint framePaint = new Paint();
		framePaint.setColor(0);
		framePaint.setStyle(Paint.Style.STROKE);
		// Frame width is 6 dp rounded to pixels; for example density 2.0 gives 12 px.
		framePaint.setStrokeWidth(Math.round(density * 6.0F));
		scalingFramePaint = framePaint;
		setVideoSettingListener(videoSettingCallback);
		scroller = new ComicScroller(context, this);
		scroller.callback = callbackImpl;
		slideAnimationDuration = scroller.animationDuration;
		scaleGestureListener = new ComicScaleGestureListener(context, this, callbackImpl);
		flingGestureDetector = new GestureDetector(scroller);
		scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
		ComicScroller s = scroller;
		// reset the scroller to scale 1 while keeping an already set scroll position
		if (s.contentX != Integer.MIN_VALUE && s.contentY != Integer.MIN_VALUE) {
			// Divides out the old scale to get unscaled content coordinates. For example contentX
			// 300 at scale 2 becomes 150, and scrolling to 150 × 1 keeps the same spot at scale 1.
			float x = s.contentX / s.scale;
			float y = s.contentY / s.scale;
			s.scale = 1.0F;
			if (s.scrollTo(x * s.scale, y * s.scale)) {
				s.notifyContentChanged();
			}
			s.updateScrollBounds();
		}
		// The store is a shared instance and its single listener slot is taken over here. Only the
		// most recently built view receives sheet callbacks, and releaseResources clears the slot
		// only while it still points at this view.
		renderedSheets = ComicRenderedSheets.getInstance();
		renderedSheets.listener = callbackImpl;
		// Queried once per view; onDraw compares each sheet's size with this limit to decide on a
		// software layer.
		maxTextureSize = getOpenGLMaximumTextureSize();
		new StringBuilder("PageViewComic::OpenGLMaximumTextureSize = ").append(maxTextureSize);
		Log.verbose();
		sheetTextureSizes = new HashMap<Integer, Integer>();
		// Saved so openBook and reloadContents can leave the software layer that onDraw may switch
		// to.
		originalLayerType = getLayerType();
		currentLayerType = originalLayerType;
	}

	public PageView.AnimationType getAnimationType() {
		return animationType;
	}

	/**
	 * Pushes the type to both the proxy and the scroller, then recomputes the scroller duration
	 * because some types force it to zero.
	 */
	public void setAnimationType(PageView.AnimationType animationType) {
		if (animationType == null) {
			throw new NullPointerException();
		}
		this.animationType = animationType;
		this.contentOperatorProxy.animationType = animationType;
		scroller.animationType = animationType;
		applyAnimationDuration();
	}
	
	public PageView.ScrollDirection getScrollDirection() {
		return scrollDirection;
	}

	/**
	 * The proxy learns the new direction before the full reload rebuilds content. The scroller's
	 * own direction field is updated only after reloadContents has reset it.
	 */
	public void setScrollDirection(PageView.ScrollDirection scrollDirection) {
		if (scrollDirection == null) {
			throw new NullPointerException();
		}
		this.scrollDirection = scrollDirection;
		this.contentOperatorProxy.scrollDirection = scrollDirection;
		reloadContents(true);
		scroller.scrollDirection = scrollDirection;
	}

	public ScrollAction getGoNeighborPageScrollAction() {
		return goNeighborPageScrollAction;
	}

	public void setGoNeighborPageScrollAction(
			ScrollAction goNeighborPageScrollAction) {
		if (goNeighborPageScrollAction == null) {
			throw new NullPointerException();
		}
		this.goNeighborPageScrollAction = goNeighborPageScrollAction;
	}

	public int getSlideAnimationDuration() {
		return slideAnimationDuration;
	}

	/**
	 * The requested duration is kept here even when the current animation type makes
	 * applyAnimationDuration give the scroller 0.
	 */
	public void setSlideAnimationDuration(int slideAnimationDuration) {
		this.slideAnimationDuration = slideAnimationDuration;
		applyAnimationDuration();
	}

	/**
	 * Derives the scroller duration from the stored one. For example 300 ms with SLIDE stays 300;
	 * with NONE or SLIDE_WITHOUT_ANIMATION it becomes 0, and switching back restores 300 from the
	 * stored field.
	 */
	private void applyAnimationDuration() {
		int duration = slideAnimationDuration;
		switch (getAnimationType()) {
		case NONE:
		case SLIDE_WITHOUT_ANIMATION:
			duration = 0;
			break;
		default:
			break;
		}
		scroller.animationDuration = duration;
	}

	public void setScrollAnimationEnabled(boolean enabled) {
		scroller.setEnabled(enabled);
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public float getPageSwitchThresholdRatio() {
		return 0.0f;
	}

	public void setPageSwitchThresholdRatio(float ratio) {
	}

	/**
	 * Returns the first sheet that has an image and whose minIndex..maxIndex range contains the
	 * proxy's current page. It returns null when there are no rendered sheets or no sheet matches.
	 */
	private RenderedSheet getCurrentRenderedSheet() {
		RenderedSheet[] sheets = renderedSheets.getRenderedSheets();
		if (sheets == null) {
			return null;
		}
		int currentPageNo = contentOperatorProxy.currentPageNo;
		for (RenderedSheet sheet : sheets) {
			if (sheet == null) {
				continue;
			}
			if ((sheet.image == null)) {
				continue;
			}
			if (sheet.minIndex <= currentPageNo
					&& currentPageNo <= sheet.maxIndex) {
				return sheet;
			}
		}
		return null;
	}

	/**
	 * Lists the sheets overlapping the scroller's page rectangle. With allowMargin the rectangle
	 * grows by interpageSpace on every side, so a sheet just across a gap still counts. An empty
	 * result is returned as null.
	 */
	private RenderedSheet[] getVisibleSheets(boolean allowMargin) {
		RenderedSheet[] sheets = renderedSheets.getRenderedSheets();
		if (sheets == null) {
			return null;
		}
		RectF pageRect = scroller.getPageRect();
		if (pageRect == null) {
			return null;
		}
		if (allowMargin) {
			pageRect = new RectF(pageRect.left - interpageSpace,
					pageRect.top - interpageSpace, pageRect.right
							+ interpageSpace, pageRect.bottom + interpageSpace);
		}
		
		ArrayList<RenderedSheet> displayedSheets = findDisplayedSheets(pageRect, sheets);

		if (displayedSheets.size() == 0) {
			return null;
		}

		return displayedSheets.toArray(new RenderedSheet[0]);
		
	}

	/**
	 * Returns the current sheet's own pageRects array in sheet coordinates, or null when no
	 * current sheet has an image.
	 */
	public Rect[] getCurrentPageBounds() {
		RenderedSheet sheet = getCurrentRenderedSheet();
		if (sheet != null) {
			return sheet.image.pageRects;
		} else {
			return null;
		}
	}

	/**
	 * Works only when a DrawListener is set. The invalidate is posted, so it runs on a later
	 * message of messageHandler, while onDrawStart is reported at once.
	 */
	final void requestRedraw() {
		if (drawListener == null) {
			return;
		}
		needsRedraw = true;
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
		drawListener.onDrawStart();
	}

	/**
	 * Converts an internal page number to a 1-based number relative to the first page; for example
	 * first page 5 and pageNo 7 give 3. Integer.MIN_VALUE passes through unchanged, and every
	 * input maps to it when there is no first page.
	 */
	private int toDisplayPageNo(int pageNo) {
		PageNoManager pageNoManager = getPageNoManager();
		if (!pageNoManager.hasFirstPage()) {
			pageNo = Integer.MIN_VALUE;
		} else if (pageNo != Integer.MIN_VALUE) {
			pageNo = pageNo - pageNoManager.getFirstPageNo() + 1;
		}
		return pageNo;
	}

	private void reportPageAnalytics(PageView.PageAnalyticsListener.PageAnalyticsType type) {
		reportPageAnalyticsWithFlag(type, false);
	}

	/**
	 * Works out, for each page on screen, which part of it is visible, in percent, and stores the
	 * result in pageAnalyticsAreas. A single-sheet PAGE_ZOOM uses only the current sheet and
	 * reports each overlapping page as 0 to 100. Any other report uses all displayed sheets, and
	 * single-sheet mode returns without storing when more than one sheet is on screen.
	 */
	private void reportPageAnalyticsWithFlag(PageView.PageAnalyticsListener.PageAnalyticsType type, boolean singleSheet) {
		if (pageAnalyticsListener == null || type == null) {
			return;
		}
		RectF pageRect = scroller.getPageRect();
		Rect[] currentPageBounds = getCurrentPageBounds();
		if (pageRect == null || currentPageBounds == null) {
			return;
		}
		toRectFs(currentPageBounds);
		RenderedSheet[] sheets = renderedSheets.getRenderedSheets();
		if (sheets == null) {
			return;
		}
		ArrayList<RenderedSheet> displayedSheets = null;
		if (type == PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM && singleSheet) {
			RenderedSheet currentSheet = getCurrentRenderedSheet();
			if (currentSheet != null) {
				displayedSheets = new ArrayList<RenderedSheet>();
				displayedSheets.add(currentSheet);
			}
		} else {
			displayedSheets = findDisplayedSheets(pageRect, sheets);
			if (singleSheet && displayedSheets.size() > 1) {
				return;
			}
		}
		if (displayedSheets == null) {
			return;
		}
		ArrayList<PageView.PageAnalyticsListener.PageAnalyticsArea> areas = new ArrayList<PageView.PageAnalyticsListener.PageAnalyticsArea>();
		for (RenderedSheet sheet : displayedSheets) {
			// Builds the sheet rectangle in content coordinates, clips it to the page rectangle,
			// then moves it into the sheet's own coordinates so it can be compared with pageRects.
			int top = sheet.image.gridY;
			int left = sheet.image.gridX;
			RectF visibleRect = new RectF(left, top, sheet.image.size.width + left, sheet.image.size.height + top);
			visibleRect.intersect(pageRect);
			visibleRect.offset(-left, -top);
			Rect[] pageRects = sheet.image.pageRects;
			RectF[] pageRectFs = toRectFs(pageRects);
			// Index i runs over the sheet's pages, so pageRects needs one entry for each page from
			// minIndex to maxIndex.
			for (int i = 0; sheet.minIndex + i <= sheet.maxIndex; i++) {
				RectF areaRect = new RectF(visibleRect);
				if (RectF.intersects(visibleRect, pageRectFs[i])) {
					areaRect.intersect(pageRectFs[i]);
					// Moves the clipped area into the page's own coordinates; pages starting at 0
					// on an axis are not shifted on that axis.
					if (pageRectFs[i].left > 0.0F) {
						areaRect.offset(-pageRectFs[i].left, 0.0F);
					}
					if (pageRectFs[i].top > 0.0F) {
						areaRect.offset(0.0F, -pageRectFs[i].top);
					}
					// area in percent of the page
					RectF percentRect = type == PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM && singleSheet
							? new RectF(0.0F, 0.0F, 100.0F, 100.0F)
							: new RectF(Math.abs(areaRect.left) / pageRects[i].width() * 100.0F,
									Math.abs(areaRect.top) / pageRects[i].height() * 100.0F,
									Math.abs(areaRect.right) / pageRects[i].width() * 100.0F,
									Math.abs(areaRect.bottom) / pageRects[i].height() * 100.0F);
					// Percentages are relative to the page size. For example a page 800 wide with
					// an area from 200 to 600 gives left 25 and right 75.
					areas.add(new PageView.PageAnalyticsListener.PageAnalyticsArea(toDisplayPageNo(sheet.minIndex + i), percentRect));
				}
			}
		}
		PageView.PageAnalyticsListener.PageAnalyticsArea[] result = areas.toArray(new PageView.PageAnalyticsListener.PageAnalyticsArea[areas.size()]);
		if (type != PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM) {
			PageView.PageAnalyticsListener.PageAnalyticsType scrollType = PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_SCROLL;
		}
		// Replaces the previous areas even when the new list is empty.
		pageAnalyticsAreas = result;
	}

	/**
	 * Copies each Rect into a new RectF with the same edges; null elements or a null array throw.
	 */
	private static RectF[] toRectFs(Rect[] rects) {
		RectF[] rectFs = new RectF[rects.length];
		for (int i = 0; i < rects.length; i++) {
			rectFs[i] = new RectF(rects[i].left, rects[i].top, rects[i].right, rects[i].bottom);
		}
		return rectFs;
	}

	/**
	 * Finds the largest pbuffer width over all EGL configurations and uses it as the texture size
	 * limit. eglGetConfigs is called twice, first to count the configs and then to fill an array
	 * of that size. The display is terminated before returning, and 0 is returned when there is no
	 * default display.
	 */
	private int getOpenGLMaximumTextureSize(){
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if(display == EGL10.EGL_NO_DISPLAY){
			return 0;
		}

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		int[] configsCount = new int[1];
		egl.eglGetConfigs(display, null, 0, configsCount);

		EGLConfig[] configs = new EGLConfig[configsCount[0]];
		egl.eglGetConfigs(display, configs, configsCount[0], configsCount);
		int[] value = new int[1];
		int maxSize = 0;
		for(int i = 0; i < configsCount[0]; i++){
			egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
			maxSize = Math.max(maxSize, value[0]);
		}

		egl.eglTerminate(display);
		return maxSize;
	}

	/**
	 * One object serves four callback interfaces, so the proxy, the sheet store, the scale gesture
	 * listener and the scroller all report into this view. Only the view's constructor creates it.
	 */
	final class CallbackImpl implements ComicContentOperatorProxy.Callback,
			ComicRenderedSheets.Listener, ComicScaleGestureListener.Callback,
			ComicScroller.Callback {

		private CallbackImpl() {
		}

		@Override
		public final void onLowResolutionMode() {
			Log.verbose();
			if (lowResolutionModeListener != null) {
				PageView.LowResolutionModeListener listener = lowResolutionModeListener;
			}
		}

		@Override
		public final void onOutOfMemory() {
			Log.verbose();
			if (outOfMemoryErrorHandler != null) {
				OutOfMemoryErrorHandler handler = outOfMemoryErrorHandler;
			}
		}

		@Override
		public final void onPaginationStarting() {
			Log.verbose();
		}

		@Override
		public final void onBookLoadError() {
			Log.verbose();
			if (badContentListener != null) {
				PageView.BadContentListener listener = badContentListener;
			}
		}

		@Override
		public final void onBookSizeError() {
			Log.verbose();
		}

		@Override
		public final void onBookPaginationError() {
			Log.verbose();
			if (badContentListener != null) {
				PageView.BadContentListener listener = badContentListener;
			}
		}

		/**
		 * Sets up the scroller after pagination. Width comes from getSuffixCount and height from
		 * getTrailingCount. For right-to-left horizontal layout the bounds are moved to the
		 * negative side; for example width 5000 gives bounds x from -5000 to 0. Scale goes back to
		 * 1, and a page already shown is shown again.
		 */
		@Override
		public final void onPaginated(boolean success) {
			Log.verbose();

			int width = getPageNoManager().getSuffixCount();
			int height = getPageNoManager().getTrailingCount();

			pageProgressionDirection = getPageProgressionDirection();

			scroller.progressionDirection = pageProgressionDirection;
			Book book = getBook();
			com.talbeza.util.epub.PageProgressionDirection epubPageProgressionDirection = null;
			if(book != null && book instanceof BookEPUB){
				EPUBPublication p = ((BookEPUB)book).getContainer().getPublication();
				if(p != null){
					epubPageProgressionDirection = p.getPageProgressionDirection();
				}
			}
			scroller.epubProgressionDirection = epubPageProgressionDirection;
			// Landscape always turns zoomed off; in portrait it follows flickSwitchingEnabled.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				scroller.zoomed = false;
			} else
				scroller.zoomed = flickSwitchingEnabled;

			int minX;
			if (scroller.progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !scroller.isVertical()) {
				minX = width * -1;
				width = 0;
			} else {
				minX = 0;
			}
			scroller.scale = 1;
			scroller.contentBounds.set(minX, 0, width, height);

			if (currentPageNo != Integer.MIN_VALUE) {
				new StringBuilder("onPaginationFinished() mCurrentPageNo = ").append(currentPageNo);
				Log.verbose();
				showPage(currentPageNo);
			}
			invalidate();
		}

		@Override
		public final void onCurrentSheetChanged() {
			Log.verbose();
			Log.verbose();
			invalidate();
		}

		@Override
		public final void onReferenceResolved(int pageNo) {
			new StringBuilder("requestSeek(pageNo = ").append(pageNo).append(")");
			Log.verbose();
			// Integer.MIN_VALUE means the reference did not resolve. The current page is then
			// clamped into the first..last range, or page 0 is used when nothing has been shown;
			// for example current 12 with pages 0..9 gives 9.
			if (pageNo == Integer.MIN_VALUE) {
				if (currentPageNo != Integer.MIN_VALUE) {
					PageNoManager pageNoManager = getPageNoManager();
					pageNo = Math.min(Math.max(currentPageNo, pageNoManager.getFirstPageNo()),
							pageNoManager.getLastPageNo());
				} else {
					pageNo = 0;
				}
				new StringBuilder("requestSeek(new pageNo = ").append(pageNo).append(")");
				Log.verbose();
			}
			showPage(pageNo);
		}

		/**
		 * Copies the new start and end handle parameters and their bounds; both newState.start and
		 * newState.end must be non-null because their bounds are read.
		 */
		@Override
		public final void onSelectionChanged(SelectionListener.SelectionState newState) {
			Log.verbose();

			startSelectionParams = newState.start;
			endSelectionParams = newState.end;
			startSelectionRect = startSelectionParams.bounds;
			endSelectionRect = endSelectionParams.bounds;
			selectedText = newState.text;

			if (selectionListener != null) {
				PageView.SelectionListener listener = selectionListener;
			}
		}
		
		@Override
		public final void onSelectionEnded(String key) {
			Log.verbose();
			if (key == null) {
				String text = selectedText;
			}
			// Clears every selection field, so getSelectedText returns null from here on.
			textSelected = false;
			startSelectionRect = endSelectionRect = null;
			selectedText = null;
			startSelectionParams = endSelectionParams = null;
			if(selectionListener != null){
				PageView.SelectionListener listener = selectionListener;
			}
		}

		@Override
		public final void onShowCustomView(CustomViewListener.CustomViewContainer container) {
			Log.verbose();
			if(customViewListener != null){
				PageView.CustomViewListener listener = customViewListener;
				new PageView.CustomViewHiddenCallback(){
				};
			}
		}

		@Override
		public final void onHideCustomView() {
			Log.verbose();
			if(customViewListener != null){
				PageView.CustomViewListener listener = customViewListener;
			}
		}

		@Override
		public final void onUserEvent(BookContentMotionEvent event) {
			Log.verbose();
			// Events that carry a MotionEvent return early; only events without one reach
			// userEventListener.
			if (userEventListener != null) {
				MotionEvent motionEvent = event.motionEvent;
				if (motionEvent != null) {
					PointF viewPoint = new PointF(motionEvent.getX(),
							motionEvent.getY());
					return;
				}
				userEventListener.onUserEvent(event);
			}
		}

		@Override
		public final void onContentMessage(ContentMessage m) {
			Log.verbose();
			if (messageListener != null) {
				messageListener.onMessage(m);
			}
		}

		@Override
		public final void onScrollTo(int deltaX, int deltaY) {
			Log.verbose();
			// The scroller moves by the given delta, and the offset is no longer treated as fixed,
			// so onDraw may report analytics again.
			scroller.scrollByDelta(deltaX, deltaY);
			scrollOffsetFixed = false;
		}

		@Override
		public final void onSheetNotified(final Sheet newSheet) {
			if (newSheet == null) {
				Log.warn();
				return;
			}
			new StringBuilder("PageViewComic:onNewSheet(): sheet pageNo = ").append(newSheet.getFirstPage());
			Log.verbose();
			int firstPage = newSheet.getFirstPage();
			Point p = null;
			// When the fling began on a different sheet, the target is the new sheet's position.
			// If the fling began on an earlier page, the target moves past the sheet by its length
			// plus the gap along the scroll axis; for example x 1000, width 800 and space 20 give
			// 1820. When the fling began on this same sheet, null is passed.
			if (scrollAdjustStartPageNo != firstPage) {
				p = new Point(newSheet.positionX, newSheet.positionY);
				if (scrollAdjustStartPageNo < firstPage) {
					if (scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
						p.x += newSheet.getSize().width + interpageSpace;
					} else {
						p.y += newSheet.getSize().height + interpageSpace;
					}
				}

			}
			scroller.setScrollerPosition(p);
		}

		/**
		 * Runs after the visible content moves. It may drop the zoom when the page changed, then
		 * sends the rounded scroll position to the proxy as message 54.
		 */
		@Override
		public final void onContentChanged() {
			scrollOffsetFixed = true;
			Log.verbose();
			float offsetX = scroller.getPageX();
			float offsetY = scroller.getPageY();
			new StringBuilder("PageViewComic:goSpecificScrollOffset(").append(offsetX).append(", ").append(offsetY).append(")");
			Log.verbose();
			int pageNo = contentOperatorProxy.currentPageNo;
			// The scale resets only when scale keeping is off, the page changed, no scroll
			// animation runs and the scale is not 1. Offsets are read again because zooming
			// changes them.
			if (!getKeepScale() && pageNo != currentPageNo && !scroller.animating.get() && getScale() != 1.0F) {
				setScale(1.0F);
				offsetX = scroller.getPageX();
				offsetY = scroller.getPageY();
			}
			int x = Math.round(offsetX);
			int y = Math.round(offsetY);
			currentDirection = defaultDirection;
			ComicContentOperatorProxy proxy = contentOperatorProxy;
			float scale = getScale();
			ComicContentOperatorProxy.ScrollParam param = proxy.new ScrollParam();
			param.offset = x;
			param.origin = y;
			param.pageSize = proxy.viewSize;
			param.direction = proxy.scrollDirection;
			param.scale = scale;
			Log.verbose();
			Log.verbose();
			int position;
			// Only the offset along the scroll axis is compared. scrollable becomes true when that
			// position grows past the proxy's last one, and false for any equal or smaller value.
			if (param.isVertical()) {
				position = param.origin;
			} else {
				position = param.offset;
			}
			if (proxy.offset < position) {
				proxy.scrollable = true;
			} else {
				proxy.scrollable = false;
			}
			proxy.offset = position;
			proxy.scrollParam = param;
			// Removing pending 54 messages first means the proxy handles only the newest position.
			proxy.suspendableHandler.removeMessages(54);
			proxy.suspendableHandler.postMessage(54, param);
			Log.verbose();
			invalidate();
		}

		@Override
		public final void onDoubleTapped() {
			Log.verbose();
			// Snaps the view to sheet edges after a double tap. Zoom-in also gets a single-sheet
			// scroll analytics report.
			adjustScrollToSheets();
			scrollOffsetFixed = false;
			if(getScale() > 1f){
				reportPageAnalyticsWithFlag(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_SCROLL, true);
			}
		}

		@Override
		public final void onTouchInterrupt(MotionEvent event) {
			// A copy turned into ACTION_CANCEL makes the gesture detectors drop the gesture in
			// progress, while the caller's event stays unchanged.
			MotionEvent event2 = MotionEvent.obtain(event);
			event2.setAction(MotionEvent.ACTION_CANCEL);
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(event2);
			}
			flingGestureDetector.onTouchEvent(event2);
		}

		@Override
		public final void onSingleTap() {
			if (pageAnalyticsListener == null) {
				return;
			}
			PageView.PageAnalyticsListener listener = pageAnalyticsListener;
		}

		@Override
		public final void onScrollStopped() {
			if (pageAnalyticsListener == null) {
				return;
			}
			PageView.PageAnalyticsListener listener = pageAnalyticsListener;
		}

		@Override
		public final void onScrollFinished() {
			// The condition holds in SCROLL mode, or in any other mode while zoomed in. Afterwards
			// both the pending scale reset and the fixed-offset flag are cleared.
			if (animationType == PageView.AnimationType.SCROLL
					|| (animationType != PageView.AnimationType.SCROLL && getScale() > 1)) {
				reportPageAnalyticsWithFlag(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_SCROLL,
						false);
			}
			pendingScaleReset = false;
			scrollOffsetFixed = false;
		}

		/**
		 * Sends the fling target to the proxy as message 54's sibling code 58, replacing any
		 * pending one. It then records which sheet the fling started on for onSheetNotified.
		 */
		@Override
		public final void onFlingStart(Point origin, Point offset) {
			Log.verbose();
			scrollAdjustStartPageNo = Integer.MIN_VALUE;
			ComicContentOperatorProxy proxy = contentOperatorProxy;
			float scale = getScale();
			ComicContentOperatorProxy.ScrollParam param = proxy.new ScrollParam();
			param.offset = offset.x;
			param.origin = offset.y;
			param.pageSize = proxy.viewSize;
			param.direction = proxy.scrollDirection;
			param.scale = scale;
			Log.verbose();
			Log.verbose();
			proxy.suspendableHandler.removeMessages(58);
			proxy.suspendableHandler.postMessage(58, param);
			RenderedSheet[] sheets = renderedSheets.getRenderedSheets();
			if (sheets == null)
				return;
			for (RenderedSheet sheet : sheets) {
				if (sheet == null)
					continue;
				SheetImage image = sheet.image;
				// Tests the origin against the sheet's rectangle in content coordinates; the first
				// matching sheet wins.
				if (image != null && new Rect(image.gridX, image.gridY,
						image.gridX + image.size.width,
						image.gridY + image.size.height).contains(origin.x, origin.y)) {
					scrollAdjustStartPageNo = sheet.minIndex;
					new StringBuilder("PageViewComic:requestScrollAdjust() mScrollAdjustStartPageNo = ")
							.append(scrollAdjustStartPageNo);
					Log.verbose();
					return;
				}
			}
		}
		
		@Override
		public final void onDirectionSwitch(final PageView.ScrollDirection direction, final LogicalDirection switchingDirection) {
			// Does nothing when the direction is already current. Otherwise it first steps one
			// page the given way, using page moves rather than sheet scrolling and leaving
			// pendingScaleReset untouched. It then switches direction, which fully reloads the
			// content.
			if (scrollDirection == direction) {
				return;
			}
			
			if (switchingDirection != null) {
				goToNeighborPage(switchingDirection, false, true);
			}
			setScrollDirection(direction);
		}

		@Override
		public final void onGestureStart() {
			// With pinch disabled the gesture start is ignored entirely. Otherwise any link
			// highlight is cleared so it is not drawn while the scale changes.
			if(!pinchEnabled){
				return;
			}
			clearLinkHighlight();
			
			if(pageAnalyticsListener != null && pinchPoints != null){
				PageView.PageAnalyticsListener listener = pageAnalyticsListener;
				PointF[] startPoints = pinchPoints;
				PointF[] currentPoints = pinchPoints;
			}
		}

		@Override
		public final void onGestureEnd() {
			
			if(pageAnalyticsListener != null && pinchPoints != null){
				PageView.PageAnalyticsListener listener = pageAnalyticsListener;
				PointF[] startPoints = pinchPoints;
				PointF[] currentPoints = pinchPoints;
			}
			// Each pinch end stores zoom analytics covering all displayed sheets.
			reportPageAnalyticsWithFlag(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM, false);
		}

		@Override
		public final void onScaleChanged(float scale, int originalX, int originalY) {
			RenderedSheet sheet = getCurrentRenderedSheet();
			// Sheets whose draw result carries a message, the ad sheets, stay at scale 1. For
			// right-to-left horizontal layout the pivot is mirrored; for example width 1080 and x
			// 300 give 780.
			float newScale = sheet != null && sheet.image.drawResult.message != null ? 1.0F : scale;
			
			Size2D viewSize = contentOperatorProxy.viewSize;
			PointF offset = pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && scrollDirection == PageView.ScrollDirection.HORIZONTAL ? new PointF(viewSize.width - originalX, originalY) : new PointF(originalX, originalY);
			scrollPivot = offset;
			scroller.zoomTo(newScale, scrollPivot);
			invalidate();
		}

		@Override
		public final void onSheetRendered() {
			Log.verbose();

			// The invalidate is posted through messageHandler, so it runs on that handler's thread
			// whichever thread reports the render. needsRedraw makes the next onDraw notify the
			// DrawListener.
			PageViewComic.this.needsRedraw = true;
			messageHandler.post(new Runnable(){
				@Override
				public void run(){
					invalidate();
				}
			});
		}
	}

	/**
	 * Adds setters to VideoSettingCallback so the view can change the poster and progress view
	 * after passing the callback to the proxy.
	 */
	interface SettableVideoSettingCallback extends
			VideoSettingCallback {
		void setDefaultVideoPoster(Bitmap bitmap);
		void setVideoLoadingProgressView(View view);
	}

	/**
	 * Every call cancels the pending reset. true schedules a reset 300 ms later, so repeated true
	 * calls keep pushing it back. The view redraws only on a change from true to false.
	 */
	private void setScrollChangedRecently(boolean recently) {
		messageHandler.removeMessages(MSG_RESET_SCROLL_CHANGED_RECENTLY);
		if (recently) {
			final long SCROLL_CHANGED_DISAPPEARING_DELAY = 300;
			messageHandler.sendEmptyMessageDelayed(
					MSG_RESET_SCROLL_CHANGED_RECENTLY,
					SCROLL_CHANGED_DISAPPEARING_DELAY);
		}
		boolean oldsetting = scrollChangedRecently;
		scrollChangedRecently = recently;
		if (oldsetting && !recently) {
			Log.verbose();
			invalidate();
		}
	}

	public void setContents(Book res) {
		Log.verbose();
		openBook(res, null);
	}

	/**
	 * Restores the original layer type and empties the texture-size cache so the new book is
	 * measured from scratch. applyBookState resets the scale and cancels the proxy's thread before
	 * the proxy opens the book.
	 */
	public final void openBook(Book book, Serializable volatileState) {
		Log.verbose();
		
		sheetTextureSizes.clear();
		currentLayerType = originalLayerType;
		setLayerType(currentLayerType, null);
		applyBookState(book != null);
		this.contentOperatorProxy.open(book, volatileState);
	}

	private void updateProgressDialog() {
		
		if (progressDialogManager == null) {
			return;
		}

		Book book = getBook();
		if (book == null) {
			return;
		}
	}
	
	/**
	 * Resets the scale to 1 and, when a book is present, requests a redraw. The proxy's foreign
	 * thread is always flagged as cancelled.
	 */
	private void applyBookState(boolean force) {
		setScale(1);
		if (force) {
			ProgressDialogManager.Situation progress = ProgressDialogManager.Situation.BOOK_CREATION;
			updateProgressDialog();
			requestRedraw();
		}
		cancelThread(contentOperatorProxy.thread);
	}

	public ProgressDialogManager getProgressDialogManager() {
		return progressDialogManager;
	}

	public void setProgressDialogManager(
			ProgressDialogManager progressDialogManager) {
		this.progressDialogManager = progressDialogManager;
	}

	/**
	 * Reacts only to real bound changes. The analytics areas and the scroller page size are reset
	 * at once, and the proxy resumes seeking when the view size differs. The rest is posted to run
	 * after layout. The first such run marks the proxy ready, and each later one fully reloads the
	 * content.
	 */
	@Override
	protected void onLayout(boolean changed, final int left, final int top, final int right, final int bottom) {
		Log.verbose();
		
		super.onLayout(changed, left, top, right, bottom);
		
		final Rect bounds = new Rect(left, top, right, bottom);
		if(viewBounds.equals(bounds)){
			return;
		}
		viewBounds = bounds;
		Size2D newSize = new Size2D(right - left, bottom - top);
		pageAnalyticsAreas = new PageView.PageAnalyticsListener.PageAnalyticsArea[] { new PageView.PageAnalyticsListener.PageAnalyticsArea(
				Integer.MIN_VALUE, new RectF(0, 0, 100, 100)) };
		scroller.pageSize = newSize;
		ComicContentOperatorProxy proxy = contentOperatorProxy;
		if (!newSize.sameSizeAs(proxy.viewSize)) {
			proxy.viewSize = newSize;
			proxy.resumeSeek();
		}
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				if(advertisementManager != null){
					advertisementManager.updateBounds(bounds);
				}
				// drop a pending re-enabling of the scroll animation and enable it now
				final ComicScaleGestureListener listener = PageViewComic.this.scaleGestureListener;
				listener.handler.removeCallbacks(listener.animationReenabler);
				listener.pageView.setScrollAnimationEnabled(true);
				listener.scaling.set(false);
				if(!initialLayoutDone){
					ComicContentOperatorProxy operatorProxy = contentOperatorProxy;
					operatorProxy.ready = true;
					operatorProxy.resumeSeek();
					initialLayoutDone = true;
				}else{
					reloadContents(true);
				}
				
				if (linkHighlightManager != null) {
					// The link overlay is resized to the new view bounds.
					linkHighlightManager.setSheet(bounds.width(), bounds.height());
				}
			}
		});
	}
	
	/**
	 * Draws each rendered sheet into a canvas already scaled by scale, using unscaled content
	 * coordinates offset by the content origin. It also collects the extent of the counted sheets,
	 * converts it to scaled pixels and stores it as the scroller's visibleBounds.
	 */
	private void drawSheets(Canvas canvas, RenderedSheet[] sheets,
			float contentOriginX, float contentOriginY, float scale) {
		
		PointF contentOriginOffset = new PointF(0, 0);
		PointF contentOrigin = new PointF(contentOriginX, contentOriginY);
		
		if(linkHighlightManager != null){
			// When the manager drops highlights for sheets no longer rendered, all link paths are
			// requested again asynchronously.
			boolean isRemoved = linkHighlightManager.removeOutOfRangeLinkHighlights(sheets);
			if(isRemoved){
				getAllLinkEnclosingPath();
			}
		}
		final float currentCenterX;
		final float currentCenterY;
		
		// The viewport centre along the scroll axis, in content coordinates, decides which sheet
		// counts as current. The cross-axis coordinate is just the content origin.
		if(scrollDirection == PageView.ScrollDirection.VERTICAL){
			currentCenterX = contentOriginX;
			currentCenterY = canvas.getHeight()/scale/2 + contentOriginY;
		}else{
			currentCenterX = canvas.getWidth()/scale/2 + contentOriginX;
			currentCenterY = contentOriginY;
		}
		int sheetMaxX = Integer.MIN_VALUE, sheetMaxY = Integer.MIN_VALUE, sheetMinX = Integer.MAX_VALUE, sheetMinY = Integer.MAX_VALUE;
		boolean isSingleSheetPerPage = false;
		for (RenderedSheet renderedSheet : sheets) {
			if (renderedSheet == null) {
				continue;
			}
			
			Paint p = new Paint();
			p.setFilterBitmap(true);
			PointF canvasPoint = new PointF(renderedSheet.image.gridX
					- contentOriginX, renderedSheet.image.gridY
					- contentOriginY);
			// Stops at the first sheet whose origin lies beyond the canvas's right or bottom edge;
			// later sheets in the array are neither drawn nor counted.
			if (canvasPoint.x >= canvas.getWidth() ||
					canvasPoint.y >= canvas.getHeight()) {
				break;
			}
			int x1 = renderedSheet.image.gridX;
			int y1 = renderedSheet.image.gridY;
			int sheetWidth = renderedSheet.image.size.width;
			int sheetHeight = renderedSheet.image.size.height;
			int x2 = x1 + sheetWidth;
			int y2 = y1 + sheetHeight;
			// A sheet larger than the view in either dimension switches the bounds calculation to
			// single-sheet mode for every sheet that follows in this loop.
			if (sheetWidth > viewBounds.width() || sheetHeight > viewBounds.height()) {
				isSingleSheetPerPage = true;
			}
			boolean isCurrentSheet = false;
			if(x1 <= currentCenterX &&
					currentCenterX <=x2 &&
					y1 <= currentCenterY &&
					currentCenterY <= y2){
				isCurrentSheet = true;
			}
			// In SCROLL mode or at scale 1 every drawn sheet widens the bounds. Otherwise only the
			// sheet under the viewport centre does, which keeps a zoomed view inside one sheet.
			if(getAnimationType() == PageView.AnimationType.SCROLL || scale == 1 || isCurrentSheet){
				if(sheetMinX > x1){
					sheetMinX = x1;
				}
				if(sheetMinY > y1){
					sheetMinY = y1;
				}
				// When zoomed or oversized, the maximum reaches the sheet's far edge, and the page
				// size is subtracted later so the far edge can reach the view's edge. Otherwise
				// the maximum is the sheet's origin, so scrolling stops with the last sheet's
				// start at the view origin.
				if(scale > 1 || isSingleSheetPerPage){
					if(sheetMaxX < x2){
						sheetMaxX = x2;
					}
					if(sheetMaxY < y2){
						sheetMaxY = y2;
					}
				}else{
					if(sheetMaxX < x1){
						sheetMaxX = x1;
					}
					if(sheetMaxY < y1){
						sheetMaxY = y1;
					}
				}
			}

			// page divider
			switch (scrollDirection) {
			case VERTICAL:
			{
				float sheetY = contentOrigin.y + canvasPoint.y;
				SheetImage image = renderedSheet.image;
				float left = contentOrigin.x - image.gridX;
				Size2D size = image.size;
				float top = canvasPoint.y + (sheetY - image.gridY) + size.height;
				canvas.drawRect(new RectF(-left, top, size.width - left, interpageSpace + top), interpageSpacePaint);
				break;
			}
			default:
			{
				float sheetX = contentOrigin.x + canvasPoint.x;
				SheetImage image = renderedSheet.image;
				float top = contentOrigin.y - image.gridY;
				float x = canvasPoint.x;
				Size2D size = image.size;
				float currentScale = scaleGestureListener.scale;
				int offset;
				// For right-to-left layout the divider is shifted by the width hidden by zoom,
				// negated; for example width 1000 at scale 2 gives -500.
				if (pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
					float width = scrollDirection.equals(PageView.ScrollDirection.HORIZONTAL) ? contentOperatorProxy.viewSize.width : size.width;
					offset = (int) (width - width / currentScale) * -1;
				} else {
					offset = 0;
				}
				if (pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
					float sheetLeft = sheetX - image.gridX + offset;
					int width = canvas.getWidth();
					float right = -x - (size.width - width) + sheetLeft;
					canvas.drawRect(new RectF(right - interpageSpace, -top, right, size.height - top), interpageSpacePaint);
					break;
				}
				float left = x - (sheetX - renderedSheet.image.gridX) + size.width;
				canvas.drawRect(new RectF(left, -top, interpageSpace + left, size.height - top), interpageSpacePaint);
				break;
			}
			}

			// sheet image or advertisement
			switch (scrollDirection) {
			case VERTICAL:
			{
				float sheetY = contentOrigin.y + canvasPoint.y;
				SheetImage image = renderedSheet.image;
				float left = contentOrigin.x - image.gridX;
				float y = canvasPoint.y;
				Size2D size = renderedSheet.image.size;
				float shift = sheetY - image.gridY;
				final String adURL = image.drawResult.message;
				if(adURL == null){
					image.drawAt(canvas, -left, y - shift, p);
				} else {
					final AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(adURL);
					if(advertisement.view != null){
						advertisement.view.setPivotX(0);
						advertisement.view.setPivotY(0);
						advertisement.view.setScaleX(scale);
						advertisement.view.setScaleY(scale);
						advertisement.view.setTranslationY((y - shift) * scale);
						advertisement.view.setTranslationX(-left * scale);
					}
					AdvertisementManager.showAdvertisement(advertisement);
				}
				new PointF(0, size.height - shift);
				break;
			}
			default:
			{
				float sheetX = contentOrigin.x + canvasPoint.x;
				SheetImage image = renderedSheet.image;
				float top = contentOrigin.y - image.gridY;
				float x = canvasPoint.x;
				Size2D size = image.size;
				int offset;
				// Uses the same right-to-left offset as the divider but with the scale argument;
				// for example view width 1000 at scale 2 gives -500.
				if(pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT){
					int width = size.width;
					if(scrollDirection.equals(PageView.ScrollDirection.HORIZONTAL)){
						width = contentOperatorProxy.viewSize.width;
					}
					float widthF = width;
					offset = (int) (widthF - widthF / scale) * -1;
				} else {
					offset = 0;
				}
				if (pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
					float sheetLeft = sheetX - image.gridX + offset;
					int width = canvas.getWidth();
					int overflow = size.width - width;
					final String adURL = image.drawResult.message;
					if(adURL == null){
						image.drawAt(canvas, -x - overflow + sheetLeft, -top, p);
					} else {
						final AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(adURL);
						if(advertisement.view != null){
							advertisement.view.setPivotX(0);
							advertisement.view.setPivotY(0);
							advertisement.view.setScaleX(scale);
							advertisement.view.setScaleY(scale);
							advertisement.view.setTranslationX((-x - overflow + sheetLeft) * scale);
							advertisement.view.setTranslationY(-top * scale);
						}
						AdvertisementManager.showAdvertisement(advertisement);
					}
					new PointF(size.width - sheetLeft, 0);
					break;
				}
				float shift = sheetX - renderedSheet.image.gridX;
				final String adURL = image.drawResult.message;
				if(adURL == null){
					image.drawAt(canvas, x - shift, -top, p);
				} else {
					final AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(adURL);
					if(advertisement.view != null){
						advertisement.view.setPivotX(0);
						advertisement.view.setPivotY(0);
						advertisement.view.setScaleX(scale);
						advertisement.view.setScaleY(scale);
						advertisement.view.setTranslationX((x - shift) * scale);
						advertisement.view.setTranslationY(-top * scale);
					}
					AdvertisementManager.showAdvertisement(advertisement);
				}
				new PointF(size.width - shift, -top);
				break;
			}
			}
		}
		// Runs only when at least one sheet was counted. Bounds become scaled pixels, minus one
		// page when zoomed or oversized. For right-to-left horizontal layout they are mirrored and
		// swapped; for example min 0 and max 3000 become -3000 and 0.
		if (sheetMinX != Integer.MAX_VALUE && sheetMinY != Integer.MAX_VALUE
				&& sheetMaxX != Integer.MIN_VALUE && sheetMaxY != Integer.MIN_VALUE) {
			sheetMinX *= scroller.scale;
			sheetMinY *= scroller.scale;
			sheetMaxX *= scroller.scale;
			sheetMaxY *= scroller.scale;
			if (scroller.scale > 1 || isSingleSheetPerPage) {
				int pageWidth = scroller.pageSize.width;
				int pageHeight = scroller.pageSize.height;
				sheetMaxX -= pageWidth;
				sheetMaxY -= pageHeight;
			}
			if(scroller.progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !scroller.isVertical()){
				int t = sheetMaxX * -1;
				sheetMaxX = sheetMinX * -1;
				sheetMinX = t;
			}
			scroller.visibleBounds.set(sheetMinX, sheetMinY, sheetMaxX, sheetMaxY);
		}

		// Retries a scroll alignment that could not run earlier because not all sheets were
		// rendered.
		if (needsScrollAdjust) {
			adjustScrollToSheets();
		}
	}

	/**
	 * Scrolls so the visible sheets fill the viewport. The viewport edges are taken in content
	 * coordinates as the page offset plus view size divided by scale. Gaps before the first
	 * visible sheet or after the last one are then closed. Near the end of the content along the
	 * axis it scrolls to count minus 2 and returns instead.
	 */
	private void adjustScrollToSheets() {
		needsScrollAdjust = true;
		Size2D viewSize = contentOperatorProxy.viewSize;
		float scale = scaleGestureListener.scale;
		float t = scroller.getPageY();
		float b = scroller.getPageY() + viewSize.height / scale;
		float l = scroller.getPageX();
		float r = scroller.getPageX() + viewSize.width / scale;
		if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
			if (t >= getPageNoManager().getTrailingCount() - 1) {
				final int y = getPageNoManager()
						.getTrailingCount() - 2;
				scroller.scrollByAnimatedDefault(scroller.getPageX(), y, false);
				return;
			}
		} else if (l >= getPageNoManager().getSuffixCount() - 1) {
			final int x = getPageNoManager()
					.getSuffixCount() - 2;
			scroller.scrollByAnimatedDefault(x, scroller.getPageY(), false);
			return;
		}
		RenderedSheet[] sheets = renderedSheets.getRenderedSheets();
		if (sheets == null) {
			return;
		}
		// A single missing sheet ends the attempt with needsScrollAdjust still true, so drawSheets
		// tries again on a later frame.
		for (RenderedSheet s : sheets) {
			if (s == null) {
				return;
			}
		}
		RenderedSheet[] visibleSheets = getVisibleSheets(true);
		if (visibleSheets == null) {
			return;
		}
		int visibleSheetCount = visibleSheets.length;
		if (visibleSheetCount == 0) {
			return;
		}
		if (visibleSheets[0] == null || visibleSheets[0].image == null) {
			return;
		}
		if (visibleSheets[visibleSheetCount-1] == null || visibleSheets[visibleSheetCount-1].image == null) {
			return;
		}
		int minX = visibleSheets[0].image.gridX;
		int minY = visibleSheets[0].image.gridY;
		int maxX = visibleSheets[visibleSheetCount-1].image.gridX
				+ visibleSheets[visibleSheetCount-1].image.size.width;
		int maxY = visibleSheets[visibleSheetCount-1].image.gridY
				+ visibleSheets[visibleSheetCount-1].image.size.height;
		// Positive pl or pt means empty space before the first sheet; negative pr or pb means
		// empty space after the last one. For example t 100 and first sheet y 150 give pt 50 and
		// newY 150.
		int pl = Math.round(minX - l);
		int pr = Math.round(maxX - r);
		int pt = Math.round(minY - t);
		int pb = Math.round(maxY - b);
		float newY;
		if (pt > 0) { // 上側に余白が空きすぎてます
			newY = scroller.getPageY() + pt;
		} else if (pb < 0) { // 下側に余白が空きすぎてます
			newY = pb + scroller.getPageY();
		} else {
			newY = scroller.getPageY();
		}
		float newX;
		if (pl > 0) { // 左側に余白が空きすぎてます
			newX = scroller.getPageX() + pl;
		} else if (pr < 0) { // 右側に余白が空きすぎてます
			newX = pr + scroller.getPageX();
		} else {
			newX = scroller.getPageX();
		}
		// Cleared before scrolling, because the scroll itself leads to more draws that would
		// otherwise call this again.
		needsScrollAdjust = false;
		scroller.scrollByAnimatedDefault(newX, newY, true);
		if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
			if (b > getPageNoManager().getTrailingCount()) {
				LogicalDirection direction = LogicalDirection.FORWARD;
				return;
			}
		} else if (r > getPageNoManager().getSuffixCount()) {
			LogicalDirection direction = LogicalDirection.FORWARD;
		}
	}
	
	@Override
	public void computeScroll() {
	}

	/**
	 * Fills the background first, may switch to a software layer, and draws the visible sheets.
	 * When no sheet is ready it reuses the last frame's snapshot. Page changes are committed only
	 * once the new page is really visible. The link highlight is drawn last and the link overlay
	 * is synced.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Log.verbose();
		final long drawSt = System.currentTimeMillis();
		super.onDraw(canvas);
		
		if (canvas != null) {
			canvas.drawColor(defaultColor);
		}
		
		// fall back to software rendering when a sheet is larger than the maximum OpenGL texture size
		if (currentLayerType != View.LAYER_TYPE_SOFTWARE) {
			RenderedSheet[] renderedSheetList = this.renderedSheets.getRenderedSheets();
			if (renderedSheetList != null) {
				for (RenderedSheet r : renderedSheetList) {
					if (r != null && r.image != null) {
						// Each sheet is measured once per content, keyed by maxIndex. The size is
						// the largest of the sheet's width, its height and every page rectangle's
						// width and height. A sheet whose pageRects is null is not cached and is
						// checked again next frame.
						int pn = r.maxIndex;
						if (sheetTextureSizes.get(pn) == null) {
							int sz = Math.max(Math.max(0, r.image.size.width), r.image.size.height);
							Rect[] pageRects = r.image.pageRects;
							if (pageRects != null) {
								for (Rect rr : pageRects) {
									sz = Math.max(Math.max(rr.width(), rr.height()), sz);
								}
								sheetTextureSizes.put(pn, sz);

								new StringBuilder("PageViewComic::updateViewLayerType() page = ").append(pn)
										.append(", textureSize = ").append(sz);
								Log.verbose();
								// One sheet over the texture limit switches the whole view to a
								// software layer, which stays until openBook or reloadContents
								// restores the original type.
								if (maxTextureSize < sz) {
									Log.verbose();
									currentLayerType = View.LAYER_TYPE_SOFTWARE;
									setLayerType(currentLayerType, null);
									break;
								}
							}
						}
					}
				}
			}
		}

		float currentScale = this.scaleGestureListener.scale;
		int pageNo = contentOperatorProxy.currentPageNo;
		// When zoomed, a frame without a current sheet draws nothing past the background. An ad
		// sheet forces the scale back to 1 and re-shows the page.
		if (currentScale != 1) {
			RenderedSheet renderedSheet = getCurrentRenderedSheet();
			if (renderedSheet == null) {
				return;
			}
			if(renderedSheet.image.drawResult.message != null){
				setScale(1);
				showPage(pageNo);
				currentScale = 1;
			}
		}
		if(advertisementManager != null){
			advertisementManager.hideAll();
		}
		// Scaling the canvas here lets drawSheets work in unscaled content units.
		canvas.scale(currentScale, currentScale);

		RenderedSheet[] sheets = getVisibleSheets(true);
		final Size2D currentViewSize = new Size2D(viewBounds.width(), viewBounds.height());
		float contentOriginX;
		float contentOriginY;
		if (sheets == null) {
			// this might be executed some times before new page contents have been loaded.
			if(lastRenderedSheets == null || lastViewSize == null || !lastViewSize.sameSizeAs(currentViewSize) || isReversedLayout()){
				// ページのレンダリングが終わっていないが、前に表示していたものが無い/向きが変わっているので描画しない
				if (advertisementManager != null) {
					advertisementManager.refreshVisibility();
				}
				if(isReversedLayout()){
					lastRenderedSheets = null;
				}
				return;
			}
			// ページのレンダリングが終わっていないが、最後に表示したものと同じview sizeなので、前に表示していたものをそのまま表示する
			sheets = lastRenderedSheets;
			contentOriginX = lastOffsetX;
			contentOriginY = lastOffsetY;
			// The canvas already carries currentScale, so this multiplies by lastScale /
			// currentScale to end at lastScale; for example 2 and 1.5 give 0.75.
			canvas.scale(lastScale / currentScale, lastScale / currentScale);
			currentScale = lastScale;
		}else{
			// Sheets from an old view size are dropped and this frame is skipped, so nothing is
			// drawn at the wrong size.
			if(lastRenderedSheets != null && lastViewSize != null && !lastViewSize.sameSizeAs(currentViewSize)){
				if(advertisementManager != null){
					advertisementManager.refreshVisibility();
				}
				lastRenderedSheets = null;
				return;
			}
			contentOriginX = scroller.getPageX();
			contentOriginY = scroller.getPageY();
		}
		
		if(advertisementManager != null){
			advertisementManager.updateAdvertisements(advertisementViewProvider, sheets);
		}

		drawSheets(canvas, sheets, contentOriginX, contentOriginY, currentScale);
		
		final long drawEd = System.currentTimeMillis();
		final long timeGap = drawEd - drawSt;
		if (timeGap > 10) {
			// performance measuring
			new StringBuilder("onDraw() measure: ").append(timeGap).append("ms");
			Log.info();
		}

		// keep variables for using them as backup variables.
		lastViewSize = currentViewSize;
		lastRenderedSheets = sheets;
		lastOffsetX = contentOriginX;
		lastOffsetY = contentOriginY;
		lastScale = currentScale;
		
		// The page number changes only when a sheet is visible without the gap margin. The
		// listener is then told, the analytics timestamp starts, and the sheet store refocuses
		// without the forcing flag that showPage uses.
		if (pageNo != currentPageNo && getVisibleSheets(false) != null) {
			currentPageNo = pageNo;
			
			if (onPageChangedListener != null) {
				PageView.OnPageChangedListener listener = onPageChangedListener;
				boolean forward = hasNextPage();
				boolean back = hasPreviousPage();
				listener.onPageChanged();
			}
			if(pageAnalyticsListener != null){
				pageAnalyticsTimestamp = System.currentTimeMillis();
				pageAnalyticsPageNo = toDisplayPageNo(getCurrentPageNo());
			}
			this.needsRedraw = true;
			this.renderedSheets.setFocusPageNo(currentPageNo, false);
		}
		if (needsRedraw) {
			needsRedraw = false;
			if (drawListener != null)
				drawListener.onDrawStart();
			
			// While zoom or rotation leaves a single oversized sheet, scroll analytics are stored
			// after the redraw unless the offset is fixed.
			if (!scrollOffsetFixed) {
				boolean isSingleSheetMode = false;
				RenderedSheet renderedSheet = getCurrentRenderedSheet();
				if(renderedSheet != null){
					int sheetWidth = renderedSheet.image.size.width;
					int sheetHeight = renderedSheet.image.size.height;
					if (sheetWidth > viewBounds.width() || sheetHeight > viewBounds.height()) {
						isSingleSheetMode = true;
					}
				}
				if(isSingleSheetMode){
					reportPageAnalytics(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_SCROLL);
				}
			}
		}
		if(advertisementManager != null){
			advertisementManager.refreshVisibility();
		}
		
		// Takes the rounded bounds of the link path and shifts them by the touched sheet's origin
		// minus the page offset. For right-to-left horizontal layout the x shift is mirrored using
		// the view, sheet and page rectangle widths.
		if(highlightPaint != null && highlightPath != null && touchedLinkPoint != null) {
			RectF linkRect = new RectF();
			highlightPath.computeBounds(linkRect, true);
			RenderedSheet renderedSheet = getCurrentRenderedSheet();
			if(renderedSheet != null && renderedSheet.image != null){
				final Rect bounds = renderedSheet.image.size.toRect();
				Point sheetPoint = touchedLinkPoint;
				Rect dstRect = new Rect();
				linkRect.round(dstRect);
				final RectF contentBounds = scroller.getPageRect();
				float offset = sheetPoint.x - scroller.getPageX();
				offset = pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !scrollDirection.equals(PageView.ScrollDirection.VERTICAL) ? (offset - (viewBounds.width() - bounds.width()) - (int)(contentBounds.width() - viewBounds.width())) * -1.0F : offset;
				float origin = sheetPoint.y - scroller.getPageY();
				dstRect.offset(Math.round(offset), Math.round(origin));
				canvas.drawRect(dstRect, highlightPaint);
			}
		}
		
		if (linkHighlightManager == null) {
			return;
		}
		// After every frame the link manager gets the current scale and viewport.
		linkHighlightManager.scale = getScale();
		
		final RectF pageBounds = scroller.getPageRect();
		linkHighlightManager.updateViewport(pageBounds);
	}
	
	/**
	 * With flick switching on, this is true when the progression axis and the scroll axis differ.
	 * In that case onDraw neither draws nor keeps the previous frame.
	 */
	private boolean isReversedLayout() {
		if(!flickSwitchingEnabled || pageProgressionDirection == null){
			return false;
		}
		return (pageProgressionDirection.isHorizontal() && getScrollDirection() != PageView.ScrollDirection.HORIZONTAL) ||
				(!pageProgressionDirection.isHorizontal() && getScrollDirection() == PageView.ScrollDirection.HORIZONTAL);
	}

	/**
	 * Each sheet rectangle is inclusive, with size minus 1, so a sheet that only touches the page
	 * edge does not count. Each non-null sheet must have an image.
	 */
	private static ArrayList<RenderedSheet> findDisplayedSheets(
			RectF pageRect, RenderedSheet[] sheets) {
		ArrayList<RenderedSheet> displayedSheets = new ArrayList<RenderedSheet>();
		for (RenderedSheet sheet : sheets) {
			if (sheet == null) {
				continue;
			}
			int top = sheet.image.gridY;
			int left = sheet.image.gridX;
			RectF displayedRect = new RectF(left, top, left + sheet.image.size.width - 1, top + sheet.image.size.height - 1);
			if (displayedRect.intersect(pageRect)) {
				new StringBuilder("PageViewComic::getDisplayedSheets displayedRect(").append(displayedRect.left).append(",")
						.append(displayedRect.top).append(" - ").append(displayedRect.right).append(",").append(displayedRect.bottom).append(")");
				Log.verbose();
				displayedSheets.add(sheet);
			}
		}
		return displayedSheets;
	}

	/**
	 * Returns the grid origin of the first sheet whose rectangle, with both edges inclusive,
	 * contains the point, or null when none does.
	 */
	private Point findTouchedSheetOrigin(PointF sheetPoint) {
		if (renderedSheets != null) {
			RenderedSheet[] sheets = renderedSheets.getRenderedSheets();
			if(sheets != null){
				for (RenderedSheet renderedSheet : sheets) {
					if (renderedSheet == null) {
						continue;
					}
					SheetImage sheet = renderedSheet.image;
					if (sheet == null) {
						continue;
					}
					PageProgressionDirection pageDir = pageProgressionDirection;
					final int x = (int)sheetPoint.x;
					final int y = (int)sheetPoint.y;
					final RectF sheetRect = sheet.size.toRectF();
					PointF pagePoint = null;
					if (sheet.gridX <= x && sheet.gridX + sheetRect.width() >= x &&
						sheet.gridY <= y && sheet.gridY + sheetRect.height() >= y) {
						pagePoint = new PointF(x - sheet.gridX, sheetPoint.y - sheet.gridY);
						if (pageDir == PageProgressionDirection.RIGHT_TO_LEFT &&
							scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
							pagePoint.x = sheet.size.width - pagePoint.x;
						}
					}
					if (pagePoint != null) {
						return new Point(sheet.gridX, sheet.gridY);
					}
				}
			}
		}
		return null;
	}
	
	public Book getBook() {
		return contentOperatorProxy.book;
	}
	
	public PageNoManager getPageNoManager() {
		return contentOperatorProxy.pageNoManager;
	}
	
	/**
	 * Asks the proxy with movePageAndDisplay and the false flag. The result is true only for a
	 * non-null Boolean.FALSE; null or TRUE give false, and so does a missing first page.
	 */
	private boolean hasPreviousPage() {
		PageNoManager m = getPageNoManager();
		if (!m.hasFirstPage()) {
			return false;
		}
		Boolean result = contentOperatorProxy.movePageAndDisplay(LogicalDirection.BACKWARD, false);
		return result != null && !result;
	}

	/**
	 * Same test as hasPreviousPage but forward; a missing last page gives false without asking the
	 * proxy.
	 */
	public final boolean hasNextPage() {
		PageNoManager m = getPageNoManager();
		if (!m.hasLastPage()) {
			return false;
		}
		Boolean result = contentOperatorProxy.movePageAndDisplay(LogicalDirection.FORWARD, false);
		return result != null && !result;
	}

	/**
	 * Stops scroll animation, clears link highlights and resets the scale before asking the proxy.
	 * The sheet store is focused on the page first. A false result means the page is not ready
	 * yet, so a redraw is requested to pick it up once rendered.
	 */
	public final boolean showPage(int pageNo) {
		scroller.stopAnimations();
		if(linkHighlightManager != null){
			linkHighlightManager.stopAll(true);
			invalidate();
		}
		setScale(1);
		renderedSheets.setFocusPageNo(pageNo, true);
		currentDirection = defaultDirection;
		boolean succeeded = contentOperatorProxy.showPage(pageNo);
		if (!succeeded) {
			requestRedraw();
			ProgressDialogManager.Situation progress = ProgressDialogManager.Situation.DRAWING_CURRENT;
			updateProgressDialog();
		}
		return succeeded;
	}

	/**
	 * Fills the broker directly on the calling thread from the current sheet's index lookup and
	 * reads it straight back; a null sheet gives a null index.
	 */
	private Index findCaptionedPageReference() {
		TaskBroker broker = new TaskBroker(null);
		PointF point = (PointF) broker.value;
		Sheet contents = contentOperatorProxy.getSheet(contentOperatorProxy.currentPageNo);
		broker.setResult(contents == null ? null : contents.getIndexAt(point));
		try {
			return (Index) broker.getUninterruptibly();
		} catch (ExecutionException e) {
			throw new AssertionError(e);
		}
	}

	public Index getCaptionedPageReference() {
		return findCaptionedPageReference();
	}

	/**
	 * Posts message 42 with a future and blocks until the proxy completes it. Guava's getUnchecked
	 * rethrows a failure as an unchecked exception.
	 */
	public List<Index> getCaptionedPageReferenceList() {
		SettableFuture future = SettableFuture.create();
		contentOperatorProxy.suspendableHandler.postMessage(42, future);
		return (List<Index>) Futures.getUnchecked(future);
	}

	/**
	 * Guava's Lists.transform returns a lazy view, so each read applies the function to the
	 * underlying index list again.
	 */
	public List<Serializable> getPageReferenceList() {
		return Lists.transform(getCaptionedPageReferenceList(),
				new Function<Index, Serializable>() {
					@Override
					public Serializable apply(Index index) {
						return index.reference;
					}
				});
	}

	/**
	 * Posts message 19 with the reference and blocks until the proxy stores the page number.
	 */
	public final int getPageNoForReference(Serializable arg) {
		TaskBroker t = new TaskBroker(arg);
		contentOperatorProxy.suspendableHandler.postMessage(19, t);
		try {
			return (Integer) t.getUninterruptibly();
		} catch (ExecutionException e) {
			throw new AssertionError(e);
		}
	}

	public List<Index> getIndexList() {
		final TaskBroker t = new TaskBroker(null);
		// Posts message 24 and blocks. A cancelled task gives null rather than an exception.
		contentOperatorProxy.suspendableHandler.postMessage(24, t);
		try {
			return (List<Index>) t.getUninterruptibly();
		} catch (CancellationException e) {
			return null;
		} catch (ExecutionException e) {
			throw new AssertionError(e);
		}
	}

	public int getCurrentPageNo() {
		return contentOperatorProxy.currentPageNo;
	}

	/**
	 * Lists every page of the current sheet from first to last through range. When the proxy has
	 * no sheet for the current page, only that page number is returned.
	 */
	public int[] getCurrentPageNos() {
		Sheet sheet = contentOperatorProxy.getSheet(contentOperatorProxy.currentPageNo);
		if(sheet == null){
			return new int[]{
				contentOperatorProxy.currentPageNo
			};
		}
		int firstPageIndex = sheet.getFirstPage();
		int lastPageIndex = sheet.getLastPage();
		return ComicContentOperatorProxy.range(firstPageIndex, lastPageIndex);
	}

	public PageProgressionDirection getPageProgressionDirection() {
		return contentOperatorProxy.progressionDirection;
	}

	/**
	 * Any move not caused by a direction switch marks a pending scale reset. Unless scale keeping
	 * is on, the scale drops to 1 before moving. allowSheetPaging chooses between scrolling to an
	 * already rendered sheet and asking the proxy for a page move.
	 */
	public final boolean goToNeighborPage(LogicalDirection narrowDirection,
			boolean allowSheetPaging, boolean directionSwitch) {
		if (!directionSwitch) {
			pendingScaleReset = true;
		}
		if (!getKeepScale()) {
			setScale(1);
		}
		if (allowSheetPaging) {
			return scrollToSheet(narrowDirection);
		} else {
			return movePageByLogicalDirection(narrowDirection);
		}
	}

	/**
	 * Finds the page next to the visible one and animates the scroll to the rendered sheet holding
	 * it. Forward uses the page after the first displayed sheet. Backward returns to the first
	 * displayed sheet's own start when the view sits more than 1 px past it. For example offset
	 * 1203 and gridX 1200 give minIndex. Otherwise it uses the page before.
	 */
	private boolean scrollToSheet(LogicalDirection narrowDirection) {
		RenderedSheet renderedSheets[] = this.renderedSheets
				.getRenderedSheets();
		if (renderedSheets == null)
			return false;

		final RenderedSheet currentSheet = getCurrentRenderedSheet();
		final RenderedSheet[] displayedSheets = getVisibleSheets(true);
		if (currentSheet == null) {
			return false;
		}
		scroller.stopAnimations();
		if(linkHighlightManager != null){
			linkHighlightManager.stopAll(false);
		}
		int trueNeighborPageNo;
		if (narrowDirection == LogicalDirection.FORWARD) {
			if(hasNextPage()){
				return false;
			}
			if (displayedSheets != null && displayedSheets.length != 0) {
				trueNeighborPageNo = displayedSheets[0].maxIndex + 1;
			} else {
				return false;
			}
		} else {
			if(hasPreviousPage()){
				return false;
			}
			if (displayedSheets == null || displayedSheets.length == 0) {
				trueNeighborPageNo = currentSheet.minIndex - 1;
			} else {
				float currentScrollOffsetX = scroller.getPageX();
				float currentScrollOffsetY = scroller.getPageY();
				if (scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
					int deltaX = 1;
					if (displayedSheets[0].image == null
							|| Math.abs(displayedSheets[0].image.gridX
									- currentScrollOffsetX) > deltaX) {
						trueNeighborPageNo = displayedSheets[0].minIndex;
					} else {
						trueNeighborPageNo = displayedSheets[0].minIndex - 1;
					}
				} else {
					int deltaY = 1;
					if (displayedSheets[0].image == null
							|| Math.abs(displayedSheets[0].image.gridY
									- currentScrollOffsetY) > deltaY) {
						trueNeighborPageNo = displayedSheets[0].minIndex;
					} else {
						trueNeighborPageNo = displayedSheets[0].minIndex - 1;
					}
				}
			}
		}

		// Only sheets already rendered with an image can be targets; otherwise the method returns
		// false without scrolling.
		for (RenderedSheet sheet : renderedSheets) {
			if (sheet == null) {
				continue;
			}
			if (sheet.image == null) {
				continue;
			}
			if (trueNeighborPageNo >= sheet.minIndex && trueNeighborPageNo <= sheet.maxIndex) {
				int dx = sheet.image.gridX;
				int dy = sheet.image.gridY;
				scroller.scrollByAnimated(dx, dy, true, true);
				return true;
			}
		}

		return false;
	}

	private boolean movePageByLogicalDirection(LogicalDirection logicalDirection) {
		scroller.stopAnimations();
		if(linkHighlightManager != null){
			linkHighlightManager.stopAll(false);
		}
		
		boolean result = contentOperatorProxy.movePage(logicalDirection);
		if (!result) {
			return result;
		}
		// After a successful move, currentDirection points back toward where the view came from.
		currentDirection = logicalDirection.opposite();
			
		Log.verbose();
		invalidate();
		return result;

	}

	public String getContentsPreviewID() {
		return contentOperatorProxy.text;
	}

	/**
	 * Each of these setters stores the value in the proxy and replaces any pending message of the
	 * same code, so the proxy handles only the newest setting.
	 */
	public void setContentsPreviewID(String t) {
		contentOperatorProxy.text = t;
		contentOperatorProxy.suspendableHandler.removeMessages(7);
		contentOperatorProxy.suspendableHandler.postMessage(7, t);
	}

	public void setLoadingImage(Drawable l) {
		contentOperatorProxy.background = l;
		contentOperatorProxy.suspendableHandler.removeMessages(8);
		contentOperatorProxy.suspendableHandler.postMessage(8, l);
	}

	public void setLoadingImageBackgroundColor(int l) {
		contentOperatorProxy.index = l;
		contentOperatorProxy.suspendableHandler.removeMessages(9);
		contentOperatorProxy.suspendableHandler.postMessage(9, l, 0);
	}

	/**
	 * Both modes drop the texture-size cache and restore the original layer type. A partial reload
	 * only asks for a redraw and invalidates all rendered content. A full reload resets the
	 * scroller and book state, clears the rendering sheets, resumes seeking and resets the
	 * scroller position. Link highlights are cleared in both cases.
	 */
	public final void reloadContents(boolean fullReload) {
		sheetTextureSizes.clear();
		currentLayerType = originalLayerType;
		setLayerType(currentLayerType, null);
		if (!fullReload) {
			requestRedraw();
			ComicContentOperatorProxy.invalidateAll();
		} else {
			scroller.reset();
			applyBookState(getBook() != null);
			renderedSheets.setRenderingSheets((Sheet[]) null);
			renderedSheets.setRenderingSheets(null);
			contentOperatorProxy.resumeSeek();
			scroller.resetPosition();
		}
		if (linkHighlightManager != null) {
			linkHighlightManager.clear();
		}
	}

	/**
	 * Clearing initialLayoutDone makes the next posted layout step mark the proxy ready again. The
	 * shared sheet store's listener is cleared only while it still points at this view, so another
	 * view's hookup survives.
	 */
	public final void releaseResources() {
		contentOperatorProxy.requestRender();
		initialLayoutDone = false;
		scroller.release();
		
		// prevent memory leak
		if (renderedSheets.listener == callbackImpl) {
			renderedSheets.listener = null;
		}
		callbackImpl = null;

		// prevent memory leak
		advertisementManager = null;

		lastRenderedSheets = null;
	}

	/**
	 * Order per event: the link manager's drag flag, then link highlight start or clear, then the
	 * scale detector. A scale in progress before or after this event consumes it. Otherwise the
	 * external and fling detectors run, and ACTION_UP may switch the scroll direction. Every event
	 * returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		new StringBuilder("PageViewComic::onTouchEvent: Action=").append(event.getAction());
		Log.verbose();

		if (linkHighlightManager != null) {
			final LinkHighlightManager linkManager = this.linkHighlightManager;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				linkManager.dragging = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				linkManager.dragging = false;
				if (linkManager.overlayView != null) {
					linkManager.overlayView.invalidate();
				}
				break;
			}
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			
			// The highlight paint is reset on each touch-down to the shared highlight colour as a
			// 3 px stroke.
			Paint paint = getHighlightPaint();
			if(paint == null){
				paint = new Paint();
			}
			paint.setColor(BookPageView.highlightColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			this.setHighlightPaint(paint);
			final float pointX = event.getX();
			final float pointY = event.getY();
			final PointF sheetPoint;
			// Mirrors x for right-to-left horizontal layout; for example width 1080 and x 100 give
			// 980.
			if(pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && scrollDirection == PageView.ScrollDirection.HORIZONTAL){
				final Size2D viewSize = contentOperatorProxy.viewSize;
				sheetPoint = new PointF((viewSize.width - pointX), pointY);
			}else{
				sheetPoint = new PointF(pointX, pointY);
			}
			touchPoint = sheetPoint;
			if(!isPointInSheet(sheetPoint)){
				linkHighlightActive = false;
				break;
			}
			linkHighlightActive = true;
			// The broker will post MSG_UPDATE_HIGHLIGHT_RECTS back to messageHandler once the
			// proxy, handling message 20, stores the link path for the point.
			final TaskBroker broker = new TaskBroker(sheetPoint);
			broker.postMessageAsync(messageHandler.obtainMessage(MSG_UPDATE_HIGHLIGHT_RECTS, broker));
			contentOperatorProxy.suspendableHandler.postMessage(20, broker);
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			clearLinkHighlight();
			break;
		}
		
		boolean oldScaling = scaleGestureDetector.isInProgress();
		scaleGestureDetector.onTouchEvent(event);
		if(event.getPointerCount() == 2){
			// The second pointer's raw position is estimated by adding pointer 0's raw-minus-local
			// offset to pointer 1's local coordinates.
			pinchPoints = new PointF[]{new PointF(event.getRawX(), event.getRawY()), new PointF(event.getX(1) + (event.getRawX() - event.getX(0)), event.getY(1) + (event.getRawY() - event.getY(0)))};
		}else{
			pinchPoints = null; 
		}
		if (oldScaling || scaleGestureDetector.isInProgress()) {
			return true;
		}

		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		flingGestureDetector.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			ComicScroller s = scroller;
			upHandling: {
				// Runs only after a drag that actually scrolled, and resets that flag so the next
				// UP starts clean.
				if (s.scrolled.get()) {
					s.scrolled.set(false);
					int pageWidth = s.pageSize.width;
					int pageHeight = s.pageSize.height;
					int scrollX = Math.round(s.contentX);
					float unscaledX = scrollX / s.scale;
					int halfWidth = pageWidth / 2;
					Math.abs(halfWidth - (int) (unscaledX + halfWidth));
					int scrollY = Math.round(s.contentY);
					float unscaledY = scrollY / s.scale;
					int halfHeight = pageHeight / 2;
					Math.abs(halfHeight - (int) (unscaledY + halfHeight));
					// switch the scroll direction when the drag ran past the edge across the current direction
					if (s.scrollDirection == PageView.ScrollDirection.VERTICAL) {
						// A non-zero hit test means the drag ran past a side edge. Positive maps
						// to BACKWARD and negative to FORWARD, reversed for left-to-right EPUB
						// progression, and the switch goes to horizontal.
						int overscroll = s.hitTestX(scrollX);
						if (overscroll != 0) {
							LogicalDirection direction;
							if (overscroll > 0) {
								direction = LogicalDirection.BACKWARD;
							} else {
								direction = LogicalDirection.FORWARD;
							}
							if (s.epubProgressionDirection == com.talbeza.util.epub.PageProgressionDirection.LEFT_TO_RIGHT) {
								switch (direction) {
								case FORWARD:
									direction = LogicalDirection.BACKWARD;
									break;
								case BACKWARD:
									direction = LogicalDirection.FORWARD;
									break;
								default:
									break;
								}
							}
							s.notifyDirectionSwitch(PageView.ScrollDirection.HORIZONTAL, direction);
							break upHandling;
						}
					} else if (s.scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
						// In horizontal mode a drag past the top or bottom switches to vertical.
						// Positive overscroll maps to FORWARD and negative to BACKWARD.
						int overscroll = s.hitTestY(scrollY);
						if (overscroll != 0) {
							if (overscroll > 0) {
								s.notifyDirectionSwitch(PageView.ScrollDirection.VERTICAL, LogicalDirection.FORWARD);
								break upHandling;
							}
							s.notifyDirectionSwitch(PageView.ScrollDirection.VERTICAL, LogicalDirection.BACKWARD);
							break upHandling;
						}
					}
					// Without a direction switch, edge scrolling or zoomed mode refreshes the
					// scroll bounds and reports the content change.
					if (s.edgeScrolling || s.zoomed) {
						s.updateScrollBounds();
						s.notifyContentChanged();
					}
				}
			}
			// Scroll animation is turned back on at every ACTION_UP, switch or not.
			scroller.setEnabled(true);
		}

		return true;
	}

	public void setPinchEnabled(boolean enabled) {
		this.pinchEnabled = enabled;
	}

	@Deprecated
	public void setMaxZoomRate(float max) {
		setMaxClampedScale(max);
	}

	@Deprecated
	public float getMaxZoomRate() {
		return getMaxClampedScale();
	}

	public float getMaxClampedScale() {
		return maxClampedScale;
	}

	/**
	 * Any value below 1, and NaN, is stored as 1; for example 0.5 becomes 1.
	 */
	public void setMaxClampedScale(float maxClampedScale) {
		if(maxClampedScale >= 1){
			this.maxClampedScale = maxClampedScale;
		}else{
			this.maxClampedScale = 1;
		}
	}

	protected void setMinDynamicScale(float minDynamicRate) {
	}

	protected float getMinDynamicScale() {
		return 0.0f;
	}

	/**
	 * The scroller decides whether the view point maps onto page content; ACTION_DOWN and
	 * findLinkTargetAt skip content queries when it does not.
	 */
	private boolean isPointInSheet(final PointF sheetPoint) {
		return scroller.toPageCoords(sheetPoint);
	}

	public float getScale() {
		return scaleGestureListener.scale;
	}

	public void setDefaultColor(int defaultColor) {
		this.defaultColor = defaultColor;
	}

	public int getDefaultColor() {
		return defaultColor;
	}

	/**
	 * Posts message 53. The broker then sends MSG_UPDATE_ALL_LINK_PATH to messageHandler, which
	 * adds the resulting areas to the link manager.
	 */
	private void getAllLinkEnclosingPath() {
		Log.verbose();

		final TaskBroker broker = new TaskBroker(null);
		broker.postMessageAsync(messageHandler.obtainMessage(MSG_UPDATE_ALL_LINK_PATH, broker));
		contentOperatorProxy.suspendableHandler.postMessage(53, broker);
	}

	/**
	 * Always clears the state but redraws only when a highlight was both active and had a path.
	 */
	public final void clearLinkHighlight() {
		boolean oldActive = linkHighlightActive;
		Path oldRects = highlightPath;
		linkHighlightActive = false;
		highlightPath = null;

		if (oldActive && oldRects != null) {
			Log.verbose();
			invalidate();
		}
	}

	public void setHighlightPaint(Paint paint) {
		highlightPaint = paint;
		if(linkHighlightActive && highlightPath != null) {
			Log.verbose();
			invalidate();
		}
	}

	public Paint getHighlightPaint() {
		return highlightPaint;
	}

	/**
	 * Mirrors the point like onTouchEvent, returns null off the page, and otherwise blocks on
	 * message 21 for the link target.
	 */
	public final LinkTarget findLinkTargetAt(final float x, final float y) {
		final PointF sheetPoint;
		if(pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && scrollDirection == PageView.ScrollDirection.HORIZONTAL){
			final Size2D viewSize = contentOperatorProxy.viewSize;
			sheetPoint = new PointF((viewSize.width - x), y);
		}else{
			sheetPoint = new PointF(x, y);
		}
		if(!isPointInSheet(sheetPoint)){
			return null;
		}

		final TaskBroker exchange = new TaskBroker(sheetPoint);
		contentOperatorProxy.suspendableHandler.postMessage(21, exchange);
		try {
			return (LinkTarget) exchange.getUninterruptibly();
		} catch (ExecutionException e) {
			throw new AssertionError(e);
		}
	}

	public PageView.ScaleListener getScaleListener() {
		return scaleListener;
	}

	public void setScaleListener(PageView.ScaleListener scaleListener) {
		this.scaleListener = scaleListener;
	}

	public void setScalingListener(final PageView.ScaleProgressListener listener) {
	}

	public void setScalingFrameColor(int color) {
		scalingFramePaint.setColor(color);
	}

	public int getScalingFrameColor() {
		return scalingFramePaint.getColor();
	}

	public int getInterpageSpace() {
		return interpageSpace;
	}

	/**
	 * Negative spacing throws; the accepted value replaces any pending message 59 to the proxy.
	 */
	public void setInterpageSpace(int interpageSpace) {
		if(interpageSpace < 0) throw new IllegalArgumentException();
		this.interpageSpace = interpageSpace;
		contentOperatorProxy.suspendableHandler.removeMessages(59);
		contentOperatorProxy.suspendableHandler.postMessage(59, this.interpageSpace, 0);
	}

	public int getInterpageSpaceColor() {
		return interpageSpacePaint.getColor();
	}

	public void setInterpageSpaceColor(int color) {
		interpageSpacePaint.setColor(color);
	}

	public boolean getGutterIsDrawn() {
		return contentOperatorProxy.visible;
	}

	public void setGutterIsDrawn(boolean visible) {
		contentOperatorProxy.visible = visible;
		contentOperatorProxy.suspendableHandler.removeMessages(6);
		contentOperatorProxy.suspendableHandler.postMessage(6, Boolean.valueOf(visible));
	}
	
	@Deprecated
	public void setZoomScale(float scale) {
		setScale(scale);
	}
	
	/**
	 * An unchanged scale returns early, so no analytics report is made for it.
	 */
	public void setScale(float scale){
		if(getScale() == scale){
			return;
		}
		setScaleAt(scale, null);
	}
	
	/**
	 * Ad sheets are held at scale 1. A null origin zooms about the view centre, and the pivot is
	 * mirrored for right-to-left horizontal layout. Running animations stop and analytics are
	 * reported only when the scale actually changes.
	 */
	public final void setScaleAt(float scale, PointF origin){
		if(scale != 1){
			RenderedSheet sheet = getCurrentRenderedSheet();
			if(sheet != null && sheet.image.drawResult.message != null){
				scale = 1;
			}
		}
		float oldScale = getScale();
		if(oldScale != scale){
			scroller.stopAnimations();
		}
		scrollPivot = origin;
		final Size2D pageSize = contentOperatorProxy.viewSize;
		if(origin == null){
			origin = new PointF(pageSize.width / 2, pageSize.height / 2);
		}
		final PointF offset;
		if(pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && scrollDirection == PageView.ScrollDirection.HORIZONTAL){
			offset = new PointF((pageSize.width - origin.x), origin.y);
		}else{
			offset = new PointF(origin.x, origin.y);
		}
		scaleGestureListener.scale = scale;
		scroller.zoomTo(scale, offset);
		if(oldScale != scale){
			// Returning to 1 outside SCROLL mode reports a single-sheet zoom covering the whole
			// current sheet; every other change reports all displayed sheets.
			if(scale == 1 && animationType != PageView.AnimationType.SCROLL){
				reportPageAnalyticsWithFlag(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM, true);
				return;
			}
			reportPageAnalytics(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM);
		}
	}

	public boolean getScrollDirectionIsLocked() {
		return scroller.forceEdge;
	}

	public void setScrollDirectionIsLocked(boolean locked) {
		scroller.forceEdge = locked;
	}

	public void setUserEventListenerEnabled(boolean use) {

		userEventListenerEnabled = use;
		contentOperatorProxy.suspendableHandler.postMessage(49, Boolean.valueOf(use));
	}

	/**
	 * View's built-in scroll bars see no range and stay idle; scroll position is tracked by the
	 * scroller instead.
	 */
	@Override
	protected int computeHorizontalScrollExtent() {
		return 0;
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return 0;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return 0;
	}

	@Override
	protected boolean awakenScrollBars() {
		// Shows the scroll bars with a 500 ms delay before they fade.
		return awakenScrollBars(500);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return 0;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return 0;
	}

	@Override
	protected int computeVerticalScrollRange() {
		return 0;
	}

	public Drawable getHorizontalScrollIndicator() {
		return scrollIndicator.horizontalIndicator;
	}

	/**
	 * The old indicator is unhooked and unscheduled before the new one takes this view as its
	 * callback; a null drawable throws.
	 */
	public void setHorizontalScrollIndicator(Drawable drawable) {
		detachIndicator(getHorizontalScrollIndicator());
		drawable.setCallback(this);
		scrollIndicator.setHorizontalIndicator(drawable);
	}

	public Drawable getVerticalScrollIndicator() {
		return scrollIndicator.verticalIndicator;
	}

	public void setVerticalScrollIndicator(Drawable drawable) {
		detachIndicator(getVerticalScrollIndicator());
		drawable.setCallback(this);
		scrollIndicator.setVerticalIndicator(drawable);
	}

	private void detachIndicator(Drawable drawable) {
		if (drawable == null) {
			return;
		}
		drawable.setCallback(null);
		unscheduleDrawable(drawable);
	}

	/**
	 * Accepting the two indicator drawables lets their invalidations and scheduled animations
	 * reach this view.
	 */
	@Override
	protected boolean verifyDrawable(Drawable drawable) {
		if (drawable != null) {
			if (drawable.equals(getHorizontalScrollIndicator())) {
				return true;
			}
			if (drawable.equals(getVerticalScrollIndicator())) {
				return true;
			}
		}
		return super.verifyDrawable(drawable);
	}

	public SearchManager getSearchManager() {
		return contentOperatorProxy.searchManager;
	}

	/**
	 * Returns null unless textSelected is set, whatever onSelectionChanged last stored.
	 */
	public String getSelectedText() {
		if (!textSelected) {
			return null;
		} else {
			return selectedText;
		}
	}

	public SelectionHandle getStartSelectionHandle() {
		return startSelectionHandle;
	}
	public void setStartSelectionHandle(SelectionHandle handle) {
		startSelectionHandle = handle;
	}
	public SelectionHandle getEndSelectionHandle() {
		return endSelectionHandle;
	}
	public void setEndSelectionHandle(SelectionHandle handle) {
		endSelectionHandle = handle;
	}

	public int getSelectionHighlightColor() {
		return contentOperatorProxy.displayMode;
	}

	public void setSelectionHighlightColor(int color) {
		contentOperatorProxy.displayMode = color;
		contentOperatorProxy.suspendableHandler.removeMessages(35);
		contentOperatorProxy.suspendableHandler.postMessage(35, color, 0);
	}

	public PageView.OnPageChangedListener getOnPageChangedListener() {
		return onPageChangedListener;
	}

	public void setOnPageChangedListener(
			PageView.OnPageChangedListener onPageChangedListener) {
		this.onPageChangedListener = onPageChangedListener;
	}

	public PageView.PageChangeFailureListener getPageChangeFailureListener() {
		return pageChangeFailureListener;
	}

	public void setPageChangeFailureListener(
			PageView.PageChangeFailureListener listener) {
		pageChangeFailureListener = listener;
	}

	public void setBadContentListener(PageView.BadContentListener listener) {
		badContentListener = listener;
	}

	public PageView.AnalysisListener getAnalysisListener() {
		return contentOperatorProxy.analysisListener;
	}

	public void setAnalysisListener(PageView.AnalysisListener analysisListener) {
		contentOperatorProxy.analysisListener = analysisListener;
		contentOperatorProxy.suspendableHandler.removeMessages(10);
		contentOperatorProxy.suspendableHandler.postMessage(10, analysisListener);
	}

	public PageView.DrawListener getDrawListener() {
		return drawListener;
	}

	public void setDrawListener(PageView.DrawListener listener) {
		drawListener = listener;
	}

	public void setOutOfMemoryErrorHandler(
			OutOfMemoryErrorHandler outOfMemoryErrorHandler) {
		this.outOfMemoryErrorHandler = outOfMemoryErrorHandler;
	}
	
	public PageView.LowResolutionModeListener getLowResolutionModeListener() {
		return lowResolutionModeListener;
	}

	public void setLowResolutionModeListener(PageView.LowResolutionModeListener lowResolutionModeListener) {
		this.lowResolutionModeListener = lowResolutionModeListener;
	}

	public PageView.SelectionListener getSelectionListener() {
		return selectionListener;
	}

	public void setSelectionListener(PageView.SelectionListener listener) {
		this.selectionListener = listener;
	}

	public PageView.HighlightListener getHighlightListener() {
		return highlightListener;
	}

	public void setHighlightListener(PageView.HighlightListener highlightListener) {
		this.highlightListener = highlightListener;
	}

	public UserEventListener getUserEventListener() {
		return userEventListener;
	}

	public void setUserEventListener(UserEventListener userEventListener) {
		this.userEventListener = userEventListener;
	}

	public void setCustomViewListener(final PageView.CustomViewListener listener) {
		this.customViewListener = listener;
	}

	public Bitmap getDefaultVideoPoster() {
		return videoSettingCallback.getVideoBitmap();
	}

	public void setDefaultVideoPoster(Bitmap webChromeClientDefaultVideoPoster) {
		videoSettingCallback.setDefaultVideoPoster(
				webChromeClientDefaultVideoPoster);
	}

	public View getVideoLoadingProgressView() {
		return videoSettingCallback.getVideoView();
	}

	public void setVideoLoadingProgressView(View webChromeClientVideoLoadingProgressView) {
		videoSettingCallback
				.setVideoLoadingProgressView(webChromeClientVideoLoadingProgressView);
	}

	private void setVideoSettingListener(VideoSettingCallback videoSettingPage) {
		contentOperatorProxy.videoSettingCallback = videoSettingPage;
		contentOperatorProxy.suspendableHandler.removeMessages(39);
		contentOperatorProxy.suspendableHandler.postMessage(39, videoSettingPage);
	}

	public void setExternalMediaPlayerListener(ExternalMediaPlayerListener listener) {
	}

	/**
	 * The previous thread is flagged cancelled before the proxy is given the new one through
	 * message 11.
	 */
	public void setForeignThread(CancellableThread thread) {
		cancelThread(contentOperatorProxy.thread);
		contentOperatorProxy.thread = thread;
		contentOperatorProxy.suspendableHandler.removeMessages(11);
		contentOperatorProxy.suspendableHandler.postMessage(11, thread);
	}

	public PageView.AudioPlayingType getAudioPlayingType() {
		return null;
	}

	public void setAudioPlayingType(PageView.AudioPlayingType type) {
	}

	public void setSheetSwitchByFlingEnabledWhenScaling(boolean enabled) {
	}

	public void setMessageListener(ContentMessage.ContentMessageListener listener) {
		messageListener = listener;
	}

	public void setKeepScale(boolean keepScale) {
		this.keepScale = keepScale;
	}

	/**
	 * SCROLL mode always keeps the scale, whatever was passed to setKeepScale.
	 */
	public boolean getKeepScale() {
		if (animationType == PageView.AnimationType.SCROLL) {
			return true;
		} else {
			return keepScale;
		}
	}

	public void setPageAnalyticsListener(PageView.PageAnalyticsListener l) {
		pageAnalyticsListener = l;
	}

	public PageView.PageAnalyticsListener getPageAnalyticsListener() {
		return pageAnalyticsListener;
	}

	/**
	 * Both the proxy and the view share the manager. The bounds are pushed at once only when a
	 * view provider is also set; otherwise the next layout pushes them.
	 */
	public void setAdvertisementManager(AdvertisementManager manager) {
		contentOperatorProxy.advertisementManager = manager;
		this.advertisementManager = manager;
		if(viewBounds != null && advertisementManager != null && advertisementViewProvider != null){
			advertisementManager.updateBounds(viewBounds);
		}
	}

	public void setAdvertisementViewProvider(AdvertisementViewProvider advertisementViewProvider) {
		this.advertisementViewProvider = advertisementViewProvider;
	}

	public void setFlickSwitchingEnabled(boolean enable){
		flickSwitchingEnabled = enable;
	}

	public void setLinkHighlightManager(LinkHighlightManager linkHighlightManager) {
		this.linkHighlightManager = linkHighlightManager;
	}

	/**
	 * Only sets the cancelled flag; the thread must check it to stop.
	 */
	private static void cancelThread(CancellableThread thread) {
		if (thread != null) {
			thread.cancelled = true;
		}
	}

	/**
	 * Returns the reference of the current index entry, or null when there is none.
	 */
	public Serializable getPageReference() {
		Index index = findCaptionedPageReference();
		if (index == null) {
			return null;
		}
		return index.reference;
	}

}
