/*
 * Text view that cuts its own text to the configured maximum line count and ends it with an
 * ellipsis character, in place of the platform ellipsize setting. A text change or setMaxLines
 * marks the view dirty. The next onDraw measures the stored full text with a StaticLayout built
 * from the current paint, content width and any recorded line spacing. It then swaps in the
 * shortened text if needed and clears the flag. The updatingText guard stops that internal setText
 * from overwriting the stored full text.
 */
package com.milazo.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

	private boolean ellipsized;
	private boolean dirty;
	private String originalText;	
	/**
	 * True only while onDraw sets the shortened text, so onTextChanged leaves originalText and
	 * dirty alone during that call.
	 */
	private boolean updatingText;
	private final List<Object> listeners = new ArrayList<Object>();
	/**
	 * Used only once set; -1 means no line limit, and then the text is never truncated.
	 */
	private int maxLines;
	/**
	 * Truncation is skipped until setMaxLines has been called at least once.
	 */
	private boolean maxLinesSet;
	private float lineSpacingMultiplier;
	private float lineSpacingExtra;
	/**
	 * Until setLineSpacing is called, the measuring layout in onDraw uses multiplier 1.0 and extra
	 * 0.0.
	 */
	private boolean lineSpacingSet;
	
	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		maxLines = maxlines;
		maxLinesSet = true;
		dirty = true;
	}
	
	/**
	 * Ignored so that the platform's ellipsizing cannot run alongside the manual truncation done
	 * in onDraw.
	 */
	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		//disabled
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		this.lineSpacingExtra = add;
		this.lineSpacingMultiplier = mult;
		this.lineSpacingSet = true;
		super.setLineSpacing(add, mult);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (!updatingText) {
			originalText = text.toString();
			dirty = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (dirty) {
			// Goes straight to the superclass, because the override above ignores calls, and turns
			// off any platform ellipsizing.
			super.setEllipsize(null);
			
			boolean newEllipsized = false;
			String newText = originalText;
			if (maxLinesSet && maxLines != -1) {
				Layout layout = new StaticLayout(originalText, getPaint(), 
						getWidth() - getPaddingLeft() - getPaddingRight(), 
						Layout.Alignment.ALIGN_NORMAL, lineSpacingSet ? lineSpacingMultiplier : 1.0f,
						lineSpacingSet ? lineSpacingExtra : 0.0f, false);
				
				if (layout.getLineCount() > maxLines) {
					newEllipsized = true;
					// Example: with maxLines 2 and a four-line layout, this keeps the text up to
					// the end of line index 1 and trims surrounding whitespace. One more character
					// is then dropped before the ellipsis is appended.
					newText = originalText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
					if (!TextUtils.isEmpty(newText)) {
						newText = newText.substring(0, newText.length() - 1);
					}
					newText += "\u2026";
				}
			}
			
			// Calls setText only when the result differs, so a dirty draw with unchanged text does
			// not set the text again.
			if (!newText.equals(getText())) {
				updatingText = true;
				try {
					setText(newText);
				} finally {
					updatingText = false;
				}
			}
			
			dirty = false;
			
			// Records whether the shown text is currently truncated.
			if (newEllipsized != ellipsized) {
				ellipsized = newEllipsized;
				for (Object listener : listeners) {
				}
			}
		}
		
		super.onDraw(canvas);
	}


}
