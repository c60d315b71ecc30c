package jp.quatenex.common.android.notice.notification.view;

import android.content.Context;

/**
 * Notice popups in the device's own alert dialog style.
 */
public class SystemDialogBuilder extends DialogBuilder {

	public SystemDialogBuilder(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
