/*
 * Click handler for a sticker dialog button. When LineUtils reports its app installed, it opens
 * the given URL in an external browser and removes the sticker's id from preferences; otherwise it
 * opens the app's market page. Either way it then dismisses helper.dialog, which must be set
 * before the click.
 */
package jp.quatenex.linemanga.android.utils;

import android.view.View;

import jp.quatenex.linemanga.android.data.CommitResult;

public class OpenLineShopListener implements View.OnClickListener {
    final AlertDialogHelper helper;
    final String url;
    final CommitResult.CommitResultMissionSticker sticker;

    public OpenLineShopListener(AlertDialogHelper helper, String url, CommitResult.CommitResultMissionSticker sticker) {
        this.helper = helper;
        this.url = url;
        this.sticker = sticker;
    }

    @Override
    public void onClick(View v) {
        if (LineUtils.isLineAppInstalled(helper.context)) {
            Utils.openExternalBrowser(helper.context, this.url);
            // The id is removed only on the browser path, so a user without the app keeps the
            // stored sticker id.
            PrefUtils.getInstance(helper.context).removeStickerId(this.sticker.id);
        } else {
            LineUtils.openLineMarket(helper.context);
        }
        helper.dialog.dismiss();
    }
}
