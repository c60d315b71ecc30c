/*
 * Turns network state changes into delivery actions: regaining a connection asks the delivery to
 * resume, which may wake a waiting delivery task, while losing it only logs.
 */
package com.linecorp.trackingservice.android;

import com.linecorp.trackingservice.android.util.Log;

class ConnectivityListener
    implements ConnectivityReceiver.ConnectionObserver
{
	final EventDelivery delivery;

	ConnectivityListener(EventDelivery eventdelivery)
	{
		super();

		delivery = eventdelivery;
	}

	@Override
	final public void onConnected()
	{
		Log.debug(EventDelivery.TAG, "onConnect");
		delivery.resumeDelivery();
	}

	@Override
	final public void onDisconnected()
	{
		Log.debug(EventDelivery.TAG, "onDisconnect");
	}
}
