/*
 * Loads a product's book list in the background by calling API with the productId from the bundle.
 * It returns an AsyncResult that holds either the list or the exception that was thrown, so
 * failures reach the callbacks as data instead of propagating.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.quatenex.linemanga.android.data.BookListResult;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.loader.SimpleAsyncTaskLoader;
import jp.quatenex.linemanga.android.model.API;

public class PeriodicProductItemListFragment$ItemListLoader extends SimpleAsyncTaskLoader {
    private String productId;

    public PeriodicProductItemListFragment$ItemListLoader(Context context, Bundle bundle) {
        super(context);
        // Bundle.getString gives null when the key is absent, and that null is passed on to the
        // API call unchanged.
        this.productId = bundle.getString("productId");
    }

    private AsyncResult<BookListResult> fetchBookList() {
        API api = new API(getContext());
        AsyncResult asyncResult = new AsyncResult();
        try {
            asyncResult.data = api.getProductBookListWithoutWholeSeries(this.productId);
        } catch (Exception e) {
            asyncResult.error = e;
            // On failure this sets the inherited reloadPending flag, and the error travels back
            // inside the result instead of being thrown.
            this.reloadPending = true;
            e.printStackTrace();
        }
        return asyncResult;
    }

    @Override
    public Object loadInBackground() {
        return fetchBookList();
    }
}
