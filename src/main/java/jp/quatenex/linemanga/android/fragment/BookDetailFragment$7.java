/*
 * Animator listener that restores emptyViewBase to alpha 1.0 when an animation ends or is
 * cancelled, so a cut-short fade does not leave it partly transparent.
 */
package jp.quatenex.linemanga.android.fragment;

import android.animation.Animator;

class BookDetailFragment$7 implements Animator.AnimatorListener {
    final BookDetailFragment this$0;

    BookDetailFragment$7(BookDetailFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.this$0.emptyViewBase.setAlpha(1.0f);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        this.this$0.emptyViewBase.setAlpha(1.0f);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
