/*
 * Feeds a RecyclerView pager with an EPUB book's page images in one of three layouts: horizontal
 * single pages, horizontal two-page spreads, or vertical free scrolling, with an optional
 * end-guide item and footer after the pages. onBindViewHolder shows a cached bitmap or a white
 * placeholder, then starts an ImageLoadingTask or StreamImageLoadingTask on a fixed pool for the
 * current mode. Those tasks load through loadPageBitmap, which joins left and right images into
 * spreads and fills the shared LruCache. currentPage holds a single-page index; getPagePosition
 * and setCurrentPage convert it to and from adapter positions under a static lock. Each holder
 * carries position, loading and loaded flags that tasks check so late results after recycling or
 * rebinding are dropped.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.linebd.lbdmanga.R;
import jp.velvaro.mdbooks.io.ContentReader;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.epub.EpubContentsLoader;
import jp.quatenex.linemanga.android.epub.EpubManager;
import jp.quatenex.linemanga.android.epub.EpubMetadata;
import jp.quatenex.linemanga.android.epub.EpubPairInfo;
import jp.quatenex.linemanga.android.epub.EpubRecord;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.BigAdView;
import jp.quatenex.linemanga.android.ui.SmallAdView;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.BaseBookViewerActivity;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideRelativeLayout;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;

public class EpubGlobalLayoutAdapter extends RecyclerView.Adapter {
    /**
     * Static, so every adapter instance shares it; it guards the reads and writes of currentPage
     * and savedPage.
     */
    private static final Object lock = new Object();
    private final BaseBookViewerActivity activity;
    private final RecyclerViewPager recyclerView;
    /**
     * When non-null, getItemCount adds one item at the very end for this view (view type 1).
     */
    View footerView;
    public EpubViewClickListener clickListener;
    public int pageWidth;
    public int pageHeight;
    /**
     * Index into the single-page sequence, even in double-pager mode. Values past the last page
     * stand for the trailing end-guide and footer items, as getPagePosition shows.
     */
    public int currentPage = 0;
    /**
     * Copy of currentPage taken by setCurrentPage and restorePosition. In double-pager mode
     * restorePosition keeps the raw argument here while currentPage is snapped to a pair.
     */
    public int savedPage = 0;
    /**
     * Chooses the item layout, the cache key form, the page count (pairs or single pages) and
     * which executor is used.
     */
    public ViewerType viewerType = ViewerType.HORIZONTAL_SINGLE_PAGER;
    private EpubMetadata metadata;
    private ContentReader contentReader;
    private ExecutorService normalExecutor;
    private ExecutorService doublePagerExecutor;
    /**
     * May be null, in which case getCachedBitmap always misses and cacheBitmap stores nothing, so
     * every bind reloads from the reader.
     */
    public LruCache bitmapCache;
    /**
     * Read by the retry loops in both load tasks. Once false, a failed attempt ends the loop and
     * StreamImageLoadingTask shows nothing.
     */
    public boolean active;
    /**
     * Set from the constructor's readMode and pushed into every ItemViewer on bind.
     */
    private int readDirection;
    /**
     * Set from the constructor's isAdEnabled argument and pushed into every ItemViewer on bind.
     */
    private boolean canChangeReadMode;
    private EpubLayoutAdapterListener listener;
    private boolean useStreamLoading;
    /**
     * Makes StreamImageLoadingTask log its first successful image only once per adapter.
     */
    private boolean firstImageLoaded;
    private LineAdvertiseHelper adHelper;
    /**
     * Adds an end-guide item before the footer, except in VERTICAL_FREE, where the end guide is
     * carried by the footer view instead.
     */
    public boolean showEndGuide;
    /**
     * One row of four floats per spread. The same row is handed to BitmapUtils.combinePages and
     * later read by applyLinkInfo as left-top, left-left, right-top and right-right blank space.
     */
    private float[][] blankSpaces = null;

    /**
     * Only stores references. Metadata and the reader are taken once from the manager, and nothing
     * is loaded until the first bind.
     */
    public EpubGlobalLayoutAdapter(final BaseBookViewerActivity activity, RecyclerViewPager recyclerView, EpubManager manager, LruCache bitmapCache, boolean useStreamLoading, boolean isAdEnabled, int readMode, EpubLayoutAdapterListener listener, LineAdvertiseHelper adHelper) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.metadata = manager.getMetadata();
        this.contentReader = manager.getReader();
        this.bitmapCache = bitmapCache;
        this.active = true;
        this.readDirection = readMode;
        this.canChangeReadMode = isAdEnabled;
        this.listener = listener;
        this.useStreamLoading = useStreamLoading;
        this.adHelper = adHelper;
    }

    /**
     * Synchronized on the instance, not on the static lock. It allocates the table lazily, sized
     * by the spread count, so an index outside 0..count-1 throws ArrayIndexOutOfBoundsException.
     */
    private synchronized float[] blankSpacesAt(int i) {
        if (this.blankSpaces == null) {
            this.blankSpaces = new float[this.metadata.getPageCount(true)][4];
        }

        return this.blankSpaces[i];
    }

    /**
     * One fixed pool per mode, created on first use with one thread per pair or page. It is never
     * resized afterwards. A count of zero makes newPool throw IllegalArgumentException.
     */
    private ExecutorService getExecutor() {
        // Switching viewerType switches pools. A pool made for the other mode stays alive, and
        // tasks already queued there keep running until done.
        if(isDoublePager()) {
            if(doublePagerExecutor == null)
                doublePagerExecutor = newPool(this.metadata.getPageCount(true));
            return doublePagerExecutor;
        }

        if(normalExecutor == null)
            normalExecutor = newPool(this.metadata.getPageCount(false));
        return normalExecutor;
    }

    /**
     * A fixed pool whose threads end after 30 s idle, so a replaced or closed viewer's pools leave
     * no thread behind.
     */
    private static ExecutorService newPool(int threads) {
        // The queue is unbounded, so executeOnExecutor never rejects work. Extra tasks wait once
        // all threads, one per page or spread, are busy.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public final boolean isToLeft() {
        // showImageWithSlide compares this against its animationLeft flag, and onBindViewHolder
        // picks the end-guide arrow from the same field.
        return EpubMetadata.EpubDirection.ToLeft.equals(this.metadata.direction);
    }

    public final void setFooterView(View view) {
        // A full refresh is needed because setting or clearing the footer changes getItemCount by
        // one.
        this.footerView = view;
        this.notifyDataSetChanged();
    }

    private boolean getBlankSpaces() {
        // Reports only whether a footer view is set. Despite its name, it never touches the
        // blankSpaces array.
        return this.footerView != null;
    }

    public final boolean isFooterPosition(int i) {
        // Example: 16 spreads with a footer and an end guide gives 18 items, so position 17 is the
        // footer.
        return this.getBlankSpaces() && i == this.getItemCount() - 1;
    }

    public final boolean isEndGuidePosition(int i) {
        // Reduces to showEndGuide with a non-VERTICAL_FREE layout. With 18 items (footer present)
        // the end guide is position 16; without a footer it is the last item.
        return this.showEndGuide && (!this.showEndGuide || this.viewerType != ViewerType.VERTICAL_FREE) && (this.getBlankSpaces() ? i == this.getItemCount() - 2 : i == this.getItemCount() - 1);
    }

    /**
     * clampToLastPage clamps currentPage to the last page index and stores the clamped value.
     * stepBackOnPair, in double-pager mode on a pair holding both a left and a right page, reports
     * currentPage - 1 without changing it.
     */
    public final int getCurrentPage(boolean clampToLastPage, boolean stepBackOnPair) {
        // getPagePosition and isDoublePager are called while holding the lock; Java monitors are
        // reentrant, so the nested synchronized block does not deadlock.
        synchronized(lock) {
            if(this.isDoublePager()) {
                int i = this.getPagePosition();
                // Positions at or past the page count are the end-guide or footer items, which
                // have no spread to look up.
                if(i <= this.getPageCount() - 1) {
                    EpubPairInfo epubpairinfo = this.metadata.getPage(i, true);
                    // Example: in a spread holding both a left and a right page, currentPage 7 is
                    // reported as 6.
                    if(stepBackOnPair && epubpairinfo.left != null && epubpairinfo.right != null) {
                        return this.currentPage - 1;
                    }
                }
            }
            // Example: with 30 pages, currentPage 31 (an item after the pages) is rewritten to 29
            // and kept.
            if(clampToLastPage && this.currentPage >= this.metadata.getPageCount(false)) {
                this.currentPage = this.metadata.getPageCount(false) - 1;
            }
            return this.currentPage;
        }
    }

    /**
     * Converts currentPage to an adapter position. Real pages use the page's stored index in the
     * spread list or single list for the current mode. Example with 30 pages in 16 spreads:
     * currentPage 30 gives i = 1 and returns 16 + 1 - 1 = 16, the first item after the spreads.
     */
    public final int getPagePosition() {
        synchronized(lock) {
            int i = this.currentPage - (this.metadata.getPageCount(false) - 1);
            if(i <= 0) {
                EpubPairInfo epubpairinfo = this.metadata.getPage(this.currentPage, false);
                return this.isDoublePager() ? epubpairinfo.doublePagesIndex : epubpairinfo.singlePageIndex;
            } else {
                return this.getPageCount() + i - 1;
            }
        }
    }

    /**
     * Inverse of getPagePosition for a newly shown adapter position. Example with 16 spreads and
     * 30 pages: position 17 gives j = 2 and currentPage 30 + 2 - 1 = 31. Position 5 gives spread
     * 5's singlePageIndex. In other modes the position is the page index.
     */
    public final void setCurrentPage(int i) {
        synchronized(lock) {
            if(this.isDoublePager()) {
                int j = i - (this.metadata.getPageCount(true) - 1);
                if(j > 0) {
                    this.currentPage = this.metadata.getPageCount(false) + j - 1;
                } else {
                    this.currentPage = this.metadata.getPage(i, true).singlePageIndex;
                }
            } else {
                this.currentPage = i;
            }
            this.savedPage = this.currentPage;
        }
    }

    /**
     * Takes a single-page index. In double-pager mode, currentPage snaps to the singlePageIndex of
     * the spread holding that page, while savedPage keeps the value passed in. Past-the-end values
     * stay unchanged.
     */
    public final void restorePosition(int i) {
        synchronized(lock) {
            this.currentPage = i;
            this.savedPage = i;
            if(this.isDoublePager() && this.getPagePosition() < this.getPageCount()) {
                this.currentPage = this.metadata.getPage(this.getPagePosition(), this.isDoublePager()).singlePageIndex;
            }
        }
    }

    /**
     * Footer is tested first, so it wins if both checks match. The values 1, 2 and 0 select the
     * cases in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int i) {
        if(isFooterPosition(i)) {
            return 1;
        }
        if(isEndGuidePosition(i)) {
            return 2;
        }
        return 0;
    }

    /**
     * Reuses a holder for position i, showing a cached image at once when possible and starting a
     * background load otherwise.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
        SimpleViewHolder simpleviewholder = (SimpleViewHolder)viewholder;
        // Measured lazily on the first bind. Outside VERTICAL_FREE, width and height are swapped,
        // so the screen height becomes pageWidth.
        if(this.pageWidth == 0 || this.pageHeight == 0) {
            if(ViewerType.VERTICAL_FREE.equals(this.viewerType)) {
                this.pageWidth = Utils.getScreenWidth(this.activity);
                this.pageHeight = Utils.getScreenHeight(this.activity);
            } else {
                this.pageWidth = Utils.getScreenHeight(this.activity);
                this.pageHeight = Utils.getScreenWidth(this.activity);
            }
        }

        View view = simpleviewholder.itemView;
        // ItemViewer covers both page items and the end-guide item. Any other view is the footer.
        if(view instanceof ItemViewer) {
            ItemViewer itemViewer = (ItemViewer)view;
            itemViewer.setCanChangeReadMode(canChangeReadMode);
            itemViewer.setReadDirection(readDirection);
            // Set only on the end-guide viewer built in onCreateViewHolder case 2. It is sized,
            // shows arrows and notifies the listener, then returns before any image or listener
            // wiring.
            if(itemViewer.isReadModeLocked) {
                itemViewer.setBackgroundColor(activity.getResources().getColor(R.color.end_guide_bg));
                setViewSize(itemViewer);
                View view5 = itemViewer.findViewById(jp.quatenex.linemanga.android.R.id.lap_horizontal_arrow_footer);
                View view6 = itemViewer.findViewById(jp.quatenex.linemanga.android.R.id.lap_vertical_arrow_footer);
                // Horizontal layouts show the horizontal arrow footer with one arrow chosen by
                // reading direction; VERTICAL_FREE shows the vertical arrow instead.
                if(ViewerType.HORIZONTAL_SINGLE_PAGER.equals(viewerType) || ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(viewerType)) {
                    view5.setVisibility(View.VISIBLE);
                    view6.setVisibility(View.GONE);
                    View view7 = view5.findViewById(jp.quatenex.linemanga.android.R.id.lap_horizontal_arrow_to_left);
                    View view8 = view5.findViewById(jp.quatenex.linemanga.android.R.id.lap_horizontal_arrow_to_right);
                    if(metadata.direction == EpubMetadata.EpubDirection.ToLeft){
                        view7.setVisibility(View.VISIBLE);
                        view8.setVisibility(View.GONE);
                    } else {
                        view7.setVisibility(View.GONE);
                        view8.setVisibility(View.VISIBLE);
                    }
                } else {
                    view5.setVisibility(View.GONE);
                    view6.setVisibility(View.VISIBLE);
                }
                if(listener != null) {
                    listener.onEndGuideShown(simpleviewholder.bigAdView, simpleviewholder.smallAdView);
                }
                return;
            }

            // Set on every bind because the same ItemViewer may have served another position.
            itemViewer.setEpubViewClickListener(clickListener);
            itemViewer.getZoomImageView().setOnMovingListener(recyclerView);
            itemViewer.setParentView(recyclerView);

            // Each spread fills a full page box of pageWidth by pageHeight.
            if(ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(viewerType)) {
                itemViewer.setLayoutParams(new android.view.ViewGroup.LayoutParams(pageWidth, pageHeight));
            }

            // The spread key matches loadPageBitmap's String.valueOf(true) + i, so combined
            // spreads stored there are found here. Outside double-pager mode, position i is the
            // page index.
            String cacheKey = isDoublePager() ? "true"+String.valueOf(i): metadata.pages.get(i).getPath();
            Bitmap bitmap = getCachedBitmap(cacheKey);
            if(bitmap != null) {
                // Height follows the image's aspect at screen width. Example: a 1080-wide screen
                // and an 800x1200 bitmap give 1080 * 1200 / 800 = 1620.
                if(ViewerType.VERTICAL_FREE.equals(viewerType)) {
                    int h = Utils.getScreenWidth(activity) * bitmap.getHeight() / bitmap.getWidth();
                    android.view.ViewGroup.LayoutParams layoutparams = itemViewer.getLayoutParams();
                    if(layoutparams != null) {
                        layoutparams.width = Utils.getScreenWidth(activity);
                        layoutparams.height = h;
                    } else {
                        layoutparams = new android.view.ViewGroup.LayoutParams(Utils.getScreenWidth(activity), h);
                    }
                    itemViewer.setLayoutParams(layoutparams);
                }
                applyLinkInfo(i, itemViewer);
                itemViewer.setPageImage(viewerType, bitmap);
            } else {
                // White placeholder with a spinner until a task calls setPageImage.
                itemViewer.zoomImageView.setViewerType(viewerType);
                itemViewer.zoomImageView.setImageResource(android.R.color.white);
                itemViewer.imageProgress.setVisibility(View.VISIBLE);
            }
            // A second load is skipped while the holder is still loading this same position and
            // has not been recycled. A rebind to another position always starts a new task.
            if(simpleviewholder.position != i || !simpleviewholder.loading || simpleviewholder.loaded) {
                try {
                    // Stream loading starts at offset 0 (this page itself). The other path starts
                    // a primary task with preload true. An OutOfMemoryError while starting either
                    // one is reported as a message.
                    if(useStreamLoading) {
                        (new StreamImageLoadingTask(i, simpleviewholder, 0)).executeOnExecutor(getExecutor(), new Void[0]);
                    } else {
                        (new ImageLoadingTask(i, simpleviewholder, true)).executeOnExecutor(getExecutor(), new Void[0]);
                    }
                } catch (OutOfMemoryError outofmemoryerror) {
                    showMemoryError();
                }
            }
            // Tasks compare their own position with this value to throw away results for a holder
            // that has been rebound.
            simpleviewholder.position = i;
        } else {
            // Footer views only get sized here; their content was set up in onCreateViewHolder.
            setViewSize(view);
        }

        // In VERTICAL_FREE the end guide lives in the footer view, so the listener is told here
        // that it became visible.
        if((view instanceof EndGuideView || view instanceof EndGuideRelativeLayout) && viewerType == ViewerType.VERTICAL_FREE && showEndGuide && listener != null) {
            listener.onEndGuideShown(simpleviewholder.bigAdView, simpleviewholder.smallAdView);
        }

    }

    private boolean isLandscape() {
        return Utils.getScreenWidth(activity) > Utils.getScreenHeight(activity);
    }

    /**
     * Portrait screens use (pageHeight, pageWidth), landscape uses (pageWidth, pageHeight), and
     * the height is doubled for VERTICAL_FREE with an end guide. Example: horizontal mode on a
     * 1080x1920 portrait screen has pageWidth 1920 and pageHeight 1080, giving 1080 by 1920.
     */
    private void setViewSize(View view) {
        if(Utils.getScreenHeight(activity) > Utils.getScreenWidth(activity))
            view.setLayoutParams(new android.view.ViewGroup.LayoutParams(pageHeight, showEndGuide && viewerType == ViewerType.VERTICAL_FREE ? pageWidth * 2 : pageWidth));
        else
            view.setLayoutParams(new android.view.ViewGroup.LayoutParams(pageWidth, showEndGuide && viewerType == ViewerType.VERTICAL_FREE ? pageHeight * 2 : pageHeight));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewholder) {
        // loaded = true marks the holder as recycled. Running tasks then stop retrying and do not
        // set an image, and the next bind's check lets a fresh load start.
        SimpleViewHolder simpleviewholder = (SimpleViewHolder)viewholder;
        simpleviewholder.loaded = true;
        View view = viewholder.itemView;
        if(view instanceof ItemViewer)
            ((ItemViewer)view).setPageImage(viewerType, null);
        super.onViewRecycled(viewholder);
    }

    /**
     * Loads single page i, not the spread, into an overlay view and zooms it into the page's
     * fitted size and offset. It hides and clears the overlay when the animation ends. If the page
     * cannot be loaded, it does nothing.
     */
    public final void showImageAnimated(final AspectRatioImageView imageView, int i, int j) {
        Bitmap bitmap = loadSingleBitmap(i);
        if(bitmap == null) {
            return;
        }
        imageView.setImageBitmap(bitmap);
        PointF imageSize = BitmapUtils.getImageSize(bitmap, pageWidth, pageHeight);
        PointF imageOffset = BitmapUtils.getImageOffset(bitmap, pageWidth, pageHeight);
        float f = imageOffset.x;
        EpubPairInfo epubpairinfo = metadata.getPage(i, false);
        EpubPairInfo doublePair = metadata.getPage(epubpairinfo.doublePagesIndex, true);
        // The x target depends on where this page sits in its spread. As the right page it starts
        // at half width. As a lone centered page it is centered by its scaled width: pageWidth
        // 1920, pageHeight 1080 and an 800x1200 bitmap give (1920 - 720) / 2 = 600.
        if(epubpairinfo.center != null) {
            if(epubpairinfo.center.equals(doublePair.right)) {
                f = pageWidth / 2;
            }
            if(epubpairinfo.center.equals(doublePair.center)) {
                f = (pageWidth - pageHeight * bitmap.getWidth() / bitmap.getHeight()) / 2;
            }
        }
        // Integer height at pageHeight scale, never below pageHeight. The 800x1200 bitmap with
        // pageHeight 1080 gives 1620.
        int k = pageHeight * bitmap.getHeight() / bitmap.getWidth();
        if(k <= pageHeight) {
            k = pageHeight;
        }
        // The fourth argument is the page's height at full pageWidth; for the example bitmap that
        // is 1920 * 1200 / 800 = 2880.
        imageView.applyTransformWithOffsetY(pageWidth, k, pageWidth, pageWidth * bitmap.getHeight() / bitmap.getWidth(), j);
        imageView.animateZoomToPoint((int)imageSize.y, (int)imageSize.x, (int)f, (int)imageOffset.y, new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                imageView.setVisibility(View.GONE);
                imageView.setImageBitmap(null);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads single page i into the overlay and scales it from a start x picked from spread
     * imageSize (used as a spread index) to pageWidth. The listener's onPageDisplayed fires when
     * the animation ends, and also at once when no bitmap is available, so the caller is not left
     * waiting.
     */
    public final void showImageWithSlide(final AspectRatioImageView imageView, int i, int imageSize, boolean animationLeft) {
        Bitmap bitmap = loadSingleBitmap(i);
        if(bitmap == null) {
            if(listener != null) {
                listener.onPageDisplayed();
            }
            return;
        }
        imageView.setImageBitmap(bitmap);

        PointF size = BitmapUtils.getImageSize(bitmap, pageWidth, pageHeight);
        PointF offset = BitmapUtils.getImageOffset(bitmap, pageWidth, pageHeight);
        EpubPairInfo info = metadata.getPage(imageSize, true);
        // True when animationLeft equals isToLeft(). It matters only for spreads that hold both a
        // left and a right page.
        boolean wrongDirection = animationLeft == isToLeft();
        float slideInX;
        // Spread with neither side: center by scaled width. Both sides: half width or the fitted
        // offset, chosen by wrongDirection. Right only: half width. Left only: the fitted offset.
        if(info.left == null && info.right == null) {
            slideInX = (pageWidth - pageHeight * bitmap.getWidth() / bitmap.getHeight()) / 2;
        } else if(info.left != null && info.right != null) {
            slideInX = wrongDirection ? pageWidth / 2 : offset.x;
        } else if(info.right != null) {
            slideInX = pageWidth / 2;
        } else {
            slideInX = offset.x;
        }

        imageView.applyTransform(pageWidth, pageHeight, (int) size.x, (int) size.y, slideInX, offset.y);
        imageView.animateScale(pageWidth, new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (EpubGlobalLayoutAdapter.this.listener != null) {
                    EpubGlobalLayoutAdapter.this.listener.onPageDisplayed();
                }
                // The overlay stays half a second after the listener is told, then is hidden and
                // its bitmap released.
                imageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.GONE);
                        imageView.setImageBitmap(null);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Posted to the main looper because it is also called from loadPageBitmap inside background
     * tasks, where a toast cannot be shown.
     */
    private void showMemoryError() {
        if(activity != null) {
            (new Handler(activity.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    LineManga.getToastUtility().showFullScreenMessage(activity.getString(R.string.error_default_message) + activity.getString(R.string.not_enough_memory), 0);
                }
            });
        }
    }

    /**
     * Double-pager mode: a spread with no sides passes the center page's list, or null if it has
     * none or it is empty. A spread with sides passes the left and right lists plus row i of
     * blankSpaces. Other modes pass page i's list.
     */
    private void applyLinkInfo(int i, ItemViewer itemviewer) {
        if(itemviewer == null) {
            return;
        }

        if(ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(viewerType)) {
            EpubPairInfo epubpairinfo = metadata.getPage(i, isDoublePager());
            if(epubpairinfo != null) {
                if(!epubpairinfo.hasLeftPage() && !epubpairinfo.hasRightPage()) {
                    int k = (epubpairinfo.center == null || CollectionUtils.isEmpty(epubpairinfo.center.linkInfoList)) ? 0 : 1;
                    if(k != 0) {
                        itemviewer.setSinglePageLinkInfoList(epubpairinfo.center.linkInfoList);
                    } else {
                        itemviewer.setSinglePageLinkInfoList(null);
                    }
                } else {
                    if(epubpairinfo.hasLeftPage()) {
                        itemviewer.setLeftPageLinkInfoList(epubpairinfo.left.linkInfoList);
                    } else {
                        itemviewer.setLeftPageLinkInfoList(null);
                    }
                    if(epubpairinfo.hasRightPage()) {
                        itemviewer.setRightPageLinkInfoList(epubpairinfo.right.linkInfoList);
                    } else {
                        itemviewer.setRightPageLinkInfoList(null);
                    }

                    float[] f = blankSpacesAt(i);
                    itemviewer.setLeftImageTopBlankSpace(f[0]);
                    itemviewer.setLeftImageLeftBlankSpace(f[1]);
                    itemviewer.setRightImageTopBlankSpace(f[2]);
                    itemviewer.setRightImageRightBlankSpace(f[3]);
                }
            }
        } else {
            itemviewer.setSinglePageLinkInfoList(metadata.pages.get(i).linkInfoList);
        }
    }

    /**
     * Clamps i to the last index for the current mode and returns null for a negative index.
     * Example: 16 spreads and i = 16 load spread 15, while position - 1 from position 0 yields
     * null. An OutOfMemoryError gives null after the message.
     */
    private Bitmap loadPageBitmap(int i) {
        if(i > metadata.getPageCount(isDoublePager()) - 1) {
            i = metadata.getPageCount(isDoublePager()) - 1;
        }

        if(i < 0) {
            return null;
        }

        try {
            if(ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(viewerType)) {
                // The key is "true" + i here, matching onBindViewHolder. A cache hit, or a missing
                // spread record, returns at once.
                String cacheKey = String.valueOf(isDoublePager()) + String.valueOf(i);
                Bitmap cached = getCachedBitmap(cacheKey);
                EpubPairInfo epubpairinfo = metadata.getPage(i, isDoublePager());
                if(cached != null || epubpairinfo == null) {
                    return cached;
                }
                // A single centered page is cached only under its own path
                if(epubpairinfo.left == null && epubpairinfo.right == null) {
                    if(epubpairinfo.center != null) {
                        Bitmap centerBitmap = getCachedBitmap(epubpairinfo.center.getPath());
                        if(centerBitmap == null) {
                            centerBitmap = EpubContentsLoader.getInstance().loadBitmap(epubpairinfo.center, contentReader);
                            cacheBitmap(epubpairinfo.center.getPath(), centerBitmap);
                        }
                        return centerBitmap;
                    }
                    return null;
                }
                // Each side is looked up by its own path first, so a page shared with single-page
                // mode is decoded only once.
                Bitmap leftBitmap = null;
                if(epubpairinfo.left != null) {
                    leftBitmap = getCachedBitmap(epubpairinfo.left.getPath());
                    if(leftBitmap == null) {
                        leftBitmap = EpubContentsLoader.getInstance().loadBitmap(epubpairinfo.left, contentReader);
                        cacheBitmap(epubpairinfo.left.getPath(), leftBitmap);
                    }
                }
                Bitmap rightBitmap = null;
                if(epubpairinfo.right != null) {
                    rightBitmap = getCachedBitmap(epubpairinfo.right.getPath());
                    if(rightBitmap == null) {
                        rightBitmap = EpubContentsLoader.getInstance().loadBitmap(epubpairinfo.right, contentReader);
                        cacheBitmap(epubpairinfo.right.getPath(), rightBitmap);
                    }
                }
                // A present side that failed to load makes the whole spread fail. Sides that did
                // load stay cached under their paths for the next try.
                if(epubpairinfo.left != null && leftBitmap == null || epubpairinfo.right != null && rightBitmap == null) {
                    return null;
                }
                // The combined spread is cached under the spread key, so later binds of this
                // position skip loading and joining.
                Bitmap combined = BitmapUtils.combinePages(leftBitmap, rightBitmap, pageWidth, pageHeight, blankSpacesAt(i));
                cacheBitmap(cacheKey, combined);
                return combined;
            } else {
                // Outside double-pager mode i counts single pages, matching metadata.pages.
                return loadSingleBitmap(i);
            }
        } catch (OutOfMemoryError outofmemoryerror) {
            showMemoryError();
            return null;
        }
    }

    /**
     * Cache by page path, then the loader. imagePage must be a valid index into metadata.pages. On
     * OutOfMemoryError the message is shown and null is returned unless a cached bitmap was found.
     */
    private Bitmap loadSingleBitmap(int imagePage) {
        Bitmap bitmap = null;
        try {
            Bitmap cached = getCachedBitmap(metadata.pages.get(imagePage).getPath());
            bitmap = cached;
            if (cached == null) {
                bitmap = EpubContentsLoader.getInstance().loadBitmap(metadata.pages.get(imagePage), contentReader);
                cacheBitmap(metadata.pages.get(imagePage).getPath(), bitmap);
            }
        } catch (OutOfMemoryError defaultErrorMessage) {
            showMemoryError();
        }

        return bitmap;
    }

    private boolean isDoublePager() {
        return ViewerType.HORIZONTAL_DOUBLE_PAGER.equals(viewerType);
    }

    /**
     * Spreads or pages for the current mode, plus one for the footer, plus one for the end guide
     * outside VERTICAL_FREE. Example: 16 spreads + footer + end guide = 18.
     */
    @Override
    public int getItemCount() {
        int count = this.metadata.getPageCount(this.isDoublePager());
        if (this.getBlankSpaces()) {
            ++count;
        }
        if (!this.showEndGuide || this.viewerType == ViewerType.VERTICAL_FREE) { return count; }
        return count + 1;
    }

    private int getPageCount() {
        return this.metadata.getPageCount(this.isDoublePager());
    }

    /**
     * Counts single pages regardless of mode and never returns below 0, so a book with no pages
     * gives 0.
     */
    public final int getLastPageIndex() {
        int index = this.metadata.getPageCount(false) - 1;
        if (index > 0) {
            return index;
        }
        return 0;
    }

    /**
     * A null cache or an empty key is a miss rather than an exception.
     */
    private Bitmap getCachedBitmap(String cacheKey) {
        return bitmapCache != null && !TextUtils.isEmpty(cacheKey) ? bitmapCache.get(cacheKey) : null;
    }

    /**
     * Null bitmaps are skipped, so a failed load never hides a later success.
     */
    private void cacheBitmap(String cacheKey, Bitmap bitmap) {
        if(bitmapCache != null && !TextUtils.isEmpty(cacheKey) && bitmap != null) {
            bitmapCache.set(cacheKey, bitmap);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
        // Case 2 builds the end-guide ItemViewer with one ad view chosen by orientation. Case 1
        // wraps the shared footer view. Every other type gets a plain ItemViewer.
        switch (i) {
            case 2: {
                ItemViewer itemviewer = new ItemViewer(activity);
                itemviewer.isReadModeLocked = true;

                BigAdView bigAdView = LapUtil.createBigAdView(activity, adHelper);

                new LapUtil();
                SmallAdView smallAdView = LapUtil.createSmallAdView(activity, adHelper);
                smallAdView = LapUtil.styleSmallAdView(activity, smallAdView);

                // Both ad views are created, but only the one for the current orientation is
                // attached. An existing second child is removed first so the layout holds one ad.
                LinearLayout adLayout = (LinearLayout) itemviewer.findViewById(jp.quatenex.linemanga.android.R.id.line_ad_layout_for_valid);
                if (adLayout != null) {
                    if (adLayout.getChildCount() == 2) {
                        adLayout.removeViewAt(1);
                    }
                    adLayout.setVisibility(View.VISIBLE);
                    adLayout.addView(isLandscape() ? smallAdView : bigAdView);
                    RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
                    // Double and vertical layouts pin the ads below a header-sized top margin; the
                    // single pager centers them.
                    if (!ViewerType.HORIZONTAL_SINGLE_PAGER.equals(viewerType)) {
                        adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        adLayoutParams.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.viewer_end_guide_header_space), 0, 0);
                    } else {
                        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    }
                    adLayout.setLayoutParams(adLayoutParams);
                }

                RelativeLayout ad = (RelativeLayout) itemviewer.findViewById(jp.quatenex.linemanga.android.R.id.line_ad_layout);
                if (ad != null) {
                    ad.setVisibility(View.VISIBLE);
                }

                // The end guide shows no page image, so its zoom view is hidden.
                ZoomImageView imageView = (ZoomImageView) itemviewer.findViewById(jp.quatenex.linemanga.android.R.id.image);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }

                // The holder keeps whichever ad view was attached, so onBindViewHolder hands the
                // listener that ad and null for the other.
                if(isLandscape()) {
                    return new EpubGlobalLayoutAdapter.SimpleViewHolder(itemviewer, smallAdView);
                }

                return new EpubGlobalLayoutAdapter.SimpleViewHolder(itemviewer, bigAdView);
            }

            case 1: {
                // A view can have only one parent, so the footer is detached before the
                // RecyclerView adds it under a new holder.
                if(footerView != null && footerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) footerView.getParent()).removeView(footerView);
                }

                // Only VERTICAL_FREE adds an ad to the footer. EndGuideView takes it directly;
                // EndGuideRelativeLayout gets it through the activity's viewerHelper when that
                // exists.
                if(viewerType == ViewerType.VERTICAL_FREE) {
                    if(isLandscape()) {
                        new LapUtil();
                        SmallAdView smallAdView = LapUtil.createSmallAdView(activity, adHelper);
                        smallAdView = LapUtil.styleSmallAdView(activity, smallAdView);
                        if(footerView instanceof EndGuideView) {
                            EndGuideView endGuideView = (EndGuideView) footerView;
                            endGuideView.setLapLayout(smallAdView);
                        } else if(footerView instanceof EndGuideRelativeLayout && activity.viewerHelper != null){
                            activity.viewerHelper.addEndView(smallAdView);
                        }
                        return new EpubGlobalLayoutAdapter.SimpleViewHolder(footerView, smallAdView);
                    }
                    BigAdView bigAdView = LapUtil.createBigAdView(activity, adHelper);
                    if(footerView instanceof EndGuideView) {
                        EndGuideView endGuideView2 = (EndGuideView) footerView;
                        endGuideView2.setLapLayout(bigAdView);
                    } else if(footerView instanceof EndGuideRelativeLayout && activity.viewerHelper != null){
                        activity.viewerHelper.addEndView(bigAdView);
                    }
                    return new EpubGlobalLayoutAdapter.SimpleViewHolder(footerView, bigAdView);
                }

                return new EpubGlobalLayoutAdapter.SimpleViewHolder(footerView);
            }

            default:
                ItemViewer itemviewer = new ItemViewer(activity);
                return new EpubGlobalLayoutAdapter.SimpleViewHolder(itemviewer);
        }
    }

    /**
     * onPageDisplayed fires after a slide animation or when its bitmap is missing. onLoadFailed
     * fires when a page's own load returns null. onEndGuideShown fires when an end guide is bound.
     */
    public static interface EpubLayoutAdapterListener {
        void onPageDisplayed();

        void onLoadFailed();

        void onEndGuideShown(BigAdView bigadview, SmallAdView smalladview);
    }

    /**
     * position starts at -1 so the first bind always starts a load. loading is true while a task
     * for the holder is pending. loaded is set on recycle and cleared when a task starts.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public BigAdView bigAdView;
        public SmallAdView smallAdView;
        int position;
        boolean loaded;
        public boolean loading;

        SimpleViewHolder(View view) {
            super(view);
            position = -1;
        }

        public SimpleViewHolder(View itemView, SmallAdView smallAdView) {
            super(itemView);
            position = -1;
            this.bigAdView = null;
            this.smallAdView = smallAdView;

            // Text colors are applied as soon as the small ad is attached to a holder.
            if(this.smallAdView != null)
                this.smallAdView.applyTextColors();
        }

        SimpleViewHolder(View view, BigAdView bigAdView) {
            super(view);
            position = -1;
            this.bigAdView = bigAdView;
            this.smallAdView = null;
        }
    }

    /**
     * With preload true, loads its own position with retries and shows it. If that position is on
     * screen, it then starts a second task with preload false that only warms the cache for the
     * neighbouring positions.
     */
    class ImageLoadingTask extends AsyncTask {
        private final int position;
        private final EpubGlobalLayoutAdapter.SimpleViewHolder holder;
        private final ItemViewer viewer;
        private final boolean preload;

        public ImageLoadingTask(int i, EpubGlobalLayoutAdapter.SimpleViewHolder simpleviewholder, boolean flag) {
            position = i;
            holder = simpleviewholder;
            viewer = (ItemViewer)holder.itemView;
            preload = flag;
            holder.loading = true;
            holder.loaded = false;
        }

        @Override
        protected void onCancelled(Object obj) {
            super.onCancelled((Bitmap) obj);
            resetHolderLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadImage();
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            Bitmap image = (Bitmap) bitmap;
            // Everything below, the resize too, is skipped once the holder has been rebound to
            // another position.
            if(position != holder.position) {
                return;
            }

            // The resize runs only in VERTICAL_FREE for a holder not yet recycled, using the same
            // screen-width scaling as onBindViewHolder.
            if(viewer != null && !holder.loaded && ViewerType.VERTICAL_FREE.equals(viewerType) && image != null) {
                int i = Utils.getScreenWidth(activity) * image.getHeight() / image.getWidth();
                android.view.ViewGroup.LayoutParams layoutparams = viewer.getLayoutParams();
                if(layoutparams != null) {
                    layoutparams.width = Utils.getScreenWidth(activity);
                    layoutparams.height = i;
                    viewer.setLayoutParams(layoutparams);
                }
            }

            // Cleared before the neighbour task is created; that task's constructor sets loading
            // true again.
            resetHolderLoading();

            // A task with preload false has already done its work in loadImage and ends here with
            // nothing to show.
            if(preload) {
                if(viewer != null && !holder.loaded) {
                    applyLinkInfo(position, viewer);
                    viewer.setPageImage(viewerType, image);
                }

                if(image == null && listener != null) {
                    listener.onLoadFailed();
                }

                // Neighbours are warmed only for the page currently on screen, not for items bound
                // ahead of it.
                if(getPagePosition() == position) {
                    try {
                        (new ImageLoadingTask(position, holder, false)).executeOnExecutor(getExecutor(), new Void[0]);
                        holder.loading = true;
                    } catch (OutOfMemoryError outofmemoryerror) {
                        if(AppConfig.debugEnabled) {
                            outofmemoryerror.printStackTrace();
                        }
                    }
                }
                return;
            }
        }

        /**
         * With preload false, fills the cache for position - 1 and position + 1; loadPageBitmap
         * clamps both ends. The result is unused.
         */
        private Bitmap loadImage() {
            if(!preload) {
                loadPageBitmap(position - 1);
                loadPageBitmap(position + 1);
                return null;
            }

            // Retry until the page is available, the budget runs out or the holder is reused
            float f = 0.033333335F;
            Bitmap bitmap = null;
            // Each failure sleeps 2 s. It adds 1/30 while this is the current page (about 30
            // attempts, roughly a minute) and 1/3 otherwise (3 attempts). It stops early when
            // mobileConnected is false, since a failed load is then final.
            while(bitmap == null && f < 1.0F) {
                bitmap = loadPageBitmap(position);
                if(bitmap != null) {
                    continue;
                }
                if(!LineManga.getInstance().mobileConnected) {
                    break;
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException interruptedexception) {
                }
                if(!active || holder.loaded || holder.position != position) {
                    break;
                }
                f += getPagePosition() != position ? 0.33333334F : 0.033333335F;
            }

            return bitmap;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            resetHolderLoading();
        }

        private void resetHolderLoading() {
            if(holder != null) {
                holder.loading = false;
            }
        }
    }

    /**
     * Loads the page at position + offset. The offset-0 task shows its own page, then starts a
     * chain of tasks that only warm the cache for pages near the current one. maxPreload is not
     * read; the chain length is set in onPostExecute.
     */
    class StreamImageLoadingTask extends AsyncTask {
        private final int maxPreload = 10;
        private final int position;
        private final EpubGlobalLayoutAdapter.SimpleViewHolder holder;
        private final ItemViewer viewer;
        private final int offset;

        public StreamImageLoadingTask(int i, EpubGlobalLayoutAdapter.SimpleViewHolder simpleviewholder, int j) {
            position = i;
            holder = simpleviewholder;
            viewer = (ItemViewer)holder.itemView;
            offset = j;
            holder.loading = true;
            holder.loaded = false;
        }

        @Override
        protected void onCancelled(Object obj) {
            super.onCancelled((Bitmap) obj);
            resetHolderLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadImage();
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            Bitmap image = (Bitmap) bitmap;
            // The first-image log runs before the position checks, so it counts images for holders
            // that were later rebound.
            super.onPostExecute(bitmap);
            resetHolderLoading();
            if(!firstImageLoaded && image != null) {
                firstImageLoaded = true;
                EpubRecord.log("First image loaded");
            }

            if(position != holder.position) {
                return;
            }

            // Nothing is shown or chained once the adapter is inactive or the holder has been
            // recycled.
            if(!active || holder.loaded) {
                return;
            }

            // Distance from the item on screen: 0 is the current page, 1 the next, negative values
            // are behind.
            int i = position - getPagePosition();
            // Only the offset-0 task shows an image; tasks with other offsets just leave their
            // result in the cache.
            if(offset == 0) {
                if(viewer != null) {
                    applyLinkInfo(position, viewer);
                    viewer.setPageImage(viewerType, image);
                    if(ViewerType.VERTICAL_FREE.equals(viewerType) && image != null) {
                        int contentHeight = Utils.getScreenWidth(activity) * image.getHeight() / image.getWidth();
                        android.view.ViewGroup.LayoutParams layoutParams = viewer.getLayoutParams();
                        if(layoutParams != null) {
                            layoutParams.width = Utils.getScreenWidth(activity);
                            layoutParams.height = contentHeight;
                            viewer.setLayoutParams(layoutParams);
                        }
                    }
                }

                if(image == null && listener != null) {
                    listener.onLoadFailed();
                }
                int j;
                // Pages at or ahead of the current one chain forward to offset 1; pages behind
                // chain to offset -1. A page behind then stops, because the chain below requires a
                // distance of 0 or 1.
                if(i >= 0) {
                    j = 1;
                } else {
                    j = -1;
                }
                try {
                    (new StreamImageLoadingTask(position, holder, j)).executeOnExecutor(getExecutor(), new Void[0]);
                } catch (OutOfMemoryError outofmemoryerror) {
                    if(AppConfig.debugEnabled) {
                        outofmemoryerror.printStackTrace();
                    }
                }
                return;
            }

            // Example without the wifiConnected flag, for the current page p > 0: offsets 0, 1,
            // -1, 2, 3, then the chain stops. At p = 0 it goes 0, 1, 2, 3. With wifiConnected the
            // forward run reaches offset 10.
            if(i == 1 || i == 0) {
                // Stops once the target reaches the last index. Example: 16 spreads, position 14,
                // offset 1 gives 15 and ends the chain.
                if(position + offset >= metadata.getPageCount(isDoublePager()) - 1) {
                    return;
                }

                // Next offset to preload: -1 -> 2, 1 -> -1 (or 2 at the first page), otherwise one further
                int k = 2;
                if(offset != -1) {
                    if(offset == 1) {
                        k = position != 0 ? -1 : 2;
                    } else {
                        int l = 3;
                        if(LineManga.getInstance().wifiConnected) {
                            l = 10;
                        }

                        if(offset >= l) {
                            return;
                        }

                        k = offset + 1;
                    }
                }

                try {
                    (new StreamImageLoadingTask(position, holder, k)).executeOnExecutor(getExecutor(), new Void[0]);
                } catch (OutOfMemoryError outofmemoryerror) {
                    if(AppConfig.debugEnabled) {
                        outofmemoryerror.printStackTrace();
                    }
                }
                return;
            }
        }

        private Bitmap loadImage() {
            DebugLog.log("------ Loading image %d at %d start.", new Object[] {
                    Integer.valueOf(position + offset), Integer.valueOf(position)
            });
            int i;
            // Nearness is decided once, at start: within two positions of the current item counts
            // as near.
            if(Math.abs(getPagePosition() - position) <= 2) {
                i = 1;
            } else {
                i = 0;
            }
            float f = 0.0F;
            Bitmap bitmap = null;

            // Pages near the current one retry faster and longer
            while(bitmap == null && f < 1.0F) {
                // Near pages sleep 150 ms and add 0.0025 per failure, about 400 attempts or one
                // minute. Far pages sleep 500 ms and add 0.05, 20 attempts or ten seconds. The
                // loop ends at once when mobileConnected is false.
                bitmap = loadPageBitmap(position + offset);
                if(bitmap != null) {
                    continue;
                }
                if(!LineManga.getInstance().mobileConnected) {
                    break;
                }
                long l;
                if(i != 0) {
                    l = 150L;
                } else {
                    l = 500L;
                }
                try {
                    Thread.sleep(l);
                } catch (InterruptedException interruptedexception) {
                }
                // Stops retrying for an inactive adapter, a recycled holder, or a holder rebound
                // to another position.
                if(!active || holder.loaded || holder.position != position) {
                    break;
                }
                float step;
                if(i != 0) {
                    step = 0.0025F;
                } else {
                    step = 0.05F;
                }
                f += step;
            }

            DebugLog.log("------ Loading image %d at %d : %b", new Object[] {
                    Integer.valueOf(position + offset), Integer.valueOf(position), Boolean.valueOf(bitmap != null)
            });
            return bitmap;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            resetHolderLoading();
        }

        private void resetHolderLoading() {
            if(holder != null)
                holder.loading = false;
        }
    }
}
