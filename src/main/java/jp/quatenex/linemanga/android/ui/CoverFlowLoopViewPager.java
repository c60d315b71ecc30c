/*
 * Displays looping pages on a ring: RingPageTransformer scales, shifts and fades each page by its
 * scroll position and writes a shadow strength into the page's LayoutParams.alpha. onPageScrolled
 * reorders the children by scaleY so the largest page is drawn last, and getChildDrawingOrder
 * keeps that order. drawChild paints an optional shadow drawable under each child, using that
 * alpha for opacity. The LayoutParams overrides make every child carry the subclass that has the
 * alpha field, which drawChild and the transformer cast to.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CoverFlowLoopViewPager extends LoopStoreViewPager {
    private List<View> children;
    private Rect drawRect;
    private Drawable shadowDrawable;
    private int shadowResId;
    private int[] windowLocation;

    public CoverFlowLoopViewPager(Context context) {
        super(context);
        init();
    }

    public CoverFlowLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.drawRect = new Rect();
        this.windowLocation = new int[2];
        setPageTransformer(false, new RingPageTransformer());
    }

    public static class RingPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // Pages more than one page away are made transparent and moved far off screen.
            if (position < -1.0f) {
                page.setAlpha(0.0f);
                page.setTranslationY(-10000.0f);
            } else if (position > 1.0f) {
                page.setAlpha(0.0f);
                page.setTranslationY(-10000.0f);
            } else {
                // Position 0 gives angle π/2, sin 1, cos 0: scale 0.838, translationX half the
                // page width, alpha 1 and shadow alpha 1. Position 1 gives angle −π/2, sin −1:
                // scale 0.8 × 0.838 ≈ 0.670 and alpha 0, so pages fade out toward the ends of the
                // ring.
                float itemx = position / 0.5f;
                float pageWidth = (float) page.getWidth();
                float translationY = ((float) (-page.getHeight())) * 0.09f;
                double translation = (double) (itemx / -2.0f);
                // pages are placed on a ring; the angle decides scale, offset and alpha
                double angle = (translation + 0.5d) * 3.141592653589793d;
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                page.setPivotX((float) (page.getWidth() / 2));
                // Pivoting at the bottom centre keeps scaled pages resting on the same baseline.
                page.setPivotY((float) page.getHeight());
                float scale = (0.1f * sin + 0.9f) * 0.838f;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setTranslationX((float) ((0.5f - itemx) * pageWidth + cos * pageWidth * 0.5f * 1.414d * scale));
                page.setTranslationY(translationY);
                page.setAlpha(sin > 0.0f ? 1.0f : sin < -1.0f ? 0.0f : sin + 1.0f);
                LayoutParams layoutParams = (LayoutParams) page.getLayoutParams();
                // The shadow appears only once sin reaches 0.75, ramping to full strength at sin 1
                // (the centre page), then is clamped to 0..1.
                layoutParams.alpha = sin >= 0.75f ? 4.0f * (sin - 0.75f) : 0.0f;
                if (layoutParams.alpha < 0.0f) {
                    layoutParams.alpha = 0.0f;
                } else if (layoutParams.alpha > 1.0f) {
                    layoutParams.alpha = 1.0f;
                }
            }
        }
    }

    public static abstract class CoverFlowPagerAdapter extends BaseLoopViewPagerAdapter {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // The list is reused across scroll callbacks to avoid allocating on every frame.
        if (this.children == null) {
            this.children = new ArrayList<>();
        } else {
            this.children.clear();
        }
        int childCount = getChildCount();
        for (int j = 0; j < childCount; j++) {
            this.children.add(getChildAt(j));
        }
        // larger pages are drawn on top
        Collections.sort(this.children, new ViewScaleYComparator());
        for (View sc : this.children) {
            bringChildToFront(sc);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        float alpha = ((LayoutParams) child.getLayoutParams()).alpha;
        // Without a drawable or with no shadow strength, the child is drawn plainly.
        if (this.shadowDrawable == null || alpha <= 0.0f) {
            return super.drawChild(canvas, child, drawingTime);
        }
        child.getDrawingRect(this.drawRect);
        child.getLocationInWindow(this.windowLocation);
        // The rect takes the child's scaled size, sits at its window x plus this view's scroll,
        // and is shifted by its translationY. It is anchored at the bottom, widened to 1.84 times
        // the width around the same centre and raised by half of 8.7% of the height; a 200 px wide
        // page gains 84 px on each side.
        int w = (int) (((float) (this.drawRect.right - this.drawRect.left)) * child.getScaleX());
        int h = (int) (((float) (this.drawRect.bottom - this.drawRect.top)) * child.getScaleY());
        this.drawRect.offset(getScrollX() + this.windowLocation[0], (int) child.getTranslationY());
        this.drawRect.right = this.drawRect.left + w;
        this.drawRect.top = this.drawRect.bottom - h;
        this.drawRect.left -= (((int) (1.84f * ((float) w))) - w) / 2;
        this.drawRect.right += (((int) (1.84f * ((float) w))) - w) / 2;
        this.drawRect.top -= (((int) (1.087f * ((float) h))) - h) / 2;
        this.drawRect.bottom++;
        if (this.shadowDrawable != null) {
            this.shadowDrawable.setAlpha((int) (255.0f * alpha));
            this.shadowDrawable.setBounds(this.drawRect);
            this.shadowDrawable.draw(canvas);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    public void setShadowResource(int resId) {
        // Setting the same id does nothing; 0 removes the shadow.
        if (this.shadowResId != resId) {
            this.shadowResId = resId;
            if (this.shadowResId == 0) {
                this.shadowDrawable = null;
            } else {
                this.shadowDrawable = getResources().getDrawable(this.shadowResId);
            }
            invalidate();
        }
    }

    public void setShadowDrawable(Drawable shadowDrawable) {
        if (this.shadowDrawable != shadowDrawable) {
            // Resetting the id means a later setShadowResource call with the previous id loads it
            // again instead of being ignored.
            this.shadowResId = 0;
            this.shadowDrawable = shadowDrawable;
            invalidate();
        }
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams source) {
        // The source's values are discarded and fresh defaults returned.
        return generateDefaultLayoutParams();
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting plain ViewPager params makes ViewGroup convert them through
        // generateLayoutParams when a child is added, so the casts in drawChild and the
        // transformer hold.
        return (p instanceof LayoutParams) && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        // Returning the index as is makes the child list order set in onPageScrolled the drawing
        // order.
        return i;
    }

    static class ViewScaleYComparator implements Serializable, Comparator<View> {
        private ViewScaleYComparator() {
        }

        @Override
        public int compare(View lhs, View rhs) {
            // Ascending by vertical scale.
            return Float.compare(lhs.getScaleY(), rhs.getScaleY());
        }
    }

    public static class LayoutParams extends ViewPager.LayoutParams {
        /**
         * Shadow strength for this page, written by RingPageTransformer and read by drawChild.
         */
        public float alpha;

        public LayoutParams() {
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
