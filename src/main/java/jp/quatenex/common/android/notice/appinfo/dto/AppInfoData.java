package jp.quatenex.common.android.notice.appinfo.dto;

/**
 * The latest released version of the app and where to get it.
 */
public class AppInfoData {

	private final String version;

	private final String marketAppLink;

	public AppInfoData(String version, String marketAppLink) {
		this.version = version;
		this.marketAppLink = marketAppLink;
	}

	public String getVersion() {
		return version;
	}

	public String getMarketAppLink() {
		return marketAppLink;
	}
}
