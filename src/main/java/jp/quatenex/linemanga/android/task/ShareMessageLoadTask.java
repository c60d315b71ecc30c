/*
 * Loads the content to share, plus the text or link for the chosen share target, on a background
 * thread. loadShareMessage first verifies the user for LINE targets. It then fetches the book,
 * product or indies item named by contentId, rejects anything not distributed, and asks the API
 * for share content matching shareType. Every failure, including the exceptions thrown
 * deliberately along the way, is stored in the AsyncResult's error rather than thrown to the
 * caller.
 */
package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesBookResult;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.IndiesProductResult;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.exception.NotDistributeException;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.ShareUtil.ShareType;

import org.json.JSONException;

/**
 * シェア文字列読み取り
 */
public class ShareMessageLoadTask extends AsyncTask<Void, Void, AsyncResult<ShareMessageLoadTask.ShareResult>> {

    private ShareType shareType;
    private String contentId;
    private ItemType itemType;
    private Context context;

    /**
     * シェア文字列クラス
     */
    public static class ShareResult {
        /**
         * アイテム
         */
        public Item item;
        /**
         * シェア文字列
         */
        public String shareText;
        /**
         * loadShareMessage never sets this itself. Only the object returned for Facebook can carry
         * it.
         */
        public String extraText;
    }


    public ShareMessageLoadTask(Context context, ItemType itemType, String contentId, ShareType shareType) {
        this.context = context;
        this.itemType = itemType;
        this.contentId = contentId;
        this.shareType = shareType;
    }

    @Override
    protected AsyncResult<ShareResult> doInBackground(Void... voids) {
        return loadShareMessage();
    }

    private AsyncResult<ShareResult> loadShareMessage() {
        AsyncResult<ShareResult> result = new AsyncResult<>();
        API api = new API(context);
        ShareResult shareResult = new ShareResult();

        try {
            // Only LINE talk and LINE timeline shares need a verified user. Other targets skip the
            // check.
            if (ShareType.LINE_TALK == shareType || ShareType.LINE_TIMELINE == shareType) {
                boolean verify = api.verifyUser();
                if (!verify) {
                    throw new AuthException();
                }
            }
            // itemType chooses which API loads the item. Only the book branch has a fallback
            // lookup.
            switch (itemType) {
                case BOOK:
                    Book book = null;
                    try {
                        book = api.getLatestUniqueBook(contentId);
                    } catch (Exception ex) {
                        // A JSONException from the latest-book lookup falls back to the periodic
                        // book details. Any other exception is rethrown to the outer handler.
                        if (ex instanceof JSONException) {
                            API.BookProductData bookProductData = api.getPeriodicBookDetailV2(contentId, true, false);
                            book = bookProductData.getBook();
                        } else {
                            throw ex;
                        }
                    }

                    // Content that is not distributed is reported as NotDistributeException
                    // instead of being shared.
                    if (!book.hasDistributed()) {
                        throw new NotDistributeException();
                    }
                    shareResult.item = new Item(book);
                    break;
                case PRODUCT:
                    Product product = api.getProductInfo(contentId);
                    if (!product.hasDistributed()) {
                        throw new NotDistributeException();
                    }
                    shareResult.item = new Item(product);
                    break;
                case INDIES_BOOK:
                    IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
                    // The indies item is fetched synchronously through the API interface. The
                    // body's auth status is checked before its general validity, so an auth
                    // problem is reported as AuthException first.
                    IndiesBookResult indiesBookResult = indiesApi.getBookDetail(contentId).execute().body();
                    if (!indiesBookResult.isValidAuthStatus()) {
                        throw new AuthException();
                    }
                    if (!indiesBookResult.isValid()) {
                        throw new InvalidResponseException();
                    }
                    IndiesBook indiesBook = indiesBookResult.getResult().getBook();
                    // A missing book, an empty id or an undistributed book all count as not
                    // distributed.
                    if (indiesBook == null || TextUtils.isEmpty(indiesBook.getId()) || !indiesBook.hasDistributed()) {
                        throw new NotDistributeException();
                    }
                    shareResult.item = new Item(indiesBook);
                    break;
                case INDIES_PRODUCT:
                    IndiesApi indiesApi2 = LineManga.createApi(IndiesApi.class);
                    IndiesProductResult indiesProductResult = indiesApi2.getProductDetail(contentId).execute().body();
                    if (!indiesProductResult.isValidAuthStatus()) {
                        throw new AuthException();
                    }
                    if (!indiesProductResult.isValid()) {
                        throw new InvalidResponseException();
                    }
                    IndiesProduct indiesProduct = indiesProductResult.getResult().getProduct();
                    if (indiesProduct == null || TextUtils.isEmpty(indiesProduct.getId()) || !indiesProduct.hasDistributed()) {
                        throw new NotDistributeException();
                    }
                    shareResult.item = new Item(indiesProduct);
                    break;
            }
            // Twitter and LINE timeline fill shareText. For any type not listed here, such as LINE
            // talk, only item is set.
            if (ShareType.TWITTER.equals(shareType)) {
                shareResult.shareText = api.getTwitterShareString(shareResult.item);
            } else if (ShareType.LINE_TIMELINE.equals(shareType)) {
                shareResult.shareText = api.getLineTimelineShareString(shareResult.item);
            } else if (ShareType.FACEBOOK.equals(shareType)) {
                // The Facebook result replaces the whole object, so item is kept only if the
                // returned object carries it.
                shareResult = api.getFacebookShareLink(shareResult.item);
            }
            // data is set only when every step above succeeded.
            result.data = shareResult;


        } catch (Exception ex) {
            result.error = ex;
            if (AppConfig.debugEnabled) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
