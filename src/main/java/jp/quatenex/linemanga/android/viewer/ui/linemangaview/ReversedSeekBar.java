/*
 * Mirrors a SlideSeekBar. Drawing is rotated 180 degrees about the center, and touch X coordinates
 * are flipped before they reach the superclass, so the bar both looks and responds reversed. An
 * optional flag drops touches that start in the bottom thumb-padding strip.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.ui.SlideSeekBar;

public class ReversedSeekBar extends SlideSeekBar {
    private boolean ignoreBottomTouchArea;

    public ReversedSeekBar(Context context) {
        super(context);
    }

    public ReversedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centerX = this.getWidth() / 2f;
        float centerY = this.getHeight() / 2f;
        canvas.save();
        canvas.rotate (180.0f, centerX, centerY);
        super.onDraw(canvas);
        canvas.restore();
    }

    public void setIgnoreBottomTouchArea(boolean ignore) {
        this.ignoreBottomTouchArea = ignore;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 下端のつまみ余白部分へのタッチは無視する
        if (event.getAction() == MotionEvent.ACTION_DOWN && ignoreBottomTouchArea) {
            float bottom = getHeight();
            // The strip is the bottom line_manga_viewer_seekbar_thumb_padding pixels; returning
            // false on ACTION_DOWN leaves the whole gesture unhandled by this view.
            if (event.getY() <= bottom && event.getY() >= bottom - getResources().getDimension(R.dimen.line_manga_viewer_seekbar_thumb_padding)) {
                return false;
            }
        }

        if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        // Flipping X matches the rotated drawing: with width 400, a touch at x=100 reaches the
        // superclass as x=300.
        event.setLocation(getWidth() - event.getX(), event.getY());
        return super.onTouchEvent(event);
    }
}
