/*
 * Connects PeriodicWebtoonsItemListFragment to ItemListLoader by creating the loader from the
 * fragment's bundle and then handling its result. On an error it reports the failure; otherwise it
 * rebuilds the fragment's adapter from the fetched articles. The adapter is cleared, refilled,
 * sorted by volume in the order that the fragment's oldestFirst sets, and scrolled to the
 * requested volume. The progress indicator shown by loadArticles is hidden on every path.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import jp.quatenex.linemanga.android.adapter.ItemListAdapter.AdapterItem;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter.VolumeComparator;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.WebtoonArticle;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.utils.Utils;

public class ItemListLoaderCallbacks implements LoaderCallbacks<AsyncResult<ResultList<WebtoonArticle>>> {
    final PeriodicWebtoonsItemListFragment fragment;

    public ItemListLoaderCallbacks(PeriodicWebtoonsItemListFragment periodicWebtoonsItemListFragment) {
        this.fragment = periodicWebtoonsItemListFragment;
    }

    @Override
    public Loader<AsyncResult<ResultList<WebtoonArticle>>> onCreateLoader(int i, Bundle bundle) {
        return new ItemListLoader(this.fragment.getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<ResultList<WebtoonArticle>>> loader, AsyncResult<ResultList<WebtoonArticle>> asyncResult) {
        if (asyncResult.hasError()) {
            Utils.showError(this.fragment.getActivity(), asyncResult.error);
            // Dropping loader 1 makes the fragment's next loadArticles call create a fresh loader
            // through initLoader instead of forcing this one to reload.
            this.fragment.getLoaderManager().destroyLoader(1);
        } else {
            ResultList<WebtoonArticle> resultList = (ResultList<WebtoonArticle>) asyncResult.data;
            this.fragment.setHeaderTitle(this.fragment.title);
            try {
                if (resultList.size() > 0) {
                    resultList.get(0);
                    this.fragment.adapter.clear();
                    // A selectedVolume of -1 is the default when newInstance gets no volume, so no
                    // volume was requested and the adapter keeps its own value.
                    if (this.fragment.selectedVolume >= 0) {
                        this.fragment.adapter.selectedVolume = this.fragment.selectedVolume;
                    }
                    // Last item whose volume matches the requested one, so the list can scroll to it
                    AdapterItem selectedItem = null;
                    for (WebtoonArticle webtoonArticle : resultList) {
                        AdapterItem adapterItem = AdapterItem.fromWebtoonArticle(webtoonArticle);
                        this.fragment.adapter.add(adapterItem);
                        if (this.fragment.selectedVolume >= 0 && adapterItem.volume == this.fragment.selectedVolume) {
                            selectedItem = adapterItem;
                        }
                    }
                    // Sorting runs after every item is added, so the final order does not depend
                    // on the server's order. selectedItem stays null when no article has the
                    // requested volume.
                    this.fragment.adapter.sort(new VolumeComparator(this.fragment.oldestFirst));
                    this.fragment.scrollToItem(selectedItem);
                }
            } catch (Exception e) {
            }
        }
        this.fragment.hideProgress();
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<ResultList<WebtoonArticle>>> loader) {
    }
}
