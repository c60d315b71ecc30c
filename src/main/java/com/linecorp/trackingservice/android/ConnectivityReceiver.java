/*
 * Reports each connectivity broadcast to an observer as connected or disconnected, based on the
 * active network the ConnectivityManager returns at the moment of delivery.
 */
package com.linecorp.trackingservice.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.linecorp.trackingservice.android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "TrackingService." + ConnectivityReceiver.class.getSimpleName();

    private final ConnectionObserver observer;

    public ConnectivityReceiver(ConnectionObserver observer) throws Exception  {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // No active network and a network that is present but not connected both count as
        // disconnected; only the connected case is logged.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            Log.debug(TAG, "onConnect : " + activeNetInfo.getTypeName());
            observer.onConnected();
        } else {
            observer.onDisconnected();
        }
    }

    /**
     * Receives one call per broadcast, so repeated broadcasts can report the same state more than
     * once.
     */
    public interface ConnectionObserver {
        void onConnected();
        void onDisconnected();
    }
}
