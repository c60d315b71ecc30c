/*
 * Static helpers for an activity's window: the status bar height, the closing transition, and
 * showing or hiding the soft keyboard.
 */
package jp.quatenex.linemanga.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import jp.linebd.lbdmanga.R;

/**
 * Status bar, soft keyboard and activity transitions.
 */
public class WindowUtils {

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status bar dimension by name; getIdentifier gives 0 when it is
        // not found, and the height is then 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * The closing animation of a finished activity.
     */
    public static void applyFinishTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity) {
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
