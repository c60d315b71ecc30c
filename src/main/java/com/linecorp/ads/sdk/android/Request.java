/*
 * Base for server requests: subclasses give the endpoint url and query string, and
 * getCommonQueryMap builds the parameters shared by every request from the Configuration
 * singleton.
 */
package com.linecorp.ads.sdk.android;

import java.util.HashMap;
import java.util.Map;

public abstract class Request {

	public abstract String getUrl();

	public abstract String getQuery();

	/**
	 * fillNullProperty runs before any field is read. The result is a new mutable HashMap, so
	 * callers can add their own keys, and its iteration order is unspecified.
	 */
	Map<String, String> getCommonQueryMap() {
		Configuration conf = Configuration.getInstance();

		conf.fillNullProperty();

		Map<String, String> params = new HashMap<String, String>();

		params.put("securitykey", conf.mSecurityKey);
		params.put("appid", conf.mAppId);
		params.put("userid", conf.mUserId);
		params.put("udid", conf.mUDID);
		params.put("os", conf.mOS);
		params.put("osver", conf.mOSVersion);
		params.put("country", conf.mCountry);
		params.put("lang", conf.mLang);
		params.put("locale", conf.mLocale);
		params.put("tz", conf.mTimeZone);
		params.put("utime", Util.getUnixTime());

		params.put("sdk", "1.5.3");

		params.put("adid", conf.mADID);
		params.put("appver", conf.mAppVersion);
		params.put("imei", conf.mIMEI);

		return params;
	}
}
