/*
 * Draws a horizontal slider that snaps to evenly spaced integer steps. It uses optional bitmaps
 * for the track, the filled part and the thumb, and draws a line and a circle when a bitmap is
 * missing. setMax fixes the step count, onSizeChanged turns that count into pixel positions, and
 * onTouchEvent turns the finger's x into the nearest step, reporting start, change and stop
 * through OnSeekBarChangeListener. thumbX is the shared pixel state: touch, setProgress, layout
 * and the release animation all write it, and onDraw clamps and paints it. When forward is false
 * the drawing is mirrored and touch x is flipped, so stored coordinates stay in left-to-right
 * space.
 */
package jp.quatenex.linemanga.android.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import jp.quatenex.linemanga.android.R;

public class SlideSeekBar extends View {
	/**
	 * Short slide started on release that eases a dragged thumb onto its step.
	 */
	private ValueAnimator slideAnimator;
	/**
	 * Thumb centre in unmirrored pixels; it can sit between steps while dragging.
	 */
	private float thumbX;

	private float viewHeight;
	private float viewWidth;
	private int progress;
	/**
	 * Number of selectable positions, set to max plus one; it stays zero until setMax is called.
	 */
	private int stepCount;
	private int previousProgress;
	/**
	 * Progress when the current touch began, compared during the release animation.
	 */
	private int pressedProgress;
	private Bitmap backgroundBitmap;
	private Bitmap progressBitmap;
	private Bitmap thumbBitmap;

	private float[] stepPositions;
	private float animationStartX;
	private float stepWidth;
	private boolean forward;

	/**
	 * Half the thumb width, kept free at each end so the thumb fits; 30 when no thumb drawable is
	 * given. onMeasure also uses it to set the view height.
	 */
	private float edgePadding = 30;

	private boolean tracking;
	private Paint paint;
	private Context context;
	private Drawable thumbDrawable;
	private int paddingPixels;
	private OnSeekBarChangeListener seekListener;

	public interface OnSeekBarChangeListener {

		void onProgressChanged(int progress, boolean fromUser);

		void onStartTrackingTouch();

		void onStopTrackingTouch(SlideSeekBar slideSeekBar);

	}

	/*
	 * Constructor
	 */
	public SlideSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.forward = true;
		this.context = context;

		// Indices 0 to 3 are read as the background, progress and thumb drawables and the extra
		// side padding in pixels.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideSeekBar);
		if (a != null) {
			Drawable backgroundDrawable = a.getDrawable(0);
			if (backgroundDrawable != null) {
				backgroundBitmap = toBitmap(backgroundDrawable);
			}
			Drawable progressDrawable = a.getDrawable(1);
			if (progressDrawable != null) {
				progressBitmap = toBitmap(progressDrawable);
			}
			thumbDrawable = a.getDrawable(2);
			if (thumbDrawable != null) {
				thumbBitmap = toBitmap(thumbDrawable);
				edgePadding = thumbBitmap.getWidth() / 2;
			}

			paddingPixels = a.getDimensionPixelSize(3, 0);
			a.recycle();

		}

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
	}

	public SlideSeekBar(Context context) {
		this(context, null);
	}

	public void setMax(int max) {
		// Steps and pixel positions are only worked out in onSizeChanged, so a view that is
		// already laid out reruns it here; otherwise the first layout does it.
		stepCount = max + 1;

		if (getWidth() != 0 && getHeight() != 0) {
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

	public void setProgress(int position) {
		setProgressInternal(position, false);
	}

	private void setProgressInternal(int progress, boolean tracking) {
		// The thumb is placed even when progress is unchanged, so re-applying the same value still
		// moves it onto its step; the listener and the redraw only run on a real change.
		thumbX = progress * stepWidth + edgePadding + paddingPixels;
		if (progress == this.progress) {
			return;
		}
		this.progress = progress;
		if (seekListener != null) {
			seekListener.onProgressChanged(this.progress, tracking);
		}
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setDirection(boolean forward) {
		this.forward = forward;
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener esl) {
		this.seekListener = esl;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect src;
		Rect dst;

		// 바 길이에 맞게 커서위치 조정
		if (thumbX > ((stepCount - 1) * stepWidth) + edgePadding + paddingPixels) {
			thumbX = (stepCount - 1) * stepWidth + edgePadding + paddingPixels;
		} else if (thumbX < edgePadding + paddingPixels) {
			thumbX = edgePadding + paddingPixels;
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(10);

		// Mirror the bar horizontally when the direction is reversed
		if (!forward) {
			// Flips around the vertical centre line so that step 0 appears at the right;
			// onTouchEvent flips x to match.
			canvas.scale(-1f, 1f, viewWidth / 2, viewHeight / 2);
		}

		if (backgroundBitmap != null) {
			int width = backgroundBitmap.getWidth();
			int height = backgroundBitmap.getHeight();
			src = new Rect(0, 0, width, height);
			dst = new Rect(0, (int) (viewHeight - height) / 2, getWidth(), (int) (viewHeight + height) / 2);
			canvas.drawBitmap(backgroundBitmap, src, dst, null);
		}

		if (progressBitmap != null) {
			int width = progressBitmap.getWidth();
			int height = progressBitmap.getHeight();
			src = new Rect(0, 0, width, height);
			dst = new Rect(0, (int) (viewHeight - height) / 2, (int) thumbX, (int) (viewHeight + height) / 2);
			canvas.drawBitmap(progressBitmap, src, dst, null);
		} else {
			paint.setColor(Color.RED);
			canvas.drawLine(0, viewHeight / 2, (int) thumbX, viewHeight / 2, paint);
		}
		if (thumbBitmap != null) {
			int width = thumbBitmap.getWidth();
			int height = thumbBitmap.getHeight();
			src = new Rect(0, 0, width, height);
			// The thumb image starts edgePadding left of thumbX, so it is centred on it, and it is
			// drawn from the top of the view.
			dst = new Rect((int) (thumbX - edgePadding), 0, width + (int) (thumbX - edgePadding), height);
			canvas.drawBitmap(thumbBitmap, src, dst, null);
		} else {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(thumbX, viewHeight / 2, edgePadding, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		viewHeight = h;
		viewWidth = w;

		stepPositions = new float[stepCount];
		if (stepCount <= 1) {
			stepWidth = 0;
		} else {
			// Spreads the steps over the width minus edgePadding and paddingPixels on both sides.
			// For a width of 1000, edgePadding 30, paddingPixels 20 and five steps, this is (1000
			// - 60 - 40) / 4 = 225, which gives centres at 50, 275, 500, 725 and 950.
			stepWidth = (viewWidth - edgePadding * 2 - (paddingPixels * 2)) / (float) (stepCount - 1);
		}

		for (int i = 0; i < stepCount; i++) {
			stepPositions[i] = i * stepWidth + edgePadding + paddingPixels;
		}

		// If progress falls outside the new step range, thumbX stays where it was.
		if (progress < stepPositions.length && progress >= 0) {
			thumbX = stepPositions[progress];
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored: the width is always the display width and the height is
		// twice edgePadding. The cast requires the view's context to be an Activity.
		Activity activity = (Activity) context;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width[] = { dm.widthPixels, dm.heightPixels };

		setMeasuredDimension(width[0], (int) (edgePadding * 2));
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// setPressed in onTouchEvent changes the drawable state, so a stateful thumb is
		// re-rendered into a new bitmap to show its pressed look.
		if (thumbDrawable != null && thumbDrawable.isStateful()) {
			int[] state = getDrawableState();
			thumbDrawable.setState(state);
			thumbBitmap = toBitmap(thumbDrawable);

		}
	}

	/**
	 * Returns the drawable's own bitmap when it has one; otherwise it paints the drawable at its
	 * intrinsic size onto a new ARGB bitmap.
	 */
	private static Bitmap toBitmap(Drawable d) {
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, c.getWidth(), c.getHeight());
		d.draw(c);
		return b;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x;
		if (forward) {
			x = event.getX();
		} else {
			x = viewWidth - event.getX();
		}

		// Clamping to the padded range keeps the computed step between 0 and stepCount - 1.
		if (x < edgePadding + paddingPixels) {
			x = edgePadding + paddingPixels;
		} else if (x > viewWidth - (edgePadding + paddingPixels)) {
			x = viewWidth - (edgePadding + paddingPixels);
		}

		int progress;
		if (stepCount > 1) {
			// Counts half steps from the first centre, then adds one half step before halving,
			// which picks the nearest step. With stepWidth 100, an offset of 130 gives 2 half
			// steps and (2 + 1) / 2 = 1; an offset of 160 gives 3 half steps and step 2.
			progress = (int) ((x - (edgePadding + paddingPixels)) / (stepWidth / 2));

			progress = (progress + 1) / 2;

		} else {
			progress = 0;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Saved before setProgressInternal changes progress for this touch.
			pressedProgress = this.progress;
			if (seekListener != null) {
				seekListener.onStartTrackingTouch();
			}
			// setProgressInternal overwrites this at once, putting the thumb on the centre of the
			// pressed step.
			thumbX = x;
			setProgressInternal(progress, true);
			setPressed(true);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			tracking = true;

			// During a drag the thumb follows the finger freely, while progress tracks the nearest
			// step; the listener hears only step changes.
			thumbX = x;
			previousProgress = this.progress;
			this.progress = progress;

			if (seekListener != null && previousProgress != this.progress) {
				seekListener.onProgressChanged(this.progress, true);
			}

			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Only a touch that saw a MOVE animates; a plain tap already put the thumb on its
			// step.
			if (tracking) {
				float diff;
				if (this.progress < stepPositions.length && this.progress >= 0) {
					// Distance from the release point to the current step's centre. Subtracting it
					// over the animation lands the thumb on that centre when the thumb was last
					// drawn at the release point.
					diff = x - stepPositions[this.progress];
				} else {
					diff = 0;
				}
				animationStartX = thumbX;
				slideAnimator = ValueAnimator.ofFloat(diff);
				slideAnimator.setInterpolator(new AccelerateInterpolator());
				slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float f = ((Float) animation.getAnimatedValue()).floatValue();
						thumbX = animationStartX - f;

						invalidate();

						// Compared with the progress at touch start, so a drag that ended on a
						// different step is reported again on each animation frame.
						if (seekListener != null && pressedProgress != SlideSeekBar.this.progress) {
							seekListener.onProgressChanged(SlideSeekBar.this.progress, true);
						}
					}
				});
				slideAnimator.setDuration(100);
				// No animation runs when the release point is already on the step centre.
				if (diff != 0) {
					slideAnimator.start();
				}
			}

			if (seekListener != null) {
				seekListener.onStopTrackingTouch(this);
			}

			tracking = false;

			setPressed(false);
			invalidate();
			break;
		}

		return true;
	}
}
