/*
 * Click listener that passes its captured mission sticker to the activity's openLineShop on every
 * click. The clicked view itself is ignored.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

import jp.quatenex.linemanga.android.data.MissionSticker;

class MissionStickerClickListener implements View.OnClickListener {

	final LineMangaMainActivity activity;
	final MissionSticker sticker;


	MissionStickerClickListener(LineMangaMainActivity activity, MissionSticker sticker) {
		this.activity = activity;
		this.sticker = sticker;
	}


	@Override
	public void onClick(View v) {
		activity.openLineShop(sticker);
	}

}
