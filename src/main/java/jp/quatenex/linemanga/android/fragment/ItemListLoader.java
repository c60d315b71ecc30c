/*
 * Background loader that fetches the article list of one webtoon series and wraps either the list
 * or the thrown exception in an AsyncResult, so ItemListLoaderCallbacks decides how to react.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.WebtoonArticle;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.loader.SimpleAsyncTaskLoader;
import jp.quatenex.linemanga.android.model.API;

public class ItemListLoader extends SimpleAsyncTaskLoader {
    private String webtoonsId;

    public ItemListLoader(Context context, Bundle bundle) {
        super(context);
        // The id is read from the "webtoonsId" key that
        // PeriodicWebtoonsItemListFragment.loadArticles puts into the bundle.
        this.webtoonsId = bundle.getString("webtoonsId");
    }

    private AsyncResult<ResultList<WebtoonArticle>> loadArticles() {
        API api = new API(getContext());
        AsyncResult asyncResult = new AsyncResult();
        try {
            asyncResult.data = api.getWebtoonDetailList(this.webtoonsId);
        } catch (Exception e) {
            asyncResult.error = e;
            // Failures are not rethrown: the exception goes to the callbacks, and the inherited
            // reloadPending flag is set.
            this.reloadPending = true;
            e.printStackTrace();
        }
        return asyncResult;
    }

    @Override
    public Object loadInBackground() {
        return loadArticles();
    }
}
