package com.linecorp.advertise.family.model;

/**
 * Plain holder with public mutable fields; nothing here fills or validates them.
 */
public class ConfigStore {
	/**
	 * The AppId
	 */
	public java.lang.String appId;
	
	/**
	 * The AppKey.
	 */
	public java.lang.String appKey;
	
	/**
	 * The Platform.
	 */
	public java.lang.String platform;
	
	/**
	 * The Version of SDK.
	 */
	public java.lang.String version;
	
	/**
	 * The Language.
	 */
	public java.lang.String language;
	
	/**
	 * The Advertise ID.
	 */
	public java.lang.String advertiseId;

	/**
	 * What the ad requests send about the app and its user (read by AdvertiseLoader).
	 */
	public java.lang.String appVersion;
	public java.lang.String userCountry;
	public java.lang.String memberId;
	public java.lang.String contentKeyword;
	public java.lang.String contentLanguage;
}
