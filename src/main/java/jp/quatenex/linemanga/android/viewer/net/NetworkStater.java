/*
 * Keeps one shared instance that listens for connectivity-change broadcasts and, on each one,
 * posts a pass over the registered listeners to its handler's thread. It also answers on-demand
 * questions about Wi-Fi or WiMAX connection, the Wi-Fi radio, any data connection and airplane
 * mode. Listeners are added straight to the public list. release() unregisters the receiver,
 * empties the list and drops the instance, so the next getInstance() builds a new one and
 * registers again.
 */
package jp.quatenex.linemanga.android.viewer.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class NetworkStater {
    /**
     * Created lazily by getInstance() and set back to null by release().
     */
    private static NetworkStater instance = null;
    public ArrayList<INetworkStateChangedListener> listeners;
    private Context context;
    private Handler handler;
    private Runnable notifyListenersRunnable;
    private BroadcastReceiver connectivityReceiver = null;
    /**
     * Fetched lazily by the first query that needs it, then reused by later queries.
     */
    private ConnectivityManager connectivityManager;

    private NetworkStater(Context context) {
        this.context = context;
        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // first getInstance() call must come from a thread that has one; listener callbacks later
        // run on that thread.
        handler = new Handler();
        listeners = new ArrayList<>();

        // One runnable is reused for every broadcast, so each posted run walks whatever listeners
        // are registered at that moment.
        notifyListenersRunnable = new Runnable() {
            public void run() {
                if (listeners == null) {
                    return;
                }

                for (INetworkStateChangedListener listener : listeners) {
                    listener.onNetworkStateChanged();
                }
            }
        };

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((ConnectivityManager.CONNECTIVITY_ACTION).equals(intent.getAction())) {
                    // Posting defers the listener calls to the handler's thread instead of running
                    // them inside onReceive.
                    handler.post(notifyListenersRunnable);
                }
            }
        };

        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This registration lasts until release() unregisters it, and the context is held for the
        // instance's whole life.
        this.context.registerReceiver(this.connectivityReceiver, wifiFilter);
    }

    /**
     * Returns true if either the Wi-Fi or the WiMAX network reports connected; returns false when
     * both infos are null, neither is connected, or any exception is thrown.
     */
    public final boolean isWifiConnected() {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo wimaxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (info == null && wimaxInfo == null) {
                DebugLog.log("NetworkStaterwifiNetworkInfo is null.");
                return false;
            }
            if (info != null && info.isConnected()) {
                return true;
            }
            if (wimaxInfo != null && wimaxInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            DebugLog.log("NetworkStaterException during isWifiConnected(). - " + e.getLocalizedMessage());
        }
        return false;
    }

    public final boolean isWifiEnabled() {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public final boolean isNetworkConnected() {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo wimaxNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

            // True if mobile or Wi-Fi is connected, or if WiMAX is; for example, mobile null,
            // Wi-Fi disconnected and WiMAX connected makes the first part false and the second
            // true, giving true.
            return !((mobileNetworkInfo == null || !mobileNetworkInfo.isConnected()) && (wifiNetworkInfo == null || !wifiNetworkInfo.isConnected())) || !(wimaxNetworkInfo == null) && wimaxNetworkInfo.isConnected();
        } catch (Exception e) {
            DebugLog.log("NetworkStaterException during isNetworkConnected(). - " + e.getLocalizedMessage());
        }
        return false;
    }

    public final boolean isAirplaneModeOn() {
        try {
            // Reads the Global airplane-mode key through the System table with a default of 0, so
            // a missing setting counts as off and any nonzero value as on.
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public interface INetworkStateChangedListener {
        void onNetworkStateChanged();
    }

    /**
     * Only the first call's context is used; contexts passed to later calls are ignored until
     * release() resets the instance.
     */
    public static NetworkStater getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStater(context);
        }
        return instance;
    }

    public static void release() {
        if (instance == null) {
            return;
        }

        NetworkStater nsm = instance;
        try {
            // A failed unregister is only logged, so the listener list is still cleared and the
            // instance still reset afterward.
            nsm.context.unregisterReceiver(nsm.connectivityReceiver);
        } catch (Exception e) {
            DebugLog.log("NetworkStaterunregisterForWifiBroadcasts - exception.");
        }

        nsm.listeners.clear();

        instance = null;
    }
}
