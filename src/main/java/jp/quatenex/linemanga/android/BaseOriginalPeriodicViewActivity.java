/*
 * Runs an abstract viewer screen for episode-based books. It fetches episode detail through
 * PeriodicApi, keeps the returned product, builds a purchase manager for it and passes the result
 * to a subclass through onBookDetailLoaded. Two listeners turn taps on the viewer menu and the end
 * guide into page jumps, read-direction toggles, like requests, comment and episode lists, and
 * next or previous episode loads. Episodes that need a purchase confirmation go through the
 * purchase manager, and its outcome loads the adjacent episode or refreshes the current one. The
 * loading flag, the book and product fields and the request codes 888, 200 and 101 in
 * onActivityResult tie these paths together.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.IineResult;
import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.PeriodicBookReserveResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.eventbus.ChargeConfirmDialogDismiss;
import jp.quatenex.linemanga.android.eventbus.UnlockEpisodeFromEpisodeList;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu.LineMangaMenuListener;
import jp.quatenex.linemanga.android.ui.SlideSeekBar;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.GoogleStoreUtils;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil.ParamBuilder;
import jp.quatenex.linemanga.android.utils.PeriodicBookPurchaseManager;
import jp.quatenex.linemanga.android.utils.PeriodicBookPurchaseManager.PeriodicBookUtilListener;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.data.RestoreViewerType;
import jp.quatenex.linemanga.android.viewer.ui.epubview.BitmapUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewerType;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView.EndGuideFooterType;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView.EndGuideViewListener;

/**
 * Subclasses supply onBookDetailLoaded, showPrevPage and showNextPage. They may also replace
 * moveToPage, reloadViewer and needsFullReload.
 */
public abstract class BaseOriginalPeriodicViewActivity extends BaseLineMangaViewActivity {
    /**
     * loadBook sets this before its request, and any loadBook call while it is true returns at
     * once. The failure path and the invalid-result path clear it.
     */
    protected boolean loading;
    /**
     * The episode on screen. In this class it is assigned only through applyBookDetail, so it
     * stays null until that runs, and many methods bail out while it is null.
     */
    Book book;
    /**
     * Replaced from every detail response in loadBook and refreshBookDetail.
     */
    Product product;
    /**
     * Rebuilt by every setupPurchaseManager call that gets a non-null product. It stays null when
     * no product has arrived yet.
     */
    PeriodicBookPurchaseManager purchaseManager;
    protected PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
    /**
     * Source of the page count and the image list. getPageCount reads it without a null check.
     */
    protected PeriodicBookReserveResult reserveResult;
    /**
     * Set when a different episode is picked from the episode list.
     */
    protected boolean episodeChanged;
    /**
     * Set by the UnlockEpisodeFromEpisodeList event. It is consumed only by reloadIfUnlockPending,
     * when the episode list returns.
     */
    private boolean unlockPending;
    /** Like and comment state of the episode shown, as the server last reported them. */
    protected boolean isLiked;
    protected int likeCount;
    protected boolean hasCommented;
    /** Null until a detail response tells whether the product is subscribed. */
    protected Boolean isSubscribed;
    /**
     * Copied from product.enable_ads only when a detail response carries a product.
     */
    protected boolean adsEnabled;
    /**
     * Passed to the purchase manager's setCompact.
     */
    protected boolean isLandscape;
    /**
     * Set just before the screen finishes to open the author page.
     */
    protected boolean isLeaving;
    /**
     * Read from the launching intent only on a fresh start, that is, with no saved instance state.
     */
    protected boolean ignoreLastReadIndex;
    /**
     * Tracked only in vertical mode (readMode 1). It mirrors whether the seek bar change came from
     * the reader.
     */
    protected boolean userSeeking;
    /**
     * Set when a return from the episode list triggers a full loadContent.
     */
    protected boolean reloadRequested;
    /** Set by a subclass that starts loading itself instead of in onCreate. */
    protected boolean skipInitialLoad;
    /**
     * Cleared by each reader-driven seek. The jump posted 300 ms later runs only if nothing has
     * set it true in the meantime.
     */
    protected boolean pageJumpCancelled;
    /** The last mission sticker the reserve reported, handed back when the viewer closes. */
    protected MissionSticker missionSticker;
    /**
     * Routes viewer menu actions to paging, direction toggling, likes, comments and the episode
     * list.
     */
    protected LineMangaMenuListener menuListener = new LineMangaMenuListener() {
        public final void onSeekStarted() {
            // Removing the hide callback keeps the menu visible while the reader drags.
            dragging = true;
            viewerMenu.removeCallbacks(hideMenuRunnable);
        }

        public final void onSeekStopped(SlideSeekBar slideSeekBar) {
            int progress = slideSeekBar.getProgress();
            moveToPage(progress);

            dragging = false;
        }

        public final void onPrevClicked() {
            showPrevPage();
        }

        public final void onNextClicked() {
            showNextPage();
        }

        // Only OriginalPeriodicViewActivity instances react; other subclasses ignore the toggle.
        // For example, readMode 1 becomes 2, the viewer is rebuilt, the button is shown as
        // horizontal and "horizontal" is tracked.
        public final void onReadDirectionToggled() {
            if (BaseOriginalPeriodicViewActivity.this instanceof OriginalPeriodicViewActivity) {
                ParamBuilder builder = new ParamBuilder().setScreen("viewer").setMenu("viewer_menu");

                // 1: vertical, 2: horizontal
                if (readMode == 1) {
                    readMode = 2;
                    // reloadViewer calls recreate, yet the menu update, preference write and
                    // tracking below still run in this call.
                    reloadViewer();

                    if (viewerMenu != null)
                        viewerMenu.setOnReadDirectionBtnChanged(false);

                    builder.put("toggle_type", "horizontal");

                } else if (readMode == 2) {
                    readMode = 1;
                    reloadViewer();

                    if (viewerMenu != null)
                        viewerMenu.setOnReadDirectionBtnChanged(true);

                    builder.put("toggle_type", "vertical");
                }

                // If readMode was neither 1 nor 2, the unchanged value is still saved and the
                // click is tracked without a toggle_type.
                PrefUtils.getInstance(BaseOriginalPeriodicViewActivity.this).setViewerReadDirection(readMode);

                LineAnalyticsUtil.trackClick(builder.params);
            }
        }

        @Override
        public final void onMenuHidden() {
        }

        @Override
        public final void onSeekProgressChanged(int fromPosition, boolean isVisible) {
            if (readMode == 1) {
                userSeeking = isVisible;
            }
            if (isVisible) {
                int pageCount = getPageCount();
                int pos = fromPosition;
                // In the double pager, BitmapUtils adjusts only the number shown. The delayed jump
                // below still uses the raw fromPosition.
                if (viewerType == ViewerType.HORIZONTAL_DOUBLE_PAGER) {
                    pos = BitmapUtils.getAdjustedPageIndex(pos, getPageCount(), startPoint, false, true, false, false);
                }
                if (readMode != 1) {
                    // The shown number is 1-based. Position 0 of 20 pages shows as 1 / 20.
                    viewerMenu.setPageNumber(pos + 1, pageCount);
                    viewerMenu.refreshPageIndicator();
                }
            }

            if (!isVisible) {
                // The seek bar followed a page turn; only the reader's own seeks jump.
                return;
            }
            pageJumpCancelled = false;

            final int pos = fromPosition;
            // Each reader seek posts its own delayed jump on the calling thread's looper. They all
            // share one cancel flag, so every pending jump runs unless that flag is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!pageJumpCancelled) {
                        moveToPage(pos);
                    }
                }
            }, 300);
        }

        public final void onCloseClicked() {
            // Reading data is saved before the screen closes.
            saveReadingData();
            finish();
        }

        public final void onLikeClicked() {
            // Both like buttons stay disabled until a callback answers, and both callbacks enable
            // them again. This follows the same flow as toggleLike.
            viewerMenu.setLikeBtnEnable(false);
            getEndGuideView().setLikeBtnEnable(false);
            if (isLiked) {
                iineApi.delete(bookId, null).enqueue(iineRemoveCallback);
            } else {
                iineApi.createOrUpdate(bookId, null).enqueue(iineAddCallback);
            }
        }

        public final void onCommentClicked() {
            if (book != null) {
                Intent intent = CommentListActivity.createBookIntent(
                        BaseOriginalPeriodicViewActivity.this, book.id, book.episodeVolume);
                // onActivityResult has no branch for request code 100, so the result goes to the
                // superclass.
                startActivityForResult(intent, 100);
            }
        }

        public void onSettingsClicked() {
            showShareDialog(false);
        }

        @Override
        public void onBookmarkClicked() {
        }

        @Override
        public void onMenuShown() {
        }

        public void onShareClicked() {
        }

        // Does nothing until a detail response has supplied a product. The result returns under
        // request code 200.
        public final void onEpisodeListClicked() {
            if (product == null) {
                return;
            }

            if (hideMenuRunnable != null) {
                viewerMenu.removeCallbacks(hideMenuRunnable);
            }

            Book book = BaseOriginalPeriodicViewActivity.this.book;
            Intent episodeListIntent = EpisodeListActivity.createProductIntent(BaseOriginalPeriodicViewActivity.this,
                    product.id, product.name, true, false, book.id);
            startActivityForResult(episodeListIntent, 200);
        }
    };
    /**
     * On success the count goes up by one and both views show the liked state. For example, 5 not
     * liked becomes 6 liked. On failure only the buttons are enabled again, and the count is
     * unchanged.
     */
    private DefaultErrorApiCallback<IineResult> iineAddCallback = new DefaultErrorApiCallback<IineResult>() {
        @Override
        public void success(IineResult iineResult) {
            super.success(iineResult);
            likeCount++;
            viewerMenu.setLikeState(true, likeCount);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().updateLikeState(true, likeCount);
            getEndGuideView().setLikeBtnEnable(true);
            // The add request is sent only while isLiked is false, so flipping the flag here
            // leaves it true.
            isLiked = !isLiked;
        }

        @Override
        public void failure(ApiResponse error) {
            super.failure(error);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().setLikeBtnEnable(true);
        }
    };
    /**
     * Mirrors the add callback. On success the count goes down by one, for example 6 liked becomes
     * 5 not liked.
     */
    private DefaultErrorApiCallback<IineResult> iineRemoveCallback = new DefaultErrorApiCallback<IineResult>() {
        @Override
        public void success(IineResult iineResult) {
            super.success(iineResult);
            likeCount--;
            viewerMenu.setLikeState(false, likeCount);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().updateLikeState(false, likeCount);
            getEndGuideView().setLikeBtnEnable(true);
            // The remove request is sent only while isLiked is true, so flipping the flag leaves
            // it false.
            isLiked = !isLiked;
        }

        @Override
        public void failure(ApiResponse error) {
            super.failure(error);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().setLikeBtnEnable(true);
        }
    };
    /**
     * Handles the end-of-episode guide: comments, likes, favorites, the related book and the
     * author page.
     */
    protected EndGuideViewListener endGuideListener = new EndGuideViewListener() {
        @Override
        public final void onCommentClicked() {
            openCommentList();
        }

        @Override
        public final void onLikeClicked() {
            toggleLike();
            // toggleLike only queues the request, so isLiked below still holds the value from
            // before the tap. !isLiked therefore means this tap adds a like. This line needs book
            // to be set.
            Book nextBook = book.getNextBook();
            // Ask for a store review when there is no readable next episode and the like was just added
            if ((nextBook == null || nextBook.readingRestricted) && !isLiked) {
                GoogleStoreUtils.showReviewDialog(BaseOriginalPeriodicViewActivity.this, GoogleStoreUtils.DialogType.IINE,
                        new GoogleStoreUtils.ReviewDialogListener() {
                            @Override
                            public final void onConfirmed() {
                                // Counts the confirmation as a click, so the click guard holds
                                // back an immediate repeat tap.
                                getEndGuideView().clickGuard.lastCheckTime = System.currentTimeMillis();
                            }
                        });
            }
        }

        @Override
        public final void onFavoriteClicked() {
            openProductPage();
        }

        @Override
        public final void onRelatedBookClicked() {
            if (book != null && book.collectingBook != null) {
                // The screen finishes first. The related book's screen starts on the next looper
                // pass and reads book.collectingBook at that time.
                finish();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = LineMangaMainActivity.createBookIntent(BaseOriginalPeriodicViewActivity.this,
                                book.collectingBook);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public final void onAuthorImgClicked() {
            if (book != null && product != null && !TextUtils.isEmpty(product.author_id)) {
                // Marks the screen as leaving before it finishes; the author screen is then
                // started from this finishing activity.
                isLeaving = true;
                finish();
                Intent intent = LineMangaMainActivity.createAuthorIntent(BaseOriginalPeriodicViewActivity.this,
                        product.author_id, book.getAuthorName());
                startActivity(intent);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A bookId that is already set is kept. Only a null one is read from the intent extra.
        if (bookId == null) {
            bookId = intent.getStringExtra("key_book_id");
        }
        if (savedInstanceState == null) {
            ignoreLastReadIndex = intent.getBooleanExtra("key_is_ignore_last_read_index", false);
        }

        // A subclass must set this before this line runs, which means before calling
        // super.onCreate.
        if (!skipInitialLoad) {
            loadContent();
        }
    }

    /**
     * By default this reloads the current bookId and opens it at the first page. onCreate,
     * loadNextEpisode and full reloads after the episode list all use it.
     */
    protected void loadContent() {
        loadBook(bookId, true);
    }

    /**
     * Fetches detail for contentId and passes valid results to onBookDetailLoaded. showFirstPage
     * is true for forward moves and false for going back.
     */
    protected final void loadBook(String contentId, final boolean showFirstPage) {
        if (loading) {
            return;
        }

        // The blocking spinner is shown only when an episode is already on screen. The first load
        // shows none here.
        if (book != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(getString(R.string.loading_progress));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            if (pager != null) {
                // A zoomed pager gets its zoom reset; every other case only stops scrolling.
                if (pager.getScaleFactor() > 1) {
                    pager.resetScale();
                } else {
                    pager.stopScroll();
                }
            }
        }

        loading = true;
        periodicApi.getBookDetail(contentId)
                .enqueue(new DefaultErrorApiCallback<BookDetailResult>() {
                    @Override
                    public void success(BookDetailResult result) {
                        super.success(result);
                        // && binds tighter than ||, so the last clause is a single test. A comic
                        // with wayOfRead 3 is rejected, while a non-comic with wayOfRead 3 passes.
                        if (result == null
                                || result.getResult() == null
                                || result.getResult().getBook()==null
                                || TextUtils.isEmpty(result.getResult().getBook().getId())
                                || result.getResult().getBook().is_comic && result.getResult().getBook().getWayOfRead() != 2 && result.getResult().getBook().getWayOfRead() != 1) {
                            // 正常を受け取れない場合終了する
                            Utils.showDataAcquisitionError(BaseOriginalPeriodicViewActivity.this);

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // With nothing shown yet the screen closes. Otherwise the current
                            // episode stays on screen.
                            if (book == null) {
                                finish();
                            }
                            loading= false;
                            return;
                        }

                        // This local shadows the field. The field itself is not replaced here.
                        final Book book = result.getResult().getBook();
                        product = result.getResult().getProduct();
                        isSubscribed= product.isSubScribed;
                        if(getEndGuideView()!=null) getEndGuideView().updateFavoriteState(product.isSubScribed);
                        // The movie reward is set up only when the product enables it.
                        if(product.enableMovieReward){
                        initMovieReward();
                        }
                        //新規作成
                        setupPurchaseManager(result.getResult().getProduct());
                        if(result.getResult().getProduct()!=null)
                        {
                            adsEnabled= result.getResult().getProduct().enable_ads;
                        }
                        // The subclass receives the id from the response, the full result and the
                        // first-page flag.
                        onBookDetailLoaded(book.id, result, showFirstPage);
                    }

                    @Override
                    public void failure(ApiResponse apiError) {
                        super.failure(apiError);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // As with invalid data, the screen closes only when no episode was ever
                        // shown.
                        if (book == null) {
                            finish();
                        }
                        loading = false;
                    }
                });

    }

    abstract void onBookDetailLoaded(String bookId, BookDetailResult bookDetailResult, boolean b);

    /**
     * Passes the isLandscape field, not newConfig, so that field must already hold the new
     * orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.purchaseManager != null) {
            this.purchaseManager.setCompact(isLandscape);
        }
    }

    /**
     * Pushes the like, comment, title and page state into the menu and resets the indicator to
     * page 1. It needs book and reserveResult to be set. A missing product gives an empty title,
     * and a null episode volume gives a null episode label.
     */
    protected void saveReadingState() {
        Book book = this.book;
        viewerMenu.setLikeState(isLiked, likeCount);
        viewerMenu.setCommentState(hasCommented, commentCount);
        String workTitle = product != null? product.name: "";
        Integer workEpisode = book.getEpisodeVolume();
        viewerMenu.setTitle(workTitle, workEpisode == null ? null : String.valueOf(workEpisode));
        int total = getPageCount();
        viewerMenu.setPageNumber(1,total);
    }

    protected final int getRestoreViewerType() {
        return RestoreViewerType.PERIODIC_PRODUCT.code;
    }
    abstract void showPrevPage();
    abstract void showNextPage();

    /**
     * Fills the end guide from the current book: author details, a footer chosen by whether a next
     * episode exists, an optional related book, and like, comment and favorite states. It needs
     * book to be set.
     */
    protected final void setupEndGuide() {
        EndGuideView endGuide = getEndGuideView();
        Book b = this.book;
        String authorComment = b.getAuthorComment();
        Book nb = b.getNextBook();

        endGuide.setAuthorImgVisibility(View.VISIBLE);
        endGuide.setAuthorImg(b.getAuthorProfileImage());

        if (TextUtils.isEmpty(b.getAuthorName())) {
            endGuide.setTextTitleVisibility(View.GONE);

        } else {
            endGuide.setTextTitleVisibility(View.VISIBLE);
            endGuide.setTextTitle(b.getAuthorName());
        }
        endGuide.setTextBody(authorComment);

        EndGuideFooterType footerType;

        if (nb != null) {
            // The vertical footer is used when reading vertically or when the viewer type is
            // vertical free, even if readMode is 2.
            boolean isVertical = readMode == 1 || viewerType==ViewerType.VERTICAL_FREE;
            footerType = isVertical? EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE : EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE;
            Integer nextVolume = nb.episodeVolume;
            // The arrow shows the next episode's volume and name.
            endGuide.setArrowText(nextVolume, nb.name);
        } else {
            footerType = EndGuideFooterType.END_EPISODE;
        }

        // A related book is offered only for a concluded book or one not yet distributed, and only
        // when its collecting book has a nonzero episode volume.
        boolean isClickable = b.conclusion || !b.hasDistributed();

        if (isClickable && b.collectingBook != null && b.collectingBook.episodeVolume !=0) {
            endGuide.setRelatedBook(b.collectingBook);
        }

        endGuide.setFooterButtons(footerType);
        endGuide.updateLikeState(isLiked, likeCount);
        endGuide.updateCommentState(hasCommented, commentCount);
        // Favorite state is pushed only once a detail response has reported it.
        if(isSubscribed!=null) endGuide.updateFavoriteState(isSubscribed);
    }
    /**
     * Answers whether paging past the end may continue, and starts moving to the next episode as a
     * side effect. If the next episode needs a purchase confirmation, the screen is locked to
     * portrait and the manager is asked to select it after 300 ms. Otherwise its detail is loaded
     * from the first page.
     */
    public final boolean goToNextBook() {
        Book b = this.book;
        DebugLog.trace();
        final Book nextBook = b.getNextBook();
        if (nextBook != null) {
            if (nextBook.needShowPurchaseConfirm()) {
                // The manager is built on demand. With no product it stays null, and no purchase
                // flow starts.
                if (purchaseManager == null) {
                    setupPurchaseManager(product);
                }
                if (purchaseManager != null) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            purchaseManager.selectBook(nextBook);
                        }
                    }, 300);
                }
            } else {
                loadBook(nextBook.getId(), true);
            }
        }

        // True only when a next episode exists and is not reading-restricted. This holds even
        // while its purchase flow is still pending.
        return b.getNextBook() != null && !b.getNextBook().readingRestricted;
    }
    /**
     * Saves reading data and loads the previous episode unless it needs a purchase confirmation.
     * It returns true whenever a previous episode exists, even when nothing was loaded.
     */
    public final boolean goToPrevBook() {
        DebugLog.trace();
        Book prevBook = this.book.getPrevBook();
        if (prevBook != null && !prevBook.needShowPurchaseConfirm()) {
            saveReadingData();
            // false opens the previous episode away from its first page.
            loadBook(prevBook.getId(), false);
        }
        return this.book.getPrevBook() != null;
    }

    @Override
    protected final void loadNextEpisode() {
        loadContent();
    }

    /**
     * Asking whether the view can scroll forward triggers goToNextBook and its loading or purchase
     * side effects.
     */
    @Override
    public final boolean canScrollNext() {
        return goToNextBook();
    }

    @Override
    public final boolean canScrollPrevious() {
        // Likewise, this check triggers goToPrevBook.
        return goToPrevBook();
    }

    @Override
    protected final EndGuideViewListener getEndGuideListener() {
        return endGuideListener;
    }

    /**
     * Returns the same listener as getEndGuideListener.
     */
    protected final EndGuideViewListener getEndGuideViewListener() {
        return endGuideListener;
    }

    protected final void onSubscriptionChanged(boolean b) {
        if (getEndGuideView() != null) {
            getEndGuideView().updateFavoriteState(b);
        }
    }
    /**
     * Builds the views with the given listeners. In horizontal mode (readMode 2) it also adds a
     * scroll listener to the pager.
     */
    protected final void setupViewerListeners(LineMangaMenuListener lmmListener, EndGuideViewListener egvListener) {
        initViews(lmmListener, egvListener);
        if(readMode==2) {
            pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
                    super.onScrollStateChanged(recyclerView, i);
                    if (i == 1 || i == 2 || i == 0) {
                        pager.getAdapter();
                    }
                }
            });
        }
    }
    /**
     * Unlike getImages, this assumes reserveResult and its result are non-null.
     */
    protected int getPageCount() {
        return reserveResult.getResult().getImageData().getImageCount();
    }

    protected final ItemType getItemType() {
        // Enum valueOf throws when the type name matches no ItemType constant.
        return ItemType.valueOf(book.getType());
    }
    /**
     * Code 888 with RESULT_FIRST_USER unrestricts the next episode. Code 200 is the episode list,
     * 101 refreshes the detail, and every other code, including 100, goes to the superclass.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        if (requestCode == 888) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // The post defers the change to a later looper pass. It needs a next episode to
                // exist.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (book == null) return;
                        book.getNextBook().readingRestricted = false;
                        setupEndGuide();
                    }
                });
            }
        } else if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                String episodeListId = EpisodeListActivity.getSelectedId(data);
                // A different episode picked from the list is loaded, and bookId follows it once
                // it is shown. Only before a full reload does bookId change first, so that the
                // reload below loads that episode.
                if (!TextUtils.isEmpty(episodeListId) && !episodeListId.equals(bookId)) {
                    this.episodeChanged = true;
                    if (!needsFullReload()) {
                        loadBook(episodeListId, true);
                    } else {
                        bookId = episodeListId;
                    }
                } else {
                    reloadIfUnlockPending();
                }
            } else {
                reloadIfUnlockPending();
            }
            // This runs after either branch. When the viewer is missing, bookId already points at
            // any newly picked episode, so loadContent loads it.
            if (needsFullReload()) {
                this.reloadRequested = true;
                loadContent();
            }
        } else if (requestCode == 101) {
            // A return under code 101 refetches the current episode's detail with a progress
            // dialog.
            refreshBookDetail(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Consumes the unlock flag once. The reload is posted only while a viewer exists, because
     * otherwise the full reload in onActivityResult follows.
     */
    private void reloadIfUnlockPending() {
        if (this.unlockPending) {
            this.unlockPending = false;
            if (!needsFullReload()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadBookDetail();
                    }
                });
            }
        }
    }

    public void onEvent(UnlockEpisodeFromEpisodeList event) {
        // Only records the unlock. It is acted on when the episode list returns.
        this.unlockPending = true;
    }

    public void onEvent(ChargeConfirmDialogDismiss event) {
        // The purchase dialog locked portrait; the reader's rotation setting applies again.
        updateOrientation();
    }
    protected final List<Image> getImages() {
        // Null when no reserve result exists yet.
        return (reserveResult == null || reserveResult.getResult() == null) ? null :
                reserveResult.getResult().getImageData().getImages();
    }
    protected final void openProductPage() {
        if (book != null) {
            startActivity(LineMangaMainActivity.createProductIntent(this, book.productId));
        }
    }
    /**
     * A null product keeps the previous manager. A failed purchase refreshes the detail, and a
     * free read is handled the same as a successful purchase.
     */
    protected final void setupPurchaseManager(Product product) {
        if (product == null) {
            return;
        }
        purchaseManager = new PeriodicBookPurchaseManager(
                this,
                product,
                new PeriodicBookUtilListener() {
                    @Override
                    public void onPurchaseFailed() {
                        reloadBookDetail();
                    }

                    @Override
                    public void onFreeRead(String bookId) {
                        onPurchaseSucceeded(bookId);
                    }

                    @Override
                    public void onPurchaseSucceeded(String bookId) {
                        // The purchased id is matched against the neighbors. The next episode
                        // loads at its first page, the previous one loads away from it, and any
                        // other id only refreshes the current detail.
                        if (book.nextBook != null && book.nextBook.id.equals(bookId)) {
                            loadBook(book.nextBook.id, true);
                        } else if (book.prevBook != null && book.prevBook.id.equals(bookId)) {
                            loadBook(book.prevBook.id, false);
                        } else {
                            reloadBookDetail();
                        }
                    }
                }
        );
        // Compact layout follows the current isLandscape value.
        purchaseManager.setCompact(isLandscape);
    }

    protected final void refreshContent() {
        refreshBookDetail(true);
    }

    protected final void reloadBookDetail() {
        refreshBookDetail(true);
    }

    /**
     * Does nothing before an episode is shown. It refetches the current book's detail and applies
     * it only if the response is for the episode still on screen, but the product and purchase
     * manager are replaced either way.
     */
    protected final void refreshBookDetail(final boolean showProgressDialog) {
        if (book == null) {
            return;
        }

        if (showProgressDialog) {
            showDefaultProgressDialog();
        }

        periodicApi.getBookDetail(book.id)
                .enqueue(new DefaultErrorApiCallback<BookDetailResult>() {
                    @Override
                    public void success(final BookDetailResult result) {
                        super.success(result);
                        dismissProgressDialog();
                        Book book = result.getResult().getBook();

                        if (BaseOriginalPeriodicViewActivity.this.book == null
                                || book == null
                                || TextUtils.isEmpty(book.id)) {

                            return;
                        }

                        // Apply data and refresh book view.
                        if (book.id.equals(BaseOriginalPeriodicViewActivity.this.book.id)) {

                            applyBookDetail(result);

                            setupEndGuide();
                        }
                        // The product is replaced even when the response belonged to an episode no
                        // longer shown.
                        product = result.getResult().getProduct();

                        setupPurchaseManager(product);
                        if(product.enableMovieReward){
                            initMovieReward();
                        }
                    }

                    @Override
                    public void failure(ApiResponse error) {
                        super.failure(error);

                        dismissProgressDialog();
                    }
                });
    }

    /** Shows the given page: the scroll view scrolls to it, the pager pages to it. */
    protected void moveToPage(int page) {
        // In vertical mode the scroll view is used when present. Otherwise the pager is used if
        // one exists.
        if (readMode == 1 && scrollView != null) {
            scrollView.scrollToPage(page);
        } else if (pager != null) {
            pager.goToPage(page);
        }
    }

    /** The read direction changed: the screen is built again in the new direction. */
    protected void reloadViewer() {
        recreate();
    }

    /** True while no viewer has been built yet: the whole screen has to be loaded. */
    protected boolean needsFullReload() {
        return isViewerMissing();
    }

    /**
     * The only place this class assigns the book field. A null result is ignored, but a result
     * without a book sets the field to null.
     */
    protected final void applyBookDetail(BookDetailResult bookDetailResult) {
        if(bookDetailResult==null || bookDetailResult.getResult()==null) return;
        this.book = bookDetailResult.getResult().getBook();
    }

    /**
     * Same request flow as the menu's like button: both buttons stay disabled until a callback
     * enables them again.
     */
    private void toggleLike() {
        viewerMenu.setLikeBtnEnable(false);
        getEndGuideView().setLikeBtnEnable(false);
        if (isLiked) {
            iineApi.delete(bookId, null).enqueue(iineRemoveCallback);
            return;
        }
        iineApi.createOrUpdate(bookId, null).enqueue(iineAddCallback);
    }

    /**
     * Opens the comment list under request code 100, which is a no-op without a book.
     */
    private void openCommentList() {
        if (book != null) {
            startActivityForResult(CommentListActivity.createBookIntent(this, book.id, book.episodeVolume), 100);
        }
    }
}
