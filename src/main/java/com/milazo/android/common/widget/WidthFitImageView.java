/*
 * Image view whose measured height follows the drawable's aspect ratio for the width given by the
 * measure spec. After normal measuring, it replaces the measured size when the drawable has a
 * positive intrinsic width. Example: spec width 300 and a 200x100 drawable give height 150.
 */
package com.milazo.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class WidthFitImageView extends ImageView {

	public WidthFitImageView(Context context) {
		super(context);
	}

	public WidthFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidthFitImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
			int w = View.MeasureSpec.getSize(widthMeasureSpec);
			int h = (int) (w * ((float) getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth()));
			setMeasuredDimension(w, h);
		}
	}
}
