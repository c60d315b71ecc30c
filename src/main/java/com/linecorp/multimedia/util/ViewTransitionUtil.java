/*
 * Computes screen rectangles for views and animates views between such a rectangle and their
 * laid-out position, using scale and translation around a 0,0 pivot. animateOnPreDraw defers the
 * grow-from-rect animation to the view's next pre-draw. animateFromRectWithDuration grows a view
 * from a rect back to its own bounds, and animateFromRect shrinks it onto a rect.
 */
package com.linecorp.multimedia.util;

import android.animation.Animator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ViewTransitionUtil {

    /**
     * Returns the view's screen bounds, narrowed to the centered part with aspect
     * newWidth/newHeight when both are positive. Example: a 400x200 view showing 100x100 content
     * has r1 2 and r2 1, so deltaX is 200 and the gap is 100. The rect loses 100 px on each side,
     * leaving a centered 200x200 square.
     */
    public static Rect getCropRect(View view, int newWidth, int newHeight) {
        view.getLocationOnScreen(location);
        final Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

        if (newWidth > 0 && newHeight > 0) {
            final float r1 = rect.width() / (float) rect.height();
            final float r2 = newWidth / (float) newHeight;
            if (r1 > r2) {
                float deltaX = view.getHeight() * r2;
                float gap = (view.getWidth() - deltaX) * 0.5f;

                // Adding 0.5 before the cast rounds positive values to the nearest pixel.
                rect.left = (int) (rect.left + gap + 0.5f);
                rect.right = (int) (-gap + rect.right + 0.5f);
            } else if (r1 < r2) {
                float deltaY = view.getWidth() / r2;
                float gap = (view.getHeight() - deltaY) * 0.5f;

                rect.top = (int) (rect.top + gap + 0.5f);
                rect.bottom = (int) (-gap + rect.bottom + 0.5f);
            }
        }

        return rect;
    }

    public static void animateOnPreDraw(final View view, final Rect rect) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTransitionUtil$1(view, rect));
    }

    public static void animateFromRectWithDuration(final View view, Rect rect, long duration, final Animator.AnimatorListener listener) {
        // A null rect skips the animation and calls onAnimationEnd(null) at once, so callers still
        // get their end callback.
        if (rect == null) {
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }

        view.getLocationOnScreen(location);
        float scaleX = rect.width() / (float) view.getWidth();
        float scaleY = rect.height() / (float) view.getHeight();

        // With the pivot at the top-left, translating by the offset between rect and view puts the
        // view's corner on rect's corner, and the scale makes the view cover rect. The animation
        // then returns both to identity.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationX(rect.left - location[0]);
        view.setTranslationY(rect.top - location[1]);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        view.animate()
                .setDuration(duration)
                .scaleX(1)
                .scaleY(1)
                .translationX(0)
                .translationY(0)
                .setListener(listener)
                .setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public static void animateFromRect(final View view, Rect rect, final Animator.AnimatorListener listener) {

        if (rect == null) {
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }

        view.getLocationOnScreen(location);
        float scaleX = rect.width() / (float) view.getWidth();
        float scaleY = rect.height() / (float) view.getHeight();

        view.setPivotX(0);
        view.setPivotY(0);

        // Runs in the opposite direction over a fixed 200 ms and ends with the view covering rect.
        view.animate()
                .setDuration(200)
                .scaleX(scaleX)
                .scaleY(scaleY)
                .translationX(rect.left - location[0])
                .translationY(rect.top - location[1])
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationCancel(animation);
                        }

                        // On cancel only the translation is reset, in a posted runnable, and the
                        // scale is left as it was.
                        view.post(new Runnable() {

                            @Override
                            public void run() {
                                view.setTranslationX(0);
                                view.setTranslationY(0);
                            }
                        });
                    }
                }).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Shared scratch array that getLocationOnScreen fills and each method reads right after that
     * call.
     */
    private static final int[] location = new int[2];
}
