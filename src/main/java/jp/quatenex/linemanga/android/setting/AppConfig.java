package jp.quatenex.linemanga.android.setting;

public class AppConfig {

    private static final String[] serverTypes = new String[]{"REAL", "DEV", "BETA"};

    public static boolean debugEnabled = false;
    public static final boolean DEBUG = false;
    public static boolean testMode = false;

    private static String apiUrl;
    private static String profileApiUrl;

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * This build serves the regions outside Japan.
     */
    public static boolean isGlobal() {
        return true;
    }

    /**
     * Reads the servers' base URLs again from the settings (system properties linemanga.api.url and
     * linemanga.profile.api.url); the hosts below are the defaults.
     */
    public static void refresh() {
        apiUrl = System.getProperty("linemanga.api.url", "https://manga-api.apps.example/");
        profileApiUrl = System.getProperty("linemanga.profile.api.url", "https://manga-profile-api.apps.example/");
    }

    public static String getServerType() {
        // Always the first entry, "REAL". DEV and BETA are never returned.
        return serverTypes[0];
    }

    public static int getVersionCode() {
        // Always 0, whatever build this is.
        return 0;
    }

    /**
     * MARKET Type
     *
     * @return
     */
    public static String getMarketName() {
        return "GOOGLE";
    }

    /**
     * REST API URL
     */
    public static String getApiUrl() {
        if (apiUrl == null) {
            refresh();
        }
        return apiUrl;
    }

    public static String getProfileApiUrl() {
        if (profileApiUrl == null) {
            refresh();
        }
        return profileApiUrl;
    }

    public static String getServiceId() {
        return "31";
    }

    public static String getSenderId() {
        return "YOUR_SENDER_ID";
    }

    /**
     * Always true, so the region checks in the tasks always run.
     */
    public static boolean isFeatureEnabled() {
        return true;
    }

    public static String getLineDomainPattern() {
        // A regular expression, like the two patterns below. Unlike them, it has no leading ^
        // anchor. The setting linemanga.line.domain.pattern replaces it.
        return System.getProperty("linemanga.line.domain.pattern", "https://[^/?#\\\\]+\\.service\\.example/.*");
    }

    public static String getMangaUrlPattern() {
        return "^https://manga\\.service\\.example/.*";
    }

    public static String getLinebdUrlPattern() {
        return "^https://app-manga\\.reader\\.example/.*";
    }

    public static String getContactUrl() {
        return "https://contact.service.example/serviceId/10282";
    }

    public static String getTermsUrl() {
        return "https://terms.service.example/rules_optimize?lang=zh-Hant";
    }

}
