/*
 * Behaves like its OverScroller-backed parent, except that computeScrollOffset always advances
 * exactly once and ignores the parent's reset flag.
 */
package jp.quatenex.linemanga.android.ui.crop.photoview.scrollerproxy;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IcsScroller extends GingerScroller {

    public IcsScroller(final Context context) {
        super(context);
    }

    @Override
    public final boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

}
