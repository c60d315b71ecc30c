/*
 * Keeps one fixed table of English labels. A static block fills it once when the class loads, and
 * nothing writes to it after that.
 */
package jp.quatenex.common.android.notice.res;

import java.util.HashMap;
import java.util.Map;

/**
 * Button labels of the notice popups. Unknown keys come back as given.
 */
public final class NoticeLanguage {

	private static final Map<String, String> strings = new HashMap<String, String>();

	static {
		strings.put("ok", "OK");
		strings.put("close", "Close");
		strings.put("later", "Later");
		strings.put("do_not_show", "Don't show again");
		strings.put("go_link", "Open");
		strings.put("update", "Update");
		strings.put("show_contents", "Details");
		strings.put("terminate", "Quit");
	}

	private NoticeLanguage() {
	}

	public static String getString(String key) {
		// HashMap accepts a null lookup, so a null key gives back null through the fallback below.
		String value = strings.get(key);
		return value != null ? value : key;
	}
}
