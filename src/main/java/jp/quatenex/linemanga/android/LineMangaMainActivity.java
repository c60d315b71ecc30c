/*
 * Runs the main tabbed screen. onCreate first sends the user to LoginActivity when no token is
 * stored, and to UpDateActivity until migration and the startup check pass; only then does it
 * build the tabs, push registration and helpers. Every entry point funnels into
 * handleIncomingIntent, which maps deep-link hosts and custom actions onto tab switches and
 * fragment pushes: the launch intent, onNewIntent, a restored viewer scheme and the agreement
 * result. Navigation steps are queued on mainHandler, so tab switches, back-stack pops and
 * fragment replacements run in posted order, while boolean fields act as in-flight guards and
 * short timed flags shared across lifecycle callbacks.
 */
package jp.quatenex.linemanga.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.BootstrapApi;
import jp.quatenex.linemanga.android.api.EndGuideRecommendResponse;
import jp.quatenex.linemanga.android.api.FeatureApi;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.api.MemberApi;
import jp.quatenex.linemanga.android.api.NoticeApi;
import jp.quatenex.linemanga.android.api.NoticeListResponse;
import jp.quatenex.linemanga.android.api.ProductApi;
import jp.quatenex.linemanga.android.api.ProductDetailResponse;
import jp.quatenex.linemanga.android.api.RecommendApi;
import jp.quatenex.linemanga.android.api.SubscriptionApi;
import jp.quatenex.linemanga.android.api.SubscriptionListResponse;
import jp.quatenex.linemanga.android.api.sender.AnalyticsApiSender;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.Notice;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.BooksTutorialDialogFragment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.DialogManager;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.eventbus.PresentApplyEvent;
import jp.quatenex.linemanga.android.fcm.FCMRegisterUtil;
import jp.quatenex.linemanga.android.fragment.BaseFragment;
import jp.quatenex.linemanga.android.fragment.BaseInTabFragment;
import jp.quatenex.linemanga.android.fragment.BaseMangaTabFragment;
import jp.quatenex.linemanga.android.fragment.BookDetailFragment;
import jp.quatenex.linemanga.android.fragment.BookListFragment;
import jp.quatenex.linemanga.android.fragment.BookPurchaseHistoryFragment;
import jp.quatenex.linemanga.android.fragment.BookShelfFragment;
import jp.quatenex.linemanga.android.fragment.BookStoreFragment;
import jp.quatenex.linemanga.android.fragment.EndGuideRecommendDialogFragment;
import jp.quatenex.linemanga.android.fragment.FreeRecommendListFragment;
import jp.quatenex.linemanga.android.fragment.FreeTabFragment;
import jp.quatenex.linemanga.android.fragment.IndiesProductDetailFragment;
import jp.quatenex.linemanga.android.fragment.MangaTabRootFragment;
import jp.quatenex.linemanga.android.fragment.MenuFragment;
import jp.quatenex.linemanga.android.fragment.MyPostListFragment;
import jp.quatenex.linemanga.android.fragment.NotificationListFragment;
import jp.quatenex.linemanga.android.fragment.PeriodicListFragment;
import jp.quatenex.linemanga.android.fragment.PeriodicNewBookFragment;
import jp.quatenex.linemanga.android.fragment.PeriodicProductDetailFragment;
import jp.quatenex.linemanga.android.fragment.PeriodicRankingFragment;
import jp.quatenex.linemanga.android.fragment.PeriodicWeekFragment;
import jp.quatenex.linemanga.android.fragment.RankingFragment;
import jp.quatenex.linemanga.android.fragment.SeriesStickerFragment;
import jp.quatenex.linemanga.android.fragment.StickerFragment;
import jp.quatenex.linemanga.android.fragment.StickerHistoryFragment;
import jp.quatenex.linemanga.android.fragment.TagListFragment;
import jp.quatenex.linemanga.android.model.BookStore;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.LineUtils;
import jp.quatenex.linemanga.android.utils.MissionEventUtils;
import jp.quatenex.linemanga.android.utils.NPushLogUtil;
import jp.quatenex.linemanga.android.utils.NoticeCounter;
import jp.quatenex.linemanga.android.utils.NoticeUtil;
import jp.quatenex.linemanga.android.utils.OpenViewerSchemaUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.StorageUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.data.RestoreViewerType;

import retrofit2.Call;

/**
 * Acts as the in-tab fragment listener and as the NoticeCounter listener, so fragments call the
 * navigation methods below and count changes arrive through onNewCountChanged and onCountChecked.
 */
public class LineMangaMainActivity extends LineMangaBaseTabActivity implements BaseInTabFragment.InTabFragmentListener, NoticeCounter.OnNoticeCounterListener {
    /**
     * Set for 3000 ms after a mat share link with both type and id; showStartupNotices returns
     * early while it is true, so startup notices do not open over the share recommendation.
     */
    boolean shareDeepLinkPending;
    /**
     * In-flight guard for the share-link detail request; a second link arriving before success or
     * failure resets it is not requested.
     */
    boolean deepLinkRequesting;
    /**
     * In-flight guard for the end-guide recommend request made in showMissionEvents; both
     * callbacks reset it.
     */
    boolean endGuideRequesting;
    /**
     * Ensures the bootstrap call is enqueued at most once per activity instance, on the first
     * onResume that has a token and is not flagged is_from_update.
     */
    boolean bootstrapRequested;
    /**
     * Time of the last LineNotice.showNotices call from onResume; it starts at 0, so the first
     * resume always passes the hourly gate.
     */
    private long lastNoticeCheckTime;
    private boolean receiverRegistered;
    /**
     * Set when notices arrive while another app is on top; onResume replays showStartupNotices 100
     * ms later, and showStartupNotices clears it on entry.
     */
    private boolean pendingStartupNotices;
    /**
     * True while the startup notice request is in flight; the hideLoading posted from onResume
     * skips itself then, leaving dismissal to that request's callback or its 2300 ms timer.
     */
    private boolean noticeCheckRunning;
    /**
     * Book handed to openBookShelfWithBook while the activity was not resumed; onResumeFragments
     * opens it and clears it, and a later call while paused overwrites it.
     */
    private Book pendingBook;
    /**
     * Sticker taken from a request-code 10001 result; showMissionEvents shows it when it is not
     * handling a mission event.
     */
    private MissionSticker pendingMissionSticker;
    public OnShouldScrollToTop scrollToTopListener;
    public boolean isLoginDialogShowing;
    public boolean isUpdateDialogShowing;
    public boolean isSplashShowing;
    public boolean endGuideDialogShown;
    private NoticeCounter noticeCounter;
    private CheckIntervalBoolean clickIntervalCheck;
    private BookStore bookStore;
    /**
     * Exit confirmation flag: the first finish() arms it and shows a toast, and a second finish()
     * within 2200 ms really finishes.
     */
    private boolean finishConfirmed = false;
    /**
     * Created only when FCM is available and push is enabled; while it is null, onResume and
     * onPause skip the local broadcast registration.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * True while LoginAcceptActivity is pending after a show_agreement launch. onNewIntent then
     * reopens that screen instead of routing the new intent, and a RESULT_OK for 10090 clears it.
     */
    private boolean agreementShown;
    /**
     * Non-null only while a product-host deep-link request is in flight, so it doubles as that
     * request's guard; both callbacks set it back to null.
     */
    ProductApi productApi;
    /**
     * Handler bound to the thread that creates the activity; navigation steps are posted here so
     * switches, pops and replacements run in the order they were queued.
     */
    Handler mainHandler = new Handler();
    /**
     * Tab bar show or hide animation currently playing; scrollToTop and reloadPage start no new
     * one until it has ended, and their end listeners clear it when they hand over to each other.
     */
    private Animation tabBarAnimation;
    /**
     * Tab bar state: true initially and after scrollToTop (the show animation), false after
     * reloadPage (the hide animation). The tab touch listener only lets tabs switch while it is
     * true.
     */
    private boolean footerHidden = true;
    /**
     * Ids from the latest new-episode list; its size is the bookshelf badge count returned by
     * getTabIndex, and handleLink tests membership in it.
     */
    private Set<String> newEpisodeBookIds = new HashSet<>();
    /**
     * True while the new-episode request is in flight, so repeated onStart calls do not stack
     * requests; both callbacks reset it.
     */
    private boolean newEpisodeChecked;
    private SubscriptionApi subscriptionApi = LineManga.createApi(SubscriptionApi.class);
    private NoticeApi noticeApi = LineManga.createApi(NoticeApi.class);
    private RecommendApi recommendApi = LineManga.createApi(RecommendApi.class);
    private FeatureApi featureApi = LineManga.createApi(FeatureApi.class);
    private BookApi bookApi = LineManga.createApi(BookApi.class);
    private MemberApi memberApi = LineManga.createApi(MemberApi.class);
    private Handler uiHandler = new Handler();
    /**
     * Guard against overlapping startup-notice fetches; set before the delayed request and cleared
     * in its callbacks.
     */
    private boolean noticeFetching = false;
    /**
     * Limits the mission event popup in showStartupNotices to one successful show per activity
     * instance.
     */
    private boolean missionEventShown = false;
    /**
     * While true, set for 100 ms by lockTabsTemporarily, tab touches are consumed without
     * switching tabs.
     */
    private boolean tabSwitchLocked;
    public CommonDialog commonDialog;
    public boolean hasPendingBadge;
    public boolean noticeBadgeVisible;
    public TextView noticeBadgeText;

    /**
     * Resolves the debug menu activity by class name at run time, so when that class is absent the
     * lookup throws, and the exception is caught and printed only when debugEnabled.
     * handleIncomingIntent schedules this 1000 ms after each intent it handles.
     */
    private Runnable debugMenuRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(LineMangaMainActivity.this, Class.forName("jp.quatenex.linemanga.android.DebugMenuActivity"));
                startActivity(intent);
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Reads PREF_KEY_IS_DAY_NIGHT_MODE and sets both this activity's local night mode and the
     * process-wide default to match, then applies it. Calling it in onCreate and again in onResume
     * lets a setting changed on another screen take effect when the user comes back.
     */
    private void applyDayNightMode() {
        PrefUtils prefUtils = PrefUtils.getInstance(this);
        boolean dayNightMode = prefUtils.getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE");
        if (dayNightMode) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        getDelegate().applyDayNight();
    }

    /**
     * Startup is a chain of gates. No token sends the user to LoginActivity; an unmigrated install
     * or an unchecked startup sends them to UpDateActivity. Each gate calls super.finish()
     * directly to bypass the exit confirmation in finish(). Only after both gates pass does it
     * inflate the layout, register push, build helpers and tabs, and route the launch intent.
     */
    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        DebugLog.trace();
        applyDayNightMode();
        boolean needLaunch = false;
        String token = PrefUtils.getInstance(this).getToken();
        // With no token, a VIEW or has_url_scheme intent whose URI has a host is saved through
        // setAdjustDeepLink before login. showStartupNotices later opens that stored
        // adjustDeepLink once and clears it.
        if (TextUtils.isEmpty(token)) {
            Intent intent = getIntent();
            if (intent != null && intent.getData() != null && !TextUtils.isEmpty(intent.getData().getHost())) {
                String action = intent.getAction();
                boolean urlScheme = intent.getBooleanExtra("has_url_scheme", false);
                if (Intent.ACTION_VIEW.equals(action) || urlScheme) {
                    Uri data = intent.getData();
                    if (data != null) {
                        PrefUtils.getInstance(this).setAdjustDeepLink(data);
                    }
                }
            }

            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            // super.finish() rather than finish(), because the override below would only show the
            // exit toast on its first call.
            super.finish();
            return;
        }

        NPushLogUtil.logPushList(getIntent());
        // startupChecked is set back to false by the confirmed finish() and by the agreement path
        // below, so those cases pass through UpDateActivity again on the next creation.
        if (!UpDateActivity.isMigrated(this) || !LineManga.getInstance().startupChecked) {
            Intent intent = new Intent(this, UpDateActivity.class);
            Uri uri = getIntent().getData();
            if (uri != null) {
                intent.setData(uri);
            }
            // needLaunch is true only for a plain start: no action, and either no extras or
            // exactly the single _fbSourceApplicationHasBeenSet key. For example, extras holding
            // that key plus one other key give false.
            if (getIntent().getAction() == null) {
                needLaunch = getIntent().getExtras() == null || (getIntent().getExtras().size() == 1 && getIntent().getExtras().containsKey("_fbSourceApplicationHasBeenSet"));
                intent.putExtra("is_start_from_launcher", needLaunch);
            }
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the update screen out of the back stack and
            // the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            super.finish();
            return;
        }
        LineManga.getInstance().registerAdvertise();
        LineManga.getInstance().syncTrackingToken();

        setContentView(jp.linebd.lbdmanga.R.layout.main_activity);
        Utils.setBackgroundTileRepeat(findViewById(android.R.id.tabcontent));
        DebugLog.trace();
        String memberHash = PrefUtils.getInstance(getApplicationContext()).getMemberHash();
        // The member hash is requested only when none is stored yet; otherwise it is just logged.
        if (TextUtils.isEmpty(memberHash)) {
            memberApi.getMemberHash().enqueue(new MemberHashCallback(this));
        } else {
            DebugLog.log("member hash = %s", PrefUtils.getInstance(getApplicationContext()).getMemberHash());
        }
        DebugLog.trace();
        // Push registration follows the stored preference on every creation: enabled registers and
        // prepares the receiver that onResume attaches, disabled unregisters. Without Play
        // services neither happens and registrationReceiver stays null.
        boolean hasPlayService = FCMRegisterUtil.isAvailable(getApplicationContext());
        if (hasPlayService) {
            boolean pushEnabled = PrefUtils.getInstance(getApplicationContext()).isPushEnabled();
            if (pushEnabled) {
                FCMRegisterUtil.register(getApplicationContext());
                registrationReceiver = new FcmRegisterReceiver(this);
            } else {
                FCMRegisterUtil.unregister(getApplicationContext());
            }
        }

        noticeCounter = new NoticeCounter(this, this);
        bookStore = new BookStore(this);
        bookStore.setDefaultListeners();
        clickIntervalCheck = new CheckIntervalBoolean();

        setupTabs();
        attachTabTouchListeners();

        PrefUtils prefUtils = PrefUtils.getInstance(this);
        // When pendingToggle is false, welcome is marked as shown before the hasShownWelcome check
        // below, so the welcome-styled progress dialog depends on that check after this call.
        if (!LineManga.getInstance().pendingToggle) {
            prefUtils.setWelcomeShown();
        }

        if (!PrefUtils.getInstance(this).hasShownWelcome()) {
            showProgressDialog(jp.linebd.lbdmanga.R.style.modal_welcome_tutorial_dialog_theme);
        }
        prefUtils.setBooleanPref("hasFirstLogin", true); // 初回ログインフラグを立てる
        prefUtils.setBooleanPref("hasFirstLaunch", true); // 初回起動フラグを立てる
        dismissDownloadProgressDialog();

        // Intent routing runs only on a fresh creation; on recreation the saved fragment state
        // already holds the navigation, and the stored viewer scheme is only cleared.
        if (saveInstance == null) {
            Intent intent = getIntent();
            String scheme = PrefUtils.getInstance(this).getViewerScheme();
            // A stored viewer scheme is honoured only when this intent carries
            // is_start_from_launcher true.
            if (!TextUtils.isEmpty(scheme) && intent.getBooleanExtra("is_start_from_launcher", false)) {
                try {
                    // The scheme holds three comma-separated parts: restore type code, product id
                    // and viewer id. For example, a BOOKSHELF code with parts P1 and V9 puts
                    // tab_type BOOKSHELF, product_id P1 and open_viewer_id V9 on the intent. Any
                    // other part count is ignored, and a non-numeric code throws and is caught
                    // below.
                    String[] schemes = scheme.split(",");
                    if (schemes.length == 3) {
                        RestoreViewerType type = RestoreViewerType.fromCode(Integer.parseInt(schemes[0]));
                        switch (type) {
                            case BOOKSHELF:
                                intent.putExtra("tab_type", TabType.BOOKSHELF);
                                intent.putExtra("product_id", schemes[1]);
                                intent.putExtra("open_viewer_id", schemes[2]);
                                break;
                            case PERIODIC_PRODUCT:
                                intent.setAction("linemanga.intent.action.OPEN_PERIODIC_PRODUCT_DETAIL");
                                intent.putExtra("product_id", schemes[1]);
                                intent.putExtra("open_viewer_id", schemes[2]);
                                break;
                            case INDIES_PRODUCT:
                                intent.setAction("linemanga.intent.action.OPEN_INDIES_PRODUCT_DETAIL");
                                intent.putExtra("indies_product_id", schemes[1]);
                                intent.putExtra("open_viewer_id", schemes[2]);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            // Cleared on every fresh creation whether or not it matched, so a stored viewer is
            // restored at most once. setIntent makes the rewritten extras visible to later
            // getIntent calls, such as the 10090 handling in onActivityResult.
            PrefUtils.getInstance(this).setViewerScheme(null);
            setIntent(intent);
            // With show_agreement and a mobile connection the agreement screen comes first, and
            // intent routing waits for its RESULT_OK in onActivityResult. startupChecked is reset
            // so that a later creation goes through UpDateActivity again.
            if (intent.getBooleanExtra("show_agreement", false) && LineManga.getInstance().mobileConnected) {
                LineManga.getInstance().startupChecked = false;
                agreementShown = true;
                Intent loginAcceptIntent = LoginAcceptActivity.createIntent(this, true);
                startActivityForResult(loginAcceptIntent, 10090);
            } else {
                handleIncomingIntent(intent);
                // The 100 ms delay lets the routing posted by handleIncomingIntent run first, so a
                // share link can set shareDeepLinkPending before showStartupNotices checks it.
                new Handler().postDelayed(new ShowStartupNoticesRunnable(this), 100);
            }
        } else {
            prefUtils.setViewerScheme(null);
        }

        // Builds without debugEnabled refresh the config here; debug builds instead toast the
        // version code, server type and global flag.
        if (!AppConfig.debugEnabled) {
            AppConfig.refresh();
        } else {
            String version = AppConfig.getVersionCode() + " / " + AppConfig.getServerType() + " / isGlobal=" + AppConfig.isGlobal();
            LineManga.getToastUtility().showText(version, Toast.LENGTH_SHORT);
        }

        View focusView = findViewById(R.id.focus);
        if (focusView != null) {
            focusView.setFocusable(true);
            focusView.requestFocus();
        }
    }

    /**
     * Gives each tab view a touch listener that decides whether a touch may switch tabs. Returning
     * true consumes the touch so the tab does not change; returning false lets the normal tab
     * switch go ahead.
     */
    private void attachTabTouchListeners() {
        TabWidget tabWidget = tabHost.getTabWidget();
        for (int index = 0; index < tabWidget.getChildCount(); index++) {
            final int tabIndex = index;
            View view = tabWidget.getChildAt(index);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch event, including ones that are then blocked, schedules a refresh
                    // of the current tab's content 1000 ms later.
                    refreshCurrentTab();

                    // Tabs only react while the tab bar is in its footerHidden state and no
                    // temporary lock is active; otherwise the touch is swallowed. The badge
                    // refresh is delayed 100 ms to run after the tab change.
                    if (footerHidden && !tabSwitchLocked) {
                        tabHost.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateTabViews();
                            }
                        }, 100);
                        // Releasing a touch on the tab that is already selected acts as reselect:
                        // pop to the tab's root and, if nothing was stacked, ask the listener to
                        // scroll to top. popToTabRoot is posted, so the back-stack count read here
                        // is still the value before the pop, and scrolling only happens when the
                        // tab was already at its root.
                        if (MotionEvent.ACTION_UP == event.getAction() && tabIndex == tabHost.getCurrentTab()) {
                            DebugLog.log("TAB:%d", tabIndex);
                            popToTabRoot(false);
                            Fragment tabFragment = getCurrentTabFragment();
                            if (tabFragment == null) {
                                return false;
                            }
                            FragmentManager childManager = tabFragment.getChildFragmentManager();
                            if (childManager != null && childManager.getBackStackEntryCount() == 0) {
                                if (scrollToTopListener != null) {
                                    scrollToTopListener.scrollToTop();
                                }
                            }

                            return true;
                        }
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The push receiver is registered before super.onResume, and the tab widget disabled in
     * onPause is enabled again here. The periodic checks compare stored timestamps, so they run at
     * most hourly or daily rather than on every resume.
     */
    @Override
    public void onResume() {
        DebugLog.trace();

        applyDayNightMode();

        if (LineManga.needsStorageCheck()) {
            StorageUtil.checkStorageSpace(this);
        }

        // receiverRegistered stops double registration; onPause unregisters and clears it, so a
        // receiver that exists is registered once per resume.
        if (!receiverRegistered && registrationReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                    new IntentFilter("jp.quatenex.linemanga.android.fcm.QuickstartPreferences.registrationComplete"));
            receiverRegistered = true;
        }
        super.onResume();

        refreshCurrentTab();

        noticeCounter.requestNewNoticeCount();

        long currentTimeMillis = System.currentTimeMillis();
        // Hourly gate: after a call at time T, a resume at T+3,599,999 ms is skipped and one at
        // T+3,600,000 ms runs and stores the new time.
        if (lastNoticeCheckTime + 3600000L <= currentTimeMillis) {
            lastNoticeCheckTime = currentTimeMillis;
            LineNotice.showNotices(true, null);
        }

        // Posted so it runs after the work already queued; it dismisses the progress dialog unless
        // the startup notice request is running.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (noticeCheckRunning) {
                    return;
                }
                hideLoading();
            }
        });
        AppConfig.isGlobal();

        // Daily gate on region_last_check_time, read as 0 when absent so the first run checks;
        // more than 86,400,000 ms must have passed. This method only reads the stored time.
        long lastCheckTime = PrefUtils.getInstance(this).preferences.getLong("region_last_check_time", 0);
        boolean needCheck = lastCheckTime + (1000 * 60 * 60 * 24) < System.currentTimeMillis();
        DebugLog.log("lastCheck:%d current:%d load:%b", lastCheckTime, System.currentTimeMillis(), needCheck);
        if (needCheck) {
            AppConfig.refresh();
            memberApi.updateRegion(null).enqueue(new RegionCallback(this));
        }

        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(true);
        }

        // Replays notices that were deferred while another app was on top.
        if (pendingStartupNotices) {
            new Handler().postDelayed(new ShowStartupNoticesRunnable(this), 100);
        }
        // pendingState is consumed once and opens the store tab at its root through selectTab.
        if (LineManga.getInstance().pendingState) {
            LineManga.getInstance().pendingState = false;
            selectTab(TabType.STORE);
        }

        new AnalyticsApiSender(this).sendBookNumForAnalytics();
        // A resume flagged is_from_update skips bootstrap once: the extra is removed and the
        // intent replaced, so the next onResume makes the call. Otherwise the call needs a stored
        // token and is made at most once per instance.
        if (!getIntent().getBooleanExtra("is_from_update", false)) {
            if (PrefUtils.getInstance(this).getToken() != null) {
                if (!bootstrapRequested) {
                    bootstrapRequested = true;
                    LineManga.createApi(BootstrapApi.class).getBootStrap().enqueue(new BootstrapCallback(this));
                }
            }
        } else {
            Intent intent = getIntent();
            intent.removeExtra("is_from_update");
            setIntent(intent);
        }
    }

    /**
     * New-episode loading and notice polling start here and polling stops in onStop, so polling
     * runs only between start and stop. An OutOfMemoryError from starting the polling is caught.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadNewEpisodes();
        updateTabViews();
        try {
            LineNotice.startNoticePolling();
        } catch (OutOfMemoryError e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fragment transactions need resumed fragments, so a book parked by openBookShelfWithBook
     * while paused is opened here and then cleared.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        if (pendingBook != null) {
            openBookShelfWithBook(pendingBook);
            pendingBook = null;
        }
    }

    /**
     * Unregisters the push receiver and clears receiverRegistered so onResume registers again; the
     * tab widget stays disabled until onResume enables it.
     */
    @Override
    public void onPause() {
        DebugLog.trace();
        if (registrationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        }
        receiverRegistered = false;
        super.onPause();
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LineNotice.stopNoticePolling();
    }

    /**
     * DialogManager.clearAll runs whenever the activity is destroyed, including the recreate()
     * that popToTabRoot can trigger.
     */
    @Override
    public void onDestroy() {
        DebugLog.trace();
        super.onDestroy();
        DialogManager.clearAll();
    }

    /**
     * Results come from activities started here and from nested fragments. The support library
     * packs a fragment index into the upper 16 bits of fragment request codes, so every comparison
     * masks with 0xffff; a fragment-issued 10001 therefore still matches 10001 after masking.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a callbackManager is present it receives the raw, unmasked result first.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        DebugLog.log("%d %d %s", 0xffff & requestCode, resultCode, data);
        MissionSticker sticker = null;
        if ((0xffff & requestCode) == 10001) {
            if (data != null) {
                sticker = (MissionSticker) data.getSerializableExtra("mission_sticker");
            }
        }
        // For 10001, 10003 and 10004 the mission check is deferred 100 ms. If a login, update or
        // splash overlay is showing by then, stored notice data is discarded instead. Every other
        // request code, 10090 included, also discards that data.
        if ((0xffff & requestCode) == 10001
                || (0xffff & requestCode) == 10003
                || (0xffff & requestCode) == 10004) {
            final MissionSticker pendingSticker = sticker;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isLoginDialogShowing || isUpdateDialogShowing || isSplashShowing) {
                        LineManga.getInstance().setNoticeData(null, null, null, null);
                    } else {
                        pendingMissionSticker = pendingSticker;
                        BaseFragmentActivity activity = LineMangaMainActivity.this;
                        // statusRequestPending on the base activity keeps a single unread-updates
                        // request in flight. pendingMissionSticker is stored first, so a later
                        // showMissionEvents call can show the sticker.
                        if (!activity.statusRequestPending) {
                            activity.statusRequestPending = true;
                            activity.missionEventApi.checkUnreadUpdates().enqueue(new MissionStatusCallback(activity));
                        }
                    }
                }
            }, 100);
        } else {
            LineManga.getInstance().setNoticeData(null, null, null, null);
        }
        // RESULT_OK from the agreement screen resumes the startup that onCreate postponed: free
        // tab root, the saved intent, then startup notices 100 ms later. Any other result leaves
        // agreementShown set, so the next onNewIntent reopens the agreement.
        if ((0xffff & requestCode) == 10090) {
            if (resultCode == RESULT_OK) {
                agreementShown = false;
                openFreeTabFragment((Fragment) null);
                handleIncomingIntent(getIntent());
                new Handler().postDelayed(new ShowStartupNoticesRunnable(this), 100);
            }
        }
        // The masked code is forwarded to the current tab's fragment; only when there is no tab
        // host or tab fragment does the activity's default result handling run.
        if (tabHost != null && getCurrentTabFragment() != null) {
            getCurrentTabFragment().onActivityResult(0xffff & requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Chooses one follow-up: the mission event popup, a pending sticker dialog, or an end-guide
     * recommendation. The recommendation uses the four values stored with setNoticeData, read as
     * noticeTitle, noticeUrl, noticeShown and noticeDismissed, and passed on as the bundle id,
     * book id, isFree and saveShown.
     */
    @Override
    public final void showMissionEvents(boolean isMissionEvent) {
        if (isMissionEvent) {
            MissionEventUtils.showMissionEventWithFocus(getSupportFragmentManager(), null);
        } else {
            final MissionSticker sticker = pendingMissionSticker;
            if (sticker != null) {
                mainHandler.post(new ShowMissionStickerRunnable(this, sticker));
            } else {
                String bundleId = LineManga.getInstance().noticeTitle;
                final String from = LineManga.getInstance().noticeUrl;
                final Boolean isVariable = LineManga.getInstance().noticeShown;
                final Boolean isPrepaid = LineManga.getInstance().noticeDismissed;

                // All four values must be set. They are cleared at once, so the same notice data
                // leads to at most one request even when a check below returns early.
                if (bundleId != null && isVariable != null && from != null && isPrepaid != null) {
                    LineManga.getInstance().setNoticeData(null, null, null, null);

                    // An empty bundle id, a request already in flight, or a login, update or
                    // splash overlay drops the recommendation.
                    if (TextUtils.isEmpty(bundleId) || endGuideRequesting) {
                        return;
                    }
                    if (isLoginDialogShowing || isUpdateDialogShowing || isSplashShowing) {
                        return;
                    }
                    endGuideRequesting = true;
                    recommendApi.getEndGuideRecommend(bundleId).enqueue(new ApiCallback() {
                        @Override
                        public void success(ApiResponse response) {
                            super.success(response);
                            endGuideRequesting = false;
                            EndGuideRecommendResponse result = (EndGuideRecommendResponse) response;
                            if (result != null && result.getResult() != null) {
                                showEndGuideRecommendDialog(result.getResult(), from, isVariable, isPrepaid);
                            }
                        }

                        @Override
                        public void failure(ApiResponse response) {
                            super.failure(response);
                            endGuideRequesting = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Exit needs two finish() calls within 2200 ms: the first only toasts and arms
     * finishConfirmed, and a timer disarms it. The confirmed call resets startupChecked, so the
     * next creation passes through UpDateActivity. finishWithoutConfirm and the direct
     * super.finish() calls skip this.
     */
    @Override
    public void finish() {
        if (!finishConfirmed) {
            LineManga.getToastUtility().showTextRes(jp.linebd.lbdmanga.R.string.finish_confirm);
            finishConfirmed = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishConfirmed = false;
                }
            }, 2200);
        } else {
            LineManga.getInstance().startupChecked = false;
            super.finish();
        }
    }

    /**
     * Back goes first to the current tab's top child fragment; a BaseFragment whose
     * handleBackPressed returns true consumes it. With no tab fragment or no child, back is
     * ignored entirely. Otherwise the superclass handles it, which may reach the finish() override
     * above.
     */
    @Override
    public void onBackPressed() {
        Fragment tabFragment = getCurrentTabFragment();
        if (tabFragment == null) {
            return;
        }
        Fragment fragment = tabFragment.getChildFragmentManager().findFragmentById(R.id.fragment);
        if (fragment == null) {
            return;
        }
        DebugLog.log("tab:%s fragment:%s", tabHost.getCurrentTabTag(), fragment);
        if (!((fragment instanceof BaseFragment) && ((BaseFragment) fragment).handleBackPressed())) {
            super.onBackPressed();
        }
    }

    /**
     * Both key callbacks refresh AppConfig on every key event before normal dispatch.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppConfig.refresh();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppConfig.refresh();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While the agreement is pending, the new intent is dropped without setIntent, and only the
     * agreement screen is reopened when mobileConnected. Otherwise pending notice data and any
     * download progress dialog are cleared before routing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        DebugLog.trace();
        if (agreementShown) {
            if (LineManga.getInstance().mobileConnected) {
                Intent loginAcceptIntent = LoginAcceptActivity.createIntent(this, true);
                startActivityForResult(loginAcceptIntent, 10090);
            }
            return;
        }
        super.onNewIntent(intent);
        LineManga.getInstance().setNoticeData(null, null, null, null);
        dismissDownloadProgressDialog();
        handleIncomingIntent(intent);
    }

    /**
     * All routing runs in one posted runnable once the tab host exists. Order: stale-intent check,
     * global logout, open_book_flag, tab_type, the URI host table for VIEW or has_url_scheme
     * intents, then custom actions. Early returns mean a logout, an open-book intent or a
     * bookshelf viewer id stop every later step. The URI table is wrapped so an exception there
     * only refreshes AppConfig.
     */
    private void handleIncomingIntent(final Intent intent) {
        dismissBooksTutorial();
        if (mainHandler == null) {
            mainHandler = new Handler();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tabHost == null) {
                    return;
                }
                DebugLog.trace();
                // Queued before any check, so the debug menu attempt follows every intent handled
                // here, stale ones included.
                mainHandler.postDelayed(debugMenuRunnable, 1000);
                long issueTime = intent.getLongExtra("intent_issue_time", -1);
                DebugLog.log("intent issueTime:%d", issueTime);
                // An issueTime of -1 means the extra is absent, and such intents are always
                // handled. Otherwise the intent must be at most 10,000 ms old; one issued 12 s
                // earlier is ignored apart from the debug menu runnable.
                if (issueTime == -1 || System.currentTimeMillis() - issueTime <= 10000) { // 10秒以内の場合のみ処理する
                    boolean isGlobalLogout = intent.getBooleanExtra("global_logout_flag", false);
                    DebugLog.log("isGlobalLogout = %b", isGlobalLogout);
                    if (isGlobalLogout) { // グローバルログアウトされた場合
                        DebugLog.trace();
                        Intent loginIntent = new Intent(getApplicationContext(),
                                LoginActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loginIntent);
                        // finishWithoutConfirm, so the logout exit skips the double-press toast.
                        finishWithoutConfirm();
                        return;
                    }
                    boolean openBook = intent.getBooleanExtra("open_book_flag", false);
                    DebugLog.log("isOpenBook:%b", openBook);
                    // open_book_flag intents come from createOpenBookIntent. A book already on the
                    // shelf opens its shelf data; otherwise the store tab gets its detail, with
                    // is_open_dialog_flag passed along. A null book does nothing, and in every
                    // case the rest of the intent is ignored.
                    if (openBook) {
                        Book book = (Book) intent.getSerializableExtra("book_data");
                        if (book != null) {
                            boolean isOpenDialog = intent.getBooleanExtra("is_open_dialog_flag", false);
                            DebugLog.trace();
                            final BookShelfData lastReadData = BookShelfManager.getInstance().getShelfDataByBookUniqueId(LineMangaMainActivity.this, book.book_unique_id);
                            if (lastReadData != null) {
                                mainHandler.post(new OpenBookShelfDataRunnable(LineMangaMainActivity.this, lastReadData));
                            } else {
                                setTabFragment(TabType.STORE, BookDetailFragment.newInstance(book.id, isOpenDialog));
                            }
                        }
                        return;
                    }
                    // tab_type BOOKSHELF with open_viewer_id opens that shelf entry, if found, and
                    // stops. Without a viewer id the shelf opens on book_data or at its root, and
                    // processing continues. Any other tab type only switches.
                    TabType tabType = (TabType) intent.getSerializableExtra("tab_type");
                    if (tabType != null) {
                        if (tabType == TabType.BOOKSHELF) {
                            String openViewerId = intent.getStringExtra("open_viewer_id");
                            if (TextUtils.isEmpty(openViewerId)) {
                                Book bookShelfBook = (Book) intent.getSerializableExtra("book_data");
                                if (bookShelfBook != null) {
                                    openBookShelfWithBook(bookShelfBook);
                                } else {
                                    openBookshelf();
                                }
                            } else {
                                BookShelfData lastReadData = BookShelfManager.getInstance().getShelfDataById(LineMangaMainActivity.this, openViewerId);
                                if (lastReadData != null) {
                                    openBookShelfData(lastReadData);
                                }
                                return;
                            }
                        } else {
                            switchTab(tabType);
                        }
                    }
                    String action = intent.getAction();
                    boolean urlScheme = intent.getBooleanExtra("has_url_scheme", false);
                    DebugLog.log("hasUrlScheme:%b", urlScheme);
                    // The host table runs only for VIEW intents or ones flagged has_url_scheme,
                    // and only when the URI has a non-empty host.
                    if (Intent.ACTION_VIEW.equals(action) || urlScheme) {

                        try {
                            DebugLog.trace();
                            // Two separate current-tab switches exist: the
                            // open_in_current_tab_flag extra and the in_current_tab=true query
                            // parameter. Only the plain book-detail and product branches combine
                            // both; the others use the query parameter alone.
                            boolean isOpenInCurrentTab = intent.getBooleanExtra("open_in_current_tab_flag", false);
                            Uri data = intent.getData();
                            if ((data != null) && (!TextUtils.isEmpty(data.getHost()))) {
                                DebugLog.log("url = %s isOpenInCurrentTab = %b", data.toString(), isOpenInCurrentTab);
                                boolean openInCurrentTab = "true".equals(data.getQueryParameter("in_current_tab"));
                                // Splitting on '/' keeps an empty first element, so the first real
                                // segment is index 1. For example /share/product/42 gives "",
                                // "share", "product", "42"; an empty path gives no segments.
                                String path = data.getPath();
                                String[] pathFragment;
                                if (TextUtils.isEmpty(path)) {
                                    pathFragment = new String[0];
                                } else {
                                    pathFragment = path.split("/");
                                }
                                // mat links of the form /share/<type>/<id> fetch detail for
                                // product or book and show the share recommend dialog. Other type
                                // values build no call but still set shareDeepLinkPending. A mat
                                // link without both parts shows startup notices instead, when a
                                // token is stored.
                                if (data.getHost().equals("mat")) { // Share Deep links
                                    String type = null;
                                    String id = null;
                                    if (pathFragment.length > 1 && "share".equals(pathFragment[1])) {
                                        type = pathFragment.length > 2 ? pathFragment[2] : null;
                                        id = pathFragment.length > 3 ? pathFragment[3] : null;
                                    }

                                    if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
                                        shareDeepLinkPending = true;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareDeepLinkPending = false;
                                            }
                                        }, 3000);

                                        boolean isProduct = false;
                                        Call<EndGuideRecommendResponse> call = null;
                                        if ("product".equals(type)) { // 商品
                                            call = noticeApi.getDetailByProductId(id);
                                            isProduct = true;
                                        } else if ("book".equals(type)) { // 話
                                            call = noticeApi.getDetailByBookId(id);
                                        }
                                        final boolean byProduct = isProduct;

                                        if (call != null && !deepLinkRequesting) {
                                            deepLinkRequesting = true;
                                            call.enqueue(new ApiCallback() {
                                                @Override
                                                public void success(ApiResponse response) {
                                                    super.success(response);
                                                    EndGuideRecommendResponse result = (EndGuideRecommendResponse) response;
                                                    deepLinkRequesting = false;
                                                    if (result != null && result.getResult() != null) {
                                                        showShareRecommendDialog(result.getResult(), byProduct);
                                                    }
                                                }

                                                @Override
                                                public void failure(ApiResponse response) {
                                                    super.failure(response);
                                                    deepLinkRequesting = false;
                                                }
                                            });
                                        }

                                    } else {
                                        if (!TextUtils.isEmpty(PrefUtils.getInstance(LineMangaMainActivity.this).getToken())) {
                                            showStartupNotices();
                                        }
                                    }

                                } else if (data.getHost().equals("book")) { // 話 Deep Links
                                    // For the book host, segment 1 is ranking, review or a book
                                    // id. ranking maps tab=male to gender:1 and tab=female to
                                    // gender:2 and passes other values unchanged; openBookRanking
                                    // opens nothing for an empty one. review opens the detail for
                                    // segment 2 and schedules OpenReviewRunnable with the tab
                                    // parameter 500 ms later.
                                    final String bookId = pathFragment.length > 1 ? pathFragment[1] : null;
                                    final String param3 = pathFragment.length > 2 ? pathFragment[2] : null;
                                    if ("ranking".equals(bookId)) {
                                        String tab = data.getQueryParameter("tab");
                                        if ("male".equals(tab)) {
                                            tab = "gender:1";
                                        } else if ("female".equals(tab)) {
                                            tab = "gender:2";
                                        }
                                        openBookRanking(tab, getString(jp.linebd.lbdmanga.R.string.sell_ranking), openInCurrentTab);
                                    } else if ("review".equals(bookId) && !TextUtils.isEmpty(param3)) {
                                        BookDetailFragment fragment = BookDetailFragment.newInstance(param3);
                                        if (openInCurrentTab) {
                                            showFragment(fragment, null);
                                        } else {
                                            setTabFragment(TabType.STORE, fragment);
                                        }

                                        final String tab = data.getQueryParameter("tab");
                                        new Handler().postDelayed(new OpenReviewRunnable(LineMangaMainActivity.this, tab, param3), 500);
                                    } else {
                                        // For plain book links with four or more segments,
                                        // segments 2 and 3 are stored as share info. Only id and
                                        // an empty name are set, and openBookDetail decides by
                                        // book_unique_id, which is not assigned here.
                                        Book book = new Book(); // normal book detail
                                        if (pathFragment.length > 3) {
                                            String author = pathFragment[2];
                                            String creator = pathFragment[3];
                                            PrefUtils.getInstance(LineMangaMainActivity.this).saveShareInfo(ItemType.BOOK, author, bookId, creator);
                                        }
                                        book.productName = "";
                                        book.id = bookId;
                                        openBookDetail(book, openInCurrentTab || isOpenInCurrentTab);
                                    }
                                } else if (data.getHost().equals("free_book")) {
                                    // ranking opens the free book ranking in the store tab; new
                                    // opens the free-new ranking from root or as the store tab
                                    // content; any other type opens nothing.
                                    if (pathFragment.length > 1) {
                                        final String type = pathFragment[1];
                                        String tab = data.getQueryParameter("tab");
                                        if ("male".equals(tab)) {
                                            tab = "gender:1";
                                        } else if ("female".equals(tab)) {
                                            tab = "gender:2";
                                        }
                                        final String target = tab;
                                        if ("ranking".equals(type)) { // ランキング
                                            showFreeBookRanking(target, TabType.STORE, openInCurrentTab);
                                        } else if ("new".equals(type)) { // 新着
                                            if (openInCurrentTab) {
                                                openFragmentFromRoot(RankingFragment.newInstance(getString(jp.linebd.lbdmanga.R.string.free_book_new), target, GenreApi.GenreType.FREE_BOOK_NEW));
                                            } else {
                                                replaceTabFragment(TabType.STORE, RankingFragment.newInstance(getString(jp.linebd.lbdmanga.R.string.free_book_new), target, GenreApi.GenreType.FREE_BOOK_NEW));
                                            }
                                        }
                                    }
                                } else if (data.getHost().equals("webtoons")) {
                                    LineManga.getToastUtility().showTextRes(jp.linebd.lbdmanga.R.string.no_distribution);
                                } else if (data.getHost().equals("product")) {
                                    // 作品商品
                                    if (pathFragment.length > 1) {
                                        String productId = pathFragment[1];
                                        if (pathFragment.length > 3) {
                                            String author = pathFragment[2];
                                            String creator = pathFragment[3];
                                            PrefUtils.getInstance(LineMangaMainActivity.this).saveShareInfo(ItemType.PRODUCT, author, productId, creator);
                                        }
                                        // orderByDesc is true only for order_by=desc. A second
                                        // product link while the first request is pending is
                                        // ignored because productApi is still set, and both
                                        // callbacks hide the progress dialog shown here.
                                        boolean orderByDesc = "desc".equals(data.getQueryParameter("order_by"));
                                        final boolean finalIsOpenInCurrentTab = openInCurrentTab || isOpenInCurrentTab;
                                        final boolean finalOrderByDesc = orderByDesc;
                                        if (!TextUtils.isEmpty(productId) && productApi == null) {
                                            showProgressDialog();
                                            productApi = LineManga.createApi(ProductApi.class);
                                            productApi.getProductDetail(productId).enqueue(new ApiCallback() {
                                                @Override
                                                public void success(ApiResponse response) {
                                                    super.success(response);
                                                    hideLoading();
                                                    productApi = null;
                                                    ProductDetailResponse result = (ProductDetailResponse) response;
                                                    if (result != null && result.getResult() != null) {
                                                        openProductBookList(result.getResult().getProduct(), finalOrderByDesc, finalIsOpenInCurrentTab);
                                                    }
                                                }

                                                @Override
                                                public void failure(ApiResponse response) {
                                                    super.failure(response);
                                                    hideLoading();
                                                    productApi = null;
                                                }
                                            });
                                        }
                                    }
                                } else if (data.getHost().equals("feature")) {
                                    // 特集
                                    if (pathFragment.length > 1) {
                                        final String id = pathFragment[1];
                                        showProgressDialog();
                                        featureApi.getDetail(id).enqueue(new FeatureCallback(LineMangaMainActivity.this));
                                    }
                                } else if (data.getHost().equals("tag")) {
                                    // タグ
                                    if (pathFragment.length > 1) {
                                        String type = pathFragment[1];
                                        String id = null;
                                        if (pathFragment.length > 2) {
                                            id = pathFragment[2];
                                        }
                                        // periodic tags go to the FREE tab; book and product tags
                                        // open a TagListFragment in the store tab with TAG_TYPE
                                        // set to CUSTOM_TAG_STORE. A missing segment 2 passes a
                                        // null id.
                                        if ("periodic".equals(type)) { // 定期
                                            final Fragment fragment = PeriodicListFragment.createPeriodicTag(id, "");
                                            if (openInCurrentTab) {
                                                showFragment(fragment, null);
                                            } else {
                                                setTabFragment(TabType.FREE, fragment);
                                            }
                                        } else if ("book".equals(type)) { // 話
                                            final TagListFragment fragment = TagListFragment.newInstanceForItemType(id, "", ItemType.BOOK);
                                            // getArguments can return null, so a fresh Bundle is
                                            // made before TAG_TYPE is added and the arguments are
                                            // set back.
                                            Bundle args = fragment.getArguments();
                                            if (args == null) {
                                                args = new Bundle();
                                            }
                                            args.putString("TAG_TYPE", ListTypeItemAdapter.ListType.CUSTOM_TAG_STORE.name());
                                            fragment.setArguments(args);
                                            if (openInCurrentTab) {
                                                showFragment(fragment, null);
                                            } else {
                                                setTabFragment(TabType.STORE, fragment);
                                            }
                                        } else if ("product".equals(type)) { // 商品
                                            final TagListFragment fragment = TagListFragment.newInstanceForItemType(id, "", ItemType.PRODUCT);
                                            Bundle args = fragment.getArguments();
                                            if (args == null) {
                                                args = new Bundle();
                                            }
                                            args.putString("TAG_TYPE", ListTypeItemAdapter.ListType.CUSTOM_TAG_STORE.name());
                                            fragment.setArguments(args);
                                            if (openInCurrentTab) {
                                                showFragment(fragment, null);
                                            } else {
                                                setTabFragment(TabType.STORE, fragment);
                                            }
                                        } else if ("indies".equals(type)) {
                                            AppConfig.isGlobal();
                                        }
                                    }
                                } else if (data.getHost().equals("share")) {
                                    // シェア
                                    if (pathFragment.length >= 2) {
                                        // Builds a Book holding only the id from segment 1 and
                                        // posts a ShareDialog whose listener carries that book.
                                        Book book = new Book();
                                        book.id = pathFragment[1];
                                        final ShareDialog fragment = new ShareDialog();
                                        fragment.listener = new BookShareListener(LineMangaMainActivity.this, book);
                                        mainHandler.post(new ShowShareDialogRunnable(LineMangaMainActivity.this, fragment));
                                    }
                                } else if (data.getHost().equals("sticker")) {
                                    // スタンプ
                                    if (pathFragment.length > 1) {
                                        String seriesId = pathFragment[1];
                                        if (openInCurrentTab) {
                                            showFragment(SeriesStickerFragment.newInstance(seriesId), null);
                                        } else {
                                            setTabFragment(TabType.STORE, SeriesStickerFragment.newInstance(seriesId));
                                        }
                                    } else {
                                        if (openInCurrentTab) {
                                            showFragment(new StickerFragment(), null);
                                        } else {
                                            setTabFragment(TabType.STORE, new StickerFragment());
                                        }
                                    }
                                } else if (data.getHost().equals("notice")) {
                                    // お知らせ一覧
                                    LanUtils.showSystemNotice(LineMangaMainActivity.this);
                                    // Several hosts below switch to HOME only when not opening in
                                    // the current tab, then open their screen on top.
                                    if (!openInCurrentTab) {
                                        postSwitchTab(TabType.HOME);
                                    }
                                } else if (data.getHost().equals("charge")) {
                                    // チャージ
                                    startActivity(new Intent(LineMangaMainActivity.this, CoinPurchaseActivity.class));
                                } else if (data.getHost().equals("new")) {
                                    // 新着一覧
                                    String type = null;
                                    if (pathFragment.length > 1) {
                                        type = pathFragment[1];
                                    }
                                    // The tab parameter also picks the PeriodicNewBookTabType:
                                    // male or female select those types and anything else keeps
                                    // ALL. The remapped gender string is used only by the book
                                    // type.
                                    String tab = data.getQueryParameter("tab");
                                    PeriodicNewBookFragment.PeriodicNewBookTabType newBookTabType = PeriodicNewBookFragment.PeriodicNewBookTabType.ALL;
                                    if ("male".equals(tab)) {
                                        tab = "gender:1";
                                        newBookTabType = PeriodicNewBookFragment.PeriodicNewBookTabType.MALE;
                                    } else if ("female".equals(tab)) {
                                        tab = "gender:2";
                                        newBookTabType = PeriodicNewBookFragment.PeriodicNewBookTabType.FEMALE;
                                    }
                                    if ("personal".equals(type)) { // 読んだ話の新着
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.READING_BOOK_NEW, getString(jp.linebd.lbdmanga.R.string.reading_book_new), LineManga.getInstance().lastTabIndex));
                                        } else {
                                            replaceTabFragment(TabType.HOME, TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.READING_BOOK_NEW, getString(jp.linebd.lbdmanga.R.string.reading_book_new), LineManga.getInstance().lastTabIndex));
                                        }
                                    } else if ("periodic".equals(type)) { // 定期
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(PeriodicNewBookFragment.newInstance(newBookTabType));
                                        } else {
                                            openFreeTabFragment(PeriodicNewBookFragment.newInstance(newBookTabType));
                                        }
                                    } else if ("book".equals(type)) { // 話
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(RankingFragment.newInstance(getString(jp.linebd.lbdmanga.R.string.new_arrival), tab, GenreApi.GenreType.BOOK_NEW));
                                        } else {
                                            replaceTabFragment(TabType.STORE, RankingFragment.newInstance(getString(jp.linebd.lbdmanga.R.string.new_arrival), tab, GenreApi.GenreType.BOOK_NEW));
                                        }
                                    }

                                } else if (data.getHost().equals("store")) {
                                    // ストア
                                    openStoreByGender();
                                } else if (data.getHost().equals("home")) {
                                    // ホーム
                                    postSwitchTab(TabType.HOME);
                                } else if (data.getHost().equals("mymenu")) {
                                    // マイメニュー
                                    openMyMenu();
                                } else if (data.getHost().equals("search")) {
                                    // 検索
                                    switchTab(TabType.HOME);
                                    // Switches to home and pops to root, then starts
                                    // SearchActivity 350 ms later, after the posted switch and pop
                                    // have run.
                                    popToTabRoot(false);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(new Intent(LineMangaMainActivity.this, SearchActivity.class));
                                        }
                                    }, 350);
                                } else if (data.getHost().equals("periodic")) {
                                    // 定期
                                    String type = null;
                                    if (pathFragment.length > 1) {
                                        type = pathFragment[1];
                                    }
                                    if ("ranking".equals(type)) { // ランキング
                                        // Here the ranking needs a tab value; with none, nothing
                                        // opens.
                                        String genreId = data.getQueryParameter("tab");
                                        if ("male".equals(genreId)) {
                                            genreId = "gender:1";
                                        } else if ("female".equals(genreId)) {
                                            genreId = "gender:2";
                                        }
                                        if (!TextUtils.isEmpty(genreId)) {
                                            PeriodicRankingFragment fragment = PeriodicRankingFragment.newInstance(genreId, 0);
                                            if (openInCurrentTab) {
                                                openFragmentFromRoot(fragment);
                                            } else {
                                                openFreeTabFragment(fragment);
                                            }
                                        }
                                    } else if ("week".equals(type)) { // 週刊ランキング
                                        // tab is parsed as an int index, and an absent or
                                        // non-numeric value leaves -1. For example tab=2 gives 2
                                        // and tab=x gives -1.
                                        String tabIndex = data.getQueryParameter("tab");
                                        int index = -1;
                                        if (!TextUtils.isEmpty(tabIndex)) {
                                            try {
                                                index = Integer.valueOf(tabIndex);
                                            } catch (Exception e) {
                                                // do nothing
                                            }
                                        }
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(PeriodicWeekFragment.newInstance(LineManga.getInstance().lastTabIndex, index));
                                        } else {
                                            openFreeTabFragment(PeriodicWeekFragment.newInstance(LineManga.getInstance().lastTabIndex, index));
                                        }
                                    } else if (!TextUtils.isEmpty(type)) { // 定期商品
                                        if (openInCurrentTab) {
                                            showFragment(PeriodicProductDetailFragment.newInstance(type), null);
                                        } else {
                                            openFreeTabFragment(PeriodicProductDetailFragment.newInstance(type));
                                        }
                                    } else {
                                        openFreeTab();
                                    }
                                } else if (data.getHost().equals("bookshelf")) {
                                    // 本棚
                                    String doType = null;
                                    if (pathFragment.length > 1) {
                                        doType = pathFragment[1];
                                    }
                                    // bookshelf/periodic posts OpenBookshelfRunnable; any other
                                    // path opens the shelf at its root.
                                    if (!TextUtils.isEmpty(doType) && doType.equals("periodic")) {
                                        mainHandler.post(new OpenBookshelfRunnable(LineMangaMainActivity.this));
                                    } else {
                                        openBookshelf();
                                    }
                                } else if (data.getHost().equals("freecoin")) {
                                    // 無料コイン
                                    openMyMenu();
                                    // The offerwall runnable waits 200 ms after the menu
                                    // replacement is queued.
                                    new Handler().postDelayed(new OpenOfferwallRunnable(LineMangaMainActivity.this), 200);
                                } else if (data.getHost().equals("indies")) {
                                    AppConfig.isGlobal();
                                } else if (data.getHost().equals("external")) {
                                    // The url parameter reaches the external-open confirmation
                                    // only when the path is exactly '/'.
                                    if ("/".equals(data.getPath())) {
                                        String url = data.getQueryParameter("url");
                                        Utils.openExternalUrlConfirm(LineMangaMainActivity.this, url, false);
                                    }
                                } else if (data.getHost().equals("recommend")) {
                                    // おすすめ一覧
                                    String type = null;
                                    if (pathFragment.length > 1) {
                                        type = pathFragment[1];
                                    }
                                    // book, free_book and periodic open recommendation lists in
                                    // HOME, or from root in the current tab; unknown types open
                                    // nothing.
                                    if ("book".equals(type)) {
                                        // おすすめ話一覧
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.RECOMMEND_LIST, getString(jp.linebd.lbdmanga.R.string.book_recommend_for_you), LineManga.getInstance().lastTabIndex));
                                        } else {
                                            replaceTabFragment(TabType.HOME, TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.RECOMMEND_LIST, getString(jp.linebd.lbdmanga.R.string.book_recommend_for_you), LineManga.getInstance().lastTabIndex));
                                        }
                                    } else if ("free_book".equals(type)) {
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.FREE_BOOK_RECOMMEND, getString(jp.linebd.lbdmanga.R.string.free_book_recommend), LineManga.getInstance().lastTabIndex));
                                        } else {
                                            replaceTabFragment(TabType.HOME, TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.FREE_BOOK_RECOMMEND, getString(jp.linebd.lbdmanga.R.string.free_book_recommend), LineManga.getInstance().lastTabIndex));
                                        }
                                    } else if ("periodic".equals(type)) {
                                        // おすすめ定期一覧
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(FreeRecommendListFragment.newInstance());
                                        } else {
                                            replaceTabFragment(TabType.HOME, FreeRecommendListFragment.newInstance());
                                        }
                                    }

                                } else if (data.getHost().equals("recommend_item")) {
                                    // おすすめ個別商品一覧
                                    String type = null;
                                    String productId = null;
                                    if (pathFragment.length > 1) {
                                        type = pathFragment[1];
                                    }
                                    if (pathFragment.length > 2) {
                                        productId = pathFragment[2];
                                    }

                                    // Both types require segment 2 as the product id; without it
                                    // nothing opens.
                                    if ("product".equals(type)) {
                                        if (!TextUtils.isEmpty(productId)) {
                                            if (openInCurrentTab) {
                                                openFragmentFromRoot(TagListFragment.newInstanceWithProductId(ListTypeItemAdapter.ListType.BOOK_RECOMMEND_BY_PRODUCT_ID, "", productId));
                                            } else {
                                                replaceTabFragment(TabType.HOME, TagListFragment.newInstanceWithProductId(ListTypeItemAdapter.ListType.BOOK_RECOMMEND_BY_PRODUCT_ID, "", productId));
                                            }
                                        }
                                    } else if ("periodic".equals(type)) {
                                        // 定期
                                        if (!TextUtils.isEmpty(productId)) {
                                            if (openInCurrentTab) {
                                                openFragmentFromRoot(FreeRecommendListFragment.newInstance(productId, "", false, -1));
                                            } else {
                                                replaceTabFragment(TabType.HOME, FreeRecommendListFragment.newInstance(productId, "", false, -1));
                                            }
                                        }
                                    }

                                } else if (data.getHost().equals("history")) {
                                    // 閲覧履歴一覧
                                    String type = null;
                                    if (pathFragment.length > 1) {
                                        type = pathFragment[1];
                                    }
                                    if ("book".equals(type)) {
                                        // 話
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(TagListFragment.newInstanceWithProductId(ListTypeItemAdapter.ListType.BOOK_HISTORY, getString(jp.linebd.lbdmanga.R.string.book_read_history), ""));
                                        } else {
                                            replaceTabFragment(TabType.HOME, TagListFragment.newInstanceWithProductId(ListTypeItemAdapter.ListType.BOOK_HISTORY, getString(jp.linebd.lbdmanga.R.string.book_read_history), ""));
                                        }
                                    } else if ("periodic".equals(type)) {
                                        // 定期
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(PeriodicListFragment.createReadHistory());
                                        } else {
                                            replaceTabFragment(TabType.FREE, PeriodicListFragment.createReadHistory());
                                        }
                                    }

                                } else if (data.getHost().equals("purchase_coin")) {
                                    // チャージ
                                    if (!openInCurrentTab) {
                                        postSwitchTab(TabType.HOME);
                                    }
                                    startActivity(new Intent(LineMangaMainActivity.this, CoinPurchaseActivity.class));
                                } else if (data.getHost().equals("charge_history")) {
                                    // チャージ履歴
                                    final String tab = data.getQueryParameter("tab");
                                    // The 400 ms delay covers both the optional home switch and
                                    // the activity start, and tab is passed through as an extra.
                                    final boolean inCurrentTab = openInCurrentTab;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!inCurrentTab) {
                                                postSwitchTab(TabType.HOME);
                                            }
                                            Intent historyIntent = new Intent(LineMangaMainActivity.this, ChargeHistoryActivity.class);
                                            historyIntent.putExtra("tab", tab);
                                            startActivity(historyIntent);
                                        }
                                    }, 400);
                                } else if (data.getHost().equals("purchase_history")) {
                                    // 購入履歴
                                    String type = null;
                                    if (pathFragment.length > 1) {
                                        type = pathFragment[1];
                                    }
                                    if ("book".equals(type)) {
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(BookPurchaseHistoryFragment.newInstance(false));
                                        } else {
                                            replaceTabFragment(TabType.HOME, BookPurchaseHistoryFragment.newInstance(false));
                                        }
                                    } else if ("periodic".equals(type)) {
                                        if (openInCurrentTab) {
                                            openFragmentFromRoot(BookPurchaseHistoryFragment.newInstance(true));
                                        } else {
                                            replaceTabFragment(TabType.HOME, BookPurchaseHistoryFragment.newInstance(true));
                                        }
                                    }
                                } else if (data.getHost().equals("sticker_history")) {
                                    // 購入したスタンプ一覧
                                    if (openInCurrentTab) {
                                        openFragmentFromRoot(new StickerHistoryFragment());
                                    } else {
                                        replaceTabFragment(TabType.HOME, new StickerHistoryFragment());
                                    }

                                } else if (data.getHost().equals("post_history")) {
                                    // 投稿履歴
                                    if (openInCurrentTab) {
                                        openFragmentFromRoot(new MyPostListFragment());
                                    } else {
                                        replaceTabFragment(TabType.HOME, new MyPostListFragment());
                                    }
                                } else if (data.getHost().equals("profile_edit")) {
                                    // プロフィール情報変更
                                    if (!openInCurrentTab) {
                                        postSwitchTab(TabType.HOME);
                                    }
                                    startActivity(ProfileEditActivity.createIntent(LineMangaMainActivity.this, "", null));
                                } else if (data.getHost().equals("help")) {
                                    // ヘルプ
                                    if (!openInCurrentTab) {
                                        postSwitchTab(TabType.HOME);
                                    }
                                    LanUtils.showHelp(LineMangaMainActivity.this);
                                } else if (data.getHost().equals("guidelines")) {
                                    // ガイドライン
                                    if (!openInCurrentTab) {
                                        postSwitchTab(TabType.HOME);
                                    }
                                    LanUtils.showCommentGuide(LineMangaMainActivity.this);
                                } else if (data.getHost().equals("contract")) {
                                    // 利用規約
                                    if (!openInCurrentTab) {
                                        postSwitchTab(TabType.HOME);
                                    }
                                    LanUtils.showTerms(LineMangaMainActivity.this);
                                } else if (data.getHost().equals("author")) {
                                    // 作者ページ
                                    String id = null;
                                    if (pathFragment.length > 1) {
                                        id = pathFragment[1];
                                    }
                                    // A non-empty segment 1 is the author id; the type query
                                    // parameter selects the branch below.
                                    if (!TextUtils.isEmpty(id)) {
                                        String type = data.getQueryParameter("type");
                                        if ("indies".equals(type)) {
                                            AppConfig.isGlobal();
                                        } else {
                                            if (openInCurrentTab) {
                                                openFragmentFromRoot(BookListFragment.newAuthorInstance(id, ""));
                                            } else {
                                                replaceTabFragment(TabType.STORE, BookListFragment.newAuthorInstance(id, ""));
                                            }
                                        }
                                    }
                                } else if (data.getHost().equals("viewer")) {
                                    // Segment 1 is the viewer id passed with the type parameter to
                                    // OpenViewerSchemaUtil. When a source parameter is present,
                                    // promoCode is set to that viewer id.
                                    String type = data.getQueryParameter("type");
                                    if (pathFragment.length > 1) {
                                        String viewerId = pathFragment[1];
                                        OpenViewerSchemaUtil.openViewerForSchema(LineMangaMainActivity.this, viewerId, type);
                                        String promoId = data.getQueryParameter("source");
                                        if (!TextUtils.isEmpty(promoId)) {
                                            LineManga.getInstance().promoCode = viewerId;
                                        }
                                    }
                                } else if (data.getHost().equals("mission_event2")) {
                                    // card focuses the mission event named by the id parameter;
                                    // gift_list opens the menu and then the event 300 ms later;
                                    // callback posts PresentApplyEvent on the default EventBus.
                                    if (pathFragment.length > 1 && "card".equals(pathFragment[1])) {
                                        String id = data.getQueryParameter("id");
                                        MissionEventUtils.showMissionEventWithFocus(getSupportFragmentManager(), id);
                                    } else if (pathFragment.length > 1 && "gift_list".equals(pathFragment[1])) {
                                        openMyMenu();
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MissionEventUtils.showMissionEventWithFocus(getSupportFragmentManager(), null);
                                            }
                                        }, 300);
                                    } else if (pathFragment.length > 1 && "callback".equals(pathFragment[1])) {
                                        EventBus.getDefault().post(new PresentApplyEvent());
                                    }
                                } else if (data.getHost().equals("notification")) {
                                    // 通知一覧
                                    showFragment(new NotificationListFragment(), null);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from the host table is swallowed after logging in
                            // debug builds, and AppConfig is refreshed; the custom-action checks
                            // below still run.
                            if (AppConfig.debugEnabled) {
                                e.printStackTrace();
                            }
                            AppConfig.refresh();
                        }
                    }
                    // Custom actions are tested after the URI table, each independently. They come
                    // from the create*Intent factories below or from onCreate's restored viewer
                    // scheme, and product_id serves here as the book id.
                    if ("linemanga.intent.action.OPEN_BOOK_DETAIL".equals(action)) {
                        String bookProductID = intent.getStringExtra("product_id");
                        Book book = new Book();
                        book.productName = "";
                        book.id = bookProductID;
                        openBookDetail(book, false);
                    }
                    // With a viewer id the product opens through openFreeTabFragment's delayed
                    // push; without one it replaces the FREE tab content through
                    // replaceTabFragment.
                    if ("linemanga.intent.action.OPEN_PERIODIC_PRODUCT_DETAIL".equals(action)) {
                        String productId = intent.getStringExtra("product_id");
                        String openViewerId = intent.getStringExtra("open_viewer_id");
                        if (!TextUtils.isEmpty(productId)) {
                            if (!TextUtils.isEmpty(openViewerId)) {
                                openFreeTabFragment(PeriodicProductDetailFragment.newInstanceWithViewer(productId, openViewerId));
                            } else {
                                replaceTabFragment(TabType.FREE, PeriodicProductDetailFragment.newInstanceWithViewer(productId, openViewerId));
                            }
                        }
                    }
                    if ("linemanga.intent.action.OPEN_INDIES_PRODUCT_DETAIL".equals(action)) {
                        String productId = intent.getStringExtra("indies_product_id");
                        if (!TextUtils.isEmpty(productId)) {
                            String openViewerId = intent.getStringExtra("open_viewer_id");
                            if (!TextUtils.isEmpty(openViewerId)) {
                                IndiesProductDetailFragment.newInstance(productId, openViewerId);
                                AppConfig.isGlobal();
                            } else {
                                replaceTabFragment(TabType.INDIES, IndiesProductDetailFragment.newInstance(productId, openViewerId));
                            }
                        }
                    }
                    if ("linemanga.intent.action.OPEN_AUTHOR_BOOK_LIST".equals(action)) {
                        showFragment(BookListFragment.newAuthorInstance(intent.getStringExtra("author_id"), intent.getStringExtra("author_name")), null);
                    }
                    if ("linemanga.intent.action.OPEN_INDIES_AUTHOR_BOOK_LIST".equals(action)) {
                        showFragment(BookListFragment.newIndiesAuthorInstance(intent.getStringExtra("author_id"), intent.getStringExtra("author_name")), null);

                    }
                    if ("linemanga.intent.action.OPEN_OFFERWALL".equals(action)) {
                        openOfferwall();
                    }
                    // Region change restarts the activity: this instance finishes without
                    // confirmation, and a fresh one starts with
                    // show_line_region_change_message_flag. The new instance reaches the else
                    // branch below and posts the region-changed dialog.
                    if ("linemanga.intent.action.LINE_REGION_CHANGE_RESTART".equals(action)) {
                        finishWithoutConfirm();
                        Intent restartIntent = createIntent(LineMangaMainActivity.this);
                        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        restartIntent.putExtra("show_line_region_change_message_flag", true);
                        startActivity(restartIntent);
                    } else if (intent.getBooleanExtra("show_line_region_change_message_flag", false)) {
                        mainHandler.post(new RegionChangedDialogRunnable(LineMangaMainActivity.this));
                    }
                }
            }
        });
    }

    /**
     * Posted so it runs after tab switches already queued. It pops the child back stack down to
     * the tab root and resets scroll position and content of the root in the FREE, STORE, HOME and
     * INDIES tabs. With recreateActivity the activity is recreated 500 ms later. Any exception,
     * such as a missing tab fragment, is swallowed.
     */
    public final void popToTabRoot(final boolean recreateActivity) {
        DebugLog.trace();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment tabFragment = getCurrentTabFragment();
                    FragmentManager childManager = tabFragment.getChildFragmentManager();
                    if (childManager.getBackStackEntryCount() > 0) {
                        // Popping to entry 0 with POP_BACK_STACK_INCLUSIVE removes every entry in
                        // one synchronous step, so the root lookup below sees the popped state.
                        childManager.popBackStackImmediate(childManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    if (TabType.FREE.label.equals(tabFragment.getTag()) || TabType.STORE.label.equals(tabFragment.getTag()) || TabType.HOME.label.equals(tabFragment.getTag()) || TabType.INDIES.label.equals(tabFragment.getTag())) {
                        Fragment fragment = childManager.findFragmentById(R.id.fragment);
                        if (fragment instanceof BaseMangaTabFragment) {
                            ((BaseMangaTabFragment) fragment).resetScrollPosition();
                            ((BaseMangaTabFragment) fragment).resetContent();
                        }
                    }
                    if (recreateActivity) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recreate();
                            }
                        }, 500);
                    }

                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }


    private void openMyMenu() {
        final Fragment fragment = new MenuFragment();
        replaceTabFragment(TabType.HOME, fragment);
    }

    /**
     * switchTab runs immediately here, and the pop to root is posted after it.
     */
    public final void openBookshelf() {
        DebugLog.trace();
        updateTabViews();
        switchTab(TabType.BOOKSHELF);
        popToTabRoot(false);
    }

    /**
     * Shelf navigation needs a resumed activity; otherwise the book waits in pendingBook for
     * onResumeFragments, and a second call while paused replaces the earlier book.
     */
    public final void openBookShelfWithBook(Book book) {
        if (resumed) {
            showInBookShelf(book, null, false);
        } else {
            pendingBook = book;
        }
    }

    /**
     * Opens the stored entry's book with the entry's id as viewer id.
     */
    public final void openBookShelfData(BookShelfData data) {
        showInBookShelf(BookShelfData.toBook(data), data.getId(), true);
    }

    /**
     * openBookshelf posts its pop first, so this posted lookup runs after the pop and sees the
     * shelf root. Only a BookShelfFragment at the top receives the book.
     */
    private void showInBookShelf(final Book book, final String viewerId, final boolean withViewerId) {
        openBookshelf();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.fragment);
                if (fragment instanceof BookShelfFragment) {
                    BookShelfFragment bookShelfFragment = (BookShelfFragment) fragment;
                    if (withViewerId) {
                        bookShelfFragment.openPurchasedBook(book, viewerId);
                    } else {
                        bookShelfFragment.openPurchasedBook(book, null);
                    }
                }
            }
        });
    }

    /**
     * lastTabIndex 1 selects the male store tab, 2 the female one, and any other value the all
     * tab.
     */
    public final void openStoreByGender() {
        int lastTabIndex = LineManga.getInstance().lastTabIndex;
        if (lastTabIndex == 1) {
            openStoreTab(MangaTabRootFragment.Tab.STORE_MALE);
        } else if (lastTabIndex == 2) {
            openStoreTab(MangaTabRootFragment.Tab.STORE_FEMALE);
        } else {
            openStoreTab(MangaTabRootFragment.Tab.STORE_ALL);
        }
    }

    private void openFreeTab() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switchTab(TabType.FREE);
                popToTabRoot(false);
            }
        });
    }

    /**
     * Three queued steps: the switch and the pop request, the pop itself posted by popToTabRoot,
     * then the inner lookup. The lookup is queued after the pop, so it sees the root
     * BookStoreFragment and selects the sub-tab there.
     */
    private void openStoreTab(final MangaTabRootFragment.Tab tab) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switchTab(TabType.STORE);
                popToTabRoot(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.fragment);
                        if (fragment instanceof BookStoreFragment) {
                            ((BookStoreFragment) fragment).selectTab(tab);
                        }
                    }

                });
            }
        });
    }

    /**
     * Same sequence as openStoreTab, but it switches only when not opening in the current tab. The
     * ranking is handed to ReplaceFragmentRunnable only when the root is a BookStoreFragment and
     * genreId is non-empty; openRanking always passes all.
     */
    private void openBookRanking(final String genreId, final String title, final boolean inCurrentTab) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!inCurrentTab) {
                    switchTab(TabType.STORE);
                }
                popToTabRoot(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.fragment);
                        if (fragment instanceof BookStoreFragment) {
                            if (TextUtils.isEmpty(genreId)) {
                                return;
                            }
                            mainHandler.post(new ReplaceFragmentRunnable(LineMangaMainActivity.this, RankingFragment.newInstance(TextUtils.isEmpty(title) ? getString(jp.linebd.lbdmanga.R.string.ranking) : title, genreId, GenreApi.GenreType.BOOK_RANKING), null));
                        }
                    }
                });
            }
        });
    }


    /**
     * Same sequence as openBookRanking, but any root fragment qualifies and the title is always
     * the free book ranking string; openFreeBookRanking passes HOME as the tab.
     */
    private void showFreeBookRanking(final String genreId, final TabType tab, final boolean inCurrentTab) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!inCurrentTab) {
                    switchTab(tab);
                }
                popToTabRoot(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.fragment);
                        if (fragment != null) {
                            if (TextUtils.isEmpty(genreId)) {
                                return;
                            }
                            mainHandler.post(new ReplaceFragmentRunnable(LineMangaMainActivity.this, RankingFragment.newInstance(getString(jp.linebd.lbdmanga.R.string.free_book_ranking), genreId, GenreApi.GenreType.FREE_BOOK_RANKING), null));
                        }
                    }
                });
            }
        });
    }

    /**
     * Switches to FREE and pops to root; a null fragment stops there, which is how
     * onActivityResult only shows the free tab root. The push waits 200 ms and happens only if the
     * root is a FreeTabFragment whose view exists.
     */
    private void openFreeTabFragment(final Fragment fragment) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switchTab(TabType.FREE);
                popToTabRoot(false);
                if (fragment == null) {
                    return;
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentTabFragment() == null) {
                            return;
                        }
                        Fragment topFragment = getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.fragment);
                        if (topFragment instanceof FreeTabFragment) {
                            if (((FreeTabFragment) topFragment).getView() != null) {
                                replaceFragment(fragment, false, null);
                            }
                        }
                    }
                }, 200);
            }
        });
    }

    // IDしかない場合は詳細を取得してから話詳細画面を開く
    private void openBookDetail(final Book book, final boolean isOpenInCurrentTab) {
        // A book with book_unique_id opens at once. Otherwise the detail is fetched by id:
        // periodic books open in the free tab as a product detail keyed by productId, and others
        // open as a book detail. Both callbacks hide the progress dialog.
        if (!TextUtils.isEmpty(book.book_unique_id)) {
            showBookDetail(book, isOpenInCurrentTab);
        } else {
            showProgressDialog();
            bookApi.getBookDetail(book.id, 0).enqueue(new DefaultErrorApiCallback() {
                @Override
                public void success(ApiResponse apiResponse) {
                    BookDetailResult result = (BookDetailResult) apiResponse;
                    super.success(result);
                    hideLoading();
                    Book detailBook = result.getResult().getBook();
                    if (detailBook != null) {
                        if (detailBook.is_periodic) {
                            Product product = new Product();
                            product.id = detailBook.productId;
                            openFreeTabFragment(PeriodicProductDetailFragment.newInstanceForProduct(product));
                        } else {
                            showBookDetail(detailBook, isOpenInCurrentTab);
                        }
                    }
                }

                @Override
                public void failure(ApiResponse response) {
                    super.failure(response);
                    hideLoading();
                }
            });
        }
    }

    /**
     * In the current tab the detail is pushed on top; otherwise it goes to the store tab through
     * setTabFragment, without popping to root.
     */
    private void showBookDetail(Book book, boolean isOpenInCurrentTab) {
        BookDetailFragment fragment = BookDetailFragment.newInstance(book.id);
        if (isOpenInCurrentTab) {
            showFragment(fragment, null);
        } else {
            setTabFragment(TabType.STORE, fragment);
        }
    }

    /**
     * A showing dialog is cancelled and then dismissed, so its cancel handling runs. A dialog
     * fragment that is present without a dialog is removed by a transaction that tolerates saved
     * state.
     */
    private void dismissDownloadProgressDialog() {
        DebugLog.trace();
        CommonDialog fragment = (CommonDialog) getSupportFragmentManager().findFragmentByTag("DownloadProgressDialog");
        if (fragment != null && fragment.isAdded() && fragment.getDialog() != null) {
            fragment.onCancel(fragment.getDialog());
            fragment.dismiss();
        } else if (fragment != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                DebugLog.log("remove DownloadProgressDialogFragment");
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Notice count changes refresh the visible tab after refreshCurrentTab's 1000 ms delay.
     */
    @Override
    public final void onNewCountChanged() {
        DebugLog.trace();
        refreshCurrentTab();
    }

    @Override
    public final void onCountChecked() {
    }

    /**
     * Waits 1000 ms, then refreshes the current tab's top child if it is a BaseMangaTabFragment.
     * Each call schedules its own refresh, and any exception is ignored.
     */
    public final void refreshCurrentTab() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment tabFragment = getCurrentTabFragment();
                    if (tabFragment == null) {
                        return;
                    }
                    Fragment fragment = tabFragment.getChildFragmentManager().findFragmentById(R.id.fragment);
                    if (fragment instanceof BaseMangaTabFragment) {
                        ((BaseMangaTabFragment) fragment).refreshContent();
                    }
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    @Override
    public final void showFragment(Fragment fragment) {
        showFragment(fragment, null);
    }

    /**
     * Pops to root first and pushes 50 ms later through showFragment, which posts again, so the
     * push lands on the tab root.
     */
    public final void openFragmentFromRoot(final Fragment fragment) {
        popToTabRoot(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LineMangaMainActivity.this.showFragment(fragment, null);
            }
        }, 50);
    }


    @Override
    public final void showFragmentWithView(final Fragment fragment, final View view) {
        showFragment(fragment, view);
    }

    /**
     * Posted push with an open transition, or a fade with a shared element when a view is given on
     * Lollipop and newer. A null fragment is ignored.
     */
    public final void showFragment(final Fragment fragment, final View v) {
        if (fragment == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                replaceFragment(fragment, true, v);
            }
        });
    }

    /**
     * Posted so the switch runs after navigation already queued; unlike selectTab it does not pop
     * to root.
     */
    private void postSwitchTab(final TabType tabType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switchTab(tabType);
            }
        });
    }

    /**
     * Posted switch followed by a pop, so the chosen tab opens at its root; onResume uses this for
     * pendingState.
     */
    @Override
    public final void selectTab(final TabType tabType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switchTab(tabType);
                popToTabRoot(false);
            }
        });
    }

    /**
     * FREE requests go through openFreeTabFragment's delayed, checked push. Other tabs switch only
     * when not current and hand the fragment to ReplaceFragmentRunnable without popping, whereas
     * replaceTabFragment pops to root first.
     */
    @Override
    public final void setTabFragment(final TabType tab, final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        if (TabType.FREE.equals(tab)) {
            openFreeTabFragment(fragment);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tabHost == null) {
                    return;
                }
                if (getCurrentTabType() != tab) {
                    switchTab(tab);
                }
                mainHandler.post(new ReplaceFragmentRunnable(LineMangaMainActivity.this, fragment, null));
            }
        });
    }

    /**
     * Hides the tab content, switches if needed, pops to root, replaces, then shows the content
     * again, each step queued behind the last on mainHandler. Keeping the content invisible means
     * the root is not shown between pop and push. The new fragment is still added to the back
     * stack, so back returns to the root.
     */
    @Override
    public final void replaceTabFragment(final TabType tab, final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View tabContent = findViewById(android.R.id.tabcontent);
                if (tabContent != null) {
                    tabContent.setVisibility(View.INVISIBLE);
                }
                if (getCurrentTabType() != tab) {
                    switchTab(tab);
                }

                popToTabRoot(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        replaceFragment(fragment, false, null);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                View tabContent = findViewById(android.R.id.tabcontent);
                                if (tabContent != null) {
                                    tabContent.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });


            }
        });
    }

    /**
     * Forwards to the current tab's top child when it is a BaseMangaTabFragment.
     */
    @Override
    public final void markTabAccessed() {
        Fragment fragment = getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof BaseMangaTabFragment) {
            ((BaseMangaTabFragment) fragment).markTabAccessed();
        }
    }

    /**
     * hideProgressDialog and hideLoading both dismiss the same progress dialog that
     * showProgressDialog opens.
     */
    @Override
    public final void showProgressDialog() {
        showDefaultProgressDialog();
    }

    @Override
    public final void hideProgressDialog() {
        dismissProgressDialog();
    }

    @Override
    public final void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public final void openLink(String path) {
        Utils.openUrl(this, path);
    }

    public final void showFreeTab() {
        openFreeTab();
    }

    public final void openRanking(String title) {
        openBookRanking("all", title, false);
    }

    /**
     * Maps lastTabIndex to a genre key as openStoreByGender does: 1 gives gender:1, 2 gives
     * gender:2, anything else all.
     */
    public final void openFreeBookRanking() {
        String genreKey;
        if (LineManga.getInstance().lastTabIndex == 1) {
            genreKey = "gender:1";
        } else if (LineManga.getInstance().lastTabIndex == 2) {
            genreKey = "gender:2";
        } else {
            genreKey = "all";
        }
        showFreeBookRanking(genreKey, TabType.HOME, false);
    }

    @Override
    public final void reloadContent() {
        refreshCurrentTab();
    }

    /**
     * Core push used by the posted helpers: every call adds a back-stack entry tagged with the
     * fragment's simple class name. commitAllowingStateLoss lets it run from delayed runnables
     * even after state was saved. With a shared view on Lollipop and newer, the fade transition
     * replaces the open transition. A missing tab fragment or any exception ends the call without
     * a push.
     */
    void replaceFragment(Fragment fragment, boolean addAction, View v) {
        try {
            Fragment tabFragment = getCurrentTabFragment();
            if (tabFragment == null) {
                return;
            }
            FragmentManager childManager = tabFragment.getChildFragmentManager();
            FragmentTransaction transaction = childManager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());

            if (addAction) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (v != null) {
                    transaction.addSharedElement(v, v.getTransitionName());
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }
            }

            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the top entry instead of stacking: when there is at least one entry the top is popped,
     * then the new fragment is committed and pending transactions run, so the depth stays the
     * same. With an empty stack it acts as a push.
     */
    @Override
    public final void replaceFragment(final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment tabFragment = getCurrentTabFragment();
                    FragmentManager childManager = tabFragment.getChildFragmentManager();
                    if (childManager.getBackStackEntryCount() > 0) {
                        childManager.popBackStack();
                    }
                    FragmentTransaction transaction = childManager.beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                    transaction.commitAllowingStateLoss();
                    childManager.executePendingTransactions();
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Builds the open_book_flag intent read by handleIncomingIntent; the issue time starts its
     * 10-second window, and isEnableBuy() becomes is_open_dialog_flag.
     */
    public static Intent createOpenBookIntent(Context context, Book book) {
        Intent intent = new Intent(context, LineMangaMainActivity.class);
        intent.putExtra("open_book_flag", true);
        intent.putExtra("is_open_dialog_flag", book.isEnableBuy());
        intent.putExtra("book_data", book);
        intent.putExtra("intent_issue_time", System.currentTimeMillis());

        return intent;
    }

    /**
     * Built on createIntent, so it also carries an issue time; the OPEN_BOOK_DETAIL branch reads
     * product_id as the book id.
     */
    public static Intent createBookDetailIntent(Context context, String bookProductId) {
        Intent intent = createIntent(context);
        intent.setAction("linemanga.intent.action.OPEN_BOOK_DETAIL");
        intent.putExtra("product_id", bookProductId);

        return intent;
    }

    public static Intent createAuthorIntent(Context context, String authorId, String authorName) {
        Intent intent = createIntent(context);
        intent.setAction("linemanga.intent.action.OPEN_AUTHOR_BOOK_LIST");
        intent.putExtra("author_id", authorId);
        intent.putExtra("author_name", authorName);

        return intent;
    }

    public static Intent createIndiesAuthorBookListIntent(Context context, String authorId, String authorName) {
        Intent intent = createIntent(context);
        intent.setAction("linemanga.intent.action.OPEN_INDIES_AUTHOR_BOOK_LIST");
        intent.putExtra("author_id", authorId);
        intent.putExtra("author_name", authorName);

        return intent;
    }

    public static Intent createIndiesProductIntent(Context context, String productId) {
        Intent intent = createIntent(context);
        intent.setAction("linemanga.intent.action.OPEN_INDIES_PRODUCT_DETAIL");
        intent.putExtra("indies_product_id", productId);

        return intent;
    }

    /**
     * Aliases that delegate to the factories and navigation methods above.
     */
    public static Intent createBaseIntent(Context context) { return createIntent(context); }

    public static Intent createBookIntent(Context context, Book book) { return createOpenBookIntent(context, book); }

    public static Intent createProductIntent(Context context, String productId) { return createBookDetailIntent(context, productId); }

    public static Intent createIntentForBook(Context context, String productId) { return createBookDetailIntent(context, productId); }

    public final void refreshCurrentFragment() { refreshCurrentTab(); }

    public final void showFragmentAtView(Fragment fragment, View sharedView) { showFragmentWithView(fragment, sharedView); }

    public final void resetCurrentTab(boolean recreateActivity) { popToTabRoot(recreateActivity); }

    /**
     * Stamps intent_issue_time, so handleIncomingIntent ignores this intent if it is handled more
     * than 10,000 ms after creation.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LineMangaMainActivity.class);
        intent.putExtra("intent_issue_time", System.currentTimeMillis());

        return intent;
    }

    /**
     * Called from onStart. newEpisodeChecked stops overlapping requests and both callbacks reset
     * it, so each later start loads again. On success the id set is rebuilt from non-null DTOs and
     * the bookshelf badge set to its size; a null list leaves the old set and badge as they were.
     * For example, DTOs with ids a, b, a give the set {a, b} and a badge of 2.
     */
    public final void loadNewEpisodes() {
        if (newEpisodeChecked) {
            return;
        }
        newEpisodeChecked = true;
        LineManga.getInstance().promoEnabled = true;
        subscriptionApi.getNewEpisodeList().enqueue(new ApiCallback() {
            @Override
            public void success(ApiResponse apiResponse) {
                SubscriptionListResponse result = (SubscriptionListResponse) apiResponse;
                super.success(result);
                newEpisodeChecked = false;
                Set<String> newBookIds = new HashSet<>();
                List<BookDTO> list = result.getResult().getNewEpisodeLists();
                if (list != null) {
                    for (BookDTO dto : list) {
                        if (dto != null) {
                            newBookIds.add(dto.getId());
                        }
                    }
                    newEpisodeBookIds.clear();
                    newEpisodeBookIds.addAll(newBookIds);
                    int newBookNum = getTabIndex();
                    if (bookshelfTab != null) {
                        bookshelfTab.setNewBudge(newBookNum);
                    }
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                newEpisodeChecked = false;
            }
        });
    }

    /**
     * Returns the number of distinct new-episode ids, which is the bookshelf badge count.
     */
    @Override
    public final int getTabIndex() {
        return newEpisodeBookIds.size();
    }

    /**
     * True when the id is in the latest new-episode set.
     */
    @Override
    public final boolean handleLink(String bookUniqueId) {
        return newEpisodeBookIds.contains(bookUniqueId);
    }

    /**
     * Plays the show animation and sets footerHidden to true. If the hide animation is still
     * running it only flips the flag, and reloadPage's end listener sees the flip and calls back
     * here. Padding is reset to 0 at animation start so the bar is visible while it slides in.
     */
    @Override
    public final void scrollToTop() {
        if (footerHidden) {
            return;
        }
        footerHidden = true;
        if (tabBarAnimation != null && !tabBarAnimation.hasEnded()) {
            return;
        }
        final View footer = findViewById(R.id.main_footer_base);
        if (footer == null) {
            return;
        }
        final TabWidget tabWidget = tabHost.getTabWidget();
        tabBarAnimation = AnimationUtils.loadAnimation(this, jp.linebd.lbdmanga.R.anim.main_tab_bar_show);
        tabBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tabWidget.setPadding(0, 0, 0, 0);
                footer.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If reloadPage flipped the flag during this animation, the flip is undone and
                // reloadPage runs, so the bar ends hidden.
                if (!footerHidden) {
                    footerHidden = true;
                    tabBarAnimation = null;
                    reloadPage();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        footer.startAnimation(tabBarAnimation);
    }

    /**
     * Mirror of scrollToTop using the hide animation, setting footerHidden to false. When the
     * animation ends in the hidden state, a top padding of Integer.MAX_VALUE on the tab widget and
     * footer pushes their content out of view. If scrollToTop was called meanwhile, the flag is
     * restored and scrollToTop runs to show the bar again.
     */
    @Override
    public final void reloadPage() {
        if (!footerHidden) {
            return;
        }
        footerHidden = false;
        if (tabBarAnimation != null && !tabBarAnimation.hasEnded()) {
            return;
        }
        final View footer = findViewById(R.id.main_footer_base);
        if (footer == null) {
            return;
        }
        final TabWidget tabWidget = tabHost.getTabWidget();
        tabBarAnimation = AnimationUtils.loadAnimation(this, jp.linebd.lbdmanga.R.anim.main_tab_bar_hide);
        tabBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (footerHidden) {
                    footerHidden = false;
                    tabBarAnimation = null;
                    scrollToTop();
                } else {
                    tabWidget.setPadding(0, Integer.MAX_VALUE, 0, 0);
                    footer.setPadding(0, Integer.MAX_VALUE, 0, 0);
                }
            }
        });
        footer.startAnimation(tabBarAnimation);
    }


    /**
     * Sets the bookshelf badge from the new-episode count; bookshelfTab must already exist.
     */
    private void updateTabViews() {
        bookshelfTab.setNewBudge(getTabIndex());
    }

    /**
     * Disables tab touches for 100 ms through both the widget's enabled state and tabSwitchLocked,
     * which the touch listener checks. On an exception the flag is cleared so tabs are not left
     * locked.
     */
    public final void lockTabsTemporarily() {
        try {
            tabSwitchLocked = true;
            final TabHost host = tabHost;
            if (host != null) {
                host.getTabWidget().setEnabled(false);
                host.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabSwitchLocked = false;
                        host.getTabWidget().setEnabled(true);
                    }
                }, 100);
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            tabSwitchLocked = false;
        }
    }

    /**
     * Taps for which clickIntervalCheck.checkInterval returns true are ignored; the rest go to
     * BookStore.checkState.
     */
    @Override
    public final void openBook(Book book) {
        if (clickIntervalCheck.checkInterval()) {
            return;
        }
        bookStore.checkState(book);
    }

    @Override
    public final void onBookOpened(Book book) {
        bookStore.downloadSample(book);
    }

    /**
     * Starts a download only when addBook returns true and PREF_KEY_IS_AUTO_DOWNLOAD_BOOK is on.
     */
    @Override
    public final void showBookInfo(Book book) {
        if (BookShelfManager.getInstance().addBook(this, book) && PrefUtils.getInstance(this).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK")) {
            startDownload(book);
        }
    }

    final void startDownload(Book book) {
        bookStore.startDownload(this, book);
    }

    /**
     * Posted; opens lastNoticeKey as a URL when it is set and stores extraInfo through
     * setAdLeadInfoNewLabelHash. An empty key does nothing.
     */
    final void openOfferwall() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(LineManga.getInstance().lastNoticeKey)) {
                    return;
                }
                Utils.openUrl(LineMangaMainActivity.this, LineManga.getInstance().lastNoticeKey);
                String extraInfo = LineManga.getInstance().extraInfo;
                PrefUtils.getInstance(LineMangaMainActivity.this).setAdLeadInfoNewLabelHash(extraInfo);
            }
        });
    }

    /**
     * CLEAR_TOP with the restart action leads handleIncomingIntent to finish the receiving
     * instance and start a fresh one.
     */
    public static Intent createRegionChangeIntent(Context context) {
        Intent intent = createIntent(context);
        intent.setAction("linemanga.intent.action.LINE_REGION_CHANGE_RESTART");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Stores the sticker under the mission_sticker key that onActivityResult reads for request
     * code 10001.
     */
    public static Intent putMissionSticker(Intent intent, MissionSticker sticker) {
        intent.putExtra("mission_sticker", sticker);

        return intent;
    }

    /**
     * Shows at most one startup item, checked in this order: a stored adjustDeepLink (opened and
     * cleared), the mission event popup once per instance, then the notice list after 300 ms. A
     * pending share link or a fetch already running skips the notice step. The progress dialog is
     * hidden after 2300 ms whether or not the request has returned.
     */
    final void showStartupNotices() {
        if (noticeFetching) {
            return;
        }
        pendingStartupNotices = false;
        final String deepLink = PrefUtils.getInstance(this).preferences.getString("adjustDeepLink", "");
        if (!TextUtils.isEmpty(deepLink)) {
            Utils.openUrl(this, deepLink);
            PrefUtils.getInstance(this).clearAdjustDeepLink();
            return;
        }
        if (!missionEventShown) {
            if (MissionEventUtils.showMissionEventPopup(getSupportFragmentManager())) {
                missionEventShown = true;
                return;
            }
        }
        if (shareDeepLinkPending) {
            return;
        }
        noticeFetching = true;
        noticeCheckRunning = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        }, 2300);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = PrefUtils.getInstance(LineMangaMainActivity.this).getToken();
                if (TextUtils.isEmpty(token)) {
                    return;
                }
                noticeApi.getNoticeList().enqueue(new ApiCallback() {
                    @Override
                    public void success(ApiResponse apiResponse) {
                        NoticeListResponse response = (NoticeListResponse) apiResponse;
                        super.success(response);
                        noticeFetching = false;
                        noticeCheckRunning = false;
                        hideLoading();
                        // Notices are considered only when the result has notices or items. If
                        // another app is on top they are deferred through pendingStartupNotices
                        // for onResume to replay.
                        if (response != null && response.getResult() != null && (!CollectionUtils.isEmpty(response.getResult().getNotices()) || !CollectionUtils.isEmpty(response.getResult().getItems()))) {
                            if (Utils.isOtherAppOnTop(LineMangaMainActivity.this)) {
                                pendingStartupNotices = true;
                            } else {
                                List<Notice> notices = response.getResult().getNotices();
                                // Priority is MID, then CP, then NEW_USER only while welcome was
                                // not yet shown, then ALL_USER. Each shown notice's id is stored
                                // as read, so findNotice skips it next time. MID and CP also mark
                                // welcome as shown, and the NEW_USER path marks it even when no
                                // such notice is found, so that branch is tried once.
                                Notice targetNotice = findNotice(LineMangaMainActivity.this, notices, NoticeType.MID);

                                if (targetNotice != null) {
                                    NoticeUtil.showNoticeDialog(LineMangaMainActivity.this, targetNotice);
                                    PrefUtils.getInstance(LineMangaMainActivity.this).addReadNoticeId(targetNotice.getId());
                                    PrefUtils.getInstance(LineMangaMainActivity.this).setWelcomeShown();
                                } else {
                                    targetNotice = findNotice(LineMangaMainActivity.this, notices, NoticeType.CP);
                                    if (targetNotice != null) {
                                        NoticeUtil.showNoticeDialog(LineMangaMainActivity.this, targetNotice);
                                        PrefUtils.getInstance(LineMangaMainActivity.this).addReadNoticeId(targetNotice.getId());
                                        PrefUtils.getInstance(LineMangaMainActivity.this).setWelcomeShown();
                                    } else {
                                        if (!PrefUtils.getInstance(LineMangaMainActivity.this).hasShownWelcome()) {
                                            PrefUtils.getInstance(LineMangaMainActivity.this).setWelcomeShown();
                                            targetNotice = findNotice(LineMangaMainActivity.this, notices, NoticeType.NEW_USER);
                                            if (targetNotice != null) {
                                                NoticeUtil.showNoticeDialog(LineMangaMainActivity.this, targetNotice);
                                                PrefUtils.getInstance(LineMangaMainActivity.this).addReadNoticeId(targetNotice.getId());
                                                return;
                                            }
                                        }
                                        targetNotice = findNotice(LineMangaMainActivity.this, notices, NoticeType.ALL_USER);
                                        if (targetNotice != null) {
                                            NoticeUtil.showNoticeDialog(LineMangaMainActivity.this, targetNotice);
                                            PrefUtils.getInstance(LineMangaMainActivity.this).addReadNoticeId(targetNotice.getId());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        noticeFetching = false;
                        noticeCheckRunning = false;
                        hideLoading();
                    }
                });
            }
        }, 300);
    }

    /**
     * displayType values are compared with Notice.getDisplayType() in findNotice.
     */
    enum NoticeType {
        ALL_USER(1), @Deprecated CP(2), NEW_USER(3), MID(4);

        int displayType;

        NoticeType(int i) {
            displayType = i;
        }
    }

    /**
     * Returns the first notice of the requested type whose id is not in the stored read set, which
     * addReadNoticeId fills after each display. A notice with an empty id never counts as read.
     * Only MID, NEW_USER and ALL_USER are returned, so a CP lookup yields null. For example, with
     * MID notices m1 and m2 in that order and m1 already read, m2 is returned.
     */
    private static Notice findNotice(LineMangaMainActivity activity, List<Notice> noticeList, NoticeType type) {
        if (noticeList == null || noticeList.size() == 0) {
            return null;
        }
        for (Notice notice : noticeList) {
            if (notice.getDisplayType() == type.displayType) {
                PrefUtils prefUtils = PrefUtils.getInstance(activity);
                String noticeId = notice.getId();
                Set<String> noticeIds = prefUtils.getReadNoticeIdSet();
                boolean isShown = false;
                if (noticeIds != null && noticeIds.size() != 0 && !TextUtils.isEmpty(noticeId)) {
                    for (String id : noticeIds) {
                        if (noticeId.equals(id)) {
                            isShown = true;
                            break;
                        }
                    }
                }
                if (!isShown) {
                    // CPのお知らせは表示しない
                    switch (type) {
                        case MID:
                        case NEW_USER:
                        case ALL_USER:
                            return notice;
                        default:
                            break;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The fragment under BOOKS_TUTORIAL_DIALOG is cast to BooksTutorialDialogFragment and
     * dismissed before routing continues.
     */
    private void dismissBooksTutorial() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BOOKS_TUTORIAL_DIALOG");
        if (fragment != null) {
            ((BooksTutorialDialogFragment) fragment).dismiss();
        }
    }

    /**
     * Finishes directly, bypassing the exit confirmation in finish().
     */
    public final void finishWithoutConfirm() {
        super.finish();
    }

    /**
     * Posted switch to the store tab without popping to root.
     */
    public final void showStoreTab() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switchTab(TabType.STORE);
            }
        });
    }

    /**
     * The dialog's OK listener receives the sticker; a null sticker shows nothing.
     */
    void showMissionStickerDialog(final MissionSticker sticker) {
        if (sticker != null) {
            CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(this);
            builder.setTitle(getString(jp.linebd.lbdmanga.R.string.got_a_new_sticker))
                    .setMessageText(getString(jp.linebd.lbdmanga.R.string.open_line_and_download))
                    .setCancelText(getString(jp.linebd.lbdmanga.R.string.lm_close))
                    .setOkListener(new MissionStickerClickListener(this, sticker));
            builder.dialog.show(getSupportFragmentManager(), "dialog_get_mission_sticker");
        }
    }

    // シェアから開いた場合のおすすめダイアログ
    private void showShareRecommendDialog(BookDTO dto, boolean isFree) {
        // Adds the recommend dialog only when the activity is not finishing and no fragment is
        // attached under ENDGUIDE_RECOMMEND_DIALOG_FRAGMENT. is_ignore_ga is true for share links
        // and false on the end-guide path, and endGuideDialogShown is set either way.
        if (!isFinishing()) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            if (supportFragmentManager.findFragmentByTag("ENDGUIDE_RECOMMEND_DIALOG_FRAGMENT") == null) {
                endGuideDialogShown = true;
                EndGuideRecommendDialogFragment fragment = new EndGuideRecommendDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_free", isFree);
                bundle.putSerializable("item", dto);
                bundle.putBoolean("is_ignore_ga", true);
                fragment.setArguments(bundle);
                transaction.add(fragment, "ENDGUIDE_RECOMMEND_DIALOG_FRAGMENT");
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Adds the same dialog as the share path. For non-free items, or when saveShown is set, it
     * also appends bookId to the comma-separated recommendShownBookIdSet unless the id is empty or
     * already recorded.
     */
    private void showEndGuideRecommendDialog(BookDTO dto, String bookId, boolean isFree, boolean saveShown) {
        if (!isFinishing()) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            if (supportFragmentManager.findFragmentByTag("ENDGUIDE_RECOMMEND_DIALOG_FRAGMENT") == null) {
                endGuideDialogShown = true;
                EndGuideRecommendDialogFragment fragment = new EndGuideRecommendDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_free", isFree);
                bundle.putSerializable("item", dto);
                bundle.putBoolean("is_ignore_ga", false);
                fragment.setArguments(bundle);
                transaction.add(fragment, "ENDGUIDE_RECOMMEND_DIALOG_FRAGMENT");
                transaction.commitAllowingStateLoss();
                if (!isFree || saveShown) {
                    PrefUtils prefUtils = PrefUtils.getInstance(this);
                    if (TextUtils.isEmpty(bookId) || prefUtils.isRecommendShownBookId(bookId)) {
                        return;
                    }
                    // 最大50件まで保持し、超えたら古いものから削除する
                    String shownIds = prefUtils.getRecommendShownBookIdSet();
                    // Keeps the list bounded: at 50 or more entries the first (oldest) one is
                    // dropped before appending. For example, a1 through a50 plus b becomes a2
                    // through a50 followed by b.
                    if (shownIds.split(",").length >= 50) {
                        String[] parts = shownIds.split(",", 2);
                        if (parts.length == 2) {
                            shownIds = parts[1];
                        }
                    }
                    String newShownIds = shownIds + "," + bookId;
                    // Written directly to the preferences with apply(), so the write completes
                    // asynchronously.
                    SharedPreferences.Editor editor = prefUtils.preferences.edit();
                    editor.putString("recommendShownBookIdSet", newShownIds);
                    editor.apply();
                }
            }
        }
    }

    /**
     * When LineUtils reports the app installed, the sticker's line_shop_url opens, the sticker id
     * is removed from preferences and the tab refreshes; otherwise LineUtils opens the market
     * page.
     */
    void openLineShop(MissionSticker sticker) {
        if (LineUtils.isLineAppInstalled(this)) {
            Utils.openUrl(this, sticker.line_shop_url);
            PrefUtils.getInstance(this).removeStickerId(sticker.id);
            refreshCurrentTab();
            return;
        }
        LineUtils.openLineMarket(this);
    }

    private void postRefreshCurrentTab() {
        mainHandler.post(new ReloadContentRunnable(this));
    }

    /**
     * Opens the product's book list in the current tab, or in the store tab through
     * setTabFragment.
     */
    private void openProductBookList(Product product, boolean orderByDesc, boolean isOpenInCurrentTab) {
        BookListFragment fragment = BookListFragment.newProductInstanceWithBuyFlag(product, orderByDesc);
        if (isOpenInCurrentTab) {
            showFragment(fragment, null);
            return;
        }
        setTabFragment(TabType.STORE, fragment);
    }

    public final void onContentUpdated() {
    }

    /**
     * Called through scrollToTopListener when a tab that is already selected and at its root is
     * tapped again.
     */
    public interface OnShouldScrollToTop {
        void scrollToTop();
    }
}
