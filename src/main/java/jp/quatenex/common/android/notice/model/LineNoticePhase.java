package jp.quatenex.common.android.notice.model;

/**
 * Server phase of the notice service.
 */
public enum LineNoticePhase {
	REAL
}
