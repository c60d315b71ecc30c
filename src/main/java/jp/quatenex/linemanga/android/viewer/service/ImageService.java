/*
 * Android service that is started but not bound, since onBind returns null. onStart records the
 * running instance in a static field, gets the notification manager and fills five notification
 * icon ids. onDestroy does cleanup only when the shared downloadStatus is 100. It marks status
 * 301, reports the failure to LineManga, cancels all network requests, releases the wake lock,
 * unregisters the receiver and clears the static listeners and instance. In every case it ends
 * with stopSelf().
 */
package jp.quatenex.linemanga.android.viewer.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.viewer.data.IImageServiceListener;
import jp.quatenex.linemanga.android.viewer.data.IThumbnailListener;
import jp.quatenex.linemanga.android.viewer.net.NetworkController;
import jp.quatenex.linemanga.android.viewer.util.DebugMsg;

public class ImageService extends Service implements IThumbnailListener {
    /**
     * Static, so it is shared across service instances and read by onDestroy of whichever instance
     * is ending.
     */
    private static int downloadStatus;
    private static IImageServiceListener serviceListener;
    private static IThumbnailListener thumbnailListener;
    private int animationFrame;
    private Context context;
    private String errorMessage;
    private int failureCode;
    private int lastProgress;
    private NetworkController networkController;
    /**
     * Five frames, filled in onStart.
     */
    private int[] notificationIcons;
    private NotificationManager notificationManager;
    private String pendingTitle;
    private int progressCount;
    private BroadcastReceiver receiver;
    private int retryCount;
    private PowerManager.WakeLock wakeLock;
    private static ImageService instance = null;
    public static ImageService$DownloadListenerSync downloadListenerSync = null;

    public ImageService() {
        wakeLock = null;
        this.networkController = null;
        this.progressCount = 0;
        this.retryCount = 0;
        this.failureCode = -1;
        this.animationFrame = 0;
        this.lastProgress = 0;
        this.notificationIcons = new int[5];
        this.pendingTitle = null;
        this.errorMessage = null;
        this.receiver = null;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        DebugMsg.noOpTwo();
        new StringBuilder("destroyToonImageService:").append(this);
        DebugMsg.noOpTwo();
        new StringBuilder("downloadStatus:").append(downloadStatus);
        DebugMsg.noOpTwo();
        // Any other status skips all cleanup below and goes straight to stopSelf().
        if (downloadStatus == 100) {
            downloadStatus = 301;
            String errorMessage = this.errorMessage;
            int failureCode = this.failureCode;
            new StringBuilder("handleDownloadFailed:").append(errorMessage).append(",").append(failureCode);
            DebugMsg.noOpTwo();
            LineManga.onDownloadFailed();
            // downloadStatus was set to 301 just above, so the first branch runs and requests are
            // canceled with status 2. DownloadThread.fail() keeps status 2 instead of turning it
            // into 3.
            if (downloadStatus == 300 || downloadStatus == 301) {
                this.networkController.cancelAll(2);
                DebugMsg.noOpTwo();
            } else {
                this.networkController.cancelAll(3);
                DebugMsg.noOpTwo();
            }
            if (this.wakeLock != null) {
                // release() is called only while the lock is held, since releasing an unheld
                // reference-counted wake lock throws.
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
                this.wakeLock = null;
            }
            if (this.receiver != null) {
                // unregisterReceiver throws for a receiver that is not registered. The field is
                // cleared only when unregistering succeeds.
                try {
                    unregisterReceiver(this.receiver);
                    this.receiver = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (serviceListener != null) {
                serviceListener = null;
            }
            if (thumbnailListener != null) {
                thumbnailListener = null;
            }
            if (downloadListenerSync != null) {
                // Cleared under the object's lock so another thread holding it never sees a
                // half-cleared list.
                synchronized (downloadListenerSync) {
                    if (downloadListenerSync.listeners != null) {
                        downloadListenerSync.listeners.clear();
                        downloadListenerSync.listeners = null;
                    }
                    downloadListenerSync = null;
                }
            }
            instance = null;
        }
        stopSelf();
        super.onDestroy();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        DebugMsg.noOpOne();
        instance = this;
        this.context = LineManga.getInstance().getApplicationContext();
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.context.getSystemService("notification");
        this.notificationIcons[0] = R.drawable.indicator_noti_ani01;
        this.notificationIcons[1] = R.drawable.indicator_noti_ani02;
        this.notificationIcons[2] = R.drawable.indicator_noti_ani03;
        this.notificationIcons[3] = R.drawable.indicator_noti_ani04;
        this.notificationIcons[4] = R.drawable.indicator_noti_ani05;
    }
}
