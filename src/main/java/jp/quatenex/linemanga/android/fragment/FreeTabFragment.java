/*
 * Builds the free tab header with one PERIODIC_ALL tab, restores the last chosen tab and records
 * later tab changes. It also loads native ad lists for the top and bottom slots of a
 * FreeTopRecycleAdapter. Loaded lists are cached in topAds and bottomAds and handed back without a
 * request while tabsInitialized is false. adLoading is set before a request and cleared in the
 * load callback or on a load exception; while it is set, any loadAds call for either key is
 * dropped.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.manager.LineNativeAdsManager;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.adapter.FreeTopRecycleAdapter;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class FreeTabFragment extends BaseMangaTabFragment {
    /**
     * Cached ad lists for each slot, stored only when a load returns at least two ads.
     */
    private List<LineAdvertiseContent> bottomAds;
    /**
     * Set when the header is built and cleared by a loadAds call that has no listener; while it is
     * false, cached ads are reused.
     */
    private boolean tabsInitialized;
    private boolean adLoading;
    private List<LineAdvertiseContent> topAds;

    public interface OnLadLoaded {
        void onLoaded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.currentTab = LineMangaBaseTabActivity.TabType.FREE;
    }

    @Override
    final void inflateHeaderView(LayoutInflater inflater) {
        View tabView1 = createTabView(inflater, getString(R.string.tab_name_free));
        this.tabHost.addTab(this.tabHost.newTabSpec(MangaTabRootFragment.Tab.PERIODIC_ALL.name()).setIndicator(tabView1), MangaTabRootFragment.class, MangaTabRootFragment.newInstance(MangaTabRootFragment.Tab.PERIODIC_ALL));
        // A stored lastTabIndex of 1 selects tab 2 and 2 selects tab 1; any other value selects
        // tab 0.
        int tabIndex = 0;
        if (LineManga.getInstance().lastTabIndex == 1) {
            tabIndex = 2;
        } else if (LineManga.getInstance().lastTabIndex == 2) {
            tabIndex = 1;
        }
        final int lastTabIndex = tabIndex;
        // The selection is posted to run one millisecond later, and any exception from
        // setCurrentTab is ignored.
        this.tabHost.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FreeTabFragment.this.tabHost.setCurrentTab(lastTabIndex);
                } catch (Exception e) {
                }
            }
        }, 1);
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Each known tab id sets both the shared lastTabIndex and the gender preference:
                // PERIODIC_MALE stores 1, PERIODIC_FEMALE 2, PERIODIC_ALL 0; other ids change
                // nothing.
                if ("PERIODIC_MALE".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 1;
                    PrefUtils.getInstance(FreeTabFragment.this.getActivity()).setGender(1);
                } else if ("PERIODIC_FEMALE".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 2;
                    PrefUtils.getInstance(FreeTabFragment.this.getActivity()).setGender(2);
                } else if ("PERIODIC_ALL".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 0;
                    PrefUtils.getInstance(FreeTabFragment.this.getActivity()).setGender(0);
                }
            }
        });
        this.tabsInitialized = true;
    }

    /**
     * A null key or adapter, or a slot turned off by hasTopAds or hasBottomAds, returns at once
     * without calling the listener.
     */
    public final synchronized void loadAds(final LapUtil.LapViewKey key, final OnLadLoaded listener, final FreeTopRecycleAdapter adapter, final List<FreeTopRecycleAdapter.FreeTopItem> items, boolean hasTopAds, boolean hasBottomAds) {
        if (key == null || adapter == null) {
            return;
        }
        if (key == LapUtil.LapViewKey.MANGA_FREE_TOP_SMALL && !hasTopAds) {
            return;
        }
        if (key == LapUtil.LapViewKey.MANGA_FREE_BOTTOM_SMALL && !hasBottomAds) {
            return;
        }
        // Cached top ads are passed to the adapter and the listener is notified; cached bottom ads
        // are passed without notifying it.
        if (!this.tabsInitialized) {
            // reuse already loaded ads
            if (key == LapUtil.LapViewKey.MANGA_FREE_TOP_SMALL && hasTopAds && this.topAds != null && this.topAds.size() >= 2) {
                adapter.setLapTopAds(this.topAds);
                if (listener != null) {
                    listener.onLoaded();
                }
                return;
            }
            if (key == LapUtil.LapViewKey.MANGA_FREE_BOTTOM_SMALL && hasBottomAds && this.bottomAds != null && this.bottomAds.size() >= 2) {
                adapter.setLapBottomAds(this.bottomAds);
                return;
            }
        } else if (listener == null) {
            this.tabsInitialized = false;
        }
        // A pending request for either key turns this call away, and its listener is never called.
        if (this.adLoading) {
            return;
        }
        this.adLoading = true;
        LineNativeAdsManager adsManager = LapUtil.createAdsManager(key.adKey);
        adsManager.loadListener = new LineNativeAdsManager.OnAdvertiseLoadListener() {
            @Override
            public final void onResult(ResultCode resultCode, List<LineAdvertiseContent> list) {
                if (resultCode != null && AppConfig.DEBUG) {
                    new StringBuilder("InventoryKey: ").append(key.adKey).append(" resultCode: ").append(resultCode.code).append(": ").append(resultCode.getMessage());
                }
                // Any non-zero result code is treated as a failure and nothing is cached.
                if (resultCode != null && resultCode.code != 0) {
                    FreeTabFragment.this.adLoading = false;
                    if (listener != null) {
                        listener.onLoaded();
                        // With a listener, onLoaded runs first; the slot's LAP_TOP or LAP_BOTTOM
                        // item is then dropped from items only if no top ads are cached, and the
                        // adapter is not refreshed.
                        if (FreeTabFragment.this.topAds == null) {
                            removeLapItem(key == LapUtil.LapViewKey.MANGA_FREE_TOP_SMALL
                                    ? CustomItemContentsType.LAP_TOP : CustomItemContentsType.LAP_BOTTOM, false, adapter, items);
                            return;
                        }
                    } else if (FreeTabFragment.this.bottomAds == null) {
                        removeLapItem(key == LapUtil.LapViewKey.MANGA_FREE_TOP_SMALL
                                ? CustomItemContentsType.LAP_TOP : CustomItemContentsType.LAP_BOTTOM, true, adapter, items);
                    }
                    return;
                }
                // Fewer than two ads are neither cached nor shown, but the listener still gets
                // onLoaded.
                if (adapter != null && list != null && list.size() >= 2) {
                    if (key == LapUtil.LapViewKey.MANGA_FREE_TOP_SMALL) {
                        FreeTabFragment.this.topAds = list;
                        adapter.setLapTopAds(FreeTabFragment.this.topAds);
                    } else if (key == LapUtil.LapViewKey.MANGA_FREE_BOTTOM_SMALL) {
                        FreeTabFragment.this.bottomAds = list;
                        adapter.setLapBottomAds(FreeTabFragment.this.bottomAds);
                    }
                }
                // adLoading is cleared before onLoaded, so a loadAds call made from the listener
                // is not turned away.
                FreeTabFragment.this.adLoading = false;
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        };
        // If load throws, adLoading is reset so later calls are not blocked; the listener is not
        // called.
        try {
            adsManager.load();
        } catch (Exception e) {
            // a failed ad request is ignored
            this.adLoading = false;
        }
    }

    /**
     * Removes the first item of the given contents type; pushes the list to the adapter if asked to.
     */
    private static void removeLapItem(CustomItemContentsType lapType, boolean updateAdapter, FreeTopRecycleAdapter adapter, List<FreeTopRecycleAdapter.FreeTopItem> items) {
        if (items == null || adapter == null) {
            return;
        }
        // Returns right after the removal, so the for-each iterator never steps over a changed
        // list; only the first match is removed, and no match leaves items unchanged.
        for (FreeTopRecycleAdapter.FreeTopItem item : items) {
            if (item.contentsType == lapType) {
                items.remove(item);
                if (updateAdapter) {
                    adapter.setItems(items);
                }
                return;
            }
        }
    }
}
