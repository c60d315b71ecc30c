package jp.quatenex.common.android.notice.notification.model;

import org.json.JSONObject;

/**
 * One notice as the notice server sends it. open and close are ms since the epoch, 0 when unset.
 * A repeat notice shows again in each session after it is read; format picks its buttons.
 */
public class NotificationData {

	private long id;
	private NotificationType type;
	private String title;
	private String body;
	private long open;
	private long close;
	private boolean repeat;
	private int format;
	private String contentUrl;
	private String linkUrl;
	private String marketAppLink;
	private boolean whiteList;

	/**
	 * Returns null for a type this library does not know.
	 */
	public static NotificationData fromJson(JSONObject json) {
		NotificationData data = new NotificationData();
		try {
			data.type = NotificationType.valueOf(json.optString("type"));
		} catch (IllegalArgumentException e) {
			return null;
		}
		data.id = json.optLong("id");
		data.title = json.optString("title");
		data.body = json.optString("body");
		data.open = json.optLong("open");
		data.close = json.optLong("close");
		data.repeat = json.optBoolean("repeat");
		data.format = json.optInt("format", 1);
		data.contentUrl = json.optString("contentUrl");
		data.linkUrl = json.optString("linkUrl");
		data.marketAppLink = json.optString("marketAppLink");
		data.whiteList = json.optBoolean("whiteList");
		return data;
	}

	public long getId() {
		return id;
	}

	public NotificationType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public long getOpen() {
		return open;
	}

	public long getClose() {
		return close;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public int getFormat() {
		return format;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getMarketAppLink() {
		return marketAppLink;
	}

	/** True when this user may pass a maintenance notice. */
	public boolean isWhiteList() {
		return whiteList;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NotificationData && ((NotificationData) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
