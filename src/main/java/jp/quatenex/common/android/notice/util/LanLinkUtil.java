package jp.quatenex.common.android.notice.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.StringUtils;

/**
 * Opens the links of notices: web pages in the browser, the host app's own links in the app, the
 * market link in the store, anything else in whatever app takes it.
 */
public final class LanLinkUtil {

	private LanLinkUtil() {
	}

	public static boolean checkAndExecuteWebLink(Activity activity, String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return false;
		}
		sendToBrowser(activity, url);
		return true;
	}

	/**
	 * A link that the host app itself handles (its own scheme) opens there.
	 */
	public static boolean checkAndExecuteLanLink(Activity activity, String url) {
		Context context = activity != null ? activity : LineNoticeConfig.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		start(context, intent);
		return true;
	}

	public static boolean checkAndExecutePlayStore(Activity activity, String marketUrl) {
		if (StringUtils.isEmpty(marketUrl) || !marketUrl.startsWith("market://")) {
			return false;
		}
		return start(activity != null ? activity : LineNoticeConfig.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
	}

	public static void sendToBrowser(Activity activity, String url) {
		if (StringUtils.isNotEmpty(url)) {
			start(activity != null ? activity : LineNoticeConfig.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	public static void sendLinkToApp(String url) {
		start(LineNoticeConfig.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static boolean start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
