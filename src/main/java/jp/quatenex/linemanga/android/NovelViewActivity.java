/*
 * Shows a periodic novel episode as a list of HTML pages, one page at a time, inside a web view
 * nested in a fling-aware scroll view, with an end guide below the last page. onCreate restores
 * the saved font size and hides the scroll views. onBookDetailLoaded posts a reserve request, and
 * its success stores the pages, binds views and calls setupWebView, which restores the saved page
 * and loads it. When the outer scroll listener reports reaching the top or bottom, it moves
 * pageIndex or changes book. Each finished load applies the font size through page script and
 * places the scroll position. onPause stores the page index, scroll offset and font size label.
 */
package jp.quatenex.linemanga.android;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.PeriodicBookReserveResult;
import jp.quatenex.linemanga.android.dialog.DialogDismissListener;
import jp.quatenex.linemanga.android.dialog.OverlayTutorialDialogFragment;
import jp.quatenex.linemanga.android.dialog.TutorialUtil;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.ProgressiveManager;
import jp.quatenex.linemanga.android.realm.object.PeriodicReadingData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.FlingScrollView;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;
import jp.quatenex.linemanga.android.ui.ObservableWebView;
import jp.quatenex.linemanga.android.ui.ScrollBarView;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.OpenViewerSchemaUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.WindowUtils;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;

public class NovelViewActivity extends BaseOriginalPeriodicViewActivity implements DialogDismissListener {

    /**
     * Outer scroller holding the web view and the end guide; its listener drives page turns,
     * end-guide snapping and the menu.
     */
    FlingScrollView scrollView;
    ScrollBarView scrollBar;
    LinearLayout endGuideContainer;
    android.widget.FrameLayout webViewProgressLayout;

    LineMangaWebView webView;
    private MusicIntentReceiver headsetReceiver;

    /**
     * Rendered page height in pixels (content height times scale), refreshed by
     * updateScrollBarHeight and read by both scroll callbacks.
     */
    int webContentHeight;

    /**
     * Zero-based index into novelHtmls of the page shown; loadPage clamps its argument for the
     * load but never writes this field.
     */
    int pageIndex = 0;

    /**
     * Attempts made by restoreScrollPosition; nothing in this class resets it, so its budget of 20
     * covers the whole activity.
     */
    int retryCount;
    /**
     * Whether the next finished page opens at its top (true) or its bottom (false); set before
     * each load by the reach callbacks and by onBookDetailLoaded.
     */
    boolean isStartFromTop = true;
    /**
     * True until the first page finishes; it gates the menu and tutorial display and the
     * saved-offset restore in onPageFinished.
     */
    boolean isInitialLoad = true;
    /**
     * Fling velocity stored by onFling only while the end guide is partly on screen;
     * snapToEndGuide reads it to choose a direction, and onScrollUpdate clears it after snapping.
     */
    int flingVelocity;

    /**
     * Set while animateScroll's animator runs, so a second request is dropped rather than stacked
     * on it.
     */
    boolean isAnimating;

    boolean isTutorialShown;
    private EndGuideView endGuideView;
    /** The saved reading position is looked up once per activity. */
    private boolean readingDataLoaded;
    /** True while the tutorial dialog is on screen. */
    private boolean dialogShowing;

    /**
     * Pages of the episode from the reserve response; null until that succeeds, and every callback
     * that reads its size relies on it being set.
     */
    List<PeriodicBookReserveResult.NovelHtml> novelHtmls;

    /**
     * Saved web view offset to reapply on the first load; it becomes 0 once restored or once
     * retries run out.
     */
    int restoreScrollY;
    /**
     * Lets onPageFinished handle a page once, whether it is called by the web view or by the
     * one-second fallback in onPageStarted.
     */
    boolean isPageLoaded;

    /**
     * Index into fontSizeLabels; the default 2 selects "M", and the font buttons keep it within
     * 0..4.
     */
    int fontSizeIndex = 2;
    /**
     * Labels sent to the page script's setFontSize and saved under webViewNovelFontSize;
     * showNextPage moves right in this array and showPrevPage moves left.
     */
    String[] fontSizeLabels = {"XS", "S", "M", "L", "XL"};

    /**
     * Listens to the outer FlingScrollView: it places the scroll bar, snaps around the end guide,
     * toggles the menu, and turns pages or books at the edges.
     */
    FlingScrollView.OnScrollListener scrollListener = new FlingScrollView.OnScrollListener() {

        @Override
        public final void onScrolled(int y) {
            // Only on the last page does this outer callback move the bar; on other pages the web
            // view's own scroll callback does it.
            if (pageIndex == novelHtmls.size() - 1) {
                // 最終ページ
                updateScrollBarHeight();

                int viewportHeight = getResources().getDisplayMetrics().heightPixels;
                int scrollableHeight;
                if (pageIndex == novelHtmls.size() - 1) {
                    // 最終ページ
                    scrollableHeight = webContentHeight + viewportHeight;
                }
                else {
                    // 1ページや2ページ
                    scrollableHeight = webContentHeight;
                }

                // scrollBarの位置を計算
                int scrollBarScrollableHeight = viewportHeight - scrollBar.getScrollBarHeight();
                int webViewScrollYHeight = scrollableHeight - viewportHeight;
                // Example: viewport 2000 and content 6000 give scrollableHeight 8000 and
                // webViewScrollYHeight 6000; the bar is 500 tall, leaving a range of 1500. With y
                // 0 the bar sits at 1500*4000/6000 = 1000, and with y 2000 it sits at 1500.
                int scrollBarScrollY = (int) ((float) scrollBarScrollableHeight
                                * (y + webViewScrollYHeight - viewportHeight) / webViewScrollYHeight);
                scrollBar.setScrollbarPosition(scrollBarScrollY);
            }
        }

        // Any nonzero outer offset means the end guide may be partly visible, so snapToEndGuide
        // moves it fully into or out of view.
        @Override
        public final void onScrollSettled(FlingScrollView view) {
            if (view.getScrollY() != 0) {
                snapToEndGuide(NovelViewActivity.this, true);
            }
        }

        // A tap hides the menu if it is shown and the view is not at the last page's bottom, so
        // the argument passed to hideViewerMenu is false here; in every other case the tap shows
        // the menu.
        @Override
        public final void onTouchRelease() {
            if (viewerMenu.shown && !isAtLastPageBottom(NovelViewActivity.this)) {
                hideViewerMenu(isAtLastPageBottom(NovelViewActivity.this));
            }
            else {
                // 通常時の処理
                showViewerMenu(isAtLastPageBottom(NovelViewActivity.this), false);
            }
        }

        // Snapping comes first, while flingVelocity still holds any fling, and the velocity is
        // cleared afterwards so a later settle decides by position alone.
        @Override
        public final void onScrollUpdate(FlingScrollView view) {
            if (view.getScrollY() != 0) {
                snapToEndGuide(NovelViewActivity.this, true);
            }

            flingVelocity = 0;
            // The menu stays up only while resting at the bottom of the last page.
            if (isAtLastPageBottom(NovelViewActivity.this)) {
                showViewerMenu(true, false);
            }
            else {
                hideViewerMenu(isAtLastPageBottom(NovelViewActivity.this));
            }
        }

        @Override
        public final void onReachedTop() {
            // Going up means the page or book above should open at its bottom, which
            // onPageFinished does when isStartFromTop is false.
            isStartFromTop = false;
            // On the first page, the previous book opens; otherwise the page above loads, and the
            // loading bar stays until onPageFinished hides it.
            if (pageIndex == 0) {
                goToPrevBook();
            }
            else {
                // 各ページの内部スクロールの場合
                scrollView.setIsOperatingByView(true);
                // The view-operated flag stays set until onPageFinished clears it; pageIndex
                // changes before loadPage so the finished page's last-page checks see the new
                // index.
                pageIndex--;
                loadPage(pageIndex);
                loadingBar.setVisibility(View.VISIBLE);
            }
        }

        // On the last page, goToNextBook's return value becomes the start-from-top flag for
        // whatever loads next; on other pages the next page opens at its top.
        @Override
        public final void onReachedBottom() {
            if (pageIndex == novelHtmls.size() - 1) {
                isStartFromTop = goToNextBook();
            }
            else {
                // 各ページの内部スクロールの場合
                scrollView.setIsOperatingByView(true);
                isStartFromTop = true;
                pageIndex++;
                loadPage(pageIndex);
                loadingBar.setVisibility(View.VISIBLE);
            }
        }

        // The velocity is kept only when the end guide's top lies strictly between 0 and its own
        // height on screen, which is a little narrower than snapToEndGuide's test that allows
        // equality.
        @Override
        public final void onFling(int velocity) {
            // endGuideが表示されている場合(最後のページではこの位置にendGuideを配置)
            int endGuideLocation[] = new int[2];
            endGuideContainer.getLocationOnScreen(endGuideLocation);
            if (endGuideLocation[1] > 0 && endGuideLocation[1] < endGuideContainer.getHeight()) {
                flingVelocity = velocity;
            }
        }

    };

    public static Intent createIntent(Context context, String bookId) {
        Intent intent = new Intent(context, NovelViewActivity.class);
        intent.putExtra("key_book_id", bookId);
        return intent;
    }

    /**
     * Same as createIntent, with key_is_ignore_last_read_index also set to true.
     */
    public static Intent createIntentIgnoringLastRead(Context context, String bookId) {
        Intent intent = new Intent(context, NovelViewActivity.class);
        intent.putExtra("key_book_id", bookId);
        intent.putExtra("key_is_ignore_last_read_index", true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageIndex = 0;
        readMode = 1;

        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.novel_view_activity);

        scrollView = (FlingScrollView) findViewById(R.id.scroll_view);
        scrollBar = (ScrollBarView) findViewById(R.id.scrollbar);

        // Read once here; onPageFinished uses it on the first load to choose between the overlay
        // tutorial and the menu auto-hide.
        isTutorialShown = PrefUtils.getInstance(this).isFreeBookTutorialShown();

        // 保存されているフォントサイズのindexを取得。見つからなければ既定値のまま
        String savedFontSize = PrefUtils.getInstance(this).preferences.getString("webViewNovelFontSize", "M");
        int selectedIndex = fontSizeIndex;
        // Example: a saved "L" gives index 3, while an unknown label leaves the default 2.
        for (int i = 0; i < fontSizeLabels.length; i++) {
            if (fontSizeLabels[i].equals(savedFontSize)) {
                selectedIndex = i;
                break;
            }
        }
        fontSizeIndex = selectedIndex;

        // Created once here; onResume registers it for headset-plug broadcasts and onPause
        // unregisters it.
        headsetReceiver = new MusicIntentReceiver();
        // 後に本文もロードするためいったんloadingViewのみを表示する。
        if (scrollView != null) {
            scrollView.setVisibility(View.GONE);
        }
        if (scrollBar != null) {
            scrollBar.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the viewer views and attaches the scroll and menu listeners. It must run before
     * setupWebView, which uses endGuideContainer, loadingBar and webViewProgressLayout. It looks
     * up scrollView and scrollBar again, although onCreate already found them.
     */
    private final void bindViews() {
        scrollView = (FlingScrollView) findViewById(R.id.scroll_view);
        scrollView.setOnScrollListener(scrollListener);

        endGuideContainer = (LinearLayout) findViewById(R.id.end_guide_main);
        loadingBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
        webViewProgressLayout = (android.widget.FrameLayout) findViewById(R.id.WebViewProgressBarLayout);

        viewerMenu = (LineMangaViewerMenu) findViewById(R.id.webtoon_menu);
        viewerMenu.setOnWebtoonMenuListener(menuListener);

        // The menu gets top padding equal to the status bar height only when the status bar is
        // visible and there is no display cutout state.
        if (LineManga.isStatusBarVisible() && !LineManga.hasDisplayCutoutState()) {
            viewerMenu.setPadding(0, WindowUtils.getStatusBarHeight(this), 0, 0);
        }

        readModeImage = (ImageView) findViewById(R.id.read_mode_img);
        readModeText = (TextView) findViewById(R.id.read_mode_text);

        readModeImage.setImageResource(jp.linebd.lbdmanga.R.drawable.viewer_arrow_vertical);
        readModeText.setText(jp.linebd.lbdmanga.R.string.vertical_read);

        viewerMenu.setSeekBarVisibility(View.GONE);
        readModeLayout = (LinearLayout) findViewById(R.id.read_mode);
        scrollBar = (ScrollBarView) findViewById(R.id.scrollbar);
    }

    /**
     * Starts loading the book only while no book is held yet.
     */
    protected final void loadBookIfMissing() {
        if (book == null) {
            loadBook(bookId, true);
        }
    }

    /**
     * After the book detail arrives, posts a reserve request for the episode pages. The viewer
     * opens only when the response has no error code and a non-empty list of non-empty pages.
     */
    @Override
    protected final void onBookDetailLoaded(final String bookId, final BookDetailResult result, final boolean fStartFromTop) {
        this.periodicApi.postReserve(bookId, 0).enqueue(new DefaultErrorApiCallback<PeriodicBookReserveResult>() {
            @Override
            public void success(PeriodicBookReserveResult response) {
                final PeriodicBookReserveResult reserveResult = response;
                super.success(reserveResult);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // loading is cleared on every outcome: here, before the error checks return, and
                // also in failure.
                loading = false;

                // コードが存在する場合、エラー処理
                if (reserveResult.getResult() != null
                                && !TextUtils.isEmpty(reserveResult.getResult().getErrorCodeAsString())) {
                    // When handleErrorCode returns true and no book was ever shown, the activity
                    // closes; either way no further processing happens.
                    if (OpenViewerSchemaUtil.handleErrorCode(NovelViewActivity.this, reserveResult.getResult().getErrorCodeAsString())
                                    && book == null) {
                        finish();
                    }
                    return;
                }

                if (reserveResult.getResult() != null && reserveResult.getResult().getNovel() != null
                                && hasValidHtmls(reserveResult.getResult().getNovel().getHtmls())) {
                    // The screen view is tracked only when book is already non-null before
                    // applyBookDetail runs.
                    if (book != null) {
                        LineAnalyticsUtil.ParamBuilder params = new LineAnalyticsUtil.ParamBuilder();
                        params.setMenu("viewer")
                                        .put("item_type", "periodic")
                                        .setProductId(getProductId())
                                        .setBookId(bookId);
                        LineAnalyticsUtil.trackScreenWithParams("viewer", params.params);
                    }

                    applyBookDetail(result);
                    NovelViewActivity.this.reserveResult = reserveResult;

                    // Each sticker id is added to prefs, and missionSticker ends up holding the
                    // last sticker in the list.
                    List<MissionSticker> stickers = NovelViewActivity.this.reserveResult.getResult().getMissionStickers();
                    if (stickers != null && stickers.size() > 0) {
                        PrefUtils prefs = PrefUtils.getInstance(NovelViewActivity.this);
                        for (MissionSticker sticker : stickers) {
                            prefs.addStickerId(sticker.id);
                            NovelViewActivity.this.missionSticker = sticker;
                        }
                    }

                    // Book読み込み完了
                    novelHtmls = reserveResult.getResult().getNovel().getHtmls();

                    // book is read right after applyBookDetail; its id replaces bookId, and its
                    // like and comment values feed the menu fields.
                    final Book bookResult = book;
                    NovelViewActivity.this.bookId = bookResult.getId();
                    likeCount = bookResult.getIineCount();
                    commentCount = bookResult.getCommentCount();
                    hasCommented = bookResult.isComment();
                    isLiked = bookResult.isIine();
                    isStartFromTop = fStartFromTop;

                    // Going forward opens page 0, and going backward opens the last page (4 pages
                    // give index 3); setupWebView may still replace this with a saved page.
                    if (fStartFromTop) {
                        pageIndex = 0;
                    }
                    else {
                        pageIndex = novelHtmls.size() - 1;
                    }

                    // bindViews must come first: setupWebView uses endGuideContainer, loadingBar
                    // and webViewProgressLayout that it assigns.
                    bindViews();
                    setupWebView();
                    // The override calls the base method and then makes both font buttons visible;
                    // updateFontSizeButtons then enables each one by the current index.
                    saveReadingState();

                    updateFontSizeButtons();

                }
                else {
                    // A response with no result, no novel, or an empty page shows the data error,
                    // and the activity closes only when no book was ever shown.
                    Utils.showDataAcquisitionError(NovelViewActivity.this);
                    if (book == null) {
                        finish();
                    }
                }
            }

            // On a failed request the activity closes only when no book was ever shown, so a
            // failed jump from an open episode keeps that episode on screen.
            @Override
            public void failure(ApiResponse r) {
                super.failure(r);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (book == null) {
                    finish();
                }

                loading = false;
            }
        });
    }

    protected final boolean isWebViewMissing() { return webView == null; }

    /**
     * 全ページのHTMLが空でないか判定する。
     */
    private static boolean hasValidHtmls(List<PeriodicBookReserveResult.NovelHtml> htmls) {
        // A null or empty list also fails, so a valid episode has at least one page.
        if (CollectionUtils.isEmpty(htmls)) {
            return false;
        }
        for (PeriodicBookReserveResult.NovelHtml html : htmls) {
            if (html == null || TextUtils.isEmpty(html.getHtml())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attaches the web view callbacks and the end guide, sizes the web view to one screen, applies
     * any saved page and offset, loads the page and shows the scroll views. It needs bindViews to
     * have run first, and it calls onViewerChanged only after the end guide view exists.
     */
    private void setupWebView() {
        webView = (LineMangaWebView) findViewById(R.id.webview);
        webView.setShouldOverrideUrlLoadingListener(new LineMangaWebView.ShouldOverrideUrlLoadingListener() {
            @Override
            public final boolean shouldOverride(android.webkit.WebView view, String url) {
                NovelViewActivity activity = NovelViewActivity.this;
                // URLs starting with "app" are handled here and consumed; any other URL returns
                // false and loads normally.
                if (isAppUrl(url)) {
                    handleAppUrl(activity, url);
                    return true;
                }
                return false;
            }
        });

        webView.setDefaultWebViewClientListener(new LineMangaWebView.DefaultWebViewClientListener() {
            @Override
            public final void onPageStarted(WebView view, final String url) {
                final NovelViewActivity activity = NovelViewActivity.this;
                // isPageLoaded is reset here so that onPageFinished runs once for the new page.
                activity.isPageLoaded = false;
                webViewProgressLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);

                // 一定時間後もprogressが表示されたままなら読み込み完了として扱う
                webViewProgressLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the real onPageFinished has already run but its delayed hide has not
                        // yet happened, this call returns at once because of isPageLoaded.
                        if (webViewProgressLayout.getVisibility() == View.VISIBLE) {
                            onPageFinished();
                        }
                    }
                }, 1000);
            }


            @Override
            public final void onPageFinished() {
                final NovelViewActivity activity = NovelViewActivity.this;
                if (isPageLoaded) {
                    return;
                }

                isPageLoaded = true;
                // The menu is shown only on the first page load of the activity, and later page
                // turns leave it alone.
                if (isInitialLoad) {
                    viewerMenu.show(false, activity);

                    if (isTutorialShown) {
                        showMenuAutoHide();
                    }
                    if (!isTutorialShown) {
                        // The tutorial appears 50 ms later and is recorded in prefs so that it
                        // shows once. dialogShowing stays true until onDismiss, which then starts
                        // the menu auto-hide.
                        viewerMenu.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppConfig.isFeatureEnabled();
                                TutorialUtil.show(activity,
                                        OverlayTutorialDialogFragment.OverlayTutorialType.FREE_VIEWER, false);
                                PrefUtils.getInstance(activity).setFreeBookTutorialShown();
                                dialogShowing = true;
                                isTutorialShown = true;
                            }
                        }, 50);
                    }
                    AppConfig.isFeatureEnabled();
                }

                updateScrollBarHeight(); // ScrollBar の高さを設定

                // The end guide is visible only under the last page and removed from the layout
                // elsewhere.
                if (pageIndex == novelHtmls.size() - 1) {
                    endGuideContainer.setVisibility(View.VISIBLE);
                }
                else {
                    endGuideContainer.setVisibility(View.GONE);
                }

                // Outer scrolling is turned off while the page settles; animateScroll turns it
                // back on only when it ends at the bottom of the last page.
                scrollView.setEnableScrolling(false);
                scrollView.setIsOperatingByView(false);

                // Timeline: 100 ms after the load finishes, the font size is applied and the
                // scroll is placed; the progress views hide 100 ms after that.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.runJavascript("javascript:window.viewer.setFontSize('"
                                                + fontSizeLabels[fontSizeIndex] + "')");
                        if (isStartFromTop) {
                            webView.runJavascript("javascript:window.scrollTo(0,0);");
                            // restoreScrollY is at least 0 on every first load, so this branch
                            // always runs then; a value of 0 simply restores to the top. Later
                            // top-start loads reset the outer view instead.
                            if (isInitialLoad && restoreScrollY >= 0) {
                                webView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        restoreScrollPosition(activity);
                                    }
                                }, 100);
                            } else {
                                scrollView.scrollTo(0, 0);
                            }
                        } else {
                            // The value 2001 sends snapToEndGuide down its positive-fling branch,
                            // which scrolls the outer view to the end guide over 100 ms if the
                            // guide is partly on screen. The web view then jumps to its own bottom
                            // 50 ms later.
                            flingVelocity = 2001; // 2000以上にして必ず引っかかるようにする
                            snapToEndGuide(activity, false);

                            webView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.runJavascript("javascript:window.scrollTo(0,document.body.scrollHeight);");
                                }
                            }, 50);
                        }

                        webViewProgressLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webViewProgressLayout.setVisibility(View.GONE);
                                loadingBar.setVisibility(View.GONE);
                            }
                        }, 100);

                        // This flag is cleared only inside this delayed step, so a second load
                        // that finishes within 100 ms still counts as the initial load.
                        isInitialLoad = false;
                    }
                }, 100);
            }

            @Override
            public final void onLoadError() {
                loadingBar.setVisibility(View.GONE);
                webViewProgressLayout.setVisibility(View.GONE);
            }

        });

        // One EndGuideView is reused across setups; the container is emptied before it is added
        // again.
        endGuideContainer.removeAllViews();
        if (endGuideView == null) {
            endGuideView = new EndGuideView(this);
            endGuideView.setEndGuideViewListener(endGuideListener);
        }
        endGuideContainer.addView(endGuideView);

        onViewerChanged();

        // INVISIBLE keeps the container's space; onPageFinished then shows it on the last page
        // and removes it elsewhere.
        endGuideContainer.setVisibility(View.INVISIBLE);

        webView.setForbiddenProgressBar(true);
        webView.setIsIgnoreBackKey(true);

        webView.setOutsideScrollView(scrollView);
        webView.setVerticalScrollBarEnabled(false);

        // The web view is at least one screen tall, and its layout height is set to exactly one
        // screen height.
        DisplayMetrics d = this.getResources().getDisplayMetrics();

        webView.setMinimumHeight(d.heightPixels);
        webView.getLayoutParams().height = this.getResources().getDisplayMetrics().heightPixels;

        // 保存されているpageIndexとスクロール位置をもとにリストア
        PeriodicReadingData readingData = null;
        // Saved data is read only on the first setup; later setups keep readingData null, and
        // pageIndex keeps the value the caller set.
        if (!readingDataLoaded) {
            readingData = ProgressiveManager.getInstance().loadPeriodicReadingData(this, getProductId());
            readingDataLoaded = true;
        }
        if (readingData != null && !TextUtils.isEmpty(bookId) && bookId.equals(readingData.getBookId())
                        && !ignoreLastReadIndex) {
            int restorePageIndex = readingData.getPageIndex();
            // A saved index outside the current page list is ignored; for example, index 5 with 3
            // pages keeps the start page.
            if (restorePageIndex >= 0 && novelHtmls != null && restorePageIndex < novelHtmls.size()) {
                pageIndex = restorePageIndex;
                restoreScrollY = readingData.getScrollY();
            }
        }

        loadPage(pageIndex);

        final NovelViewActivity activity = this;
        // Handles scrolling inside the web view: it positions the bar from the inner offset, hides
        // the menu and clamps the offset to the content.
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {

            @Override
            public final void onScrolled(int t) {
                updateScrollBarHeight();

                int viewportHeight = getResources().getDisplayMetrics().heightPixels;
                int scrollableHeight;
                if (pageIndex == novelHtmls.size() - 1) {
                    // 最終ページ
                    scrollableHeight = webContentHeight + viewportHeight;
                }
                else {
                    // 1ページや2ページ
                    scrollableHeight = webContentHeight;
                }

                // scrollBarの位置を計算
                int scrollBarScrollableHeight = viewportHeight - scrollBar.getScrollBarHeight();
                int webViewScrollYHeight = scrollableHeight - viewportHeight;
                // Example on a non-last page: viewport 2000 and content 6000 give a bar 666 tall,
                // a range of 1334 and a scroll span of 4000, so t 2000 gives 1334*2000/4000 = 667.
                float scrollBarScrollY = (float) scrollBarScrollableHeight * t / webViewScrollYHeight;
                scrollBar.setScrollbarPosition((int) scrollBarScrollY);

                hideViewerMenu(false);

                clampWebViewScroll(activity);
            }
        });

        if (scrollView != null) {
            scrollView.setVisibility(View.VISIBLE);
        }
        if (scrollBar != null) {
            scrollBar.setVisibility(View.VISIBLE);
        }
        // The web view is handed to the outer scroller last, after the listeners are attached and
        // the views are visible.
        scrollView.setInnerViewer(webView);
    }

    private static boolean isAppUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("app");
    }

    private static void handleAppUrl(NovelViewActivity activity, String url) {
        if (!TextUtils.isEmpty(url)) {
            if ("app://alert/loadError".equals(url)) {
                Utils.showDataAcquisitionError(activity);
            }
            else if (url.startsWith("app://ga/")) {
                // GA行動追跡は現在無効化
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Progress is saved only once a web view exists, because saveReadingData reads its scroll
        // offset.
        if (webView != null) {
            saveReadingData();
        }

        // The current font size label is saved on every pause, and onCreate reads it back.
        PrefUtils pref = PrefUtils.getInstance(this);
        String tag = fontSizeLabels[fontSizeIndex];
        SharedPreferences.Editor editor = pref.preferences.edit();
        editor.putString("webViewNovelFontSize", tag);
        editor.apply();

        // Stops page audio while paused; the receiver unregistered next was registered in
        // onResume, so the two calls stay paired.
        reloadIfUnlockPending();
        unregisterReceiver(headsetReceiver);
    }

    @Override
    public void onResume() {
        // Registered before super.onResume, and unregistered in onPause.
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The inner web view is destroyed before the base teardown runs.
        if (webView != null) {
            if (webView.mWebView != null) {
                webView.mWebView.destroy();
            }
        }
        super.onDestroy();
    }

    /**
     * Any dismissed dialog clears dialogShowing, but only the overlay tutorial's tag starts the
     * menu auto-hide.
     */
    @Override
    public final void onDismiss(DialogFragment dialog) {
        dialogShowing = false;
        String fragmentTag = dialog.getTag();
        if ("OVERLAY_TUTORIAL_DIALOG".equals(fragmentTag)) {
            showMenuAutoHide();
        }
    }

    @Override
    protected final void saveReadingData() {
        // Nothing is saved without both a product id, which requires book, and a book id.
        if (TextUtils.isEmpty(getProductId()) || TextUtils.isEmpty(bookId)) {
            return;
        }

        PeriodicReadingData readingData = new PeriodicReadingData();
        readingData.setProductId(getProductId());
        readingData.setBookId(bookId);
        readingData.setReadTime(System.currentTimeMillis());
        readingData.setPageIndex(pageIndex);
        // The page index and the web view's own offset are saved, and setupWebView restores both
        // only for the same book id.
        readingData.setScrollY(webView.getWebViewScrollY());
        AppConfig.getVersionCode();
        ProgressiveManager.getInstance().savePeriodicReadingData(this, readingData);
    }

    /**
     * A novel episode's pages are its HTML pages; it has no images.
     */
    @Override
    protected final int getPageCount() {
        // Requires novelHtmls to have been set by a successful reserve response.
        return novelHtmls.size();
    }

    @Override
    protected final void saveReadingState() {
        super.saveReadingState();
        viewerMenu.setFontSizeMinusBtnVisibility(View.VISIBLE);
        viewerMenu.setFontSizePlusBtnVisibility(View.VISIBLE);
    }

    /**
     * Loads the HTML of one page into the inner web view with no base URL. The index is clamped
     * into range: -1 loads page 0, and 7 with 3 pages loads page 2.
     */
    private void loadPage(int pageIndex) {
        if (webView == null || novelHtmls == null) {
            return;
        }
        int newPageIndex = pageIndex;
        if (pageIndex < 0) {
            newPageIndex = 0;
        }
        else if (pageIndex > novelHtmls.size() - 1) {
            newPageIndex = novelHtmls.size() - 1;
        }
        String html = novelHtmls.get(newPageIndex).getHtml();
        webView.mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private static final int SCROLL_DURATION = 350;

    final void smoothScrollTo(int scrollY) {
        animateScroll(scrollY, SCROLL_DURATION);
    }

    /**
     * Animates a relative scroll: the animator runs from 0 to |scrollY| with deceleration, and
     * each frame the outer view scrolls by the new part, with the sign of scrollY.
     */
    private void animateScroll(final int scrollY, final int duration) {
        if (isAnimating) {
            return;
        }

        final NovelViewActivity activity = NovelViewActivity.this;
        scrollView.setIsOperatingByView(true);
        ValueAnimator animator = ValueAnimator.ofInt(Math.abs(scrollY));
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Distance already applied; each animator has its own counter.
            int scrolled = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentDuration = (Integer) animation.getAnimatedValue();
                int dy;
                // Once the animated value reaches the target, the step makes up any remainder so
                // the total equals |scrollY|. Example: scrollY -300 gives steps adding up to 300,
                // each applied upward.
                if (currentDuration >= Math.abs(scrollY)) {
                    dy = Math.abs(scrollY) - scrolled;
                }
                else {
                    dy = currentDuration - scrolled;
                }

                scrolled += dy;
                scrollView.scrollBy(0, dy * (scrollY > 0 ? 1 : -1));
            }

        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Scrolling is disabled for the duration so touches can't fight the animation.
                isAnimating = true;
                scrollView.setEnableScrolling(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // At the end, scrolling is re-enabled only at the bottom of the last page, and the
                // menu is shown there.
                scrollView.setEnableScrolling(isAtLastPageBottom(activity));
                if (isAtLastPageBottom(activity)) {
                    showViewerMenu(true, false);
                }

                scrollView.setIsOperatingByView(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel, the flags are restored the same way as at the end, but the menu is
                // not shown.
                isAnimating = false;
                scrollView.setEnableScrolling(isAtLastPageBottom(activity));
                scrollView.setIsOperatingByView(false);
            }
        });

        animator.start();
    }

    @Override
    protected final EndGuideView getEndGuideView() {
        return this.endGuideView;
    }

    protected final void hideMenu() {
        hideViewerMenu(false);
    }

    /**
     * Hides the menu and disables its buttons. When hideEndGuide is true it returns at once and
     * nothing changes, so callers pass false to actually hide.
     */
    private void hideViewerMenu(boolean hideEndGuide) {
        DebugLog.trace();
        if (viewerMenu != null) {
            if (hideEndGuide) {
                return;
            }

            // The pending auto-hide is cancelled only when hide returns true.
            if (viewerMenu.hide(hideEndGuide, this)) {
                if (hideMenuRunnable != null) {
                    viewerMenu.removeCallbacks(hideMenuRunnable);
                    hideMenuRunnable = null;
                }
            }
            viewerMenu.resetState();
            // メニューがある時のみタップ出来るようにする
            viewerMenu.setButtonClickable(false);
        }
    }

    /**
     * Reuses one auto-hide runnable and posts it to run in 2000 ms; hideViewerMenu drops it once a
     * hide succeeds.
     */
    protected final void showMenuAutoHide() {
        if (hideMenuRunnable == null) {
            hideMenuRunnable = new Runnable() {
                @Override
                public void run() {
                    hideViewerMenu(false);
                }
            };
        }
        viewerMenu.postDelayed(hideMenuRunnable, 2000);
    }

    /**
     * A true show resets pageOffset, and the buttons become clickable in either case.
     */
    protected final void showViewerMenu(boolean show, boolean isForceAnimate) {
        DebugLog.trace();
        if (viewerMenu != null) {
            if (show) {
                pageOffset = 0;
            }
            viewerMenu.show(show, this);
            // メニューがある時のみタップ出来るようにする
            viewerMenu.setButtonClickable(true);
        }
    }

    /**
     * Steps the font size one label up and stops at the last label; the page script applies it,
     * and the buttons are refreshed for the new index.
     */
    @Override
    protected final void showNextPage() {
        if (fontSizeIndex == fontSizeLabels.length - 1) {
            return;
        }
        fontSizeIndex++;
        webView.runJavascript("javascript:window.viewer.setFontSize('"
        + fontSizeLabels[fontSizeIndex] + "')");
        updateFontSizeButtons();
    }

    /**
     * Steps the font size one label down and stops at index 0, with the same script call and
     * button refresh.
     */
    @Override
    protected final void showPrevPage() {
        if (fontSizeIndex == 0) {
            return;
        }
        fontSizeIndex--;
        webView.runJavascript("javascript:window.viewer.setFontSize('"
        + fontSizeLabels[fontSizeIndex] + "')");
        updateFontSizeButtons();
    }

    /**
     * Stops page audio when a headset-plug broadcast reports state 0; any other state, or a
     * missing state (which reads as -1), does nothing.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                case 0:
                    reloadIfUnlockPending();
                default:
                }
            }
        }
    }

    /**
     * Tells the page script to stop all audio; it does nothing before the web view exists.
     */
    private void reloadIfUnlockPending() {
        if (webView == null) {
            return;
        }

        webView.runJavascript("javascript:window.viewer.audio.stopAll()");
    }

    /**
     * Example: index 4 disables plus and enables minus, index 0 does the reverse, and 1 to 3
     * enable both.
     */
    private void updateFontSizeButtons() {
        if (fontSizeIndex == fontSizeLabels.length - 1) {
            viewerMenu.setFontSizePlusBtnEnabled(false);

        }
        else {
            viewerMenu.setFontSizePlusBtnEnabled(true);
        }

        if (fontSizeIndex == 0) {
            viewerMenu.setFontSizeMinusBtnEnabled(false);

        }
        else {
            viewerMenu.setFontSizeMinusBtnEnabled(true);
        }
    }

    /**
     * True only for a loaded book that has no next book and is marked as concluded.
     */
    protected final boolean isLastVolume() {
        if (this.book == null) {
            return false;
        }

        return this.book.getNextBook() == null && this.book.isConclusion();
    }

    /**
     * Sizes the scroll bar in proportion to the viewport. Content of 1500 at scale 2 is 3000
     * pixels, so a 2000-pixel viewport gives a bar of 2000*2000/3000 = 1333. On the last page one
     * more viewport is added for the end guide, giving 5000 and a bar of 800. With no content the
     * height is fixed at 600.
     */
    private void updateScrollBarHeight() {
        int viewportHeight = this.getResources().getDisplayMetrics().heightPixels;
        webContentHeight = (int) (webView.getContentHeight() * webView.getScale());

        int scrollableHeight = webContentHeight
                + (pageIndex == novelHtmls.size() - 1 ? viewportHeight : 0);

        if (scrollableHeight > 0) {
            int barHeight = viewportHeight * viewportHeight / scrollableHeight;
            scrollBar.setScrollBarHeight(barHeight);
        }
        else {
            scrollBar.setScrollBarHeight(600);
        }
    }

    /**
     * スクロール位置をリストアする。
     * WebViewのスクロール位置は非同期に反映されるため、
     * 反映されるまで最大20回まで繰り返す。
     */
    private static void restoreScrollPosition(final NovelViewActivity activity) {
        // Each attempt scrolls and checks 10 ms later; on a mismatch it schedules another attempt
        // and counts it, up to 20 in all. After a match or after the last attempt, restoreScrollY
        // goes back to 0.
        if (activity.retryCount < 20) {
            activity.webView.scrollWebViewTo(activity.restoreScrollY);
            activity.webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.webView.getWebViewScrollY() != activity.restoreScrollY) {
                        restoreScrollPosition(activity);
                        activity.retryCount++;
                    }
                    else {
                        activity.restoreScrollY = 0;
                    }
                }
            }, 10);
        }
        else {
            activity.restoreScrollY = 0;
        }
    }

    /**
     * Snaps the outer view so the end guide is either fully shown or fully hidden. A fling with
     * magnitude above 2000 and below 24000 decides the direction; otherwise the guide's position
     * decides. isAnimated chooses a 350 ms or a 100 ms scroll.
     */
    private static void snapToEndGuide(NovelViewActivity activity, boolean isAnimated) {
        int endGuideLocation[] = new int[2];
        activity.endGuideContainer.getLocationOnScreen(endGuideLocation);
        // When the guide's top is outside (0, its height], no snap happens and the scroller's
        // fling mode is turned on.
        if (!(endGuideLocation[1] > 0 && endGuideLocation[1] <= activity.endGuideContainer.getHeight())) {
            activity.scrollView.setIsFling(true);
            return;
        }

        activity.scrollView.setIsFling(false);
        // Example: scroller 2000 tall and guide top at 800 means 1000 >= 800, so the view scrolls
        // 800 to bring the guide fully into view. A top at 1200 scrolls -800 instead, moving the
        // guide out of view.
        boolean inEndGuide = activity.scrollView.getHeight() / 2 >= endGuideLocation[1];

        // A positive fling reveals the guide and a negative one hides it, whatever the guide's
        // position.
        if (Math.abs(activity.flingVelocity) > 2000
                        && Math.abs(activity.flingVelocity) < 8000 * 3) {
            if (activity.flingVelocity > 0) {
                if (isAnimated) {
                    activity.smoothScrollTo(endGuideLocation[1]);
                }
                else {
                    activity.animateScroll(endGuideLocation[1], 100);
                }
            } else {
                if (isAnimated) {
                    activity.smoothScrollTo(endGuideLocation[1] - activity.scrollView.getHeight());
                } else {
                    activity.animateScroll(
                            endGuideLocation[1] - activity.scrollView.getHeight(), 100);
                }
            }
        } else {
            if (inEndGuide) {
                if (isAnimated) {
                    activity.smoothScrollTo(endGuideLocation[1]);
                } else {
                    activity.animateScroll(endGuideLocation[1], 100);
                }
            } else {
                if (isAnimated) {
                    activity.smoothScrollTo(endGuideLocation[1] - activity.scrollView.getHeight());
                } else {
                    activity.animateScroll(
                            endGuideLocation[1] - activity.scrollView.getHeight(), 100);
                }
            }
        }
    }

    /**
     * WebView のスクロールが下端を超えないようにクランプする。
     */
    private static void clampWebViewScroll(NovelViewActivity activity) {
        // Keeps the inner offset at or below scroll range minus web view height, pulling it back
        // when it goes past the end of the content.
        if (activity.webView.getWebViewScrollY() > activity.webView.getScrollRange()
                        - activity.webView.getHeight()) {
            activity.webView.scrollWebViewTo(activity.webView.getScrollRange()
                        - activity.webView.getHeight());
        }
    }

    protected final int getLayoutType() {
        return 0;
    }

    /**
     * 最終ページで ScrollView が最下部に達しているか判定する。
     */
    private static boolean isAtLastPageBottom(NovelViewActivity activity) {
        // Requires an exact match: for example, scrollY 1000 plus height 2000 against a child 3000
        // tall, and the last page shown.
        return activity.scrollView.getScrollY() + activity.scrollView.getHeight()
                == activity.scrollView.getChildAt(0).getHeight()
                && activity.pageIndex == activity.novelHtmls.size() - 1;
    }

    /** The product of the episode shown, or null before a detail response. */
    private String getProductId() {
        return book == null ? null : book.productId;
    }

    /**
     * Sets up the end guide only when both the book and the guide view exist; setupWebView calls
     * this after creating the view.
     */
    @Override
    protected final void onViewerChanged() {
        if (book != null && endGuideView != null) {
            setupEndGuide();
        }
    }
}
