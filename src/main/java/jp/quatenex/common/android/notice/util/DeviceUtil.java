package jp.quatenex.common.android.notice.util;

import android.content.Context;
import android.os.Build;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * Device and app facts that the notice server targets notices by.
 */
public final class DeviceUtil {

	private DeviceUtil() {
	}

	public static String getPlatformVer() {
		return Build.VERSION.RELEASE;
	}

	/** The host app's version name, "" when unknown. */
	public static String getAppVer() {
		Context context = LineNoticeConfig.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDevice() {
		return Build.MODEL;
	}
}
