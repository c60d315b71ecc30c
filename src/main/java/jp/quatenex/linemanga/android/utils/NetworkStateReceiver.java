/*
 * Turns each connectivity broadcast into a call to its one observer: available when the active
 * network is connected, otherwise unavailable.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its observer when the network becomes available or unavailable (register it for
 * {@link ConnectivityManager#CONNECTIVITY_ACTION}).
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface Observer {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    private final Observer observer;

    public NetworkStateReceiver(Observer observer) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The state is read from the system at receipt, not from the intent; no manager or no
        // active network counts as unavailable, and the observer is called on every broadcast even
        // when nothing changed.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            observer.onNetworkAvailable();
        } else {
            observer.onNetworkUnavailable();
        }
    }
}
