/*
 * Shows an EPUB novel in a paged view with a slide-in end view, an overlay menu, bookmarks and a
 * font settings popup. onCreate injects the views, wires the page view's tap, fling, page-change,
 * draw and analysis callbacks, and adds an activity-wide fling detector that closes the end view;
 * then the helper loads the book. loadContent builds novelBook, and openBook applies the saved
 * size, face and layout cache before handing the book to the page view. Boolean fields shared by
 * these callbacks gate work by state: the first draw, pagination in progress, pending font
 * changes, end-view slides and configuration changes.
 */
package jp.quatenex.linemanga.android.viewer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talbeza.android.nfbookreader.BookPageView;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.PhysicalDirection;
import com.talbeza.android.nfbookreader.ScaleProperties;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.OCFZipContainer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.dialog.DialogDismissListener;
import jp.quatenex.linemanga.android.dialog.OverlayTutorialDialogFragment;
import jp.quatenex.linemanga.android.dialog.TutorialUtil;
import jp.quatenex.linemanga.android.epub.ContentMemoryStream;
import jp.quatenex.linemanga.android.epub.EpubDRMManager;
import jp.quatenex.linemanga.android.epub.EpubManager;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;
import jp.quatenex.linemanga.android.realm.AccessReadingManager;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu;
import jp.quatenex.linemanga.android.ui.SlideSeekBar;
import jp.quatenex.linemanga.android.utils.FileDownloader;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.WindowUtils;
import jp.quatenex.linemanga.android.viewer.access.EncryptOCFZipContainer;
import jp.quatenex.linemanga.android.viewer.access.NovelBookEpub;
import jp.quatenex.linemanga.android.viewer.access.NovelPageView;
import jp.quatenex.linemanga.android.viewer.navigation.BookNavigationFragment;
import jp.quatenex.linemanga.android.viewer.util.LineMangaBookViewerHelper;

/**
 * 小説ビューワ画面.
 */
public abstract class BaseLineMangaNovelViewerActivity extends BaseViewerActivity implements DialogDismissListener, BookNavigationFragment.NavigationSelectListener {
    /** 本のデータ. */
    NovelBookEpub novelBook;
    /** メニュー. */
    LineMangaViewerMenu menu;
    /** 目次情報. */
    EPUBPublication.NavigationList navigationList;
    /** 目次データ一覧. */
    ArrayList<EpubTocInfo> tocEntries;
    /** 再開済みフラグ. */
    boolean resumed;

    /** 構成変更中フラグ. */
    boolean configurationChanging = false;
    /** エンド画面アニメーション中フラグ. */
    boolean endViewAnimating = false;
    /** フォント変更フラグ. */
    boolean fontChangeAllowed = true;

    /** 本読み込み完了フラグ. */
    private boolean analysisComplete;
    /** 本読み込み保留フラグ. */
    private boolean pendingInitialLoad;
    /** 読書状態管理. */
    private AccessReadingManager readingManager;
    /** ビューアヘルパ. */
    private LineMangaBookViewerHelper viewerHelper;
    /** ジェスチャ処理. */
    private GestureDetectorCompat gestureDetector;
    /** フォント設定ポップアップ. */
    PopupWindow fontSettingsPopup;

    /**
     * Shown briefly with a fading animation when onBookmarkClicked adds a bookmark. Only its
     * visibility and child image change, so it stays a plain View.
     */
    @InjectView(R.id.like_layout)
    View mBookMarkLayout;
    /**
     * Renders novelBook and reports taps, page changes, draws and pagination analysis to the
     * listeners set in onCreate. Most methods here read it without a null check, so they rely on
     * injection having run.
     */
    @InjectView(R.id.book_page_view)
    NovelPageView mBookPageView;
    /**
     * Emptied and then filled with the menu in onCreate. Its on-screen rectangle also sizes and
     * places the font settings popup.
     */
    @InjectView(R.id.menu_container)
    ViewGroup mMenuContainerView;
    /**
     * Holds the end view built by setupEndView. Its visibility is what canShowOfficialAccount
     * reports, and its X position parks it beside the page view while it is hidden.
     */
    @InjectView(R.id.end_view_container)
    ViewGroup mEndViewContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is created and readIntent runs before super.onCreate, so the intent is read
        // before the base activity's own creation step. loadBook at the end of this method runs
        // only after every listener is in place.
        viewerHelper = new LineMangaBookViewerHelper(this);
        viewerHelper.readIntent();
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView; calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Phones stay in portrait. Only tablets can rotate, which is when onConfigurationChanged
        // rebuilds the end view and repositions it.
        if (!Utils.isTablet(this)) {
            lockOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        setContentView(jp.linebd.lbdmanga.R.layout.layout_access_viewer);

        // Injection looks views up in the layout set just above, so it has to follow
        // setContentView. A missing id makes it fail.
        ButterKnife.inject(this);

        loadingView = this.findViewById(R.id.progress);

        // メニュー
        menu = new LineMangaViewerMenu(this);
        // Clears any children from the layout, so the container holds only the menu built here.
        mMenuContainerView.removeAllViews();
        mMenuContainerView.addView(menu);

        // The status bar height is added as top padding only when there is no cutout state. With a
        // cutout state, onConfigurationChanged sets the padding according to orientation.
        if (LineManga.isStatusBarVisible() && !LineManga.hasDisplayCutoutState()) {
            menu.setPadding(0, WindowUtils.getStatusBarHeight((Context) this), 0, 0);
        }
        // 本情報設定
        menu.setTitle(book.getProductName(), book.getName());
        menu.setFooterMenuMode(LineMangaViewerMenu.FooterMenuMode.InfocityNonPeriodic);
        // Menu events go to NovelMenuListener: close, share, bookmark, contents, font settings and
        // the seek bar.
        menu.setOnWebtoonMenuListener(new NovelMenuListener());
        // フォント設定ボタンを表示する
        menu.setFontSettingsButtonVisibility(true);
        // リストボタンを隠す
        menu.setListButtonVisible(false);

        // ブックページ
        mBookPageView.setDefaultColor(Color.WHITE);
        mBookPageView.setAnimationType(PageView.AnimationType.SLIDE);
        mBookPageView.setGutterIsDrawn(false);
        // One transparent drawable serves both scroll indicators, so neither indicator is visible.
        ColorDrawable scrollIndicatorColor = new ColorDrawable(Color.TRANSPARENT);
        mBookPageView.setHorizontalScrollIndicator(scrollIndicatorColor);
        mBookPageView.setVerticalScrollIndicator(scrollIndicatorColor);
        // Final alias used by the anonymous gesture listener below.
        final NovelPageView textView = mBookPageView;
        // Extending the page view's own listener keeps its default handling for every gesture
        // these overrides pass to super.
        mBookPageView.setGestureDetector(new GestureDetector(this, new BookPageView.GestureListener(mBookPageView) {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // While the end view slides, taps are consumed and do nothing.
                if (endViewAnimating) {
                    return true;
                }
                // A tapped relative link is opened inside the page view. Absolute links and empty
                // results fall through to the tap zones.
                String url = textView.getLinkAt(e.getX(), e.getY());
                if (!TextUtils.isEmpty(url) && !Uri.parse(url).isAbsolute()) {
                    textView.loadAdvertisement(url);
                    return true;
                }
                // Tap zones split the width 35/30/35. With a width of 1080, x below 378 is the
                // left zone, x above 702 is the right zone, and the middle toggles the menu. At a
                // scale above 1.0 both side zones are off, so such taps reach the menu branches.
                int w = textView.getWidth();
                boolean zoomed = (textView.getScale() > 1.0F);
                boolean inLeftSide = (e.getX() < w * 7 / 20.0F) && !zoomed;
                boolean inRightSide = (e.getX() > w * 13 / 20.0F) && !zoomed;
                // On the last page (isPageTransitioning: no page follows), a tap on the left side in right-to-left books, or the
                // right side otherwise, opens the end view instead of turning the page.
                if (textView.isPageTransitioning() && ((inLeftSide && isRightToLeft()) || (inRightSide && !isRightToLeft()))) {
                    showEndView();
                } else if (inLeftSide) {
                    // Side taps turn pages by physical direction; the page view maps that
                    // direction to reading order.
                    textView.movePage(PhysicalDirection.LEFT);
                } else if (inRightSide) {
                    textView.movePage(PhysicalDirection.RIGHT);
                } else if (menu.shown) {
                    if (fontSettingsPopup == null || !fontSettingsPopup.isShowing()) {
                        if (menu != null) {
                            menu.hide(false, BaseLineMangaNovelViewerActivity.this);
                        }
                    }
                } else {
                    // The seek bar is refreshed before the menu appears, but only when the seek
                    // bar is enabled.
                    if (menu.seekBar.isEnabled()) {
                        menu.refreshSeekBar();
                    }
                    if (menu != null) {
                        menu.setVisibility(View.VISIBLE);
                        menu.show(false, BaseLineMangaNovelViewerActivity.this);
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only applies on the last page (textView.isPageTransitioning()) when not zoomed. The threshold
                // is 200 dp/s, e.g. 600 px/s at density 3.0, and the fling must be mostly
                // horizontal with positive velocityX.
                if (textView.isPageTransitioning() && textView.getScale() <= 1.0f) {
                    int threshold = (int) (200 * getResources().getDisplayMetrics().density);
                    if (Math.abs(velocityX) > Math.abs(velocityY)
                            && velocityX > threshold) {
                        showEndView();
                        return true;
                    }
                }
                // Any other fling goes to the page view listener's default handling.
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        }, null, true));
        // Runs after each page change. It updates the seek bar and page label, then the bookmark
        // button, then the menu or the popup.
        mBookPageView.setOnPageChangedListener(new PageView.OnPageChangedListener() {
            @Override
            public final void onPageChanged() {
                // Seek bar updates are skipped until the first draw after openBook clears
                // pendingInitialLoad. The maximum is the page count minus one and the label is
                // 1-based: with 120 pages at fixed page 4, the bar is at 4 of 119 and the label
                // shows 5 of 120.
                if ((mBookPageView.applyAdvertisementToComic() && !pendingInitialLoad)) {
                    menu.setSeekBarMax(mBookPageView.getPageNoManager().getPageCount() - 1);
                    menu.setSeekBarDirection(isRightToLeft());
                    menu.setSeekBarProgress(mBookPageView.getCurrentFixedPageNo());
                    menu.setPageNumber(mBookPageView.getCurrentFixedPageNo() + 1, mBookPageView.getPageNoManager().getPageCount());
                }
                // Rechecks whether a saved bookmark lies on the newly shown pages.
                isProceedTaskRunning();
                // With no visible end view, the menu is hidden unless the font popup is open. With
                // the end view visible, an existing popup is dismissed 50 ms later through its
                // content view's queue.
                if (!canShowOfficialAccount()) {
                    if (fontSettingsPopup == null || !fontSettingsPopup.isShowing()) {
                        if (menu != null) {
                            menu.hide(false, BaseLineMangaNovelViewerActivity.this);
                        }
                    }
                } else {
                    if (fontSettingsPopup != null) {
                        fontSettingsPopup.getContentView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showOfficialAccountDialog();
                            }
                        }, 50);
                    }
                }
            }
        });
        mBookPageView.setScrollDirection(PageView.ScrollDirection.HORIZONTAL);
        mBookPageView.setDrawListener(new PageView.DrawListener() {
            @Override
            public final void onDrawStart() {
                // Re-enables font changes, which the font controls turn off before reloading, so
                // only one size or face change starts per redraw.
                fontChangeAllowed = true;
                if (mBookPageView != null) {
                    // Posted, so the menu and tutorial work runs on the page view's queue after
                    // this callback returns.
                    mBookPageView.post(new Runnable() {
                        public void run() {
                            // openBook sets pendingInitialLoad, and the first draw after that
                            // clears it. The seek bar update can then pass its check, and it runs
                            // once here.
                            if (pendingInitialLoad) {
                                pendingInitialLoad = false;
                                if ((mBookPageView.applyAdvertisementToComic() && !pendingInitialLoad)) {
                                    menu.setSeekBarMax(mBookPageView.getPageNoManager().getPageCount() - 1);
                                    menu.setSeekBarDirection(isRightToLeft());
                                    menu.setSeekBarProgress(mBookPageView.getCurrentFixedPageNo());
                                    menu.setPageNumber(mBookPageView.getCurrentFixedPageNo() + 1, mBookPageView.getPageNoManager().getPageCount());
                                }
                                // If the tutorial was shown before, the menu appears while
                                // tutorialShowing is set, and otherwise the reading-direction hint
                                // appears. The first time, the menu shows along with the tutorial
                                // dialog and the preference is stored; onDismiss later shows the
                                // hint.
                                if (PrefUtils.getInstance(BaseLineMangaNovelViewerActivity.this).isPaidBookTutorialShown()) {
                                    if (tutorialShowing) {
                                        if (menu != null) {
                                            menu.setVisibility(View.VISIBLE);
                                            menu.show(false, BaseLineMangaNovelViewerActivity.this);
                                        }
                                    } else {
                                        showReadModeHint();
                                    }
                                } else {
                                    tutorialShowing = true;
                                    if (menu != null) {
                                        menu.setVisibility(View.VISIBLE);
                                        menu.show(false, BaseLineMangaNovelViewerActivity.this);
                                    }
                                    AppConfig.isFeatureEnabled();
                                    TutorialUtil.show(BaseLineMangaNovelViewerActivity.this, OverlayTutorialDialogFragment.OverlayTutorialType.PAID_VIEWER, false);
                                    PrefUtils.getInstance(BaseLineMangaNovelViewerActivity.this).setPaidBookTutorialShown();
                                }
                                AppConfig.isFeatureEnabled();
                            }
                            // Loading is hidden and the font button enabled on every draw start,
                            // not only the first.
                            hideLoading();
                            // フォント設定ボタンを有効にする
                            menu.setFontSettingsButtonEnabled(true);
                        }
                    });
                    // After a configuration change, the next draw resets positions. The page goes
                    // to x 0, and the end view goes to 0 if visible or one page width to the left
                    // otherwise, e.g. -1080 for a width of 1080.
                    if (configurationChanging && mBookPageView != null && mEndViewContainerView != null) {
                        mBookPageView.post(new Runnable() {
                            public void run() {
                                configurationChanging = false;
                                mBookPageView.setX(0);
                                if (canShowOfficialAccount()) {
                                    mEndViewContainerView.setX(0);
                                } else {
                                    mEndViewContainerView.setX(-mBookPageView.getWidth());
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public final void onDrawEnd() {
                // Same repositioning as in onDrawStart(), so it also runs when only this callback fires
                // after a configuration change.
                if (configurationChanging && mBookPageView != null && mEndViewContainerView != null) {
                    mBookPageView.post(new Runnable() {
                        public void run() {
                            configurationChanging = false;
                            mBookPageView.setX(0);
                            if (canShowOfficialAccount()) {
                                mEndViewContainerView.setX(0);
                            } else {
                                mEndViewContainerView.setX(-mBookPageView.getWidth());
                            }
                        }
                    });
                }
            }
        });
        mBookPageView.setAnalysisListener(new PageView.AnalysisListener() {
            @Override
            public final void onAnalysisStart() {
                // Cleared while layout analysis runs; the pinch callbacks in setReflowMode ignore
                // gestures until onAnalysisEnd() sets it again.
                analysisComplete = false;
                // The loading indicator is shown from the view's queue rather than inside the
                // callback.
                if (mBookPageView != null) {
                    mBookPageView.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                }
            }

            @Override
            public final void onAnalysisEnd() {
                // Pagination is finished, so pinch handling works again. For non-sample books the
                // exportCache layout cache is stored for this book id, and applyReaderSettings
                // imports it next time.
                analysisComplete = true;
                if (readingManager != null && novelBook != null && (!sampleMode)) {
                    readingManager.saveSettingPair(BaseLineMangaNovelViewerActivity.this, getBookId(), novelBook.exportCache());
                }
                if (mBookPageView != null) {
                    mBookPageView.post(new Runnable() {
                        public void run() {
                            // The seek bar stays hidden while the font popup is open; the popup's
                            // dismiss listener shows it later.
                            if (fontSettingsPopup != null && fontSettingsPopup.isShowing()) {
                                menu.setSeekBarVisibility(View.INVISIBLE);
                            } else {
                                menu.setSeekBarVisibility(View.VISIBLE);
                            }
                            // Only non-sample books use saved bookmarks. Each bookmark's index is
                            // recomputed for the new layout as its page number minus the first
                            // page number (page 15 with a first page number of 2 gives 13), and
                            // then the list is saved.
                            if (!sampleMode) {
                                menu.setBookmarkButtonEnabled(true);
                                ArrayList<EpubTocInfo> tocList = readingManager.getTocList(BaseLineMangaNovelViewerActivity.this, getBookId());
                                if (CollectionUtils.isNotEmpty(tocList)) {
                                    for (EpubTocInfo info : tocList) {
                                        info.pageIndex = mBookPageView.getPageNoOf((Serializable) info.pageUrl) - mBookPageView.getPageNoManager().getFirstPageNo();
                                    }
                                    readingManager.saveTocList(BaseLineMangaNovelViewerActivity.this, getBookId(), tocList);
                                }

                                isProceedTaskRunning();
                            }
                            // tocEntries is rebuilt at each analysis end, so the contents list
                            // handed to the navigation fragment carries page indexes for the
                            // current layout.
                            if (tocEntries == null) {
                                tocEntries = new ArrayList<EpubTocInfo>();
                            }
                            if (!tocEntries.isEmpty()) {
                                tocEntries.clear();
                            }
                            if (navigationList != null && navigationList.getItems() != null) {
                                for (EPUBPublication.NavigationItem item : navigationList.getItems()) {
                                    // Items where item.isExpanded() is true are left out. An empty href
                                    // gets page index -1.
                                    if (!item.isExpanded()) {
                                        String href = item.getHref();
                                        int pageIndex = TextUtils.isEmpty(href) ? -1 : mBookPageView.getPageNoOf((Serializable) href) - mBookPageView.getPageNoManager().getFirstPageNo();
                                        tocEntries.add(new EpubTocInfo(pageIndex, item.getLabel(), href, 0));
                                    }
                                }
                            }
                            // Re-enables the bookmark list button that resetControls disabled
                            // before the relayout.
                            menu.setBookmarkListButtonEnabled(true);
                            if ((mBookPageView.applyAdvertisementToComic() && !pendingInitialLoad)) {
                                menu.setSeekBarMax(mBookPageView.getPageNoManager().getPageCount() - 1);
                                menu.setSeekBarDirection(isRightToLeft());
                                menu.setSeekBarProgress(mBookPageView.getCurrentFixedPageNo());
                                menu.setPageNumber(mBookPageView.getCurrentFixedPageNo() + 1, mBookPageView.getPageNoManager().getPageCount());
                            }
                        }
                    });
                }
            }
        });

        // エンド画面
        setupEndView();

        // エンド画面ジェスチャ
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {

            // Acts only while the end view is visible and not already sliding. A mostly horizontal
            // fling to the left faster than 200 dp per second slides the end view away and brings
            // the page back.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!canShowOfficialAccount()) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
                if (canShowOfficialAccount() && !endViewAnimating) {
                    int threshold = (int) (200 * getResources().getDisplayMetrics().density);
                    if (Math.abs(velocityX) > Math.abs(velocityY)) {
                        if (velocityX < -threshold) {
                            if (canShowOfficialAccount()) {
                                if (!endViewAnimating) {
                                    endViewAnimating = true;
                                    if (menu != null) {
                                        menu.hide(true, BaseLineMangaNovelViewerActivity.this);
                                    }
                                    // The offset is the reverse of showEndView's: +width for
                                    // left-to-right books and -width for right-to-left books. The
                                    // page starts at -offset and slides to 0, while the end view
                                    // slides from 0 to offset.
                                    final float offset = isRightToLeft() ? -mBookPageView.getWidth() : mBookPageView.getWidth();
                                    ValueAnimator animator = ValueAnimator.ofFloat(0, offset);
                                    animator.setDuration(300);
                                    animator.setInterpolator(new DecelerateInterpolator());
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        float previousValue = 0;

                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            // Translations advance by the change in the integer
                                            // part of the animated value, so the views move in
                                            // whole pixels. The steps add up to the offset: values
                                            // 0, 10.7 and 25.2 give steps of 10 and 15.
                                            Float value = (Float) animation.getAnimatedValue();
                                            int delta = value.intValue() - (int) previousValue;
                                            mBookPageView.setTranslationX(mBookPageView.getTranslationX() + delta);
                                            mEndViewContainerView.setTranslationX(mEndViewContainerView.getTranslationX() + delta);
                                            previousValue = value;
                                        }
                                    });
                                    animator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            // Start positions are set explicitly, so the slide
                                            // begins from a known layout whatever translation was
                                            // left behind.
                                            mEndViewContainerView.setX(0);
                                            mBookPageView.setX(-offset);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // On end or cancel, the end view is hidden and parked
                                            // one offset away. The flag is cleared so taps and
                                            // flings act again.
                                            mEndViewContainerView.setVisibility(View.INVISIBLE);
                                            endViewAnimating = false;
                                            mBookPageView.setX(0);
                                            mEndViewContainerView.setX(offset);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            mEndViewContainerView.setVisibility(View.INVISIBLE);
                                            endViewAnimating = false;
                                            mBookPageView.setX(0);
                                            mEndViewContainerView.setX(offset);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    animator.start();
                                }
                            }
                        }
                    }
                }
                // Events still reach the default listener; this detector does not consume touches.
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        // Loading starts last, once every callback that reacts to the book is installed.
        viewerHelper.loadBook();
    }

    /**
     * ダイアログ閉じ通知.
     *
     * @param fragment ダイアログのインスタンス
     */
    @Override
    public final void onDismiss(DialogFragment fragment) {
        // Only the overlay tutorial's dismissal matters here. It clears tutorialShowing so the
        // hint can run, then hides the menu after 2000 ms unless the end view or the font popup is
        // showing.
        if ("OVERLAY_TUTORIAL_DIALOG".equals(fragment.getTag())) {
            tutorialShowing = false;
            showReadModeHint();
            mBookPageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!canShowOfficialAccount()) {
                        if (fontSettingsPopup == null || !fontSettingsPopup.isShowing()) {
                            if (menu != null) {
                                menu.hide(false, BaseLineMangaNovelViewerActivity.this);
                            }
                        }
                    }
                }
            }, 2000L);
        }
    }

    /**
     * 目次選択通知.
     *
     * @param fragmentId      本ID
     * @param viewerDataFrame 移動先
     */
    @Override
    public final void onNavigationSelect(String fragmentId, String viewerDataFrame) {
        // The navigation fragment is popped first. The jump happens only when the chosen id equals
        // the open book's id and a target is given.
        getSupportFragmentManager().popBackStack();
        if (!TextUtils.isEmpty(fragmentId) && fragmentId.equals(book.id)) {
            if (!TextUtils.isEmpty(viewerDataFrame)) {
                mBookPageView.loadAdvertisement(viewerDataFrame);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Opens a book that finished loading while the activity was paused. In that case stream
        // loading skipped openBook because resumed was false, and the page view still has no
        // contents.
        if (novelBook != null && mBookPageView != null && !mBookPageView.hasContents) {
            openBook();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The novelBook.getTextSize() value is saved even in sample mode. The reading position and setting pair
        // are saved only for non-sample books, and only when non-empty.
        if (readingManager != null && novelBook != null) {
            // The text size is stored without a book id, and applyReaderSettings reads it back the
            // same way.
            readingManager.setFloatSetting(this, novelBook.getTextSize());
            if (!sampleMode) {
                if (!TextUtils.isEmpty(mBookPageView.getBookmarkURI())) {
                    // The bookmark URI saved here is the resume position that openBook passes to
                    // the page view's openBook.
                    readingManager.setReadingData(this, getBookId(), mBookPageView.getBookmarkURI());
                }
                if (!TextUtils.isEmpty(novelBook.exportCache())) {
                    readingManager.saveSettingPair(this, getBookId(), novelBook.exportCache());
                }
            }
        }
    }

    /**
     * The table of contents and bookmark list closed: bookmarks may have been removed there, so
     * the bookmark button follows the page shown again.
     */
    public final void onNavigationClosed() {
        isProceedTaskRunning();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the contents fragment when one is on the back stack.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 表示中のページにしおりがあるかをしおりボタンに反映.
     */
    public final void isProceedTaskRunning() {
        // Returns early before onCreate has built the menu.
        if (menu == null) {
            return;
        }
        boolean isCurrentPage = false;
        // A saved bookmark counts when its page URL resolves to a page number among the pages
        // currently shown. Entries with an empty URL are skipped.
        ArrayList<EpubTocInfo> tocList = readingManager.getTocList(BaseLineMangaNovelViewerActivity.this, getBookId());
        if (CollectionUtils.isNotEmpty(tocList)) {
            for (EpubTocInfo info : tocList) {
                if (TextUtils.isEmpty(info.pageUrl)) {
                    continue;
                }
                int pageNo = mBookPageView.getPageNoOf((Serializable) info.pageUrl);
                for (int currentPage : mBookPageView.getCurrentPageNos()) {
                    if (currentPage == pageNo) {
                        isCurrentPage = true;
                        break;
                    }
                }
                // The inner break only leaves the page loop; this check ends the bookmark loop at
                // the first match.
                if (isCurrentPage) {
                    break;
                }
            }
        }
        menu.setBookmarkButtonChecked(isCurrentPage);
    }

    /**
     * エンド画面表示中判定.
     * @return エンド画面が表示されている場合true
     */
    @Override
    protected final boolean canShowOfficialAccount() {
        // The end view counts as shown exactly when its container is VISIBLE. The closing fling
        // makes it INVISIBLE.
        return mEndViewContainerView != null && mEndViewContainerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroy() {
        // Contents are detached from the page view before novelBook is closed, and close failures are
        // only logged in debug builds.
        mBookPageView.setContents(null);
        if (novelBook != null) {
            try {
                novelBook.close();
            } catch (IOException e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
            // Cleared after closing, so later checks such as onResume's see no book.
            novelBook = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The padding is adjusted only when a cutout state exists: status bar height in landscape,
        // none in portrait.
        if (menu != null && LineManga.isStatusBarVisible()) {
            if (LineManga.hasDisplayCutoutState()) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    menu.setPadding(0, WindowUtils.getStatusBarHeight((Context) this), 0, 0);
                } else {
                    menu.setPadding(0, 0, 0, 0);
                }
            }
        }

        // The next draw callback reads this flag and resets the positions of the page and the end
        // view.
        configurationChanging = true;
        // The end view is recreated for the new configuration.
        setupEndView();
        // An open font popup is closed and rebuilt 300 ms later to match the new size of the menu
        // container. The rebuilt popup is wired like the one in onFontSettingsClicked.
        if (fontSettingsPopup != null && fontSettingsPopup.isShowing()) {
            fontSettingsPopup.dismiss();
            if (mBookPageView != null) {
                mBookPageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View layout = LayoutInflater.from(BaseLineMangaNovelViewerActivity.this).inflate(jp.linebd.lbdmanga.R.layout.viewer_font_settings, null);
                        // 閉じるボタン
                        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showOfficialAccountDialog();
                            }
                        });
                        // フォント小
                        layout.findViewById(R.id.font_small).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sizes move in steps of 33.5 around the default of 335. Shrinking
                                // needs a size above 167.5, so five steps down from the default
                                // reach the floor of 167.5, which is 50 percent.
                                if (novelBook.getTextSize() > 167.5F) {
                                    float textSize = novelBook.getTextSize() - 33.5F;
                                    // A change is accepted only when no earlier change is waiting
                                    // for its redraw. Controls are then reset and the contents
                                    // reloaded at the new size.
                                    if (fontChangeAllowed) {
                                        fontChangeAllowed = false;
                                        novelBook.setTextSize(textSize);
                                        resetControls();
                                        mBookPageView.applyAdvertisementToNovel();
                                        mBookPageView.reloadContents(true);
                                    }
                                }
                            }
                        });
                        // フォント大
                        layout.findViewById(R.id.font_big).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Growing needs a size below 670, so ten steps up from 335 reach
                                // the ceiling of 670, which is 200 percent.
                                if (novelBook.getTextSize() < 670.0F) {
                                    float textSize = novelBook.getTextSize() + 33.5F;
                                    if (fontChangeAllowed) {
                                        fontChangeAllowed = false;
                                        novelBook.setTextSize(textSize);
                                        resetControls();
                                        mBookPageView.applyAdvertisementToNovel();
                                        mBookPageView.reloadContents(true);
                                    }
                                }
                            }
                        });
                        // フォントデフォルト
                        layout.findViewById(R.id.font_default).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Resets the size to 335 unless it is already exactly 335.
                                if (novelBook.getTextSize() != 335.0F) {
                                    float textSize = 335.0F;
                                    if (fontChangeAllowed) {
                                        fontChangeAllowed = false;
                                        novelBook.setTextSize(textSize);
                                        resetControls();
                                        mBookPageView.applyAdvertisementToNovel();
                                        mBookPageView.reloadContents(true);
                                    }
                                }
                            }
                        });
                        // フォントリスト
                        ListView fontList = (ListView) layout.findViewById(R.id.font_list);
                        // The preselected row follows novelBook.paginationBuilder.fontFace; anything other than GOTHIC's face
                        // shows MINCHO as selected.
                        int selectedIndex = FontType.MINCHO.ordinal();
                        if (novelBook != null && FontType.GOTHIC.fontFace.equals(novelBook.paginationBuilder.fontFace)) {
                            selectedIndex = FontType.GOTHIC.ordinal();
                        }
                        // Rows are ordered MINCHO then GOTHIC, matching the ordinals used for
                        // selectedIndex and the positions in the click handler.
                        final FontListAdapter adapter = new FontListAdapter(BaseLineMangaNovelViewerActivity.this, new int[]{FontType.MINCHO.nameResId, FontType.GOTHIC.nameResId}, selectedIndex);
                        fontList.setAdapter(adapter);
                        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Clicks are ignored while a previous change still waits for a
                                // redraw.
                                if (!fontChangeAllowed) {
                                    return;
                                }
                                FontType type = null;
                                switch (position) {
                                    case 0:
                                        type = FontType.MINCHO;
                                        break;
                                    case 1:
                                        type = FontType.GOTHIC;
                                        break;
                                    default:
                                        break;
                                }
                                // Choosing the font already in use does nothing. This path skips
                                // mBookPageView.applyAdvertisementToNovel() before a(true), unlike the size buttons.
                                if (type != null && !type.fontFace.equals(novelBook.paginationBuilder.fontFace)) {
                                    // The check mark moves only on a real change; the face is then
                                    // applied and the layout reloaded.
                                    adapter.selectedIndex = position;
                                    adapter.notifyDataSetChanged();
                                    fontChangeAllowed = false;
                                    applyFontType(type);
                                    resetControls();
                                    mBookPageView.reloadContents(true);
                                }
                            }
                        });

                        // Closes any earlier popup before the new one is made, so
                        // fontSettingsPopup refers to a single popup.
                        showOfficialAccountDialog();
                        Rect menuContainerRect = new Rect();
                        mMenuContainerView.getGlobalVisibleRect(menuContainerRect);
                        // The popup covers the menu container's visible area minus the status bar.
                        // A rectangle 1920 pixels tall with a 72-pixel status bar gives a height
                        // of 1848.
                        int topInset = 0;
                        if (LineManga.isStatusBarVisible()) {
                            topInset = WindowUtils.getStatusBarHeight((Context) BaseLineMangaNovelViewerActivity.this);
                        }

                        // The last argument makes the popup focusable. It is placed at the
                        // rectangle's top-left in screen coordinates.
                        PopupWindow popup = new PopupWindow(layout, menuContainerRect.width(), menuContainerRect.height() - topInset, true);
                        popup.setBackgroundDrawable(new ColorDrawable());
                        popup.setOutsideTouchable(false);
                        popup.setAnimationStyle(jp.linebd.lbdmanga.R.style.AnimationViewerPopupWindow);
                        popup.showAtLocation(mMenuContainerView, Gravity.NO_GRAVITY, menuContainerRect.left, menuContainerRect.top);
                        // However the popup closes, the dismiss listener turns off the dimmer,
                        // unchecks the font button and shows the seek bar.
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                menu.setDimmerEnabled(false);
                                menu.setFontSettingsButtonChecked(false);
                                menu.setSeekBarVisibility(View.VISIBLE);
                            }
                        });
                        // Stored, so the tap, page-change and analysis callbacks can tell whether
                        // the popup is showing.
                        fontSettingsPopup = popup;
                        menu.setDimmerEnabled(true);
                        menu.setFontSettingsButtonChecked(true);
                        // フォント設定表示時はシークバーを非表示にする
                        menu.setSeekBarVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        }
    }

    /**
     * エンド画面作成.
     */
    private void setupEndView() {
        // The helper builds the end view. When it returns null, the container keeps its current
        // children.
        View endView = createViewerView(mEndViewContainerView);
        if (endView == null) {
            return;
        }
        mEndViewContainerView.removeAllViews();
        mEndViewContainerView.addView(endView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (book != null) {
            // Binding book data into the end view needs book, so it is skipped while book is null.
            viewerHelper.bindEndView();
        }
    }

    /**
     * エンド画面表示.
     */
    protected final void showEndView() {
        // Ignored while the end view is already visible or a slide is running.
        if (canShowOfficialAccount() || endViewAnimating) {
            return;
        }
        endViewAnimating = true;
        // メニュー表示
        if (menu != null) {
            // The menu is shown 10 ms later through its own queue, alongside the slide.
            menu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.show(true, BaseLineMangaNovelViewerActivity.this);
                }
            }, 10);
        }

        // エンド画面アニメーション
        final float offset = isRightToLeft() ? mBookPageView.getWidth() : -mBookPageView.getWidth();
        // The offset is +width for right-to-left books and -width otherwise. The end view starts
        // at -offset and both views move by offset. For a left-to-right book with width 1080, the
        // end view goes from 1080 to 0 and the page from 0 to -1080.
        ValueAnimator animator = ValueAnimator.ofFloat(0, offset);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                int delta = value.intValue() - (int) lastValue;
                mBookPageView.setTranslationX(mBookPageView.getTranslationX() + delta);
                mEndViewContainerView.setTranslationX(mEndViewContainerView.getTranslationX() + delta);
                lastValue = value;
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The container becomes visible as the slide starts, so canShowOfficialAccount
                // reports true from that moment.
                mEndViewContainerView.setVisibility(View.VISIBLE);
                mEndViewContainerView.setX(-offset);
                mBookPageView.setX(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On end or cancel, both views are parked at x 0 and the flag is cleared.
                endViewAnimating = false;
                mBookPageView.setX(0);
                mEndViewContainerView.setX(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                endViewAnimating = false;
                mBookPageView.setX(0);
                mEndViewContainerView.setX(0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();

        // Called once for each slide that gets past the guard above.
        trackViewerEndImpression();
    }

    /**
     * 右開始判定.
     *
     * @return 右開きの場合true
     */
    final boolean isRightToLeft() {
        // Reads the page view's page progression direction. The tap zones, slide offsets and the
        // hint arrow all depend on it.
        return mBookPageView.getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT;
    }

    /**
     * 読み方向表示.
     */
    private void showReadModeHint() {
        // Skipped while the tutorial is up; onDismiss calls it again afterwards. If the hint views
        // are missing, it returns without showing anything.
        if (tutorialShowing) {
            return;
        }
        final View readModeView = findViewById(R.id.read_mode);
        if (readModeView == null) {
            return;
        }
        ImageView img = (ImageView) findViewById(R.id.read_mode_img);
        if (img != null) {
            // A left arrow for right-to-left books, a right arrow otherwise.
            img.setImageResource(isRightToLeft() ? jp.linebd.lbdmanga.R.drawable.viewer_arrow_left : jp.linebd.lbdmanga.R.drawable.viewer_arrow_right);
        }
        TextView text = (TextView) findViewById(R.id.read_mode_text);
        if (text != null) {
            text.setText(jp.linebd.lbdmanga.R.string.horizontal_read);
        }
        readModeView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, jp.linebd.lbdmanga.R.anim.alpha_exit_delay);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                readModeView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Fill-after keeps the animation's end state; the listener then sets the hint to GONE.
        animation.setFillAfter(true);
        readModeView.startAnimation(animation);
    }

    /**
     * 本読み込み.
     */
    @Override
    protected final void loadContent(final String acsBookId, final String fileDir) {
        try {
            // Stream mode opens a remote container on a background task. Otherwise a local file is
            // opened on this thread and openBook runs at once.
            if (streamMode) {
                new AsyncTask<Void, Void, EncryptOCFZipContainer>() {

                    @Override
                    protected EncryptOCFZipContainer doInBackground(Void... params) {
                        return openContainer();
                    }

                    @Override
                    protected void onPostExecute(EncryptOCFZipContainer ocfZipContainer) {
                        super.onPostExecute(ocfZipContainer);
                        // Loading is hidden whatever the result.
                        hideLoading();
                        // If the activity is paused, opening waits for onResume. A null result
                        // leaves novelBook unset, so openBook shows the default error and finishes.
                        if (resumed) {
                            openBook();
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showLoading();
                    }

                    private EncryptOCFZipContainer openContainer() {
                        try {
                            DownloadLink downloadLink = BaseLineMangaNovelViewerActivity.this.downloadLink;
                            // A container is built only when there is a download link and, outside
                            // sample mode, a license key.
                            if (downloadLink != null && !TextUtils.isEmpty(downloadLink.downloadLink) && (sampleMode || !TextUtils.isEmpty(downloadLink.licenseKey))) {
                                File f = new File(FileUtils.getBooksStreamDir(BaseLineMangaNovelViewerActivity.this), downloadLink.getLocalName());
                                // The remote content length sizes the memory-backed stream. A
                                // length of zero or less returns null, and openBook then shows the
                                // default error.
                                int fileSize = FileDownloader.getContentLength(downloadLink.downloadLink);
                                if (fileSize <= 0) {
                                    return null;
                                }
                                ContentMemoryStream stream = new ContentMemoryStream(BaseLineMangaNovelViewerActivity.this, f, fileSize, downloadLink.downloadLink);
                                byte[] key = null;
                                if (!sampleMode) {
                                    // Sample books pass a null key; other books convert their
                                    // license key text to bytes.
                                    key = Utils.hexToBytes(downloadLink.licenseKey);
                                }
                                EncryptOCFZipContainer container = new EncryptOCFZipContainer(stream, key);
                                // Reflow mode is set before novelBook is built, so the scaling
                                // listener is in place when the book opens.
                                setReflowMode(EpubManager.isReflowable(container.reader));
                                // novelBook, tocEntries and navigationList are assigned on the
                                // background thread. onPostExecute and openBook read them
                                // afterwards on the main thread.
                                novelBook = new NovelBookEpub(BaseLineMangaNovelViewerActivity.this, container);
                                tocEntries = new ArrayList<EpubTocInfo>();
                                if (container.getPublication() != null) {
                                    // Only the navigation list named toc is kept; it feeds
                                    // tocEntries when analysis ends.
                                    navigationList = container.getPublication().getNavigationList("toc");
                                }
                                return container;
                            }
                            return null;
                        } catch (Exception e) {
                            // Any failure here yields null instead of an exception.
                            if (AppConfig.debugEnabled) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // When the fileDir path does not exist, this branch opens nothing.
                File f = new File(fileDir);
                if (f.exists()) {
                    OCFContainer container = null;
                    if (sampleMode) {
                        // Sample books use a plain zip container and check reflow from the path.
                        // Other books use the encrypted container with a key from the DRM manager
                        // and check reflow through its reader.
                        container = new OCFZipContainer(f);
                        setReflowMode(EpubManager.isReflowable(fileDir));
                    } else {
                        container = new EncryptOCFZipContainer(f, EpubDRMManager.getInstance().getDecryptedKey(this, acsBookId, PrefUtils.getInstance(this).getViewerUserKey()));
                        setReflowMode(EpubManager.isReflowable(((EncryptOCFZipContainer) container).reader));
                    }
                    novelBook = new NovelBookEpub(this, container);
                    tocEntries = new ArrayList<EpubTocInfo>();
                    if (container.getPublication() != null) {
                        navigationList = container.getPublication().getNavigationList("toc");
                    }
                    openBook();
                }
            }
        } catch (Exception e) {
            // A failure on the local path, or while starting the task, shows the default error and
            // finishes the activity.
            Utils.showDefaultError(this);
            finish();
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 本展開.
     */
    final void openBook() {
        // A missing book, including a failed stream load, ends the activity with the default
        // error.
        if (novelBook == null) {
            Utils.showDefaultError(BaseLineMangaNovelViewerActivity.this);
            finish();
            return;
        }
        // Order matters here. Metadata and pagination are reset, the reading manager is created
        // before applyReaderSettings uses it, and pendingInitialLoad is set before the contents
        // reach the page view, so page changes leave the seek bar alone until the first draw.
        novelBook.loadMetadata();
        novelBook.resetPaginationLayout();
        readingManager = new AccessReadingManager();
        applyReaderSettings();
        pendingInitialLoad = true;
        // Controls stay disabled until onAnalysisEnd enables them again.
        resetControls();
        mBookPageView.applyAdvertisementToNovel();
        String bookmarkUri = readingManager.getReadingData(this, getBookId());
        // A non-sample book reopens at its saved bookmark URI. Sample books, and books with no
        // saved position, are handed to the page view without a position.
        if (!TextUtils.isEmpty(bookmarkUri) && !sampleMode) {
            mBookPageView.openBook(novelBook, bookmarkUri);
        } else {
            mBookPageView.setContents(novelBook);
        }
    }

    /**
     * 本設定反映.
     */
    private void applyReaderSettings() {
        // The scale is reset before the saved settings are applied.
        novelBook.resetScale();
        float fontSize = readingManager.getFloatSetting(this);
        // A saved size of zero or less means none is stored, so the default of 335 applies.
        if (fontSize > 0.0F) {
            novelBook.setTextSize(fontSize);
        } else {
            novelBook.setTextSize(335.0F);
        }
        String fontTypeName = readingManager.getStringSetting(this);
        FontType fontType = null;
        // The saved face is the name of an enum constant. An unknown name makes valueOf throw; the
        // exception is caught and MINCHO is used instead.
        if (!TextUtils.isEmpty(fontTypeName)) {
            try {
                fontType = FontType.valueOf(fontTypeName);
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        if (fontType == null) {
            fontType = FontType.MINCHO;
        }
        applyFontType(fontType);
        // The value read here goes to importCache, the counterpart of the exportCache strings
        // saved in onAnalysisEnd and onPause. Sample books skip it.
        String decryptionKey = readingManager.getSettingValueIfMatch(this, getBookId());
        if (!TextUtils.isEmpty(decryptionKey) && !sampleMode) {
            novelBook.importCache(decryptionKey);
        }
    }

    /**
     * リフローモード設定.
     *
     * @param isReflow リフローモードの場合true
     */
    private void setReflowMode(boolean isReflow) {
        // Reflow books keep their scale and get a pinch listener that turns pinches into text-size
        // changes. Other books have the listener removed.
        mBookPageView.setKeepScale(isReflow);
        mBookPageView.setIsReflow(isReflow);
        if (isReflow) {
            mBookPageView.setScalingListener(new PageView.ScaleProgressListener() {
                @Override
                public final void onScaleProgressStart() {
                    // Pinch gestures before analysisComplete are ignored; onScaleProgressEnd() also resets the
                    // scale to 1.0 in that case.
                    if (!analysisComplete) {
                        return;
                    }
                    // When a pinch starts, the menu hides unless the font popup is open, and the
                    // percentage overlay appears with blank text.
                    if (fontSettingsPopup == null || !fontSettingsPopup.isShowing()) {
                        if (menu != null) {
                            menu.hide(false, BaseLineMangaNovelViewerActivity.this);
                        }
                    }
                    ((TextView) findViewById(R.id.pinch_rating_text)).setText("");
                    findViewById(R.id.pinch_rating).setVisibility(View.VISIBLE);
                }

                @Override
                public final void onScaleProgress(ScaleProperties properties) {
                    if (!analysisComplete) {
                        return;
                    }
                    // Shows the resulting size as a percentage of 335, clamped to the buttons'
                    // range. At scale 1.5, 335 becomes 502.5 and shows 150%; at scale 3 the result
                    // 1005 is clamped to 670 and shows 200%.
                    float displayTextSize = novelBook.getTextSize() * properties.scale;
                    if (displayTextSize > 670.0F) {
                        displayTextSize = 670.0F;
                    }
                    if (displayTextSize < 167.5F) {
                        displayTextSize = 167.5F;
                    }
                    int displayZoom = (int) (displayTextSize * 100.0F / 335.0F);
                    ((TextView) findViewById(R.id.pinch_rating_text)).setText(displayZoom + "%");
                }

                @Override
                public final void onScaleProgressEnd(ScaleProperties properties) {
                    if (!analysisComplete) {
                        // A pinch that began before analysis finished is undone by returning the
                        // scale to 1.0.
                        mBookPageView.setScale(1.0F);
                        return;
                    }
                    ((TextView) findViewById(R.id.pinch_rating_text)).setText("");
                    // The overlay hides when the pinch ends.
                    findViewById(R.id.pinch_rating).setVisibility(View.GONE);
                    // Changes under one unit are dropped without a relayout. With novelBook.getTextSize() at 335
                    // and a scale of 1.002, the difference is 0.67, so reloadContents(false) is called instead.
                    if (Math.abs(novelBook.getTextSize() * properties.scale - novelBook.getTextSize()) < 1.0F) {
                        mBookPageView.reloadContents(false);
                        return;
                    }
                    // snapToNearestZoom turns the pinch scale into a text size. The book is then
                    // laid out again as after a font button change, but without clearing
                    // fontChangeAllowed.
                    novelBook.snapToNearestZoom(properties.scale);
                    mBookPageView.applyAdvertisementToNovel();
                    resetControls();
                    mBookPageView.reloadContents(true);
                }
            });
        } else {
            mBookPageView.setScalingListener(null);
        }
    }

    /**
     * コントローラをリセット.
     */
    final void resetControls() {
        // Hides the seek bar and disables both bookmark buttons while pagination is redone;
        // onAnalysisEnd enables them again.
        menu.setSeekBarVisibility(View.INVISIBLE);
        menu.setBookmarkButtonEnabled(false);
        menu.setBookmarkListButtonEnabled(false);
    }

    /**
     * タッチイベント処理.
     *
     * @param event イベント
     * @return 処理済みの場合true
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes through the end-view detector first. Its result is ignored and normal
        // dispatch continues.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * リフレッシュ.
     */
    @Override
    protected final void refreshViewer() {
        // Rebinds book data into the existing end view without recreating it.
        viewerHelper.bindEndView();
    }

    /**
     * エンド画面作成.
     *
     * @param container 作成先
     * @return エンド画面
     */
    @Override
    protected final View createViewerView(ViewGroup container) {
        // The helper builds the end view inside the given container.
        return viewerHelper.createEndView(container, false);
    }

    /**
     * ビューアメニュー取得.
     *
     * @return ビューアメニュー
     */
    @Override
    public final LineMangaViewerMenu createViewerMenu() {
        // Returns the menu made in onCreate, which is null before then.
        return menu;
    }

    /**
     * Setup happens in onCreate, loadContent and openBook, so these base-class hooks do nothing
     * here.
     */
    @Override
    protected final void initViewer() {

    }

    @Override
    protected final void setupViewerUi() {
    }

    @Override
    protected final void releaseViewer() {
    }

    @Override
    protected final void clearViewer() {

    }

    /**
     * Does nothing when the face already equals novelBook.paginationBuilder.fontFace, so the setting is stored and reapplied
     * only on an actual change.
     */
    private void applyFontType(FontType fontType) {
        // Without a face or a book, there is nothing to apply.
        if (fontType == null || novelBook == null) {
            return;
        }
        if (!fontType.fontFace.equals(novelBook.paginationBuilder.fontFace)) {
            // The constant's name is what applyReaderSettings parses back with valueOf, so
            // renaming a constant loses saved choices. The face and the CSS family are set
            // together.
            readingManager.setStringSetting(this, fontType.name());
            novelBook.setFontFace(fontType.fontFace);
            novelBook.setFontName(fontType.cssFamily);
        }
    }

    /**
     * フォント設定ポップアップを閉じる.
     */
    public final void showOfficialAccountDialog() {
        // Dismissing also runs the popup's dismiss listener, and the seek bar is shown here as
        // well. With no popup created yet, nothing happens.
        if (fontSettingsPopup != null) {
            fontSettingsPopup.dismiss();
            menu.setSeekBarVisibility(View.VISIBLE);
        }
    }

    /**
     * メニューリスナ.
     */
    class NovelMenuListener implements LineMangaViewerMenu.LineMangaMenuListener {
        /** 戻るボタンタップ.  */
        @Override
        public final void onCloseClicked() {
            finish();
        }

        @Override
        public final void onShareClicked() {
            showShareDialog();
        }

        /** しおりボタンタップ.  */
        @Override
        public final void onBookmarkClicked() {
            // Toggles the bookmark for the displayed pages: saved bookmarks there are removed, and
            // otherwise one is added.
            if (readingManager != null) {
                ArrayList<EpubTocInfo> tocInfoList = readingManager.getTocList(BaseLineMangaNovelViewerActivity.this, getBookId());
                boolean isRemove = false;
                if (CollectionUtils.isNotEmpty(tocInfoList)) {
                    // Walking backwards keeps the indexes valid while removing. Every bookmark on
                    // the displayed pages is removed, not just the first.
                    for (int i = tocInfoList.size() - 1; i >= 0; i--) {
                        EpubTocInfo info = tocInfoList.get(i);
                        if (TextUtils.isEmpty(info.pageUrl)) {
                            continue;
                        }
                        int pageNo = mBookPageView.getPageNoOf((Serializable) info.pageUrl);
                        for (int currentPage : mBookPageView.getCurrentPageNos()) {
                            if (currentPage == pageNo) {
                                tocInfoList.remove(i);
                                isRemove = true;
                                break;
                            }
                        }
                    }
                }
                // Removals are saved as the whole trimmed list.
                if (isRemove) {
                    readingManager.saveTocList(BaseLineMangaNovelViewerActivity.this, getBookId(), tocInfoList);
                    menu.setBookmarkButtonChecked(false);
                } else {
                    // A new bookmark stores the current fixed page number, no label, and the
                    // bookmark URI that isProceedTaskRunning later resolves to a page.
                    readingManager.addToc(BaseLineMangaNovelViewerActivity.this, getBookId(), new EpubTocInfo(mBookPageView.getCurrentFixedPageNo(), null, mBookPageView.getBookmarkURI(), 0));
                    ((ImageView)mBookMarkLayout.findViewById(R.id.like_layout_image)).setImageResource(jp.linebd.lbdmanga.R.drawable.viewer_icon_shiori_popup);
                    // The popup fades out with the delayed alpha animation and becomes INVISIBLE
                    // when the animation ends.
                    mBookMarkLayout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(BaseLineMangaNovelViewerActivity.this, jp.linebd.lbdmanga.R.anim.alpha_exit_delay);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mBookMarkLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    animation.setFillAfter(true);
                    mBookMarkLayout.startAnimation(animation);
                    menu.setBookmarkButtonChecked(true);
                }
            }
        }

        /** 目次ボタンタップ.  */
        @Override
        public final void onTocClicked() {
            // The navigation fragment gets the book id and the current tocEntries and goes on the
            // back stack, so back or onNavigationSelect pops it. commitAllowingStateLoss lets the
            // commit proceed even after state has been saved.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, BookNavigationFragment.newInstance(book.id, tocEntries))
                    .addToBackStack(null).commitAllowingStateLoss();
        }
        public final void onSearchRequested() {
        }
        public final void onShareRequested() {
        }

        @Override
        public final void onMenuShown() {
        }

        @Override
        public final void onMenuHidden() {
        }

        @Override
        public final void onDimmerTapped() {

        }

        /** フォント設定ボタンタップ.  */
        @Override
        public final void onFontSettingsClicked() {
            // The font button toggles: an open popup is closed, and otherwise a new popup is
            // built.
            if (fontSettingsPopup != null && fontSettingsPopup.isShowing()) {
                showOfficialAccountDialog();
            } else {
                View layout = LayoutInflater.from(BaseLineMangaNovelViewerActivity.this).inflate(jp.linebd.lbdmanga.R.layout.viewer_font_settings, null);
                // 閉じるボタン
                layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOfficialAccountDialog();
                    }
                });
                // フォント小
                layout.findViewById(R.id.font_small).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same steps and bounds as the popup rebuilt in onConfigurationChanged.
                        // From 201 one tap gives 167.5, and after that this button does nothing.
                        if (novelBook.getTextSize() > 167.5F) {
                            float textSize = novelBook.getTextSize() - 33.5F;
                            if (fontChangeAllowed) {
                                fontChangeAllowed = false;
                                novelBook.setTextSize(textSize);
                                resetControls();
                                mBookPageView.applyAdvertisementToNovel();
                                mBookPageView.reloadContents(true);
                            }
                        }
                    }
                });
                // フォント大
                layout.findViewById(R.id.font_big).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From 636.5 one tap reaches 670, the largest size this button allows.
                        if (novelBook.getTextSize() < 670.0F) {
                            float textSize = novelBook.getTextSize() + 33.5F;
                            if (fontChangeAllowed) {
                                fontChangeAllowed = false;
                                novelBook.setTextSize(textSize);
                                resetControls();
                                mBookPageView.applyAdvertisementToNovel();
                                mBookPageView.reloadContents(true);
                            }
                        }
                    }
                });
                // フォントデフォルト
                layout.findViewById(R.id.font_default).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens at exactly 335, or while a change is waiting for its
                        // redraw.
                        if (novelBook.getTextSize() != 335.0F) {
                            float textSize = 335.0F;
                            if (fontChangeAllowed) {
                                fontChangeAllowed = false;
                                novelBook.setTextSize(textSize);
                                resetControls();
                                mBookPageView.applyAdvertisementToNovel();
                                mBookPageView.reloadContents(true);
                            }
                        }
                    }
                });
                // フォントリスト
                ListView fontList = (ListView) layout.findViewById(R.id.font_list);
                // MINCHO is preselected unless the book uses GOTHIC's face.
                int selectedIndex = FontType.MINCHO.ordinal();
                if (novelBook != null && FontType.GOTHIC.fontFace.equals(novelBook.paginationBuilder.fontFace)) {
                    selectedIndex = FontType.GOTHIC.ordinal();
                }
                final FontListAdapter adapter = new FontListAdapter(BaseLineMangaNovelViewerActivity.this, new int[]{FontType.MINCHO.nameResId, FontType.GOTHIC.nameResId}, selectedIndex);
                fontList.setAdapter(adapter);
                fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Ignored while a change waits for the next draw.
                        if (!fontChangeAllowed) {
                            return;
                        }
                        FontType type = null;
                        switch (position) {
                            case 0:
                                type = FontType.MINCHO;
                                break;
                            case 1:
                                type = FontType.GOTHIC;
                                break;
                            default:
                                break;
                        }
                        // Position 0 is MINCHO and position 1 is GOTHIC. Picking the face already
                        // in use changes nothing.
                        if (type != null && !type.fontFace.equals(novelBook.paginationBuilder.fontFace)) {
                            adapter.selectedIndex = position;
                            adapter.notifyDataSetChanged();
                            fontChangeAllowed = false;
                            applyFontType(type);
                            resetControls();
                            mBookPageView.reloadContents(true);
                        }
                    }
                });

                // Any previous popup is dismissed first.
                showOfficialAccountDialog();
                Rect menuContainerRect = new Rect();
                mMenuContainerView.getGlobalVisibleRect(menuContainerRect);
                int topInset = 0;
                if (LineManga.isStatusBarVisible()) {
                    topInset = WindowUtils.getStatusBarHeight((Context) BaseLineMangaNovelViewerActivity.this);
                }

                // Sized to the menu container's visible area minus the status bar height, and
                // placed at its top-left.
                PopupWindow popup = new PopupWindow(layout, menuContainerRect.width(), menuContainerRect.height() - topInset, true);
                popup.setBackgroundDrawable(new ColorDrawable());
                popup.setOutsideTouchable(false);
                popup.setAnimationStyle(jp.linebd.lbdmanga.R.style.AnimationViewerPopupWindow);
                popup.showAtLocation(mMenuContainerView, Gravity.NO_GRAVITY, menuContainerRect.left, menuContainerRect.top);
                // The listener restores the dimmer, the font button and the seek bar however the
                // popup closes.
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        menu.setDimmerEnabled(false);
                        menu.setFontSettingsButtonChecked(false);
                        menu.setSeekBarVisibility(View.VISIBLE);
                    }
                });
                // Kept so other callbacks can check whether the popup is showing. The dimmer and
                // the checked button mark the open state.
                fontSettingsPopup = popup;
                menu.setDimmerEnabled(true);
                menu.setFontSettingsButtonChecked(true);
                // フォント設定表示時はシークバーを非表示にする
                menu.setSeekBarVisibility(View.INVISIBLE);
            }
        }
        public final void onLayoutRequested() {

        }
        public final void onFontSizeRequested() {
        }
        public final void onThemeRequested() {
        }

        /** ページ移動通知.
         * @param pageIndex 移動先ページ番号
         * @param completed 移動終了フラグ
         */
        @Override
        public final void onSeekProgressChanged(int pageIndex, boolean completed) {
            // Acts only when the move has completed. The seek bar and label show pageIndex, so 9
            // is labelled page 10, and the menu is shown.
            if (completed) {
                if ((mBookPageView.applyAdvertisementToComic() && !pendingInitialLoad)) {
                    menu.setSeekBarMax(mBookPageView.getPageNoManager().getPageCount() - 1);
                    menu.setSeekBarDirection(isRightToLeft());
                    menu.setSeekBarProgress(pageIndex);
                    menu.setPageNumber(pageIndex + 1, mBookPageView.getPageNoManager().getPageCount());
                    menu.refreshSeekBar();
                }
                if (menu != null) {
                    menu.setVisibility(View.VISIBLE);
                    menu.show(false, BaseLineMangaNovelViewerActivity.this);
                }
            }
        }

        /** シークバー位置へのページ移動.
         * @param slideSeekBar シークバー
         */
        @Override
        public final void onSeekStopped(SlideSeekBar slideSeekBar) {
            // The seek bar and label are first set to the position where the bar was released.
            final int seekProgress = slideSeekBar.getProgress();
            if ((mBookPageView.applyAdvertisementToComic() && !pendingInitialLoad)) {
                menu.setSeekBarMax(mBookPageView.getPageNoManager().getPageCount() - 1);
                menu.setSeekBarDirection(isRightToLeft());
                menu.setSeekBarProgress(seekProgress);
                menu.setPageNumber(seekProgress + 1, mBookPageView.getPageNoManager().getPageCount());
                menu.refreshSeekBar();
            }

            final int progress = slideSeekBar.getProgress();
            // The jump is posted after the seek bar update. When pageView.applyAdvertisementToComic() is true the offset
            // is added back: progress 10 with getPageNoManager().e() of 2 goes to page 12.
            mBookPageView.post(new Runnable() {
                public void run() {
                    NovelPageView pageView = mBookPageView;
                    int pageNo = progress;
                    if (!pageView.applyAdvertisementToComic()) {
                        // The target is passed to isPageMovable either unchanged or shifted by the
                        // first page number.
                        pageView.isPageMovable(pageNo);
                    } else {
                        pageView.isPageMovable(pageNo + pageView.getPageNoManager().getFirstPageNo());
                    }
                    // The bookmark button then follows the new page.
                    isProceedTaskRunning();
                }
            });
        }

    }

    /**
     * フォント種別.
     */
    public enum FontType {
        /** 明朝. */
        MINCHO(jp.linebd.lbdmanga.R.string.ipa_ex_mincho, BookEPUB.FontFace.AUTHOR, "serif"),
        /** ゴシック. */
        GOTHIC(jp.linebd.lbdmanga.R.string.ipe_ex_gothic, BookEPUB.FontFace.SANS_SERIF, "sans-serif");

        /** フォント表記. */
        int nameResId;
        /** フォントフェイス. */
        BookEPUB.FontFace fontFace;
        /** CSSファミリ名. */
        String cssFamily;

        /**
         * Each constant ties a display string, the page view's font face and a CSS family name
         * together. Saved settings store the constant's name.
         */
        FontType(int nameResId, BookEPUB.FontFace fontFace, String cssFamily) {
            this.nameResId = nameResId;
            this.fontFace = fontFace;
            this.cssFamily = cssFamily;
        }
    }

    /**
     * フォントアダプタ.
     */
    static class FontListAdapter extends ArrayAdapter<String> {
        /** 選択中インデックス. */
        int selectedIndex;

        /**
         * コンストラクタ.
         *
         * @param context       コンテキスト
         * @param nameResIds    フォント表記
         * @param selectedIndex 選択済みインデックス
         */
        public FontListAdapter(Context context, int[] nameResIds, int selectedIndex) {
            // Resource id 0 works here because getView inflates the rows itself.
            super(context, 0);
            this.selectedIndex = selectedIndex;
            // Exactly two names are added, so the array must hold at least two ids.
            for (int i = 0; i < 2; i++) {
                add(context.getString(nameResIds[i]));
            }
        }

        /**
         * View作成.
         *
         * @param position    位置
         * @param convertView 使いまわしView
         * @param parent      親View
         * @return 行View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, and their text, selection, check mark and separator are
            // reset for each position.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(jp.linebd.lbdmanga.R.layout.viewer_font_list_item, parent, false);
            }
            String name = getItem(position);
            TextView fontName = (TextView) view.findViewById(R.id.font_name);
            fontName.setText(name);
            // Only the row at selectedIndex gets the selected state and the check mark.
            fontName.setSelected(position == selectedIndex);
            view.findViewById(R.id.check).setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            // The separator shows below every row but the last. With two rows, row 0 has one and
            // row 1 does not.
            view.findViewById(R.id.bottom_sep).setVisibility(position < getCount() - 1 ? View.VISIBLE : View.GONE);
            return view;
        }
    }

}
