package jp.quatenex.common.android.notice.notification.model;

/**
 * Kinds of notice: a web page, a banner, a plain popup, an update offer, a forced update and a
 * maintenance stop.
 */
public enum NotificationType {
	page, banner2, system, update, forceupdate, maintenance
}
