/*
 * Drives the book viewer screen. It opens a book from a local file, or for streaming and periodic
 * books through a bound EPubRangeLoaderService, and then setupViewer builds a RecyclerViewPager
 * backed by an EpubGlobalLayoutAdapter. Orientation, read direction and side taps switch between
 * vertical scrolling, single pages and double pages; each switch goes through reloadAdapter, which
 * builds a new adapter and layout manager while pageIndex carries the current page across. Page
 * changes update the seek bar, bookmark button and menu, and spread positions (footer and end
 * guide) keep the menu shown. onPause saves progress and bookmarks, and end-page ads are requested
 * per orientation and bound when the end guide appears.
 */
package jp.quatenex.linemanga.android.viewer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.linecorp.advertise.family.api.OnVideoFullScreenListener;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.manager.LineNativeAdsManager;
import com.squareup.picasso.LruCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.dialog.DialogDismissListener;
import jp.quatenex.linemanga.android.dialog.OverlayTutorialDialogFragment;
import jp.quatenex.linemanga.android.dialog.TutorialUtil;
import jp.quatenex.linemanga.android.epub.EpubManager;
import jp.quatenex.linemanga.android.epub.EpubPageInfo;
import jp.quatenex.linemanga.android.epub.EpubReadingManager;
import jp.quatenex.linemanga.android.epub.EpubRecord;
import jp.quatenex.linemanga.android.epub.EpubStreamManager;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;
import jp.quatenex.linemanga.android.realm.ProgressiveManager;
import jp.quatenex.linemanga.android.realm.object.PeriodicReadingData;
import jp.quatenex.linemanga.android.service.EPubRangeLoaderService;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.BigAdView;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu;
import jp.quatenex.linemanga.android.ui.SlideSeekBar;
import jp.quatenex.linemanga.android.ui.SmallAdView;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NetworkStateReceiver;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.WindowUtils;
import jp.quatenex.linemanga.android.viewer.navigation.BookNavigationActivity;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;
import jp.quatenex.linemanga.android.viewer.ui.epubview.EpubGlobalLayoutAdapter;
import jp.quatenex.linemanga.android.viewer.ui.epubview.EpubViewClickListener;
import jp.quatenex.linemanga.android.viewer.ui.epubview.PreCachingLayoutManager;
import jp.quatenex.linemanga.android.viewer.ui.epubview.RecyclerViewPager;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewerType;
import jp.quatenex.linemanga.android.viewer.util.LineMangaBookViewerHelper;

/**
 * setupViewer calls initViewer last, so subclasses can add setup there. The implemented listeners
 * let the stream manager, the adapter and the page views call back into this activity.
 */
public abstract class BaseBookViewerActivity extends BaseViewerActivity
        implements DialogDismissListener, EpubStreamManager.AnalyticListener, EpubGlobalLayoutAdapter.EpubLayoutAdapterListener,
        EpubViewClickListener {

    @InjectView(jp.quatenex.linemanga.android.R.id.viewer_menu)
    LineMangaViewerMenu mMenuView;
    @InjectView(jp.quatenex.linemanga.android.R.id.content)
    FrameLayout mContentView;
    @InjectView(jp.quatenex.linemanga.android.R.id.read_mode_img)
    ImageView mReadModeImg;
    @InjectView(jp.quatenex.linemanga.android.R.id.read_mode_text)
    TextView mReadModeText;
    @InjectView(jp.quatenex.linemanga.android.R.id.read_mode)
    View mReadModeView;
    @InjectView(jp.quatenex.linemanga.android.R.id.image_thumb)
    AspectRatioImageView mImageThumb;
    @InjectView(jp.quatenex.linemanga.android.R.id.like_layout)
    View mBookMarkLayout;

    public LineMangaBookViewerHelper viewerHelper;

    /**
     * One helper is shared by every adapter this activity builds. Ad views are unregistered from
     * it as their holders are recycled, paused and resumed with the activity, and destroyed in
     * onDestroy.
     */
    private LineAdvertiseHelper adHelper = new LineAdvertiseHelper();
    private NetworkStateReceiver networkReceiver;

    /**
     * Set by the portrait request and shown as the big ad on the end guide; it stays null until a
     * request returns at least one item.
     */
    private LineAdvertiseContent endPageAd;
    /**
     * Set by the landscape request; onEndGuideShown shows the small ad pair only when this holds
     * two or more items.
     */
    private List<LineAdvertiseContent> landscapeAds;
    /**
     * Gates onEndGuideShown. It becomes true only while viewerReady is set, in setupViewer or
     * reloadAdapter.
     */
    private boolean adsReady;
    private LineNativeAdsManager nativeAdsManager;
    /**
     * These two flags stop a second request for the same orientation while one is in flight. Each
     * result callback clears its flag.
     */
    private boolean portraitAdRequested;
    private boolean landscapeAdRequested;

    protected boolean seekBarDragging;
    protected boolean viewerReady;
    protected boolean progressRestored;
    protected boolean startAtBeginning = true;

    /**
     * The page reported by the previous page-change event. The menu is hidden only when the new
     * page differs from it.
     */
    private int lastPage = 0;
    /**
     * The page captured from the adapter before it is rebuilt. reloadAdapter restores the new
     * adapter to this page.
     */
    private int pageIndex;

    protected RecyclerViewPager viewPager;
    protected EpubGlobalLayoutAdapter adapter;
    private EpubReadingManager readingManager;
    private EpubManager epubManager;
    /**
     * Copied from the book metadata for non-periodic books and passed to BookNavigationActivity.
     * It is not set for periodic books.
     */
    private ArrayList<EpubTocInfo> tocList;
    /**
     * Entry i is (i, bookmarked) for each page, followed by one footer entry (-1, false). It is
     * indexed directly by adapter.currentPage, so entries must be replaced in place rather than
     * removed.
     */
    private ArrayList<Pair<Integer, Boolean>> bookmarkStates;
    private String bookId;
    /**
     * Makes sure setupViewer paints the content background only once for the lifetime of the
     * activity.
     */
    private boolean backgroundSet;
    private View focusView;
    /**
     * A 30 MiB (30 * 1024 * 1024) bitmap cache, reused across adapter rebuilds and recreated only
     * when a different book id is loaded.
     */
    private LruCache imageCache;
    /**
     * True between onPause and onResume. While it is set, orientation changes do not request ads.
     */
    private boolean paused2;

    protected ViewerType viewerType;
    /**
     * resolveViewerType in landscape keeps vertical mode only while this is true. onPause copies
     * verticalMode into it, and onResume sets it back to true after 500 ms.
     */
    private boolean restoreVerticalMode = true;
    protected boolean landscape;
    /**
     * Tracks the vertical choice separately from viewerType. resolveViewerType sets it in
     * portrait, and side taps flip it before the viewer type is re-resolved.
     */
    protected boolean verticalMode;

    /**
     * Lets the first onResume, which follows onCreate, skip the end-ad requests that later resumes
     * make.
     */
    private boolean firstResume;

    /**
     * Set when a full-screen ad video is exited and consumed by the next onResume, which then
     * re-requests only the landscape ad.
     */
    public boolean fullScreenExited;
    /**
     * Shared cancel flag for delayed hide tasks: a task made by createHideMenuTask hides the menu
     * only if this is still true when it runs.
     */
    private boolean menuHidePending;

    /**
     * Set during user seeks in read direction 1 and cleared after each page change, so a jump does
     * not hide the menu.
     */
    protected boolean pageJumping;

    /**
     * Set only by the service connection callbacks. onDestroy unbinds whenever a bind was requested.
     */
    private boolean serviceBound2;
    /**
     * Bound service that downloads EPUB ranges for streaming. It is null until the service
     * connects and for local books.
     */
    private EPubRangeLoaderService rangeLoader;
    /**
     * Created once per activity on the first streaming load; onDestroy unbinds it if it exists.
     */
    private ServiceConnection serviceConnection2;

    /**
     * Reset at the start of each loadContent call.
     */
    public boolean loadFailed;
    public boolean loadCancelled;

    /**
     * Passed to each new pager in setupViewer; it may be null if nothing assigns it first.
     */
    RecyclerViewPager.OnOverScrollListener overScrollListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setContentView must run before ButterKnife.inject, because every injected view is
        // required and is looked up in this layout.
        super.onCreate(savedInstanceState);

        setContentView(jp.linebd.lbdmanga.R.layout.viewer_main);

        ButterKnife.inject(this);
        loadingView = findViewById(jp.quatenex.linemanga.android.R.id.progress);

        // Pads the menu below the status bar on phones from KitKat on, or on any device whose
        // screen is wider than it is tall.
        if (((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) && !Utils.isTablet(this)) || showOfficialAccountDialog()) {
            mMenuView.setPadding(0, WindowUtils.getStatusBarHeight(this), 0, 0);
        }

        mMenuView.setOnWebtoonMenuListener(new LineMangaMenuListenerImpl());

        // Called with a null parent; setupViewer and reloadAdapter later call it again to build
        // the adapter footer.
        createViewerView((ViewGroup) null);
        // The thumbnail starts in the vertical type; applyViewerType animates it during switches
        // between vertical and double-page views.
        mImageThumb.setViewerType(ViewerType.VERTICAL_FREE);
        verticalMode = false;
        EpubRecord.log("OnCreate", true);
        firstResume = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was requested.
        if (serviceConnection2 != null) {
            unbindService(serviceConnection2);
        }

        // Cancels a streaming init task before closing the reader it may still be using. An
        // IOException from close is printed only in debug builds.
        try {
            if (epubManager != null && epubManager.getReader() != null) {
                if (epubManager instanceof EpubStreamManager) {
                    EpubStreamManager streamManager = (EpubStreamManager) epubManager;

                    if (streamManager.initTask != null) {
                        streamManager.initTask.cancel(true);
                    }
                }
                epubManager.getReader().close();
                epubManager = null;
            }
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        // 画像キャッシュの解放
        if (adapter != null) {
            // Evicts the adapter's bitmap cache so page bitmaps are released with the activity.
            if (adapter.bitmapCache != null) {
                adapter.bitmapCache.evictAll();
            }
        }

        if (adHelper != null) {
            adHelper.destroyAds();
        }

        // Drops any range downloads still queued in the service for this book.
        if (rangeLoader != null) {
            if (rangeLoader.downloadQueue != null) {
                rangeLoader.downloadQueue.clear();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Only non-periodic books get the white background here; setupViewer sets it for the
        // others.
        if (!periodic) {
            mContentView.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.viewer_background_color_white));
        }

        // When connectivity returns, the adapter is rebound so visible pages can be loaded again.
        // Loss of connectivity does nothing.
        networkReceiver = new NetworkStateReceiver(new NetworkStateReceiver.Observer() {
            @Override public void onNetworkAvailable() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override public void onNetworkUnavailable() {

            }
        });

        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; a new receiver is created on each start.
        unregisterReceiver(networkReceiver);
    }

    /**
     * True when the screen is wider than tall. The code uses it as its landscape test for choosing
     * which end ad to request.
     */
    private boolean showOfficialAccountDialog() {
        return Utils.getScreenWidth(this) > Utils.getScreenHeight(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        paused2 = false;

        // After the first resume, the end ad for the current shape is requested again. Coming back
        // from a full-screen ad video requests only the landscape ad, and only when the screen is
        // wide.
        if (firstResume) {
            firstResume = false;
        } else {
            if (fullScreenExited) {
                fullScreenExited = false;
                if (showOfficialAccountDialog()) {
                    requestLandscapeEndAd();
                }
            } else {
                if (showOfficialAccountDialog()) {
                    requestLandscapeEndAd();
                } else {
                    requestPortraitEndAd();
                }
            }
        }

        // Until this fires 500 ms later, restoreVerticalMode keeps the value onPause saved, so a
        // rotation right after resuming still follows the pre-pause vertical state.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreVerticalMode = true;
            }
        }, 500);

        // Reactivates the adapter that onPause deactivated. A spread position is scrolled to again
        // so the menu, seek bar and bookmark button match it.
        if (adapter != null) {
            adapter.active = true;
            int pos = adapter.getPagePosition();
            if (isPageSpread(pos)) {
                scrollToPage(pos);
            }
            adapter.notifyDataSetChanged();
        }
        if (viewPager != null) {
            // On API level 23 only, 10 ms later, the opposite orientation is requested and then
            // the current one. The sensor orientation follows if auto-rotation is on; otherwise
            // the portrait branch ends locked to portrait.
            if (Build.VERSION.SDK_INT == 23) {
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager.getWidth() > viewPager.getHeight()) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            if (Utils.isAutoRotationEnabled(BaseBookViewerActivity.this)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            if (Utils.isAutoRotationEnabled(BaseBookViewerActivity.this)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                    }
                }, 10);
            }
        }
        if (adHelper != null) {
            adHelper.resumeAds();
        }
        // The loader resumes downloading only if auto-download is allowed; onPause sets it not
        // ready.
        if (rangeLoader != null) {
            if (trackViewerEnd()) {
                rangeLoader.setReady(true);
            }
        }
    }

    /**
     * True when auto-download is on and either Wi-Fi is connected or the Wi-Fi-only setting is
     * off. For example: auto-download on, Wi-Fi off and Wi-Fi-only on gives false.
     */
    private boolean trackViewerEnd() {
        return PrefUtils.getInstance(this).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK") && (LineManga.getInstance().wifiConnected || !PrefUtils.getInstance(this).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK_FOR_WIFI"));
    }

    @Override
    protected final void loadContent(String bid, String contentPath) {
        EpubRecord.log("Start Viewer");

        // Each load starts with both flags cleared.
        loadFailed = false;
        loadCancelled = false;

        try {
            // A new cache is made when none exists or a different, non-empty book id was loaded
            // before. Reloading the same id keeps the cached bitmaps.
            if ((!TextUtils.isEmpty(bookId) && !bookId.equals(bid)) || imageCache == null) {
                imageCache = new LruCache(30 * 1024 * 1024);
            }
            // In sample mode the book's sample id is opened instead of the passed id.
            if (sampleMode) {
                bookId = book.sampleBookId;
            } else {
                bookId = bid;
            }

            // Without a book id nothing can be opened, so the error is shown and the activity
            // finishes.
            if (TextUtils.isEmpty(bookId)) {
                Utils.showDataAcquisitionError(this);
                finish();
                return;
            }
            // Local, non-periodic books are opened directly and set up synchronously. Streaming
            // and periodic books go through the loader service and finish setup in onReady.
            if (!streamMode && !periodic) {
                epubManager = new EpubManager(this, contentPath, bookId, prefs.getViewerUserKey());
                setupViewer();
                return;
            } else {
                if (!isFinishing()) {
                    // The first streaming load binds the service and starts streaming once it
                    // connects, with the loader limited to 3 tasks. Later loads reuse the existing
                    // connection and loader.
                    if (serviceConnection2 == null && !serviceBound2) {
                        serviceConnection2 = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                                EpubRecord.log("Service Connect");
                                serviceBound2 = true;
                                EPubRangeLoaderService.LocalBinder localBinder = (EPubRangeLoaderService.LocalBinder) binder;
                                rangeLoader = localBinder.getService();
                                rangeLoader.maxTasks = 3;
                                EpubStreamManager.start(BaseBookViewerActivity.this, downloadLink, sampleMode, rangeLoader, BaseBookViewerActivity.this);
                            }

                            @Override
                            public void onServiceDisconnected(final ComponentName name) {
                                serviceBound2 = false;
                            }
                        };
                        bindService(new Intent(this, EPubRangeLoaderService.class), serviceConnection2, Context.BIND_AUTO_CREATE);
                    } else {
                        EpubStreamManager.start(BaseBookViewerActivity.this, downloadLink, sampleMode, rangeLoader, BaseBookViewerActivity.this);
                    }
                }
                // The loading view stays up until onReady or onError hides it.
                showLoading();
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
            Utils.showDataAcquisitionError(this);
            finish();
        }
    }

    /**
     * Streaming is off for periodic books and in sample mode.
     */
    private boolean isStreamingDisabled() {
        if (periodic) {
            return true;
        }
        if (sampleMode) {
            return true;
        }
        return false;
    }

    /**
     * Requests one portrait end-page ad keyed by "book_id-" plus the book id. Nothing is requested
     * before the viewer is ready, while a request is already pending, or without a book id.
     */
    private void requestPortraitEndAd() {
        if (!portraitAdRequested && viewerReady) {
            if (getBookId() != null) {
                portraitAdRequested = true;
                LineNativeAdsManager nativeAdsManager = LapUtil.createAdsManager(LapUtil.LapViewKey.MANGA_ENDPAGE_CARD.adKey);
                nativeAdsManager.loadListener = new LineNativeAdsManager.OnAdvertiseLoadListener() {
                    @Override
                    public final void onResult(ResultCode code, List<LineAdvertiseContent> contents) {
                        // An empty or null result keeps the previous ad. A new ad rebinds the
                        // adapter so a visible end guide can show it.
                        if (!CollectionUtils.isEmpty(contents)) {
                            endPageAd = contents.get(0);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        portraitAdRequested = false;
                        if (code != null && AppConfig.DEBUG) {
                            StringBuilder b = new StringBuilder();
                            b.append("InventoryKey: ");
                            b.append(LapUtil.LapViewKey.MANGA_ENDPAGE_CARD.adKey);
                            b.append(" resultCode: ");
                            b.append(code.code);
                            b.append(": ");
                            b.append(code.getMessage());
                        }
                    }
                };
                try {
                    nativeAdsManager.requestAds(1, "book_id" + "-" + getBookId());
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Same flow as the portrait request, but it asks for two ads, because the landscape end guide
     * shows them as a pair.
     */
    private void requestLandscapeEndAd() {
        if (!landscapeAdRequested && viewerReady) {
            if (getBookId() != null) {
                landscapeAdRequested = true;
                LineNativeAdsManager nativeAdsManager = LapUtil.createAdsManager(LapUtil.LapViewKey.MANGA_ENDPAGE_CARD_LANDSCAPE.adKey);
                nativeAdsManager.loadListener = new LineNativeAdsManager.OnAdvertiseLoadListener() {
                    @Override
                    public final void onResult(ResultCode code, List<LineAdvertiseContent> contents) {
                        if (!CollectionUtils.isEmpty(contents)) {
                            landscapeAds = contents;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        landscapeAdRequested = false;
                        if (code != null && AppConfig.DEBUG) {
                            StringBuilder b = new StringBuilder();
                            b.append("InventoryKey: ");
                            b.append(LapUtil.LapViewKey.MANGA_ENDPAGE_CARD_LANDSCAPE.adKey);
                            b.append(" resultCode: ");
                            b.append(code.code);
                            b.append(": ");
                            b.append(code.getMessage());
                        }
                    }
                };
                try {
                    nativeAdsManager.requestAds(2, "book_id" + "-" + getBookId());
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Builds the whole viewer for the current epubManager: it picks the viewer type, creates the
     * pager and adapter, restores the reading position, sets up the menu and tutorial, and calls
     * initViewer last. Both the local path of loadContent and onReady call it.
     */
    private void setupViewer() {
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        viewerType = resolveViewerType(landscape);

        // Gives the focus view focus if the layout has one.
        focusView = findViewById(jp.quatenex.linemanga.android.R.id.focus);
        if (focusView != null) {
            focusView.setFocusable(true);
            focusView.requestFocus();
        }

        // The old adapter, if any, is deactivated before a new pager and adapter replace it.
        viewPager = new RecyclerViewPager(this);
        if (adapter != null) {
            adapter.active = false;
        }
        viewPager.setViewerType(viewerType);
        adapter = new EpubGlobalLayoutAdapter(this, viewPager, epubManager, imageCache, isStreamingDisabled(), stopped, readDirection, this, adHelper);
        adapter.clickListener = this;
        adapter.viewerType = viewerType;
        // Ads are requested and the end guide enabled only once viewerReady is set.
        if (viewerReady) {
            if (showOfficialAccountDialog()) {
                requestLandscapeEndAd();
            } else {
                requestPortraitEndAd();
            }
            adsReady = true;
            adapter.showEndGuide = true;
        }

        adapter.setFooterView(createViewerView((ViewGroup) null)); // create footer view

        viewPager.setLayoutManager(createLayoutManager(viewerType));
        viewPager.setAdapter(adapter);
        viewPager.setHasFixedSize(true);

        // Negative pages are clamped to 0. On a spread the menu is shown in read mode, pending
        // hides are cancelled, and the footer also refreshes the status. On other pages the menu
        // hides only on a real page change that is not a jump, and the seek bar follows.
        viewPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(final int oldPage, final int newPage) {
                if (rangeLoader != null) {
                    rangeLoader.restoreQueue();
                }
                int targetPage = newPage;
                if (targetPage < 0) {
                    targetPage = 0;
                }
                adapter.setCurrentPage(targetPage);
                if (isPageSpread(targetPage)) {
                    menuHidePending = false;
                    showMenu(true);
                    if (adapter.isFooterPosition(targetPage)) {
                        refreshStatus();
                    }
                } else {
                    if (lastPage != targetPage && !pageJumping) {
                        hideMenu(false);
                    }
                    updatePageProgressFromAdapter(false);
                }
                updateBookmarkButton();
                lastPage = targetPage;
                pageJumping = false;
            }
        });
        updateViewerSize();
        // When scrolling stops, the menu hides, subject to the menu's own rules for a non-forced
        // hide.
        viewPager.setOnScrolledListener(new RecyclerViewPager.OnScrolledListener() {
            @Override
            public void onScrolled(boolean isScrolling) {
                if (!isScrolling) {
                    hideMenu(false);
                }
            }
        });
        viewPager.setOnOverScrollListener(overScrollListener);
        // Recycled holders unregister their big ad view and both small ad views, so the helper
        // does not keep tracking views that are being reused.
        viewPager.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof EpubGlobalLayoutAdapter.SimpleViewHolder) {
                    EpubGlobalLayoutAdapter.SimpleViewHolder simpleViewHolder = (EpubGlobalLayoutAdapter.SimpleViewHolder) holder;
                    if (simpleViewHolder.bigAdView != null) {
                        adHelper.unregisterAdView(simpleViewHolder.bigAdView);
                    }
                    if (simpleViewHolder.smallAdView != null) {
                        adHelper.unregisterAdView(simpleViewHolder.smallAdView.getLineAdViewLeft());
                        adHelper.unregisterAdView(simpleViewHolder.smallAdView.getLineAdViewRight());
                    }
                }
            }
        });
        // Only the new pager stays in the content frame.
        mContentView.removeAllViews();
        mContentView.addView(viewPager);
        mMenuView.setSeekBarProgress(0);

        // Periodic books show the product name with the episode volume and do not lock the
        // orientation. Other books show book and product names, hide the font and list buttons,
        // and keep a copy of the table of contents.
        if (periodic) {
            if (product != null) {
                mMenuView.setTitle(product.name, String.valueOf(book.getEpisodeVolume()));
            }
            mMenuView.setFooterMenuMode(LineMangaViewerMenu.FooterMenuMode.Default);
            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            mMenuView.setTitle(book.getProductName(), book.getName());
            mMenuView.setFooterMenuMode(LineMangaViewerMenu.FooterMenuMode.InfocityNonPeriodic);
            mMenuView.setFontSettingsButtonVisibility(false);
            mMenuView.setListButtonVisible(false);
            tocList = new ArrayList<>(epubManager.getMetadata().tocList);
        }

        // Sample books cannot be bookmarked and do not restore any position.
        if (sampleMode) {
            mMenuView.setBookmarkButtonEnabled(false);
        } else {
            if (periodic) {
                PeriodicReadingData readingData = null;
                // Periodic progress is loaded only on the first setup of this activity. Later
                // setups fall through to the start-or-end choice.
                if (!initialized) {
                    readingData = ProgressiveManager.getInstance().loadPeriodicReadingData(this, book.getProductId());
                    initialized = true;
                }

                // Saved progress is used only if it belongs to this book and has not been restored
                // yet. The jump runs 300 ms later, after the pager has laid out.
                if (readingData != null && bookId.equals(readingData.getBookId()) && !progressRestored) {
                    final int page = readingData.getPage();
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            scrollToPageIndex(page);
                        }
                    };
                    h.postDelayed(r, 300);
                } else {
                    ((LinearLayoutManager) viewPager.getLayoutManager()).setStackFromEnd(!startAtBeginning);
                    if (startAtBeginning) {
                        mMenuView.setSeekBarProgress(0);
                    } else {
                        mMenuView.setSeekBarProgress(viewPager.getAdapter().getItemCount() - 1);
                        adapter.setCurrentPage(viewPager.getAdapter().getItemCount() - 1);
                        refreshStatus();
                    }
                }
            } else {
                // Non-periodic books restore their saved page index and load bookmark states
                // before jumping there.
                readingManager = EpubReadingManager.create(bookId);
                loadBookmarkStates();
                scrollToPageIndex(readingManager.getPageIndex(this));
            }
        }

        hideLoading();

        refreshViewer();

        if (!backgroundSet) {
            mContentView.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.viewer_background_color_white));
            backgroundSet = true;
        }

        // The seek bar range and direction are set only after the adapter knows its last page and
        // reading direction.
        mMenuView.setSeekBarMax(adapter.getLastPageIndex());

        mMenuView.setSeekBarDirection(adapter.isToLeft());

        // The first setup shows the free or paid viewer tutorial and sets tutorialShowing and
        // pendingExit. Later setups show the read-mode hint when starting at the beginning; for
        // periodic books they also show the menu, which hides after 2 seconds unless the start is
        // not at the beginning.
        if (pendingExit) {
            if (tutorialShowing) {
                resetMenuVisibility();
            } else {
                if (startAtBeginning) {
                    showReadModeHint(true);
                }
                if (periodic) {
                    if (startAtBeginning) {
                        showMenu(false);
                        mMenuView.postDelayed(createHideMenuTask(), 2000);
                    } else {
                        showMenu(true);
                    }
                }
            }
        } else {
            resetMenuVisibility();

            if (periodic) {
                TutorialUtil.show(this, OverlayTutorialDialogFragment.OverlayTutorialType.FREE_VIEWER, false);
                PrefUtils.getInstance(this).setFreeBookTutorialShown();
            } else {
                TutorialUtil.show(this, OverlayTutorialDialogFragment.OverlayTutorialType.PAID_VIEWER, !stopped && readDirection == 1);
                PrefUtils.getInstance(this).setPaidBookTutorialShown();
            }

            tutorialShowing = true;
            pendingExit = true;
        }
        // These run after the menu is set up, because both set the visibility of menu buttons.
        onViewerReady();
        updateBookmarkButtonVisibility();
        initViewer();
    }

    /**
     * Empty here; subclasses may override it, and setupViewer calls it last.
     */
    @Override
    protected void initViewer() {
    }

    /**
     * True only while the footer is the displayed position.
     */
    @Override
    protected final boolean canShowOfficialAccount() {
        return adapter != null && adapter.isFooterPosition(adapter.getPagePosition());
    }

    /**
     * The read direction button is shown only for stopped books in portrait.
     */
    @Override
    public final void onViewerReady() {
        if (mMenuView == null) {
            return;
        }
        mMenuView.setReadDirectionBtnVisibility(stopped && !landscape ? View.VISIBLE : View.GONE);
    }

    /**
     * The bookmark button is hidden when the book is not stopped and reads in direction 1.
     */
    private void updateBookmarkButtonVisibility() {
        if (mMenuView == null) {
            return;
        }
        mMenuView.setBookmarkButtonVisibility(!stopped && readDirection == 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void setCurrentBook(Book book) {
        super.setCurrentBook(book);
        // A book set after streaming has started is also handed to the stream.
        bindBookToStream();
    }

    /**
     * Example: 3 pages with page 1 bookmarked gives [(0,false), (1,true), (2,false), (-1,false)].
     * The list needs both the metadata and a reading manager, so periodic and sample books never
     * get one.
     */
    private void loadBookmarkStates() {
        if (epubManager != null && readingManager != null) {
            bookmarkStates = new ArrayList<Pair<Integer, Boolean>>();
            ArrayList<Integer> bookmarks = readingManager.getPages(this);
            for (int i = 0; i <= epubManager.getMetadata().getPageCount(false) - 1; i++) {
                bookmarkStates.add(new Pair<Integer, Boolean>(i, bookmarks.contains(i)));
            }

            // add footer
            bookmarkStates.add(new Pair<Integer, Boolean>(-1, false));
        }
    }

    /**
     * The stream gets the book only for non-sample, non-periodic books while auto-download is
     * allowed.
     */
    private void bindBookToStream() {
        if (epubManager instanceof EpubStreamManager) {
            EpubStreamManager streamManager = (EpubStreamManager) epubManager;
            if (streamManager.contentStream != null) {
                if (!sampleMode && book != null && !book.is_periodic && trackViewerEnd()) {
                    streamManager.contentStream.book = book;
                }
            }
        }
    }

    /**
     * Called by the stream manager when streaming is ready. The stream becomes the epubManager
     * before setupViewer builds the viewer on it.
     */
    @Override
    public final void onReady(EpubStreamManager streamManager) {
        if (isFinishing()) {
            return;
        }
        epubManager = streamManager;
        bindBookToStream();
        setupViewer();
        hideLoading();
    }

    @Override
    public final void onLoadFailed() {
        // Load failure is treated like any other error.
        onError();
    }

    @Override
    public final void onError() {
        // Once the activity is finishing, errors are ignored so the error is not shown twice.
        if (isFinishing()) {
            return;
        }
        hideLoading();
        Utils.showDataAcquisitionError(this);
        finish();
    }

    /**
     * Sets menuHidePending right away. The returned task hides the menu only if nothing has
     * cleared the flag before it runs, such as a seek start, a spread page or a completed hide.
     */
    private Runnable createHideMenuTask() {
        menuHidePending = true;
        return new Runnable() {
            @Override
            public void run() {
                if (menuHidePending) {
                    hideMenu(false);
                }
            }
        };
    }

    @Override
    public final void onDismiss(final DialogFragment fragment) {
        // Only the overlay tutorial dialog matters. Its dismissal ends tutorialShowing, shows the
        // hint and menu, and schedules an auto-hide after 2 seconds.
        if ("OVERLAY_TUTORIAL_DIALOG".equals(fragment.getTag())) {
            tutorialShowing = false;
            if (adapter != null) {
                showReadModeHint(true);
            }
            resetMenuVisibility();
            mMenuView.postDelayed(createHideMenuTask(), 2000);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.mMenuView == null) {
            return;
        }
        // On tablets from KitKat on, the status-bar padding is applied only in landscape.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) && Utils.isTablet(this)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.mMenuView.setPadding(0, WindowUtils.getStatusBarHeight(this), 0, 0);
            } else {
                this.mMenuView.setPadding(0, 0, 0, 0);
            }
        }
        // While paused, rotation does not request ads; onResume requests them later.
        if (!paused2) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestLandscapeEndAd();
            } else {
                requestPortraitEndAd();
            }
        }
        // Any zoom is reset before the viewer type is re-resolved for the new orientation.
        if (viewPager != null) {
            viewPager.resetScale();
        }
        applyViewerType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, false);
        // Landscape always hides the read direction button; portrait shows it only for stopped
        // books.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMenuView.setReadDirectionBtnVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMenuView.setReadDirectionBtnVisibility(stopped ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps taps on the viewer menu to viewer actions. Several callbacks are left empty.
     */
    private class LineMangaMenuListenerImpl implements LineMangaViewerMenu.LineMangaMenuListener {
        public void onEpisodeListClicked() {
            clearViewer();
        }

        @Override
        public void onCloseClicked() {
            finish();
        }
        public void onLikeClicked() {
            BaseBookViewerActivity.this.setupViewerUi();
        }
        public void onCommentClicked() {
            releaseViewer();
        }

        @Override
        public void onSettingsClicked() {
            showReadModeHint(true);
        }

        @Override
        public void onFontSettingsClicked() {
        }

        @Override
        public void onSeekStarted() {
            // Dragging cancels any pending auto-hide so the menu stays while the user seeks.
            seekBarDragging = true;
            menuHidePending = false;
        }

        @Override
        public void onSeekStopped(final SlideSeekBar seekBar) {
            // Item viewers are reset before jumping, and the drag ends only after the jump.
            ViewUtils.resetItemViewers(viewPager);
            scrollToPageIndex(seekBar.getProgress());
            seekBarDragging = false;
        }

        @Override
        public void onBookmarkClicked() {
            // The entry at currentPage is replaced in place so list positions keep matching page
            // indices. For example, page 5 off becomes (5, true). Turning a bookmark on also fades
            // in and out a bookmark popup.
            if (bookmarkStates != null) {
                boolean bookmarkOn = isCurrentPageBookmarked();
                int pos = adapter.currentPage;
                bookmarkStates.remove(pos);
                bookmarkStates.add(pos, new Pair<Integer, Boolean>(pos, !bookmarkOn));

                if (!bookmarkOn) {
                    ImageView likeLayoutImage = (ImageView) mBookMarkLayout.findViewById(jp.quatenex.linemanga.android.R.id.like_layout_image);
                    likeLayoutImage.setImageResource(jp.linebd.lbdmanga.R.drawable.viewer_icon_shiori_popup);

                    mBookMarkLayout.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(BaseBookViewerActivity.this, jp.linebd.lbdmanga.R.anim.alpha_exit_delay);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            mBookMarkLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                    });
                    anim.setFillAfter(true);
                    mBookMarkLayout.startAnimation(anim);
                }

                updateBookmarkButton();
            }
        }

        @Override
        public void onPrevClicked() {
        }

        @Override
        public void onNextClicked() {
        }

        @Override
        public void onTocClicked() {
            // Bookmarks are saved before opening navigation so it sees the current set. Request
            // code 100 is handled in onActivityResult.
            if (readingManager != null) {
                ArrayList<Integer> bookmarks = new ArrayList<Integer>();
                for (Pair<Integer, Boolean> state : bookmarkStates) {
                    if (state.second) {
                        bookmarks.add(state.first);
                    }
                }
                readingManager.savePages(BaseBookViewerActivity.this, bookmarks);
            }

            startActivityForResult(BookNavigationActivity.createIntent(
                    BaseBookViewerActivity.this, bookId, tocList, !stopped && readDirection == 1), 100);
        }

        @Override
        public void onSeekProgressChanged(final int position, final boolean byUser) {
            // pageJumping tracks user seeks only in read direction 1. User moves update the page
            // labels and show the menu.
            if (readDirection == 1) {
                pageJumping = byUser;
            }
            if (byUser) {
                updatePageProgress(position, true);
                showMenu(false);
            }
        }

        @Override
        public void onReadDirectionToggled() {
            LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
            builder.setScreen("viewer").setMenu("viewer_menu");
            // Direction 2 switches to 1, the vertical view. Direction 1 switches to 2: zoom is
            // reset, the type is re-resolved for the current shape, and the adapter is rebound 10
            // ms later. Either way the choice is saved to preferences and the click is logged.
            if (readDirection == 2) {
                readDirection = 1;
                currentReadDirection = 1;
                isProceedTaskRunning();
                if (mMenuView != null) {
                    mMenuView.setOnReadDirectionBtnChanged(true);
                }
                builder.put("toggle_type", "vertical");
            } else {
                if (viewPager != null) {
                    viewPager.resetScale();
                }
                readDirection = 2;
                currentReadDirection = 2;
                applyViewerType(Utils.getScreenWidth(BaseBookViewerActivity.this) > Utils.getScreenHeight(BaseBookViewerActivity.this), false);
                if (viewPager != null) {
                    if (adapter != null) {
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        }, 10);
                    }
                }
                if (mMenuView != null) {
                    mMenuView.setOnReadDirectionBtnChanged(false);
                }
                builder.put("toggle_type", "horizontal");
            }
            PrefUtils.getInstance(BaseBookViewerActivity.this).setViewerReadDirection(readDirection);
            LineAnalyticsUtil.trackClick(builder.params);
        }
    }

    /**
     * Switches the viewer to VERTICAL_FREE. The center state and current page are captured before
     * the layout manager and adapter change, because reloadAdapter needs both.
     */
    protected final void isProceedTaskRunning() {
        boolean atCenter = isPageAtCenter();
        pageIndex = adapter.getCurrentPage(false, false);
        ((LinearLayoutManager) viewPager.getLayoutManager()).setStackFromEnd(true);
        ((LinearLayoutManager) viewPager.getLayoutManager()).setReverseLayout(false);
        verticalMode = true;
        viewerType = ViewerType.VERTICAL_FREE;
        viewPager.setViewerType(viewerType);
        viewPager.resetScale();
        adapter.viewerType = viewerType;
        adapter.notifyDataSetChanged();

        mReadModeImg.setImageResource(jp.linebd.lbdmanga.R.drawable.viewer_direction_custompopup2);
        mReadModeText.setText(jp.linebd.lbdmanga.R.string.vertical_read);
        reloadAdapter(atCenter);
    }

    /**
     * A center view counts as centered if its top is within a quarter of its height on either side
     * of 0. Example: height 800 gives limit 200, so top 150 or -150 is centered and top -250 is
     * not.
     */
    private boolean isPageAtCenter() {
        boolean atCenter = false;
        View centerView = ViewUtils.findVerticalCenterView(viewPager);
        if (centerView != null) {
            int top = centerView.getTop();
            if ((top >= 0 && top < centerView.getHeight() / 4)
                    || (top <= 0 && top > -(centerView.getHeight() / 4))) {
                atCenter = true;
            }
        }
        return atCenter;
    }

    /**
     * Re-resolves the viewer type for the orientation. Vertical in portrait goes through
     * isProceedTaskRunning. Vertical-to-double animates the thumbnail from the center view and
     * reloads. Double-to-vertical only slides the thumbnail, and onPageDisplayed rebuilds the
     * adapter. Other changes reload, keeping the center state only for vertical.
     */
    protected final void applyViewerType(final boolean landscape, final boolean cancelAnimation) {
        if (adapter == null) {
            return;
        }
        this.landscape = landscape;
        ViewerType viewerType = resolveViewerType(landscape);
        if (viewerType == ViewerType.VERTICAL_FREE && !landscape) {
            isProceedTaskRunning();
            return;
        }
        boolean changeToDouble = ViewerType.VERTICAL_FREE.equals(this.viewerType) && ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(viewerType);
        boolean changeToProceed = ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(this.viewerType) && ViewerType.VERTICAL_FREE.equals(viewerType);
        // The two change flags are passed on so the adapter can compute the page for a transition
        // between vertical and double views.
        pageIndex = adapter.getCurrentPage(changeToDouble || changeToProceed, cancelAnimation);
        if (changeToDouble) {
            View view = ViewUtils.findVerticalCenterView(viewPager);
            if (view != null) {
                adapter.showImageAnimated(mImageThumb, pageIndex, view.getTop());
            }
            this.viewerType = viewerType;
            reloadAdapter(false);
        } else if (changeToProceed) {
            this.viewerType = viewerType;
            int pagePosition = adapter.getPagePosition();
            adapter.showImageWithSlide(mImageThumb, pageIndex, pagePosition, cancelAnimation);
        } else {
            this.viewerType = viewerType;
            reloadAdapter(this.viewerType == ViewerType.VERTICAL_FREE ? isPageAtCenter() : false);
        }
        viewPager.setViewerType(this.viewerType);
    }

    @Override
    public final void onPageDisplayed() {
        // Rebuilds the adapter once the thumbnail transition has shown its page.
        reloadAdapter(false);
    }

    /**
     * Builds a fresh adapter for the current viewerType, restores pageIndex, and resets the layout
     * manager and seek bar. For vertical views, the last item scrolls to its start only when ready
     * and centered; otherwise it stacks from the end. Horizontal views jump directly, but a footer
     * jump is posted until after layout.
     */
    private void reloadAdapter(final boolean atCenter) {
        if (adapter != null) {
            adapter.active = false;
        }
        adapter = new EpubGlobalLayoutAdapter(this, viewPager, epubManager, imageCache, isStreamingDisabled(), stopped, readDirection, this, adHelper);
        adapter.clickListener = this;
        adapter.viewerType = viewerType;
        if (viewerReady) {
            if (nativeAdsManager == null) {
                adsReady = true;
            }
            adapter.showEndGuide = true;
        }

        adapter.setFooterView(createViewerView((ViewGroup) null)); // create footer view

        refreshViewer();

        // The position must be restored before setAdapter and before getPagePosition is read
        // below.
        adapter.restorePosition(pageIndex);

        updateViewerSize();

        viewPager.setLayoutManager(createLayoutManager(viewerType));

        viewPager.setAdapter(adapter);

        mMenuView.setSeekBarMax(adapter.getLastPageIndex());

        mMenuView.setSeekBarDirection(adapter.isToLeft());

        final int position = adapter.getPagePosition();
        if (viewerType == ViewerType.VERTICAL_FREE) {
            if (position == viewPager.getAdapter().getItemCount() - 1) {
                if (viewerReady && atCenter) {
                    ((LinearLayoutManager) viewPager.getLayoutManager()).setStackFromEnd(false);
                    viewPager.scrollToPosition(position);
                } else {
                    ((LinearLayoutManager) viewPager.getLayoutManager()).setStackFromEnd(true);
                }
            } else {
                ((LinearLayoutManager) viewPager.getLayoutManager()).setStackFromEnd(false);
                viewPager.scrollToPosition(position);
            }
        } else {
            if (!adapter.isFooterPosition(position)) {
                viewPager.moveToPosition(position, false, true);
            } else {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPage(position);
                    }
                });
            }
        }

        showReadModeHint(false);
    }

    /**
     * In portrait the screen dimensions are swapped. If the screen reports width 1080 and height
     * 1920, portrait gives pageWidth 1920 and pageHeight 1080.
     */
    private void updateViewerSize() {
        if (landscape) {
            adapter.pageWidth = Utils.getScreenWidth(this);
            adapter.pageHeight = Utils.getScreenHeight(this);
        } else {
            adapter.pageWidth = Utils.getScreenHeight(this);
            adapter.pageHeight = Utils.getScreenWidth(this);
        }
    }

    /**
     * Sets the hint's icon and text for the current mode: a vertical arrow, or a left or right
     * arrow following the adapter direction. It returns "true" or "false", which showReadModeHint
     * uses as the tag that detects a mode change.
     */
    private String updateReadModeIndicator() {
        int strResId;
        int imgResId;
        if (isVerticalMode()) {
            strResId = jp.linebd.lbdmanga.R.string.vertical_read;
            imgResId = jp.linebd.lbdmanga.R.drawable.viewer_arrow_vertical;
        } else {
            strResId = jp.linebd.lbdmanga.R.string.horizontal_read;
            imgResId = adapter.isToLeft() ? jp.linebd.lbdmanga.R.drawable.viewer_arrow_left : jp.linebd.lbdmanga.R.drawable.viewer_arrow_right;
        }

        mReadModeImg.setImageResource(imgResId);
        mReadModeText.setText(strResId);

        return String.valueOf(isVerticalMode());
    }

    protected final boolean isVerticalMode() {
        return ViewerType.VERTICAL_FREE.equals(viewerType);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused2 = true;
        // Saved so a rotation right after resuming keeps the vertical state from before the pause.
        restoreVerticalMode = this.verticalMode;

        if (rangeLoader != null) {
            rangeLoader.restoreQueue();
            rangeLoader.setReady(false);
        }

        if (adapter != null) {
            adapter.active = false;
        }

        // save
        if (adapter != null && !sampleMode) {
            int currentPage = adapter.currentPage;
            int displayedPosition = adapter.getPagePosition();
            while (isPageSpread(displayedPosition)) {
                --displayedPosition;
                --currentPage;
            }

            // Periodic books save product, book, time and page; other books save the page index
            // and every bookmarked page.
            if (periodic) {
                if (book != null) {
                    PeriodicReadingData data = new PeriodicReadingData();
                    data.setProductId(book.getProductId());
                    data.setBookId(book.getId());
                    data.setReadAt(System.currentTimeMillis());
                    data.setPage(currentPage);
                    ProgressiveManager.getInstance().savePeriodicReadingData(this,
                        data);
                }
            } else if (readingManager != null) {
                readingManager.savePageIndex(this, currentPage);
                ArrayList<Integer> bookmarks = new ArrayList<Integer>();
                for (Pair<Integer, Boolean> state : bookmarkStates) {
                    if (state.second) {
                        bookmarks.add(state.first);
                    }
                }
                readingManager.savePages(this, bookmarks);
            }
        }

        if (adHelper != null) {
            adHelper.pauseAds();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards activity results to callbackManager when one exists.
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }

        // Results from the navigation screen (request 100) reload bookmark states. A page chosen
        // for this same book is jumped to after 300 ms, and the bookmark button is updated either
        // way.
        if (requestCode == 100) {
            if (readingManager != null) {
                loadBookmarkStates();
            }

            if (resultCode == Activity.RESULT_OK && intent != null) {
                String bookId = BookNavigationActivity.getBookId(intent);
                if (!TextUtils.isEmpty(bookId) && bookId.equals(this.bookId)) {
                    final int page = BookNavigationActivity.getSinglePageIndex(intent);
                    Handler h = new Handler(getMainLooper());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            scrollToPageIndex(page);
                        }
                    };
                    h.postDelayed(r, 300);
                }
            }
            updateBookmarkButton();
        }
    }

    /**
     * Portrait uses currentReadDirection: 1 is vertical, anything else single pages, and
     * verticalMode is set to match. Landscape is vertical only when both verticalMode and
     * restoreVerticalMode are true, otherwise double pages, and verticalMode is left unchanged.
     */
    private ViewerType resolveViewerType(final boolean landscape) {
        ViewerType viewerType;
        if (!landscape) {
            if (currentReadDirection == 1) {
                viewerType = ViewerType.VERTICAL_FREE;
                verticalMode = true;
            } else {
                viewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;
                verticalMode = false;
            }
        } else {
            if (this.verticalMode && restoreVerticalMode) {
                viewerType = ViewerType.VERTICAL_FREE;
            } else {
                viewerType = ViewerType.HORIZONTAL_DOUBLE_PAGER;
            }
        }
        return viewerType;
    }

    private RecyclerView.LayoutManager createLayoutManager(final ViewerType viewerType) {
        int orientation = viewerType == ViewerType.VERTICAL_FREE ? PreCachingLayoutManager.VERTICAL : PreCachingLayoutManager.HORIZONTAL;
        // Horizontal layouts are reversed when the adapter reads to the left; vertical layouts are
        // never reversed.
        boolean reverseLayout = !ViewerType.VERTICAL_FREE.equals(viewerType) && adapter.isToLeft() ? true : false;
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(this, orientation, reverseLayout);
        // Streaming periodic books pre-cache 1 unit of extra layout space; everything else uses
        // 10.
        layoutManager.extraLayoutSpace = streamMode && periodic ? 1 : 10;
        return layoutManager;
    }

    /**
     * Read mode also cancels the menu's auto-hide, so it stays on spread pages.
     */
    private void showMenu(final boolean readMode) {
        if (mMenuView != null) {
            mMenuView.setVisibility(View.VISIBLE);
            mMenuView.show(readMode, this);
            if (readMode) {
                mMenuView.cancelAutoHide();
            }
        }
    }

    private void resetMenuVisibility() {
        if (mMenuView != null) {
            mMenuView.setVisibility(View.VISIBLE);
            mMenuView.show(false, this);
            mMenuView.cancelAutoHide();
        }
    }

    /**
     * A forced hide cancels auto-hide first. menuHidePending is cleared only when the menu reports
     * it was hidden.
     */
    private void hideMenu(final boolean force) {
        if (mMenuView != null) {
            if (force) {
                mMenuView.cancelAutoHide();
            }
            boolean hide = mMenuView.hide(force, this);
            if (hide) {
                menuHidePending = false;
            }
        }
    }

    /**
     * The label is 1-based. Page 0 with last index 9 shows page 1 of 10. Seek-bar updates refresh
     * the indicator unless the book is not stopped and reads in direction 1.
     */
    private void updatePageProgress(final int page, final boolean fromSeekBar) {
        mMenuView.setSeekBarProgress(page);
        mMenuView.setPageNumber(page + 1, adapter.getLastPageIndex() + 1);
        if (fromSeekBar) {
            if (stopped || readDirection != 1) {
                mMenuView.refreshPageIndicator();
            }
        }
    }

    private void updatePageProgressFromAdapter(final boolean fromSeekBar) {
        updatePageProgress(adapter.currentPage, fromSeekBar);
    }

    @Override
    public final LineMangaViewerMenu createViewerMenu() {
        return mMenuView;
    }

    /**
     * The scroll direction depends on the viewer type and the adapter's direction;
     * onPageTapBlocked below uses the opposite direction.
     */
    @Override
    public final void onPreviousPageRequested() {
        if (ViewerType.VERTICAL_FREE.equals(viewerType)) {
            if (adapter.isToLeft()) {
                viewPager.scrollPrevVertical();
            } else {
                viewPager.scrollNextVertical();
            }
        } else {
            if (adapter.isToLeft()) {
                viewPager.scrollLeftPage();
            } else {
                viewPager.scrollRightPage();
            }
        }
        hideMenu(true);
    }

    @Override
    public final void onCenterTapped() {
        // Toggles the menu. Before showing it, the page progress is refreshed from the adapter.
        if (mMenuView.shown) {
            hideMenu(false);
        } else {
            updatePageProgressFromAdapter(true);
            showMenu(false);
        }
    }

    @Override
    public final void onPageTapBlocked() {
        if (ViewerType.VERTICAL_FREE.equals(viewerType)) {
            if (adapter.isToLeft()) {
                viewPager.scrollNextVertical();
            } else {
                viewPager.scrollPrevVertical();
            }
        } else {
            if (adapter.isToLeft()) {
                viewPager.scrollRightPage();
            } else {
                viewPager.scrollLeftPage();
            }
        }
        hideMenu(true);
    }

    @Override
    public final void onSideTapped(final boolean left) {
        // Single-page mode ignores side taps. Other modes flip verticalMode and re-apply; the
        // thumbnail slides only in double-page mode when the tapped side XOR the left direction is
        // true, for example a right tap while reading to the left.
        if (!ViewerType.HORIZONTAL_SINGLE_PAGER.equals(viewerType)) {
            verticalMode = !verticalMode;
            boolean smoothSlide = ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(viewerType) && (left ^ adapter.isToLeft());
            applyViewerType(landscape, smoothSlide);
        }
    }

    /**
     * Jumps without animation. A spread shows the menu in read mode, other pages update progress.
     * The bookmark button and download queue are updated too.
     */
    private void scrollToPage(int position) {
        viewPager.moveToPosition(position, false, true);
        if (isPageSpread(position)) {
            showMenu(true);
        } else {
            updatePageProgressFromAdapter(true);
        }
        updateBookmarkButton();
        if (rangeLoader != null) {
            rangeLoader.restoreQueue();
        }
    }

    /**
     * Converts a page index into an adapter position through restorePosition, then scrolls there.
     */
    private void scrollToPageIndex(final int pageIndex) {
        adapter.restorePosition(pageIndex);
        scrollToPage(adapter.getPagePosition());
    }

    private boolean isCurrentPageBookmarked() {
        // A page beyond the list, for example in a book without bookmark states, counts as not
        // bookmarked.
        if (bookmarkStates != null && adapter.currentPage <= bookmarkStates.size() - 1) {
            return bookmarkStates != null && bookmarkStates.get(adapter.currentPage).second;
        } else {
            return false;
        }
    }

    private void updateBookmarkButton() {
        if (mMenuView == null || bookmarkStates == null) {
            return;
        }
        mMenuView.setBookmarkButtonChecked(isCurrentPageBookmarked());
    }

    @Override
    public final void onEndGuideShown(BigAdView mBigAdView, SmallAdView smallAdView) {
        // Nothing is bound until adsReady. Landscape needs at least two ads for the small pair and
        // hides it otherwise; portrait hides the big ad until endPageAd arrives.
        if (!adsReady) {
            return;
        }
        if (landscape) {
            if (smallAdView != null) {
                if (landscapeAds != null && landscapeAds.size() >= 2) {
                    smallAdView.setVisibility(View.VISIBLE);
                    new LapUtil().bindSmallAdPair(smallAdView, landscapeAds);
                } else {
                    smallAdView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mBigAdView != null) {
                if (endPageAd == null) {
                    mBigAdView.setVisibility(View.GONE);
                } else {
                    mBigAdView.setVisibility(View.VISIBLE);
                    LapUtil.bindBigAd(mBigAdView, endPageAd);
                    mBigAdView.setOnVideoFullScreenListener(videoFullScreenListener);
                }
            }
        }
    }

    /**
     * Only exiting full screen matters; it marks the next onResume to re-request the landscape ad.
     */
    OnVideoFullScreenListener videoFullScreenListener = new OnVideoFullScreenListener() {
        @Override
        public final void onFullScreenChanged(final boolean isFullScreen) {
            if (!isFullScreen) {
                fullScreenExited = true;
            }
        }
    };

    protected final void showReadModeHint(final boolean force) {
        // No hint while the tutorial overlay is shown. Unless forced, the hint is skipped when the
        // mode tag is unchanged; otherwise it shows and fades out, then becomes GONE.
        if (tutorialShowing) {
            return;
        }

        String hash = updateReadModeIndicator();
        if (mReadModeView.getTag() != null && mReadModeView.getTag().equals(hash) && !force) {
            return;
        }

        mReadModeView.setTag(hash);
        mReadModeView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, jp.linebd.lbdmanga.R.anim.alpha_exit_delay);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (mReadModeView != null) {
                    mReadModeView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        anim.setFillAfter(true);
        mReadModeView.startAnimation(anim);
    }

    /**
     * The end guide counts as a spread only once the viewer is ready; the footer always counts.
     */
    private boolean isPageSpread(final int pagePosition) {
        if (viewerReady) {
            if (adapter.isEndGuidePosition(pagePosition)) {
                return true;
            }
        }
        return adapter.isFooterPosition(pagePosition);
    }

    protected final void setViewerReady(final boolean viewerReady) {
        this.viewerReady = viewerReady;
    }

    public final void checkCurrentBook() {
        if (!TextUtils.isEmpty(bookId) && book != null) {
            bookId.equals(book.id);
        }
    }

    @Override
    public final void onLinkClicked(final String path) {
        if (!TextUtils.isEmpty(path) && (path.startsWith("https://") || path.startsWith("http://"))) { // 外部へのリンクであると判断
            Utils.openExternalBrowser(this, path);
        } else {
            int index = 0;
            for (EpubPageInfo info : epubManager.getMetadata().pages) {
                if (info != null && !TextUtils.isEmpty(info.getPath())) {
                    if (info.getPath().equals(path)) {
                        ViewUtils.resetItemViewers(viewPager);
                        scrollToPageIndex(index);
                    }
                }
                ++index;
            }
        }
    }

}
