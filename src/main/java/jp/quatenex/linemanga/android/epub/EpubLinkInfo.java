/*
 * Holds a link's target area inside a page image and converts that area to fractions of the image
 * size.
 */
package jp.quatenex.linemanga.android.epub;

import android.graphics.RectF;

import java.io.Serializable;

public class EpubLinkInfo extends EpubPathInfo implements Serializable {
	RectF imageRect = new RectF();

	public RectF getImageRect() {
		return imageRect;
	}

	RectF targetRect = new RectF();

	public RectF getTargetRect() {
		return targetRect;
	}

	/**
	 * Divides by the image width and height only, so targetRect is read as relative to the image
	 * origin. For a 200x100 image and target (50,20,150,80) the result is (0.25,0.2,0.75,0.8). An
	 * image without positive size yields an all-zero rect.
	 */
	public RectF getTargetRectPercentage() {
		RectF rect = new RectF();
		if (imageRect.width() > 0 && imageRect.height() > 0) {
			rect.left = (imageRect.width() == 0) ? 0 : targetRect.left / imageRect.width();
			rect.right = (imageRect.width() == 0) ? 0 : targetRect.right / imageRect.width();
			rect.top = (imageRect.height() == 0) ? 0 : targetRect.top / imageRect.height();
			rect.bottom = (imageRect.height() == 0) ? 0 : targetRect.bottom / imageRect.height();
		}
		return rect;		
	}

	@Override
	public String toString() {
		return "EpubLinkInfo(super=" + super.toString() + ", imageRect=" + getImageRect()
				+ ", targetRect=" + getTargetRect() + ")";
	}

	private static final long serialVersionUID = 7049307038734099157L;
}
