/*
 * Posts a share to the timeline on an AsyncTask background thread. It returns an AsyncResult
 * holding either the API's ShareResult or the exception the call threw; the task itself touches no
 * UI.
 */
package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ShareResult;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * LINEタイムラインシェア
 */
public class LineTimeLineShareTask extends AsyncTask<Void, Void, AsyncResult<ShareResult>> {

    /**
     * What is posted on the timeline: the item and the user's comment.
     */
    public static class LineTimeLineShare {

        public enum LineTimeLineShareType {
            DEFAULT
        }

        public Item item;
        public String comment;
        /**
         * DEFAULT is the only type, and create leaves it at that.
         */
        public LineTimeLineShareType shareType = LineTimeLineShareType.DEFAULT;

        public static LineTimeLineShare create(Item item, String comment) {
            LineTimeLineShare share = new LineTimeLineShare();
            share.item = item;
            share.comment = comment;
            return share;
        }
    }

    private Context context;
    private LineTimeLineShare share;

    public LineTimeLineShareTask(Context context, LineTimeLineShare share) {
        this.context = context;
        this.share = share;
    }

    @Override
    protected AsyncResult<ShareResult> doInBackground(Void... voids) {
        AsyncResult<ShareResult> result = new AsyncResult<>();
        try {
            // A new API object is built from the stored context for each run.
            result.data = new API(context).shareToLineTimeLine(share);
        } catch (Exception ex) {
            // Catching Exception turns any failure, checked or runtime, into result.error instead
            // of letting it end the background work.
            result.error = ex;
            if (AppConfig.debugEnabled) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
