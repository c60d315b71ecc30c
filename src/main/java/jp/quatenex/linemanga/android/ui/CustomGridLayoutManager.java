/*
 * Grid layout manager whose vertical scrolling can be switched off through the public
 * scrollEnabled flag; when it is false, canScrollVertically reports false whatever the base class
 * says.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class CustomGridLayoutManager extends GridLayoutManager {
    public boolean scrollEnabled = true;

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public final boolean canScrollVertically() {
        return this.scrollEnabled && super.canScrollVertically();
    }
}
