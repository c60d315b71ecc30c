/*
 * Pages through the books of one sticker campaign: each load requests the page after the one
 * ResultListLoader holds and returns it to be appended.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;

import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.model.API;

/**
 * キャンペーン対象作品一覧取得Loader
 */
public class StickerCampaignBookListLoader extends ResultListLoader {

	public StickerCampaignBookListLoader(Context context, String campaignId) {
		super(context);
		this.campaignId = campaignId;
	}

	private ResultList<Item> loadNextPage() {
		ResultList<Item> list = null;
		int currentPage = getCurrentPage();
		try {
			// With nothing loaded the request is for page 1; on failure the list is null and error
			// is set without being printed.
			list = new API(getContext()).getMissionStickerBookList(campaignId, currentPage + 1);
		} catch (Exception e) {
			this.error = e;
		}
		return list;
	}

	@Override
	public Object loadInBackground() {
		return loadNextPage();
	}
	
	private String campaignId; 

}
