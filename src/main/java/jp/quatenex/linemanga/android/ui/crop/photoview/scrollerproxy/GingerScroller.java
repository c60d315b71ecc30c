/*
 * Adapts an OverScroller to the ScrollerProxy calls used to animate fling gestures. fling starts
 * the motion, computeScrollOffset advances it one step, and getCurrX and getCurrY read the
 * position it reached. The only state beyond the scroller is a flag that makes the next
 * computeScrollOffset call advance one extra time before it reports.
 */
package jp.quatenex.linemanga.android.ui.crop.photoview.scrollerproxy;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

@TargetApi(9)
public class GingerScroller extends ScrollerProxy {
    /**
     * Protected so the subclass can drive the scroller directly and skip this class's flag
     * handling.
     */
    protected final OverScroller scroller;

    /**
     * Only cleared in this class, never set. While it is true, the next computeScrollOffset
     * advances the scroller twice.
     */
    private boolean needsOffsetReset = false;

    public GingerScroller(final Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // When the flag is set, one advance is made and its result thrown away. The flag is then
        // cleared so later calls advance once each.
        if (needsOffsetReset) {
            scroller.computeScrollOffset();
            needsOffsetReset = false;
        }
        return scroller.computeScrollOffset();
    }

    @Override
    public final void fling(final int startX, final int startY, final int velocityX, final int velocityY, final int minX,
                            final int maxX, final int minY, final int maxY) {
        // The two trailing zeros give no overscroll range on either axis, so the fling stops at
        // the given min and max bounds.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    @Override
    public final void forceFinished() {
        // Stops the animation where it is, so getCurrX and getCurrY keep the last computed
        // position rather than jumping to the fling's end.
        scroller.forceFinished(true);
    }

    @Override
    public final boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public final int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public final int getCurrY() {
        return scroller.getCurrY();
    }

}
