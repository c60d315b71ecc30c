/*
 * Base activity for an episode reader that shows pages either in a vertical scroll view (readMode
 * 1) or in a RecyclerViewPager (readMode 2), whose viewerType switches between a right-to-left
 * single pager, a two-page spread pager and a vertical pager. Subclasses supply the pages, the
 * page count, the end guide listener and the reload logic, then call initViews and setImages or
 * setupEndGuide. setupEndGuide rebuilds the pager adapter each time the layout changes, keeps the
 * reading position and appends the end guide as the last item. Lifecycle callbacks, taps, scroll
 * events and rotations all feed toggleMenu and updateMenuVisibility, which keep the menu up while
 * the end guide is on screen.
 */
package jp.quatenex.linemanga.android;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.api.IineApi;
import jp.quatenex.linemanga.android.data.BaseImageItem;
import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.data.ImagePair;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.DeviceUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.ShareUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.data.DataController;
import jp.quatenex.linemanga.android.viewer.data.IImageListener;
import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.net.ImageEventRequest;
import jp.quatenex.linemanga.android.viewer.net.ImageRequest;
import jp.quatenex.linemanga.android.viewer.net.Request;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;
import jp.quatenex.linemanga.android.viewer.ui.epubview.BitmapUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.EpubViewClickListener;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ItemViewer;
import jp.quatenex.linemanga.android.viewer.ui.epubview.PreCachingLayoutManager;
import jp.quatenex.linemanga.android.viewer.ui.epubview.RecyclerViewPager;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewerType;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ZoomImageView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageList;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.MultiTouchImageView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.VerticalLineMangaImagesScrollView;

/**
 * Receives image load callbacks, scroll and menu-area callbacks from the scroll view, share
 * choices and alert dialog results, and reacts to each within the viewer.
 */
public abstract class BaseLineMangaViewActivity extends BaseVideoRewardActivity implements
        AlertDialogFragment.AlertDialogInterface, ShareDialog.Listener, IImageListener,
        MultiTouchImageView.IOnImageScrollListener, MultiTouchImageView.OnShowMenuAreaClickListener {
    protected final String episodeListTag = "EPISODE_LIST_TAG";
    protected String bookId;
    /**
     * 1-based page to reopen at: setImages stores it in imageList.currentPage and, outside
     * vertical mode, puts it on the seek bar as page - 1 (savedPage 5 gives progress 4).
     */
    protected int savedPage;
    // 1: vertical scroll view, 2: horizontal pager
    protected int readMode = 0;
    /* RecyclerView Stuff */
    protected RecyclerViewPager pager;
    /**
     * When false, the first onImageLoaded callback hides the loading bar; when true, only the load
     * whose index is the one checked in onImageLoaded does.
     */
    protected boolean hasPagesFlag = false;

    /**
     * Screen size in pixels, read in onCreate and refreshed in onConfigurationChanged;
     * LayoutAdapter reads these public fields to size each page, so they must be current before
     * the adapter rebinds.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Set in onPause and cleared in onResume; onResume reloads the episode only when this is set
     * and no viewer exists. It survives recreation through the state helper.
     */
    protected boolean wasPaused = false;
    /**
     * Int handed to BitmapUtils to pair pages into spreads and to tell which side of a spread a
     * page falls on; also saved across recreation.
     */
    protected int startPoint;
    /**
     * When set, initViews pads the menu down by the status bar height.
     */
    protected boolean statusBarAtTop;
    /**
     * Set by onActivityResult after it has already reloaded, so the onResume that follows does not
     * call loadNextEpisode a second time.
     */
    protected boolean skipResume;
    protected VerticalLineMangaImagesScrollView scrollView;
    protected LineMangaViewerMenu viewerMenu;
    protected ProgressBar loadingBar;
    protected LineMangaImageList imageList;
    protected LinearLayout likeLayout;
    protected LinearLayout readModeLayout;
    protected ImageView likeImage;
    protected ImageView readModeImage;
    protected TextView likeText;
    protected TextView readModeText;
    protected ProgressDialog progressDialog;
    protected IineApi iineApi;
    protected int lastPosition;
    protected boolean useRestrictedMode = false;
    protected int commentCount;
    protected boolean hasComment;
    protected boolean isFirstLoad;
    protected boolean wasFinished;
    /**
     * -1 means no page yet; onScroll compares it with the page the scroll view reports to detect
     * page changes, and setImages resets it and lastSeekPage to -1 for a new list.
     */
    protected int currentPageIndex = -1;
    /**
     * Page onScroll last jumped forward to, so the same forward jump is not issued twice in a row.
     */
    protected int lastSeekPage = -1;
    /**
     * Pending 2-second auto-hide posted by showMenu; updateMenuVisibility cancels and clears it
     * once the menu has been hidden by other means.
     */
    protected Runnable hideMenuRunnable;
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative marker; onScroll overwrites
     * it, and toggleMenu sets it to 0 when the menu is shown in its end-guide form.
     */
    protected float pageOffset = Float.MIN_VALUE;
    protected boolean dragging;
    /**
     * Overlay that loadViewerTransition uses to animate the current page between layouts; looked
     * up only in readMode 2.
     */
    protected AspectRatioImageView thumbImage;
    /**
     * Current pager layout; setupEndGuide and LayoutAdapter read it, so it must change before they
     * run. previousViewerType keeps the layout that was active before the last switch.
     */
    public ViewerType viewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;
    public ViewerType previousViewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;

    /**
     * True if onPause found the double pager active; onResume clears it after 500 ms, so only a
     * landscape change that arrives soon after resuming restores the double pager in
     * onConfigurationChanged.
     */
    boolean wasDoublePager;

    /* The episode being read, its reading state and the viewer options the subclasses share */
    protected String productId;
    protected int volume;
    protected int iineCount;
    protected boolean isIine;
    // the book's way of reading: 1 vertical, 2 horizontal
    protected int wayOfRead;
    protected boolean adsEnabled;
    protected boolean userSeeking;
    protected boolean ignoreLastReadIndex;
    protected boolean readingDataLoaded;
    protected boolean reloadRequested;
    protected boolean isLeaving;
    protected Boolean subscription;


    /**
     * The like API client is created once per activity instance, before onCreate runs.
     */
    public BaseLineMangaViewActivity() {
        super();
        iineApi = LineManga.createApi(IineApi.class);
    }

    /**
     * Reapplies the requested orientation whenever the system auto-rotate setting changes; it is
     * registered in onResume and unregistered in onPause, and its Handler posts to the thread that
     * constructs the activity.
     */
    private final ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateOrientation();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size is read here once; initViews later looks up views by id, so the layout that
        // is current at that point must contain them.
        setContentView(R.layout.dialog_simple_progress);
        screenWidth = Utils.getScreenWidth(this);
        screenHeight = Utils.getScreenHeight(this);
    }

    /**
     * Reload hook; onResume and onActivityResult call it when no viewer has been built.
     */
    protected abstract void loadNextEpisode();

    @Override
    public void onDestroy() {
        // Stops the scroll view's media, then clears the shared image cache and calls
        // cancelAll(3), the same value onImageError sends requests with and setImages cancels.
        super.onDestroy();
        if (scrollView != null) {
            scrollView.refreshImages();
            scrollView.stopMedia();
        }

        LineMangaImage.clearCache();
        DataController.getInstance().networkController.cancelAll(3);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending requests through saveReadMode, pauses media, stops watching the rotation
        // setting and records whether the double pager was active, for onConfigurationChanged.
        saveReadMode();
        wasPaused = true;
        if (scrollView != null) {
            scrollView.pauseMedia();
        }
        getContentResolver().unregisterContentObserver(rotationObserver);
        wasDoublePager = viewerType != ViewerType.HORIZONTAL_DOUBLE_PAGER ? false : true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Watches the auto-rotate setting again and, when a viewer exists, reapplies the
        // orientation at once in case the setting changed while paused.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), true, rotationObserver);
        if (scrollView != null || pager != null) {
            updateOrientation();
        }
        // Clears wasDoublePager 500 ms after resuming; a configuration change within that window
        // still sees the value recorded in onPause.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wasDoublePager = false;
            }
        }, 500);

        // A paused activity with neither viewer built reloads through the subclass, unless
        // skipResume says onActivityResult has just done so. Otherwise the flag is cleared, scroll
        // view media resumes and an update is scheduled.
        if (wasPaused && isViewerMissing() && !skipResume) {
            loadNextEpisode();
            wasPaused = false;
        } else {
            skipResume = false;
            if (scrollView != null) {
                scrollView.resumeMedia();
                scrollView.scheduleDelayedUpdate();
            }
            wasPaused = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before onResume. With no viewer it reloads and sets skipResume. Request 100 with
        // RESULT_OK adds commentCountDiff to the count (5 plus 2 gives 7) and replaces hasComment,
        // which becomes false when the extra is missing; with null data the menu and end guide are
        // refreshed with unchanged values. Any other result goes to the superclass.
        if (isViewerMissing()) {
            skipResume = true;
            loadNextEpisode();
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                commentCount += data.getIntExtra("commentCountDiff", 0);
                hasComment = data.getBooleanExtra("hasComment", false);
            }
            viewerMenu.setCommentState(hasComment, commentCount);
            getEndGuideView().updateCommentState(hasComment, commentCount);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the platform's internal status_bar_height resource id by reflection; any failure on
     * the way yields 0, and the menu then gets no extra padding.
     */
    private int getStatusBarHeight() {
        int height = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int tmp = Integer.parseInt(field.get(obj).toString());
            height = getResources().getDimensionPixelSize(tmp);
        } catch (Exception e1) {
        }
        return height;
    }

    protected abstract EndGuideView.EndGuideViewListener getEndGuideListener();

    /**
     * Number of pages; in a page list the pager's end guide sits at this position, which
     * setupEndGuide relies on.
     */
    protected abstract int getPageCount();

    /**
     * Rebuilds the pager adapter for the current viewerType and returns the new end guide. images
     * must not be empty, because the first step reads its last element to drop a trailing viewType
     * 2 placeholder, which setEndGuideView appended to this same list in an earlier call. The old
     * adapter must still be set, since the position and item count used for progress are read from
     * it before pager.setAdapter replaces it.
     */
    protected final EndGuideView setupEndGuide(List<Image> images, boolean fromDoublePager, boolean fromPagerToPager) {
        // drop the end guide placeholder left by a previous adapter
        if (images.get(images.size() - 1).viewType == 2)
            images.remove(images.size() - 1);
        EndGuideView endGuideView = new EndGuideView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutAdapter adapter;
        int progress;
        switch (viewerType) {
            case HORIZONTAL_SINGLE_PAGER:
                params.width = screenWidth;
                params.height = screenHeight;
                // Coming from the double pager, the position is a spread index, so it is converted
                // to a page index; the last argument tells whether the old position was the end
                // guide.
                if (fromDoublePager)
                    progress = BitmapUtils.getAdjustedPageIndex(pager.getCurrentPosition(), getPageCount(), startPoint, false, fromPagerToPager, false, pager.getCurrentPosition() == ((LayoutAdapter) pager.getAdapter()).getItemCount() - 1);
                else
                    progress = pager.getCurrentPosition();

                adapter = new LayoutAdapter(this, pager, images, clickListener);
                // The seek bar spans 0 to size - 1 and the label is 1-based: progress 4 of 10
                // pages reads page 5 of 10. images.size() excludes the placeholder here, because
                // setEndGuideView appends it only later.
                viewerMenu.setSeekBarMax(images.size() - 1);
                viewerMenu.setSeekBarProgress(progress);
                viewerMenu.setPageNumber(progress + 1, images.size());
                break;
            case VERTICAL_PAGER:
                params.width = screenWidth;
                params.height = screenHeight;
                if (fromDoublePager)
                    progress = BitmapUtils.getAdjustedPageIndex(pager.getCurrentPosition(),
                            getPageCount(), startPoint, false, fromPagerToPager, false, pager.getCurrentPosition() == ((LayoutAdapter) pager.getAdapter()).getItemCount() - 1);
                else
                    progress = pager.getCurrentPosition();

                adapter = new LayoutAdapter(this, pager, images, clickListener);
                viewerMenu.setSeekBarMax(images.size() - 1);
                viewerMenu.setSeekBarProgress(progress);
                viewerMenu.setPageNumber(progress + 1, images.size());
                break;
            case HORIZONTAL_DOUBLE_PAGER:
                params.width = screenWidth;
                params.height = screenHeight;
                // Pages are grouped into spreads according to startPoint, so from here on the
                // pager holds pairs, not pages.
                ArrayList<ImagePair> pairs = BitmapUtils.makeImagePairs(images, startPoint);
                adapter = new LayoutAdapter(this, pager, pairs, clickListener);

                // A position equal to the page count is the old page list's end guide (pages 0 to
                // n - 1, guide at n), so progress jumps to pairs.size(), where the new guide pair
                // will be appended; with 10 pages at position 10 and 6 pairs, it lands on index 6.
                if (pager.getCurrentPosition() == getPageCount()) {
                    progress = pairs.size();
                } else {
                    if (fromDoublePager)
                        progress = BitmapUtils.clampPageIndex(pager.getCurrentPosition(), getPageCount(), startPoint);
                    else
                        progress = pager.getCurrentPosition();
                    viewerMenu.setSeekBarMax(pairs.size() - 1);
                }
                viewerMenu.setSeekBarMax(pairs.size() - 1);
                viewerMenu.setSeekBarProgress(progress);
                // The label turns the spread index back into a page number.
                viewerMenu.setPageNumber(BitmapUtils.getAdjustedPageIndex(progress, getPageCount(), startPoint, false, fromPagerToPager, false, pager.getCurrentPosition() == ((LayoutAdapter) pager.getAdapter()).getItemCount() - 1) + 1, images.size());
                break;
            default:
                // Any other viewerType keeps the raw position and sets no page label.
                progress = pager.getCurrentPosition();
                adapter = new LayoutAdapter(this, pager, images, clickListener);
                viewerMenu.setSeekBarMax(images.size() - 1);
                viewerMenu.setSeekBarProgress(progress);
                break;
        }
        // setEndGuideView appends the guide item to the new adapter's list, so the move to
        // progress comes after it, letting progress point at the guide.
        pager.setAdapter(adapter);
        endGuideView.setLayoutParams(params);
        endGuideView.setEndGuideViewListener(getEndGuideListener());
        ((LayoutAdapter) pager.getAdapter()).setEndGuideView(endGuideView);
        pager.moveToPosition(progress, false, true);
        return endGuideView;
    }

    /**
     * Turns Image records into LineMangaImage entries and hands them to the image list and, in
     * vertical mode, to the scroll view; the cached images and queued requests of the previous
     * list are dropped first.
     */
    protected final void setImages(List<Image> images, int startPointValue) {
        ArrayList<LineMangaImage> lineMangaImages = new ArrayList<LineMangaImage>();
        int size = images.size();
        for (int index = 0; index < size; index++) {
            LineMangaImage lineMangaImage = new LineMangaImage();
            Image image = images.get(index);
            // cacheKey is image.size as a string.
            lineMangaImage.cacheKey = "" + image.size;
            // below API 11 the image is handled at half its size
            if (DeviceUtil.getSdkVersion() < 11) {
                // Integer division rounds down: below API 11 each dimension becomes an even half
                // (height 1001 gives 250 * 2 = 500), otherwise an even number (1001 gives 500 * 2
                // = 1000).
                lineMangaImage.episodeId = String.valueOf(image.height / 4 * 2);
                lineMangaImage.bookId = String.valueOf(image.width / 4 * 2);
            } else {
                lineMangaImage.episodeId = String.valueOf(image.height / 2 * 2);
                lineMangaImage.bookId = String.valueOf(image.width / 2 * 2);
            }
            lineMangaImage.imageName = image.url;
            lineMangaImages.add(lineMangaImage);
        }
        int page = savedPage;
        LineMangaImage.clearCache();
        DataController.getInstance().networkController.cancelAll(3);
        // So are its page indices, so that onScroll asks for the new list's first page.
        currentPageIndex = lastSeekPage = -1;
        loadingBar.setVisibility(View.VISIBLE);
        // The list is marked not ready while images are replaced; the loading bar shown just above
        // stays until onImageLoaded or onImageError hides it.
        imageList.ready = false;
        // Vertical mode keeps the given order; the other modes receive the list through
        // setReversedImages.
        if (readMode == 1) {
            imageList.setImages(lineMangaImages);
        } else {
            imageList.setReversedImages(lineMangaImages);
            viewerMenu.setSeekBarProgress(page - 1);
        }
        imageList.title = bookId;
        imageList.currentPage = page;
        if (readMode == 1) {
            scrollView.setToonImages(imageList);
        }
    }

    /**
     * Must run after readMode and statusBarAtTop are set and while a layout with these ids is
     * current: readMode 1 wires the scroll view, 2 the pager, and any other value builds neither,
     * which isViewerMissing then reports. It ends by starting the first menu show and applying the
     * orientation setting.
     */
    protected final void initViews(LineMangaViewerMenu.LineMangaMenuListener menuListener, EndGuideView.EndGuideViewListener scrollListener) {
        loadingBar = (ProgressBar) findViewById(R.id.LoadingProgressBar);
        loadingBar.setVisibility(View.GONE);
        viewerMenu = (LineMangaViewerMenu) findViewById(R.id.webtoon_menu);
        viewerMenu.setOnWebtoonMenuListener(menuListener);
        if (statusBarAtTop) { // move menu down below status bar.
            int statusBarHeight = getStatusBarHeight();
            viewerMenu.setPadding(0, statusBarHeight, 0, 0);
        }
        likeLayout = (LinearLayout) findViewById(R.id.like_layout);
        likeImage = (ImageView) findViewById(R.id.like_layout_image);
        likeText = (TextView) findViewById(R.id.like_layout_text);

        if (readMode == 1) {
            scrollView = (VerticalLineMangaImagesScrollView) findViewById(R.id.ToonImagesScrollView);
            scrollView.setOnImageScrollListener(this);
            scrollView.setImageListener(this);
            scrollView.setOnShowMenuAreaClickListener(this);
            scrollView.setEndGuideViewListener(scrollListener);
            viewerMenu.setSeekBarVisibility(View.GONE);
        } else if (readMode == 2) {
            pager = (RecyclerViewPager) findViewById(R.id.list);


            // A horizontal layout with reverse layout runs the pages from right to left.
            PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
            layoutManager.extraLayoutSpace = 10;
            pager.setLayoutManager(layoutManager);
            pager.setHasFixedSize(true);
            pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
                @Override
                public final void onPageChanged(int oldPosition, int newPosition) {
                    // Negative positions are ignored. In the double pager the spread index becomes
                    // a page index before the 1-based label, while the seek bar keeps the raw
                    // adapter position. Arriving on the last item, the end guide, forces the menu
                    // on; leaving it hides the menu at once.
                    if (newPosition >= 0) {
                        int max = getPageCount();
                        int page;
                        if (viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER)
                            page = BitmapUtils.getAdjustedPageIndex(newPosition, getPageCount(), startPoint, false, true, false, false);
                        else
                            page = newPosition;
                        page++;
                        viewerMenu.setPageNumber(page, max);
                        viewerMenu.setSeekBarProgress(newPosition);
                        // show menu for ending guide
                        if (newPosition == pager.getAdapter().getItemCount() - 1) {
                            toggleMenu(true, false);
                        } else if (oldPosition == pager.getAdapter().getItemCount() - 1) {
                            hideMenuImmediately();
                        }
                    }
                }
            });
            pager.setOnScrolledListener(new RecyclerViewPager.OnScrolledListener() {
                @Override
                public final void onScrolled(boolean isScrolling) {
                    // Once scrolling stops the menu is hidden even on the end guide, because
                    // hideMenuImmediately forces the hide.
                    if (!isScrolling) {
                        hideMenuImmediately();
                    }
                }
            });
            readModeImage = (ImageView) findViewById(R.id.read_mode_img);
            readModeText = (TextView) findViewById(R.id.read_mode_text);
            readModeImage.setImageResource(R.drawable.viewer_arrow_left);
            readModeText.setText(R.string.horizontal_read);

            // The thumbnail overlay starts configured for the vertical pager.
            thumbImage = (AspectRatioImageView) findViewById(R.id.image_thumb);
            thumbImage.setViewerType(ViewerType.VERTICAL_PAGER);
        }
        readModeLayout = (LinearLayout) findViewById(R.id.read_mode);
        // showMenu(true) delays the first display; vertical scrolling is switched on only in
        // readMode 1.
        showMenu(true);
        setVerticalScrollState(readMode == 1);
        if (Utils.isAutoRotationEnabled(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // switch into portrait mode depending on user setting
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * With firstTime it waits 200 ms, fades the read mode label, shows the menu and schedules an
     * auto-hide 2000 ms later through hideMenuRunnable, which updateMenuVisibility can cancel.
     * Otherwise the menu is shown at once with show(true, ...). In both cases the orientation is
     * reapplied right away.
     */
    protected void showMenu(boolean firstTime) {
        if (firstTime) {
            viewerMenu.postDelayed(new Runnable() {
                public void run() {
                    // make read mode text and image disappear
                    animateReadModeLayout();
                    viewerMenu.show(false, BaseLineMangaViewActivity.this);
                    // hide menu after 2 seconds
                    hideMenuRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The auto-hide leaves the menu up while the end guide is showing.
                            hideMenuDelayed();
                        }
                    };
                    viewerMenu.postDelayed(hideMenuRunnable, 2000);
                }
            }, 200);
        } else {
            viewerMenu.show(true, this);
        }
        updateOrientation();
    }

    @Override
    public final void onDialogCancelled(AlertDialogFragment dialog) {
        finish();
    }

    /**
     * Every button finishes the activity, and only the positive one opens the market first;
     * cancelling also finishes, so the alert from handleErrorCode closes the viewer when dismissed
     * either way.
     */
    @Override
    public final void onDialogButtonClick(AlertDialogFragment dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Utils.openMarket(this);
        }
        finish();
    }

    /**
     * Follows the system auto-rotate setting: sensor orientation when it is on, portrait when it
     * is off. The rotation observer, onResume and showMenu call it.
     */
    protected final void updateOrientation() {
        if (Utils.isAutoRotationEnabled(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // switch into portrait mode depending on user setting
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Cancels queued requests with 2 when useRestrictedMode is set and with 3 otherwise;
     * setVerticalScrollState clears the flag during initViews, so later calls pass 3 unless a
     * subclass sets it again.
     */
    protected final void saveReadMode() {
        int displayMode = useRestrictedMode ? 2 : 3;
        DataController.getInstance().networkController.cancelAll(displayMode);
    }

    /**
     * True when neither viewer was built; onResume and onActivityResult use it to decide whether
     * to reload the episode.
     */
    protected final boolean isViewerMissing() {
        return pager == null && scrollView == null;
    }

	@Override
	public final void onImageError(Request request) {
		// The retry budget is spent one resend at a time: retryCount 2 leads to resends at 1 and
		// at 0, and the third failure hides the loading bar. Requests of other types count as 0
		// and only hide the bar. Each resend calls resetStatus first and then sends with 3.
		int retryCount = 0;
		if (request instanceof ImageRequest) {
			retryCount = ((ImageRequest) request).retryCount;
		} else if (request instanceof ImageEventRequest) {
			retryCount = ((ImageEventRequest) request).retryCount;
		}
		if (retryCount > 0) {
			if (request instanceof ImageRequest) {
				ImageRequest imageRequest = (ImageRequest) request;
				if (imageRequest.retryCount > 0)
					imageRequest.retryCount--;
			} else if (request instanceof ImageEventRequest) {
				ImageEventRequest imageEventRequest = (ImageEventRequest) request;
				if (imageEventRequest.retryCount > 0)
					imageEventRequest.retryCount--;
			}
			request.resetStatus();
			DataController.getInstance().sendRequest(request, 3);
		} else {
			loadingBar.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onImageLoaded(Request request) {
		// The request's height field serves as the index of the loaded image. Without hasPagesFlag
		// any load hides the loading bar; with it, vertical mode waits for index getPageCount() -
		// 2 (18 of 20 pages) and the pager modes wait for index 1.
		int index = 0;
		if (request instanceof ImageRequest) {
			index = ((ImageRequest) request).height;
		} else if (request instanceof ImageEventRequest) {
			index = ((ImageEventRequest) request).height;
		}
        if (readMode == 1) {
            if (!hasPagesFlag) {
                loadingBar.setVisibility(View.GONE);
            } else if (index == getPageCount() - 2) {
                loadingBar.setVisibility(View.GONE);
            }
        } else {
            if (!hasPagesFlag) {
                loadingBar.setVisibility(View.GONE);
            } else if (index == 1) {
                loadingBar.setVisibility(View.GONE);
            }
        }
	}

    @Override
    public final void onShowMenuAreaClick() {
        // A tap on the menu area hides a shown menu, except on the end guide, and otherwise shows
        // it with the seek bar reset.
        if (viewerMenu.shown) {
            updateMenuVisibility(false);
        } else {
            toggleMenu(false, true);
        }
    }

    @Override
    public final void onScroll(int prevOffset, int currentOffset,
                              int currentInindex, int painted, int maxPaintedIndex, float rate, float pageOffset) {
        DebugLog.log("%d %d %d %d %d", prevOffset, currentOffset, currentInindex, painted, maxPaintedIndex);
        // Only events with prevOffset >= 0 are handled. In vertical mode the offsets steer jumps:
        // a move from 0 to 1 on a new page scrolls back to that page when external storage is not
        // mounted; reaching 2 on the same page scrolls on to the next page once, remembered in
        // lastSeekPage; reaching 2 on a different page scrolls to prevOffset.
        if (prevOffset >= 0) {
            if (readMode == 1) {
                if (currentOffset == 1 && prevOffset == 0 && currentPageIndex != prevOffset) {
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        scrollView.scrollToPage(prevOffset);
                    }
                } else if (currentOffset == 2 && currentPageIndex == prevOffset && lastSeekPage != prevOffset + 1) {
                    scrollView.scrollToPage(prevOffset + 1);
                    lastSeekPage = prevOffset + 1;
                } else if (currentOffset == 2 && currentPageIndex != prevOffset) {
                    scrollView.scrollToPage(prevOffset);
                    lastSeekPage = prevOffset + 1;
                }
            }
            // Recorded after the checks above, so they compare against the previous page.
            currentPageIndex = prevOffset;
            // the end of the episode has been reached
            boolean isCurrent = (readMode == 1 && Math.abs(painted - maxPaintedIndex) <= 2)
                    || (readMode == 2 && currentInindex == 0);
            // In vertical mode the end counts as reached when painted is within 2 of
            // maxPaintedIndex (48 of 50 qualifies, 47 does not); in pager mode when currentInindex
            // is 0. The menu is then forced on. Otherwise, when not dragging and the reported
            // offset exceeds 2 in either direction, the menu is hidden unless the end guide is
            // showing.
            if (isCurrent) {
                this.pageOffset = pageOffset;
                toggleMenu(true, true);
            } else if (!dragging && Math.abs(pageOffset) > 2) {
                this.pageOffset = pageOffset;
                updateMenuVisibility(false);
            }
        }
    }


	/**
	 * Each share target builds its own ShareUtil and shares bookId under the subclass's item type.
	 */
	@Override
	public final void onTalkSelected() {
		ShareUtil shareUtil = new ShareUtil(this);
		shareUtil.shareToLineTalk(getItemType(), bookId, getSupportFragmentManager());
	}

	@Override
	public final void onTimelineSelected() {
		ShareUtil shareUtil = new ShareUtil(this);
		shareUtil.shareToLineTimeline(getItemType(), bookId, getSupportFragmentManager());
	}

	@Override
	public final void onTwitterSelected() {
		ShareUtil shareUtil = new ShareUtil(this);
		shareUtil.shareToTwitter(getItemType(), bookId, getSupportFragmentManager());
	}

	@Override
	public final void onFacebookSelected() {
		ShareUtil shareUtil = new ShareUtil(this);
		shareUtil.shareToFacebook(getItemType(), bookId, getSupportFragmentManager());
	}

    protected abstract ItemType getItemType();

    /**
     * Returns false only for "10007" when AppConfig.isGlobal() is false, after showing an alert
     * whose buttons and cancel finish the activity. Every other path returns true, after a toast,
     * the default error, or a forced logout for "10008"; a null code gets the default error.
     */
    protected final boolean handleErrorCode(String errorCode) {
        if (errorCode != null) {
            if ("10007".equals(errorCode)) {
                if (!AppConfig.isGlobal()) {
                    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
                    builder.setMessage(R.string.error_feature_not_supported);
                    builder.setPositiveButton(R.string.update);
                    builder.setCancelButton();
                    AlertDialogFragment dialog = builder.build();
                    dialog.show(getSupportFragmentManager(),
                            "dialog_tag_no_service_region_message");
                    return false;
                } else {
                    Toast.makeText(this, getString(R.string.error_book_not_supported),
                            Toast.LENGTH_SHORT).show();
                }
            } else if ("10010".equals(errorCode)) {
                Toast.makeText(this, getString(R.string.error_reading_ahead_restricted),
                        Toast.LENGTH_SHORT).show();
            } else if ("10012".equals(errorCode)
                    || "10011".equals(errorCode)) {
                Toast.makeText(this, getString(R.string.error_no_service_region),
                        Toast.LENGTH_SHORT).show();
            } else if ("10008".equals(errorCode)) {
                LineManga.getInstance().logout(true);
            } else {
                Utils.showDefaultError(this);
            }
        } else {
            Utils.showDefaultError(this);
        }
        return true;
    }

    /**
     * Shows the on or off heart and text, then plays the fade; fillAfter keeps the faded state and
     * the end listener sets the layout INVISIBLE, which is why each call first sets it VISIBLE
     * again.
     */
    protected final void showLikeAnimation(boolean isActive) {
        // which image and text should be shown?
        int imgIndex = isActive ? R.drawable.viewer_heart_large_on : R.drawable.viewer_heart_large_off;
        int textIndex = isActive ? R.string.liked : R.string.unliked;
        likeImage.setImageResource(imgIndex);
        likeText.setText(textIndex);
        likeLayout.setVisibility(View.VISIBLE);
        // update like layout
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit_delay);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeLayout.setVisibility(View.INVISIBLE);
            }
        });
        anim.setFillAfter(true);
        likeLayout.startAnimation(anim);
    }

    /**
     * Sets this activity as the dialog's listener, so the share methods above receive the user's
     * choice.
     */
    protected final void showShareDialog(boolean showReadAheadMessage) {
        ShareDialog dialog = new ShareDialog();
        dialog.listener = this;
        ShareDialog.showOnce(getSupportFragmentManager(), dialog);
    }


    /**
     * Clears useRestrictedMode on every call, but changes scrolling only in vertical mode with
     * external storage mounted; otherwise the scroll view keeps its state.
     */
    protected final void setVerticalScrollState(boolean resetPh) {
        useRestrictedMode = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && readMode == 1) {
            scrollView.setScrollEnabled(resetPh);
        }
    }

    // update menu from viewer
    private void toggleMenu(boolean forceVisibility, boolean resetSeekBar) {
        // forceVisibility shows the menu in its end-guide form; otherwise that form is used only
        // when the end guide is on screen, judged by the scroll view's end guide margin or by the
        // pager sitting on its last item. The end-guide form zeroes pageOffset, and buttons
        // disabled by updateMenuVisibility are enabled again.
        DebugLog.trace();
        if (viewerMenu != null) {
            boolean last = forceVisibility;
            if (!last) {
                if ((readMode == 1 && scrollView.getEndGuideMarginTop() == 0) || (readMode == 2 && pager.getCurrentPosition() == pager.getAdapter().getItemCount() - 1)) {
                    last = true;
                } else {
                    last = false;
                }
            }

            if (last) {
                pageOffset = 0;
            }
            viewerMenu.show(last, this);
            if (readMode == 2 && resetSeekBar) {
                viewerMenu.resetSeekBar();
            }
            viewerMenu.setButtonClickable(true);
        }
    }

    /**
     * Hides even while the end guide is showing.
     */
    protected final void hideMenuImmediately() {
        updateMenuVisibility(true);
    }

    /**
     * Leaves the menu up while the end guide is showing.
     */
    protected final void hideMenuDelayed() {
        updateMenuVisibility(false);
    }

    private void updateMenuVisibility(boolean showImmediately) {
        // Hides the menu unless it sits on the end guide and showImmediately is false. When hide
        // reports done, the pending 2-second auto-hide is cancelled and cleared so it cannot fire
        // later. The menu content is hidden and the buttons stay disabled until toggleMenu enables
        // them.
        DebugLog.trace();

        if (viewerMenu != null) {
            boolean atLastPage = (readMode == 1 && scrollView.getEndGuideMarginTop() == 0) || (readMode == 2 && pager.getCurrentPosition() == pager.getAdapter().getItemCount() - 1);
            boolean animate = !atLastPage || showImmediately;
            if (animate) {
                // hide menu
                boolean done = viewerMenu.hide(atLastPage, this);
                if (done && hideMenuRunnable != null) {
                    // no need to hide menu after 2 seconds
                    viewerMenu.removeCallbacks(hideMenuRunnable);
                    hideMenuRunnable = null;
                }
                viewerMenu.hideMenuContent();
                // disable all buttons during animation
                viewerMenu.setButtonClickable(false);
            }
        }
    }

    /**
     * The pager takes precedence: if it exists but holds no LayoutAdapter, null is returned
     * without checking the scroll view. onConfigurationChanged checks for null before using the
     * result.
     */
    protected EndGuideView getEndGuideView() {
        if (pager != null) {
            RecyclerView.Adapter adapter = pager.getAdapter();
            if (adapter instanceof LayoutAdapter)
                return ((LayoutAdapter) adapter).endGuideView;
        } else if (scrollView != null)
            return scrollView.getEndGuideView();

        // no end guide view in this case
        return null;
    }

    /**
     * Lays the window out over the whole screen, past its limits, and hides the status bar.
     */
    protected final void setFullscreenFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

   /* Viewer Mode Change Stuff */

    protected abstract void onViewerChanged();

    /**
     * Tap handler that setupEndGuide passes to each LayoutAdapter it builds. Previous and next
     * taps scroll in the current layout's direction and then force the menu hidden; the centre tap
     * toggles the menu.
     */
    EpubViewClickListener clickListener = new EpubViewClickListener() {
        @Override
        public final void onPreviousPageRequested() {
            switch (viewerType) {
                case HORIZONTAL_SINGLE_PAGER:
                case HORIZONTAL_DOUBLE_PAGER:
                    pager.scrollLeftPage();
                    break;
                case VERTICAL_PAGER:
                    pager.scrollPrevVertical();
                    break;
                default:
                    break;
            }
            hideMenuImmediately();
        }

        @Override
        public final void onCenterTapped() {
            if (viewerMenu.shown) {
                hideMenuDelayed();
            } else {
                toggleMenu(false, true);
            }
        }

        @Override
        public final void onPageTapBlocked() {
            switch (viewerType) {
                case HORIZONTAL_SINGLE_PAGER:
                case HORIZONTAL_DOUBLE_PAGER:
                    pager.scrollRightPage();
                    break;
                case VERTICAL_PAGER:
                    pager.scrollNextVertical();
                    break;
                default:
                    break;
            }
            hideMenuImmediately();
        }

        @Override
        public final void onSideTapped(boolean animated) {
            // Side taps swap between the vertical and double pagers through loadViewerTransition;
            // the double pager's spread position is turned into a page index first, while the
            // vertical pager's position already is one. The switch itself happens in the image
            // callback, so onViewerChanged and the listener update here may run before viewerType
            // changes. In the single pager a side tap switches nothing but still runs them.
            if (viewerType == ViewerType.VERTICAL_PAGER) {
                loadViewerTransition(pager.getCurrentPosition(), ViewerType.HORIZONTAL_DOUBLE_PAGER, false);
            } else if (viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER) {
                int pageIndex = BitmapUtils.getAdjustedPageIndex(pager.getCurrentPosition(), getPageCount(), startPoint, false, animated, false, false);
                loadViewerTransition(pageIndex, ViewerType.VERTICAL_PAGER, animated);
            }
            onViewerChanged();
            getEndGuideView().setEndGuideViewListener(getEndGuideListener());
        }

        @Override
        public final void onLinkClicked(String url) {
        }
    };

    /**
     * Keeps the transition Target referenced, since Picasso holds Targets only weakly and the
     * callback could otherwise be lost.
     */
    Target pageTarget;

    // loads the current page and animates the thumbnail while switching between vertical and double pager
    private void loadViewerTransition(final int pageIndex, final ViewerType pageType, final boolean pageAnimate) {
        // Acts only when switching between the double and vertical pagers and pageIndex names an
        // existing non-null image; otherwise no switch happens. The page bitmap goes onto
        // thumbImage, placed where the page sits in the current layout, and is animated into the
        // new layout while the pager switches.
        String url = null;

        if ((viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER
                && pageType == ViewerType.VERTICAL_PAGER) ||
                (viewerType == ViewerType.VERTICAL_PAGER
                        && pageType == ViewerType.HORIZONTAL_DOUBLE_PAGER)) {
            if (pageIndex < getImages().size()) {
                Image image = getImages().get(pageIndex);
                if (image != null) {
                    url = image.url;
                }
            }
        }
        if (url != null) {
            pageTarget = new Target() {
                @Override
                public final void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    thumbImage.setImageBitmap(bitmap);
                    // Toward the vertical pager, the thumbnail starts at the page's spot in the
                    // spread, a right page at half the screen width (540 px on a 1080 px screen);
                    // the pager switches only when the scale animation ends, and the thumbnail is
                    // hidden 500 ms later.
                    if (pageType == ViewerType.VERTICAL_PAGER) {
                        PointF size = BitmapUtils.getImageSize(bitmap, screenWidth, screenHeight);
                        PointF offset = BitmapUtils.getImageOffset(bitmap, screenWidth, screenHeight);
                        float x = offset.x;
                        float y = offset.y;
                        if (!BitmapUtils.isLeftPage(pageIndex, startPoint))
                            x = (screenWidth / 2);
                        thumbImage.applyTransform(screenWidth, screenHeight, (int) size.x, (int) size.y, x, y);
                        thumbImage.animateScale(screenWidth, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                switchToVerticalPager(pageAnimate);
                                thumbImage.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        thumbImage.setVisibility(View.GONE);
                                        thumbImage.setImageBitmap(null);
                                    }
                                }, 500);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                    } else if (pageType == ViewerType.HORIZONTAL_DOUBLE_PAGER) {
                        // Toward the double pager, the thumbnail starts as the full-width page of
                        // the vertical pager, aligned to the top of the view at the vertical
                        // centre: on a 1080 x 1920 screen an 800 x 1200 bitmap is 1620 px tall
                        // there, and heightSize is 1920 * 1200 / 800 = 2880, never less than the
                        // screen height.
                        int heightSize = screenHeight * bitmap.getHeight() / bitmap.getWidth();
                        if (heightSize < screenHeight)
                            heightSize = screenHeight;
                        thumbImage.applyTransformWithOffsetY(screenWidth, heightSize, screenWidth, screenWidth * bitmap.getHeight() / bitmap.getWidth(), ViewUtils.findVerticalCenterView(pager).getTop());
                        PointF size = BitmapUtils.getImageSize(bitmap, screenWidth, screenHeight);
                        PointF offset = BitmapUtils.getImageOffset(bitmap, screenWidth, screenHeight);
                        float x = offset.x;
                        float y = offset.y;
                        // For a left page the neighbour at pageIndex - 1 is fetched, otherwise the
                        // one at pageIndex + 1, so the other half of the spread is cached before
                        // the double pager binds it.
                        boolean pair = BitmapUtils.isLeftPage(pageIndex, startPoint);
                        if (!pair)
                            x = (screenWidth / 2);
                        // prefetch the other page of the spread
                        if (pair && (pageIndex - 1) >= 0) {
                            Image image = getImages().get(pageIndex - 1);
                            if (image != null) {
                                LineManga.getPicasso().load(image.url).fetch();
                            }
                        }
                        if (!pair && (pageIndex + 1) < getImages().size()) {
                            Image image = getImages().get(pageIndex + 1);
                            if (image != null) {
                                LineManga.getPicasso().load(image.url).fetch();
                            }
                        }
                        thumbImage.animateZoomToPoint((int) size.y, (int) size.x, (int) x, (int) y, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                thumbImage.setVisibility(View.GONE);
                                thumbImage.setImageBitmap(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                        // Unlike the vertical case, the pager switches right away while the zoom
                        // runs, and the thumbnail is cleared when the zoom ends.
                        switchToDoublePager();
                    }
                    // The thumbnail becomes visible only after either branch has set its
                    // transform.
                    thumbImage.setVisibility(View.VISIBLE);
                }

                @Override
                public final void onBitmapFailed(Drawable drawable) {
                    // Without a bitmap the switch still happens, only without the thumbnail
                    // animation.
                    if (pageType == ViewerType.VERTICAL_PAGER) {
                        switchToVerticalPager(pageAnimate);
                    } else {
                        switchToDoublePager();
                    }
                }
            };
            LineManga.getPicasso().load(url).into(pageTarget);
        }
    }

    /**
     * Page list used to rebuild the pager; setupEndGuide and LayoutAdapter change it by removing
     * and appending the end guide placeholder.
     */
    protected abstract List<Image> getImages();

    protected abstract int getRestoreViewerType();

    /**
     * Saves where the reader is in the episode; a viewer that keeps no reading data leaves it empty.
     */
    protected void saveReadingData() {
    }

    /**
     * True when position is the pager's last item, the end guide.
     */
    protected final boolean isSpreadPage(int position) {
        return pager != null && pager.getAdapter() != null && position == pager.getAdapter().getItemCount() - 1;
    }

    /**
     * Vertical mode checks the scroll view's end guide margin; any other readMode checks whether
     * the pager sits on its last item.
     */
    protected final boolean isEndGuideShowing() {
        if (readMode == 1) {
            return scrollView != null && scrollView.getEndGuideMarginTop() == 0;
        }
        return pager != null && isSpreadPage(pager.getCurrentPosition());
    }



    /**
     * viewerType is set before setupEndGuide because the adapter built there, and its bindings,
     * read it; leaving the double pager passes true, so the spread position is converted to a
     * page. The pager then turns vertical and unreversed, rebinds, and the read mode label is
     * updated and faded.
     */
    final void switchToVerticalPager(boolean animated) {
        final boolean double_to_single = viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER;
        previousViewerType = viewerType;
        viewerType = ViewerType.VERTICAL_PAGER;
        setupEndGuide(getImages(), double_to_single, animated);
        ((LinearLayoutManager) pager.getLayoutManager()).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) pager.getLayoutManager()).setReverseLayout(false);
        pager.getAdapter().notifyDataSetChanged();
        readModeImage.setImageResource(R.drawable.viewer_arrow_vertical);
        readModeText.setText(R.string.vertical_read);
        animateReadModeLayout();
    }


    /**
     * From a single or vertical pager, single_to_double tells setupEndGuide to clamp the position
     * with clampPageIndex unless it is the end guide. The layout goes back to reversed horizontal,
     * and the label fades only when coming from the vertical pager.
     */
    final void switchToDoublePager() {
        final boolean single_to_double = viewerType == ViewerType.HORIZONTAL_SINGLE_PAGER ||
                viewerType == ViewerType.VERTICAL_PAGER;
        final boolean vertical_to_double = viewerType == ViewerType.VERTICAL_PAGER;
        previousViewerType = viewerType;
        viewerType = ViewerType.HORIZONTAL_DOUBLE_PAGER;
        setupEndGuide(getImages(), single_to_double, true);
        ((LinearLayoutManager) pager.getLayoutManager()).setOrientation(LinearLayoutManager.HORIZONTAL);
        ((LinearLayoutManager) pager.getLayoutManager()).setReverseLayout(true);
        pager.getAdapter().notifyDataSetChanged();
        readModeImage.setImageResource(R.drawable.viewer_arrow_left);
        readModeText.setText(R.string.horizontal_read);
        if (vertical_to_double) {
            animateReadModeLayout();
        }
    }

    /**
     * Plays the delayed fade on the read mode label; fillAfter keeps it faded after the animation
     * ends.
     */
    protected final void animateReadModeLayout() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_exit_delay);
        anim.setFillAfter(true);
        readModeLayout.startAnimation(anim);
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The screen size is refreshed before any early return, so LayoutAdapter sizes pages for
        // the new orientation.
        int screenWidth = Utils.getScreenWidth(this);
        int screenHeight = Utils.getScreenHeight(this);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Nothing else happens until the menu and an end guide exist.
        if (viewerMenu == null || getEndGuideView() == null)
            return;
        if (pager == null && scrollView == null) return;
        if (readMode == 2 && pager != null) {
            // Landscape on a tablet whose resources report landscape gets the double pager.
            // Otherwise it gets the double pager only if one was active at onPause and the resume
            // was less than 500 ms ago, and the vertical pager in all other cases.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if ((Utils.isTablet(this) && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {
                    switchToDoublePager();
                } else {
                    if (wasDoublePager) {
                        switchToDoublePager();
                    } else {
                        switchToVerticalPager(false); // Rotation to landscape
                    }
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait returns to the single pager, set up here in the same steps as the
                // switch methods: the double pager's spread position is converted, and the label
                // fades only when leaving the vertical pager.
                final boolean double_to_single = viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER;
                final boolean vertical_to_single = viewerType == ViewerType.VERTICAL_PAGER;
                previousViewerType = viewerType;
                viewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;
                setupEndGuide(getImages(), double_to_single, true);
                ((LinearLayoutManager) pager.getLayoutManager()).setOrientation(LinearLayoutManager.HORIZONTAL);
                ((LinearLayoutManager) pager.getLayoutManager()).setReverseLayout(true);
                pager.getAdapter().notifyDataSetChanged();
                readModeImage.setImageResource(R.drawable.viewer_arrow_left);
                readModeText.setText(R.string.horizontal_read);
                if (vertical_to_single) {
                    animateReadModeLayout();
                }
            }
        } else if (readMode == 1 && scrollView != null) {
            // The vertical scroll view reattaches its own end guide instead.
            scrollView.attachEndGuide();
        }
        // setupEndGuide built a new EndGuideView, so after the subclass reacts the listener is set
        // on the current one; the menu's static state is reset last.
        onViewerChanged();
        getEndGuideView().setEndGuideViewListener(getEndGuideListener());
        LineMangaViewerMenu.reset();
    }

    /**
     * Adapter over either a page list or a spread list, chosen by the constructor; the other list
     * stays null, and counts, view types and binding check images first. The given list is kept,
     * not copied, so setEndGuideView's placeholder lands in the caller's list. Binding casts
     * context to BaseLineMangaViewActivity to read viewerType and screen size, so the context must
     * be one.
     */
    public static class LayoutAdapter extends RecyclerView.Adapter {
        private final Context context;
        private List<ImagePair> pairs;
        private List<Image> images;
        EpubViewClickListener clickListener;
        final RecyclerViewPager pager;

        /**
         * A null list becomes an empty one, giving zero items.
         */
        public LayoutAdapter(Context context, RecyclerViewPager recyclerView, ArrayList<ImagePair> images, EpubViewClickListener listener) {
            this.context = context;
            this.pairs = images == null ? new ArrayList<ImagePair>() : images;
            this.pager = recyclerView;
            this.clickListener = listener;
        }

        public LayoutAdapter(Context context, RecyclerViewPager recyclerView, List<Image> images, EpubViewClickListener listener) {
            this.context = context;
            this.images = images == null ? new ArrayList<Image>() : images;
            this.pager = recyclerView;
            this.clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            return images != null ? images.size() : pairs != null ? pairs.size() : 0;
        }

        @Override
        public final int getItemViewType(int position) {
            return images != null ? images.get(position).viewType : pairs != null ? pairs.get(position).viewType : 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Every end guide item uses the single endGuideView, which setEndGuideView must set
            // before the guide is bound; any view type other than 0 or 2 returns null.
            RecyclerView.ViewHolder viewHolder = null;
            // 0: page image, 2: end guide
            if (viewType == 0) {
                ItemViewer view = new ItemViewer(context);
                viewHolder = new SimpleViewHolder(view);
            } else if (viewType == 2) {
                viewHolder = new SimpleViewHolder(endGuideView);
            }
            return viewHolder;
        }

        /**
         * One flag shared by every error page's touch listener in this adapter.
         */
        boolean isTouching; // set on touch down, cleared on move

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Binding reads the activity's viewerType at bind time, which is why the switch
            // methods call notifyDataSetChanged after changing it. Items are cast to Image or
            // ImagePair by that type, so the adapter's list must match it.
            final SimpleViewHolder dataHolder = (SimpleViewHolder) holder;
            View itemView = dataHolder.itemView;
            if (itemView instanceof ItemViewer && (images != null || pairs != null)) {
                final ItemViewer view = (ItemViewer) itemView;
                BaseImageItem item;
                if (images != null) {
                    item = images.get(position);
                } else {
                    item = pairs.get(position);
                }
                // zoomImage is null when the item view has no R.id.image, and then nothing is
                // loaded.
                if (dataHolder.zoomImage != null && item != null) {
                    dataHolder.zoomImage.setViewerType(((BaseLineMangaViewActivity) context).viewerType);
                    switch (((BaseLineMangaViewActivity) context).viewerType) {
                        case HORIZONTAL_SINGLE_PAGER: {
                            Image image = (Image) item;
                            view.setLayoutParams(new ViewGroup.LayoutParams(((BaseLineMangaViewActivity) context).screenWidth, ((BaseLineMangaViewActivity) context).screenHeight));
                            loadImage(image, dataHolder, position);
                            break;
                        }
                        case HORIZONTAL_DOUBLE_PAGER: {
                            final ImagePair pair = (ImagePair) item;
                            view.setLayoutParams(new ViewGroup.LayoutParams(((BaseLineMangaViewActivity) context).screenWidth, ((BaseLineMangaViewActivity) context).screenHeight));
                            // The left bitmap is loaded first and the right one is requested only
                            // after it arrives or fails. Both are then merged at the pager size, a
                            // page that failed left blank. Targets are stored on the pair so
                            // Picasso's weak references survive until the merge, and they are
                            // cleared afterwards.
                            if (pair != null && (pair.getLeftImage() != null || pair.getRightImage() != null)) {
                                dataHolder.progressView.setVisibility(View.VISIBLE);
                                dataHolder.zoomImage.setImageBitmap(null);
                                if (pair.getLeftImage() != null) {
                                    final Target rightTarget = new Target() {
                                        @Override
                                        public final void onPrepareLoad(Drawable placeHolderDrawable) {
                                        }

                                        @Override
                                        public final void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                            pair.setRightBitmap(bitmap);
                                            showMerged(pair, dataHolder, pair.getLeftBitmap(), pair.getRightBitmap());
                                        }

                                        @Override
                                        public final void onBitmapFailed(Drawable drawable) {
                                            showMerged(pair, dataHolder, pair.getLeftBitmap(), null);
                                        }
                                    };
                                    final Target leftTarget = new Target() {
                                        @Override
                                        public final void onPrepareLoad(Drawable placeHolderDrawable) {
                                        }

                                        @Override
                                        public final void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                            pair.setLeftBitmap(bitmap);
                                            if (pair.getRightImage() != null) {
                                                LineManga.getPicasso().load(pair.getRightImage().url).priority(Picasso.Priority.HIGH).into(rightTarget);
                                            } else {
                                                showMerged(pair, dataHolder, pair.getLeftBitmap(), null);
                                            }
                                        }

                                        @Override
                                        public final void onBitmapFailed(Drawable drawable) {
                                            pair.setLeftBitmap(null);
                                            if (pair.getRightImage() != null) {
                                                LineManga.getPicasso().load(pair.getRightImage().url).priority(Picasso.Priority.HIGH).into(rightTarget);
                                            } else {
                                                dataHolder.progressView.setVisibility(View.GONE);
                                                pair.setLeftTarget(null);
                                                pair.setRightTarget(null);
                                            }
                                        }
                                    };
                                    pair.setLeftTarget(leftTarget);
                                    pair.setRightTarget(rightTarget);
                                    LineManga.getPicasso().load(pair.getLeftImage().url).priority(Picasso.Priority.HIGH).into(leftTarget);
                                } else if (pair.getRightImage() != null) {
                                    // A spread with only a right page loads it at normal priority
                                    // and merges it with an empty left half; a failure merges two
                                    // empty halves.
                                    final Target rightTarget = new Target() {
                                        @Override
                                        public final void onPrepareLoad(Drawable placeHolderDrawable) {
                                        }

                                        @Override
                                        public final void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                            pair.setRightBitmap(bitmap);
                                            showMerged(pair, dataHolder, null, pair.getRightBitmap());
                                        }

                                        @Override
                                        public final void onBitmapFailed(Drawable drawable) {
                                            showMerged(pair, dataHolder, null, null);
                                        }
                                    };
                                    pair.setRightTarget(rightTarget);
                                    LineManga.getPicasso().load(pair.getRightImage().url).priority(Picasso.Priority.NORMAL).into(rightTarget);
                                }
                            }
                            break;
                        }
                        case VERTICAL_PAGER: {
                            Image image = (Image) item;
                            // Page height follows the image's aspect ratio at full screen width
                            // but never drops below the screen height: on a 1080 x 1920 screen an
                            // 800 x 1200 image gives 1620, which is raised to 1920. image.width
                            // must not be 0, because the integer division would throw.
                            int height = ((BaseLineMangaViewActivity) context).screenWidth * image.height / image.width;
                            if (height < ((BaseLineMangaViewActivity) context).screenHeight) {
                                height = ((BaseLineMangaViewActivity) context).screenHeight;
                            }
                            view.setLayoutParams(new ViewGroup.LayoutParams(((BaseLineMangaViewActivity) context).screenWidth, height));
                            loadImage(image, dataHolder, position);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // The zoom image and the item view are tied to the pager, and taps go to the
                // activity's clickListener.
                dataHolder.zoomImage.setOnMovingListener(pager);
                view.setParentView(pager);
                view.setEpubViewClickListener(clickListener);
            }
            if (itemView instanceof EndGuideView) {
                // An end guide that offers a next episode gets footer buttons matching the pager
                // direction: horizontal for both horizontal pagers, vertical for the vertical
                // pager.
                EndGuideView.EndGuideFooterType type = ((EndGuideView) itemView).getEndGuideFooterType();
                if (type == EndGuideView.EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE || type == EndGuideView.EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE) {
                    switch (((BaseLineMangaViewActivity) context).viewerType) {
                        case HORIZONTAL_SINGLE_PAGER:
                        case HORIZONTAL_DOUBLE_PAGER:
                            ((EndGuideView) itemView).setFooterButtons(EndGuideView.EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE);
                            break;
                        case VERTICAL_PAGER:
                            ((EndGuideView) itemView).setFooterButtons(EndGuideView.EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /** Shows the two pages merged at the pager's size and lets go of the pair's targets. */
        private void showMerged(ImagePair pair, SimpleViewHolder dataHolder, Bitmap left, Bitmap right) {
            dataHolder.zoomImage.setImageBitmap(BitmapUtils.combinePages(left, right, pager.getWidth(), pager.getHeight(), null));
            dataHolder.progressView.setVisibility(View.GONE);
            pair.setLeftTarget(null);
            pair.setRightTarget(null);
        }

        /**
         * Loads one page into the holder's zoom image at high priority, with the progress view
         * driven by the callback, then fetches the neighbouring pages. It indexes images, so only
         * the page-list bindings may call it.
         */
        private void loadImage(final Image image, final SimpleViewHolder dataHolder, final int position) {
            LineManga.getPicasso().load(image.url).priority(Picasso.Priority.HIGH).into(dataHolder.zoomImage,
                    new PicassoLoadingViewHoldCallback(dataHolder.progressView) {
                        @Override
                        public final void onSuccess() {
                            super.onSuccess();
                            View itemView = dataHolder.itemView;
                            if (itemView instanceof ItemViewer) {
                                // A successful load drops any touch listener left from an earlier
                                // failure on this recycled view.
                                itemView.setOnTouchListener(null);
                            }
                        }

                        @Override
                        public final void onError() {
                            super.onError();
                            View itemView = dataHolder.itemView;
                            if (itemView instanceof ItemViewer) {
                                // After a failure, a raw touch listener maps x to navigation:
                                // below 7/20 of the pager width goes back, above 13/20 goes
                                // forward, and anything else counts as a centre tap (on a 1080 px
                                // pager, under 378, over 702). It returns false, so the event
                                // keeps propagating.
                                itemView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN:
                                                isTouching = true;
                                                break;
                                            case MotionEvent.ACTION_MOVE:
                                                isTouching = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        // The check runs for every event while isTouching is set;
                                        // ACTION_MOVE clears it, so once a drag starts no further
                                        // events navigate.
                                        if (isTouching) {
                                            if (event.getX() < pager.getWidth() * 7 / 20) {
                                                clickListener.onPreviousPageRequested();
                                            } else if (event.getX() > pager.getWidth() * 13 / 20) {
                                                clickListener.onPageTapBlocked();
                                            } else {
                                                clickListener.onCenterTapped();
                                            }
                                        }
                                        return false;
                                    }
                                });
                            }
                        }
                    });
            // prefetch the neighbouring pages
            if (position + 1 < images.size() && images.get(position + 1).viewType == 0) {
                // Only neighbours with viewType 0 are loaded, so the end guide placeholder is
                // skipped; these Targets do nothing with the result.
                LineManga.getPicasso().load(images.get(position + 1).url).priority(Picasso.Priority.NORMAL).into(new Target() {
                    @Override
                    public final void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    }

                    @Override
                    public final void onBitmapFailed(Drawable drawable) {

                    }
                });
            }
            if (position - 1 >= 0 && images.get(position - 1).viewType == 0) {
                LineManga.getPicasso().load(images.get(position - 1).url).priority(Picasso.Priority.NORMAL).into(new Target() {
                    @Override
                    public final void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    }

                    @Override
                    public final void onBitmapFailed(Drawable drawable) {

                    }
                });
            }
        }

        private int itemOffset = 0;

        public EndGuideView endGuideView;

        /**
         * The first call appends a placeholder item (viewType 2, an empty pair in the double
         * pager) to the list that matches the current viewerType and announces the insertion;
         * later calls only replace the view and announce a change at images.size() - 1. With any
         * other viewerType nothing is appended and index 0 is announced.
         */
        public final void setEndGuideView(EndGuideView view) {
            if (endGuideView == null) {
                int index;
                switch (((BaseLineMangaViewActivity) context).viewerType) {
                    case HORIZONTAL_SINGLE_PAGER:
                    case VERTICAL_PAGER: {
                        Image image = new Image();
                        image.viewType = 2;
                        index = images.size();
                        images.add(index, image);
                        break;
                    }
                    case HORIZONTAL_DOUBLE_PAGER: {
                        ImagePair pair = new ImagePair(null, null);
                        pair.viewType = 2;
                        index = pairs.size();
                        pairs.add(index, pair);
                        break;
                    }
                    default:
                        index = 0;
                        break;
                }
                endGuideView = view;
                notifyItemInserted(index);
            } else {
                endGuideView = view;
                notifyItemChanged(images.size() - 1);
            }
        }

        /**
         * Looks up the zoom image and progress view inside the item view; a view without those ids
         * leaves both null.
         */
        public static class SimpleViewHolder extends RecyclerView.ViewHolder {
            public final View progressView;
            public final ZoomImageView zoomImage;

            public SimpleViewHolder(View itemView) {
                super(itemView);
                zoomImage = (ZoomImageView) itemView.findViewById(R.id.image);
                progressView = itemView.findViewById(R.id.image_progress);
            }
        }
    }

    public enum StartPoint {
        NONE(0),
        SPREAD(1),
        SINGLE(2);
        int value;

        StartPoint(int value) {
            this.value = value;
        }
    }
}
