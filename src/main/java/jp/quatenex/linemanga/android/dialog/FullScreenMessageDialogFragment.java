/*
 * Shows a plain alert whose message and integer type come from the fragment arguments, with
 * buttons and dismissal that depend on that type. newInstance stores both values, onCreate reads
 * them back, and onCreateDialog picks the button and sets isEssentialOrForce, which onDismiss and
 * onKey read afterwards. Types 990001 and 990002 give a non-cancellable alert whose button or back
 * key leads away from the activity. Any other type gives a cancellable alert with no button.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.utils.Utils;

public class FullScreenMessageDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Stays null when the fragment has no arguments.
     */
    private String message;
    /**
     * Becomes -1 when the arguments lack "dialog_type", and stays 0 with no arguments at all; both
     * values fall into the default branch of onCreateDialog.
     */
    private int dialogType;
    /**
     * True means cancellable. It is set in onCreateDialog and read by onDismiss and onKey, so it
     * only has meaning once the dialog has been created.
     */
    private boolean isEssentialOrForce;

    /**
     * The keys "dialog_type" and "msg" must match the ones onCreate reads.
     */
    public static FullScreenMessageDialogFragment newInstance(String message, int type) {
        FullScreenMessageDialogFragment fragment = new FullScreenMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", type);
        args.putString("msg", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null) {

            message = arguments.getString("msg");
            dialogType = arguments.getInt("dialog_type", -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The type only chooses the button and cancellability. For example, 990002 gives an OK
        // button that closes the activity, while 12345 falls to default and gets no button.
        switch (dialogType) {
            case 990001:
                isEssentialOrForce = false;
                builder.setNeutralButton(R.string.lm_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the hosting activity to Utils.openMarket, and the activity itself
                        // stays open.
                        Utils.openMarket(FullScreenMessageDialogFragment.this.getActivity());

                    }
                });
                break;
            case 990002:
                isEssentialOrForce = false;
                builder.setNeutralButton(R.string.lm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishOrGoHome();
                    }
                });
                break;
            default:
                isEssentialOrForce = true;
                break;
        }
        Dialog d = builder.create();
        // For the two known types, back and outside touches cannot cancel the alert.
        d.setCancelable(isEssentialOrForce);
        // The fragment reapplies its own flag to the dialog once it is set up, so it gets the same.
        setCancelable(isEssentialOrForce);
        d.setCanceledOnTouchOutside(isEssentialOrForce);
        // The key listener sees the back key even when the dialog is not cancellable, which is how
        // back still leaves a non-cancellable alert.
        d.setOnKeyListener(this);
        return d;
    }

    /**
     * Uses finishWithoutConfirm when the host is the main activity and plain finish() for any
     * other host. getActivity() must be non-null when this runs.
     */
    private void finishOrGoHome() {
        if(getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity)getActivity()).finishWithoutConfirm();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Dismissal is passed to DialogFragment only for cancellable types, so for 990001 and 990002
     * the base dismissal handling does not run when the alert closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isEssentialOrForce) {
            super.onDismiss(dialog);
        }
    }

    /**
     * Every path returns false, leaving the default handling in place. For the non-cancellable
     * types that default cannot cancel, so back on release closes the activity instead.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (isEssentialOrForce) {
            return false;
        } else if (keyEvent.getAction() ==  KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            finishOrGoHome();
        }
        return false;
    }

}
