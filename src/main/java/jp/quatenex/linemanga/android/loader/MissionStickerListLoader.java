/*
 * Pages through the mission sticker campaigns: each load asks API for the page after the one
 * ResultListLoader already holds, and the base class appends that page.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;

import jp.quatenex.linemanga.android.data.MissionSticker.MissionStickerItem;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * ミッションスタンプ一覧取得Loader
 */
public class MissionStickerListLoader extends ResultListLoader {

	public MissionStickerListLoader(Context context) {
		super(context);
	}

	private ResultList<MissionStickerItem> loadNextPage() {
		ResultList<MissionStickerItem> results = null;
		int currentPage = getCurrentPage();
		try {
			// With nothing loaded getCurrentPage() is 0, so the first request is for page 1; on
			// failure null is returned and pages loaded earlier stay in place.
			results = new API(getContext()).getMissionStickerCampaignList(currentPage + 1);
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
