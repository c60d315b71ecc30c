/*
 * Builds the home tab header with one HOME_ALL tab, restores the last chosen tab and records later
 * tab changes. It also loads native ad lists for the top and bottom slots of a
 * PeriodicTopHomeRecycleAdapter. Loaded lists are kept in topAds and bottomAds and reused without
 * a request while tabsInitialized is false. The adLoading flag is set before a request and cleared
 * by the load callback or by a load exception; while it is set, loadAds calls for either key are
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

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.adapter.PeriodicTopHomeRecycleAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicTopHomeRecycleAdapterItem;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class HomeFragment extends BaseMangaTabFragment {
    /**
     * Cached ad lists per slot, stored only when a load returns at least two ads.
     */
    private List<LineAdvertiseContent> bottomAds;
    /**
     * True once the header is built; a loadAds call without a listener clears it, and from then on
     * cached ads are reused.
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
        this.currentTab = LineMangaBaseTabActivity.TabType.HOME;
    }

    @Override
    final void inflateHeaderView(LayoutInflater inflater) {
        View tabView = createTabView(inflater, getString(R.string.tab_name_home));
        this.tabHost.addTab(this.tabHost.newTabSpec(MangaTabRootFragment.Tab.HOME_ALL.name()).setIndicator(tabView), MangaTabRootFragment.class, MangaTabRootFragment.newInstance(MangaTabRootFragment.Tab.HOME_ALL));
        // A stored lastTabIndex of 1 selects tab 2 and 2 selects tab 1; any other value selects
        // tab 0.
        int tabIndex = 0;
        if (LineManga.getInstance().lastTabIndex == 1) {
            tabIndex = 2;
        } else if (LineManga.getInstance().lastTabIndex == 2) {
            tabIndex = 1;
        }
        final int lastTabIndex = tabIndex;
        // The selection runs one millisecond later and only while the fragment is still added;
        // exceptions from setCurrentTab are ignored.
        this.tabHost.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (HomeFragment.this.isAdded()) {
                    try {
                        HomeFragment.this.tabHost.setCurrentTab(lastTabIndex);
                    } catch (Exception e) {
                    }
                }
            }
        }, 1);
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // HOME_MALE stores 1, HOME_FEMALE 2 and HOME_ALL 0, in both the shared
                // lastTabIndex and the gender preference; unknown ids change nothing.
                if ("HOME_MALE".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 1;
                    PrefUtils.getInstance(HomeFragment.this.getActivity()).setGender(1);
                } else if ("HOME_FEMALE".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 2;
                    PrefUtils.getInstance(HomeFragment.this.getActivity()).setGender(2);
                } else if ("HOME_ALL".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 0;
                    PrefUtils.getInstance(HomeFragment.this.getActivity()).setGender(0);
                }
            }
        });
        this.tabsInitialized = true;
    }

    /**
     * Returns without a callback when key or adapter is null, or when hasTopAds or hasBottomAds
     * turns off the key's slot.
     */
    public final synchronized void loadAds(final LapUtil.LapViewKey key, final OnLadLoaded listener, final PeriodicTopHomeRecycleAdapter adapter, final ArrayList<PeriodicTopHomeRecycleAdapterItem> items, boolean hasTopAds, boolean hasBottomAds) {
        if (key == null || adapter == null) {
            return;
        }
        if (key == LapUtil.LapViewKey.MANGA_HOME_TOP_SMALL && !hasTopAds) {
            return;
        }
        if (key == LapUtil.LapViewKey.MANGA_HOME_BOTTOM_SMALL && !hasBottomAds) {
            return;
        }
        // On the cache path, top ads go to the adapter with the listener notified, while bottom
        // ads are set silently.
        if (!this.tabsInitialized) {
            // reuse already loaded ads
            if (key == LapUtil.LapViewKey.MANGA_HOME_TOP_SMALL && hasTopAds && this.topAds != null && this.topAds.size() >= 2) {
                adapter.setTopAds(this.topAds);
                if (listener != null) {
                    listener.onLoaded();
                }
                return;
            }
            if (key == LapUtil.LapViewKey.MANGA_HOME_BOTTOM_SMALL && hasBottomAds && this.bottomAds != null && this.bottomAds.size() >= 2) {
                adapter.setBottomAds(this.bottomAds);
                return;
            }
        } else if (listener == null) {
            this.tabsInitialized = false;
        }
        // Only one request runs at a time across both keys; a dropped call never reaches its
        // listener.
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
                // A non-zero result code counts as failure; nothing is cached and adLoading is
                // released.
                if (resultCode != null && resultCode.code != 0) {
                    HomeFragment.this.adLoading = false;
                    if (listener != null) {
                        listener.onLoaded();
                        // With a listener, onLoaded runs first, and the slot's LAP_TOP or
                        // LAP_BOTTOM item is removed only if no top ads are cached.
                        if (HomeFragment.this.topAds == null) {
                            removeLapItem(key == LapUtil.LapViewKey.MANGA_HOME_TOP_SMALL
                                    ? CustomItemContentsType.LAP_TOP : CustomItemContentsType.LAP_BOTTOM, adapter, items);
                            return;
                        }
                    } else if (HomeFragment.this.bottomAds == null) {
                        removeLapItem(key == LapUtil.LapViewKey.MANGA_HOME_TOP_SMALL
                                ? CustomItemContentsType.LAP_TOP : CustomItemContentsType.LAP_BOTTOM, adapter, items);
                    }
                    return;
                }
                // Lists with fewer than two ads are ignored, yet the listener is still notified.
                if (adapter != null && list != null && list.size() >= 2) {
                    if (key == LapUtil.LapViewKey.MANGA_HOME_TOP_SMALL) {
                        HomeFragment.this.topAds = list;
                        adapter.setTopAds(HomeFragment.this.topAds);
                    } else if (key == LapUtil.LapViewKey.MANGA_HOME_BOTTOM_SMALL) {
                        HomeFragment.this.bottomAds = list;
                        adapter.setBottomAds(HomeFragment.this.bottomAds);
                    }
                }
                // Clearing adLoading before onLoaded lets the listener start the next load.
                HomeFragment.this.adLoading = false;
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        };
        // A throwing load resets adLoading so later calls still run; the listener is not notified.
        try {
            adsManager.load();
        } catch (Exception e) {
            // a failed ad request is ignored
            this.adLoading = false;
        }
    }

    /**
     * Removes the first item of the given contents type and pushes the list to the adapter.
     */
    private static void removeLapItem(CustomItemContentsType lapType, PeriodicTopHomeRecycleAdapter adapter, ArrayList<PeriodicTopHomeRecycleAdapterItem> items) {
        if (items == null || adapter == null) {
            return;
        }
        // Stops right after removing the first match and pushes the shortened list to the adapter,
        // so the for-each iterator never continues over a modified list; with no match, items and
        // the adapter are left alone.
        for (PeriodicTopHomeRecycleAdapterItem item : items) {
            if (item.contentsType == lapType) {
                items.remove(item);
                adapter.setItems(items);
                return;
            }
        }
    }
}
