/*
 * Holds build-wide settings as mutable static fields: server and flavor selectors, debug and
 * logging flags, API and contact URLs, and URL regexes.
 */
package jp.quatenex.linemanga.android.setting;

public class BuildType {
	public static int serverType = 1;
	public static int buildFlavor = 0;
	public static boolean debugMode = false;
	public static boolean loggingEnabled = true;
	public static String apiBaseUrl = "https://api.apphost.example";
	public static String unusedString = null;
	public static String profileApiBaseUrl = "https://profile-api.apphost.example";
	public static String contactUrl = "https://contact.service.example/serviceId/10282";
	public static String contactServiceId = "YOUR_SERVICE_ID";
	private static String legacyUrlPattern = "https://app\\.legacy\\.example";
	private static String lineUrlPattern = "https://[^/?#\\\\]+\\.service\\.example";
	/**
	 * Anchored alternation of the two private patterns that requires a slash after the host; a
	 * subdomain of service.example followed by "/path" matches.
	 */
	public static String allowedUrlPattern = "^(?:" + legacyUrlPattern + "|" + lineUrlPattern + ")/.*";
	public static String releaseChannelName = "Sample_App_Global-sampleapp-android-global-release";
	public static String webUrlPattern = "^https://web\\.service\\.example/.*";
}
