/*
 * Drives a RecyclerViewPager's zoom from a ValueAnimator. Each frame sets scaleFactor to the
 * animated value, takes the focus from the one MotionEvent given at construction, calls
 * applyScale, and refreshes the height while an end guide is shown. A frame whose value equals
 * targetScale exactly posts a runnable that clears the pager's scaling flag 500 ms later.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.animation.ValueAnimator;
import android.view.MotionEvent;

import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;

class ScaleAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
	
	final RecyclerViewPager pager;
	final float targetScale;
	final MotionEvent event; 
	ScaleAnimatorListener(RecyclerViewPager aPager, float aTargetScale, MotionEvent aEvent) {
		pager = aPager;
		targetScale = aTargetScale;
		event = aEvent;
	}
   
	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        if(value == targetScale) pager.postDelayed((new Runnable() {
			public void run() {
				pager.scaling = false;
			}
		}), 500L);
        pager.scaleFactor = value;
        pager.focusX = event.getX();
        // focusY, like focusX, is view-relative.
        pager.focusY = event.getY();
        pager.applyScale();
        if(
            ((pager.getEndGuideView() instanceof EndGuideView) && ((EndGuideView)pager.getEndGuideView()).getVisibility() == android.view.View.VISIBLE) ||
            ((pager.getAdapter() instanceof EpubGlobalLayoutAdapter) && ((EpubGlobalLayoutAdapter)pager.getAdapter()).showEndGuide)
        ) pager.updateHeight();
    }
}
