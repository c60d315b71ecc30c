package jp.quatenex.linemanga.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides a screen's top bar (the header or a tab strip) out of and back into view as its list
 * scrolls. The flags tell the screens which state the bar is in.
 */
public class NavBarDelegator {
    private final View bar;
    public final List<ValueAnimator> animators = new ArrayList<>();
    public boolean visible = true;
    public boolean scrolling;
    public boolean hiding;
    public boolean isTabStrip;
    public boolean isShowBottomTabs = true;

    public NavBarDelegator(Context context, View bar) {
        this.bar = bar;
    }

    /**
     * Slides the bar back to its place.
     */
    public final void show() {
        if (bar == null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(bar.getTranslationY(), 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bar.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animators.add(animator);
        animator.start();
        hiding = false;
        visible = true;
        isShowBottomTabs = true;
    }
}
