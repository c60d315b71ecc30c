/*
 * Broadcast receiver bound to the main activity that retries FCM registration. For any intent it
 * receives, it calls FCMRegisterUtil.register only while QuickstartPreferences reports
 * registration as pending, so broadcasts arriving when nothing is pending do nothing.
 */
package jp.quatenex.linemanga.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quatenex.linemanga.android.fcm.FCMRegisterUtil;
import jp.quatenex.linemanga.android.fcm.QuickstartPreferences;

class FcmRegisterReceiver extends BroadcastReceiver {

	final LineMangaMainActivity activity;


	FcmRegisterReceiver(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		if (QuickstartPreferences.isRegistrationPending(activity)) {
			FCMRegisterUtil.register(activity);
		}
	}

}
