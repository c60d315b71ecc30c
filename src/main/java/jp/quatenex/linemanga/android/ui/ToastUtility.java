package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the app's toasts with the application context, so a toast outlives the screen that asked
 * for it. The callers name the same two calls (a string resource, or a text with a duration) in
 * several ways.
 */
public class ToastUtility {
    private final Context context;

    public ToastUtility(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public final void show(CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public final void show(int resId) {
        show(context.getText(resId), Toast.LENGTH_SHORT);
    }

    public final void showToast(CharSequence text, int duration) {
        show(text, duration);
    }

    public final void showToast(int resId) {
        show(resId);
    }

    public final void showText(CharSequence text, int duration) {
        show(text, duration);
    }

    public final void showTextRes(int resId) {
        show(resId);
    }

    public final void showResource(int resId) {
        show(resId);
    }

    public final void showToastResource(int resId) {
        show(resId);
    }

    public final void showToastMessage(CharSequence text, int duration) {
        show(text, duration);
    }

    public final void showToastText(CharSequence text, int duration) {
        show(text, duration);
    }

    public final void showToastWithDuration(CharSequence text, int duration) {
        show(text, duration);
    }

    public final void showFullScreenMessage(CharSequence text, int duration) {
        show(text, duration);
    }
}
