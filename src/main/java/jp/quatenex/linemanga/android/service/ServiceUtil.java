/*
 * Reports true only when ActivityManager lists DownloadService among the running services and
 * DownloadService.getInstance() returns a live instance.
 */
package jp.quatenex.linemanga.android.service;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {

    public static boolean isServiceRunning(Context context) {
        if (context == null)
            return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                // A matching class name alone is not enough. Without an instance the result is
                // false.
                return DownloadService.getInstance() != null;
            }
        }
        return false;
    }
}
