/*
 * Renders a vertical strip of manga pages into one offscreen bitmap the size of the viewport,
 * where imageBounds is the viewport in strip coordinates and viewBounds the same rectangle at the
 * origin. Touch handlers and FlingRunnable feed scrollByDelta, which moves and clamps imageBounds,
 * redraws the visible pages, evicts pages outside a one-page margin from bitmapCache and enqueues
 * decodes for missing ones. Decoded pages come back through onDecodeFinished, are cached under
 * their index as a string and are redrawn via DecodedRunnable. setToonImages must be followed by
 * onLayout, which builds the bounds, bitmap and canvas before anything is drawn.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.viewer.data.IImageListener;
import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.net.ImageEventRequest;
import jp.quatenex.linemanga.android.viewer.net.ImageRequest;
import jp.quatenex.linemanga.android.viewer.net.Request;
import jp.quatenex.linemanga.android.viewer.ui.event.EventPlayer;

public class VerticalLineMangaImagesView extends MultiTouchImageView implements IImageListener, BitmapDecodeThread$BitmapDecodeListener
{
  private VerticalLineMangaImagesView$OnDownLoadListener downLoadListener;

  private final BitmapDecodeController decodeController;

  /**
   * Set when onTouchUp starts a fling; cleared when the fling ends or when a tap lands during it,
   * so that tap is not counted.
   */
  boolean flinging2;
  private VerticalLineMangaImagesView$FlingRunnable flingRunnable;
  /**
   * Set once an edge-pull navigation is accepted; blocks move and up handling until the next touch
   * down.
   */
  private boolean handled;
  /**
   * Sign of the last move step: 1 when the finger moves down, -1 when it moves up, 0 before any
   * move; it overrides the fling direction.
   */
  private int scrollDirection;
  /**
   * These count the scroll steps that ended at the strip edges; they are reset on touch down, and
   * handleOverscroll needs at least 3.
   */
  private int topEdgeCount;
  private int bottomEdgeCount;

  private final int slop = 10;
  int tapCount;

  /**
   * -1 idle, 0 down, 3 moving, 4 flinging; FlingRunnable keeps running only while it is 4.
   */
  int touchState;

  private float aspectRatio;

  private View.OnClickListener clickListener;

  private final PointF lastTouch;
  private final PointF downPoint;

  int itemCount;
  int currentYpos;

  /**
   * -1 when pinned at the strip top, 1 when pinned at the bottom, 0 otherwise.
   */
  private int edgeState;

  private long lastDecodeTime;

  private long lastDrawTime;

  /**
   * Index of the most recent path decode requested by scrollByDelta; starting at -1 means page 0
   * is not skipped.
   */
  private int lastLoadedIndex;

  private IImageListener imageListener;

  public VerticalLineMangaImagesView(Context context)
  {
    this(context, null);
  }

  public VerticalLineMangaImagesView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);

  }

  public VerticalLineMangaImagesView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    aspectRatio = 0.0F;
    lastTouch = new PointF();
    downPoint = new PointF();
    touchState = -1;
    currentYpos = 0;
    lastDecodeTime = 0L;
    lastDrawTime = 0L;
    itemCount = 0;
    tapCount = 0;
    edgeState = 0;
    lastLoadedIndex = -1;
    decodeController = new BitmapDecodeController();
  }

  /**
   * Keeps the aspect ratio and truncates the height, without filtering: a 400x1200 source with an
   * 800-wide target gives 800x2400.
   */
  public static Bitmap scaleBitmapToWidth(Bitmap source, Rect target)
  {
    int i = source.getWidth();
    float f = (float) source.getHeight() / i;
    int k = target.width();
    return Bitmap.createScaledBitmap(source, k, (int)(f * k), false);
  }

  /**
   * Strip y maps to bitmap y by subtracting imageBounds.top. A null canvas, before onLayout or
   * after resetMatrix, skips drawing.
   */
  private void drawVisiblePages(int firstVisibleIndex, int visibleCount)
  {
    if (this.canvas == null)
      return;
    // A single page fills the viewport: the source is the view rectangle moved down to the
    // viewport's offset inside that page.
    if (visibleCount == 1)
    {
      LineMangaImageItem item = this.imageList.getItem(firstVisibleIndex);
      if (item != null)
      {
        Rect srcRect = new Rect(this.viewBounds);
        srcRect.offset(0, this.imageBounds.top - item.rect.top);
        drawPageOrPlaceholder(firstVisibleIndex, srcRect, new Rect(this.viewBounds));
      }
    }
    else if (visibleCount == 2)
    {
      drawPage(firstVisibleIndex, imageBounds, viewBounds);
      drawPageFromBottom(1 + firstVisibleIndex, imageBounds, viewBounds);
    }
    else if (visibleCount > 2)
    {
      drawPage(firstVisibleIndex, imageBounds, viewBounds);
      // Pages between the first and the last visible one are drawn whole
      for (int i = 1; i <= visibleCount - 2; i++)
      {
        int j = i + firstVisibleIndex;
        Rect imageRect = imageBounds;
        Rect viewRect = viewBounds;
        if (j >= 0)
        {
          LineMangaImageItem item = this.imageList.getItem(j);
          if (item != null)
          {
            // For example, imageBounds 900..2100 and an item at 1000..2000 give a destination from
            // 1200-1100=100 to 2000-900=1100, which is the whole 1000-pixel page.
            Rect dstRect = new Rect(viewRect.left, viewRect.bottom - (imageRect.bottom - item.rect.top), viewRect.right, item.rect.bottom - imageRect.top);
            drawPageOrPlaceholder(j, new Rect(0, 0, imageRect.right, item.rect.bottom - item.rect.top), dstRect);
          }
        }
      }
      drawPageFromBottom(visibleCount - 1 + firstVisibleIndex, imageBounds, viewBounds);
    }
  }

  /**
   * Draws the part of the page below the viewport top: a page at 0..1000 with imageBounds.top 600
   * copies page rows 400..1000 onto bitmap rows 0..400.
   */
  private void drawPage(int index, Rect imageRect, Rect viewRect)
  {
    if (index >= 0)
    {
      LineMangaImageItem item = this.imageList.getItem(index);
      if (item != null)
      {
        Rect dstRect = new Rect(viewRect.left, viewRect.top, viewRect.right, item.rect.bottom - imageRect.top);
        drawPageOrPlaceholder(index, new Rect(0, imageRect.top - item.rect.top, imageRect.right, item.rect.bottom - item.rect.top), dstRect);
      }
    }
  }

  /**
   * Draws the part of the page above the viewport bottom: a page starting at 2000 with
   * imageBounds.bottom 2100 and viewBounds.bottom 1200 copies page rows 0..100 onto bitmap rows
   * 1100..1200.
   */
  private void drawPageFromBottom(int index, Rect imageRect, Rect viewRect)
  {
    if (index >= 0)
    {
      this.imageList.getItem(index);
      LineMangaImageItem item = this.imageList.getItem(index);
      if (item != null)
      {
        Rect dstRect = new Rect(viewRect.left, viewRect.bottom - (imageRect.bottom - item.rect.top), viewRect.right, viewRect.bottom);
        drawPageOrPlaceholder(index, new Rect(0, 0, imageRect.right, imageRect.bottom - item.rect.top), dstRect);
      }
    }
  }

  /**
   * On a cache miss, far pages are evicted first, and then the area gets the placeholder tiled
   * over it; the placeholder is decoded once and kept. On a hit, the page is drawn immediately and
   * lastDrawTime is stamped.
   */
  private void drawPageOrPlaceholder(int index, Rect srcRect, Rect dstRect)
  {
    Bitmap bmp = bitmapCache.findBitmap(String.valueOf(index));
    if (bmp == null)
    {
      evictFarPages();
      if (placeholderBitmap == null)
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toonview_bg);
      Rect placeholderRect = new Rect(0, 0, placeholderBitmap.getWidth(), placeholderBitmap.getHeight());
      Rect tileRect = new Rect(dstRect.left, dstRect.top, dstRect.left + placeholderRect.right, dstRect.top + placeholderRect.bottom);
      // Tile the placeholder over the destination area
      while (tileRect.top < dstRect.bottom)
      {
        while (tileRect.left < dstRect.right)
        {
          canvas.drawBitmap(placeholderBitmap, placeholderRect, tileRect, paint);
          tileRect.offset(placeholderRect.right - placeholderRect.left, 0);
        }
        tileRect.left = 0;
        tileRect.right = placeholderRect.right - placeholderRect.left;
        tileRect.offset(0, placeholderRect.bottom - placeholderRect.top);
      }
    }
    else
    {
      new VerticalLineMangaImagesView$1(this, bmp, srcRect, dstRect).run();
      lastDrawTime = System.currentTimeMillis();
    }
  }

  /**
   * distance is down y minus current y, so it is positive when the finger moved up. A pull of more
   * than 200 pixels after at least 3 edge hits asks scrollListener to move to the next or previous
   * item. When a listener is present the counter resets whatever it answers, and acceptance sets
   * handled.
   */
  private void handleOverscroll(float distance)
  {
    if (this.handled)
      return;
    this.edgeState = 0;
    if ((distance > 200.0F) && (this.bottomEdgeCount >= 3))
    {
      if (this.scrollListener != null)
      {
        boolean accepted = this.scrollListener.canScrollNext();
        this.bottomEdgeCount = 0;
        if (accepted)
          this.handled = true;
      }
      return;
    }
    if ((distance < -200.0F) && (this.topEdgeCount >= 3))
    {
      if (this.scrollListener != null)
      {
        boolean accepted = this.scrollListener.canScrollPrevious();
        this.topEdgeCount = 0;
        if (accepted)
          this.handled = true;
      }
    }
  }

  /**
   * The window runs from one page above the first visible page to one below the last, clamped to
   * 0..itemCount-1: a first page of 3 with 2 visible gives 2..5.
   */
  private boolean isNearVisible(int index)
  {
    int i = this.imageList.indexAtY(imageBounds.top);
    int bottomIndex = this.imageList.indexAtY(imageBounds.bottom);
    int j = 1 + ((bottomIndex == -1 ? this.itemCount - 1 : bottomIndex) - i);
    int k = i - 1;
    if (k < 0)
      k = 0;
    int m = i + j;
    if (m > this.itemCount - 1)
      m = this.itemCount - 1;
    return (k <= index) && (index <= m);
  }

  /**
   * True only when the up point lies within slop pixels of the down point on both axes, edges
   * included.
   */
  private boolean isTap(MotionEvent event)
  {
    return (!(event.getX() < this.downPoint.x - this.slop)) && (!(this.downPoint.x + this.slop < event.getX())) && (!(event.getY() < this.downPoint.y - this.slop)) && (!(this.downPoint.y + this.slop < event.getY()));
  }

  /**
   * The request carries imageList.pageCount, which onDecodeFinished compares so that results for a
   * previous list are dropped. onImageLoaded passes bytes; scrollByDelta passes a path.
   */
  private void requestDecode(int requestedIndex, byte[] bytes, String path, boolean ready)
  {
    Bitmap cached = this.bitmapCache.findBitmap(String.valueOf(requestedIndex));
    if (cached != null)
      return;
    this.lastDecodeTime = System.currentTimeMillis();
    RequestBitmapDecode request = new RequestBitmapDecode(this.imageList.pageCount, requestedIndex, bytes, path, ready, this);
    request.bitmapHelper = new LineMangaBitmapHelper();
    this.decodeController.enqueue(request);
  }

  static void redrawVisiblePages(VerticalLineMangaImagesView view, int firstVisibleIndex, int visibleCount)
  {
    view.drawVisiblePages(firstVisibleIndex, visibleCount);
    view.invalidate();
  }

  static boolean isNearVisibleRange(VerticalLineMangaImagesView view, int index)
  {
    return view.isNearVisible(index);
  }

  static void notifyMenuAreaClick(VerticalLineMangaImagesView view)
  {
    if (view.menuAreaClickListener != null)
      view.menuAreaClickListener.onShowMenuAreaClick();
  }

  static int resetTapCount(VerticalLineMangaImagesView view)
  {
    view.tapCount = 0;
    return 0;
  }

  static int resetTouchState(VerticalLineMangaImagesView view)
  {
    view.touchState = -1;
    return -1;
  }

  static boolean clearFlinging(VerticalLineMangaImagesView view)
  {
    view.flinging2 = false;
    return false;
  }

  // Evicts cached pages outside the visible range plus one page on each side
  private void evictFarPages()
  {
    int i = this.imageList.indexAtY(imageBounds.top);
    int j = this.imageList.indexAtY(imageBounds.bottom);
    // A -1 for the bottom means the viewport runs past every item, so the last item counts as
    // visible.
    int k = 1 + ((j == -1 ? this.itemCount - 1 : j) - i);
    int m = i - 1;
    if (m < 0)
      m = 0;
    int n = i + k;
    if (n > this.itemCount - 1)
      n = this.itemCount - 1;
    for (int index = 0; index < m; index++)
      this.bitmapCache.removeImage(index);
    for (int index = n + 1; index < this.itemCount; index++)
      this.bitmapCache.removeImage(index);
  }

  /**
   * Copies the cached page under the event player's position and draws overlay over it at the
   * given y. The page must be cached. A negative alpha leaves the paint opaque.
   */
  public final Bitmap composeBitmap(Bitmap overlay, int alpha, int y)
  {
    // currentPosition is a strip y coordinate, mapped to the page under it.
    int i = eventPlayer.currentPosition;
    int j = this.imageList.indexAtY(i);
    Bitmap page = this.bitmapCache.findBitmap(String.valueOf(j));
    // The copy has the page's size, so any overlay pixels beyond it are lost; the overlay is
    // placed at x 0.
    Bitmap composed = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas composedCanvas = new Canvas(composed);
    composedCanvas.drawBitmap(page, 0.0F, 0.0F, null);
    Paint overlayPaint = new Paint();
    if (alpha >= 0)
      overlayPaint.setAlpha(alpha);
    composedCanvas.drawBitmap(overlay, 0.0F, y, overlayPaint);
    return composed;
  }

  public int getCurrentYpos()
  {
    return this.currentYpos;
  }

  /**
   * After layout imagesHeight holds the total strip height.
   */
  public int getImagesHeight()
  {
    return this.imagesHeight;
  }

  public int getViewRectHeight()
  {
    return this.imageBounds.height();
  }

  /**
   * Results are dropped if resultCode is nonzero, the bitmap is null, or the request came from a
   * different pageCount. Redrawing is posted to the UI thread.
   */
  @Override
  public final void onDecodeFinished(int resultCode, int requestId, int position, Bitmap decodedBitmap)
  {
    if (resultCode != 0)
      return;
    if (decodedBitmap != null)
    {
      if (requestId != this.imageList.pageCount)
        return;
      // Stored under the same string key that drawPageOrPlaceholder looks up.
      this.bitmapCache.addImage(decodedBitmap, String.valueOf(position), position);
      // The runnable checks visibility again when it runs, because the viewport may have scrolled
      // in the meantime.
      VerticalLineMangaImagesView$DecodedRunnable runnable = new VerticalLineMangaImagesView$DecodedRunnable(this);
      runnable.index = position;
      runnable.bitmap = decodedBitmap;
      post(runnable);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Nothing is laid out until setToonImages has supplied a list.
    if (this.imageList == null)
      return;
    baseScale = 0.0F;
    LineMangaImageList list = this.imageList;
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    if (!list.hasLeadingItem)
    {
      // Append a blank item one screen high after the last page
      int listWidth = list.getPageWidth();
      // The footer is one screen high in strip units: a 1080x1920 view with 720-wide pages gives
      // 1920*720/1080 = 1280.
      list.offset = viewHeight * listWidth / viewWidth;
      Rect footerRect = new Rect(0, list.getPageHeight(), listWidth, list.getPageHeight() + list.offset);
      LineMangaImageItem footerItem = new LineMangaImageItem(null, footerRect);
      list.items.add(footerItem);
      list.updateTotalHeight();
      // The flag keeps later layouts from appending a second footer.
      list.hasLeadingItem = true;
    }
    this.itemCount = this.imageList.getCount();
    this.animating = false;
    int width1 = getWidth();
    int height1 = this.imagesHeight = getHeight();
    int imageWidth;
    if (this.imageList != null)
    {
      imageWidth = this.imageList.getPageWidth();
      this.imagesHeight = this.imageList.getPageHeight();
    }
    else
    {
      imageWidth = width1;
    }
    // The viewport keeps the view's shape in strip units: 1080x1920 gives a ratio of 0.5625, so a
    // 720-wide strip gets a 1280-high viewport, capped at imagesHeight for short strips.
    this.aspectRatio = (float) width1 / height1;
    int boundsHeight = (int)(imageWidth * (1.0F / this.aspectRatio));
    if (this.imagesHeight < boundsHeight)
      boundsHeight = this.imagesHeight;
    if (this.imageBounds == null)
      this.imageBounds = new Rect(0, 0, imageWidth, boundsHeight);
    else
      this.imageBounds.set(0, 0, imageWidth, boundsHeight);
    // viewBounds is copied before any offset, so it stays at the origin.
    if (this.viewBounds == null)
      this.viewBounds = new Rect(this.imageBounds);
    else
      this.viewBounds.set(this.imageBounds);
    // The old bitmap is detached from the view before it is recycled, so the view stops drawing
    // it.
    if (this.bitmap != null)
    {
      setImageBitmap(null);
      this.bitmap.recycle();
      this.bitmap = null;
    }
    // The bitmap is exactly the viewport size, so strip pixels map 1:1 onto it.
    this.bitmap = Bitmap.createBitmap(this.imageBounds.right, this.imageBounds.bottom, Bitmap.Config.RGB_565);
    if (this.canvas != null)
      this.canvas = null;
    this.canvas = new Canvas(this.bitmap);
    setImageBitmap(this.bitmap);

    if (this.edgeState == 1)
    {
      LineMangaImageItem lastItem = this.imageList.getItem(-1 + this.itemCount);
      this.imageBounds.offset(0, lastItem.rect.top);
    }
    else
    {
      this.imageBounds.offset(0, this.currentYpos);
    }
    // On a first layout, readFromLast gives a negative distance, which scrollByDelta turns into a
    // downward move by the last item's top. Otherwise the viewport moves up by the same amount and
    // is pinned at 0. getScaleY cancels the division in scrollByDelta. Nothing moves while
    // hasPendingWork() is true.
    if (this.currentYpos == 0)
    {
      int i = this.imageList.getItem(-1 + this.itemCount).rect.top;
      if (this.readFromLast)
        scrollByDelta(-i * getScaleY());
      else
        scrollByDelta(i * getScaleY());
    }
    // A list with events gets a freshly reset EventPlayer built for it, and animating stays true
    // until the image requests have all answered.
    if (this.imageList.hasEvents())
    {
      this.animating = true;
      EventPlayer.reset();
      this.eventPlayer = EventPlayer.getInstance();
      this.eventPlayer.buildEvents(this.imageList, this);
      releasePlayer();
    }
  }

  /**
   * With canvas null, drawing is skipped until the next onLayout.
   */
  public final void resetMatrix()
  {
    this.decodeController.cancelAll();
    setImageDrawable(null);
    this.canvas = null;
    if (this.bitmap != null)
    {
      this.bitmap.recycle();
      this.bitmap = null;
    }
    if (this.bitmapCache != null)
      this.bitmapCache.clear();
  }

  public void setImageListener(IImageListener listener)
  {
    this.imageListener = listener;
  }

  /**
   * The listener is only stored and is not passed to View; onTouchUp calls it on taps.
   */
  @Override
  public void setOnClickListener(View.OnClickListener listener)
  {
    this.clickListener = listener;
  }

  public void setOnDownLoadListener(VerticalLineMangaImagesView$OnDownLoadListener listener)
  {
    this.downLoadListener = listener;
  }

  /**
   * Cancelling first keeps decodes for the previous list from landing. The requested layout
   * rebuilds the bounds and bitmap.
   */
  public void setToonImages(LineMangaImageList images)
  {
    this.decodeController.cancelAll();
    this.imageList = images;
    this.currentYpos = 0;
    this.bitmapCache.clear();
    requestLayout();
  }

  @Override
  public final void onImageLoaded(final Request request)
  {
    // Successes count toward loadedCount just as errors do, so events still get scheduled once
    // every request has answered.
    this.loadedCount = (1 + this.loadedCount);
    if (this.loadedCount == this.pendingRequests)
    {
      this.animating = false;
      if (this.eventPlayer != null)
        this.eventPlayer.scheduleEvents(this);
    }
    int k;
    int m;
    byte[] data;
    // The request's height field serves as the page index and its width field as the pageCount it
    // belongs to; other request types give 0 for both and null data.
    if ((request instanceof ImageRequest))
    {
      k = ((ImageRequest)request).height;
      m = ((ImageRequest)request).width;
      data = ((ImageRequest)request).data;
    }
    else if ((request instanceof ImageEventRequest))
    {
      k = ((ImageEventRequest)request).height;
      m = ((ImageEventRequest)request).width;
      data = ((ImageEventRequest)request).data;
    }
    else
    {
      m = 0;
      k = 0;
      data = null;
    }
    // Responses for another pageCount are neither decoded nor forwarded. Bytes are decoded only
    // for pages within one page of the viewport; scrollByDelta later decodes the others from their
    // path when they come near.
    if (this.imageList.pageCount == m)
    {
      if (this.imageBounds != null)
      {
        int n = this.imageBounds.top;
        int i1 = this.imageBounds.bottom;
        if (isNearVisible(k))
          requestDecode(k, data, null, this.imageList.ready);
      }
      if (this.imageListener != null)
        this.imageListener.onImageLoaded(request);
    }
  }

  /**
   * An error counts toward the same completion check as a success.
   */
  @Override
  public final void onImageError(Request request)
  {
    if (this.imageListener != null)
      this.imageListener.onImageError(request);
    this.loadedCount = (1 + this.loadedCount);
    if (this.loadedCount == this.pendingRequests)
    {
      this.animating = false;
      if (this.eventPlayer != null)
        this.eventPlayer.scheduleEvents(this);
    }
  }

  /**
   * distance is in screen pixels, positive when the finger moves down, and is divided by getScaleY
   * into strip units; the viewport moves opposite to it. Returns -1 without moving while
   * hasPendingWork() is true; otherwise it returns the resulting edgeState, or 0 when there is no
   * list.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  final int scrollByDelta(float distance)
  {
    int i = 0;
    if (hasPendingWork())
    {
      i = -1;
    }
    else
    {
      this.edgeState = 0;
      float delta = 1.0F / getScaleY() * (distance * 1.0F);

      // While scrolling down, a nonzero playbackState caps the viewport top: top 1000,
      // playbackState 1200 and delta -500 give delta -200, which lands exactly on 1200, and events
      // are scheduled.
      if ((delta < 0.0F) && (imageBounds.top - delta > this.playbackState) && (this.playbackState != 0))
      {
        delta = imageBounds.top - this.playbackState;
        if (this.eventPlayer != null)
          this.eventPlayer.scheduleEvents(this);
      }
      imageBounds.offset(0, (int)-delta);

      // Reaching page imageCount while scrolling down stops a playing animation and resets
      // imageCount.
      if ((delta < 0.0F) && (this.imageList.indexAtY(imageBounds.top) == this.imageCount))
      {
        if ((this.animationPlayer != null) && (this.animationPlayer.isPlaying()))
          this.animationPlayer.stop();
        this.imageCount = 0;
      }

      // Clamp to the strip: a top of -50 is shifted to 0, and a bottom of 5100 with imagesHeight
      // 5000 is shifted up by 100. A top of exactly 0 also counts as the top edge.
      if (imageBounds.top <= 0)
      {
        int top = 0 - imageBounds.top;
        imageBounds.offset(0, top);
        this.edgeState = -1;
      }
      else if (this.imagesHeight <= imageBounds.bottom)
      {
        int overflow = imageBounds.bottom - this.imagesHeight;
        imageBounds.offset(0, -overflow);
        this.edgeState = 1;
      }

      if (this.imageList != null)
      {
        int first = this.imageList.indexAtY(imageBounds.top);
        int j = this.imageList.indexAtY(imageBounds.bottom);
        int k = 1 + ((j == -1 ? this.itemCount - 1 : j) - first);
        drawVisiblePages(first, k);
        invalidate();
        // Leaves room for the visible pages plus the one-page margin on each side.
        this.bitmapCache.maxSize = (2 + k);
        this.currentYpos = imageBounds.top;
        if (this.scrollListener != null)
        {
          // At an edge the listener receives 0 instead of delta.
          this.scrollListener.onScroll(first, k, imageBounds.top, imageBounds.bottom, this.imagesHeight, getZoomScale(), (this.edgeState == 1) || (this.edgeState == -1) ? 0.0F : delta);
        }
        int m = imageBounds.top;
        int n = imageBounds.bottom;
        int start = first - 1;
        if (start < 0)
          start = 0;
        int end = first + k;
        if (end > this.itemCount - 1)
          end = this.itemCount - 1;
        evictFarPages();
        // Request decoding of uncached pages around the visible range
        for (int index = start; index <= end; index++)
        {
          if (this.bitmapCache.findBitmap(String.valueOf(index)) == null)
          {
            boolean ready = this.imageList.ready;
            // A page enqueued most recently is not cached while it decodes; lastLoadedIndex keeps
            // it from being requested again.
            if ((index != this.lastLoadedIndex) && (index >= 0))
            {
              LineMangaImageItem item = this.imageList.getItem(index);
              if (item != null)
              {
                this.lastLoadedIndex = index;
                String str = item.file;
                // Without a stored file, the path comes from LineMangaImage and is saved on the
                // item so later scrolls reuse it.
                if (str == null)
                {
                  LineMangaImage.getInstance();
                  str = LineMangaImage.getImagePath(this.imageList.title, this.imageList.pageCount, index);
                }
                if (str != null)
                {
                  requestDecode(index, null, str, ready);
                  item.file = str;
                }
              }
            }
          }
        }
        if ((imageBounds.bottom == this.imageList.getPageHeight()) && (this.atTop))
          this.bottomEdgeCount = (1 + this.bottomEdgeCount);
        if ((imageBounds.top == 0) && (this.atBottom))
          this.topEdgeCount = (1 + this.topEdgeCount);
        i = this.edgeState;
      }
    }
    return i;
  }

  /**
   * Velocity is the whole gesture's y travel divided by its duration in pixels per millisecond,
   * with a duration of 0 taken as 1; its sign follows the last move step. For example, 300 px in
   * 200 ms gives 1.5, above the 0.7 fling threshold.
   */
  @Override
  public final void onTouchUp(final MotionEvent event)
  {
    if (this.handled)
      return;

    float downUpDiffPrecise = event.getY();

    long eventDiffTime = event.getEventTime() - event.getDownTime();
    int i = (int)(downUpDiffPrecise - this.downPoint.y);
    if (eventDiffTime == 0L)
      eventDiffTime = 1L;
    float velocity = (float) i / eventDiffTime;
    if (scrollDirection != 0)
      velocity = Math.abs(velocity) * scrollDirection;
    // A tap during a fling only stops it; the touch down already moved touchState off 4. Otherwise
    // the first tap schedules the delayed menu check, and a second tap within 300 ms zooms, so the
    // check then sees tapCount 2 and skips the menu.
    if (isTap(event))
    {
      if ((this.flinging2) || (this.flinging))
      {
        this.flinging2 = false;
        this.flinging = false;
      }
      else
      {
        this.tapCount = (1 + this.tapCount);
        VerticalLineMangaImagesView$2 tapRunnable = new VerticalLineMangaImagesView$2(this);
        if (this.tapCount == 1)
        {
          postDelayed(tapRunnable, 300L);
        }
        else if (this.tapCount == 2)
        {
          animateZoom(event.getX(), event.getY());
        }
      }
    }
    if (0.7F < Math.abs(velocity))
    {
      if (this.flingRunnable == null)
        this.flingRunnable = new VerticalLineMangaImagesView$FlingRunnable(this);
      VerticalLineMangaImagesView$FlingRunnable flingRunnable = this.flingRunnable;
      // The same runnable object is reused for every fling.
      flingRunnable.owner.touchState = 4;
      flingRunnable.velocity = velocity;
      flingRunnable.lastFrameTime = System.currentTimeMillis();
      flingRunnable.owner.flinging2 = true;
      flingRunnable.owner.post(flingRunnable);
    }

    // Fires on every tap, independent of tap counting.
    if ((this.clickListener != null) && (isTap(event)))
    {
      this.clickListener.onClick(this);
    }
    // Total drag from the down point, positive when the finger moved up.
    handleOverscroll(this.downPoint.y - downUpDiffPrecise);
  }

  /**
   * Scrolls by the y change since the previous event, while the edge-pull check uses the total
   * drag since touch down.
   */
  @Override
  public final void onTouchMove(MotionEvent event)
  {
    if (handled)
      return;
    float x = event.getX();
    float motionYdiff = event.getY();

    touchState = 3;
    float lastYdiff = motionYdiff - lastTouch.y;
    if (lastYdiff > 0.0F)
      scrollDirection = 1;
    else if (lastYdiff < 0.0F)
      scrollDirection = -1;
    scrollByDelta(lastYdiff);
    handleOverscroll(downPoint.y - motionYdiff);
    lastTouch.set(x, motionYdiff);
  }

  /**
   * Starts a gesture: touchState 0 ends any running fling at its next frame, and the per-gesture
   * counters and handled are cleared.
   */
  @Override
  public final void onTouchDown(MotionEvent touchEvent)
  {
    float xDownEvent = touchEvent.getX();
    float yDownEvent = touchEvent.getY();
    touchState = 0;
    downPoint.set(xDownEvent, yDownEvent);
    lastTouch.set(xDownEvent, yDownEvent);
    bottomEdgeCount = 0;
    topEdgeCount = 0;
    handled = false;
    scrollDirection = 0;
  }

}
