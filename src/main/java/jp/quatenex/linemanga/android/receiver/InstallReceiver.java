/*
 * Forwards each received broadcast unchanged to a new Adjust SDK referrer receiver, so install
 * referrer data reaches Adjust.
 */
package jp.quatenex.linemanga.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
