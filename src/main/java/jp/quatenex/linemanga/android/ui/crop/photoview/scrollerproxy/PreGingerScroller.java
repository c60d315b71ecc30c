/*
 * Adapts android.widget.Scroller to the ScrollerProxy interface: each override forwards directly
 * to one Scroller created from the given context, so fling animation and position queries follow
 * that class's behaviour.
 */
package jp.quatenex.linemanga.android.ui.crop.photoview.scrollerproxy;

import android.content.Context;
import android.widget.Scroller;

public class PreGingerScroller extends ScrollerProxy {
	private final Scroller scroller;

	public PreGingerScroller(Context context) {
		this.scroller = new Scroller(context);
	}

	@Override
	public final boolean computeScrollOffset() {
        return this.scroller.computeScrollOffset();
    }

    @Override
    public final void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
                            int maxY) {
        this.scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public final void forceFinished() {
        // Unlike Scroller.abortAnimation, this leaves the current position where it is instead of
        // jumping to the final one.
        this.scroller.forceFinished(true);
    }

    @Override
    public final boolean isFinished() {
        return this.scroller.isFinished();
    }

    @Override
    public final int getCurrX() {
        return this.scroller.getCurrX();
    }

    @Override
    public final int getCurrY() {
        return this.scroller.getCurrY();
    }
}
