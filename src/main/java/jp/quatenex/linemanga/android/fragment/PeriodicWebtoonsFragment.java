/*
 * Detail screen for one webtoon series. It loads the series through
 * PeriodicWebtoonsLoaderCallbacks, which fills the header, the related lists and the article
 * ListView. The user can then open articles, subscribe or unsubscribe, and jump to the full
 * article list. The webtoonsId argument set by newInstance drives every request. The webtoon field
 * stays null until a load succeeds, and the click handlers check it before opening the viewer.
 * Subscription changes run in SubscriptionTask, which calls loadWebtoon again when it finishes.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter.AdapterItem;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Webtoon;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;

public class PeriodicWebtoonsFragment extends PeriodicItemFragment {
    String webtoonsId;
    Webtoon webtoon;
    /**
     * Subscription state as last reported by the server. subscribeToItem sends its negation, so
     * each tap toggles it.
     */
    boolean subscribed;

    ListView listView;
    ItemListAdapter adapter;

    final void loadWebtoon() {
        // Loader id 1 is reused: an existing loader is only forced to reload. Otherwise a new
        // loader is created, with the id stored in the bundle under the "webtoonsId" key that
        // PeriodicWebtoonsLoader reads.
        Loader loader = getLoaderManager().getLoader(1);
        if (loader == null) {
            Bundle bundle = new Bundle();
            bundle.putString("webtoonsId", webtoonsId);
            getLoaderManager().initLoader(1, bundle, new PeriodicWebtoonsLoaderCallbacks(this));
        } else {
            loader.forceLoad();
        }
        // PeriodicWebtoonsLoaderCallbacks hides this indicator when the load finishes.
        showLoading();
    }

    final boolean hasWebtoon() {
        return this.webtoon != null;
    }

    private void openArticle(Webtoon webtoon, int i) {
        openViewer(webtoon.id, i);
    }

    public static PeriodicWebtoonsFragment newInstance(Webtoon webtoon) {
        PeriodicWebtoonsFragment periodicWebtoonsFragment = new PeriodicWebtoonsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("webtoonsId", webtoon.id);
        periodicWebtoonsFragment.setArguments(bundle);
        return periodicWebtoonsFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.webtoonsId = arguments.getString("webtoonsId");
        }
        this.adapter = new ItemListAdapter(getActivity(), R.layout.free_item_list_item, 256);
        // Until the series loads, the inherited itemTitle holds the id rather than a title.
        this.itemTitle = this.webtoonsId;
        this.itemType = ItemType.WEBTOONS;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewGroup viewGroup2 = (ViewGroup) super.onCreateView(layoutInflater, viewGroup, bundle);
        this.listView = (ListView) viewGroup2.findViewById(R.id.periodic_item_list);
        this.listView.setFocusableInTouchMode(false);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                AdapterItem adapterItem = ((ItemListAdapter) adapterView.getAdapter()).getItem(i);
                if (PeriodicWebtoonsFragment.this.hasWebtoon()) {
                    // The item is marked read locally and the list is redrawn before the viewer
                    // opens, without waiting for a reload.
                    adapterItem.isRead = true;
                    PeriodicWebtoonsFragment.this.adapter.notifyDataSetChanged();
                    PeriodicWebtoonsFragment.this.openArticle(PeriodicWebtoonsFragment.this.webtoon, adapterItem.volume);
                }
            }
        });
        this.listView.setAdapter(this.adapter);
        return viewGroup2;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // 4 is View.INVISIBLE. The content stays hidden until the loader callbacks call
        // showContent after a successful load.
        this.contentView.setVisibility(4);
        loadWebtoon();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_webtoons_detail);
    }

    @Override
    protected final void onReadFirstItemClick() {
        if (hasWebtoon()) {
            openArticle(this.webtoon, this.webtoon.one_no);
        }
    }

    @Override
    protected final void onShowMoreItemsClick() {
        showFragment(PeriodicWebtoonsItemListFragment.newInstance(this.webtoonsId, this.webtoon.title));
    }

    @Override
    protected final void subscribeToItem() {
        new SubscriptionTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaskParam[]{new TaskParam(this.webtoonsId, !this.subscribed)});
    }

    @Override
    protected final void refreshAfterShare() {
        super.refreshAfterShare();
        loadWebtoon();
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // 10002 is the same request code the item list fragment passes to startActivityForResult.
        // Results with this code reload the series after the share refresh.
        if (i == 10002) {
            refreshAfterShare();
        }
    }
}
