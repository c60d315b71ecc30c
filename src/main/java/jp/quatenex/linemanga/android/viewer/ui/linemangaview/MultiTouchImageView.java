/*
 * Displays one page image through a transform matrix and supports three gestures: one-finger
 * panning with a decaying fling, two-finger pinch zoom, and a stepped animated zoom. It also
 * queues downloads for page images and for their animation and sound-effect events. onTouch
 * rebuilds imageMatrix from savedMatrix on each move. For every action except cancel it then calls
 * fitMatrixToView, which clamps translation, rejects scales above twice baseScale and centres
 * small images. Fling and zoom steps are Runnables that re-post themselves every 20 ms on handler.
 * Subclasses react through the onTouchDown, onTouchMove and onTouchUp hooks.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import jp.quatenex.linemanga.android.viewer.data.DataController;
import jp.quatenex.linemanga.android.viewer.data.IImageListener;
import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.net.ImageEventRequest;
import jp.quatenex.linemanga.android.viewer.net.ImageRequest;
import jp.quatenex.linemanga.android.viewer.ui.data.BitmapCache;
import jp.quatenex.linemanga.android.viewer.ui.event.EventPlayer;

/**
 * 画像単体のズーム・フリックなどを処理するImageView
 *
 */
public abstract class MultiTouchImageView extends ImageView implements View.OnTouchListener,
		IImageListener {

	/* 汎用フィールド */
	public LineMangaImageList imageList;
	/**
	 * Created in the constructor with bitmap filtering enabled.
	 */
	public final Paint paint;

	/* ズーム用フィールド */
	Matrix imageMatrix = new Matrix();
	/**
	 * Snapshot of imageMatrix taken at touch down, pinch start and zoom start. Each move rebuilds
	 * from it, so the total offset from downPoint is applied once instead of being added up frame
	 * by frame.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * Last matrix accepted by fitMatrixToView or resetMatrix. When a scale goes past twice
	 * baseScale, fitMatrixToView restores scale and translation from here.
	 */
	private Matrix baseMatrix = new Matrix();
	/**
	 * 0 means no gesture, 1 means a one-finger drag, 2 means a pinch.
	 */
	private int touchMode = 0;
	private PointF downPoint = new PointF();
	/**
	 * Midpoint of the first two pointers when the pinch starts. It is the pivot for pinch scaling
	 * and the point tested against the end guide.
	 */
	private PointF pinchCenter = new PointF();
	/**
	 * Per-frame translation used by the fling runnable; a drag sets it to the distance moved since
	 * the previous move event.
	 */
	PointF flingVelocity = new PointF();
	/**
	 * Per-step scale factor in animateZoom. It starts at 1 and is multiplied by 1.01 when zooming
	 * in or 0.99 when zooming out.
	 */
	PointF scaleVector = new PointF();
	PointF lastPoint = new PointF();
	/**
	 * Pointer distance when the pinch starts; the pinch scale is the current distance divided by
	 * this.
	 */
	private float pinchSpacing = 1f;
	/**
	 * Each fling step multiplies the velocity by this. For example 50 px becomes 40, then 32, and
	 * drops below 1 px, where it is zeroed, after 18 steps.
	 */
	float flingFriction = 0.8f;
	/**
	 * Makes onLayout fit the matrix only once; setImageDrawable and setImageResource clear it so
	 * the next layout fits again.
	 */
	private boolean laidOut = false;
	Handler handler = new Handler();
	private Runnable flingRunnable;
	private Runnable zoomRunnable;
	/**
	 * MSCALE_X captured at the first ACTION_DOWN or isAtInitialScale call. 0 means it is not
	 * captured yet, and getZoomScale then reports 1.
	 */
	protected float baseScale = 0f;
	/**
	 * Set by fitMatrixToView when a scale went past twice baseScale; it ends the zoom-in
	 * animation.
	 */
	boolean scaleOutOfBounds;

	/* リクエスト用フィールド */
	protected int pendingRequests;

	/* フラグ関連フィールド */
	public boolean animating;
	/**
	 * True while animateZoom runs; onTouch swallows every event until the zoom runnable clears it.
	 */
	boolean busy;
	protected boolean flinging;
	/**
	 * Set by updateEdgeFlags with a 3 px tolerance after each touch, fling step or zoom step.
	 */
	protected boolean atBottom;
	protected boolean atTop;
	protected boolean atLeft;
	protected boolean atRight;
	/**
	 * While true, onTouch consumes all events without moving the image.
	 */
	protected boolean locked;

	/* 表示ページ関連フィールド */
	boolean readFromLast;
	protected IOnImageScrollListener scrollListener;
	protected int imagesHeight;

	// 表示・非表示を処理するリスナー
	protected OnShowMenuAreaClickListener menuAreaClickListener;

	protected Bitmap bitmap;
	public Canvas canvas;
	protected Bitmap placeholderBitmap;
	protected int loadedCount;
	public int imageCount;

	/* イベント処理フィールド */
	public EventPlayer eventPlayer;
	public boolean soundPending;
	public boolean imagePending;
	public boolean animationPending;
	public boolean scrollPending;

	public Rect viewBounds;
	/**
	 * Read by notifyScroll, isAtLastPage and getEndGuideMarginTop, so it must be non-null before
	 * those run.
	 */
	public Rect imageBounds;

	public final BitmapCache bitmapCache = new BitmapCache();
	/**
	 * Written by releasePlayer with the event position reported by eventPlayer.
	 */
	public int playbackState = 0;
	/** Page offset at which the background music started playing (written by BgmRunnable). */
	public int bgmStartPosition;
	public MediaPlayer soundEffectPlayer = new MediaPlayer();
	public MediaPlayer animationPlayer = new MediaPlayer();

	/*
	 * =================================================================
	 * Constructor
	 * =================================================================
	 */
	public MultiTouchImageView(Context context) {
		this(context, null);
	}

	public MultiTouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiTouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The view is its own touch listener, so every gesture goes through onTouch.
		setOnTouchListener(this);
		// MATRIX scale type makes setImageMatrix decide how the drawable is drawn.
		setScaleType(ScaleType.MATRIX);
	}

	/*
	 * =================================================================
	 * 各種メソッド
	 * =================================================================
	 */
	public final void saveBitmap(Bitmap bitmap, int index) {
		// 保存処理
		String path = LineMangaImage.getInstance().buildImagePath(imageList.title,
				imageList.pageCount, index);
		// Writes the bitmap as a JPEG at quality 100 to the path built from title, pageCount and
		// index. Failures are printed and swallowed, and the stream is closed in finally.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void loadImages(final boolean staticLoad) {
		// Both counters restart, so pendingRequests reflects only this pass.
		pendingRequests = 0;
		loadedCount = 0;

		// A list that is ready and not reversed sends nothing; loadImage and loadEvents repeat
		// this check.
		if (imageList.ready && !imageList.reversed) {
			return;
		}

		// staticLoad walks the items from first to last; otherwise they go from last to first.
		// Either way each item's image and its events are requested.
		if (staticLoad) {
			for (int i = 0; i < imageList.getCount(); i++) {
				loadImage(i, true);
				loadEvents(i);
			}
		} else {
			for (int i = imageList.getCount() - 1; i >= 0; i--) {
				loadImage(i, true);
				loadEvents(i);
			}
		}
	}

	/**
	 * 画像が未保存の場合はダウンロードリクエストを送信する
	 *
	 * @param index
	 *            画像のインデックス
	 * @param doStrictDecode
	 *            trueの場合は送信したリクエストを数える
	 * @return リクエストを送信した場合はtrue
	 */
	public final boolean loadImage(final int index, final boolean doStrictDecode) {
		boolean result = false;

		if (imageList.ready && !imageList.reversed) {
			return result;
		}

		LineMangaImageItem item = imageList.getItem(index);
		// Items without a URL cannot be fetched and are skipped.
		if (item == null || item.url == null) {
			return result;
		}

		// 既に保存されているファイルがあればダウンロードを行わない
		if (LineMangaImage.getInstance().getImagePath(imageList.title, imageList.pageCount, index) != null) {
			return result;
		}

		try {
			ImageRequest request = new ImageRequest(imageList.title, imageList.pageCount, index,
					new URL(item.url), LineMangaImage.getInstance(), this);
			DataController.getInstance().sendRequest(request, 2);
			result = true;
			// loadImages always passes true, so its image requests are always counted.
			if (doStrictDecode) {
				pendingRequests++;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Requests each event file of one item that is not stored yet. Types other than animation and
	 * soundEffect leave eventPath null, so they are requested every time. The event index j is
	 * passed so each event gets its own stored file.
	 */
	private void loadEvents(int index) {
		if (imageList.ready && !imageList.reversed) {
			return;
		}

		LineMangaImageItem item = imageList.getItem(index);
		if (item == null) {
			return;
		}
		List<LineMangaImageEventItem> events = item.events;
		if (events == null || events.size() == 0) {
			return;
		}
		// イベントをリクエスト
		for (int j = 0; j < events.size(); j++) {
			LineMangaImageEventItem event = events.get(j);
			if (event == null || event.url == null) {
				continue;
			}
			String eventPath = null;
			if ("animation".equals(event.type)) {
				eventPath = LineMangaImage.getInstance().getAnimationPath(imageList.title,
						imageList.pageCount, index, j);
			} else if ("soundEffect".equals(event.type)) {
				eventPath = LineMangaImage.getInstance().getSoundEffectPath(imageList.title,
						imageList.pageCount, index, j);
			}
			// ファイルが無い場合は画像イベントリクエストを作成
			if (eventPath == null) {
				try {
					ImageEventRequest request = new ImageEventRequest(imageList.title,
							imageList.pageCount, index, new URL(event.url), event.type, j,
							LineMangaImage.getInstance(), this);
					DataController.getInstance().sendRequest(request, 2);
					// Event requests are counted unconditionally, unlike image requests.
					pendingRequests++;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Default hooks do nothing. onTouchMove runs only during a one-finger drag, and for horizontal
	 * views only at initial scale.
	 */
	public void onTouchDown(MotionEvent event) {
	}

	public void onTouchMove(MotionEvent event) {
	}

	public void onTouchUp(MotionEvent event) {
	}

	/**
	 * 既に表示されている境界にマトリックスを合わせる
	 */
	private void fitMatrixToView(Matrix matrix, ImageView imageView) {
		// The values are read from imageMatrix, not from the matrix argument; the result is
		// written into the argument and also into baseMatrix.
		float[] values = getMatrixValues();
		float[] imageMatrixValues = new float[9];
		baseMatrix.getValues(imageMatrixValues);

		final int viewWidth = imageView.getWidth();
		final int viewHeight = imageView.getHeight();
		Drawable drawable = imageView.getDrawable();
		if (drawable == null) {
			return;
		}
		final int drawableWidth = drawable.getIntrinsicWidth();
		final int drawableHeight = drawable.getIntrinsicHeight();
		int imageWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
		int imageHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);

		// Translation stays between view size minus image size and 0. For example a 1500 px wide
		// image in a 1000 px view keeps MTRANS_X in [-500, 0].
		if (values[Matrix.MTRANS_X] < (viewWidth - imageWidth)) {
			values[Matrix.MTRANS_X] = (viewWidth - imageWidth);
		}
		if (values[Matrix.MTRANS_Y] < (viewHeight - imageHeight)) {
			values[Matrix.MTRANS_Y] = (viewHeight - imageHeight);
		}
		if (values[Matrix.MTRANS_X] > 0) {
			values[Matrix.MTRANS_X] = 0;
		}
		if (values[Matrix.MTRANS_Y] > 0) {
			values[Matrix.MTRANS_Y] = 0;
		}
		// For example, with baseScale 0.5 a scale of 1.01 is rejected. The whole step is undone
		// from baseMatrix, which also overrides the translation clamped above.
		if (values[Matrix.MSCALE_X] > (baseScale * 2)
				|| values[Matrix.MSCALE_Y] > (baseScale * 2)) {
			scaleOutOfBounds = true;
			values[Matrix.MSCALE_X] = imageMatrixValues[Matrix.MSCALE_X];
			values[Matrix.MSCALE_Y] = imageMatrixValues[Matrix.MSCALE_Y];
			values[Matrix.MTRANS_X] = imageMatrixValues[Matrix.MTRANS_X];
			values[Matrix.MTRANS_Y] = imageMatrixValues[Matrix.MTRANS_Y];
		} else {
			scaleOutOfBounds = false;
		}

		// An image smaller than the view on both axes is refitted. Wide or square drawables fit
		// the width, tall ones fit the height, and the scale then shrinks if the other axis
		// overflows. For example 800x1200 in a 1080x1920 view gets scale 1.6, width 1280 > 1080,
		// so the scale becomes 1.35, giving 1080x1620.
		if (imageWidth < viewWidth && imageHeight < viewHeight) {
			boolean fitHeight = false;
			if (drawableWidth < drawableHeight) {
				fitHeight = true;
			}
			if (!fitHeight) {
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewWidth
						/ drawableWidth;
			}
			if (fitHeight) {
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewHeight
						/ drawableHeight;
			}
			imageWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
			imageHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);

			if (imageWidth > viewWidth) {
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewWidth
						/ drawableWidth;
			}
			if (imageHeight > viewHeight) {
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewHeight
						/ drawableHeight;
			}
		}

		// Centres each axis where the image is still smaller than the view; in the example above
		// MTRANS_Y becomes (1920 - 1620) / 2 = 150.
		imageWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
		imageHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);
		if (imageWidth < viewWidth) {
			values[Matrix.MTRANS_X] = (float) viewWidth / 2 - (float) imageWidth / 2;
		}
		if (imageHeight < viewHeight) {
			values[Matrix.MTRANS_Y] = (float) viewHeight / 2 - (float) imageHeight / 2;
		}
		matrix.setValues(values);
		baseMatrix.set(matrix);
	}

	final float[] getMatrixValues() {
		// Returns a fresh array, so callers can change it without touching imageMatrix.
		float[] values = new float[9];
		imageMatrix.getValues(values);
		return values;
	}

	@SuppressLint("FloatMath")
	private static float pointerDistance(MotionEvent event) {
		// Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * マトリックスを画面サイズにフィットさせる
	 */
	private void resetMatrix() {
		// The first pass updates scaleOutOfBounds and baseMatrix. The fit below is then recomputed
		// from zero translation whatever the current zoom, so it also shrinks an image larger than
		// the view.
		fitMatrixToView(imageMatrix, this);
		setImageMatrix(imageMatrix);

		float[] values = getMatrixValues();

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		Drawable drawable = getDrawable();
		// Without a drawable only the first pass is applied.
		if (drawable == null) {
			return;
		}
		final int drawableWidth = drawable.getIntrinsicWidth();
		final int drawableHeight = drawable.getIntrinsicHeight();

		values[Matrix.MTRANS_X] = 0;
		values[Matrix.MTRANS_Y] = 0;

		boolean fitHeight = false;
		if (drawableWidth < drawableHeight) {
			fitHeight = true;
		}
		if (!fitHeight) {
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewWidth / drawableWidth;
		}
		if (fitHeight) {
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewHeight / drawableHeight;
		}
		int imageWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
		int imageHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);
		if (imageWidth > viewWidth) {
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewWidth / drawableWidth;
		}
		if (imageHeight > viewHeight) {
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (float) viewHeight / drawableHeight;
		}
		imageWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
		imageHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);
		if (imageWidth < viewWidth) {
			values[Matrix.MTRANS_X] = (float) viewWidth / 2 - (float) imageWidth / 2;
		}
		if (imageHeight < viewHeight) {
			values[Matrix.MTRANS_Y] = (float) viewHeight / 2 - (float) imageHeight / 2;
		}
		imageMatrix.setValues(values);
		setImageMatrix(imageMatrix);
		baseMatrix.set(imageMatrix);
	}

	private void updateEdgeFlags() {
		// The content extent is taken as the view size times the zoom, not the drawable size. For
		// example height 1000, zoom 2 and MTRANS_Y -998 give minTopY 2, so atTop is set.
		final float[] values = getMatrixValues();
		final float matrixMaxY = values[Matrix.MTRANS_Y];
		final float matrixMaxX = values[Matrix.MTRANS_X];
		final int minTopY = (int) ((getHeight() * getZoomScale() - getHeight()) + matrixMaxY);
		final int minLeftX = (int) ((getWidth() * getZoomScale() - getWidth()) + matrixMaxX);
		atBottom = matrixMaxY <= 3;
		atTop = minTopY <= 3;
		atLeft = matrixMaxX <= 3;
		atRight = minLeftX <= 3;
	}

	protected final void notifyScroll() {
		// Reports only for vertical views with a listener. Item indices come from imageBounds, and
		// a bottom of -1 means the last item. For example top 3 with 10 items gives bottom 9 and 7
		// visible items. canvasHeight is always passed as 0.
		if (scrollListener == null) {
			return;
		}
		if (!(this instanceof VerticalLineMangaImagesView)) {
			return;
		}

		final int top = imageList.indexAtY(imageBounds.top);
		final int lastVisible = imageList.indexAtY(imageBounds.bottom);
		final int bottom = (lastVisible != -1) ? lastVisible : imageList.getCount() - 1;
		final int visibleItemCount = bottom - top + 1;
		scrollListener.onScroll(top, visibleItemCount, imageBounds.top,
				imageBounds.bottom, imagesHeight, getZoomScale(), 0);
	}

	public final boolean isAtInitialScale() {
		// Captures baseScale on first use. The test uses exact float equality, so any change of
		// scale counts as zoomed.
		if (baseScale == 0f) {
			baseScale = getMatrixValues()[Matrix.MSCALE_X];
		}
		float[] values = getMatrixValues();
		if (values[Matrix.MSCALE_X] == baseScale && values[Matrix.MSCALE_Y] == baseScale) {
			return true;
		} else {
			return false;
		}
	}

	final void updateVisibleRange() {
		// Does nothing unless the list has a leading item.
		if (!imageList.hasLeadingItem) {
			return;
		}
		if (this instanceof VerticalLineMangaImagesView) {
			Rect r = imageList.getItem(imageList.getCount() - 1).rect;
			final int left = r.left;
			final int top = r.top;
			final int right = r.right;
			// Stretches the last item's rect to the list offset at the current zoom. imagesHeight
			// then receives the page height, which getEndGuideMarginTop reads as the page bottom.
			int bottom = (int) (imageList.offset / getZoomScale() + top);
			r.set(left, top, right, bottom);
			imageList.updateTotalHeight();
			imagesHeight = imageList.getPageHeight();
		}
	}

	public final void animateZoom(final float z, final float y) {
		// Does nothing when the list has events, a zoom is running, y is past the end guide, or
		// the last page is shown. Otherwise busy is set until the runnable stops, which blocks
		// touch input.
		if (imageList.hasEvents() || busy || isBeyondEndGuide(y) || isAtLastPage()) {
			return;
		}

		busy = true;
		savedMatrix.set(imageMatrix);
		if (isAtInitialScale()) {
			// Zoom-in around (z, y). The step factor grows by 1 percent per frame (1.0, 1.01,
			// 1.0201, ...), so the zoom speeds up. It stops once fitMatrixToView has rejected a
			// step for passing twice baseScale.
			zoomRunnable = new Runnable() {

				@Override
				public void run() {
					if (scaleOutOfBounds) {
						handler.removeCallbacks(this);
						busy = false;
						return;
					}
					imageMatrix.postScale(scaleVector.x, scaleVector.y, z, y);
					scaleVector.set(scaleVector.x * 1.01f, scaleVector.y * 1.01f);
					fitMatrixToView(imageMatrix, MultiTouchImageView.this);
					setImageMatrix(imageMatrix);
					updateVisibleRange();
					notifyScroll();
					updateEdgeFlags();
					handler.postDelayed(this, 20);
				}
			};
			imageMatrix.set(savedMatrix);
			scaleVector.set(1, 1);
			handler.postDelayed(zoomRunnable, 20);
		} else {
			// Zoom-out around (z, y). The step factor shrinks by 1 percent per frame and the zoom
			// stops once either scale is at or below baseScale.
			zoomRunnable = new Runnable() {

				@Override
				public void run() {
					final float[] values = getMatrixValues();
					if (values[Matrix.MSCALE_X] <= baseScale
							|| values[Matrix.MSCALE_Y] <= baseScale) {
						handler.removeCallbacks(this);
						busy = false;
						return;
					}
					imageMatrix.postScale(scaleVector.x, scaleVector.y, z, y);
					scaleVector.set(scaleVector.x * 0.99f, scaleVector.y * 0.99f);
					fitMatrixToView(imageMatrix, MultiTouchImageView.this);
					setImageMatrix(imageMatrix);
					updateVisibleRange();
					notifyScroll();
					updateEdgeFlags();
					handler.postDelayed(this, 20);
				}
			};
			imageMatrix.set(savedMatrix);
			scaleVector.set(1, 1);
			handler.postDelayed(zoomRunnable, 20);
		}
	}

	/**
	 * 最終ページを表示しているかどうかを返す
	 */
	public final boolean isAtLastPage() {
		boolean result = false;
		// Horizontal views test whether item 0 is at the left edge; vertical views test whether
		// the last item is at the top.
		if (this instanceof HorizontalLineMangaImagesView) {
			result = imageList.indexAtX(imageBounds.left) == 0;
		} else if (this instanceof VerticalLineMangaImagesView) {
			result = imageList.indexAtY(imageBounds.top) == imageList.getCount() - 1;
		}
		return result;
	}

	/**
	 * 指定のY座標がエンドガイドの位置以降かどうかを返す
	 *
	 * @param y
	 *            Y座標
	 */
	public final boolean isBeyondEndGuide(float y) {
		// Always false for horizontal views. Otherwise y is compared with one pixel above the end
		// guide.
		return !(this instanceof HorizontalLineMangaImagesView)
				&& y >= getEndGuideMarginTop() - 1;
	}

	protected int getEndGuideMarginTop() {
		final float matrixMaxHeight = getMatrixValues()[Matrix.MTRANS_Y];
		final float bottomY = getHeight() * getZoomScale() - getHeight();
		// The off-screen part of the zoomed view is added to the Y translation. The distance from
		// the visible bottom to the page bottom is then converted to screen pixels. For example
		// zoom 1, height 1000, translation 0, imagesHeight 5000 and bounds 2000 to 3000 give 2000
		// * 1000 / 1000 = 2000.
		final int endGuideMarginTop = (int) (matrixMaxHeight + bottomY);

		int pageBottom = imagesHeight;
		int actualTop = imageBounds.top;
		int actualBottom = imageBounds.bottom;
		float visibleDiff = pageBottom - actualBottom;
		float visibleHeight = actualBottom - actualTop;
		float actualDiff = visibleDiff * getZoomScale() * getHeight() / visibleHeight;
		int actualMarginTop = (int) (actualDiff + endGuideMarginTop);

		return actualMarginTop;
	}

	public int getPlayingPosition() {
		// Requires eventPlayer to be set.
		return eventPlayer.currentPosition;
	}

	public final void releasePlayer() { // 再生中のイベントを破棄
		// Drops the event entry at the current position and keeps the player's event position in
		// playbackState; without a player nothing changes.
		if (eventPlayer != null) {
			eventPlayer.eventsByPosition.remove(Integer.valueOf(eventPlayer.currentPosition));
			playbackState = eventPlayer.getEventPosition(this instanceof HorizontalLineMangaImagesView);
		}
	}

	public final boolean hasPendingWork() {
		return imagePending || soundPending || animationPending || scrollPending || animating;
	}

	/*
	 * =================================================================
	 * getter/setter
	 * =================================================================
	 */
	/**
	 * 現在の垂直方向の拡大率を取得します。
	 *
	 * @return 現在の拡大率
	 */
	@Override
	public float getScaleY() {
		// Returns the matrix's vertical scale instead of the View property.
		return getMatrixValues()[Matrix.MSCALE_Y];
	}

	/**
	 * 現在の画像の拡大率つまりMatrixの値を取得
	 *
	 * @return 現在の画像のMatrixの値をbaseScaleで割った値
	 */
	public float getZoomScale() {
		final float[] values = getMatrixValues();
		// Relative zoom; for example MSCALE_X 1.0 with baseScale 0.5 gives 2.
		return (baseScale == 0f) ? 1f : (values[Matrix.MSCALE_X] / baseScale);
	}

	public void setIsReadFromLast(boolean readFromLast) {
		this.readFromLast = readFromLast;
	}

	public void setOnShowMenuAreaClickListener(OnShowMenuAreaClickListener listener) {
		menuAreaClickListener = listener;
	}

	public void setOnImageScrollListener(IOnImageScrollListener listener) {
		scrollListener = listener;
	}

	/*
	 * =================================================================
	 * オーバーライド
	 * =================================================================
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout after a new drawable fits the matrix, so later layouts keep the
		// user's zoom.
		if (!laidOut) {
			resetMatrix();
			laidOut = true;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (busy || locked) {
			return true;
		}
		final ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops a running fling.
			if (flingRunnable != null) {
				handler.removeCallbacks(flingRunnable);
			}
			if (baseScale == 0) {
				baseScale = getMatrixValues()[Matrix.MSCALE_X];
			}
			flingVelocity.set(0, 0);

			onTouchDown(event);
			savedMatrix.set(imageMatrix);
			downPoint.set(event.getX(), event.getY());
			lastPoint.set(event.getX(), event.getY());
			touchMode = 1;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			pinchSpacing = pointerDistance(event);
			// A pinch starts only when the fingers are more than 10 px apart.
			if (pinchSpacing > 10.0f) {
				savedMatrix.set(imageMatrix);
				pinchCenter.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				touchMode = 2;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger ends the pinch. The remaining finger does not pan until a new
			// ACTION_DOWN.
			touchMode = 0;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				PointF point = new PointF(event.getX(), event.getY());
				if (!(this instanceof HorizontalLineMangaImagesView)) {
					onTouchMove(event);
				} else {
					if (isAtInitialScale()) {
						onTouchMove(event);
					}
				}
				// The image moves only when zoomed and past a 10 px dead zone from downPoint; for
				// example a 6 px move leaves it in place.
				imageMatrix.set(savedMatrix);
				if (!isAtInitialScale()) {
					float x = event.getX() - downPoint.x;
					float y = event.getY() - downPoint.y;
					if (Math.abs(x) >= 10 || Math.abs(y) >= 10) {
						imageMatrix.postTranslate(x, y);
						flingVelocity = new PointF(point.x - lastPoint.x, point.y
								- lastPoint.y);
					}
				}
				lastPoint.set(point.x, point.y);
			} else if (touchMode == 2) {
				// Pinching is disabled when the list has events, on the last page, or when the
				// pinch centre is past the end guide.
				if (!imageList.hasEvents() && !isAtLastPage()
						&& !isBeyondEndGuide(pinchCenter.y)) {
					float newSpacing = pointerDistance(event);
					if (newSpacing > 10.0f) {
						imageMatrix.set(savedMatrix);
						// For example a start spacing of 200 and a current spacing of 300 scale
						// the saved matrix by 1.5.
						float scale = (newSpacing / pinchSpacing);
						imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// A fling runs only when zoomed and only if the last move left a non-zero velocity.
			if (!isAtInitialScale()) {
				touchMode = 0;
				flingRunnable = new Runnable() {

					@Override
					public void run() {
						flinging = true;
						if (flingVelocity.x == 0 && flingVelocity.y == 0) {
							handler.removeCallbacks(this);
							flinging = false;
							return;
						}
						final float[] values = getMatrixValues();
						final float imageWidth = values[Matrix.MSCALE_X] * getWidth()
								/ baseScale;
						final float imageHeight = values[Matrix.MSCALE_Y] * getHeight()
								/ baseScale;
						final float matrixMaxY = values[Matrix.MTRANS_Y];
						final float matrixMaxX = values[Matrix.MTRANS_X];

						// Velocity is clamped so the translation stays between view size minus
						// zoomed size and 0, which stops the fling at the image edge.
						if (flingVelocity.x + matrixMaxX > 0) {
							flingVelocity.x = -matrixMaxX;
						}
						if (flingVelocity.x + matrixMaxX + imageWidth < getWidth()) {
							flingVelocity.x = getWidth() - matrixMaxX - imageWidth;
						}
						if (flingVelocity.y + matrixMaxY > 0) {
							flingVelocity.y = -matrixMaxY;
						}
						if (flingVelocity.y + matrixMaxY + imageHeight < getHeight()) {
							flingVelocity.y = getHeight() - matrixMaxY - imageHeight;
						}

						lastPoint.set(lastPoint.x + flingVelocity.x, lastPoint.y
								+ flingVelocity.y);
						imageMatrix.postTranslate(flingVelocity.x, flingVelocity.y);
						flingVelocity.set(flingVelocity.x * flingFriction, flingVelocity.y
								* flingFriction);
						// Components below 1 px are zeroed; the next step sees both at zero and
						// stops.
						if (flingVelocity.x > -1 && flingVelocity.x < 1) {
							flingVelocity.x = 0;
						}
						if (flingVelocity.y > -1 && flingVelocity.y < 1) {
							flingVelocity.y = 0;
						}
						setImageMatrix(imageMatrix);
						notifyScroll();
						updateEdgeFlags();
						handler.postDelayed(this, 20);
					}
				};
				if (flingVelocity.x != 0 || flingVelocity.y != 0) {
					handler.postDelayed(flingRunnable, 20);
				}
			}
			onTouchUp(event);
			touchMode = 0;
			break;

		case MotionEvent.ACTION_CANCEL:
			// Cancel returns before the matrix is refitted.
			return false;
		}
		// Every other action ends by clamping and applying the matrix; pinches also refresh the
		// visible range before notifying.
		fitMatrixToView(imageMatrix, view);
		view.setImageMatrix(imageMatrix);
		if (touchMode == 2) { // ピンチズームの場合
			updateVisibleRange();
			notifyScroll();
		} else {
			if (!isAtInitialScale()) {
				notifyScroll();
			}
		}
		updateEdgeFlags();
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new drawable refits the matrix now and lets the next layout refit it again.
		laidOut = false;
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		laidOut = false;
		resetMatrix();
	}

	public interface IOnImageScrollListener {

		/**
		 * Called from notifyScroll with item indices, imageBounds edges, imagesHeight and the
		 * current zoom.
		 */
		void onScroll(int firstVisibleItem, int visibleItemCount, int top, int bottom,
				int pageHeight, float zoomScale, float canvasHeight);

		boolean canScrollNext();

		boolean canScrollPrevious();

	}

	public interface OnShowMenuAreaClickListener {

		/**
		 * When the show menu area is clicked.
		 */
		void onShowMenuAreaClick();
	}

}
