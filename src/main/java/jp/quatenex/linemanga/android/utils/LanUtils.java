/*
 * Sets up and opens the notice library's boards (notice, help, terms) and builds the terms and
 * privacy URLs. Those URLs get a query string read from the shared LineNoticeConfig state, so the
 * language chosen by setNoticeLanguage only appears once that method has run. injectLineInfo
 * fetches the user profile asynchronously. Once the profile arrives, it pushes a Base64 block of
 * tab-separated device and network details into the first form of a contact page open in a
 * WebView. The remaining helpers match contact URLs and collect the values for that block.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.linebd.lbdmanga.R;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.util.LanguageUtil;
import jp.quatenex.common.android.notice.util.VersionUtil;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.LineApi;
import jp.quatenex.linemanga.android.data.LineProfileResult;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class LanUtils {

	/**
	 * Uses the stored region and language only when both are non-empty, and otherwise falls back
	 * to the device's default locale. The same language code becomes both the default and the
	 * current notice language.
	 */
	public static void setNoticeLanguage() {
		PrefUtils prefs = PrefUtils.getInstance(LineManga.getInstance());
		String country = prefs.getLineMangaRegion();
		String language = prefs.preferences.getString("line_manga_region_language", null);
		Locale locale;
		if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(language)){
			locale = new Locale(language, country);
		} else {
			locale = Locale.getDefault();
		}
		LineNoticeConfig.setDefaultLanguage(LanguageUtil.getLanguageCode(locale));
		LineNoticeConfig.setLanguage(LanguageUtil.getLanguageCode(locale));    
		LineNoticeConfig.setCountry(LanguageUtil.getCountryCode(locale));
	}

	/**
	 * The BoardInfo is stored in LineNoticeConfig before showBoard runs, so the header title and
	 * category are already set when the "notice" board opens.
	 */
	public static void showSystemNotice(Context context) {
		BoardInfo info = new BoardInfo();
		info.category = "notice";
		info.headerTitle = context.getString(R.string.announcement_from_system);
		LineNoticeConfig.setBoardInfo(info);
		LineNotice.showBoard("notice");
	}

	/**
	 * Same order as showSystemNotice: the info is stored first, then the "help" board is shown.
	 */
	public static void showHelp(Context context) {
		BoardInfo info = new BoardInfo();
		info.category = "help";
		info.headerTitle = context.getString(R.string.help);
		LineNoticeConfig.setBoardInfo(info);
		LineNotice.showBoard("help");
	}

	/**
	 * showBoardTerms sets the header first. The content key passed to showBoardContent comes from
	 * a string resource and is shown under the "terms" category.
	 */
	public static void showTerms(Context context) {
		showBoardTerms(context, R.string.terms_of_service);
		LineNotice.showBoardContent("terms", context.getString(R.string.lan_terms_agree));
	}
	
	public static void showPaymentLaw(Context context) {
		showBoardTerms(context, R.string.paylaw);
		LineNotice.showBoardContent("terms", context.getString(R.string.lan_terms_law));
	}

	public static void showSettlementTerms(Context context) {
		showBoardTerms(context, R.string.settlement);
		LineNotice.showBoardContent("terms", context.getString(R.string.lan_terms_settlement));
	}

	public static void showCommentGuide(Context context) {
		showBoardTerms(context, R.string.comment_review_guide);
		LineNotice.showBoardContent("terms", context.getString(R.string.lan_terms_comment_guide));
	}

	/**
	 * Shared by the four terms methods. It only records the header in LineNoticeConfig and shows
	 * nothing itself, so callers must follow it with showBoardContent.
	 */
	private static void showBoardTerms(Context context, int resId) {
		BoardInfo info = new BoardInfo();
		info.category = "terms";
		info.headerTitle = context.getString(resId);
		LineNoticeConfig.setBoardInfo(info);
	}
	
	/**
	 * Null or empty input returns false before the regex runs. matches() needs the whole string to
	 * fit: https only, and one of three hosts. The first host alternative accepts any path after a
	 * slash, while the other two need /cs/ right after the host.
	 */
	public static boolean isContactUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		return url.matches("^https://(?:contact\\.line\\.me|(?:line\\.naver\\.jp|line\\-web\\.naver\\.jp)/cs)/.*");
	}

	/**
	 * Compiled once. The ^ and $ anchors make find() act as a whole-string match, and the optional
	 * -beta accepts both host forms, with or without a path.
	 */
	private static final Pattern contactUrlPattern =
			Pattern.compile("^https://(?:contact-cc\\.line(?:-beta)?\\.me)(?:/.*)?$");

	/**
	 * Null returns false. Unlike isContactUrl, an empty string reaches the matcher, which rejects
	 * it.
	 */
	public static boolean isContactCcUrl(String url) {
		return url != null && contactUrlPattern.matcher(url).find();
	}

	/**
	 * The terms key comes from a string resource, and the appended query reflects whatever
	 * language and country LineNoticeConfig holds at call time.
	 */
	public static String getTermsUrl() {
		return ApiHelper.getBoardWebTermsUrl(LineManga.getInstance().getString(R.string.lan_terms_agree)) + buildNoticeQuery();
	}

	public static String getPrivacyPolicyUrl() {
		String url = AppConfig.isFeatureEnabled() ? LineManga.getInstance().getString(R.string.lan_privacy_policy_url) : LineManga.getInstance().getString(R.string.lan_privacy_policy_url);

		return url + buildNoticeQuery();
	}

	/**
	 * Produces "?lang=..&country=..&platformVer=..&appVer=..&device=..&userHash=.." in that fixed
	 * order, adding "&isNewly=true" only when LineNoticeConfig.isNewly() is true. Platform and app
	 * versions pass through VersionUtil with 2 and 3 as the second argument.
	 */
	private static String buildNoticeQuery() {
		StringBuilder query = new StringBuilder("?");
		query.append(buildQueryParam("lang", LineNoticeConfig.getLanguage()));
		query.append("&");
		query.append(buildQueryParam("country", LineNoticeConfig.getCountry()));
		query.append("&");
		query.append(buildQueryParam("platformVer", VersionUtil.getNormalizedVersion(jp.quatenex.common.android.notice.util.DeviceUtil.getPlatformVer(), 2)));
		query.append("&");
		query.append(buildQueryParam("appVer", VersionUtil.getNormalizedVersion(jp.quatenex.common.android.notice.util.DeviceUtil.getAppVer(), 3)));
		query.append("&");
		query.append(buildQueryParam("device", jp.quatenex.common.android.notice.util.DeviceUtil.getDevice()));
		query.append("&");
		query.append(buildQueryParam("userHash", ApiHelper.makeUserHash()));

		if (LineNoticeConfig.isNewly()) {
			query.append("&");
			query.append(buildQueryParam("isNewly", "true"));
		}

		return query.toString();
	}
	
	/**
	 * Joins name and value with "="; a null value becomes the text "null" through string
	 * concatenation.
	 */
	private static String buildQueryParam(String name, String value) {
		return name + "=" + value;
	}

	/**
	 * Returns at once if either argument is null. The profile request is asynchronous, so the
	 * WebView's URL is checked inside the callback against whatever page is loaded when the
	 * response arrives. No script runs if the mid is empty or the page matches neither contact
	 * pattern.
	 */
	public static void injectLineInfo(final Context context, final WebView webView) {

		if(context == null || webView == null){
			return;
		}
		LineApi lineApi = LineManga.createApi( LineApi.class );
		lineApi.getLineProfile().enqueue(new ApiCallback() {
			@Override
			public void success(ApiResponse apiResponse) {
				// The cast assumes the profile call always answers with a LineProfileResult.
				LineProfileResult lineProfileResult = (LineProfileResult) apiResponse;
				super.success(lineProfileResult);
				
				if (!TextUtils.isEmpty(lineProfileResult.getMid())) {
					String lineMid = lineProfileResult.getMid();
					
					// Tabs are stripped from the device name and OS version because tab is the
					// field separator, and a stray one would shift every later field.
					String lineDevice = DeviceUtil.getDeviceName().replaceAll("\t", "");
					String lineOsVersion = DeviceUtil.getOsVersion().replaceAll("\t", "");
					String lineAppVersion = LineManga.getAppVersion();
					String lineSimOperator = getSimOperator(context);
					String lineConnectionType = getConnectionType();
					String lineLocalIpAddress = getLocalIpAddress();
					
					// Nine fields, each followed by a tab: mid, device, OS version, app version,
					// two empty fields kept for position, SIM operator, connection type and local
					// IPv4 address.
					String lineInfoPlain = lineMid + "\t"
							+ lineDevice + "\t"
							+ lineOsVersion + "\t"
							+ lineAppVersion + "\t"
							+ "" + "\t"
							+ "" + "\t"
							+ lineSimOperator + "\t"
							+ lineConnectionType + "\t"
							+ lineLocalIpAddress + "\t";

					// NO_WRAP keeps the Base64 text on one line so it fits inside the
					// single-quoted JavaScript string below.
					String lineInfo = Base64.encodeToString(lineInfoPlain.getBytes(), Base64.NO_WRAP);
					// Builds a javascript: URL that adds a hidden input named lineInfo to the
					// first form in the document. Loading it with loadUrl runs the script in the
					// current page.
					String script = "javascript:var i = document.createElement('input');" + 
			    			"i.type='hidden';" +
			    			"i.name='lineInfo';" +
			    			"i.value='" + lineInfo + "';" +
			    			"var f = document.getElementsByTagName('form')[0];" +
			    			"f.appendChild(i);";
					
					if (isContactCcUrl(webView.getUrl()) || isContactUrl(webView.getUrl())) {
						webView.loadUrl(script);
					}
				}
			}
		});
	}
	
	/**
	 * Returns an empty string when no TelephonyManager is available.
	 */
	public static String getSimOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return "";
		} else {
			return tm.getSimOperatorName();
		}
	}
	
	public static String getConnectionType() {
		if (LineManga.getInstance().mobileConnected) {
			if (LineManga.getInstance().wifiConnected) {
				return "WIFI";
			} else {
				return "LTE/3G";
			}			
		} else {			
			return "None";
		}
	}

	/**
	 * Walks the interfaces in enumeration order and returns the first non-loopback address whose
	 * text has no ':', which is the first IPv4 one. Returns "" if none is found or if enumeration
	 * throws.
	 */
	public static String getLocalIpAddress() { 
		try { 
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String adReturn = inetAddress.getHostAddress();
						boolean isIPv4 = adReturn.indexOf(':') < 0;
						if(isIPv4){
							return adReturn;
						}
					}
				}
			}
		} catch (Exception ex) {}
		return "";
	}
}
