/*
 * Full article list for one webtoon series, opened with the series id, the title and optionally a
 * volume to jump to. It starts ItemListLoader through ItemListLoaderCallbacks, which fills the
 * inherited adapter and reads title and selectedVolume from this fragment. A clicked article goes
 * to the host activity when it implements WebtoonsItemListListener; otherwise it opens
 * WebtoonViewActivity. Returning from that activity reloads the list.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.WebtoonViewActivity;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter.AdapterItem;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;

public class PeriodicWebtoonsItemListFragment extends PeriodicItemListFragment {
    private WebtoonsItemListListener listener;
    private String webtoonsId;
    String title;
    /**
     * -1 means no volume was requested. ItemListLoaderCallbacks only selects and scrolls when this
     * is 0 or more.
     */
    int selectedVolume = -1;

    public static PeriodicWebtoonsItemListFragment newInstance(String str, String str2) {
        return newInstance(str, str2, -1);
    }

    public static PeriodicWebtoonsItemListFragment newInstance(String str, String str2, int i) {
        PeriodicWebtoonsItemListFragment periodicWebtoonsItemListFragment = new PeriodicWebtoonsItemListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("webtoonsId", str);
        bundle.putString("title", str2);
        bundle.putInt("no", i);
        periodicWebtoonsItemListFragment.setArguments(bundle);
        return periodicWebtoonsItemListFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the host activity implements the interface. Otherwise it
        // stays null and clicks start the viewer activity directly.
        if (getActivity() instanceof WebtoonsItemListListener) {
            this.listener = (WebtoonsItemListListener) getActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.listener != null) {
            this.listener.onListDestroyed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.webtoonsId = arguments.getString("webtoonsId");
            this.title = arguments.getString("title");
            this.selectedVolume = arguments.getInt("no", -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        loadArticles();
    }

    private void loadArticles() {
        // Loader 1 is created only when it is absent, for example after the callbacks destroyed it
        // on an error. An existing loader is forced to fetch again.
        if (getLoaderManager().getLoader(1) == null) {
            Bundle bundle = new Bundle();
            bundle.putString("webtoonsId", this.webtoonsId);
            getLoaderManager().initLoader(1, bundle, new ItemListLoaderCallbacks(this));
        } else {
            getLoaderManager().getLoader(1).forceLoad();
        }
        showProgress();
    }

    @Override
    protected final void onItemClicked(AdapterItem adapterItem) {
        // Clicks are ignored while checkInterval reports that it is still within its interval.
        if (!this.checkInterval.isWithinInterval()) {
            if (this.listener == null) {
                startActivityForResult(WebtoonViewActivity.createIntent(getActivity(), this.webtoonsId, adapterItem.volume), 10002);
            } else {
                this.listener.onArticleSelected(this.webtoonsId, adapterItem.volume);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_periodic_item_list);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 10002) {
            loadArticles();
        }
    }
}
