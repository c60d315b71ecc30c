/*
 * Runs every call to the notice server as an AsyncTask: request sends it through ApiHelper.get, a
 * Parser for that call turns the JSON into a result on the worker thread, and the callback gets it
 * back on the main thread. init has to run first, since it stores the application context in
 * LineNoticeConfig and creates the main-thread handler that polling posts to. Board opening times
 * are kept per category in shared preferences, so getBoardNewCount can ask for documents newer
 * than the last open.
 */
package jp.quatenex.common.android.notice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.NoticeBoardActivity;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.NotificationManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notice library: popup notices, the notice board and the app's release info, all from the
 * notice server. Results reach their callbacks on the main thread.
 */
public final class LineNotice {

	private static final LogObject log = new LogObject("LAN");

	/** Notices are checked again this often while polling runs. */
	private static final long POLLING_INTERVAL = 10 * 60 * 1000L;

	/**
	 * Preferences file that maps each board category to the time in ms it was last opened;
	 * openBoard writes it and getBoardNewCount reads it.
	 */
	private static final String BOARD_PREFS = "line_notice_board";

	private static Handler handler;

	/**
	 * Checks and pops up notices, then posts itself again, so once started it repeats every 600000
	 * ms (10 × 60 × 1000) until stopNoticePolling removes it.
	 */
	private static final Runnable polling = new Runnable() {
		@Override
		public void run() {
			showNotices(true, null);
			handler.postDelayed(this, POLLING_INTERVAL);
		}
	};

	private LineNotice() {
	}

	/**
	 * handler and the stored context stay null until this runs, so polling, board and notice calls
	 * all depend on it.
	 */
	public static void init(Context context) {
		LineNoticeConfig.setContext(context.getApplicationContext());
		handler = new Handler(Looper.getMainLooper());
	}

	public static void showNotices(boolean showPopup, LineNoticeCallback<List<NotificationData>> callback) {
		showNotices(showPopup, null, callback);
	}

	/**
	 * Fetches the notices in force for this app and device, keeps the unread ones of the option's
	 * types and, with showPopup, shows them one after another; the callback gets them either way.
	 */
	public static void showNotices(final boolean showPopup, final NoticeOption option, final LineNoticeCallback<List<NotificationData>> callback) {
		// newly stays true until a reply has been parsed once, because parse calls setChecked.
		request("notices", Collections.<NameValuePair>singletonList(new BasicNameValuePair("newly", String.valueOf(LineNoticeConfig.isNewly()))),
				new Parser<List<NotificationData>>() {
					@Override
					public List<NotificationData> parse(JSONObject json) {
						List<NotificationData> notices = new ArrayList<NotificationData>();
						JSONArray array = json.optJSONArray("notices");
						// A missing notices array gives an empty list instead of an error.
						for (int i = 0; array != null && i < array.length(); i++) {
							NotificationData notice = NotificationData.fromJson(array.optJSONObject(i));
							// Entries that fromJson returns null for are skipped, a null option
							// lets every type through, and notices already read are dropped.
							if (notice != null && (option == null || option.isShowing(notice.getType())) && !NotificationUtil.isRead(notice)) {
								notices.add(notice);
							}
						}
						LineNoticeConfig.setChecked();
						return notices;
					}
				}, new LineNoticeCallback<List<NotificationData>>() {
					@Override
					public void onResult(boolean success, NoticeCallbackResult<List<NotificationData>> result) {
						// success is checked before result.isSuccess and that before getData,
						// since result is null when the server was not reached and data is null
						// when it refused.
						if (showPopup && success && result.isSuccess() && !result.getData().isEmpty()) {
							NotificationManager.show(result.getData());
						}
						if (callback != null) {
							callback.onResult(success, result);
						}
					}
				});
	}

	public static void startNoticePolling() {
		// Removing first keeps a second call from starting a second chain; the first check comes
		// one interval later, not now.
		handler.removeCallbacks(polling);
		handler.postDelayed(polling, POLLING_INTERVAL);
	}

	public static void stopNoticePolling() {
		handler.removeCallbacks(polling);
	}

	/** Opens the board of a category; its documents stop counting as new. */
	public static void showBoard(String category) {
		openBoard(category, null);
	}

	public static void showBoardContent(String category, String documentId) {
		openBoard(category, documentId);
	}

	private static void openBoard(String category, String documentId) {
		Context context = LineNoticeConfig.getContext();
		// The time is stored before the board starts, so the next getBoardNewCount counts only
		// documents posted after this moment, for showBoardContent as well.
		boardPreferences().edit().putLong(category, System.currentTimeMillis()).apply();
		// NEW_TASK is needed because the stored context is the application context, not an
		// activity.
		Intent intent = new Intent(context, LineNoticeConfig.getBoardActivity())
				.putExtra(NoticeBoardActivity.EXTRA_URL, ApiHelper.getBoardUrl(category, documentId))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Documents of the category posted since its board was last opened. */
	public static void getBoardNewCount(String category, LineNoticeCallback<BoardNewCount> callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("category", category));
		// 0 when the category was never opened, so every document counts as new.
		params.add(new BasicNameValuePair("since", String.valueOf(boardPreferences().getLong(category, 0))));
		request("board/newcount", params, new Parser<BoardNewCount>() {
			@Override
			public BoardNewCount parse(JSONObject json) {
				return new BoardNewCount(json.optInt("newCount"));
			}
		}, callback);
	}

	/** The latest released version of the app. */
	public static void getAppInfo(LineNoticeCallback<AppInfoData> callback) {
		request("appinfo", Collections.<NameValuePair>emptyList(), new Parser<AppInfoData>() {
			@Override
			public AppInfoData parse(JSONObject json) {
				return new AppInfoData(json.optString("version"), json.optString("marketAppLink"));
			}
		}, callback);
	}

	/** Tells the notice server that a notice was shown or read; failures are dropped. */
	public static void sendLog(String type, String noticeId, String extra) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("id", noticeId));
		// The extra parameter is left out entirely when null rather than sent empty.
		if (extra != null) {
			params.add(new BasicNameValuePair("extra", extra));
		}
		// With no callback the reply is parsed into nothing and dropped.
		request("log", params, new Parser<Void>() {
			@Override
			public Void parse(JSONObject json) {
				return null;
			}
		}, null);
	}

	private static SharedPreferences boardPreferences() {
		return LineNoticeConfig.getContext().getSharedPreferences(BOARD_PREFS, Context.MODE_PRIVATE);
	}

	private interface Parser<T> {
		T parse(JSONObject json);
	}

	/**
	 * Any exception, from the connection or from the parser, makes doInBackground return null,
	 * which reaches the callback as success false; a refusal (ApiHelper.get returning null) gives
	 * success true with a result whose isSuccess is false.
	 */
	private static <T> void request(final String path, final List<NameValuePair> params, final Parser<T> parser, final LineNoticeCallback<T> callback) {
		// The thread pool executor lets requests run side by side instead of queuing one after
		// another on the default serial executor.
		new AsyncTask<Void, Void, NoticeCallbackResult<T>>() {
			@Override
			protected NoticeCallbackResult<T> doInBackground(Void... nothing) {
				try {
					JSONObject json = ApiHelper.get(path, params);
					return json == null ? new NoticeCallbackResult<T>(false, null) : new NoticeCallbackResult<T>(true, parser.parse(json));
				} catch (Exception e) {
					log.error(path + " " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(NoticeCallbackResult<T> result) {
				// callback may be null, as sendLog passes.
				if (callback != null) {
					callback.onResult(result != null, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
