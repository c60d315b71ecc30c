/*
 * Shares an item with a LINE friend or group on a background thread and returns the server's
 * ShareResult wrapped in an AsyncResult.
 */
package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.linemanga.android.data.BaseLineFriendData;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ShareResult;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * LINE友達シェア
 */
public class LineFriendShareTask extends AsyncTask<Void, Void, AsyncResult<ShareResult>> {
    private Item item;
    private Context context;
    private BaseLineFriendData friendData;

    public LineFriendShareTask(Context context, Item item, BaseLineFriendData friendData) {
        this.context = context;
        this.item = item;
        this.friendData = friendData;
    }

    @Override
    protected AsyncResult<ShareResult> doInBackground(Void... voids) {
        return shareToFriend();
    }

    private AsyncResult<ShareResult> shareToFriend() {
        AsyncResult<ShareResult> result = new AsyncResult<>();
        API api = new API(context);
        try{
            ShareResult shareResult = null;
            // The friend type picks the API call, with friendData.mid as the target. If the type
            // is neither Friend nor Group, data stays null and error stays unset.
            if (friendData.getLineFriendType() == BaseLineFriendData.LineFriendType.Friend) {
                shareResult = api.shareToLineFriend(item, friendData.mid);
            } else if (friendData.getLineFriendType() == BaseLineFriendData.LineFriendType.Group) {
                shareResult = api.shareToLineGroup(item, friendData.mid);
            }

            result.data = shareResult;

        } catch (Exception ex) {
            // Exceptions, including the NullPointerException from a null friendData, end up in
            // error instead of reaching the caller.
            result.error = ex;
            if (AppConfig.debugEnabled) {
                ex.printStackTrace();
            }
        }

        return result;

    }

}
