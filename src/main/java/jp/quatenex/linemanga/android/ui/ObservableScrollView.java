/*
 * Passes each scroll change of a ScrollView on to one optional listener, and with no listener set
 * it scrolls as any ScrollView does.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each change of its scroll position to a listener.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Receives the new horizontal and vertical positions and the previous vertical one; the
     * previous horizontal position is not passed on.
     */
    public interface ScrollViewListener {
        void onScrollChanged(int scrollX, int scrollY, int oldScrollY);
    }

    private ScrollViewListener listener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener runs after super has handled the change, and only when one has been set.
        if (listener != null) {
            listener.onScrollChanged(l, t, oldt);
        }
    }
}
