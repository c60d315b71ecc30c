/*
 * Base for showing, hiding and releasing an overlay view on an Activity. A factory picks
 * ModernViewHandler on API level 11 or higher and LegacyViewHandler below that. Subclasses report
 * visibility through listener, which is never null.
 */
package jp.obvanex.sdk.android.ui.overlay;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class ViewHandler {
    /**
     * Shared listener that ignores events, so subclasses can call listener.onStateChanged without
     * checking for null.
     */
    private static final StateListener DEFAULT_LISTENER = new StateListener(){
        @Override
        public final void onStateChanged(boolean showing) {
        }
    };
    protected Activity activity;
    protected StateListener listener = DEFAULT_LISTENER;
    protected int mode;
    protected View view;

    protected ViewHandler(Activity activity, View view, int mode) {
        this.activity = activity;
        this.view = view;
        this.mode = mode;
    }

    public static ViewHandler create(Activity activity, View view, int mode) {
        if (Build.VERSION.SDK_INT >= 11) {
            return new ModernViewHandler(activity, view, mode);
        } else {
            return new LegacyViewHandler(activity, view, mode);
        }
    }

    public abstract void show();

    public void setStateListener(StateListener listener) {
        // Passing null restores the ignoring listener instead of storing null.
        this.listener = listener == null ? DEFAULT_LISTENER : listener;
    }

    public abstract void hide();

    public abstract void release();

    public interface StateListener {
        public void onStateChanged(boolean isShowing);
    }

}
