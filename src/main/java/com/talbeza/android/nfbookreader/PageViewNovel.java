/*
 * Custom Android View that shows rendered book sheets and turns touch input into page curls, sheet
 * scrolling, pinch zoom, text selection and content events. ContentOperatorProxy holds the loaded
 * book, the previous, current and next sheets and targetPage, and exchanges work with a content
 * thread through operatorHandler. SheetPlacer holds scroll and scale state, and CurlView holds the
 * page-curl animation. One CallbackImpl instance serves all three as their callback, and results
 * come back to the UI thread through messageHandler. onDraw detects a page change by comparing
 * targetPage with lastPageNo, then reapplies layout, scroll limits and analytics. Content loading
 * starts only after onSizeChanged has given the view a size.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.rendering.ContentOperatorProxy;
import com.talbeza.android.nfbookreader.rendering.CustomViewListener;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.RenderedSheet;
import com.talbeza.android.nfbookreader.rendering.ScaleSetting;
import com.talbeza.android.nfbookreader.rendering.SelectionListener;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SheetImage;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;
import com.talbeza.android.nfbookreader.scalescroll.Drawer;
import com.talbeza.android.nfbookreader.scalescroll.ScrollAction;
import com.talbeza.android.nfbookreader.scalescroll.ScrollIndicator;
import com.talbeza.android.nfbookreader.scalescroll.SheetPlacer;
import com.talbeza.android.nfbookreader.scalescroll.SheetScaleScroller;
import com.talbeza.android.nfbookreader.scalescroll.SheetScrollAnimator;
import com.talbeza.android.nfbookreader.scalescroll.SheetScroller;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.talbeza.util.epub.EPUBPublication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class PageViewNovel extends View {
    /**
     * The three `what` codes that messageHandler handles. The two async broker requests post
     * results under the highlight and link-path codes, and setScrollChangedRecently schedules the
     * reset code after a delay.
     */
    private static final int MSG_UPDATE_HIGHLIGHT_RECTS = 1;
    private static final int MSG_RESET_SCROLL_CHANGED_RECENTLY = 2;
    private static final int MSG_UPDATE_ALL_LINK_PATH = 3;

    /**
     * Used after a page change when navigate gave no other direction. BACKWARD makes onDraw place
     * the new sheet at minScrollX, and pendingDirection is set back to this value after each use.
     */
    private static final LogicalDirection defaultDirection = LogicalDirection.BACKWARD;
    /**
     * Used when a sheet has no ScaleSetting of its own. Zoom 1.0 gives scaleLimit 1.0 in onDraw,
     * and fitToScreen TRUE leaves scaleEnabled true.
     */
    private static final ScaleSetting defaultScaleSetting = new ScaleSetting(1.0f, 0.0f, Float.POSITIVE_INFINITY, Boolean.TRUE);
    final ContentOperatorProxy contentProxy;
    private GestureDetector gestureDetector;
    final SheetPlacer sheetPlacer;
    private CurlView curlView;
    /**
     * While true, isBusy reports busy and createDrawPaint turns off bitmap filtering.
     * setScrollChangedRecently clears it again 300 ms after the last call.
     */
    private boolean scrollChangedRecently = false;
    /**
     * Set when the page changes or when a rendered sheet contains targetPage. onDraw consumes it
     * once and redoes progression direction, scroll mode, sizes and scale limits.
     */
    private boolean needsRelayout = true;
    private LogicalDirection pendingDirection = defaultDirection;
    private final ScrollIndicator scrollIndicator = new ScrollIndicator();
    private final Paint interpageSpacePaint;
    private PageView.AnimationType animationType = PageView.AnimationType.CURL;
    private PageView.ScrollDirection scrollDirection = PageView.ScrollDirection.HORIZONTAL;
    private ScrollAction goNeighborPageScrollAction = ScrollAction.SWITCH_SHEET;
    private int slideAnimationDuration;
    private boolean textSelectionActive = false;
    /**
     * Read by CallbackImpl.isAnimating, where pinch zoom needs this, canZoom and scaleEnabled all
     * to be true.
     */
    boolean pinchEnabled = true;
    /**
     * Upper bound for the horizontal zoom limit. applyScaleLimits uses the smaller of this and
     * scaleLimit, and setMaxClampedScale keeps it at 1.0 or above.
     */
    private float maxClampedScale = 4.0f;
    private float scaleLimit = Float.POSITIVE_INFINITY;
    boolean scaleEnabled;
    private int defaultColor = Color.BLACK;
    private ProgressDialogManager progressDialogManager = null;
    private PageView.ScaleListener scaleListener = null;
    /**
     * Page number last handled by onDraw. Integer.MIN_VALUE is written on a size change, so the
     * next draw takes the page-changed path unless targetPage is also MIN_VALUE.
     */
    private int lastPageNo;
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
    private ContentMessage.ContentMessageListener contentMessageListener = null;
    private ContentMessage contentMessage = null;
    boolean userEventListenerEnabled = false;
    private boolean keepScale = false;
    private PageView.AudioPlayingType audioPlayingType = PageView.AudioPlayingType.PAUSE_ON_PAGE_CHANGE;
    private PageView.PageAnalyticsListener pageAnalyticsListener = null;
    /**
     * Start time and display page number written by recordPageAnalytics on each page change. -1
     * and MIN_VALUE mean nothing has been recorded yet.
     */
    private long analyticsStartMillis = -1;
    private int analyticsStartPageNo = Integer.MIN_VALUE;
    /**
     * Screen coordinates of two fingers, filled by onTouchEvent only while exactly two pointers
     * are down and null otherwise.
     */
    private PointF[] touchPoints = new PointF[2];
    /**
     * Visible part of each page in percent of page size. The initial single entry covers 0 to 100
     * in both axes for an unknown page.
     */
    private PageView.PageAnalyticsListener.PageAnalyticsArea[] pageAnalyticsAreas = new PageView.PageAnalyticsListener.PageAnalyticsArea[]{new PageView.PageAnalyticsListener.PageAnalyticsArea(Integer.MIN_VALUE, new RectF(0, 0, 100, 100))};
    private ExternalMediaPlayerListener externalMediaPlayerListener = null;
    private AdvertisementViewProvider advertisementViewProvider = null;
    private AdvertisementManager advertisementManager;
    private boolean flickSwitchingEnabled = false;
    /**
     * Last size from onSizeChanged, compared there to detect a real bounds change before the
     * buffer is rebuilt and pages are reloaded.
     */
    private Rect viewBounds = new Rect(0, 0, 0, 0);
    private Bitmap bufferBitmap = null;
    private Canvas bufferCanvas = null;
    private LinkHighlightManager linkHighlightManager;
    /**
     * Largest EGL pbuffer width found at construction. onDraw compares sheet texture sizes against
     * it, and 0 means no EGL display was found.
     */
    private int openGLMaxTextureSize = Integer.MIN_VALUE;
    /**
     * Cache of the texture size per sheet, keyed by the sheet's maxIndex, so onDraw measures each
     * sheet only once. Loading a book, navigating and reloading clear it.
     */
    private HashMap<Integer, Integer> pageTextureSizes = null;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the view. The content thread uses it to hand results back.
     */
    protected final Handler messageHandler;
    private SelectionHandle startSelectionHandle;
    private SelectionHandle endSelectionHandle;
    private String selectedText;
    private Paint highlightPaint;
    private RectF startSelectionBounds;
    private RectF endSelectionBounds;
    private SelectionHandleParameters startSelectionParameters;
    private SelectionHandleParameters endSelectionParameters;
    private Path highlightPath;
    private boolean highlightTouched;
    private PageView.ScrollState scrollState;
    private boolean scrollStateRepeated = false;
    /**
     * The poster and loading view are volatile because the proxy receives this callback object
     * through its handler, and the setters may run on a different thread from the readers.
     */
    private SettableVideoSettingCallback videoSettingCallback = new SettableVideoSettingCallback() {
        private volatile Bitmap poster = null;

        private volatile View loadingView = null;

        @Override
        public final Bitmap getVideoBitmap() {
            return poster;
        }

        @Override
        public final void setPoster(Bitmap poster) {
            this.poster = poster;
        }

        @Override
        public final View getVideoView() {
            return loadingView;
        }

        @Override
        public final void setLoadingView(View loadingView) {
            this.loadingView = loadingView;
        }
    };

    /**
     * False until the first posted runnable after a size change starts loading. resetView sets it
     * false again, so the next size change starts a fresh load and does not reload.
     */
    private boolean contentLoaded = false;

    /**
     * Construction order matters: contentProxy must exist before setVideoSettingListener posts to
     * its handler. The same CallbackImpl is shared by the proxy, the curl view and the placer, so
     * all three report to this view.
     */
    public PageViewNovel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 変数の初期化
        this.interpageSpacePaint = new Paint();
        // Color 0 is fully transparent until setInterpageSpaceColor is called.
        interpageSpacePaint.setColor(0);
        interpageSpacePaint.setStyle(Paint.Style.FILL);
        // Starts non-null, so onDraw skips the texture check until updateViewBuffer2 runs on the
        // first size change and, below API 26, sets it to null.
        bufferCanvas = new Canvas();
        setFocusable(true);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        setStartSelectionHandle(new DefaultSelectionHandle(this, DefaultSelectionHandle.Type.START));
        setEndSelectionHandle(new DefaultSelectionHandle(this, DefaultSelectionHandle.Type.END));

        // インスタンス生成
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float viewDensity = displayMetrics.density;
        CallbackImpl callback = new CallbackImpl();
        contentProxy = new ContentOperatorProxy(context, callback);
        {
            curlView = new CurlView(callback, viewDensity);
        }
        sheetPlacer = new SheetPlacer(context, callback);
        // The slide duration starts at whatever the placer's animator already uses.
        // setSlideAnimationDuration and applyAnimationDuration later push changes back through
        // sheetPlacer.setOffset.
        slideAnimationDuration = sheetPlacer.scaleScroller.animator.duration;
        {
            float density = context.getResources().getDisplayMetrics().density;
            scalingFramePaint = new Paint();
            scalingFramePaint.setColor(0);
            scalingFramePaint.setStyle(Paint.Style.STROKE);
            // The stroke width scales with screen density and is rounded to whole pixels. For
            // example, density 2.0 gives 12 px and density 1.5 gives 9 px.
            scalingFramePaint.setStrokeWidth(Math.round(6f * density));
        }
        // 動画再生機能の初期化処理
        setVideoSettingListener(videoSettingCallback);
        // Measured once here. The value does not change afterwards, and onDraw uses it to decide
        // when to switch to an offscreen buffer.
        this.openGLMaxTextureSize = getOpenGLMaximumTextureSize();
        new StringBuilder("PageViewNovel::OpenGLMaximumTextureSize = ").append(this.openGLMaxTextureSize);
        Log.error();
        pageTextureSizes = new HashMap<Integer, Integer>();
        // UIスレッドに仕事を受け渡すためのHandlerインスタンスを生成
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_HIGHLIGHT_RECTS: {
                        new StringBuilder().append(getClass().getSimpleName())
                                .append(":handleMessage(MSG_UPDATE_HIGHLIGHT_RECTS)");
                        Log.error();
                        @SuppressWarnings("unchecked")
                        TaskBroker<Object, Path> rects = (TaskBroker<Object, Path>) msg.obj;
                        try {
                            highlightPath = rects.getUninterruptibly();
                        } catch (ExecutionException e) {
                            throw new AssertionError(e);
                        }
                        // Redraws so that drawContent passes the new highlightPath to the Drawer
                        // as its selection path.
                        invalidate();
                        return;
                    }
                    case MSG_RESET_SCROLL_CHANGED_RECENTLY: {
                        new StringBuilder().append(getClass().getSimpleName())
                                .append(":handleMessage(MSG_RESET_SCROLL_CHANGED_RECENTLY)");
                        Log.error();
                        // Passing false also triggers invalidate, because the flag goes from true
                        // to false, and the next frame is drawn with bitmap filtering again.
                        setScrollChangedRecently(false);
                        return;
                    }
                    case MSG_UPDATE_ALL_LINK_PATH: {
                        // The manager can be removed after the request is posted, so a late result
                        // is dropped before the broker is read.
                        if (linkHighlightManager == null) {
                            return;
                        }
                        new StringBuilder().append(getClass().getSimpleName())
                                .append(":handleMessage(MSG_UPDATE_ALL_LINK_PATH)");
                        Log.error();
                        @SuppressWarnings("unchecked")
                        TaskBroker<Object, LinkHighlightArea[]> highlightAreas = (TaskBroker<Object, LinkHighlightArea[]>) msg.obj;
                        try {
                            LinkHighlightArea[] linkAreas = highlightAreas.getUninterruptibly();
                            // A null array from the content side adds nothing, but the view is
                            // still redrawn.
                            if (linkAreas != null) {
                                linkHighlightManager.addLinkHighlightAreas(linkAreas);
                            }
                        } catch (ExecutionException e) {
                            throw new AssertionError(e);
                        }
                        invalidate();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Asks EGL for every config on the default display and returns the largest
     * EGL_MAX_PBUFFER_WIDTH among them. eglGetConfigs runs twice: first with a null array to get
     * the count, then to fill an array of that size. The display is terminated before returning.
     * If no config exists, the loop never runs and the result stays 0.
     */
    private int getOpenGLMaximumTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            // 指定したディスプレイのHandleを取得できなかった場合、0を返します
            return 0;
        }
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] num_config = new int[1];
        egl.eglGetConfigs(display, null, 0, num_config);
        EGLConfig[] configs = new EGLConfig[num_config[0]];
        egl.eglGetConfigs(display, configs, configs.length, num_config);

        int[] max_size = new int[1];
        int result = 0;
        for (int i = 0; i < num_config[0]; ++i) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, max_size);
            result = Math.max(result, max_size[0]);
        }

        egl.eglTerminate(display);
        return result;
    }

    public PageView.AnimationType getAnimationType() {
        return animationType;
    }

    /**
     * A null type is rejected. The duration is reapplied because NONE and SLIDE_WITHOUT_ANIMATION
     * force a zero duration.
     */
    public void setAnimationType(PageView.AnimationType animationType) {
        if (animationType == null) {
            throw new NullPointerException();
        }
        this.animationType = animationType;
        applyAnimationDuration();
    }

    public PageView.ScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    /**
     * Nothing happens if the direction is unchanged. With a book loaded, a change clears and
     * reloads the pages so they are laid out for the new direction.
     */
    public void setScrollDirection(PageView.ScrollDirection scrollDirection) {
        if (this.scrollDirection != scrollDirection) {
            this.scrollDirection = scrollDirection;
            if (getBook() != null) {
                reloadPages(true);
            }
        }
    }

    public ScrollAction getGoNeighborPageScrollAction() {
        return goNeighborPageScrollAction;
    }

    /**
     * Read by the non-curl animated branch of navigate and set from the book's page view type in
     * CallbackImpl.onPaginated.
     */
    public void setGoNeighborPageScrollAction(ScrollAction goNeighborPageScrollAction) {
        if (goNeighborPageScrollAction == null) {
            throw new NullPointerException();
        }
        this.goNeighborPageScrollAction = goNeighborPageScrollAction;
    }

    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    public void setSlideAnimationDuration(int duration) {
        this.slideAnimationDuration = duration;
        applyAnimationDuration();
    }

    /**
     * Chooses the duration handed to sheetPlacer.setOffset from the animation type. For example,
     * with slideAnimationDuration 300, type SLIDE sends 300, while NONE or SLIDE_WITHOUT_ANIMATION
     * sends 0.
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
        sheetPlacer.setOffset(duration);
    }

    /**
     * Animated scrolling and fling are switched together, then applyDuration lets the animator
     * take up the new state.
     */
    public void setScrollAnimationEnabled(boolean enabled) {
        SheetScrollAnimator animator = sheetPlacer.scaleScroller.animator;
        animator.animated = enabled;
        animator.scroller.flingEnabled = enabled;
        animator.applyDuration();
    }

    public float getPageSwitchThresholdRatio() {
        SheetScroller scroller = sheetPlacer.scaleScroller.animator.scroller;
        return scroller.switchThresholdRatio;
    }


    /**
     * Accepts the closed range 0 to 1. NaN fails both comparisons and is rejected like any
     * out-of-range value.
     */
    public void setPageSwitchThresholdRatio(float ratio) {
        SheetScroller scroller = sheetPlacer.scaleScroller.animator.scroller;
        if (!(0.0f <= ratio && ratio <= 1.0f)) {
            throw new IllegalArgumentException();
        }
        scroller.switchThresholdRatio = ratio;
    }

    public void setSheetSwitchByFlingEnabledWhenScalling(boolean sheetSwitchByFlingEnabledWhenScalling) {
        SheetScaleScroller scaleScroller = sheetPlacer.scaleScroller;
        scaleScroller.animateScale = sheetSwitchByFlingEnabledWhenScalling;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    /**
     * get Real Page Bounds
     * @return each real page(not loaded page bound)
     */
    public Rect[] getCurrentPageBounds() {
        // Returns null while no current sheet is rendered. Otherwise it returns the per-page
        // rectangles of the current sheet image, which collectPageAnalytics and findSheetRect rely
        // on.
        RenderedSheet sheet = contentProxy.getCurrentSheet();
        return sheet != null ? sheet.image.pageRects : null;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }


    /**
     * Viewのサイズが変更されたときに呼ばれます。
     * <p>Be sure to call the superclass's method in your implementation.
     * </p>
     *
     * @param w    Current width of this view.
     * @param h    Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Resets lastPageNo and the scale and cancels the content thread through
        // prepareForContents. It then pushes the new size into the curl view, the proxy (which
        // continues its seek only if the size changed), the placer and the scroll indicator.
        // Placer and indicator content sizes are set to empty until onDraw relays out with the
        // real sheet size.
        super.onSizeChanged(w, h, oldw, oldh);
        lastPageNo = Integer.MIN_VALUE;
        prepareForContents(getBook() != null);

        CurlView curl = curlView;
        curl.width = w;
        curl.height = h;
        curl.stopAnimation();
        Size2D viewSize = new Size2D(w, h);
        Size2D emptySize = new Size2D(0, 0);
        ContentOperatorProxy proxy = contentProxy;
        if (!viewSize.sameSizeAs(proxy.pageSize)) {
            proxy.pageSize = viewSize;
            proxy.continueSeek();
        }
        SheetPlacer placer = sheetPlacer;
        if (!viewSize.sameSizeAs(placer.contentSize)) {
            placer.contentSize = viewSize;
            placer.updateLayout();
        }
        // The placer's view size stays empty until the forced page change in the next onDraw sets
        // it from the current sheet image.
        sheetPlacer.setViewSize(emptySize);
        ScrollIndicator indicator = scrollIndicator;
        indicator.viewSize = viewSize;
        indicator.update();
        scrollIndicator.setContentSize(emptySize);
        final Rect bounds = new Rect(0, 0, w, h);
        boolean boundsChanged = !viewBounds.equals(bounds);
        if (boundsChanged) {
            // Viewのサイズが更新されたのでリンクハイライトに判定範囲を更新する
            if (linkHighlightManager != null) {
                linkHighlightManager.setSheet(w, h);
            }
            viewBounds = bounds;
            // Rebuilds the offscreen buffer at the new size. With false, a buffer exists only on
            // API 26 and above; below that, onDraw may still enable one from texture sizes.
            updateViewBuffer2(false);
            // Posted so that it runs after this layout pass. On the first size change after
            // construction or resetView it enables ads and starts the seek. On later changes it
            // reloads pages with a full clear.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (advertisementManager != null) {
                        advertisementManager.updateBounds(bounds);   // Viewのサイズを伝える
                    }
                    // viewのサイズ確定後にcontentをload
                    if (!contentLoaded) {
                        ContentOperatorProxy proxy = contentProxy;
                        proxy.adEnabled = true;
                        proxy.continueSeek();
                        contentLoaded = true;
                        return;
                    }
                    reloadPages(true);
                }
            });
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bufferCanvas == null) {
            // 各シートに必要なテクスチャサイズを調べ、OpenGLの上限を超える場合はオフスクリーンバッファを使う
            RenderedSheet[] sheets = new RenderedSheet[3];
            sheets[0] = contentProxy.getPrevSheet();
            sheets[1] = contentProxy.getCurrentSheet();
            sheets[2] = contentProxy.getNextSheet();
            for (int j = 0; j < sheets.length; j++) {
                RenderedSheet sheet = sheets[j];
                if (sheet != null && sheet.image != null) {
                    int page = sheet.maxIndex;
                    Integer cacheSize = pageTextureSizes.get(page);
                    if (cacheSize == null) {
                        // 計算済みのテクスチャサイズを保存しておき、二度と計算しなくて良くする
                        Size2D pageSize = sheet.image.size;
                        // Takes the largest side of the sheet image or any of its page rects. For
                        // example, a 1080x1920 image with 540x1920 pages gives 1920. The size is
                        // cached only when pageRects exists, and a result above
                        // openGLMaxTextureSize switches to an offscreen buffer for the rest of
                        // this draw.
                        int textureSize = Math.max(Math.max(0, pageSize.width), pageSize.height);
                        Rect[] rects = sheet.image.pageRects;    // ページごとのサイズ一覧を持つ
                        if (rects != null) {
                            for (Rect r : rects) {
                                textureSize = Math.max(Math.max(r.width(), r.height()), textureSize);
                            }
                            pageTextureSizes.put(page, textureSize);
                            new StringBuilder("PageViewNovel::updateViewBuffer() page = ").append(page)
                                    .append(", textureSize = ").append(textureSize);
                            Log.error();
                            if (this.openGLMaxTextureSize < textureSize) {
                                Log.error();
                                updateViewBuffer2(true);
                            }
                        }
                    }
                }
            }
        }

        if (canvas != null) {
            canvas.drawColor(defaultColor);
        }
        // Ads are hidden before drawing. refreshVisibility runs at the end, after drawContent has
        // passed the current sheets to updateAdvertisements.
        if (advertisementManager != null) {
            advertisementManager.hideAll();
        }

        // No current sheet means the page is still loading. lastPageNo is not updated on this
        // path, so the draw listener is notified on every frame until the sheet arrives.
        if (contentProxy.getCurrentSheet() == null) {
            ProgressDialogManager.Situation situation = ProgressDialogManager.Situation.DRAWING_CURRENT;
            updateProgressDialog();
            if (contentProxy.targetPage != lastPageNo) {
                notifyDrawListener();
            }
        } else {
            int targetPage = contentProxy.targetPage;
            boolean pageChanged = (targetPage != lastPageNo);
            if (pageChanged) {
                if (onPageChangedListener != null) {
                    PageView.OnPageChangedListener listener = onPageChangedListener;
                    hasNextPage();
                    if (getPageNoManager().hasFirstPage()) {
                        Boolean hasPreviousPage = contentProxy.moveByDirection(LogicalDirection.BACKWARD, false);
                        if (hasPreviousPage != null) {
                            hasPreviousPage.booleanValue();
                        }
                    }
                    listener.onPageChanged();
                }
                // Analytics start for the new page before the scale and layout of that page are
                // applied below.
                recordPageAnalytics();

                // A sheet whose draw result carries a message may not stay zoomed. Scale goes back
                // to 1, the same rule that setScaleAt and canZoom apply.
                if (getScale() != 1.0f) {
                    RenderedSheet sheet = contentProxy.getCurrentSheet();
                    if (sheet != null && sheet.image.drawResult.message != null) {
                        setScale(1.0f);
                    }
                }
                // lastPageNo is updated before the layout block, and needsRelayout is set so that
                // block always runs in the same frame as a page change.
                lastPageNo = targetPage;
                needsRelayout = true;
            }
            if (needsRelayout) {
                needsRelayout = false;
                // The proxy's direction is used unless an EPUB without an OMF page view type is
                // shown as a vertical slide; then pages progress top to bottom.
                PageProgressionDirection newProgDir = contentProxy.progressionDirection;
                BookEPUB.OMFPageViewType omfPageViewType = null;
                com.talbeza.util.epub.PageProgressionDirection epubDirection = null;
                {
                    Book book = getBook();
                    if ((book != null) && (book instanceof BookEPUB)) {
                        BookEPUB bookEPUB = (BookEPUB) book;
                        EPUBPublication publication = bookEPUB.getContainer().getPublication();
                        epubDirection = publication != null ? publication.getPageProgressionDirection() : null;
                        omfPageViewType = bookEPUB.paginationBuilder.omfPageViewType;
                        if ((omfPageViewType == null && getAnimationType() == PageView.AnimationType.SLIDE && scrollDirection == PageView.ScrollDirection.VERTICAL)) {
                            newProgDir = PageProgressionDirection.TOP_TO_BOTTOM;
                        }
                    }
                }
                // Only horizontal directions set the curl orientation: left-to-right pages curl
                // reversed and right-to-left pages do not. Any other horizontal value throws.
                if (newProgDir.isHorizontal()) {
                    CurlView curl = curlView;
                    switch (newProgDir) {
                        case LEFT_TO_RIGHT:
                            curl.reversed = true;
                            break;
                        case RIGHT_TO_LEFT:
                            curl.reversed = false;
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
                SheetPlacer placer = sheetPlacer;
                if (newProgDir == null) {
                    throw new NullPointerException();
                }
                // The placer relays out only when the direction actually changed.
                if (newProgDir != placer.progressionDirection) {
                    placer.progressionDirection = newProgDir;
                    placer.updateLayout();
                }
                sheetPlacer.scaleScroller.animator.scroller.epubDirection = epubDirection;
                // CURL turns scrolling off with no scroll direction, because the curl handles page
                // turns. SLIDE follows flickSwitchingEnabled, except for OMF books or landscape,
                // where drag paging is off. NONE scrolls in the chosen direction with dragging
                // off. SLIDE_WITHOUT_ANIMATION matches no case and keeps the previous settings.
                switch (animationType) {
                    case CURL: {
                        sheetPlacer.scrollInDirection(null);
                        sheetPlacer.setScrollEnabled(false);
                        break;
                    }
                    case SLIDE: {
                        if (omfPageViewType != null || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // OMFの画像ページの場合やランドスケープモードの場合、ドラッグ移動でページめくりできないようにする
                            sheetPlacer.setScrollEnabled(false);
                        } else {
                            sheetPlacer.setScrollEnabled(flickSwitchingEnabled);
                        }
                        sheetPlacer.scrollInDirection(scrollDirection);
                        break;
                    }
                    case NONE: {
                        sheetPlacer.scrollInDirection(scrollDirection);
                        sheetPlacer.setScrollEnabled(false);
                        break;
                    }
                    default:
                        break;
                }
                RenderedSheet sheet = contentProxy.getCurrentSheet();
                Size2D sheetSize = (sheet != null) ? sheet.image.size : new Size2D(0, 0);
                sheetPlacer.setViewSize(sheetSize);
                scrollIndicator.setContentSize(sheetSize);
                // On a page change the indicator's visibility is recomputed from the new sheet's
                // userData.
                if (pageChanged) {
                    ScrollIndicator indicator = scrollIndicator;
                    Object userData = sheet.userData;
                    indicator.visibilityApplied = false;
                    indicator.visible = indicator.pendingUpdates.add(userData);
                    indicator.update();
                }
                // A zoom below 1 still allows scale up to 1.0, so zoom 0.5 gives scaleLimit 1.0
                // and zoom 3 gives 3. A fitToScreen of null or TRUE enables scaling, and only
                // FALSE disables it.
                ScaleSetting scaleSetting = ((sheet.scaleSetting != null) ? sheet.scaleSetting : defaultScaleSetting);
                float newZoom = scaleSetting.zoom;
                scaleLimit = (newZoom >= 1) ? newZoom : 1.0f;
                Boolean fitToScreen = scaleSetting.fitToScreen;
                scaleEnabled = fitToScreen == null || fitToScreen;
                applyScaleLimits();
                if (pageChanged) {
                    SheetScroller scroller = sheetPlacer.scaleScroller.animator.scroller;
                    boolean resetScrollY = !getKeepScale();
                    // After navigate, pendingDirection is the opposite of the travel direction.
                    // Going FORWARD stores BACKWARD, so the new sheet starts at minScrollX; going
                    // BACKWARD stores FORWARD and starts at maxScrollX. Vertical scroll resets to
                    // 0 unless keepScale is on.
                    switch (pendingDirection) {
                        case FORWARD:
                            scroller.setScrollX(scroller.maxScrollX);
                            break;
                        case BACKWARD:
                            scroller.setScrollX(scroller.minScrollX);
                            break;
                        default:
                            break;
                    }
                    if (resetScrollY) {
                        scroller.setScrollY(0.0f);
                    }
                    pendingDirection = defaultDirection;
                    scrollState = null;
                    if (linkHighlightManager != null) {
                        linkHighlightManager.setScrollState(scrollState);
                    }
                }
                // Layout is refreshed after the scroll limits and positions above have changed.
                sheetPlacer.scaleScroller.updateLayout();
                if (pageChanged) {
                    // Passing null only tells the proxy the current scale and visible rect and
                    // records no analytics event.
                    updateScaleAnalytics(null);
                }
                awakenScrollBars();
                if (drawListener != null) {
                    drawListener.onDrawStart();
                }
                // A scroll analytics event is recorded only when the sheet can actually scroll.
                if (pageAnalyticsListener != null && sheetPlacer.scaleScroller.animator.scroller.canScroll()) {
                    collectPageAnalytics(getScale(), sheetPlacer.getSheetRect(), PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_SCROLL);
                }
            }
        }
        // While a curl runs, the page bitmap is rendered lazily. During a drag with the animator
        // idle, a frame is drawn only once the touch has an endPoint. Otherwise each frame asks
        // the animator for another one after 20 ms, about 50 frames per second.
        if (curlView.animating) {
            CurlView curl = curlView;
            if (curl.pageBitmap == null) {
                curl.renderPage(curl.reversed);
            }
            if (curl.dragging && !curl.animator.running) {
                // ドラッグ中はタッチ位置が確定している場合のみ描画する
                if (curl.endPoint != null) {
                    curl.drawCurl(canvas, curl.frontPath, curl.backPath, curl.frontPath, curl.touchPoint, curl.shadowAngle, curl.foldAngle, curl.foldDistance, curl.scrollOffset);
                }
            } else {
                curl.drawCurl(canvas, curl.frontPath, curl.backPath, curl.frontPath, curl.touchPoint, curl.shadowAngle, curl.foldAngle, curl.foldDistance, curl.scrollOffset);
                // 次のアニメーションフレームを要求する
                curl.animator.sendEmptyMessageDelayed(0, 20L);
            }
        } else if (contentProxy.getCurrentSheet() != null) {
            // With an offscreen buffer, content is drawn into the bitmap and copied to the screen
            // at 0,0. Without one, it is drawn straight to the screen canvas.
            if (bufferCanvas != null) {
                if (canvas != null) {
                    drawContent(bufferCanvas);
                    canvas.drawBitmap(bufferBitmap, 0, 0, null);
                }
            } else if (canvas != null) {
                drawContent(canvas);
            }
        }
        if (advertisementManager != null) {
            advertisementManager.refreshVisibility();
        }
        Log.error();
        // Link highlights follow the current scale and are stopped during a curl. Highlights
        // outside the current sheet are dropped; if any were dropped, all link paths are fetched
        // again asynchronously. Finally the active area is set to the visible sheet rect for
        // lastPageNo.
        if (linkHighlightManager != null) {
            linkHighlightManager.scale = getScale();
            if (curlView.animating) {
                linkHighlightManager.stopAll(false);
            }
            RenderedSheet sheet = contentProxy.getCurrentSheet();
            if (sheet == null) {
                linkHighlightManager.removeOutOfRangeLinkHighlights(null);
            } else {
                RenderedSheet[] sheetAry = new RenderedSheet[]{sheet};
                boolean isChanged = linkHighlightManager.removeOutOfRangeLinkHighlights(sheetAry);
                if (isChanged) {
                    getAllLinkEnclosingPath();
                }
            }
            RectF limit = sheetPlacer.getSheetRect();
            linkHighlightManager.updateLinkHighlightArea(lastPageNo, limit);
        }
    }

    final void notifyDrawListener() {
        if (drawListener == null) {
            return;
        }
        drawListener.onDrawEnd();
    }

    /**
     * Records when and on which display page viewing started. Visible areas are reset to one full
     * 0 to 100 percent rect per page number of the current sheet.
     */
    private void recordPageAnalytics() {
        if (pageAnalyticsListener == null) {
            return;
        }
        analyticsStartMillis = System.currentTimeMillis();
        analyticsStartPageNo = toDisplayPageNo(getCurrentPageNo());
        int[] pageNos = getCurrentPageNos();
        int pageNoLength = pageNos.length;
        pageAnalyticsAreas = new PageView.PageAnalyticsListener.PageAnalyticsArea[pageNoLength];
        for (int i = 0; i < pageNoLength; i++) {
            pageAnalyticsAreas[i] = new PageView.PageAnalyticsListener.PageAnalyticsArea(toDisplayPageNo(pageNos[i]), new RectF(0f, 0f, 100f, 100f));
        }
    }

    /**
     * Converts to a page number starting at 1, relative to the first page. For example, first page
     * 10 and pageNo 12 give 3. It returns MIN_VALUE while numbering is incomplete and passes
     * MIN_VALUE through unchanged.
     */
    private int toDisplayPageNo(int pageNo) {
        PageNoManager pageNoManager = getPageNoManager();
        if (pageNoManager.isComplete() == false) {
            return Integer.MIN_VALUE;
        }
        if (pageNo != Integer.MIN_VALUE) {
            pageNo -= pageNoManager.getFirstPageNo();
            ++pageNo;
        }
        return pageNo;
    }

    /**
     * After resetting zoom, the horizontal bound is the smaller of maxClampedScale and scaleLimit,
     * and the vertical bound is scaleLimit alone. For example, 4 and infinity give 4 horizontally
     * and infinity vertically.
     */
    private void applyScaleLimits() {
        sheetPlacer.resetZoom();
        sheetPlacer.scrollX(Math.min(maxClampedScale, scaleLimit));
        sheetPlacer.scrollY(scaleLimit);
    }

    private void drawContent(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // オブジェクトを取得
        RenderedSheet prevSheet = contentProxy.getPrevSheet();
        RenderedSheet currentSheet = contentProxy.getCurrentSheet();
        RenderedSheet nextSheet = contentProxy.getNextSheet();
        // 広告の位置を更新する
        if (advertisementManager != null) {
            advertisementManager.updateAdvertisements(advertisementViewProvider, prevSheet, currentSheet, nextSheet);
        }
        if (currentSheet == null) {
            return;
        }

        canvas.drawColor(getDefaultColor());

        // The Drawer gets the three sheets, the overlay or tile sheets used when zoomed in, the
        // selection path and handles, and the scaling frame paint. The placer draws it, and the
        // indicators and scroll bars are painted on top afterwards.
        Drawer drawer = new Drawer(canvas);
        drawer.leftSheet = prevSheet;
        drawer.centerSheet = currentSheet;
        drawer.rightSheet = nextSheet;
        drawer.sheets = getScaledSheets();
        drawer.sheetPaint = createDrawPaint();
        drawer.highlightPaint = interpageSpacePaint;
        drawer.selectionPath = highlightPath;
        drawer.selectionPaint = getHighlightPaint();
        drawer.startHandle = startSelectionHandle;
        drawer.startHandleBounds = startSelectionBounds;
        drawer.endHandle = endSelectionHandle;
        drawer.endHandleBounds = endSelectionBounds;
        drawer.framePaint = scalingFramePaint;
        drawer.startHandleParameters = startSelectionParameters;
        drawer.endHandleParameters = endSelectionParameters;
        drawer.advertisementManager = advertisementManager;
        sheetPlacer.drawSheets(drawer, getKeepScale());
        scrollIndicator.drawIndicators(canvas);
        onDrawScrollBars(canvas);
    }

    /**
     * Returns null at scale 1 or below, so nothing extra is drawn. Above that, a PLAIN sheet
     * yields its overlay sheet or nothing, and a TILED sheet yields the proxy's tiler. Any other
     * draw method is treated as impossible.
     */
    private Iterable<RenderedSheet> getScaledSheets() {
        if (getScale() <= 1) {
            return null;
        }
        Iterable<RenderedSheet> iterable = null;
        final ContentOperatorProxy operator = contentProxy;
        RenderedSheet sheet = operator.getCurrentSheet();
        if (sheet == null) {
            iterable = Collections.emptyList();
        } else {
            switch (sheet.image.drawResult.method) {
                case PLAIN:
                    if (operator.overlaySheet == null) {
                        iterable = Collections.emptyList();
                    } else {
                        iterable = Collections.singleton(operator.overlaySheet);
                    }
                    break;
                case TILED:
                    iterable = operator.sheetTiler;
                    break;
                default:
                    throw new AssertionError();
            }
        }
        return iterable;
    }

    /**
     * Bitmap filtering is turned on only when isBusy is false, so scrolling, auto-scrolling and
     * pinching draw without it.
     */
    private Paint createDrawPaint() {
        Paint paint = new Paint();
        if (!isBusy()) {
            paint.setFilterBitmap(true);
        }
        return paint;
    }

    private boolean isBusy() {
        return scrollChangedRecently || sheetPlacer.scaleScroller.animator.scroller.isAutoScrolling() || sheetPlacer.scaleGestureDetector.isInProgress();
    }

    // スクロール状態を一定時間保持します。
    // 一度呼び出した後、300ms以内に再度呼び出された場合はスクロール状態が持続している判定にします。
    // scrollChangedRecentlyがfalseからtrueに切り替わる瞬間はinvalidate()しないようにします。
    private void setScrollChangedRecently(boolean scrollChangedRecently) {
        // Pending resets are removed first, so each true call restarts the 300 ms window. For
        // example, calls at 0 ms and 200 ms leave one reset at 500 ms. A false call cancels any
        // pending reset.
        final int WHAT = MSG_RESET_SCROLL_CHANGED_RECENTLY;
        messageHandler.removeMessages(WHAT);
        if (scrollChangedRecently) {
            final long DELAY_MS = 300;
            messageHandler.sendEmptyMessageDelayed(WHAT, DELAY_MS);
        }
        boolean oldValue = this.scrollChangedRecently;
        this.scrollChangedRecently = scrollChangedRecently;
        if (oldValue && !scrollChangedRecently) {
            // trueからfalseに切り替わったときのみ画面を更新
            invalidate();
        }
    }

    public void setContents(Book book) {
        loadBook(book, null);
    }

    /**
     * Clears cached texture sizes, resets scale and curl, cancels the content thread through
     * prepareForContents, and then opens the book together with the given id on the proxy.
     */
    public final void loadBook(Book book, Serializable id) {
        pageTextureSizes.clear();
        prepareForContents(book != null);
        contentProxy.open(book, id);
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
     * The draw listener is notified only when a book is present. The proxy's cancellable thread is
     * flagged cancelled in every case.
     */
    private void prepareForContents(boolean book) {
        setScale(1.0f);
        curlView.reset();
        if (book) {
            ProgressDialogManager.Situation situation = ProgressDialogManager.Situation.BOOK_CREATION;
            updateProgressDialog();
            notifyDrawListener();
        }
        cancelThread(contentProxy.cancellableThread);
    }

    BookEPUB.OMFPageViewType getCurrentOMFPageViewType() {
        Book book = getBook();
        // Returns null for any book that is not an EPUB.
        return (book instanceof BookEPUB) ? ((BookEPUB) book).paginationBuilder.resolvePageViewType() : null;
    }

    public ProgressDialogManager getProgressDialogManager() {
        return progressDialogManager;
    }

    public void setProgressDialogManager(ProgressDialogManager manager) {
        progressDialogManager = manager;
    }

    /**
     * Always releases the old buffer first. A new ARGB_8888 bitmap of the current view size is
     * then made on API 26 and above, or when enable is true. A 1080x1920 view takes 1080*1920*4 =
     * 8,294,400 bytes.
     */
    private void updateViewBuffer2(boolean enable) {
        bufferCanvas = null;
        if (bufferBitmap != null) {
            bufferBitmap.recycle();
            bufferBitmap = null;
        }
        // API 26以上、またはenableがtrueの場合はオフスクリーンバッファを使う
        if (Build.VERSION.SDK_INT >= 26 || enable) {
            bufferCanvas = new Canvas();
            bufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas.setBitmap(bufferBitmap);
        }
    }

    /**
     * Drops the buffer and curl state, disables ads and tiling on the proxy, and clears
     * contentLoaded. The next size change then starts a fresh load instead of a reload.
     */
    private void resetView() {
        bufferCanvas = null;
        if (bufferBitmap != null) {
            bufferBitmap.recycle();
            bufferBitmap = null;
        }
        curlView.reset();
        ContentOperatorProxy proxy = contentProxy;
        proxy.adEnabled = false;
        proxy.sheetTiler.setEnabled(false);
        proxy.continueSeek();
        proxy.refresh();
        contentLoaded = false;
    }

    public Book getBook() {
        return contentProxy.book;
    }

    public PageNoManager getPageNoManager() {
        return contentProxy.pageNoManager;
    }

    /**
     * Returns false without asking the proxy when page numbering has no last page. Otherwise it is
     * true only when the probe moveByDirection(FORWARD, false) returns Boolean.FALSE; null and
     * TRUE both give false.
     */
    public final boolean hasNextPage() {
        if (!getPageNoManager().hasLastPage()) {
            return false;
        }

        Boolean result = contentProxy.moveByDirection(LogicalDirection.FORWARD, false);
        return result != null && !result;
    }

    /**
     * Finishes any scroll animation, resets scale, curl, link highlights and pending direction,
     * then asks the proxy to seek. If the seek is accepted but no sheet is rendered yet, the draw
     * listener is notified at once.
     */
    public final boolean goToPage(int pageNo) {
        // 必要に応じてスクロールアニメーションをキャンセルし、シートの位置を更新しておきます。
        sheetPlacer.scaleScroller.animator.scroller.advanceAnimation(true);

        setScale(1.0f);
        curlView.reset();
        if (linkHighlightManager != null) {
            linkHighlightManager.stopAll(true);
        }

        pendingDirection = defaultDirection;
        boolean b = contentProxy.seekTo(pageNo);
        if (b && contentProxy.getCurrentSheet() == null) {
            notifyDrawListener();
            ProgressDialogManager.Situation situation = ProgressDialogManager.Situation.DRAWING_CURRENT;
            updateProgressDialog();
        }
        return b;
    }

    /**
     * Posts request 18 with a broker to the content handler and reads the answer from the broker.
     * An ExecutionException becomes an AssertionError.
     */
    private Index fetchCaptionedPageReference() {
        TaskBroker<Object, Index> broker = new TaskBroker<Object, Index>(null);
        contentProxy.operatorHandler.postMessage(18, broker);
        try {
            // コンテンツスレッドの結果を待つ
            return broker.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    public Index getCaptionedPageReference() {
        return fetchCaptionedPageReference();
    }

    @SuppressWarnings("unchecked")
    public List<Index> getCaptionedPageReferenceList() {
        final ContentOperatorProxy op = contentProxy;
        SettableFuture<List<Index>> future = SettableFuture.create();
        op.operatorHandler.postMessage(42, future);
        return (List<Index>) Futures.getUnchecked(future);
    }

    public List<Serializable> getPageReferenceList() {
        List<Index> list = getCaptionedPageReferenceList();
        // Lists.transform returns a lazy view, so the function runs on each element access and
        // does not copy the list.
        return Lists.transform(list, new Function<Index, Serializable>() {
            @Override
            public final Serializable apply(Index eachIndex) {
                return eachIndex.reference;
            }
        });
    }

    /**
     * Posts request 19 with the reference as broker input and returns the integer page number read
     * from the broker.
     */
    public final int getPageNoForReference(Serializable ref) {
        TaskBroker<Object, Integer> broker = new TaskBroker<Object, Integer>(ref);
        contentProxy.operatorHandler.postMessage(19, broker);
        try {
            // コンテンツスレッドの結果を待つ
            return broker.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Posts request 24. Cancellation yields null instead of a list.
     */
    public List<Index> getIndexList() {
        TaskBroker<Object, List<Index>> broker = new TaskBroker<Object, List<Index>>(null);
        contentProxy.operatorHandler.postMessage(24, broker);
        try {
            return broker.getUninterruptibly();
        } catch (CancellationException e) {
            return null;
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    public int getCurrentPageNo() {
        return contentProxy.targetPage;
    }

    /**
     * Uses the sheet at the proxy's currentIndex: inclusiveRange from its minIndex to its
     * maxIndex. With no sheet it falls back to a one-element array with targetPage.
     */
    public int[] getCurrentPageNos() {
        int pageNos[] = null;
        ContentOperatorProxy proxy = contentProxy;
        RenderedSheet sheet = proxy.sheets[proxy.currentIndex];
        if (sheet != null) {
            pageNos = ContentOperatorProxy.inclusiveRange(sheet.minIndex, sheet.maxIndex);
        } else {
            pageNos = new int[]{proxy.targetPage};
        }
        return pageNos;
    }

    public PageProgressionDirection getPageProgressionDirection() {
        return sheetPlacer.progressionDirection;
    }

    /**
     * Three paths: an animated curl, an animated scroll chosen by goNeighborPageScrollAction, or
     * an immediate move. Each returns false when the move cannot start.
     */
    public final boolean navigate(LogicalDirection direction, boolean animated) {
        pageTextureSizes.clear();
        if (!getKeepScale()) {
            setScale(1.0f);
        }
        if (animated) {
            // A curl turn is refused while another curl runs or while the neighbor sheet is not
            // rendered yet. The direction becomes +1 or -1 and flips when the curl is reversed,
            // and canTurn must agree before a synthetic drag starts.
            if (canAnimateCurl()) {
                if (curlView.animating) {
                    return false;
                }
                // アニメーションスクロールの途中であれば強制的に終了させ、スクロール位置を確定させる
                sheetPlacer.scaleScroller.animator.scroller.advanceAnimation(true);
                RenderedSheet sheet = null;
                switch (direction) {
                    case FORWARD:
                        sheet = contentProxy.getNextSheet();
                        break;
                    case BACKWARD:
                        sheet = contentProxy.getPrevSheet();
                        break;
                    default:
                        break;
                }
                if (sheet == null) {
                    ProgressDialogManager.Situation situation = ProgressDialogManager.Situation.DRAWING_NEIGHBOR;
                    updateProgressDialog();
                    return false;
                }
                CurlView view = curlView;
                int dir;
                switch (direction) {
                    case BACKWARD:
                        dir = -1;
                        break;
                    case FORWARD:
                        dir = 1;
                        break;
                    default:
                        throw new AssertionError();
                }
                if (view.reversed) {
                    dir = -dir;
                }
                if (!view.callback.canTurn(direction)) {
                    view.callback.onCurlReset();
                    return false;
                }
                // The synthetic drag runs 5 px along the bottom edge: from x 0 to 5 for dir 1, and
                // from 5 to 0 for dir -1. startCurl gets a portrait flag (height greater than
                // width), and endTurn(true) finishes the turn as an animation.
                Point end;
                if (dir == 1) {
                    end = new Point(5, view.height);
                    view.downPoint = new Point(0, view.height);
                } else {
                    end = new Point(0, view.height);
                    view.downPoint = new Point(5, view.height);
                }
                view.startCurl(view.height > view.width, dir, view.reversed);
                view.dragTo(end);
                view.endTurn(true /*animated*/);
                return true;
            }
            SheetPlacer sheetPlacer = this.sheetPlacer;
            ScrollAction action = goNeighborPageScrollAction;
            SheetScroller sheetScroller = sheetPlacer.scaleScroller.animator.scroller;
            if (direction == null) {
                throw new NullPointerException();
            }
            // A second request during an auto-scroll is refused, not queued.
            if (sheetScroller.isAutoScrolling()) {
                return false;
            }
            switch (action) {
                case SWITCH_SHEET:
                    return sheetScroller.switchSheet(direction);
                case SWITCH_PAGE: {
                    // SWITCH_PAGE scrolls to the neighboring page inside the sheet and switches
                    // sheets when there is none. FORWARD aligns the target's left edge; BACKWARD
                    // aligns its right edge with the view's right. For example, target right 2160
                    // and view width 1080 give left 1080, which is then clamped.
                    RectF target = sheetScroller.callback.getAdjacentRect(direction);
                    if (target == null) {
                        return sheetScroller.switchSheet(direction);
                    }
                    float left = 0;
                    switch (direction) {
                        case FORWARD:
                            left = target.left;
                            break;
                        case BACKWARD:
                            left = target.right - sheetScroller.viewSize.width;
                            break;
                        default:
                            break;
                    }
                    left = sheetScroller.clampX(left);
                    return sheetScroller.startAutoScroll(SheetScroller.AutoScrollType.KEEP_CURRENT_SHEET, left, sheetScroller.scrollY);
                }
                case SCROLL_TO_END_OR_SWITCH_SHEET: {
                    // Within half a view width of the end, the sheet switches; otherwise it
                    // scrolls to the end. For example, width 1080 gives 540; with maxScrollX 2000,
                    // scrollX 1500 exceeds 1460 and switches, while scrollX 1000 auto-scrolls to
                    // 2000.
                    int length = sheetScroller.viewSize.width / 2;    // 画面の半分
                    switch (direction) {
                        case FORWARD: {
                            if (sheetScroller.scrollX > sheetScroller.maxScrollX - length) {
                                return sheetScroller.switchSheet(direction);
                            } else {
                                return sheetScroller.startAutoScroll(SheetScroller.AutoScrollType.KEEP_CURRENT_SHEET, sheetScroller.maxScrollX, sheetScroller.scrollY);
                            }
                        }
                        case BACKWARD: {
                            if (sheetScroller.scrollX < sheetScroller.minScrollX + length) {
                                return sheetScroller.switchSheet(direction);
                            } else {
                                return sheetScroller.startAutoScroll(SheetScroller.AutoScrollType.KEEP_CURRENT_SHEET, sheetScroller.minScrollX, sheetScroller.scrollY);
                            }
                        }
                        default:
                            throw new AssertionError();
                    }
                }
                default:
                    throw new AssertionError();
            }
        }
        // The immediate path moves the proxy directly. Only a TRUE result counts as success, and
        // the opposite direction is stored so onDraw places the new sheet at the edge facing the
        // old one.
        final Boolean hasTargetPage = contentProxy.moveByDirection(direction, true);
        boolean b = hasTargetPage != null && hasTargetPage;
        if (!b) {
            return false;
        }
        pendingDirection = direction.opposite();
        invalidate();
        return true;
    }

    public final boolean navigatePhysical(PhysicalDirection direction, boolean animated) {
        // The physical direction is mapped through the current progression direction. A null
        // logical result means that direction does not turn pages.
        PageProgressionDirection progressionDirection = this.sheetPlacer.progressionDirection;
        LogicalDirection logicalDirection = progressionDirection.toLogicalDirection(direction);
        if (logicalDirection == null) {
            return false;
        }
        return navigate(logicalDirection, animated);
    }

    public String getContentsPreviewID() {
        return contentProxy.selectedText;
    }

    public void setContentsPreviewID(String selectedText) {
        // The value is stored on the proxy, and any unsent message of the same code is removed
        // before posting, so only the latest value reaches the content thread.
        ContentOperatorProxy proxy = contentProxy;
        proxy.selectedText = selectedText;
        proxy.operatorHandler.removeMessages(7);
        proxy.operatorHandler.postMessage(7, selectedText);
    }

    public void setLoadingImage(Drawable d) {
        ContentOperatorProxy op = contentProxy;
        op.placeholder = d;
        op.operatorHandler.removeMessages(8);
        op.operatorHandler.postMessage(8, d);
    }

    public void setLoadingImageBackgroundColor(int color) {
        ContentOperatorProxy op = contentProxy;
        // The color is kept in the proxy's pendingCount field and sent as arg1 of request 9. Stale
        // pending requests are removed first.
        op.pendingCount = color;
        op.operatorHandler.removeMessages(9);
        op.operatorHandler.postMessage(9, color, 0);
    }

    /**
     * With clear false, the sheets are invalidated in place and the draw listener is notified.
     * With clear true, scale, curl and thread are reset through prepareForContents and the seek
     * starts again. Link highlights are cleared in both cases.
     */
    public final void reloadPages(boolean clear) {
        pageTextureSizes.clear();
        curlView.reset();
        if (!clear) {
            notifyDrawListener();
            contentProxy.invalidate(true);
        } else {
            prepareForContents(getBook() != null);
            contentProxy.continueSeek();
        }
        if (linkHighlightManager != null) {
            linkHighlightManager.clear();
        }
    }

    /**
     * Link highlights are cleared and the view reset before the proxy is flushed, and the ad
     * manager reference is dropped last.
     */
    public final void destroy() {
        if (linkHighlightManager != null) {
            linkHighlightManager.clear();
        }
        resetView();
        contentProxy.flush();
        advertisementManager = null;
    }

    /**
     * A curl is possible only with the CURL animation, a sheet that can neither scroll nor is
     * auto-scrolling, and a horizontal progression direction.
     */
    private boolean canAnimateCurl() {
        if (getAnimationType() != PageView.AnimationType.CURL) {
            return false;
        }
        if (sheetPlacer.scaleScroller.animator.scroller.canScroll()) {
            return false;
        }
        if (sheetPlacer.scaleScroller.animator.scroller.isAutoScrolling()) {
            return false;
        }
        if (!sheetPlacer.progressionDirection.isHorizontal()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The raw action is checked here, so pointer-specific down and up actions do not reach
        // these cases.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The highlight paint is reset on every touch down to the highlight color as a 3
                // px stroke, replacing any paint set earlier.
                Paint p = getHighlightPaint();
                if (p == null) {
                    p = new Paint();
                }
                p.setColor(BookPageView.highlightColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3);
                setHighlightPaint(p);
                PointF fp = new PointF(ev.getX(), ev.getY());
                // A touch inside the sheet asks the content thread (request 20) for a highlight
                // path at that point. The broker posts its result back as
                // MSG_UPDATE_HIGHLIGHT_RECTS. Touches outside only clear the touched flag.
                if (!isInsideSheet(fp)) {
                    highlightTouched = false;
                } else {
                    highlightTouched = true;
                    final TaskBroker<Object, Path> broker = new TaskBroker<Object, Path>(fp);
                    broker.postMessageAsync(messageHandler.obtainMessage(MSG_UPDATE_HIGHLIGHT_RECTS, broker));
                    contentProxy.operatorHandler.postMessage(20, broker);
                }
                if (linkHighlightManager != null) {
                    linkHighlightManager.stopAll(false);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                clearHighlight();
                break;
            case MotionEvent.ACTION_CANCEL:
                clearHighlight();
                break;
            default:
                break;
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // $text selection$
        if (textSelectionActive) {
            PointF point = new PointF(ev.getX(), ev.getY());
            if (!isInsideSheet(point)) {
                return true;
            }
            boolean hitStart = false;
            boolean hitEnd = false;
            if (startSelectionBounds != null) {
                startSelectionParameters.bounds = startSelectionBounds;
            }
            if (startSelectionHandle != null && startSelectionBounds != null) {
                hitStart = startSelectionHandle.hitTest(point, startSelectionParameters);
            }
            if (endSelectionBounds != null) {
                endSelectionParameters.bounds = endSelectionBounds;
            }
            if (endSelectionHandle != null && endSelectionBounds != null) {
                hitEnd = endSelectionHandle.hitTest(point, endSelectionParameters);
            }
            final MotionEvent localCopy = MotionEvent.obtain(ev);
            ContentOperatorProxy op = contentProxy;
            SelectionMotionEvent event = new SelectionMotionEvent(localCopy, point, hitStart, hitEnd);
            op.operatorHandler.postMessage(34, event);
            return true;
        }
        // UserEventListener
        MotionEvent localCopy;
        {
            // Events inside the sheet are copied and sent to the content thread as request 36, and
            // the same PointF instance is passed along with the copy.
            PointF relocatedPoint = new PointF(ev.getX(), ev.getY());
            if (isInsideSheet(relocatedPoint)) {
                localCopy = MotionEvent.obtain(ev);
                ContentOperatorProxy op = contentProxy;
                RelocatedMotionEvent origin = new RelocatedMotionEvent(localCopy, relocatedPoint);
                op.operatorHandler.postMessage(36, origin);
            }
        }
        // The offset between raw and local coordinates of pointer 0 is the view's screen origin,
        // and it is added to pointer 1. For example, raw (500,900) and local (400,700) give
        // (100,200), so pointer 1 at (600,300) maps to (700,500).
        if (ev.getPointerCount() == 2) {
            // 2本目の指の座標を画面座標に変換する
            PointF localCopy2 = new PointF(ev.getRawX() - ev.getX(0), ev.getRawY() - ev.getY(0));
            PointF localCopy3 = new PointF(ev.getRawX() - ev.getX(0), ev.getRawY() - ev.getY(0));
            touchPoints = new PointF[]{new PointF(ev.getRawX(), ev.getRawY()), new PointF(ev.getX(1) + localCopy2.x, ev.getY(1) + localCopy3.y)};
        } else {
            touchPoints = null;
        }

        {
            // The scaling flag resets on each down, and the scale detector sees every event. When
            // the placer's gesture detector does not consume an event: UP settles the scroll,
            // CANCEL clamps scale, resets the direction lock and snaps to the current sheet unless
            // auto-scrolling, and POINTER_UP settles with the flag set to true.
            SheetPlacer thiz = this.sheetPlacer;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                thiz.gestureListener.scaling.set(false);
            }
            thiz.scaleGestureDetector.onTouchEvent(ev);
            if (!thiz.gestureDetector.onTouchEvent(ev)) {
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        thiz.mapEventPoint(ev);
                        thiz.scaleScroller.scrollBy(0, 0, false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        SheetScaleScroller scroller = thiz.scaleScroller;
                        scroller.clampScale();
                        SheetScrollAnimator animator = scroller.animator;
                        animator.flushPendingChange();
                        SheetScroller scroller2 = animator.scroller;
                        scroller2.directionLocker.reset();
                        if (!scroller2.isAutoScrolling()) {
                            scroller2.snapToCurrentSheet();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        thiz.mapEventPoint(ev);
                        thiz.scaleScroller.scrollBy(0, 0, true);
                        break;
                    default:
                        break;
                }
            }
        }
        // The curl state is captured before this event is processed. Ads are hidden only if a curl
        // was already running, and refreshed after the event has been handled.
        boolean b = curlView.animating;
        if (canAnimateCurl()) {
            if (b && advertisementManager != null) {
                advertisementManager.hideAll();   // ページめくり途中には広告をすべて非表示にする
            }
            // A free slot in the proxy means a neighbor sheet is still missing, so the curl is not
            // driven and the progress dialog is updated instead.
            if (contentProxy.hasFreeSlot()) {
                ProgressDialogManager.Situation situation = ProgressDialogManager.Situation.DRAWING_NEIGHBOR;
                updateProgressDialog();
            } else {
                final CurlView curlController = this.curlView;
                if (!curlController.animator.running) {
                    Point point = new Point((int) ev.getX(), (int) ev.getY());
                    switch (ev.getAction()) {
                        // On release, a drag in progress ends its turn with endTurn(false), and
                        // touch state is cleared either way.
                        case MotionEvent.ACTION_UP: {
                            curlController.pending = false;
                            if (curlController.dragging) {
                                curlController.endTurn(false);
                            }
                            curlController.clearTouch();
                            break;
                        }
                        // The first MOVE records downPoint and the second records endPoint. Moves
                        // within 5 px of downPoint in both axes are ignored. A drag then starts in
                        // the direction of horizontal travel since endPoint. For example,
                        // downPoint (500,800), endPoint (498,800), point (490,800): dx 10,
                        // leftward, so dir -1, which is BACKWARD when not reversed.
                        case MotionEvent.ACTION_MOVE: {
                            if (!curlController.pending) {
                                curlController.pending = true;
                                curlController.downPoint = point;
                                break;
                            }
                            if (curlController.endPoint == null) {
                                curlController.endPoint = point;
                                break;
                            }
                            int xDiffPrevious = Math.abs(point.x - curlController.downPoint.x);
                            int yDiffPrevious = Math.abs(point.y - curlController.downPoint.y);
                            if (xDiffPrevious <= 5 && yDiffPrevious <= 5) {
                                break;
                            }
                            if (!curlController.dragging) {
                                int dir = 0;
                                final int xDiffPrevious2 = curlController.endPoint.x - point.x;
                                if (xDiffPrevious2 > 0) {
                                    dir = -1;
                                }
                                if (point.x - curlController.endPoint.x > 0) {
                                    dir = 1;
                                }
                                if (dir == 0) {
                                    break;
                                }
                                int logicalDir = curlController.reversed ? -dir : dir;
                                LogicalDirection dirEnum = null;
                                switch (logicalDir) {
                                    case -1:
                                        dirEnum = LogicalDirection.BACKWARD;
                                        break;
                                    case 1:
                                        dirEnum = LogicalDirection.FORWARD;
                                        break;
                                    default:
                                        break;
                                }
                                if (!curlController.callback.canTurn(dirEnum)) {
                                    curlController.callback.onCurlReset();
                                    break;
                                }
                                curlController.dragging = true;
                                curlController.startCurl(curlController.height > curlController.width, dir, curlController.reversed);
                            }
                            curlController.dragTo(point);
                            curlController.endPoint = point;
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            curlController.reset();
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Redraws after every event on this path, and drops the tap highlight once a curl
                // is animating.
                invalidate();
                if (curlView.animating) {
                    clearHighlight();
                }
            }
            if (b && advertisementManager != null) {
                advertisementManager.refreshVisibility();
            }
        }
        return true;
    }

    public void setPinchEnabled(boolean pinchEnabled) {
        this.pinchEnabled = pinchEnabled;
    }

    /**
     * @deprecated Use setMaxClampedScale() instead.
     */
    @Deprecated
    public void setMaxZoomRate(float zoomRate) {
        setMaxClampedScale(zoomRate);
    }

    /**
     * @deprecated Use getMaxClampedScale() instead.
     */
    @Deprecated
    public float getMaxZoomRate() {
        return getMaxClampedScale();
    }

    public float getMaxClampedScale() {
        return maxClampedScale;
    }

    public void setMaxClampedScale(float maxClampedScale) {
        // Values below 1 become 1, so 0.5 is stored as 1.0. The limits are then reapplied at once.
        this.maxClampedScale = (maxClampedScale >= 1.0f) ? maxClampedScale : 1.0f;
        applyScaleLimits();
    }

    protected float getMinDynamicScale() {
        return sheetPlacer.scaleScroller.offset;
    }

    protected void setMinDynamicScale(float scaleOffsetLimit) {
        SheetScaleScroller scaleScroller = sheetPlacer.scaleScroller;
        // Only 0 to 1 inclusive is accepted. NaN and values out of range throw before anything is
        // stored.
        if (!(0.0f <= scaleOffsetLimit && scaleOffsetLimit <= 1.0f)) {
            throw new IllegalArgumentException();
        }
        scaleScroller.offset = scaleOffsetLimit;
    }

    private boolean isInsideSheet(PointF point) {
        return sheetPlacer.mapPointToSheet(point);
    }

    public float getScale() {
        return sheetPlacer.scaleScroller.scale;
    }

    public void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public final void clearHighlight() {
        // Redraws only if a highlight was both touched and drawn, so clearing an empty state costs
        // no frame.
        boolean oldValue = highlightTouched;
        Path currentPath = highlightPath;
        highlightTouched = false;
        highlightPath = null;
        if (oldValue && currentPath != null) {
            invalidate();   // 選択範囲を消すために再描画
        }
    }

    public void setHighlightPaint(Paint p) {
        this.highlightPaint = p;
        // 表示中のハイライトの色も変えるため再描画する
        if (highlightTouched && highlightPath != null) {
            invalidate();
        }
    }

    public Paint getHighlightPaint() {
        return highlightPaint;
    }

    /**
     * Points outside the sheet give null without asking the content thread. Otherwise request 21
     * returns the link target at that point.
     */
    public final LinkTarget getLinkTargetAt(float x, float y) {
        PointF point = new PointF(x, y);
        if (!isInsideSheet(point)) {
            return null;
        }
        TaskBroker<Object, LinkTarget> broker = new TaskBroker<Object, LinkTarget>(point);
        contentProxy.operatorHandler.postMessage(21, broker);
        try {
            // コンテンツスレッドの結果を待つ
            return broker.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Running highlights are stopped first. The result of request 53 comes back as
     * MSG_UPDATE_ALL_LINK_PATH, and the handler adds the areas to the manager.
     */
    private void getAllLinkEnclosingPath() {
        if (linkHighlightManager != null) {
            linkHighlightManager.stopAll(false);
        }
        final TaskBroker<Object, LinkHighlightArea[]> broker = new TaskBroker<Object, LinkHighlightArea[]>(null);
        broker.postMessageAsync(messageHandler.obtainMessage(MSG_UPDATE_ALL_LINK_PATH, broker));
        contentProxy.operatorHandler.postMessage(53, broker);
    }

    public PageView.ScaleListener getScaleListener() {
        return scaleListener;
    }

    public void setScaleListener(PageView.ScaleListener listener) {
        this.scaleListener = listener;
    }

    /**
     * Assigned once in the constructor. It strokes a frame that drawContent passes to the Drawer,
     * and its color starts at 0, which is transparent.
     */
    private final Paint scalingFramePaint;

    public int getScalingFrameColor() {
        Paint paint = scalingFramePaint;
        return paint.getColor();
    }

    public void setScalingFrameColor(int color) {
        Paint paint = scalingFramePaint;
        paint.setColor(color);
    }

    public int getInterpageSpace() {
        SheetScrollAnimator animator = sheetPlacer.scaleScroller.animator;
        SheetScroller scroller = animator.scroller;
        // The gap is stored as a float and truncated here, so 12.7 reads back as 12.
        return (int) scroller.sheetGap;
    }

    public void setInterpageSpace(int interpageSpace) {
        // Negative spacing is rejected before the scroller is changed.
        if (interpageSpace < 0) {
            throw new IllegalArgumentException();
        }
        SheetScrollAnimator animator = sheetPlacer.scaleScroller.animator;
        SheetScroller scroller = animator.scroller;
        scroller.sheetGap = interpageSpace;
    }

    public int getInterpageSpaceColor() {
        Paint paint = interpageSpacePaint;
        return paint.getColor();
    }

    public void setInterpageSpaceColor(int color) {
        Paint paint = interpageSpacePaint;
        paint.setColor(color);
    }

    public boolean getGutterIsDrawn() {
        return contentProxy.active;
    }

    public void setGutterIsDrawn(boolean drawGutter) {
        // The flag is kept in the proxy's active field and sent as request 6. Stale pending
        // requests are removed first.
        ContentOperatorProxy proxy = contentProxy;
        proxy.active = drawGutter;
        proxy.operatorHandler.removeMessages(6);
        proxy.operatorHandler.postMessage(6, Boolean.valueOf(drawGutter));
    }

    /**
     * Always tells the proxy the scale, with the visible rect only above scale 1 and null
     * otherwise. Analytics are collected only when a type is given.
     */
    private void updateScaleAnalytics(PageView.PageAnalyticsListener.PageAnalyticsType type) {
        float scale = getScale();
        RectF limitF = sheetPlacer.getSheetRect();
        if (type != null) {
            collectPageAnalytics(scale, limitF, type);
        }
        RectF scaleRect = (scale <= 1) ? null : limitF;
        contentProxy.setScale(scale, scaleRect);
    }

    /**
     * For each page, the visible sheet rect is divided by the scale, intersected with the page
     * rect, moved to page-local coordinates and turned into percent. For example, scale 2 and rect
     * (800,0,1880,1920) give (400,0,940,960); against page (540,0,1080,960) that is
     * (540,0,940,960), then (0,0,400,960), then (0,0,74.07,100).
     */
    private void collectPageAnalytics(final float scale, final RectF limitF, final PageView.PageAnalyticsListener.PageAnalyticsType type) {
        if ((pageAnalyticsListener == null) || (limitF == null) || (type == null)) {
            return;
        }
        int[] pageNos = getCurrentPageNos();
        Rect[] pageBounds = getCurrentPageBounds();
        if ((pageNos == null) || (pageBounds == null)) {
            return;
        }
        RectF[] pageRects = toRectFArray(pageBounds);
        final int pageNoLength = pageNos.length;
        ArrayList<PageView.PageAnalyticsListener.PageAnalyticsArea> analysisAreaList = new ArrayList<PageView.PageAnalyticsListener.PageAnalyticsArea>();
        for (int i = 0; i < pageNoLength; i++) {
            // 表示範囲を倍率1.0の座標系に変換する
            RectF adjustscrollXRect = scaleRect(limitF, scale);
            if (adjustscrollXRect.intersect(pageRects[i])) {
                // ページ左上を原点とする座標に変換する
                if (pageRects[i].left > 0) {
                    adjustscrollXRect.offset(-pageRects[i].left, 0);
                }
                if (pageRects[i].top > 0) {
                    adjustscrollXRect.offset(0, -pageRects[i].top);
                }
                PageView.PageAnalyticsListener.PageAnalyticsArea result = new PageView.PageAnalyticsListener.PageAnalyticsArea(toDisplayPageNo(pageNos[i]), new RectF(Math.abs(adjustscrollXRect.left) / pageRects[i].width() * 100, Math.abs(adjustscrollXRect.top) / pageRects[i].height() * 100, Math.abs(adjustscrollXRect.right) / pageRects[i].width() * 100, Math.abs(adjustscrollXRect.bottom) / pageRects[i].height() * 100));
                analysisAreaList.add(result);
            }
        }
        // When no page overlaps the visible rect, the previous areas are kept.
        if (analysisAreaList.isEmpty()) {
            return;
        }
        PageView.PageAnalyticsListener.PageAnalyticsArea[] areas = analysisAreaList.toArray(new PageView.PageAnalyticsListener.PageAnalyticsArea[analysisAreaList.size()]);
        if (type != PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM) {
            PageView.PageAnalyticsListener.PageAnalyticsType scrollType = PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_SCROLL;
        }
        pageAnalyticsAreas = areas;
    }

    /**
     * Converts scaled sheet coordinates to scale 1 by dividing every edge, so scale 2 turns
     * (800,0,1880,1920) into (400,0,940,960).
     */
    private static RectF scaleRect(final RectF limitF, final float scale) {
        return new RectF(limitF.left / scale, limitF.top / scale, limitF.right / scale, limitF.bottom / scale);
    }

    private static RectF[] toRectFArray(Rect[] pageBounds) {
        RectF[] pageRects = new RectF[pageBounds.length];
        for (int i = 0; i < pageBounds.length; i++) {
            pageRects[i] = new RectF(pageBounds[i].left, pageBounds[i].top, pageBounds[i].right, pageBounds[i].bottom);
        }
        return pageRects;
    }

    /**
     * @deprecated Use {@link #setScale(float)} instead.
     */
    @Deprecated
    public void setZoomScale(float scale) {
        setScale(scale);
    }

    public void setScale(float scale) {
        setScaleAt(scale, null);
    }

    public final void setScaleAt(float newScale, PointF aboutF) {
        // A sheet whose draw result has a message is kept at scale 1 whatever value is asked for.
        if (newScale != 1.0f) {
            RenderedSheet sheet = contentProxy.getCurrentSheet();
            if (sheet != null && sheet.image.drawResult.message != null) {
                newScale = 1.0f;
            }
        }
        if (linkHighlightManager != null) {
            linkHighlightManager.scale = newScale;
        }
        float oldScale = getScale();
        // With a focus point, zooming keeps that point fixed; without one, the placer zooms by its
        // own rule. A zoom analytics event is recorded only when the scale actually changed.
        if (aboutF != null) {
            sheetPlacer.zoomAt(newScale, aboutF);
        } else {
            sheetPlacer.zoom(newScale);
        }
        sheetPlacer.scaleScroller.updateLayout();
        if (oldScale == newScale) {
            updateScaleAnalytics(null);
            return;
        }
        updateScaleAnalytics(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM);
    }

    public boolean getScrollDirectionIsLocked() {
        return sheetPlacer.scaleScroller.animator.scroller.overscrollAllowed;
    }

    public void setScrollDirectionIsLocked(boolean locked) {
        // The lock flag is stored in and read from the scroller's overscrollAllowed field.
        sheetPlacer.scaleScroller.animator.scroller.overscrollAllowed = locked;
    }

    /**
     * UserEventListenerの有効・無効フラグを更新するためのメソッドです
     *
     * @param enabled UserEventListenerの有効・無効
     */
    public void setUserEventListenerEnabled(boolean enabled) {
        // The flag is kept locally and sent to the content thread as request 49.
        this.userEventListenerEnabled = enabled;
        contentProxy.operatorHandler.postMessage(49, Boolean.valueOf(enabled));
    }

    /**
     * Called by the framework on each frame. false advances the scroll animation one step, where
     * goToPage and navigate pass true to finish it at once.
     */
    @Override
    public void computeScroll() {
        SheetScrollAnimator animator = this.sheetPlacer.scaleScroller.animator;
        animator.scroller.advanceAnimation(false);
    }

    /**
     * The six scroll-bar overrides swap axes for vertical progression: the horizontal bar then
     * reports content height and offsetY, and the vertical bar reports width and the scroll
     * position.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        SheetPlacer thiz = this.sheetPlacer;
        if (SheetPlacer.isVertical(thiz.progressionDirection)) {
            return thiz.scaleScroller.animator.getContentHeight();
        } else {
            return thiz.scaleScroller.animator.getContentWidth();
        }
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        SheetPlacer thiz = this.sheetPlacer;
        if (SheetPlacer.isVertical(thiz.progressionDirection)) {
            return Math.round(thiz.scaleScroller.animator.offsetY);
        } else {
            return thiz.getScrollPosition();
        }
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        SheetPlacer thiz = this.sheetPlacer;
        if (SheetPlacer.isVertical(thiz.progressionDirection)) {
            return thiz.scaleScroller.animator.getViewHeight();
        } else {
            return thiz.scaleScroller.animator.getViewWidth();
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        SheetPlacer thiz = this.sheetPlacer;
        if (SheetPlacer.isVertical(thiz.progressionDirection)) {
            return thiz.scaleScroller.animator.getContentWidth();
        } else {
            return thiz.scaleScroller.animator.getContentHeight();
        }
    }

    @Override
    protected int computeVerticalScrollOffset() {
        SheetPlacer thiz = this.sheetPlacer;
        if (SheetPlacer.isVertical(thiz.progressionDirection)) {
            return thiz.getScrollPosition();
        } else {
            return Math.round(thiz.scaleScroller.animator.offsetY);
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        SheetPlacer thiz = this.sheetPlacer;
        if (SheetPlacer.isVertical(thiz.progressionDirection)) {
            return thiz.scaleScroller.animator.getViewWidth();
        } else {
            return thiz.scaleScroller.animator.getViewHeight();
        }
    }

    /**
     * Every call from this class, including onDraw and setScrollEnabled, keeps the bars visible
     * for 500 ms.
     */
    @Override
    protected boolean awakenScrollBars() {
        // スクロールバーを表示し続ける時間を500msとする
        return super.awakenScrollBars(500);
    }

    public Drawable getHorizontalScrollIndicator() {
        return scrollIndicator.horizontalIndicator;
    }

    /**
     * The old drawable is detached and the new one gets this view as its callback, which
     * verifyDrawable accepts so the drawable can invalidate the view.
     */
    public void setHorizontalScrollIndicator(Drawable d) {
        Drawable oldDrawable = getHorizontalScrollIndicator();
        detachDrawable(oldDrawable);
        d.setCallback(this);
        scrollIndicator.setHorizontalIndicator(d);
    }

    public Drawable getVerticalScrollIndicator() {
        return scrollIndicator.verticalIndicator;
    }

    public void setVerticalScrollIndicator(Drawable d) {
        Drawable oldDrawable = getVerticalScrollIndicator();
        detachDrawable(oldDrawable);
        d.setCallback(this);
        scrollIndicator.setVerticalIndicator(d);
    }

    // 与えられたdrawableをView本体から切り離す
    private void detachDrawable(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        drawable.setCallback(null);
        unscheduleDrawable(drawable);
    }

    /**
     * Returns true for the current indicator drawables, and otherwise defers to View.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        // indicatorとして与えられたdrawableのコールバックを有効にする
        if (who != null) {
            if (who.equals(this.getHorizontalScrollIndicator())) {
                return true;
            }
            if (who.equals(this.getVerticalScrollIndicator())) {
                return true;
            }
        }
        return super.verifyDrawable(who);
    }

    public SearchManager getSearchManager() {
        return contentProxy.searchManager;
    }

    // $text selection$
    public String getSelectedText() {
        // Returns the text only while selection is active, and null otherwise.
        if (textSelectionActive) {
            return selectedText;
        }
        return null;
    }

    public SelectionHandle getStartSelectionHandle() {
        return startSelectionHandle;
    }

    public void setStartSelectionHandle(SelectionHandle ref) {
        this.startSelectionHandle = ref;
    }

    public SelectionHandle getEndSelectionHandle() {
        return endSelectionHandle;
    }

    public void setEndSelectionHandle(SelectionHandle ref) {
        this.endSelectionHandle = ref;
    }

    // $text selection$
    public int getSelectionHighlightColor() {
        // The selection color is kept in the proxy's renderMode field.
        return contentProxy.renderMode;
    }

    // $text selection$
    public void setSelectionHighlightColor(int color) {
        // Stored on the proxy and sent as arg1 of request 35. Stale pending requests are removed
        // first.
        final ContentOperatorProxy proxy = contentProxy;
        proxy.renderMode = color;
        proxy.operatorHandler.removeMessages(35);
        proxy.operatorHandler.postMessage(35, color, 0);
    }

    public PageView.OnPageChangedListener getOnPageChangedListener() {
        return onPageChangedListener;
    }

    public void setOnPageChangedListener(PageView.OnPageChangedListener onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    public PageView.PageChangeFailureListener getPageChangeFailureListener() {
        return pageChangeFailureListener;
    }

    public void setPageChangeFailureListener(PageView.PageChangeFailureListener pageChangeFailureListener) {
        this.pageChangeFailureListener = pageChangeFailureListener;
    }

    public void setBadContentListener(PageView.BadContentListener badContentListener) {
        this.badContentListener = badContentListener;
    }

    public PageView.AnalysisListener getAnalysisListener() {
        return contentProxy.analysisListener;
    }

    public void setAnalysisListener(PageView.AnalysisListener analysisListener) {
        // Stored on the proxy and sent as request 10. Stale pending requests are removed first.
        final ContentOperatorProxy proxy = contentProxy;
        proxy.analysisListener = analysisListener;
        proxy.operatorHandler.removeMessages(10);
        proxy.operatorHandler.postMessage(10, analysisListener);
    }

    public PageView.DrawListener getDrawListener() {
        return drawListener;
    }

    public void setDrawListener(PageView.DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public void setOutOfMemoryErrorHandler(OutOfMemoryErrorHandler outOfMemoryErrorHandler) {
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

    public void setSelectionListener(PageView.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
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

    public void setCustomViewListener(PageView.CustomViewListener customViewListener) {
        this.customViewListener = customViewListener;
    }

    public Bitmap getDefaultVideoPoster() {
        return videoSettingCallback.getVideoBitmap();
    }

    public void setDefaultVideoPoster(Bitmap defaultVideoPoster) {
        videoSettingCallback.setPoster(defaultVideoPoster);
    }

    public View getVideoLoadingProgressView() {
        return videoSettingCallback.getVideoView();
    }

    public void setVideoLoadingProgressView(View videoLoadingProgressView) {
        videoSettingCallback.setLoadingView(videoLoadingProgressView);
    }

    /**
     * Sent to the proxy as request 39, so the content side gets the poster and loading-view holder
     * from the constructor.
     */
    private void setVideoSettingListener(VideoSettingCallback videoSettingCallback) {
        final ContentOperatorProxy proxy = contentProxy;
        proxy.videoSettingCallback = videoSettingCallback;
        proxy.operatorHandler.removeMessages(39);
        proxy.operatorHandler.postMessage(39, videoSettingCallback);
    }

    /**
     * The current thread is flagged cancelled before the new one is installed and sent as request
     * 11.
     */
    public void setForeignThread(CancellableThread foreignThread) {
        cancelThread(contentProxy.cancellableThread);
        final ContentOperatorProxy proxy = contentProxy;
        proxy.cancellableThread = foreignThread;
        proxy.operatorHandler.removeMessages(11);
        proxy.operatorHandler.postMessage(11, foreignThread);
    }

    public void setMessageListener(ContentMessage.ContentMessageListener messageListener) {
        contentMessageListener = messageListener;
    }

    public void setScalingListener(PageView.ScaleProgressListener scaleProgressListener) {
        sheetPlacer.scaleProgressListener = scaleProgressListener;
    }

    public void setKeepScale(boolean keepScale) {
        this.keepScale = keepScale;
    }

    public boolean getKeepScale() {
        return keepScale;
    }

    public void setAudioPlayingType(PageView.AudioPlayingType audioPlayingType) {
        // The type is sent as request 50. For an EPUB, the external-player flag becomes true for
        // PLAY_ON_EXTERNAL_MEDIA_PLAYER and otherwise keeps its current value, so this method
        // never clears it.
        this.audioPlayingType = audioPlayingType;
        contentProxy.operatorHandler.postMessage(50, audioPlayingType);
        Book book = getBook();
        if (!(book instanceof BookEPUB)) {
            return;
        }
        final BookEPUB epubBook = (BookEPUB) book;
        epubBook.setExternalMediaPlayer(audioPlayingType == PageView.AudioPlayingType.PLAY_ON_EXTERNAL_MEDIA_PLAYER || epubBook.isExternalMediaPlayer());
    }

    public PageView.AudioPlayingType getAudioPlayingType() {
        return audioPlayingType;
    }

    public void setPageAnalyticsListener(PageView.PageAnalyticsListener l) {
        pageAnalyticsListener = l;
    }

    public PageView.PageAnalyticsListener getPageAnalyticsListener() {
        return pageAnalyticsListener;
    }

    public void setExternalMediaPlayerListener(ExternalMediaPlayerListener l) {
        externalMediaPlayerListener = l;
    }

    /**
     * The manager is shared with the proxy. The current bounds are pushed only when an ad view
     * provider is also set.
     */
    public void setAdvertisementManager(AdvertisementManager advMgr) {
        final ContentOperatorProxy p = contentProxy;
        p.advertisementManager = advMgr;
        advertisementManager = advMgr;
        if ((advertisementViewProvider != null) && (advertisementManager != null) && (viewBounds != null)) {
            advertisementManager.updateBounds(viewBounds);   // Viewのサイズを伝える
        }
    }

    public void setAdvertisementViewProvider(AdvertisementViewProvider provider) {
        advertisementViewProvider = provider;
    }

    public void setFlickSwitchingEnabled(boolean enabled) {
        this.flickSwitchingEnabled = enabled;
    }

    public void setLinkHighlightManager(LinkHighlightManager manager) {
        linkHighlightManager = manager;
    }

    /**
     * Only sets the cancelled flag; a null thread is ignored.
     */
    private static void cancelThread(CancellableThread thread) {
        if (thread == null) {
            return;
        }
        thread.cancelled = true;
    }

    public Serializable getPageReference() {
        // Same request as getCaptionedPageReference, reduced to its reference, or null when no
        // index is returned.
        Index index = fetchCaptionedPageReference();
        return index == null ? null : index.reference;
    }

    private void logPageLoaded() {
        // Logs only when progress dialogs are managed and the proxy has no free slot.
        if (progressDialogManager != null && !contentProxy.hasFreeSlot()) {
            new StringBuilder("PAGE_LOADED: pagenum=").append(lastPageNo);
            Log.trace();
        }
    }

    private static void handleReflowPagination() {
    }

    private static void onCallbackIgnored() {
    }

    /**
     * Adds setters to VideoSettingCallback, so the view can change the poster and loading view
     * after handing the object to the proxy.
     */
    interface SettableVideoSettingCallback extends VideoSettingCallback {
        void setPoster(Bitmap poster);

        void setLoadingView(View loadingView);
    }

    /**
     * One object implements the curl, proxy and placer callbacks and reads and writes the
     * enclosing view's fields. It is created in the constructor and passed to all three.
     */
    final class CallbackImpl implements CurlView.Callback, ContentOperatorProxy.Callback, SheetPlacer.Callback {
        // Callbacks from ContentOperatorProxy

        @Override
        public final void onLowResolution() {
            if (lowResolutionModeListener != null) {
                PageView.LowResolutionModeListener listener = lowResolutionModeListener;
            }
        }

        @Override
        public final void onOutOfMemory() {
            if (outOfMemoryErrorHandler != null) {
                OutOfMemoryErrorHandler handler = outOfMemoryErrorHandler;
            }
        }

        @Override
        public final void onBookLoadError() {
            if (badContentListener != null) {
                PageView.BadContentListener listener = badContentListener;
            }
        }

        @Override
        public final void onPaginationError() {
            if (badContentListener != null) {
                PageView.BadContentListener listener = badContentListener;
            }
        }

        /**
         * Picks how navigate moves to a neighbor from the book's page view type, with null treated
         * as PORTRAIT_SINGLE. PORTRAIT_DOUBLE scrolls page by page, LANDSCAPE_SINGLE scrolls to
         * the end before switching, and anything else switches whole sheets.
         */
        @Override
        public final void onPaginated(boolean fixedLayout) {
            if (!fixedLayout) {
                handleReflowPagination();
            }
            final PageViewNovel view = PageViewNovel.this;
            BookEPUB.OMFPageViewType pvType = view.getCurrentOMFPageViewType();
            pvType = pvType == null ? BookEPUB.OMFPageViewType.PORTRAIT_SINGLE : pvType;
            switch (pvType) {
                case PORTRAIT_DOUBLE:
                    view.setGoNeighborPageScrollAction(ScrollAction.SWITCH_PAGE);
                    return;
                case LANDSCAPE_SINGLE:
                    view.setGoNeighborPageScrollAction(ScrollAction.SCROLL_TO_END_OR_SWITCH_SHEET);
                    return;
                default:
                    view.setGoNeighborPageScrollAction(ScrollAction.SWITCH_SHEET);
                    return;
            }
        }

        @Override
        public final void onSheetRendered(RenderedSheet sheet) {
            // A sheet containing targetPage forces a relayout in the next onDraw. A redraw is
            // skipped only when that page is already shown and the proxy still has a free slot.
            int targetPage = contentProxy.targetPage;
            if (sheet.containsIndex(targetPage)) {
                needsRelayout = true;
            }
            if (targetPage == lastPageNo && contentProxy.hasFreeSlot()) {
                return;
            }
            invalidate();
            logPageLoaded();
        }

        @Override
        public final void onSeekResult(int page) {
            new StringBuilder("requestSeek(pageNo = ").append(page).append(")");
            Log.error();
            PageNoManager pageNoManager = getPageNoManager();
            // MIN_VALUE means no specific page. The last shown page is clamped into the book's
            // range, or the first page is used when none was shown. For example, first 1, last 100
            // and lastPageNo 120 give 100.
            if (page == Integer.MIN_VALUE) {
                if (lastPageNo != Integer.MIN_VALUE) {
                    page = Math.max(lastPageNo, pageNoManager.getFirstPageNo());
                    page = Math.min(page, pageNoManager.getLastPageNo());
                } else {
                    page = pageNoManager.getFirstPageNo();
                }
                new StringBuilder("requestSeek(new pageNo = ").append(page).append(")");
                Log.error();
            }
            goToPage(page);
        }

        // views
        @Override
        public final void onSelectionChanged(SelectionListener.SelectionState newSelection) {
            // Both handle parameters and their bounds are copied, so onTouchEvent and drawContent
            // work with the same selection. newSelection.start and end must not be null.
            startSelectionParameters = newSelection.start;
            endSelectionParameters = newSelection.end;
            startSelectionBounds = startSelectionParameters.bounds;
            endSelectionBounds = endSelectionParameters.bounds;
            selectedText = newSelection.text;
            if (selectionListener != null) {
                PageView.SelectionListener listener = selectionListener;
            }
        }

        @Override
        public final void onTextSelected(String text) {
            if (text == null) {
                String previousText = selectedText;
            }
            // Selection ends: the flag, bounds, text and handle parameters are all cleared.
            textSelectionActive = false;
            startSelectionBounds = endSelectionBounds = null;
            selectedText = null;
            startSelectionParameters = endSelectionParameters = null;
            if (selectionListener != null) {
                PageView.SelectionListener listener = selectionListener;
            }
        }

        @Override
        public final void onShowCustomView(CustomViewListener.CustomViewContainer view) {
            if (customViewListener != null) {
                PageView.CustomViewListener listener = customViewListener;
                new PageView.CustomViewHiddenCallback() {
                };
            }
        }

        @Override
        public final void onHideCustomView() {
            if (customViewListener != null) {
                PageView.CustomViewListener listener = customViewListener;
            }
        }

        @Override
        public final void onHighlightAdded(String position) {
            if (highlightListener != null) {
                PageView.HighlightListener listener = highlightListener;
            }
        }

        @Override
        public final void onHighlightRemoved(String position) {
            if (highlightListener != null) {
                PageView.HighlightListener listener = highlightListener;
            }
        }

        @Override
        public final void onHighlightTapped(String position) {
            if (highlightListener != null) {
                PageView.HighlightListener listener = highlightListener;
            }
        }

        // Callbacks from curlController

        @Override
        public final boolean canTurn(LogicalDirection direction) {
            Boolean result = contentProxy.moveByDirection(direction, false);
            return result != null && result;
        }

        @Override
        public final void onCurlReset() {
            onCallbackIgnored();
        }

        // Callbacks from SheetPlacer

        @Override
        public final Rect findSheetRect(LogicalDirection direction, int x, int y) {
            ContentOperatorProxy navigator = contentProxy;
            RenderedSheet sheet = navigator.sheets[navigator.currentIndex];
            if (sheet == null) {
                return null;
            }
            SheetImage image = sheet.image;
            PageProgressionDirection progressionDirection = navigator.progressionDirection;
            int pageIndex = 0;
            boolean found = false;
            for (int i = 0; (i < image.pageRects.length); i++) {
                if (image.pageRects[i].contains(x, y)) {
                    pageIndex = i;
                    found = true;
                    break;
                }
            }
            // Outside every page, left-to-right is decided by x. Right-to-left treats the first
            // page as the rightmost one and falls through to the vertical test when x alone does
            // not decide. Top-to-bottom is decided by y. An undecided point stays at index 0.
            if (!found) {
                // どのページにも含まれない場合は、先頭より前なら-1、末尾より後ろならページ数とする
                Rect[] rects = image.pageRects;
                int last = rects.length - 1;
                switch (progressionDirection) {
                    case LEFT_TO_RIGHT: {
                        if (x < rects[0].left) {
                            pageIndex = -1;
                        } else if (x >= rects[last].right) {
                            pageIndex = rects.length;
                        }
                        break;
                    }
                    case RIGHT_TO_LEFT: {
                        if (x >= rects[0].right) {
                            pageIndex = -1;
                            break;
                        }
                        if (x < rects[last].left) {
                            pageIndex = rects.length;
                            break;
                        }
                        // 横方向で決まらない場合は縦方向で判定する
                    }
                    case TOP_TO_BOTTOM: {
                        if (y < rects[0].top) {
                            pageIndex = -1;
                        } else if (y >= rects[last].bottom) {
                            pageIndex = rects.length;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            int targetIndex = pageIndex;
            switch (direction) {
                case BACKWARD:
                    targetIndex--;
                    break;
                case FORWARD:
                    targetIndex++;
                    break;
                default:
                    break;
            }
            Rect b = null;
            if (targetIndex >= 0 && image.pageRects.length > targetIndex) {
                b = image.pageRects[targetIndex];
            }
            return b;
        }

        // Common callbacks

        @Override
        public final void switchSheet(LogicalDirection direction) {
            // A sheet switch from the curl or the placer always takes navigate's immediate path.
            navigate(direction, false);
        }

        @Override
        public final void onScrollStart() {
            onCallbackIgnored();
        }

        @Override
        public final boolean canZoom() {
            RenderedSheet sheet = contentProxy.getCurrentSheet();
            if (sheet != null && sheet.image.drawResult.message != null) {
                return false;
            }
            return !curlView.animator.running;
        }

        @Override
        public final boolean isAnimating() {
            if (canZoom() && pinchEnabled && scaleEnabled) {
                if (pageAnalyticsListener != null && touchPoints != null) {
                    PageView.PageAnalyticsListener listener = pageAnalyticsListener;
                    PointF[] points = touchPoints;
                }
                onAnimationStart();
                return true;
            }
            return false;
        }

        @Override
        public final void onAnimationStart() {
            curlView.reset();
            clearHighlight();
            getScaleListener();
        }

        @Override
        public final void onAnimationEnd() {
            if (pageAnalyticsListener != null && touchPoints != null) {
                PageView.PageAnalyticsListener listener = pageAnalyticsListener;
                PointF[] points = touchPoints;
            }
            // Each finished zoom gesture records a PAGE_ZOOM analytics event and pushes the new
            // scale to the proxy.
            updateScaleAnalytics(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_ZOOM);
        }

        @Override
        public final boolean canScroll() {
            // The placer may scroll exactly when a curl is not possible.
            return !canAnimateCurl();
        }

        @Override
        public final void setScrollEnabled(boolean scrolling) {
            // Any scroll change cancels the curl and the tap highlight. Starting to scroll also
            // marks the view busy for 300 ms, so frames draw without filtering.
            curlView.reset();
            clearHighlight();
            if (scrolling) {
                setScrollChangedRecently(true);
                invalidate();
                awakenScrollBars();
            }
        }

        @Override
        public final void setZoomEnabled(boolean zooming) {
            if (scrollState != null) {
                updateScaleAnalytics(PageView.PageAnalyticsListener.PageAnalyticsType.PAGE_SCROLL);
                if (scrollState.equals(PageView.ScrollState.SCROLLING)) {
                    scrollState = null;
                }
            }
            if (scrollState != null && scrollState != PageView.ScrollState.SCROLL_FINISHED && !scrollStateRepeated) {
                scrollState = null;
            } else {
                contentProxy.notifyScrollState(PageView.ScrollState.SCROLL_FINISHED);
            }
            if (linkHighlightManager != null) {
                linkHighlightManager.setScrollState(scrollState);
            }
        }

        @Override
        public final void onScrollEnd() {
            invalidate();
        }

        @Override
        public final void onFinish(PhysicalDirection direction) {
            // The view is redrawn, then the physical direction is mapped and followed without
            // animation.
            final PageViewNovel view = PageViewNovel.this;
            view.invalidate();
            view.navigatePhysical(direction, false);
        }

        @Override
        public final RenderedSheet getCurrentSheet() {
            return contentProxy.getCurrentSheet();
        }

        @Override
        public final RenderedSheet getPreviousSheet() {
            return contentProxy.getPrevSheet();
        }

        @Override
        public final RenderedSheet getNextSheet() {
            return contentProxy.getNextSheet();
        }

        @Override
        public final Bitmap getPageBitmap() {
            // Page bitmaps for the curl come from the proxy and go back to it through recycle.
            return contentProxy.allocateBitmap();
        }

        @Override
        public final void recycle(Bitmap bitmap) {
            contentProxy.releaseBitmap(bitmap);
        }

        @Override
        public final void onUserEvent(BookContentMotionEvent contentMotionEvent) {
            if (userEventListener != null) {
                MotionEvent me = contentMotionEvent.motionEvent;
                if (me != null) {
                    PointF point = new PointF(me.getX(), me.getY());
                    SheetPlacer sheetPlacer = PageViewNovel.this.sheetPlacer;

                    boolean isInner = true;
                    if (SheetPlacer.isVertical(sheetPlacer.progressionDirection)) {
                        GraphicsUtils.swapXY(point);
                    }
                    if (SheetPlacer.isRightToLeft(sheetPlacer.progressionDirection)) {
                        point.x = sheetPlacer.scaleScroller.contentSize.width - point.x;
                    }
                    float scale = sheetPlacer.scaleScroller.scale;
                    point.x *= scale;
                    point.y *= scale;
                    SheetScrollAnimator animator = sheetPlacer.scaleScroller.animator;
                    SizeF contentSize = animator.scroller.contentSize;
                    if (0 <= point.x && point.x <= contentSize.width
                            && 0 <= point.y && point.y <= contentSize.height) {
                        isInner = true;
                    } else {
                        isInner = false;
                    }
                    point.offset(-animator.offsetX, -animator.offsetY);
                    if (isInner == true) {
                        // 表示座標系に変換する
                        float[] buffer = new float[2];
                        buffer[0] = point.x;
                        buffer[1] = point.y;
                        sheetPlacer.transform.mapPoints(buffer);
                        point.set(buffer[0], buffer[1]);
                    }
                    if (isInner == false) {
                        // シート外のイベントは通知しない
                        return;
                    }
                    // The event's location is changed in place before it reaches the listener. An
                    // event with no MotionEvent is passed on unchanged.
                    me.setLocation(point.x, point.y);
                }
                userEventListener.onUserEvent(contentMotionEvent);
            }
        }

        @Override
        public final void onContentMessage(ContentMessage contentMessage) {
            if (contentMessageListener != null) {
                contentMessageListener.onMessage(contentMessage);
            }
        }

        @Override
        public final void onUriAdded(int index, Uri uri) {
            if (externalMediaPlayerListener != null) {
                externalMediaPlayerListener.onPlayerReady(index, uri);
            }
        }

        @Override
        public final void onUriRemoved(int index, Uri uri) {
            if (externalMediaPlayerListener != null) {
                externalMediaPlayerListener.onPlayerError(index, uri);
            }
        }

        @Override
        public final void onContentRangeChanged(int index, int position) {
            if (externalMediaPlayerListener != null) {
                externalMediaPlayerListener.onPositionChanged(index, position);
            }
        }

        @Override
        public final void onScrollStateChanged(PageView.ScrollState scrollState) {
            if (PageViewNovel.this.scrollState == scrollState) {
                PageViewNovel.this.scrollStateRepeated = true;
            } else {
                PageViewNovel.this.scrollStateRepeated = false;
            }
            PageViewNovel.this.scrollState = scrollState;

            contentProxy.notifyScrollState(scrollState);
            if (PageViewNovel.this.linkHighlightManager != null) {
                PageViewNovel.this.linkHighlightManager.setScrollState(scrollState);
            }
        }

        @Override
        public final void onTap() {
            if (pageAnalyticsListener == null) {
                return;
            }
            PageView.PageAnalyticsListener listener = pageAnalyticsListener;
        }

        @Override
        public final void onDoubleTap2() {
            if (pageAnalyticsListener == null) {
                return;
            }
            PageView.PageAnalyticsListener listener = pageAnalyticsListener;
        }

        @Override
        public final void onScrollRequested(PageView.ScrollDirection direction, LogicalDirection action) {
            if (scrollDirection != direction) {
                setScale(1.0f);
                if (null != action) {
                    navigate(action, false);
                }
                setScrollDirection(direction);
            }
        }

        @Override
        public final void onSheetsReady() {
            invalidate();
        }

        @Override
        public final void requestRedraw() {
            invalidate();
        }
    }
}
