/*
 * Shows one of two tutorial overlay layouts, chosen by the "type" string argument, and closes it
 * on the confirm button, a tap on the main area or the back key. The layout id is resolved lazily
 * the first time onCreateView or onCreateDialog needs it, then cached in layoutId. bindViews wires
 * the clicks and hides bookmark hints, and it runs again whenever a configuration change
 * re-inflates the layout. Those three close paths go through dismissTutorial, which also notifies
 * a host activity that implements DialogDismissListener.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quatenex.linemanga.android.R;

public class OverlayTutorialDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Each constant ties a tutorial type to its layout, and the "type" argument must hold the name
     * of one of these constants.
     */
    public enum OverlayTutorialType {

        FREE_VIEWER(jp.linebd.lbdmanga.R.layout.tutorial_free_viewer_layout),
        PAID_VIEWER(jp.linebd.lbdmanga.R.layout.tutorial_paid_viewer_layout);

        final int layoutId;

        OverlayTutorialType(int layoutId) {
            this.layoutId = layoutId;
        }
    }

    protected RelativeLayout tutorialMain;
    private TextView confirmButton;
    /**
     * Set in onAttach only when the host activity implements DialogDismissListener; otherwise it
     * stays null and dismissTutorial skips the callback.
     */
    DialogDismissListener dismissListener;

    /**
     * -1 marks the layout as not yet resolved.
     */
    private int layoutId = -1;
    private String tutorialType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layoutId == -1) {
            resolveLayoutId();
        }
        View view = inflater.inflate(layoutId, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        confirmButton = (TextView) view.findViewById(R.id.confirmed_btn);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTutorial();
                }
            });
        }

        tutorialMain = (RelativeLayout) view.findViewById(R.id.tutorial_main);
        if (tutorialMain != null) {
            tutorialMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTutorial();
                }
            });
        }

        Bundle bundle = getArguments();
        // When "HIDE_BOOKMARK" is true, the three bookmark views are hidden. Each lookup is
        // null-checked because a given layout may not contain that view.
        if (bundle != null && bundle.containsKey("HIDE_BOOKMARK") && bundle.getBoolean("HIDE_BOOKMARK", false)) {
            View bookmark = view.findViewById(R.id.viewer_tutorial_bookmark);
            if (bookmark != null) {
                bookmark.setVisibility(View.GONE);
            }
            bookmark = view.findViewById(R.id.viewer_tutorial_bookmark_text);
            if (bookmark != null) {
                bookmark.setVisibility(View.GONE);
            }
            bookmark = view.findViewById(R.id.viewer_shiori_off);
            if (bookmark != null) {
                bookmark.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getActivity() instanceof DialogDismissListener) {
            dismissListener = (DialogDismissListener) getActivity();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            dismissTutorial();
        }
        // Back on release closes the tutorial, and returning false still lets the dialog apply its
        // default back handling.
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (layoutId == -1) {
            resolveLayoutId();
        }

        View layout = getActivity().getLayoutInflater().inflate(layoutId, null, false);
        Dialog d = new Dialog(getActivity(), jp.linebd.lbdmanga.R.style.modal_dialog_theme);
        d.setTitle(null);
        d.setContentView(layout);
        d.setOnKeyListener(this);

        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Each time the fragment starts, the window drops the fullscreen flag and is stretched
            // to fill its parent in both directions.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void dismissTutorial() {
        // getDialog can be null, so the dismissal is guarded, and the listener is still notified
        // either way.
        if (getDialog() != null)
            this.getDialog().dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the enum name from "type" and caches the matching layout. valueOf throws when the
     * string is null or names no constant: a missing "type" gives a NullPointerException, and
     * "FREE" gives an IllegalArgumentException.
     */
    private int resolveLayoutId() {

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("type")) {
            tutorialType = arguments.getString("type");
        }

        OverlayTutorialType type = OverlayTutorialType.valueOf(tutorialType);
        layoutId = type.layoutId;

        return layoutId;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, a fresh copy of the layout is inflated and rebound so
        // resources for the new configuration apply, and it then replaces the dialog's content.
        if (getDialog() != null) {
            View view = getActivity().getLayoutInflater().inflate(layoutId, null, false);
            bindViews(view);
            getDialog().setContentView(view);
        }
    }

}
