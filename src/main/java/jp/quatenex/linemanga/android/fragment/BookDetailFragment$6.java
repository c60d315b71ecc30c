/*
 * Animator listener that sets scrollView to GONE when an animation ends or is cancelled.
 */
package jp.quatenex.linemanga.android.fragment;

import android.animation.Animator;
import android.view.View;

class BookDetailFragment$6 implements Animator.AnimatorListener {
    final BookDetailFragment this$0;

    BookDetailFragment$6(BookDetailFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Start and repeat need no action, but AnimatorListener declares all four callbacks, so each
     * must be present.
     */
    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // End and cancel both hide scrollView, so a cancelled animation still
        // leaves it hidden.
        this.this$0.scrollView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        this.this$0.scrollView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
