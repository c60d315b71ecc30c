/*
 * Turns pinch gestures into a zoom factor for a comic page view. onScaleBegin stops scroll
 * animations, records the pinch centre and raises the scaling flag. onScale multiplies the running
 * scale by the detector's factor, clamps it to 1–4 and reports any change through the Callback.
 * onScaleEnd notifies the callback, lowers the flag and re-enables scroll animation 100 ms later
 * on the main thread.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ScaleGestureDetector;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageViewComic;

import java.util.concurrent.atomic.AtomicBoolean;

public class ComicScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final String         tag;
    private Context              context;
    public PageViewComic         pageView;
    public final AtomicBoolean   scaling;
    /**
     * Persists across gestures, so each new pinch continues from the previous zoom rather than
     * restarting at 1.
     */
    public float                 scale;
    public final Handler         handler;

    /**
     * Cancelled at every gesture start so that a re-enable still pending from an earlier pinch
     * cannot turn animation back on in the middle of a new one.
     */
    public final Runnable        animationReenabler;
    private Callback             callback;
    private int                  focusX;
    private int                  focusY;

    public ComicScaleGestureListener(final Context context,
            final PageViewComic pageViewComic,
            final Callback callback) {
        this.tag = this.getClass().getSimpleName();

        this.handler = new Handler(Looper.getMainLooper());
        this.animationReenabler = new Runnable() {
            @Override
            public void run() {
                ComicScaleGestureListener.this.pageView.setScrollAnimationEnabled(true);
            }
        };
        this.context = context;
        this.pageView = pageViewComic;
        this.callback = callback;
        this.scaling = new AtomicBoolean(false);
        this.scale = 1.0f;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        new StringBuilder("onScaleBegin : ").append(detector.getScaleFactor());
        Log.error();

        // Scaleの開始とイメージの移動が落ち着くまで、アニメーションを停止
        handler.removeCallbacks(this.animationReenabler);
        pageView.scroller.stopAnimations();
        pageView.setScrollAnimationEnabled(false);

        // ピンチの中心を記録
        this.focusX = (int)detector.getFocusX();
        this.focusY = (int)detector.getFocusY();
        this.scaling.set(true);

        this.callback.onGestureStart();

        // The base SimpleOnScaleGestureListener returns true, which lets the detector go on
        // delivering onScale events.
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        new StringBuilder("onScaleEnd : ").append(detector.getScaleFactor());
        Log.error();

        this.callback.onGestureEnd();

        super.onScaleEnd(detector);

        // 少し遅らせてからスクロールアニメーションを再び有効にする
        handler.removeCallbacks(this.animationReenabler);
        handler.postDelayed(this.animationReenabler, 100);

        // ズーム終了後はonScaleで倍率を変更しないようにフラグを下ろす
        this.scaling.set(false);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        new StringBuilder("onScale : ").append(detector.getScaleFactor());
        Log.error();

        // スケーリング中でなければ何もしない
        if (!this.scaling.get()) {
            return false;
        }

        // Example: scale 3.5 with factor 1.2 gives 4.2, which is clamped to 4.0. A further outward
        // pinch then yields 4.0 again, so no callback fires.
        float newScale = this.scale * detector.getScaleFactor();
        // スケール値は1から4の範囲に制限
        if (newScale < 1.0f) {
            newScale = 1.0f;
        } else if (newScale > 4.0f) {
            newScale = 4.0f;
        }

        // ピンチインアウトした倍率とピンチの中心を渡す。
        if (newScale != this.scale) {
            this.scale = newScale;
            this.callback.onScaleChanged(this.scale, focusX, focusY);
        }

        new StringBuilder("scale : ").append(this.scale);
        Log.error();

        return true;
    }

    public static interface Callback {
        public abstract void onScaleChanged(float scale, int focusX, int focusY);

        public abstract void onGestureStart();
        public abstract void onGestureEnd();
    }
}
