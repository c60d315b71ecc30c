package jp.quatenex.common.android.notice.model;

import java.util.EnumSet;

import jp.quatenex.common.android.notice.notification.model.NotificationType;

/**
 * Which notice types a showNotices call shows; with none added, it shows every type.
 */
public class NoticeOption {

	private final EnumSet<NotificationType> showingTypes = EnumSet.noneOf(NotificationType.class);

	public void addShowingType(NotificationType type) {
		showingTypes.add(type);
	}

	public boolean isShowing(NotificationType type) {
		return showingTypes.isEmpty() || showingTypes.contains(type);
	}
}
