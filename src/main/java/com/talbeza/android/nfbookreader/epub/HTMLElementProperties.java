/*
 * Pairs an HTML element's type, of which only SVG exists, with its bounding rectangle.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.RectF;

public class HTMLElementProperties {
	public enum HTMLElementType {
		SVG,
		;
	}
	
	private final HTMLElementType type;
	final RectF bounds;
	
	public HTMLElementProperties(HTMLElementType type, RectF bounds) {
		this.type = type;
		this.bounds = bounds;
	}
	
}
