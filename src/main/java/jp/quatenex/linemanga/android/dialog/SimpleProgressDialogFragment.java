/*
 * Shows a progress layout on a transparent dialog and closes itself if it comes back from saved
 * state. newInstance stores a theme and sets "disable_restore_dialog" to true, and onCreate
 * applies the theme. onCreateView marks the fragment as restored when a saved state exists, and
 * onResume then dismisses that restored instance.
 */
package jp.quatenex.linemanga.android.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class SimpleProgressDialogFragment extends BaseDialogFragment {

    /**
     * True only when onCreateView received a saved state, meaning the fragment was recreated.
     */
    private boolean restored;

    public static SimpleProgressDialogFragment newInstance() {
        return newInstance(R.style.SimpleCustomDialog);
    }

    public static SimpleProgressDialogFragment newInstance(int theme) {
        SimpleProgressDialogFragment dialog = new SimpleProgressDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("disable_restore_dialog", true);
        args.putInt("dialog_theme", theme);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to SimpleCustomDialog when there are no arguments or no theme key.
        int theme = R.style.SimpleCustomDialog;
        if (getArguments() != null) {
            theme = getArguments().getInt("dialog_theme", R.style.SimpleCustomDialog);
        }
        setStyle(BaseDialogFragment.STYLE_NORMAL, theme);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // getDialog must be non-null here. The transparent window background leaves only the
        // inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_simple_progress, container, false);
        if (savedInstanceState != null) {
            restored = true;
        }
        return view;
    }

    @Override
    public void onResume() {
        DebugLog.trace();
        super.onResume();
        // A progress dialog restored from saved state has nothing left to wait for
        if (this.restored && getArguments().getBoolean("disable_restore_dialog")) {
            // The state-loss variant lets the removal commit even after state has been saved. Any
            // exception is printed only when debug is enabled.
            try {
                this.dismissAllowingStateLoss();
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }
}
