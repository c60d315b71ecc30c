/*
 * Turns a finished PeriodicWebtoonsLoader result into the detail screen of
 * PeriodicWebtoonsFragment. An error, or a response whose status check fails, shows an error and
 * drops loader 1. A series that is missing or has no id shows the not-distributed dialog.
 * Otherwise the fragment's fields and views are filled in from the series, its related and
 * recommended books and its articles. hideLoading runs on every path, which undoes the indicator
 * shown by loadWebtoon or SubscriptionTask.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter.AdapterItem;
import jp.quatenex.linemanga.android.data.PeriodicWebtoonsResult;
import jp.quatenex.linemanga.android.data.PeriodicWebtoonsResult.Result;
import jp.quatenex.linemanga.android.data.Webtoon;
import jp.quatenex.linemanga.android.data.WebtoonArticle;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicWebtoonsLoaderCallbacks implements LoaderCallbacks<AsyncResult<PeriodicWebtoonsResult>> {
    final PeriodicWebtoonsFragment fragment;

    public PeriodicWebtoonsLoaderCallbacks(PeriodicWebtoonsFragment periodicWebtoonsFragment) {
        this.fragment = periodicWebtoonsFragment;
    }

    @Override
    public Loader<AsyncResult<PeriodicWebtoonsResult>> onCreateLoader(int i, Bundle bundle) {
        return new PeriodicWebtoonsLoader(this.fragment.getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<PeriodicWebtoonsResult>> loader, AsyncResult<PeriodicWebtoonsResult> asyncResult) {
        // Both checks lead to the same branch: hasError covers failures stored by the loader, and
        // isValidResponseStatus covers a response that parsed but fails its status check.
        if (asyncResult.hasError() || !((PeriodicWebtoonsResult) asyncResult.data).isValidResponseStatus()) {
            Utils.showError(this.fragment.getActivity(), asyncResult.error);
            // Destroying loader 1 makes the next loadWebtoon create a new loader with initLoader
            // instead of calling forceLoad on this one.
            this.fragment.getLoaderManager().destroyLoader(1);
        } else {
            Result result = ((PeriodicWebtoonsResult) asyncResult.data).getResult();
            try {
                Webtoon webtoons = result.getWebtoons();
                if (webtoons == null || TextUtils.isEmpty(webtoons.id)) {
                    this.fragment.showNotDistributedDialog();
                } else {
                    // Setting webtoon here is what lets the fragment's click handlers and
                    // onReadFirstItemClick open articles.
                    this.fragment.webtoon = webtoons;
                    this.fragment.itemId = webtoons.id;
                    this.fragment.setShareEnabled(Boolean.valueOf(webtoons.hasDistributed()));
                    String thumbnail = webtoons.thumbnail;
                    String title = webtoons.title;
                    this.fragment.setDescription(webtoons.update_week_day);
                    this.fragment.bindAuthor(webtoons.author, null);
                    this.fragment.setListVisible(webtoons.hasDistributed());
                    this.fragment.bindProductInfo(thumbnail, title, webtoons.iineCount);
                    this.fragment.setExplanation(webtoons.explanation);
                    if (result.hasRelateds()) {
                        this.fragment.populateBooksOnSale(result.getRelateds());
                    } else {
                        this.fragment.hideBooksOnSale();
                    }
                    if (result.hasRecommends()) {
                        this.fragment.populateRecommendedBooks(result.getRecommends());
                    } else {
                        this.fragment.hideRecommendedBooks();
                    }
                    if (result.hasArticles()) {
                        List<WebtoonArticle> articles = result.getArticles();
                        boolean isSubscription = webtoons.is_subscription;
                        boolean articleHasNext = result.articleHasNext();
                        this.fragment.adapter.clear();
                        for (WebtoonArticle article : articles) {
                            this.fragment.adapter.add(AdapterItem.fromWebtoonArticle(article));
                        }
                        // fitListHeight is called only after the adapter has been refilled, so it
                        // works on the new items.
                        PeriodicWebtoonsFragment.fitListHeight(this.fragment.listView);
                        // The stored flag is what subscribeToItem negates on the next tap, and the
                        // button label is chosen to match it.
                        this.fragment.subscribed = isSubscription;
                        if (this.fragment.subscribed) {
                            this.fragment.setSubscribeText(R.string.unsubscribe);
                        } else {
                            this.fragment.setSubscribeText(R.string.subscribe);
                        }
                        this.fragment.showSubscribeButton();
                        // The show-more and read-first buttons appear only when
                        // result.articleHasNext() is true.
                        if (articleHasNext) {
                            this.fragment.showShowMoreButton();
                            this.fragment.showReadFirstButton();
                        }
                    }
                    this.fragment.showContent();
                    this.fragment.showHeaderShareButton();
                }
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
                Utils.showUnexpectedError(LineManga.getInstance());
            }
            // This runs after both the populated path and the not-distributed path, as long as the
            // response itself passed the checks above.
            if (this.fragment.shouldRefreshState(this.fragment.webtoonsId)) {
                this.fragment.refreshState();
            }
        }
        this.fragment.hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<PeriodicWebtoonsResult>> loader) {
    }
}
