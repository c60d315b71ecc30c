/*
 * Holds the app's identifiers and the device facts that requests are built from, in one lazily
 * created shared instance. update stores the caller's keys, and setDeviceInfo then reads
 * telephony, locale, time zone and package data from the context given to setupContext, so
 * setupContext must be called first. The advertising ID is fetched on a separate thread only the
 * first time. The callback runs at the end of that thread on the first call, and synchronously at
 * the end of setDeviceInfo on later calls. fillNullProperty replaces identifiers that are still
 * null with placeholder strings.
 */
package com.linecorp.ads.sdk.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.TimeZone;

public class Configuration {
	private final boolean SDK_DEBUG = false;
	public boolean debug;
	Context mContext;
	String mSecurityKey = null;
	String mAppId = null;
	String mUserId = null;
	String mUDID = null;
	String mADID = null;
	String mOS = null;
	String mOSVersion = null;

	String mCountry = null;
	String mLang = null;
	String mLocale = null;
	String mTimeZone = null;
	String mAppVersion = null;
	String mIMEI = null;
	/**
	 * Set as soon as the advertising-ID thread starts, not when the ID arrives, so later updates
	 * skip the fetch even if it failed.
	 */
	boolean mADIDGot = false;

	private static Configuration instance = null;

	protected Configuration() {
		// Exists only to defeat instantiation.
	}

	private Thread getADIDThread(final Runnable callback) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				mADIDGot = true;
				// Get Advertising ID
				AdvertisingIdClient.Info info = null;
				try {
					info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
				} catch (IOException | GooglePlayServicesNotAvailableException e) {
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
				// info stays null when Play services is unavailable or the lookup throws; mADID
				// then keeps its previous value, and the callback still runs.
				if (info != null) {
					mADID = info.getId();
					boolean isLAT = info.isLimitAdTrackingEnabled();
					Util.debug(debug, "---------------");
					Util.debug(debug, "Id: " + mADID );
					Util.debug(debug, "isLAT: " + isLAT);
					Util.debug(debug, "---------------");
					WebViewCommonEventHandler.updateADID(mADID);
				}
				if(callback != null) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Lazy creation without synchronization; the first caller creates the instance.
	 */
	public static Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	private void setDeviceInfo(Runnable callback) {
		Util.debug(SDK_DEBUG, "");
		TelephonyManager tManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		Thread adidThread = null;
		mIMEI = Util.getStringOrDefault(tManager.getDeviceId(), "imei");
		// The UDID is a sha256 of the device ID with a fixed first argument; both fields fall back
		// to the literal "imei" or "udid" when null.
		mUDID = Util.getStringOrDefault(Util.sha256(
				"ce98e8221ce0641eac8b877198aee5eb", tManager.getDeviceId()), "udid");
		Util.debug(debug, "Device ID:" + mUDID);
		//Get ADID Thread
		if(!mADIDGot){
			adidThread =  getADIDThread(callback);
		}
		mOS = "Android";
		mOSVersion = Util.getStringOrDefault(Build.VERSION.RELEASE, "0");
		// The SIM country is preferred, and the locale's country is used only when the SIM reports
		// none.
		if (Util.isEmpty(tManager.getSimCountryIso())) {
			mCountry = mContext.getResources().getConfiguration().locale
					.getCountry();
		} else {
			mCountry = tManager.getSimCountryIso();
		}
		mLang = mContext.getResources().getConfiguration().locale
				.getLanguage();
		Util.debug(SDK_DEBUG, "");
		mLocale = Util.getStringOrDefault(mContext.getResources()
				.getConfiguration().locale.toString(), "locale");
		// Raw offset in milliseconds, without daylight saving; for example, UTC+9 gives
		// "32400000".
		mTimeZone = String
				.valueOf(TimeZone.getDefault().getRawOffset());
		Util.debug(SDK_DEBUG, "");
		try {
			final int versionCode = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0).versionCode;
			mAppVersion = Integer.toString(versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// just suppress the exception
		}
		// On the first call mADIDGot is still false here because the thread has not started, so
		// the callback is left to that thread.
		if(mADIDGot && callback != null) {
			callback.run();
		}

		if(adidThread != null){
			adidThread.start();
		}
	}

	public void fillNullProperty() {
		mSecurityKey = Util.getStringOrDefault(mSecurityKey, "securitykey");
		mAppId = Util.getStringOrDefault(mAppId, "appid");
		mUserId = Util.getStringOrDefault(mUserId, "userid");
		mUDID = Util.getStringOrDefault(mUDID, "udid");
		mADID = Util.getStringOrDefault(mADID, "adid");
		mAppVersion = Util.getStringOrDefault(mAppVersion, "0");
	}

	public void setupContext(Context context) {
		// Only the first context is kept; later calls are ignored.
		if (mContext == null) {
			mContext = context;
		}
	}

	public void update(String securityKey, String appId, String userId, final Runnable callback) {
		mSecurityKey = securityKey;
		mAppId = appId;
		mUserId = userId;
		Util.debug(debug, "Security Key:" + (mSecurityKey == null ? "null" : "****"));
		Util.debug(debug, "Application ID:" + mAppId);
		Util.debug(debug, "User ID:" + mUserId);
		setDeviceInfo(callback);
	}
}
