/*
 * Draws a TextView's text normally and, when enabled, adds a horizontal line across the vertical
 * middle in a fixed price colour. The line spans the view width minus any left or right compound
 * drawable and its padding, so icons beside the text are not crossed.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;

public class StrikeThroughTextView extends TextView {
	/**
	 * Holds a colour resource id, which is turned into a colour value on each draw.
	 */
	private int strikeThroughColor;

	private boolean showStrikeThrough;

	public StrikeThroughTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		strikeThroughColor = R.color.original_price_color;
	}

	public StrikeThroughTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strikeThroughColor = R.color.original_price_color;
	}

	public StrikeThroughTextView(Context context) {
		super(context);
		strikeThroughColor = R.color.original_price_color;
	}

	/**
	 * Does not call invalidate, so the change only shows on the next redraw.
	 */
	public void setIsShowStrikeThrough(boolean isShow) {
		showStrikeThrough = isShow;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!showStrikeThrough) {
			super.onDraw(canvas);
			return;
		}

		Paint paint = new Paint();
		paint.setColor(getResources().getColor(strikeThroughColor));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrikeThruText(true);
		paint.setStrokeWidth(3);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		int rightPadding = 0;
		int leftPadding = 0;
		Drawable[] drawables = getCompoundDrawables();
		if (drawables != null && drawables.length == 4) {
			rightPadding = drawables[2] == null ? 0 : drawables[2].getIntrinsicWidth() + getCompoundDrawablePadding();
			leftPadding = drawables[0] == null ? 0 : drawables[0].getIntrinsicWidth() + getCompoundDrawablePadding();
		} else {
			rightPadding = 0;
			leftPadding = 0;
		}

		canvas.drawLine(leftPadding, height / 2f, width - rightPadding, height / 2f, paint);
	}

}
