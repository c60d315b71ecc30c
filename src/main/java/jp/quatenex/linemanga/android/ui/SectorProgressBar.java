/*
 * Draws progress as a stroked ring arc with round caps in style 0, or as a filled pie wedge in any
 * other style, over an optional background bitmap. The constructor reads background, color,
 * initial percent, style and angle offset from styled attributes. onSizeChanged computes the arc
 * bounds from size and padding, and onDraw sweeps percent × 3.6 degrees from the start angle.
 * setProgress stores a new percent and triggers a redraw.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.linemanga.android.R;

public class SectorProgressBar extends View {
	private float percent;

	/**
	 * Canvas angles run clockwise from 3 o'clock; the constructor adds 270 so an attribute offset
	 * of 0 starts at 12 o'clock.
	 */
	private float startAngle = 0;

	/**
	 * When true, the sweep is negated so progress runs counterclockwise.
	 */
	public boolean reverse = false;

	private Bitmap background;

	private RectF arcBounds;
	
	private Paint paint;

	private LinearGradient gradient;
	
	private int fgColor;

	/**
	 * 0 means unset; initPaint then takes the width from a dimension resource.
	 */
	private float strokeWidth;
		
	/**
	 * 0 selects the ring arc; any other value selects the filled wedge.
	 */
	private int progressStyle = 0;

	private Context context;

	public SectorProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SectorProgressBar ,0,0);
		try {
			// Attributes are read by index: 0 background, 1 color (default 0xFFFF765C), 2 percent,
			// 3 style, 4 start angle offset.
			Drawable drawable =attributes.getDrawable(0); 
			if (drawable != null) {
				Bitmap bitmap;
				if(drawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) drawable).getBitmap();
				} else {
					// Drawables that are not bitmaps are rendered into an ARGB_8888 bitmap at
					// their intrinsic size.
					bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					drawable.setBounds(0,0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
				}
				
				background = bitmap;
			}
			
			fgColor = attributes.getColor(1, 0xFFFF765C);
			percent = attributes.getFloat(2, 0);
			startAngle = attributes.getFloat(4, 0) + 270;
			if (attributes.hasValue(3)) {
				progressStyle = attributes.getInt(3, 0);
			}
		} finally {
            attributes.recycle();
		}
		
		// Runs after progressStyle is read, because the paint setup depends on the style.
		initPaint();
	}

	public void setFgColor(int fgColor) {
		this.fgColor = fgColor;
		// The paint is rebuilt so the new color applies; setStrokeWidth does not rebuild it, so a
		// new width only shows after a later initPaint such as this one.
		initPaint();
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	private void initPaint() {
		paint = new Paint();
		
		if (progressStyle == 0) {
			if(strokeWidth == 0)
				strokeWidth = context.getResources().getDimension(jp.linebd.lbdmanga.R.dimen.circle_progress_line_width);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(fgColor);
		} else {
			paint.setColor(fgColor);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(0.2f);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (progressStyle == 0) { 

			// Insetting the bounds by half the stroke keeps the stroke inside the view, e.g. width
			// 100, no padding and stroke 8 give left 4 and right 96.
			float xpad = (float)(getPaddingLeft() + getPaddingRight());
			float ypad = (float)(getPaddingBottom() + getPaddingTop());

			// Account for the Stroke
			float strokeOffset = strokeWidth / 2;

			float left = (float)getPaddingLeft() + strokeOffset;
			float top = (float)getPaddingTop() + strokeOffset;
			float right = (float)getPaddingLeft() + ((float)getWidth() - xpad) - strokeOffset;
			float bottom = (float)getPaddingTop() + ((float)getHeight() - ypad) - strokeOffset;

			arcBounds = new RectF(left, top, right, bottom);
		} else {
			float xpad = (float)(getPaddingLeft() + getPaddingRight());
			float ypad = (float)(getPaddingBottom() + getPaddingTop());

			// The wedge uses a fixed 1.5 px inset, and its gradient has the same color at both
			// ends.
			float left = (float)getPaddingLeft() + 1.5f;
			float top = (float)getPaddingTop() + 1.5f;
			float right = (float)getPaddingLeft() + ((float)w - xpad) - 1.5f;
			float bottom = (float)getPaddingTop() + ((float)h - ypad) - 1.5f;
			
			arcBounds = new RectF(left, top, right, bottom);
			
			gradient = 
				new LinearGradient(
					arcBounds.left, arcBounds.top, 
					arcBounds.left, arcBounds.bottom, 
					fgColor, fgColor, 
					Shader.TileMode.REPEAT);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		try {
			// Nothing is drawn until the first size change has set the bounds.
			if(arcBounds == null) {
				return;
			}
			if(background != null) {
				// The background is drawn unscaled at the top-left corner.
				canvas.drawBitmap(background, 0, 0, null);
			}
			// For example, 25 percent sweeps 90 degrees, or −90 when reverse is set.
			float sweep = (reverse ? -percent : percent) * 3.6f;
			if (progressStyle == 0) {
				// In style 0 the gradient is never created, so this clears any shader and the arc
				// uses the plain paint color.
				paint.setShader(gradient);

				// useCenter false draws an open arc; the wedge branch below passes true to close
				// it to the center.
				canvas.drawArc(arcBounds, startAngle, sweep, false, paint);
			} else {
				canvas.drawArc(arcBounds, startAngle, sweep, true, paint);
			}
		} catch (Exception e) {
			
		}
	}

	public float getPercent() {
		return percent;
	}

	public void setProgress(float percent) {
		this.percent = percent;
		
		// invalidate redraws with the new percent, and requestLayout also asks for a new layout
		// pass.
		invalidate();
		requestLayout();
	}
}
