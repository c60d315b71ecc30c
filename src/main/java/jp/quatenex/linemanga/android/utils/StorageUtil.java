/*
 * Checks free space on internal data storage and, when it is mounted, on external storage. A
 * one-off warning dialog is shown if either is at or below 50 MiB (52,428,800 bytes).
 * getAvailableExternalBytes returns -1 for unmounted external storage, so that case never triggers
 * the warning.
 */
package jp.quatenex.linemanga.android.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class StorageUtil {

    /**
     * Free bytes are available blocks times block size; -1 marks external storage that is not
     * mounted.
     */
    private static long getAvailableExternalBytes() {
        long blockSize;
        long availableBlocks;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
        return -1;
    }

    public static void checkStorageSpace(final FragmentActivity activity) {
        // Any failure while reading file system stats is swallowed and shows nothing.
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long bytesAvailable = blockSize * availableBlocks;
            // && binds tighter than ||, so the warning shows when internal space is low, or when
            // external space is low and external storage is mounted.
            if (bytesAvailable <= 50 * 1024 * 1024
                    || getAvailableExternalBytes() <= 50 * 1024 * 1024 && getAvailableExternalBytes() != -1) {
                // The tag lookup keeps repeated checks from stacking more than one warning dialog.
                if (activity.getSupportFragmentManager().findFragmentByTag("storage_confirm") == null) {
                    new CommonDialog.DialogBuilder(activity).setMessage(activity.getString(R.string.storage_confirm_dialog_body)).hideOkButton()
                            .setCancelText(activity.getString(R.string.lm_ok)).showWithTag(activity.getSupportFragmentManager(), "storage_confirm");
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) e.printStackTrace();
        }
    }
}
