/*
 * Base for the main tabbed screen: setupTabs builds a FragmentTabHost with home, free, store and
 * bookshelf tabs, each a RootTabFragment tagged by its TabType label, and restores the last saved
 * tab. Each change to a tab other than the bookshelf is saved as its TabType ordinal, which equals
 * the tab position because tabs are added in enum order. After the first layout it records the
 * status bar and display cutout in LineManga. The resumed flag gates tab switching and back-stack
 * pops, and checkUnreadNotification asks the server for the newest unread notification and reports
 * whether it matches the last one stored.
 */
package jp.quatenex.linemanga.android;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.api.NotificationApi;
import jp.quatenex.linemanga.android.api.NotificationListResponse;
import jp.quatenex.linemanga.android.api.NotificationUnreadLatestResponse;
import jp.quatenex.linemanga.android.fragment.RootTabFragment;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.BookshelfTabView;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public abstract class LineMangaBaseTabActivity
        extends BaseVideoRewardActivity {
    /**
     * True from onResumeFragments until onSaveInstanceState; switchTab and the pop in
     * onBackPressed are skipped while it is false, so no tab change or pop happens after state is
     * saved.
     */
    public boolean resumed;
    /**
     * Created along with the activity, which relies on LineManga.onCreate having built the
     * Retrofit client; Android creates the Application before any activity.
     */
    private NotificationApi notificationApi = LineManga.createApi(NotificationApi.class);
    public BookshelfTabView bookshelfTab;

    public NotificationListResponse.Notification latestNotification;

    /**
     * Mirrors latestNotification != null and is kept in step by setLatestNotification.
     */
    public boolean hasUnreadNotification;
    
    public FragmentTabHost tabHost;

    public enum TabType {
        HOME("home"),
        FREE("free"),
        STORE("store"),
        BOOKSHELF("bookshelf"),
        INDIES("indies");

        String label;

        private TabType(String label) {
            this.label = label;
        }

        /**
         * Linear search over the values; an unknown or null label throws IllegalArgumentException
         * rather than returning null.
         */
        public static TabType fromLabel(String label) {
            for (TabType type : values()) {
                if (type.label.equals(label)) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Invalid tab name.");
        }
    }

    public interface FetchNotificationUnreadNewestListener {
        void onUnreadChecked(boolean checked);
    }

    protected final void setupTabs() {
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        View homeTabView = createTabView(jp.linebd.lbdmanga.R.drawable.tab_home_selector, jp.linebd.lbdmanga.R.string.tab_name_home);
        addTab(TabType.HOME, homeTabView, RootTabFragment.class, RootTabFragment.createArguments(TabType.HOME));
        View freeTabView = createTabView(jp.linebd.lbdmanga.R.drawable.tab_free_selector, jp.linebd.lbdmanga.R.string.tab_name_free);
        addTab(TabType.FREE, freeTabView, RootTabFragment.class, RootTabFragment.createArguments(TabType.FREE));
        View storeTabView = createTabView(jp.linebd.lbdmanga.R.drawable.tab_store_selector, jp.linebd.lbdmanga.R.string.tab_name_paid);
        addTab(TabType.STORE, storeTabView, RootTabFragment.class, RootTabFragment.createArguments(TabType.STORE));
        View bookshelfTabView = LayoutInflater.from(this).inflate(jp.linebd.lbdmanga.R.layout.tab_bookshelf, null);
        addTab(TabType.BOOKSHELF, bookshelfTabView, RootTabFragment.class, RootTabFragment.createArguments(TabType.BOOKSHELF));
        // The bookshelf layout's root is cast to BookshelfTabView and kept for later updates.
        bookshelfTab = (BookshelfTabView) bookshelfTabView;
        AppConfig.isFeatureEnabled();
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setFocusable(false);
        }
        try {
            // Restored before the change listener is attached, so restoring does not write the
            // preference again; the default 1 opens the free tab, and any failure leaves the first
            // added tab selected.
            tabHost.setCurrentTab(PrefUtils.getInstance(this).preferences.getInt("PREF_KEY_LAST_VIEW_TAB_INDEX", 1));
        } catch (Exception e ) { }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                try {
                    TabType type = TabType.fromLabel(tabId);
                    if (type == null) {
                        return;
                    }
                    // Bookshelf selections are not saved, so the next start reopens the last
                    // non-bookshelf tab.
                    if (type == TabType.BOOKSHELF) {
                        return;
                    }
                    int position = type.ordinal();
                    if (position < 0 || position > 4) {
                        return;
                    }
                    // Example: choosing the store tab saves ordinal 2, which is also its position
                    // for setCurrentTab at the next start.
                    PrefUtils.getInstance(LineMangaBaseTabActivity.this).setLastViewTabIndex(position);
                } catch (Exception e) {
                }
            }
        });

        // Posted to the decor view so it runs after layout, when the visible frame can be
        // measured.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                DisplayCutout displayCutout;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Android version 9 and above
                    // Getting DisplayCutout
                    displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                } else {
                    displayCutout = null;
                }
                // Example: r.top 0 records a hidden bar of height 0, while r.top 72 records a
                // visible bar 72 pixels high.
                LineManga.setStatusBarVisible(r.top != 0);
                LineManga.setStatusBarHeight(r.top);
                // Below Android 9 the cutout is null, so the recorded flag is false there.
                LineManga.setHasDisplayCutout(displayCutout != null);
            }
        });
    }

    public final void checkUnreadNotification(final FetchNotificationUnreadNewestListener fetchNotificationUnreadNewestListener) {
        // The listener is called only on a success with a non-empty list; empty results and
        // failures leave it uncalled and the stored notification unchanged.
        notificationApi.getUnreadNewest()
                .enqueue(new ApiCallback<NotificationUnreadLatestResponse>() {
                    @Override
                    public void success(NotificationUnreadLatestResponse response) {
                        super.success(response);
                        if (response == null || response.getResult() == null
                                || CollectionUtils.isEmpty(response.getResult().getList())) {
                            return;
                        }
                        // True when no notification was stored yet, when the newest entry or its
                        // key is null, or when its key equals the stored one; example: stored key
                        // a and newest key b give false.
                        boolean notChanged = LineMangaBaseTabActivity.this.latestNotification == null
                                || response.getResult().getList().get(0) == null || response.getResult().getList().get(0).getKey() == null ||
                                response.getResult().getList().get(0).getKey().
                                        equals(LineMangaBaseTabActivity.this.latestNotification.getKey());
                        // Stored whatever notChanged is, so a null first entry clears
                        // hasUnreadNotification.
                        LineMangaBaseTabActivity.this.setLatestNotification(response.getResult().getList().get(0));
                        fetchNotificationUnreadNewestListener.onUnreadChecked(notChanged);
                    }

                    @Override
                    public void failure(ApiResponse body) {
                        super.failure(body);
                    }
                });
    }

    public final void setLatestNotification(NotificationListResponse.Notification notification) {
        this.latestNotification = notification;
        this.hasUnreadNotification = this.latestNotification != null;
    }
    
    private View createTabView(int backgroundResId, int textResId) {
        // Inflated with no parent; the tab host attaches it when the tab is added.
        View view = LayoutInflater.from(this).inflate(jp.linebd.lbdmanga.R.layout.tab, null);
        ImageView ivTabIcon = view.findViewById(R.id.tab_icon);
        ivTabIcon.setBackgroundResource(backgroundResId);
        TextView tvTabIcon = view.findViewById(R.id.tab_text);
        tvTabIcon.setText(textResId);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        resumed = true;
    }
    
    private void addTab(TabType type, View view, Class<? extends Fragment> classType, Bundle args) {
        // The label becomes the tab tag, which FragmentTabHost also uses as the fragment tag, so
        // getCurrentTabFragment and getCurrentTabType can look tabs up by it.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(type.label).setIndicator(view);
        tabHost.addTab(tabSpec, classType, args);
    }

    protected final Fragment getCurrentTabFragment() {
        return getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }

    protected final TabType getCurrentTabType() {
        // Throws IllegalArgumentException when the current tag is not a TabType label.
        return TabType.fromLabel(tabHost.getCurrentTabTag());
    }

    protected final void switchTab(TabType type) {
        // Requests made while not resumed are dropped, not queued.
        if (resumed) {
            try {
                tabHost.setCurrentTabByTag(type.label);
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentTabFragment();
        // Back first pops one entry from the current tab's child fragment stack; the default
        // handling runs only when no fragment is found, its stack is empty or the activity is not
        // resumed.
        if (fragment != null && fragment.getChildFragmentManager().getBackStackEntryCount() > 0 && resumed) {
            try {
                fragment.getChildFragmentManager().popBackStack();
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
            return;
        }

        super.onBackPressed();
    }
}
