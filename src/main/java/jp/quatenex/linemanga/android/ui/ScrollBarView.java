/*
 * A scroll indicator made of a single thumb inflated from a layout. Callers move the thumb with
 * setScrollbarPosition and size it with setScrollBarHeight. Each position update shows the thumb
 * and restarts a fade, so it hides about one second after the last update.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import jp.quatenex.linemanga.android.R;

public class ScrollBarView extends LinearLayout {

    /**
     * Read in init before any layout pass, so it is 0 until setScrollBarHeight sets it.
     */
    private int scrollBarHeight;
    AlphaAnimation fadeAnimation;

    @InjectView(R.id.scroll_bar)
    TextView mScrollbar;

    public ScrollBarView(Context context) {
        super(context);
        init(context);
    }

    public ScrollBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, jp.linebd.lbdmanga.R.layout.scroll_bar_view, this);
        ButterKnife.inject(this);

        scrollBarHeight = mScrollbar.getHeight();

        // The fade waits 500 ms and then fades out over 500 ms; fillAfter keeps it transparent,
        // and the end callback makes the thumb INVISIBLE.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setStartOffset(500);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScrollbar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Starting the fade at construction hides the thumb even if it is never moved.
        startFadeAnimation();
    }

    public void setScrollbarPosition(int scrollTopMargin) {
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        // Set after cancel, so the thumb is shown even if the cancelled fade's end callback has
        // just hidden it.
        mScrollbar.setVisibility(View.VISIBLE);
        startFadeAnimation();

        // The cast requires the thumb's parent to give it MarginLayoutParams; the top margin is
        // the thumb's pixel offset.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mScrollbar.getLayoutParams();
        layoutParams.topMargin = scrollTopMargin;
        mScrollbar.setLayoutParams(layoutParams);
        invalidate();
    }

    public int getScrollBarHeight() {
        return scrollBarHeight;
    }

    public void setScrollBarHeight(int scrollBarHeight) {
        this.scrollBarHeight = scrollBarHeight;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mScrollbar.getLayoutParams();
        layoutParams.height = scrollBarHeight;
        mScrollbar.setLayoutParams(layoutParams);
        invalidate();
    }

    private void startFadeAnimation() {
        if (fadeAnimation != null) {
            mScrollbar.startAnimation(fadeAnimation);
        }
    }

}
