/*
 * Estimates the soft keyboard's height with a zero-width, full-height popup window that resizes
 * with the input method. After each layout of the popup's view it compares the screen height with
 * the visible frame and reports the height to the listener. It also signals shown or hidden when
 * the result crosses 100 pixels. Reports begin only once the caller shows the popup, and nothing
 * is computed while listener is null.
 */
package jp.quatenex.linemanga.android.ui;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;

public class KeyboardHeightProvider  extends PopupWindow {
    private boolean keyboardShown = false;
    private View measurementView;
    private Activity activity;

    public View contentView;
    public Listener listener;

    public KeyboardHeightProvider(final Activity activity) {
        super();

        this.activity = activity;

        measurementView = LayoutInflater.from(this.activity).inflate(R.layout.view_mesurement,
                null, false);
        contentView = activity.findViewById(android.R.id.content);

        // ADJUST_RESIZE makes the popup's window shrink when the keyboard opens, which changes the
        // visible frame measured below.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        setContentView(measurementView);

        // Zero width keeps the popup from covering content, while full height lets its frame span
        // the screen.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        measurementView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point screenSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

                Rect rect = new Rect();
                measurementView.getWindowVisibleDisplayFrame(rect);

                if (listener != null) {
                    int keyboardHeight;
                    // With display cutout state, the visible frame's height is used instead of its
                    // bottom edge. For example, a 2000 px screen whose frame ends at 1200 gives
                    // 800, which is above the threshold.
                    if (LineManga.hasDisplayCutoutState()) {
                        keyboardHeight = screenSize.y - rect.height();
                    } else {
                        keyboardHeight = screenSize.y - rect.bottom;
                    }

                    boolean isKeyboardShown = keyboardHeight > 100;

                    // Shown and hidden fire only when the state changes, while the height is
                    // reported on every layout.
                    if (keyboardShown != isKeyboardShown) {
                        keyboardShown = isKeyboardShown;

                        if (keyboardShown) {
                            listener.onKeyboardShown();
                        } else {
                            listener.onKeyboardHidden();
                        }
                    }

                    listener.onKeyboardHeightChanged(keyboardHeight);
                }
            }
        });
    }

    public interface Listener {
        void onKeyboardHeightChanged(int height);

        void onKeyboardShown(); // キーボードが表示された

        void onKeyboardHidden(); // キーボードが非表示になった
    }
}
