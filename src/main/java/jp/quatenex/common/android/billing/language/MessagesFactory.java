package jp.quatenex.common.android.billing.language;

import jp.quatenex.android.commons.util.LocaleFlag;

/**
 * The billing texts for a language; every language gets the English ones.
 */
public final class MessagesFactory {

	private static final Messages messages = new Messages();

	private MessagesFactory() {
	}

	public static Messages getMessages(LocaleFlag flag) {
		return messages;
	}
}
