package jp.quatenex.common.android.notice.model;

/**
 * Service domain that hosts the notices of the app.
 */
public enum LineNoticeDomain {
	LINE3RD
}
