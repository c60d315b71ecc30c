package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.model.API;

/**
 * Loads one page of a product search (a keyword, an author, a genre or a magazine) off the main
 * thread. Any failure comes back as the result's error.
 */
public class SearchProductListLoadTask extends AsyncTask<String, Void, AsyncResult> {
    private final Context context;
    private final SearchItem searchItem;
    private final int page;

    public SearchProductListLoadTask(Context context, SearchItem searchItem, int page) {
        this.context = context;
        this.searchItem = searchItem;
        this.page = page;
    }

    @Override
    protected AsyncResult doInBackground(String... params) {
        AsyncResult<ResultList<Item>> result = new AsyncResult<>();
        try {
            result.data = new API(context).searchProduct(searchItem, page);
        } catch (Exception e) {
            result.error = e;
        }
        return result;
    }
}
