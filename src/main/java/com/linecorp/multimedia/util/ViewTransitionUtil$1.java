/*
 * Pre-draw listener that removes itself on the first pre-draw and then starts the grow-from-rect
 * animation with a 200 ms duration and no listener; returning true lets that frame draw.
 */
package com.linecorp.multimedia.util;

import android.animation.Animator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

final class ViewTransitionUtil$1 implements ViewTreeObserver.OnPreDrawListener
{
    ViewTransitionUtil$1(View view, Rect rect) {
        this.view = view;
        this.rect = rect;
        this.duration = 200L;
        this.listener = null;
    }

    @Override
    public final boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        ViewTransitionUtil.animateFromRectWithDuration(view, rect, duration, listener);
        return true;
    }
    
    // Fields
    final Animator.AnimatorListener listener;
    final long duration; final Rect rect; final View view;
}
