/*
 * Image view that takes its height from the height measure spec and gives itself the width that
 * keeps the drawable's aspect ratio. After normal measuring, the derived width goes into the
 * minimum size and the layout params. The measured size of this pass is left unchanged.
 */
package com.milazo.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HeightFitImageView extends ImageView {

	public HeightFitImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HeightFitImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
			int h = View.MeasureSpec.getSize(heightMeasureSpec);
			// Example: a 200x100 drawable with spec height 300 gives width 600.
			int w = (int)(h * ((float)getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight()));
			setMinimumWidth(w);
			setMinimumHeight(h);
			getLayoutParams().width = w;
		}
	}

}
