/*
 * Keeps the notice library's settings in static fields that ApiHelper, LineNotice and the board
 * read on each call, so a change applies from the next request on. The context is set through the
 * package-private setContext, which LineNotice.init calls with the application context; isNewly
 * and setChecked use it without a check, so they throw until it is set. Timeout, retry count and
 * the two exception sets are fixed values handed out by their getters.
 */
package jp.quatenex.common.android.notice;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.quatenex.common.android.notice.board.NoticeBoardActivity;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.common.android.notice.notification.NotificationConfig;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;

/**
 * Settings of the notice library, set by the host app after LineNotice.init.
 */
public final class LineNoticeConfig {

	private static Context context;
	/**
	 * Sent as appId with every request and hashed into the user hash; empty until set.
	 */
	private static String appId = "";
	/**
	 * Phase and domain names, lowercased, form the host of ApiHelper's default base URL.
	 */
	private static LineNoticePhase phase = LineNoticePhase.REAL;
	private static LineNoticeDomain domain = LineNoticeDomain.LINE3RD;
	/**
	 * A non-empty language wins over defaultLanguage; see getLanguage.
	 */
	private static String language = "";
	private static String defaultLanguage = "";
	private static String country = "";
	/**
	 * Activity that openBoard starts; a subclass may replace the header and the link handling.
	 */
	private static Class<? extends NoticeBoardActivity> boardActivity = NoticeBoardActivity.class;
	private static BoardInfo boardInfo;
	/**
	 * Both listeners stay null until the host app sets them.
	 */
	private static AbstractLineNoticeListener listener;
	private static LineNoticeStatListener statListener;

	/** Connection failures that are worth sending again, and ones that are not. */
	private static final Set<Class<? extends IOException>> retryWhitelist = new HashSet<Class<? extends IOException>>(
			Arrays.asList(SocketTimeoutException.class, ConnectException.class));
	private static final Set<Class<? extends IOException>> retryBlacklist = new HashSet<Class<? extends IOException>>(
			Arrays.asList(UnknownHostException.class));

	private LineNoticeConfig() {
	}

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isDebug() {
		return false;
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static String getAppId() {
		return appId;
	}

	public static void setPhase(LineNoticePhase noticePhase) {
		phase = noticePhase;
	}

	public static LineNoticePhase getPhase() {
		return phase;
	}

	public static void setDomain(LineNoticeDomain noticeDomain) {
		domain = noticeDomain;
	}

	public static LineNoticeDomain getDomain() {
		return domain;
	}

	public static void setLanguage(String lang) {
		language = lang;
	}

	/** The language set, else the default language. */
	public static String getLanguage() {
		// Example: with defaultLanguage "en", a language of null or "" gives "en", while "ja"
		// gives "ja".
		return language == null || language.isEmpty() ? defaultLanguage : language;
	}

	public static void setDefaultLanguage(String lang) {
		defaultLanguage = lang;
	}

	public static void setCountry(String countryCode) {
		country = countryCode;
	}

	public static String getCountry() {
		return country;
	}

	public static void setNotificationOrientation(int orientation) {
		NotificationConfig.setOrientation(orientation);
	}

	public static void setBoardActivity(Class<? extends NoticeBoardActivity> activity) {
		boardActivity = activity;
	}

	public static Class<? extends NoticeBoardActivity> getBoardActivity() {
		return boardActivity;
	}

	public static void setBoardInfo(BoardInfo info) {
		boardInfo = info;
	}

	public static BoardInfo getBoardInfo() {
		return boardInfo;
	}

	/**
	 * The app (re)starts a session: repeat notices read in the last one show again.
	 */
	public static void setStartup(boolean startup) {
		if (startup) {
			// Only true clears anything; passing false does nothing.
			NotificationUtil.clearSessionReads();
		}
	}

	/**
	 * True until this install has fetched its notices once.
	 */
	public static boolean isNewly() {
		// Reads the same flag that setChecked writes; a new install has no entry, so the default
		// false makes this true.
		return !context.getSharedPreferences("line_notice", Context.MODE_PRIVATE).getBoolean("checked", false);
	}

	static void setChecked() {
		// apply writes to disk in the background, but the in-memory value is already updated, so
		// the next isNewly sees it.
		context.getSharedPreferences("line_notice", Context.MODE_PRIVATE).edit().putBoolean("checked", true).apply();
	}

	public static void setListener(AbstractLineNoticeListener noticeListener) {
		listener = noticeListener;
	}

	public static AbstractLineNoticeListener getListener() {
		return listener;
	}

	public static void setLineNoticeStatListener(LineNoticeStatListener noticeStatListener) {
		statListener = noticeStatListener;
	}

	public static LineNoticeStatListener getLineNoticeStatListener() {
		return statListener;
	}

	/** Whether the popups report to the notice server which notices were shown and read. */
	public static boolean getSendStatisitcEnable() {
		return true;
	}

	public static int getConnectionTimeout() {
		return 10000;
	}

	public static boolean isUseRetryPolicy() {
		return true;
	}

	public static int getRetryCount() {
		return 3;
	}

	public static Set<Class<? extends IOException>> getExceptionWhitelist() {
		return retryWhitelist;
	}

	public static Set<Class<? extends IOException>> getExceptionBlacklist() {
		return retryBlacklist;
	}
}
