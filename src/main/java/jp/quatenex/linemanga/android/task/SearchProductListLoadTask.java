/*
 * Loads one page of search results on an AsyncTask background thread, wrapping the API's list or
 * the caught exception in an AsyncResult.
 */
package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * 検索結果の一ページ分を読み込む
 */
public class SearchProductListLoadTask extends AsyncTask<String, Void, AsyncResult<ResultList<Item>>> {
    private Context context;
    private SearchItem searchItem;
    /**
     * Passed to the API as given; no range check is made here.
     */
    private int page;

    public SearchProductListLoadTask(Context context, SearchItem searchItem, int page) {
        this.context = context;
        this.searchItem = searchItem;
        this.page = page;
    }

    @Override
    protected AsyncResult<ResultList<Item>> doInBackground(String... params) {
        AsyncResult<ResultList<Item>> result = new AsyncResult<>();
        try {
            result.data = new API(context).searchProduct(searchItem, page);
        } catch (Exception ex) {
            result.error = ex;
            // The stack trace is printed only when the debug flag is on; the error is returned
            // either way.
            if (AppConfig.debugEnabled) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
