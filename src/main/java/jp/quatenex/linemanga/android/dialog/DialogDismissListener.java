/*
 * Callback that receives the DialogFragment that was dismissed.
 */
package jp.quatenex.linemanga.android.dialog;

import android.support.v4.app.DialogFragment;

public interface DialogDismissListener {
    public void onDismiss(DialogFragment dialog);
}
