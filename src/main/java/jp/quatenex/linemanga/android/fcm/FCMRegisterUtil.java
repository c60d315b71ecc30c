/*
 * register and unregister each start a background thread that talks to the server through API. The
 * outcome goes into two preference flags, registered and pending, through setState, and
 * isRegistered and QuickstartPreferences.isRegistrationPending read them back. A successful
 * register also sends REGISTRATION_COMPLETE as a local broadcast. Push counts as available when
 * the Play services package is installed.
 */
package jp.quatenex.linemanga.android.fcm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.utils.DebugLog;

/**
 * Registers the device's push token with the server (api/notification/register) and removes it.
 */
public class FCMRegisterUtil {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Push needs Google Play services on the device.
     */
    public static boolean isAvailable(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is not installed, which is
        // the only way this method returns false.
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPushSupported(Context context) {
        return isAvailable(context);
    }

    public static boolean isRegistered(Context context) {
        return QuickstartPreferences.preferences(context).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
    }

    /**
     * Sends the push token to the server in the background; without a token yet the registration stays pending.
     */
    public static void register(Context context) {
        // The application context is kept because the thread may outlive the caller, for example
        // an Activity.
        final Context appContext = context.getApplicationContext();
        if (!isAvailable(appContext)) {
            // Without Play services the device is marked unregistered and pending, the same state
            // as a failed send.
            setState(appContext, false, true);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = FirebaseInstanceId.getInstance().getToken();
                try {
                    // A null token skips the request, so sent is false and the state becomes
                    // pending.
                    boolean sent = token != null && new API(appContext).registerRegistrationId(token);
                    // Here the two flags are written as opposites: success gives registered true
                    // and pending false, and failure gives the reverse.
                    setState(appContext, sent, !sent);
                    if (sent) {
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
                    }
                } catch (Exception e) {
                    DebugLog.log("%s", e);
                    setState(appContext, false, true);
                }
            }
        }).start();
    }

    public static void unregister(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flags are cleared only when the server confirms. A false answer or an
                    // exception leaves them as they were.
                    if (new API(appContext).unregisterRegistrationId()) {
                        setState(appContext, false, false);
                    }
                } catch (Exception e) {
                    DebugLog.log("%s", e);
                }
            }
        }).start();
    }

    private static void setState(Context context, boolean registered, boolean pending) {
        QuickstartPreferences.preferences(context).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, registered)
                .putBoolean(QuickstartPreferences.REGISTRATION_PENDING, pending)
                .apply();
    }

    /**
     * A channel whose notifications make no sound, e.g. the download progress.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String name) {
        // The name serves as both the channel id and the visible name. NotificationChannel needs
        // API 26, and @TargetApi adds no runtime check, so callers must check Build.VERSION first.
        NotificationChannel channel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
