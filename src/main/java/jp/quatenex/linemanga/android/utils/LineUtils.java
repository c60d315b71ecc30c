/*
 * Checks whether an app with a fixed package name is installed and opens its market listing.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import jp.quatenex.linemanga.android.setting.AppConfig;

public class LineUtils {
	/**
	 * Scans the full installed-app list, compares package names exactly and returns true on the
	 * first match.
	 */
	public static boolean isLineAppInstalled(Context context) {
		List<ApplicationInfo> pkgList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo app : pkgList) {
			if ("jp.quatenex.line.android".equals(app.packageName)){
				return true; 
			}
		}
		return false;
	}
	
	public static void openLineMarket(Context context) {
		try{
			Uri uriMarket = Uri.parse("market://details?id=jp.quatenex.line.android");
			Intent intentMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
			context.startActivity(intentMarket);
		}catch(Exception e){
			if(AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
	}
}
