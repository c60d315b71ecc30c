/*
 * Opens a book from its id and an item type string. Indies items are fetched, reserved and opened
 * in the indies viewer. Other items are fetched as books, and if that request fails they are
 * fetched again through the periodic API. Series episodes either open directly in one of three
 * viewers or go through PeriodicBookPurchaseManager first. Non-series books open from the local
 * shelf when its stored flags allow; otherwise the product page in the main activity is shown.
 * Each viewer launch is tracked under the "schema" menu, and handleErrorCode turns server error
 * codes into toasts or dialogs.
 */
package jp.quatenex.linemanga.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.IndiesViewActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.NovelViewActivity;
import jp.quatenex.linemanga.android.OriginalPeriodicViewActivity;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.ProductApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.IndiesBookReserveResult;
import jp.quatenex.linemanga.android.data.IndiesBookResult;
import jp.quatenex.linemanga.android.data.PeriodicProductResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.viewer.LineMangaProgressiveBookViewerActivity;

public class OpenViewerSchemaUtil {

    /**
     * Returns before any request when activity is null or bookId is empty. All further work
     * happens in callbacks and nothing is returned. A failed first request is left to the base
     * callback in the indies branch, while the book branch retries it as a periodic book.
     */
    public static void openViewerForSchema(final Activity activity, final String bookId, String itemType) {
        if (activity == null || TextUtils.isEmpty(bookId)) {
            return;
        }

        // Any other item type, null included, takes the book branch below.
        if ("indies".equals(itemType)) {
            final IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
            indiesApi.getBookDetail(bookId).enqueue(new DefaultErrorApiCallback() {
                @Override
                public final void success(final ApiResponse response) {
                    IndiesBookResult indiesBookResult = (IndiesBookResult) response;
                    super.success(indiesBookResult);
                    // A result without a book id counts as a failed load: it shows a toast and no
                    // reservation is tried.
                    if (indiesBookResult != null && indiesBookResult.getResult() != null
                            && indiesBookResult.getResult().getBook() != null
                            && !TextUtils.isEmpty(indiesBookResult.getResult().getBook().getId())) {
                        // Read before the reservation so that both the error path and the
                        // analytics event can use it.
                        final String productId = indiesBookResult.getResult().getBook().getProductId();

                        // The reservation is keyed by bookId. Any error code in its response stops
                        // the viewer from opening.
                        indiesApi.reserve(bookId).enqueue(new DefaultErrorApiCallback() {
                            @Override
                            public void success(ApiResponse response) {
                                IndiesBookReserveResult indiesBookReserveResult = (IndiesBookReserveResult) response;
                                super.success(indiesBookReserveResult);
                                if (indiesBookReserveResult.getError() != null && !TextUtils.isEmpty(indiesBookReserveResult.getError().getErrorCode())) {
                                    // With false, unknown codes and "10010" stay silent, while the
                                    // other known codes still show their message. The return value
                                    // is ignored, so the product page opens after any error code.
                                    handleErrorCode(activity, indiesBookReserveResult.getError().getErrorCode(), false);
                                    // FLAG_ACTIVITY_NEW_TASK is added, as in startMainActivity.
                                    Intent intent = LineMangaMainActivity.createIndiesProductIntent(activity, productId);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } else {
                                    Intent intent = IndiesViewActivity.createIntentWithIgnoreLastRead(activity, bookId, true);
                                    // The "indies" viewer event is recorded only on this path,
                                    // after the viewer was started.
                                    activity.startActivity(intent);

                                    // ビューア表示を計測する
                                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                                    paramBuilder.setMenu("schema").put("item_type", "indies").setProductId(productId).setBookId(bookId);
                                    LineAnalyticsUtil.trackScreenWithParams("viewer", paramBuilder.params);
                                }
                            }

                            @Override
                            public void failure(ApiResponse response) {
                                super.failure(response);
                            }
                        });

                    } else {
                        Toast.makeText(activity, activity.getString(R.string.error_data_acquisition_failed), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public final void failure(final ApiResponse response) {
                    super.failure(response);
                }

            });
        } else {
            BookApi bookApi = LineManga.createApi(BookApi.class);
            bookApi.getBookDetail(bookId, 0).enqueue(new ApiCallback() {
                @Override
                public final void success(final ApiResponse response) {
                    BookDetailResult bookDetailResult = (BookDetailResult) response;
                    super.success(bookDetailResult);
                    // A book without an id ends here silently. Unlike the indies branch, no toast
                    // is shown.
                    if (bookDetailResult != null && bookDetailResult.getResult() != null
                            && bookDetailResult.getResult().getBook() != null
                            && !TextUtils.isEmpty(bookDetailResult.getResult().getBook().getId())) {
                        final Book book = bookDetailResult.getResult().getBook();
                        final Product product = bookDetailResult.getResult().getProduct();
                        // An item is a series episode when either the product or the book has
                        // is_periodic set; anything else goes to the shelf.
                        if ((product != null && product.is_periodic) || book.is_periodic) {
                            if (activity == null || book == null) {
                                return;
                            }
                            // Both flags are OR-ed across book and product. For example, a book
                            // without isPrivateBrand under a private-brand product still opens in
                            // a private-brand viewer.
                            final boolean isPrivateBrand = book.isPrivateBrand || (product != null && product.isPrivateBrand);
                            final boolean isLightNovel = book.is_light_novel || (product != null && product.is_light_novel);
                            // When no purchase confirmation is needed, the viewer opens at once
                            // for this book. The tracked product id falls back to book.productId
                            // when no product was returned.
                            if (!book.needShowPurchaseConfirm()) {
                                // 購入確認が不要な場合
                                startViewer(activity, book.id, product == null ? book.productId : product.id, isPrivateBrand, isLightNovel);
                                // Called only when a product came back, since the request needs
                                // product.id.
                                if (product != null) {
                                    // 連載詳細を取得
                                    fetchPeriodicDetail(product.id);
                                }
                            } else {
                                // The purchase flow needs both a product and a FragmentActivity.
                                // Without either, nothing happens and no error is shown.
                                if (product == null || !(activity instanceof FragmentActivity)) {
                                    return;
                                }
                                // Both the purchase-success and free-read outcomes open the viewer
                                // for the shownBookId the manager reports, not the bookId passed
                                // in. A failed purchase leaves the screen as it is.
                                PeriodicBookPurchaseManager periodicBookPurchaseManager = new PeriodicBookPurchaseManager((FragmentActivity) activity, product, new PeriodicBookPurchaseManager.PeriodicBookUtilListener() {
                                    @Override
                                    public void onPurchaseSucceeded(String shownBookId) {
                                        // ビューアーを開く
                                        startViewer(activity, shownBookId, product.id, isPrivateBrand, isLightNovel);
                                        // 連載詳細を取得
                                        fetchPeriodicDetail(product.id);
                                    }

                                    @Override
                                    public void onPurchaseFailed() {
                                        // なにもしない
                                    }

                                    @Override
                                    public void onFreeRead(String shownBookId) {
                                        startViewer(activity, shownBookId, product.id, isPrivateBrand, isLightNovel);
                                        // 連載詳細を取得
                                        fetchPeriodicDetail(product.id);
                                    }
                                });
                                // The manager is given the requested book, and its outcome arrives
                                // through the listener above.
                                periodicBookPurchaseManager.selectBook(book);
                            }
                        } else {
                            // Non-series books use bookId as the shelf key.
                            openBookFromShelf(activity, bookId, product == null ? book.productId : product.id);
                        }
                    }
                }

                @Override
                public final void failure(final ApiResponse response) {
                    // When the plain book request fails, the same id is fetched through the
                    // periodic API. A successful answer follows the series rules above without
                    // checking is_periodic.
                    super.failure(response);

                    // 連載作品として再取得
                    if (activity != null && !TextUtils.isEmpty(bookId)) {
                        PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
                        periodicApi.getBookDetail(bookId).enqueue(new ApiCallback() {
                            @Override
                            public final void success(final ApiResponse response) {
                                BookDetailResult bookDetailResult = (BookDetailResult) response;
                                super.success(bookDetailResult);
                                // Unlike the first request, a book with an empty id is accepted
                                // here. Only a missing response, result or book stops the flow.
                                if (bookDetailResult == null || bookDetailResult.getResult() == null) {
                                    return;
                                }
                                final Book book = bookDetailResult.getResult().getBook();
                                final Product product = bookDetailResult.getResult().getProduct();
                                if (activity == null || book == null) {
                                    return;
                                }
                                final boolean isPrivateBrand = book.isPrivateBrand || (product != null && product.isPrivateBrand);
                                final boolean isLightNovel = book.is_light_novel || (product != null && product.is_light_novel);
                                if (!book.needShowPurchaseConfirm()) {
                                    // 購入確認が不要な場合
                                    startViewer(activity, book.id, product == null ? book.productId : product.id, isPrivateBrand, isLightNovel);
                                    if (product != null) {
                                        // 連載詳細を取得
                                        fetchPeriodicDetail(product.id);
                                    }
                                } else {
                                    if (product == null || !(activity instanceof FragmentActivity)) {
                                        return;
                                    }
                                    PeriodicBookPurchaseManager periodicBookPurchaseManager = new PeriodicBookPurchaseManager((FragmentActivity) activity, product, new PeriodicBookPurchaseManager.PeriodicBookUtilListener() {
                                        @Override
                                        public void onPurchaseSucceeded(String shownBookId) {
                                            // ビューアーを開く
                                            startViewer(activity, shownBookId, product.id, isPrivateBrand, isLightNovel);
                                            // 連載詳細を取得
                                            fetchPeriodicDetail(product.id);
                                        }

                                        @Override
                                        public void onPurchaseFailed() {
                                            // なにもしない
                                        }

                                        @Override
                                        public void onFreeRead(String shownBookId) {
                                            startViewer(activity, shownBookId, product.id, isPrivateBrand, isLightNovel);
                                            // 連載詳細を取得
                                            fetchPeriodicDetail(product.id);
                                        }
                                    });
                                    periodicBookPurchaseManager.selectBook(book);
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    // ビューワーで開く
    static void startViewer(final Activity activity, final String bookId, final String productId, final boolean isPrivateBrand, final boolean isLightNovel) {
        // Private brand plus light novel opens NovelViewActivity, private brand alone opens
        // OriginalPeriodicViewActivity, and anything else opens
        // LineMangaProgressiveBookViewerActivity. All three use request code 10001, so the
        // caller's onActivityResult gets the same code whichever viewer ran.
        if (isPrivateBrand) {
            if (isLightNovel) {
                activity.startActivityForResult(NovelViewActivity.createIntentIgnoringLastRead(activity, bookId), 10001);
            } else {
                activity.startActivityForResult(OriginalPeriodicViewActivity.createIntent(activity, bookId, true), 10001);
            }
        } else {
            activity.startActivityForResult(LineMangaProgressiveBookViewerActivity.createIntent(activity, bookId, true), 10001);
        }

        // ビューア表示を計測する
        LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
        // Tracked as item_type "periodic" because only the series paths call this method.
        paramBuilder.setMenu("schema").put("item_type", "periodic").setProductId(productId).setBookId(bookId);
        LineAnalyticsUtil.trackScreenWithParams("viewer", paramBuilder.params);
    }

    static void fetchPeriodicDetail(String productId) {
        // Sends the series detail request after a viewer has opened. This method does not read the
        // response, and a failure is passed to the base callback.
        ProductApi productApi = LineManga.createApi(ProductApi.class);
        productApi.getPeriodicDetail(productId).enqueue(new ApiCallback<PeriodicProductResult>() {
            @Override
            public void failure(ApiResponse apiResponse) {
                super.failure(apiResponse);
            }
        });
    }

    /**
     * Null activity or empty id does nothing. The book is read locally only when the shelf knows
     * the id, a record with a unique id is found and its flags allow it. Every other case falls
     * back to the product page in the main activity.
     */
    public static void openBookFromShelf(final Activity activity, final String bookUniqueId, final String productId) {
        if (activity != null && !TextUtils.isEmpty(bookUniqueId)) {
            boolean shouldStartMainActivity = false;
            if (BookShelfManager.getInstance().hasId(activity, bookUniqueId)) {
                BookShelfData data = BookShelfManager.getInstance().findShelfDataById(activity, bookUniqueId);
                if (data != null && data.getBookUniqueId() != null) {
                    boolean readLocallyFlag = true;
                    // A record whose unique id is not registered yet is added first. It is read
                    // locally unless the old shelf mode is on or it is a light novel.
                    if (!BookShelfManager.getInstance().hasBookUniqueId(activity, data.getBookUniqueId())) {
                        BookShelfManager.getInstance().addShelfData(activity, data);
                        if (PrefUtils.getInstance(activity).isOldBookShelfMode() || data.getLightNovel()) {
                            readLocallyFlag = false;
                        }
                    } else if (!data.getLightNovel()) {
                        // && binds tighter than ||, so a manga record is read locally if its flag
                        // is set, or if the old shelf mode is off and the legacy flag is clear.
                        // For example: flag false, old mode off, legacy false gives true; flag
                        // false with old mode on gives false, and the product page opens.
                        readLocallyFlag = data.getFlag() || !PrefUtils.getInstance(activity).isOldBookShelfMode() && !data.getLegacyFlag();
                    } else {
                        // A light novel that is already registered depends only on its stored
                        // flag.
                        readLocallyFlag = data.getFlag();
                    }
                    if (readLocallyFlag) {
                        // The book is opened through checkPurchaseStatus. The event is recorded
                        // only when it reports the book opened. An error sends the user to the
                        // product page, and a deleted book ends with nothing shown.
                        ViewerUtil.checkPurchaseStatus(activity, bookUniqueId, null, new ViewerUtil.OpenBookErrorListener() {
                            @Override
                            public void onBookOpened() {
                                // ビューア表示を計測する
                                LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                                paramBuilder.setMenu("schema").put("item_type", "book").setProductId(productId).setBookId(bookUniqueId);
                                LineAnalyticsUtil.trackScreenWithParams("viewer", paramBuilder.params);
                            }

                            @Override
                            public void onBookDeleted() {
                                //nop
                            }

                            @Override
                            public void onBookError() {
                                startMainActivity(activity, bookUniqueId);
                            }
                        });
                    } else {
                        shouldStartMainActivity = true;
                    }
                } else {
                    shouldStartMainActivity = true;
                }
            } else {
                shouldStartMainActivity = true;
            }

            if (shouldStartMainActivity) {
                startMainActivity(activity, bookUniqueId);
            }
        }
    }

    private static void startMainActivity(Activity activity, String bookId) {
        // bookId is the argument given to the product intent.
        Intent intent = LineMangaMainActivity.createProductIntent(activity, bookId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static boolean handleErrorCode(Activity activity, String errorCode) {
        // Same as the three-argument form with unknown and missing codes shown as the default
        // error.
        return handleErrorCode(activity, errorCode, true);
    }

    /**
     * Returns false only for "10007", after its toast. Every other code, and null, returns true.
     * needShowErrorIfUnknown controls the default error for unknown or null codes and also the
     * "10010" toast; the other known codes always show their message. For example, ("10010",
     * false) shows nothing and returns true.
     */
    public static boolean handleErrorCode(Activity activity, String errorCode, boolean needShowErrorIfUnknown) {
        if (errorCode != null) {
            if ("10007".equals(errorCode)) {
                Toast.makeText(activity, activity.getString(R.string.error_feature_not_supported), Toast.LENGTH_SHORT).show();
                return false;
            } else if ("10010".equals(errorCode)) {
                if (needShowErrorIfUnknown) {
                    Toast.makeText(activity, activity.getString(R.string.error_reading_ahead_restricted), Toast.LENGTH_SHORT).show();
                }
            } else if ("10012".equals(errorCode) || "10011".equals(errorCode)) {
                Toast.makeText(activity, activity.getString(R.string.error_no_service_region), Toast.LENGTH_SHORT).show();
            } else if ("10008".equals(errorCode)) {
                Utils.showNoDistributionError(activity);
            } else {
                if (needShowErrorIfUnknown) {
                    Utils.showDefaultError(activity);
                }
            }
        } else if (needShowErrorIfUnknown) {
            Utils.showDefaultError(activity);
        }
        return true;
    }

}
