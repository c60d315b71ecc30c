/*
 * Shows a notice in a NoticeDialogFragment, added under a fixed tag so that at most one such
 * dialog is attached at a time.
 */
package jp.quatenex.linemanga.android.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.quatenex.linemanga.android.data.Notice;
import jp.quatenex.linemanga.android.fragment.NoticeDialogFragment;

public class NoticeUtil {

    public static void showNoticeDialog(FragmentActivity fragmentActivity, Notice notice) {
        NoticeDialogFragment dialog = new NoticeDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("notice", notice);
        dialog.setArguments(args);

        FragmentManager manager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // If a dialog with this tag is already present, the new one is dropped and the transaction
        // that was begun is never committed.
        Fragment prev = manager.findFragmentByTag("NOTICE_DIALOG_FRAGMENT");
        if (prev != null) {
            return;
        }

        transaction.add(dialog, "NOTICE_DIALOG_FRAGMENT");
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, but then the dialog is not restored with that state.
        transaction.commitAllowingStateLoss();
    }

}
