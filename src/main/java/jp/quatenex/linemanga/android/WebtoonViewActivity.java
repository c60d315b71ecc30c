/*
 * Shows one webtoon episode in a viewer built on BaseLineMangaViewActivity, loading it in two
 * steps through WebtoonsApi: first the series detail, then the episode article, whose images and
 * counts feed the menu and end guide. The first load starts in onCreate and runs through
 * detailCallback and articleCallback, which inflate the layout. Later episode changes go through
 * loadEpisode, which repeats both requests behind a progress dialog and the loading flag. showMenu
 * checks that detailResult and articleResult are set, but several other methods read articleResult
 * without a check. The menu and end-guide listeners share one like/unlike flow whose callbacks
 * update savedPage, wasFinished and both views.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.api.WebtoonsApi;
import jp.quatenex.linemanga.android.data.IineResult;
import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.WebtoonArticle;
import jp.quatenex.linemanga.android.data.WebtoonsArticleResult;
import jp.quatenex.linemanga.android.data.WebtoonsResult;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu.LineMangaMenuListener;
import jp.quatenex.linemanga.android.ui.SlideSeekBar;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.data.RestoreViewerType;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView.EndGuideFooterType;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideView.EndGuideViewListener;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageList;

public class WebtoonViewActivity extends BaseLineMangaViewActivity {

    // Saved and restored by WebtoonViewActivity$$Icicle
    protected String episodeNo;
    /**
     * Set while loadEpisode's requests are running; loadEpisode returns at once while it is true,
     * and every exit path of its callbacks clears it.
     */
    boolean loading;
    WebtoonsResult detailResult;
    /**
     * Episode article from getArticle; getPageCount, onViewerChanged, updateViews and the scroll
     * checks read it without a null check, so they must only run once it is set.
     */
    WebtoonsArticleResult articleResult;
    WebtoonsApi webtoonsApi = LineManga.createApi(WebtoonsApi.class);

    /**
     * エピソード詳細を取得
     */
    private DefaultErrorApiCallback<WebtoonsResult> detailCallback = new DefaultErrorApiCallback<WebtoonsResult>() {
        @Override
        public void failure(final ApiResponse error) {
            finish();
            super.failure(error);
        }

        @Override
        public void success(final WebtoonsResult data) {
            super.success(data);
            // Missing detail or an empty webtoon id closes the viewer with the no-distribution
            // error before any error code is checked.
            if (data == null || data.getResult() == null
                    || data.getResult().getWebtoons() == null || TextUtils.isEmpty(data.getResult().getWebtoons().id)) {
                Utils.showNoDistributionError(WebtoonViewActivity.this);
                finish();
                return;
            }
            // A non-empty error code stops the chain before the article request; the activity
            // closes only when handleErrorCode returns true.
            if (!TextUtils.isEmpty(data.getResult().getErrorCodeAsString())) {
                if (handleErrorCode(data.getResult().getErrorCodeAsString())) {
                    finish();
                }
                return;
            }
            detailResult = data;
            // The article request uses the current bookId and episodeNo, so episodeNo must be set
            // before loadNextEpisode runs.
            webtoonsApi.getArticle(bookId, episodeNo, articleCallback);
        }
    };

    /**
     * エピソード本文を取得
     */
    DefaultErrorApiCallback<WebtoonsArticleResult> articleCallback = new DefaultErrorApiCallback<WebtoonsArticleResult>() {
        @Override
        public void failure(final ApiResponse error) {
            finish();
            super.failure(error);
        }

        @Override
        public void success(final WebtoonsArticleResult data) {
            super.success(data);
            articleResult = data;
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // A visible frame that starts below the window top (rect.top > 0) is recorded in
            // statusBarAtTop before the layout is built.
            if (rect.top > 0) {
                statusBarAtTop = true;
            } else {
                statusBarAtTop = false;
            }
            // readMode 1: vertical, 2: horizontal
            setContentView(readMode == 1 ? R.layout.vertical_line_manga_images_layout : R.layout.horizontal_line_manga_images_layout);
            // initViews runs after setContentView, so it works on the newly chosen layout, and it
            // receives the menu and end-guide listeners declared below.
            initViews(menuListener, endGuideListener);
            setFullscreenFlags();
        }
    };

    LineMangaMenuListener menuListener = new LineMangaMenuListener() {
        @Override
        public void onLikeClicked() {
            // Both like buttons are disabled until a callback re-enables them, so no second
            // request can start from them while one is pending. wasFinished, filled from the
            // article's isIine, selects delete when true and createOrUpdate when false.
            viewerMenu.setLikeBtnEnable(false);
            getEndGuideView().setLikeBtnEnable(false);
            if (wasFinished) {
                iineApi.delete(bookId, null).enqueue(unlikeCallback);
            } else {
                iineApi.createOrUpdate(bookId, null).enqueue(likeCallback);
            }
        }

        @Override
        public void onMenuShown() {
        }


        @Override
        public void onCommentClicked() {
            // Integer.valueOf throws NumberFormatException if episodeNo is not a decimal number;
            // createIntent always stores one.
            startActivityForResult(CommentListActivity.createBookIntent(
                    WebtoonViewActivity.this, bookId,
                    Integer.valueOf(episodeNo)), 100);
        }


        @Override
        public void onSeekProgressChanged(int lastPage, boolean pageChanged) {
            // Only real page changes update the counter. lastPage is zero-based: lastPage 0 with
            // 20 images calls setPageNumber(1, 20).
            if (!pageChanged) {
                return;
            }
            int totalCount = articleResult.getResult().getWebtoons().images.size();
            viewerMenu.setPageNumber(lastPage + 1, totalCount);
            if (readMode == 2) {
                viewerMenu.refresh();
            }
        }


        @Override
        public void onSeekStarted() {
            // dragging stays true until onSeekStopped, and the pending hideMenuRunnable is removed
            // so the menu is not hidden during the drag.
            dragging = true;
            viewerMenu.removeCallbacks(hideMenuRunnable);
        }

        @Override
        public void onSeekStopped(SlideSeekBar view) {
            pager.goToPage(view.getProgress());
            dragging = false;
        }

        @Override
        public void onNextClicked() {

        }


        @Override
        public void onPrevClicked() {

        }


        @Override
        public void onShareClicked() {
            showShareDialog(false);
        }

        @Override
        public void onCloseClicked() {
            hideMenuDelayed();
            finish();
        }

        @Override
        public void onEpisodeListClicked() {
            // The webtoon's episodes are listed on the screen that opened this viewer.
            finish();
        }

    };

    DefaultErrorApiCallback<IineResult> likeCallback = new DefaultErrorApiCallback<IineResult>() {

        @Override
        public void failure(final ApiResponse error) {
            // Failure only re-enables both buttons and leaves savedPage and wasFinished unchanged.
            super.failure(error);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().setLikeBtnEnable(true);
        }

        @Override
        public void success(final IineResult result) {
            super.success(result);
            // The new state is applied locally without a refetch: savedPage 10 becomes 11, both
            // views show it as liked, and wasFinished flips so the next click sends delete.
            savedPage++;
            viewerMenu.setLikeState(true, savedPage);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().updateLikeState(true, savedPage);
            getEndGuideView().setLikeBtnEnable(true);
            showLikeAnimation(true);
            wasFinished = !wasFinished;
        }
    };

    DefaultErrorApiCallback<IineResult> unlikeCallback = new DefaultErrorApiCallback<IineResult>() {

        @Override
        public void failure(final ApiResponse error) {
            super.failure(error);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().setLikeBtnEnable(true);
        }

        @Override
        public void success(final IineResult result) {
            super.success(result);
            // Mirror of likeCallback: savedPage 11 drops to 10, and wasFinished flips back so the
            // next click sends createOrUpdate.
            savedPage--;
            viewerMenu.setLikeState(false, savedPage);
            viewerMenu.setLikeBtnEnable(true);
            getEndGuideView().updateLikeState(false, savedPage);
            getEndGuideView().setLikeBtnEnable(true);
            showLikeAnimation(false);
            wasFinished = !wasFinished;
        }
    };

    EndGuideViewListener endGuideListener = new EndGuideViewListener() {
        @Override
        public void onLikeClicked() {
            // Same flow as the menu's onLikeClicked, with the same two callbacks, so a like from
            // either place updates both views.
            viewerMenu.setLikeBtnEnable(false);
            getEndGuideView().setLikeBtnEnable(false);
            if (wasFinished) {
                iineApi.delete(bookId, null).enqueue(unlikeCallback);
            } else {
                iineApi.createOrUpdate(bookId, null).enqueue(likeCallback);
            }
        }

        @Override
        public void onFavoriteClicked() {
            Intent intent = LineMangaMainActivity.createIntentForBook(
                    WebtoonViewActivity.this, bookId);
            startActivity(intent);
        }
        public void onShareClick() {

        }

        @Override
        public void onCommentClicked() {
            startActivityForResult(CommentListActivity.createBookIntent(
                    WebtoonViewActivity.this, bookId, Integer.valueOf(episodeNo)), 100);
        }

        @Override
        public void onRelatedBookClicked() {

        }

        @Override
        public void onAuthorImgClicked() {

        }
        public void onFooterShown() {

        }
    };


    @Override
    protected int getPageCount() {
        // Requires articleResult to be loaded; getImages is the variant that tolerates its
        // absence.
        return articleResult.getResult().getWebtoons().images.size();
    }

    @Override
    protected ItemType getItemType() {
        return ItemType.WEBTOONS;
    }

    @Override
    protected void onViewerChanged() {
        EndGuideView endGuideView = getEndGuideView();
        WebtoonArticle nextArticle = articleResult.getResult().getWebtoons().nextArticle;

        String textTitle;
        // Title order: a next episode fills its no and title into the next-episode text; otherwise
        // a concluded series gets the thank-you text; otherwise the wait-for-latest text.
        if (nextArticle != null) {
            textTitle = getString(R.string.next_episode_continuous_with_episode_volume,
                    nextArticle.no, nextArticle.title);
        } else if (detailResult.getResult().getWebtoons().conclusion) {
            // 完結したお知らせ
            textTitle = getString(R.string.thank_you_for_subscription);
        } else {
            // 最新話
            textTitle = getString(R.string.wait_latest_episode);
        }

        String textBody = getString(R.string.please_like_me);

        endGuideView.setTextTitle(textTitle);
        endGuideView.setTextBody(textBody);

        EndGuideFooterType footerType;
        // With no next episode the footer is END_EPISODE in every mode. With one, readMode 1
        // selects the vertical next-episode footer and any other mode selects the horizontal one.
        if (nextArticle == null) {
            footerType = EndGuideFooterType.END_EPISODE;
        } else {
            if (readMode == 1) {
                footerType = EndGuideFooterType.HAS_VERTICAL_NEXT_EPISODE;
            } else {
                footerType = EndGuideFooterType.HAS_HORIZONTAL_NEXT_EPISODE;
            }
        }
        endGuideView.setFooterButtons(footerType);
        endGuideView.setAuthorImgVisibility(View.GONE);
        // Like and comment values come from the fields that updateViews sets just before it calls
        // this method.
        endGuideView.updateLikeState(wasFinished, savedPage);
        endGuideView.updateCommentState(hasComment, commentCount);
    }

    @Override
    protected EndGuideViewListener getEndGuideListener() {
        return endGuideListener;
    }

    @Override
    protected void loadNextEpisode() {
        // Fetches the detail for bookId; detailCallback then requests the article for the current
        // episodeNo and rebuilds the layout.
        webtoonsApi.getDetail(bookId, detailCallback);
    }

    @Override
    protected void showMenu(boolean clearAndReInitContents) {
        // Any missing result, webtoon, id or image list is a data error that closes the viewer;
        // this check protects the unchecked reads in updateViews.
        if (detailResult == null ||
                articleResult == null || detailResult.getResult().getWebtoons() == null || articleResult.getResult().getWebtoons() == null
                || TextUtils.isEmpty(detailResult.getResult().getWebtoons().id)
                || TextUtils.isEmpty(articleResult.getResult().getWebtoons().webtoonsId)
                || articleResult.getResult().getWebtoons().images == null) {
            Utils.showDataAcquisitionError(this);
            finish();
            return;
        }

        // A series that is not distributed shows its error, but unlike the check above, the
        // activity stays open and the views are not updated.
        if (!detailResult.getResult().getWebtoons().hasDistributed()) {
            Utils.showNoDistributionError(this);
            return;
        }


        // Views are updated before super.showMenu, so the menu opens with this episode's data.
        updateViews();

        AnalyticsUtils.sendScreenViewById(WebtoonViewActivity.this, R.string.ga_read_webtoons);

        super.showMenu(clearAndReInitContents);
    }


    protected void updateViews() {
        WebtoonArticle webtoons = articleResult.getResult().getWebtoons();
        // The article's values overwrite the inherited fields: bookId takes webtoonsId, savedPage
        // takes iineCount and wasFinished takes isIine.
        bookId = webtoons.webtoonsId;
        lastPosition = webtoons.no;
        savedPage = webtoons.iineCount;
        commentCount = webtoons.commentCount;
        hasComment = webtoons.isComment;
        wasFinished = webtoons.isIine;

        onViewerChanged();
        viewerMenu.setCommentState(hasComment, commentCount);
        String title = detailResult.getResult().getWebtoons().title;
        viewerMenu.setTitle(title, String.valueOf(webtoons.no));

        int totalCount = webtoons.images.size();

        viewerMenu.setLikeState(wasFinished, savedPage);
        viewerMenu.setPageNumber(1, totalCount);

        // The image list is built with 0 in vertical mode and 1 otherwise; only vertical mode
        // passes the images to setImages here, with -1.
        imageList = new LineMangaImageList(readMode == 1 ? 0 : 1);
        ArrayList<Image> images = webtoons.images;
        if (readMode == 1) {
            setImages(images, -1);
        }
    }

    /**
     * Builds the intent that onCreate reads. The episode number is stored as a string, so 12
     * becomes "12", which matches episodeNo's type.
     */
    public static Intent createIntent(Context context, String bookId, int no) {
        Intent intent = new Intent(context, WebtoonViewActivity.class);
        intent.putExtra("key_book_id", bookId);
        intent.putExtra("key_no", String.valueOf(no));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        bookId = intent.getStringExtra("key_book_id");
        // An episodeNo that is already set keeps priority over the intent extra.
        if (episodeNo == null) {
            episodeNo = intent.getStringExtra("key_no");
        }
        if (!wasPaused) {
            loadNextEpisode();
        }
        readMode = 1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    String no = String.valueOf(EpisodeListActivity.getSelectedId(data));
                    // A selected id of "0" is ignored; for any other id the read mode is saved
                    // before the episode changes.
                    if (no != null && !"0".equals(no)) {
                        saveReadMode();
                        // With a viewer present, the chosen episode loads in place, and episodeNo
                        // follows it once it is shown. Otherwise the branch below reloads it
                        // through loadNextEpisode with skipResume set.
                        if (!isViewerMissing()) {
                            loadEpisode(no, true);
                        } else {
                            episodeNo = no;
                        }
                    }
                }
                // Runs whether or not the result was OK: with no viewer, the current episodeNo is
                // reloaded, and that is the newly chosen one if it was set above.
                if (isViewerMissing()) {
                    skipResume = true;
                    loadNextEpisode();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void loadEpisode(final String no, final boolean next) {
        // Calls are dropped while a load is running, so repeated triggers at the scroll edges
        // start at most one request chain.
        if (loading) {
            return;
        }
        // The dialog is created once and reused. It cannot be cancelled, and each failure or
        // success path below dismisses it and clears loading.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(WebtoonViewActivity.this);
        }
        progressDialog.setMessage(getString(R.string.loading_progress));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        loading = true;
        webtoonsApi.getDetail(bookId, new DefaultErrorApiCallback<WebtoonsResult>() {
            @Override
            public void failure(final ApiResponse error) {
                super.failure(error);
                progressDialog.dismiss();
                loading = false;
            }

            @Override
            public void success(final WebtoonsResult data) {
                super.success(data);
                // Same checks as detailCallback, except that an error code here leaves the viewer
                // open whatever handleErrorCode returns.
                if (data == null || data.getResult() == null
                        || data.getResult().getWebtoons() == null || TextUtils.isEmpty(data.getResult().getWebtoons().id)) {
                    Utils.showNoDistributionError(WebtoonViewActivity.this);
                    progressDialog.dismiss();
                    loading = false;
                    finish();
                    return;
                }
                if (!TextUtils.isEmpty(data.getResult().getErrorCodeAsString())) {
                    handleErrorCode(data.getResult().getErrorCodeAsString());
                    progressDialog.dismiss();
                    loading = false;
                    return;
                }
                detailResult = data;
                if (readMode == 2) {
                } else {
                    if (readMode == 1) {
                        // The vertical scroll view is reset before the article arrives. A backward
                        // move (next false) sets read-from-last to true, and the end guide's
                        // margins are zeroed.
                        scrollView.setIsReadFromLast(!next);
                        scrollView.resetPageNumber();

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getEndGuideView().getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, 0);
                        getEndGuideView().setLayoutParams(layoutParams);
                    }
                }
                // The article is requested with the id from the fresh detail, not bookId, and
                // episodeNo changes only after it succeeds, so a failed load keeps the current
                // episode.
                webtoonsApi.getArticle(data.getResult().webtoons.id, no, new DefaultErrorApiCallback<WebtoonsArticleResult>() {
                    @Override
                    public void failure(final ApiResponse error) {
                        super.failure(error);
                        progressDialog.dismiss();
                        loading = false;
                    }

                    @Override
                    public void success(final WebtoonsArticleResult data) {
                        super.success(data);
                        articleResult = data;
                        episodeNo = no;
                        showMenu(next);
                        // Passes true for a forward move in readMode 1 or a backward move in
                        // readMode 2; for example, readMode 1 with next false passes false.
                        setVerticalScrollState(readMode == (next ? 1 : 2));
                        progressDialog.dismiss();
                        loading = false;
                    }
                });
            }
        });
    }

    @Override
    public boolean canScrollNext() {
        DebugLog.trace();
        // Returns hasNext and, when it is true, also starts loading episode no + 1: no 5 loads
        // "6".
        if (articleResult.getResult().getWebtoons().hasNext) {
            hideMenuImmediately();
            saveReadMode();
            loadEpisode(String.valueOf(articleResult.getResult().getWebtoons().no + 1), true);
        }
        return articleResult.getResult().getWebtoons().hasNext;
    }

    @Override
    public boolean canScrollPrevious() {
        DebugLog.trace();
        // Backward counterpart of canScrollNext: no 5 loads "4" with next false. The menu is
        // hidden with a delay here rather than immediately.
        if (articleResult.getResult().getWebtoons().hasPrev) {
            hideMenuDelayed();
            saveReadMode();
            loadEpisode(String.valueOf(articleResult.getResult().getWebtoons().no - 1), false);
        }
        return articleResult.getResult().getWebtoons().hasPrev;
    }

    @Override
    protected List<Image> getImages() {
        // Unlike getPageCount, this returns null until an article has loaded.
        return articleResult == null ? null : articleResult.getResult().getWebtoons().images;
    }

    @Override
    protected int getRestoreViewerType() {
        return RestoreViewerType.WEBTOON.code;
    }
}
