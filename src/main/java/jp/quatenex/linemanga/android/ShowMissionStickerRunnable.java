/*
 * Runnable that shows the mission sticker dialog, via the activity's showMissionStickerDialog, for
 * the sticker captured at construction.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.data.MissionSticker;

class ShowMissionStickerRunnable implements Runnable {

	final LineMangaMainActivity activity;
	final MissionSticker sticker;


	ShowMissionStickerRunnable(LineMangaMainActivity activity, MissionSticker sticker) {
		this.activity = activity;
		this.sticker = sticker;
	}


	@Override
	public void run() {
		activity.showMissionStickerDialog(sticker);
	}

}
