/*
 * Pages through the sticker receipt history, asking API for the page after the one
 * ResultListLoader already holds, so each delivery extends the list.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;

import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.StickerHistoryData;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * スタンプ受取履歴一覧取得Loader
 */
public class StickerHistoryLoader extends ResultListLoader {

	public StickerHistoryLoader(Context context) {
		super(context);
	}

	private ResultList<StickerHistoryData> loadNextPage() {
		final API api = new API(getContext());
		ResultList<StickerHistoryData> results = null;
		int currentPage = getCurrentPage();
		try {
			// The first call requests page 1 because getCurrentPage() is 0 before any page loads;
			// a failure returns null and keeps the pages loaded earlier.
			results = api.getStickerHistoryDataList(currentPage + 1);
		} catch (Exception e) {
			this.error = e;
			if (AppConfig.DEBUG) {
				e.printStackTrace();
			}
		}
		return results;
	}

	@Override
	public Object loadInBackground() {
		return loadNextPage();
	}

}
