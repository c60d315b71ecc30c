/*
 * Sets up a BaseViewerActivity's book and its end-of-book page. readIntent must run first: it
 * copies the sample flag, the Book and the stream flag from the launching Intent into the viewer.
 * loadBook then starts the viewer's proceed task and, for a book with an id, fetches its latest
 * detail asynchronously. The response updates the current book, the shelf records and the read
 * direction, then rebinds the end view. createEndView inflates the end page and caches its
 * sub-views in fields that bindEndView and addEndView use, so it has to run before either of them.
 */
package jp.quatenex.linemanga.android.viewer.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BulkPurchaseActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.LineApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.epub.EpubReadingManager;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.realm.AccessReadingManager;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.BaseViewerActivity;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.EndGuideRelativeLayout;

public class LineMangaBookViewerHelper {

    /**
     * Both API clients are created once per helper through LineManga.createApi.
     */
    private BookApi bookApi = LineManga.createApi(BookApi.class);
    private LineApi lineApi = LineManga.createApi(LineApi.class);

    BaseViewerActivity viewer;

    /**
     * Set before the detail request is enqueued and cleared on success or failure, so loadBook
     * does not start a second request while one is in flight.
     */
    private boolean detailRequested;
    /**
     * Same guard for the official-account status request made from the detail callback.
     */
    boolean lineStatusRequested;

    /**
     * Filled by createEndView and read by bindEndView and addEndView.
     */
    private View defaultLayout;
    private View lastBookLayout;
    private LinearLayout buttonLayout;
    private RelativeLayout adLayout;
    private LinearLayout validAdLayout;
    private EndGuideRelativeLayout mainLayout;

    private View bulkPurchaseButton;
    private TextView centerButton;
    private ImageView thumbnailImage;

    /**
     * Set from the Intent by readIntent; loadBook and the other methods read viewer.book instead.
     */
    private Book book;

    public LineMangaBookViewerHelper(BaseViewerActivity viewer) {
        this.viewer = viewer;
    }

    public final void readIntent() {

        Intent intent = viewer.getIntent();

        // Missing extras default to false for both flags and to null for the book.
        boolean sample = intent.getBooleanExtra("SAMPLE", false);
        viewer.sampleMode = sample;

        book = (Book) intent.getSerializableExtra("BOOK");
        viewer.setCurrentBook(book);

        viewer.streamMode = intent.getBooleanExtra("STREAM_MODE", false);
    }

    public final void loadBook() {
        Intent intent = viewer.getIntent();
        String streamId = null;
        String directory = null;
        // Outside stream mode the content location is the path of the Intent's data Uri; without a
        // Uri the viewer shows an error and finishes before any task starts.
        if (!viewer.streamMode) {
            Uri uri = intent.getData();
            if(uri == null){
                Utils.showDefaultError(viewer);
                viewer.finish();
                return;
            }
            directory = uri.getPath();
        }
        Book book = viewer.book;
        if (book != null) {
            streamId = book.id;
        }

        // The detail request is made only for a non-empty id and only when none is already
        // pending.
        if (!TextUtils.isEmpty(streamId) && !detailRequested) {
            // storeDownloadBlocked is set from the per-book recommend pref, whether or not the
            // request succeeds.
            boolean recommendByBookId = PrefUtils.getInstance(viewer).isRecommendShownBookId(streamId);
            viewer.storeDownloadBlocked = recommendByBookId;
            detailRequested = true;
            bookApi.getLatestUniqueBookDetail(streamId, 0).enqueue(
                    new ApiCallback() {
                        @Override
                        public void success(ApiResponse response) {
                            BookDetailResult bookDetailResult = (BookDetailResult) response;
                            super.success(bookDetailResult);
                            final Book book = bookDetailResult.getResult().getBook();

                            // In sample mode the response is dropped after clearing the in-flight
                            // flag.
                            if(viewer.sampleMode) {

                                detailRequested = false;
                                return;
                            }

                            if (book != null && !TextUtils.isEmpty(book.id)) {
                                book.nextBook = bookDetailResult.getResult().getNextBook();
                                BookShelfManager.getInstance().setBookData(viewer, book.id , book.nextBook);
                                viewer.setCurrentBook(book);

                                Product product = bookDetailResult.getResult().getProduct();
                                if (product != null) {
                                    viewer.product = product;
                                    // Stored way of reading and lock are refreshed only when the
                                    // viewer has no book or the product's values differ, and read
                                    // direction is then applied again with the updated book.
                                    if (viewer.book == null ||
                                            product.wayOfRead != viewer.book.wayOfRead || product.enableChangeWayOfRead != viewer.book.enableChangeWayOfRead) {
                                        BookShelfManager.getInstance().setBookIntValue(viewer, book.id, Integer.valueOf(product.wayOfRead));
                                        BookShelfManager.getInstance().setBookLocked(viewer, book.id, product.enableChangeWayOfRead);
                                        book.wayOfRead = product.wayOfRead;
                                        book.enableChangeWayOfRead = product.enableChangeWayOfRead;
                                        viewer.setCurrentBook(book);
                                        applyReadDirection(book);
                                    }
                                }

                                // This needs createEndView to have run, since it uses the cached
                                // end-page views.
                                bindEndView();

                                // Official-account status is requested only for a non-periodic
                                // book without a next book; the callbacks just clear the flag, and
                                // the response itself is not read here.
                                if (!hasNextBook() && !book.is_periodic) {
                                    if (!lineStatusRequested) {
                                        lineStatusRequested = true;
                                        lineApi.getLineOfficialAccountStatus().enqueue(new ApiCallback() {
                                            @Override
                                            public void success(ApiResponse response) {
                                                super.success(response);
                                                lineStatusRequested = false;
                                            }

                                            @Override
                                            public void failure(ApiResponse response) {
                                                super.failure(response);
                                                lineStatusRequested = false;
                                            }
                                        });
                                    }
                                }
                            }
                            detailRequested = false;
                        }

                        @Override
                        public void failure(ApiResponse response) {
                            super.failure(response);
                            detailRequested = false;
                        }
                    });
        }
        // These steps run right away, whether or not a detail request was sent: streamId is null
        // without a book, and directory is null in stream mode.
        viewer.pendingExit = PrefUtils.getInstance(viewer).isPaidBookTutorialShown();
        viewer.startProceedTask(streamId, directory);
        // Applies the direction from the Intent's book now; a later detail response may apply it
        // again.
        applyReadDirection(book);
    }

    private void applyReadDirection(Book aBook) {
        // stopped is true only when enableChangeWayOfRead is a non-null true.
        viewer.stopped = aBook != null && aBook.enableChangeWayOfRead != null && aBook.enableChangeWayOfRead;

        // Priority: saved pref when stopped and nonzero, then the book's wayOfRead if nonzero,
        // else 2. For example, a changeable book with pref 0 and wayOfRead 1 yields 1.
        if (viewer.stopped && PrefUtils.getInstance(viewer).getViewerReadDirection() != 0) {
            viewer.readDirection = PrefUtils.getInstance(viewer).getViewerReadDirection();
        } else if (aBook != null && aBook.getWayOfRead() != 0) {
            viewer.readDirection = aBook.getWayOfRead();
        } else {
            viewer.readDirection = 2;
        }
        viewer.currentReadDirection = viewer.readDirection;

        // The menu's direction button is told whether the direction equals 1.
        if(viewer.createViewerMenu() != null){
            viewer.createViewerMenu().setOnReadDirectionBtnChanged(viewer.readDirection == 1);
        }

        // onViewerReady runs each time a direction is applied, so it can run twice: once from
        // loadBook and once from a detail response that changes the way of reading.
        viewer.onViewerReady();
    }

    public final View createEndView(ViewGroup parent, boolean tryToCreateAdView) {

        // Inflated without attaching; the parent only supplies layout params.
        View view = LayoutInflater.from(viewer).inflate(R.layout.viewer_end_view_book, parent, false);

        defaultLayout = view.findViewById(jp.quatenex.linemanga.android.R.id.default_layout);
        lastBookLayout = view.findViewById(jp.quatenex.linemanga.android.R.id.last_book_layout);

        thumbnailImage = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.image);

        // Both share buttons, on the default layout and on the last-book layout, open the same
        // dialog.
        view.findViewById(jp.quatenex.linemanga.android.R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewer.showShareDialog();
            }
        });
        view.findViewById(jp.quatenex.linemanga.android.R.id.last_book_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewer.showShareDialog();
            }
        });

        bulkPurchaseButton = view.findViewById(jp.quatenex.linemanga.android.R.id.bulk_purchase);
        bulkPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens bulk purchase for the current book's product and closes the viewer.
                viewer.startActivity(BulkPurchaseActivity.createIntent(viewer, viewer.book.productId));
                viewer.finish();
            }
        });

        centerButton = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.center_button);
        centerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sample mode goes back to main with the current book; otherwise the next book's
                // page index is reset to 0 and its reading data to an empty string before going
                // back to main with it.
                if (viewer.sampleMode) {
                    viewer.returnToMain(viewer.book);
                } else {
                    EpubReadingManager.create(viewer.book.getNextBook().id).savePageIndex(viewer, 0);
                    new AccessReadingManager().setReadingData(viewer, viewer.book.getNextBook().id, "");
                    viewer.returnToMain(viewer.book.getNextBook());
                }
            }

        });

        buttonLayout = (LinearLayout) view.findViewById(jp.quatenex.linemanga.android.R.id.btn_layout);
        adLayout = (RelativeLayout) view.findViewById(jp.quatenex.linemanga.android.R.id.line_ad_layout);
        validAdLayout = (LinearLayout) view.findViewById(jp.quatenex.linemanga.android.R.id.line_ad_layout_for_valid);
        mainLayout = (EndGuideRelativeLayout)view.findViewById(jp.quatenex.linemanga.android.R.id.main);

        // On tablets the button row is as wide as the shorter screen side, e.g. 1600 on a
        // 1600x2560 screen.
        if (Utils.isTablet(viewer) && buttonLayout != null) {
            int screenSize = Math.min(Utils.getScreenWidth(viewer), Utils.getScreenHeight(viewer));
            buttonLayout.getLayoutParams().width = screenSize;
        }

        // 以降は広告レイアウトの設定
        if(adLayout != null && validAdLayout !=null){
            int screenWidth = Utils.getScreenWidth(viewer);
            int screenHeight = Utils.getScreenHeight(viewer);
            // Both ad containers are shown only when an ad view is requested.
            adLayout.setVisibility(tryToCreateAdView ? View.VISIBLE : View.GONE);
            if (validAdLayout != null) {
                validAdLayout.setVisibility(tryToCreateAdView ? View.VISIBLE : View.GONE);
                RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) validAdLayout.getLayoutParams();
                // In landscape the ad is pinned to the top below the header space, otherwise
                // centered; -1 is RelativeLayout.TRUE.
                if (screenWidth > screenHeight) {
                    adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                    adLayoutParams.setMargins(0, viewer.getResources().getDimensionPixelSize(R.dimen.viewer_end_guide_header_space), 0, 0);
                } else {
                    adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                }
                validAdLayout.setLayoutParams(adLayoutParams);
            }

            // One params object is shared by the main layout and the root view.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (tryToCreateAdView) {
                // With an ad, both become twice the screen height, e.g. 3840 for a 1920-pixel
                // screen, leaving room below the end guide.
                params.height = screenHeight * 2;
                mainLayout.setLayoutParams(params);
                view.setLayoutParams(params);
                view.invalidate();
            }

        }
        return view;
    }

    public final void bindEndView() {
        // All three sections are hidden first, so exactly the right ones become visible on each
        // rebind.
        defaultLayout.setVisibility(View.GONE);
        lastBookLayout.setVisibility(View.GONE);
        bulkPurchaseButton.setVisibility(View.GONE);
        // Without a next book, outside sample mode, only the last-book layout is shown and the
        // thumbnail and button are left untouched.
        if (!hasNextBook() && !viewer.sampleMode) {
            lastBookLayout.setVisibility(View.VISIBLE);
            return;
        }
        Book book = viewer.book;
        defaultLayout.setVisibility(View.VISIBLE);

        // The bulk purchase button follows the current book's enableBuy flag in both modes.
        bulkPurchaseButton.setVisibility(book.enableBuy ? View.VISIBLE : View.GONE);

        String thumbnailImageUrl;
        String btnText;
        boolean isNoImage;
        String backGroundColor;
        // Sample mode shows the current book; normal mode shows the next book. Each takes its
        // MIDDLE thumbnail with the plain thumbnail as fallback, and its background color with
        // "#FFFFFF" as fallback.
        if(viewer.sampleMode){
            isNoImage = book.isNoImage;
            thumbnailImageUrl = ThumbnailsUtil.getImageUrl(book.thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
            if(TextUtils.isEmpty(thumbnailImageUrl)){
                thumbnailImageUrl = book.thumbnail;
            }
            backGroundColor = book.thumbnails != null ? book.thumbnails.getBackgroundColor() : null;
            if(TextUtils.isEmpty(backGroundColor)){
                backGroundColor = "#FFFFFF";
            }
            // If the book's unique id is already on the shelf, the button reads as reading the
            // original story; otherwise it reads as buying.
            if (!TextUtils.isEmpty(book.book_unique_id) && BookShelfManager.getInstance().hasBookUniqueIdInRealm(viewer, book.book_unique_id)) {
                btnText = viewer.getResources().getString(R.string.read_original_story);
            }else{
                btnText = viewer.getResources().getString(R.string.buy_book);
            }
        }  else {
            isNoImage = book.nextBook.isNoImage;
            thumbnailImageUrl = ThumbnailsUtil.getImageUrl(book.nextBook.thumbnails, ThumbnailsUtil.ImageSizeType.MIDDLE);
            if(TextUtils.isEmpty(thumbnailImageUrl)){
                thumbnailImageUrl = book.nextBook.thumbnail;
            }
            backGroundColor = book.nextBook.thumbnails != null ? book.nextBook.thumbnails.getBackgroundColor() : null;
            if(TextUtils.isEmpty(backGroundColor)){
                backGroundColor = "#FFFFFF";
            }
            btnText = viewer.getResources().getString(R.string.read_sequence);


        }

        // A no-image flag or an empty URL shows the default thumbnail instead of loading through
        // Picasso.
        if(isNoImage || TextUtils.isEmpty(thumbnailImageUrl)){
            thumbnailImage.setImageResource(R.drawable.home_store_default_thumbnail1);
        } else {
            LineManga.getPicasso().load(thumbnailImageUrl).fit().into(thumbnailImage, new PicassoLoadingViewHoldCallback(backGroundColor, thumbnailImage, (byte) 0));
        }

        centerButton.setText(btnText);



    }

    public final void addEndView(View buyAdView){
        // If createEndView found no valid ad container, the view is not added.
        if (validAdLayout != null) {
            validAdLayout.addView(buyAdView);
        }
    }

    private boolean hasNextBook(){
        // True only when a next book exists and has a non-empty unique id.
        return viewer.book.nextBook != null && !TextUtils.isEmpty(viewer.book.nextBook.book_unique_id);
    }


}
