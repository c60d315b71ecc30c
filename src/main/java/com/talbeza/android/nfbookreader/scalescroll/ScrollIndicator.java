/*
 * Sizes, shows and draws horizontal and vertical scroll bar drawables from the view and content
 * sizes. Each setter stores its value and calls update, which lays out both drawables and makes
 * one visible when visible is set and content overflows the view on its axis. After a drawable has
 * been made visible, visibilityApplied stops further updates until a new drawable is set;
 * setContentSize does not clear it.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.Size2D;

import java.util.HashSet;
import java.util.Set;

/**
 * スクロールバーの表示を担当。
 */
public final class ScrollIndicator {
    public Drawable horizontalIndicator;
    public Drawable verticalIndicator;
    public Size2D viewSize = new Size2D(0, 0);
    private Size2D contentSize = new Size2D(0, 0);
    public final Set<Object> pendingUpdates = new HashSet<Object>();
    public boolean visible = false;
    public boolean visibilityApplied = false;

    public ScrollIndicator() {
        pendingUpdates.clear();
        pendingUpdates.add(null);
        visibilityApplied = false;
    }

    public final void setHorizontalIndicator(Drawable drawable) {
        visibilityApplied = false;
        this.horizontalIndicator = drawable;
        update();
    }

    public final void setVerticalIndicator(Drawable drawable) {
        visibilityApplied = false;
        this.verticalIndicator = drawable;
        update();
    }

    public final void setContentSize(Size2D contentSize) {
        if (contentSize == null) {
            throw new NullPointerException();
        }
        this.contentSize = contentSize;
        update();
    }

    /**
     * Scrolling counts as possible only when content is strictly larger, so equal sizes show no
     * indicator.
     */
    private boolean canScrollHorizontally() {
        return contentSize.width > viewSize.width;
    }

    private boolean canScrollVertically() {
        return contentSize.height > viewSize.height;
    }

    public final void update() {
        // すでに実行済みの場合には実行しない。
        if (visibilityApplied) {
            return;
        }

        updateIndicator(horizontalIndicator, canScrollHorizontally());
        updateIndicator(verticalIndicator,   canScrollVertically());
    }

    private void updateIndicator(Drawable indicator, boolean enabled) {
        if (indicator == null) {
            return;
        }
        layoutIndicator(indicator);
        // visible状態でenabledの場合のみ、可視状態にする。
        if (visible && enabled) {
            indicator.setVisible(visible && enabled, true);
            visibilityApplied = true;
        }
    }

    private void layoutIndicator(Drawable indicator) {
        int width = viewSize.width;
        int height = viewSize.height;
        int indicatorWidth  = indicator.getIntrinsicWidth();
        int indicatorHeight = indicator.getIntrinsicHeight();

        // A negative intrinsic size means the drawable has none, so it fills the view; otherwise
        // it is centered, e.g. a 20×10 drawable in a 100×50 view gets bounds (40, 20, 60, 30).
        if ((indicatorWidth < 0) || (indicatorHeight < 0)) { // 固有サイズがなければ全体に広げる。
            indicator.setBounds(0, 0, width, height);
        } else {
            int left = (width - indicatorWidth) / 2;
            int top =  (height - indicatorHeight) / 2;

            indicator.setBounds(left, top, left + indicatorWidth, top + indicatorHeight);
        }
    }

    // インジケーターを書き込む。
    public final void drawIndicators(Canvas canvas) {
        // At most one indicator is drawn: the horizontal one whenever content is wider than the
        // view, and the vertical one only when content is not wider but is taller.
        if (!visible) {
            return;
        }
        if (canScrollHorizontally()) {
            if (horizontalIndicator != null) {
                horizontalIndicator.draw(canvas);
            }
        } else {
            if (canScrollVertically()) {
                if (verticalIndicator != null) {
                    verticalIndicator.draw(canvas);
                }
            }
        }
    }

}
