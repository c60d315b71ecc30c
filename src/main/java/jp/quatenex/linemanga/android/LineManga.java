/*
 * Sets up process-wide services at start and hands them out through static accessors that read one
 * stored instance. onCreate works in a fixed order. It stores the instance first, because the
 * version and user-agent helpers read it. It then applies night mode and billing, creates the
 * main-thread handler, starts network listening and sets notice options. Next it builds one Gson
 * and one OkHttp client, which two Retrofit clients with different base URLs share. Logging,
 * login, attribution, tracking and Facebook SDKs follow, and the initialized flag comes last.
 * Picasso is built lazily on the same HTTP client, and activities read and write the network,
 * login and status bar fields.
 */
package jp.quatenex.linemanga.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.linecorp.advertise.family.api.LineAdvertise;
import com.linecorp.trackingservice.android.TrackingService;
import com.linecorp.trackingservice.android.TrackingServicePhase;
import com.nhncorp.nelo2.android.NeloLog;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.quatenex.common.android.billing.InAppBilling;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.linemanga.android.api.BootstrapApi;
import jp.quatenex.linemanga.android.api.Section;
import jp.quatenex.linemanga.android.network.ApiInterceptor;
import jp.quatenex.linemanga.android.network.ApiRequestInterceptor;
import jp.quatenex.linemanga.android.network.LineMangaHttpLoggingInterceptor;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.ToastUtility;
import jp.quatenex.linemanga.android.utils.AdjustUtils;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.DeviceUtil;
import jp.quatenex.linemanga.android.utils.GsonDateSerializer;
import jp.quatenex.linemanga.android.utils.GsonObjectTypeSerializer;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.viewer.net.NetworkStater;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Registered with NetworkStater in onCreate, so the public network fields are refreshed on each
 * reported change.
 */
public class LineManga extends Application implements NetworkStater.INetworkStateChangedListener {
    /**
     * Set in onCreate; most static accessors dereference it, so they need onCreate to have run.
     */
    private static LineManga instance;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it run on the
     * main looper.
     */
    private static Handler mainHandler;
    /**
     * Caches for getAppVersion and getUserAgent; an empty or null value makes the next call
     * compute it again.
     */
    private static String appVersion;
    private static String userAgent;
    private ToastUtility toastUtility;
    private Gson gson;
    private OkHttpClient httpClient;
    private Retrofit retrofit;
    /**
     * Shares the client and Gson with retrofit but uses the profile API base URL; createAltApi
     * builds services from it.
     */
    private Retrofit retrofitAlt;
    private boolean statusBarVisible;
    private int statusBarHeight;
    private boolean hasDisplayCutout;

    private boolean initialized;
    
    private NetworkStater networkStater;
    public boolean networkConnected;
    public boolean wifiConnected;
    public boolean vpnActive;
    public boolean mobileConnected;
    public boolean roaming;
    public String extraInfo;

    /**
     * Read only through isLoggedIn, where it is combined with tokenMissing.
     */
    boolean loggedIn;

    public boolean pendingFlag;
    public boolean pendingToggle;
    public boolean pendingState;

    /**
     * Blocks repeated authentication toasts from logout for 10 seconds after one is shown; written
     * only on the main thread.
     */
    private boolean toastCooldown = false;

    /**
     * Set by registerAdvertise when no access token mid is available, which makes isLoggedIn
     * return false even while loggedIn is true.
     */
    public boolean tokenMissing;

    String noticeTitle;
    String noticeUrl;
    Boolean noticeDismissed;
    Boolean noticeShown;
    public String lastNoticeKey;
    public String lastNotice;

    public BootstrapApi.BootstrapResponse.Result.MissionEvent2 missionEvent;

    public boolean promoEnabled;
    public String promoCode;
    public int retryCount;
    public boolean tutorialShown;
    public int lastTabIndex;
    boolean startupChecked;

    public int memberId;
    public String rewardIabUrl;
    private static boolean storageChecked;
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before other app code runs, which is why this happens
        // in attachBaseContext rather than onCreate.
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because getAppVersion and getUserAgent, called below while the HTTP client
        // is built, read instance.
        instance = this;
        // The default night mode is set before any activity exists, so every activity starts with
        // the chosen theme.
        if (PrefUtils.getInstance(this).getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        BillingManagerGooglePlugin.create();
        InAppBilling.initBilling(this);
        synchronized (LineManga.class) {
            if (mainHandler == null) {
                mainHandler = new Handler();
            }
        }
        
        networkStater = NetworkStater.getInstance(this);
        // Fills the network fields with the current state now, so they hold values before the
        // first change is reported.
        onNetworkStateChanged();
        // The contains check keeps the app from being registered twice in the listener list.
        if (!networkStater.listeners.contains(this)) {
            networkStater.listeners.add(this);
        }
        
        LineNotice.init(this);
        LineNoticeConfig.setAppId(getString(jp.linebd.lbdmanga.R.string.lan_app_id));

        AppConfig.getServerType();
        LineNoticeConfig.setPhase(LineNoticePhase.REAL);
        
        LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);
        LanUtils.setNoticeLanguage();

        AppConfig.isFeatureEnabled();
        LineNoticeConfig.setNotificationOrientation(-1);
        LineNoticeConfig.setBoardActivity(MangaBBSNoticeActivity.class);

        toastUtility = new ToastUtility(this);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new GsonDateSerializer());
        gsonBuilder.registerTypeAdapter(Section.class, new GsonObjectTypeSerializer());
        gson = gsonBuilder.create();

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // Connect, read and write timeouts are each 20000 ms, that is 20 seconds.
        okHttpClientBuilder.connectTimeout(20000, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.readTimeout(20000, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.writeTimeout(20000, TimeUnit.MILLISECONDS);
        // OkHttp runs application interceptors in the order they are added: the user-agent
        // interceptor first, then the request interceptor, then the logging one when
        // AppConfig.debugEnabled is set.
        okHttpClientBuilder.addInterceptor(new ApiInterceptor(getUserAgent()));
        okHttpClientBuilder.addInterceptor(new ApiRequestInterceptor(this, getAppVersion(), AppConfig.getServiceId()));
        if (AppConfig.debugEnabled) {
            okHttpClientBuilder.addInterceptor(new LineMangaHttpLoggingInterceptor());
        }
        httpClient = okHttpClientBuilder.build();

        // Both Retrofit clients use httpClient, so the same timeouts and interceptors apply to
        // both API hosts.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(AppConfig.getApiUrl());
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        builder.client(httpClient);
        retrofit = builder.build();
        Retrofit.Builder builderAlt = new Retrofit.Builder();
        builderAlt.baseUrl(AppConfig.getProfileApiUrl());
        builderAlt.addConverterFactory(GsonConverterFactory.create(gson));
        builderAlt.client(httpClient);
        retrofitAlt = builderAlt.build();

        NeloLog.b(false);
        NeloLog.a(this, "nelo2-col.example", "YOUR_NELO_PROJECT_NAME", getAppVersion());

        LineSdkContextManager.initialize(this);
        AdjustUtils.initialize(this);
        initTracking();
        FacebookSdk.sdkInitialize(this);

        // Set last, so isInitialized turns true only after every step above has returned.
        initialized = true;
    }

    public static LineManga getInstance() {
        return instance;
    }

    /**
     * True once per process: the free storage is checked at the first start of the main screen.
     */
    public static boolean needsStorageCheck() {
        boolean needed = !storageChecked;
        storageChecked = true;
        return needed;
    }

    /**
     * The Google Analytics tracker, made on first use.
     */
    public static synchronized Tracker getTracker() {
        // A static synchronized method locks the class, so concurrent first calls still create a
        // single tracker.
        if (instance.tracker == null) {
            instance.tracker = GoogleAnalytics.getInstance(instance).newTracker("YOUR_ANALYTICS_TRACKING_ID");
        }
        return instance.tracker;
    }

    /**
     * Unless toastCooldown is set, posts the authentication-error toast to the main thread when
     * authErrorMessage is true; LogoutActivity is started in every case.
     */
    public final void logout(final boolean authErrorMessage) {
        DebugLog.trace();
        if (authErrorMessage) {
            if (!toastCooldown) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        // The cooldown begins when the toast is shown, and a runnable on the same
                        // handler clears it 10000 ms later.
                        toastCooldown = true;
                        Toast.makeText(getApplicationContext(), jp.linebd.lbdmanga.R.string.error_authentication_error_retry, Toast.LENGTH_LONG).show();
                        LineManga.getMainHandler().postDelayed(new Runnable() {
                            public void run() {
                                toastCooldown = false;
                            }
                        }, 10000);
                    }
                });
            }
        }
        Intent intent = new Intent(getApplicationContext(), LogoutActivity.class);
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity; CLEAR_TOP removes activities above an existing LogoutActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getApplicationContext().startActivity(intent);
    }

    public final void initTracking() {
        AppConfig.getServerType();
        AppConfig.isFeatureEnabled();
        TrackingService.initialize(this, "YOUR_TRACKING_APP_ID", TrackingServicePhase.RELEASE);
    }
    
    /**
     * The user ID always comes from the stored member hash; the MID is set only when a token with
     * a non-empty mid exists, and nothing is cleared here otherwise, which is what stopTracking
     * does.
     */
    public final void syncTrackingToken() {
        TrackingService.setUserID(PrefUtils.getInstance(getApplicationContext()).getMemberHash());
        AccessToken accessToken = LineSdkContextManager.getInstance().getAuthManager().getAccessToken();
        if (accessToken == null) {
            return;
        }
        String mid = accessToken.mid;
        if (TextUtils.isEmpty(mid)) {
            return;
        }
        TrackingService.setMID(mid);
    }
    
    public static void stopTracking() {
        TrackingService.clearMID();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on real devices, so this
        // cleanup cannot be relied on; the listener is removed before NetworkStater is released.
        super.onTerminate();
        if (networkStater.listeners.size() != 0) {
            networkStater.listeners.remove(this);
        }
        NetworkStater.release();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }
    
    @Override
    public final void onNetworkStateChanged() {
        // Runs once from onCreate and then for each change NetworkStater reports; other classes
        // read the public fields directly.
        DebugLog.trace();
        networkConnected = networkStater.isNetworkConnected();
        wifiConnected = networkStater.isWifiConnected();
        mobileConnected = networkStater.isNetworkConnected();
        roaming = networkStater.isAirplaneModeOn();
    }
    
    public static Picasso getPicasso() {
        // The first call triggers InstanceHolder's static initializer, so Picasso is built only
        // when first needed.
        return InstanceHolder.picasso;
    }

    public static String getUserAgent() {
        // Built once and cached; Locale.US keeps the formatting fixed, and %s%s joins the OS name
        // and version with no separator between them.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = String.format(Locale.US, "androidapp-examplemanga-google/%s(%s;%s%s %s)", getAppVersion(), DeviceUtil.getDeviceModel(), DeviceUtil.getOsName(), DeviceUtil.getOsVersion(), DeviceUtil.getLanguage());
        }
        return userAgent;
    }

    public static ToastUtility getToastUtility() {
        return instance.toastUtility;
    }

    public static Gson getGson() {
        return instance.gson;
    }

    public static <T> T createApi(Class<T> serviceClass) {
        // Each call creates a new service proxy on the main API base URL.
        return instance.retrofit.create(serviceClass);
    }

    public static <T> T createAltApi(Class<T> serviceClass) {
        return instance.retrofitAlt.create(serviceClass);
    }

    public static void setStatusBarVisible(boolean visible) {
        // Written, together with the height and cutout setters, by LineMangaBaseTabActivity after
        // its first layout.
        instance.statusBarVisible = visible;
    }

    public static boolean isStatusBarVisible() {
        return instance.statusBarVisible;
    }

    public static void setStatusBarHeight(int height) {
        instance.statusBarHeight = height;
    }

    public static void setHasDisplayCutout(boolean hasDisplayCutout) {
        instance.hasDisplayCutout = hasDisplayCutout;
    }

    public static boolean hasDisplayCutoutState() {
        return instance.hasDisplayCutout;
    }
    
    public static int getStatusBarHeight() {
        return instance.statusBarHeight;
    }
    
    public static String getAppVersion() {
        // The 1.0.0 fallback stays only if the package lookup throws; a null versionName leaves
        // appVersion null, so the next call repeats the lookup.
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = "1.0.0";
            try {
                PackageInfo packageInfo;
                String packageName = instance.getPackageName();
                packageInfo = instance.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        return appVersion;
    }
    
    public final void registerAdvertise() {
        // Without a mid this marks tokenMissing and returns without initializing the ad library;
        // otherwise it passes the mid, a region and the app version.
        AccessToken accessToken = LineSdkContextManager.getInstance().getAuthManager().getAccessToken();
        String accessTokenString;
        if (accessToken != null) {
            accessTokenString = accessToken.mid;
        } else {
            accessTokenString = "";
        }
        if (TextUtils.isEmpty(accessTokenString)) {
            tokenMissing = true;
            return;
        }
        String country = PrefUtils.getInstance(this).getLineMangaRegion();
        if (TextUtils.isEmpty(country)) {
            AppConfig.isFeatureEnabled();
            // TW is used when no region is stored.
            country = "TW";
        }
        LineAdvertise.init(this, accessTokenString, country, "YOUR_ADVERTISE_APP_ID", getAppVersion());
        AppConfig.getServerType();
    }

    public final boolean isLoggedIn() {
        // Example: loggedIn true with tokenMissing true, as set by registerAdvertise, gives false.
        return loggedIn && !tokenMissing;
    }

    public static boolean isInitialized() {
        return instance.initialized;
    }

    public static void setInitialized(boolean initialized) {
        instance.initialized = initialized;
    }

    public final void setNoticeData(String title, String url, Boolean shown, Boolean dismissed) {
        noticeTitle = title;
        noticeUrl = url;
        noticeShown = shown;
        noticeDismissed = dismissed;
    }

    /**
     * Holder idiom: the JVM runs the static initializer once and thread-safely on first access,
     * which needs onCreate to have built httpClient already.
     */
    static class InstanceHolder {
        public static final Picasso picasso;

        // Builds Picasso on the app's shared OkHttp client
        static {
            // Runs once, on the first getPicasso call. The downloader is tied to the shared client.
            picasso = new Picasso.Builder(LineManga.getInstance())
                    .downloader(new OkHttp3Downloader(LineManga.getInstance().httpClient))
                    .build();
        }
    }
}
