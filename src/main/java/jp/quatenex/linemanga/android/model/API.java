/*
 * Wraps the manga server's HTTP endpoints behind blocking methods. Each method fills a HashMap of
 * request parameters, sends it through the shared APIOkHttpClient, and usually unwraps the
 * response's "result" object into a data model such as Book, Product, ShareResult or CommitResult.
 * Purchase and reservation calls also read and write PrefUtils state: stored share info, the
 * browsed book id, mission sticker ids and genre dimensions. Reservation also consumes LineManga's
 * promoCode. Several calls report a JSON parsing failure through NeloUtil with the raw response
 * text and then rethrow it, so callers still see the exception. All network, JSON and auth
 * failures propagate as checked exceptions, so callers have to run these methods off the UI thread
 * and handle them.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookPurchaseInfo;
import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.data.CoinTableData;
import jp.quatenex.linemanga.android.data.CommitResult;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.HistoryData;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Magazine;
import jp.quatenex.linemanga.android.data.PeriodicReserveResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.data.ShareInfo;
import jp.quatenex.linemanga.android.data.ShareResult;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.exception.LineTimeLineMessageTooLongException;
import jp.quatenex.linemanga.android.fragment.CoinHistoryFragment;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.LineTimeLineShareTask;
import jp.quatenex.linemanga.android.task.ShareMessageLoadTask;
import jp.quatenex.linemanga.android.utils.APIOkHttpClient;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.GmtPlusNineDateFormat;
import jp.quatenex.linemanga.android.utils.JSONUtils;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.NeloUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.ShareUtil;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state: each method builds its own parameter map, so one instance can serve
 * many sequential calls. The three public codes are server error codes that callers can compare
 * against.
 */
public class API {
    public static final String NOT_SUPPORTED_FUNCTION_ERROR_CODE = "10007";
    public static final String BOOK_COMMIT_NO_SERVICE_REGION = "10011";
    public static final String BOOK_COMMIT_DIFFERENT_SERVICE_REGION = "10012";
    /**
     * Used to reach PrefUtils and the DRM key store; it is kept for the lifetime of this object.
     */
    private Context mContext;
    private APIOkHttpClient mAPIOkHttpClient;

    public API(Context context) {
        mContext = context;
        // Every request in this class goes through this one client, which is obtained from the
        // Context at construction.
        mAPIOkHttpClient = APIOkHttpClient.getInstance(mContext);
    }

    public Book getLatestUniqueBook(String aId) throws IOException, JSONException, AuthException {
        // Sends is_magic=1 and does not request history recording.
        return getBookDetail(aId, true, false);
    }

    /**
     * 作品情報をロード
     *
     * @param aId 作品ID
     * @return 作品情報
     * @throws IOException   リクエスト失敗
     * @throws JSONException JSON解析失敗
     * @throws AuthException 認証失敗
     */
    public Book getBook(String aId) throws IOException, JSONException, AuthException {
        return getBookDetail(aId, false, false);
    }

    /**
     * Same request as getBook, plus record_history=1.
     */
    public Book getBookAndSetHistory(String aId) throws IOException, JSONException, AuthException {
        return getBookDetail(aId, false, true);
    }

    /**
     * 作品情報をロードします。
     *
     * @param aId           作品ID
     * @param isLatest      最新のユニークなひとつの話を取得するかどうか
     * @param isSetHistoryRequestNeeded 履歴に記録するかどうか
     * @return bookオブジェクト
     * @throws IOException   リクエスト失敗
     * @throws JSONException JSON解析失敗
     * @throws AuthException 認証失敗
     */
    private Book getBookDetail(String aId, boolean isLatest, boolean isSetHistoryRequestNeeded) throws IOException, JSONException, AuthException {
        // Optional flags are only added when true, so a false flag sends no key at all rather than
        // "0".
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", aId);
        if (isLatest) {
            params.put("is_magic", "1");
        }
        if (isSetHistoryRequestNeeded) {
            params.put("record_history", "1");
        }

        JSONObject result = null;
        String path = "api/v2/book/detail";
        // This unwrap sits outside the try below, so a response without "result" throws
        // JSONException without being reported to NeloUtil.
        result = mAPIOkHttpClient.getJsonWithParams(path, params).getJSONObject("result");

        Book book = new Book();
        // The book itself is required: a parse failure is reported with the whole result object as
        // text and then rethrown.
        try {
            book.setFromJSON(result.getJSONObject("book"));
        } catch (JSONException e) {
            NeloUtil.reportErrorDetail(path, e, String.valueOf(result));
            throw e;
        }

        // next_book is optional, and any failure while parsing it is swallowed, so a broken
        // next_book still returns the main book with nextBook left unset.
        try {
            if (result.has("next_book") && !result.isNull("next_book")) {
                final Book nextBook = new Book();
                nextBook.setFromJSON(result.getJSONObject("next_book"));
                book.nextBook = nextBook;
            }
        } catch (Exception e) {
            // 無視
        }

        // The product is parsed only to copy its enable_ads flag onto the book and is then
        // dropped. If the product is missing or fails to parse, book.enableAd keeps whatever value
        // Book.setFromJSON gave it.
        try {
            if (result.has("product") && !result.isNull("product")) {
                Product product = new Product();
                product.setFromJSON(result.getJSONObject("product"));
                book.enableAd = product.enable_ads;
            }
        } catch (Exception e) {
            // 無視
        }

        return book;
    }

    /**
     * Pairs a parsed Book with its Product. The product stays null when the response has none.
     */
    public static class BookProductData {
        private Book book;
        private Product product;

        public Book getBook() {
            return book;
        }

        public Product getProduct() {
            return product;
        }

        @Override
        public String toString() {
            return "API.BookProductData(book=" + this.getBook() + ", product=" + this.getProduct() + ")";
        }

        public void setBook(Book book) {
            this.book = book;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        /**
         * Two instances are equal when both fields are null-safely equal. The canEqual check keeps
         * equals symmetric if a subclass narrows equality.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof BookProductData)) return false;
            BookProductData other = (BookProductData) o;
            if (!other.canEqual(this)) return false;
            Book this$book = this.getBook();
            Book other$book = other.getBook();
            if (this$book == null ? other$book != null : !this$book.equals(other$book)) return false;
            Product this$product = this.getProduct();
            Product other$product = other.getProduct();
            if (this$product == null ? other$product != null : !this$product.equals(other$product)) return false;
            return true;
        }

        /**
         * A subclass that adds fields should override this, so that a base instance never reports
         * itself equal to the subclass instance.
         */
        protected boolean canEqual(Object other) {
            return other instanceof BookProductData;
        }

        @Override
        public int hashCode() {
            // Combines the two field hashes with multiplier 59 and uses 0 for null. With both
            // fields null the result is (1*59+0)*59+0 = 3481, which stays consistent with equals.
            int PRIME = 59;
            int result = 1;
            Book $book = this.getBook();
            result = result * PRIME + ($book == null ? 0 : $book.hashCode());
            Product $product = this.getProduct();
            result = result * PRIME + ($product == null ? 0 : $product.hashCode());
            return result;
        }
    }

    /**
     * Builds the same flags as getBookDetail but calls the periodic2 endpoint, and it returns the
     * product alongside the book.
     */
    public BookProductData getPeriodicBookDetailV2(String aId, boolean isLatest, boolean isSetHistoryRequestNeeded) throws IOException, JSONException, AuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", aId);
        if (isLatest) {
            params.put("is_magic", "1");
        }
        if (isSetHistoryRequestNeeded) {
            params.put("record_history", "1");
        }

        JSONObject result = mAPIOkHttpClient.getJsonWithParams("api/periodic2/book/detail", params);

        BookProductData bookProductData = new BookProductData();
        // Starts as null so that, if "result" itself is missing, the report below carries the text
        // "null".
        JSONObject mResult = null;
        try {
            mResult = result.getJSONObject("result");
            Book book;
            {
                book = new Book();
                book.setFromJSON(mResult.getJSONObject("book"));

                // Unlike getBookDetail, a product that fails to parse is not swallowed here: it
                // reaches the catch and aborts the whole call.
                if (mResult.has("product") && !mResult.isNull("product")) {
                    Product product = new Product();
                    product.setFromJSON(mResult.getJSONObject("product"));
                    book.enableAd = product.enable_ads;
                    bookProductData.setProduct(product);
                }
            }
            // Set only after the book and any product parsed successfully, so a returned object
            // always has a non-null book.
            bookProductData.setBook(book);

        } catch (JSONException e) {
            NeloUtil.reportErrorDetail("api/periodic2/book/detail", e, String.valueOf(mResult));
            throw e;
        }
        return bookProductData;
    }

    /**
     * 作品情報をロードします。
     *
     * @param aId           作品ID
     * @param isLatest      最新のユニークなひとつの話を取得するかどうか
     * @param isSetHistoryRequestNeeded 履歴に記録するかどうか
     * @return BookProductDataオブジェクト
     * @throws IOException   リクエスト失敗
     * @throws JSONException JSON解析失敗
     * @throws AuthException 認証失敗
     */
    public BookProductData getBookDetailV2(String aId, boolean isLatest, boolean isSetHistoryRequestNeeded) throws IOException, JSONException, AuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", aId);
        if (isLatest) {
            params.put("is_magic", "1");
        }
        if (isSetHistoryRequestNeeded) {
            params.put("record_history", "1");
        }

        final String path = "api/v2/book/detail";
        // Same endpoint as getBookDetail, but next_book is ignored and the parsed Product is kept
        // in the result.
        JSONObject mResult = mAPIOkHttpClient.getJsonWithParams(path, params).getJSONObject("result");
        BookProductData bookProductData = new BookProductData();
        Book book = new Book();
        try {
            book.setFromJSON(mResult.getJSONObject("book"));
            // A product parse failure is reported and rethrown just like a book failure, so this
            // variant never returns a book without a usable product when one was sent.
            if (mResult.has("product") && !mResult.isNull("product")) {
                final Product product = new Product();
                product.setFromJSON(mResult.getJSONObject("product"));
                book.enableAd = product.enable_ads;
                bookProductData.setProduct(product);
            }
            bookProductData.setBook(book);
        } catch (JSONException e) {
            NeloUtil.reportErrorDetail(path, e, String.valueOf(mResult));
            throw e;
        }

        return bookProductData;
    }

    /**
     * ユーザーが有効かどうか調べます。
     *
     * @return true=有効 false=無効
     */
    public boolean verifyUser() throws IOException, AuthException, InvalidResponseException, JSONException {
        DebugLog.trace();

        // A response is treated as an error only when it carries a statusCode key; a response
        // without it means the user is valid.
        JSONObject response = mAPIOkHttpClient.getJson("api/line/oauth/verify");
        DebugLog.log("result = " + response.toString());
        if (response.has("statusCode")) {
            String code = JSONUtils.getString(response, "statusCode");
            DebugLog.log("statusCode = %s", code);
            // Example: statusCode "401" starts with "4", so the stored token is logged out and
            // false is returned. "500" falls through and throws InvalidResponseException with the
            // status message and code.
            if (code != null && code.startsWith("4")) { // NOTE ログアウト失敗は無視する
                try {
                    final PrefUtils pref = PrefUtils.getInstance(mContext);
                    logout(pref.getToken());
                } catch (Exception e) {
                    if ( AppConfig.debugEnabled ) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
            // The code is read again as an int for the exception, so the statusCode value must be
            // numeric.
            throw new InvalidResponseException(
                    JSONUtils.getString(response, "statusMessage"),
                    JSONUtils.getInt(response, "statusCode")
            );
        }

        return true;
    }

    /**
     * リージョン情報の更新
     *
     * @return RegionInfo
     * @throws JSONException
     * @throws IOException
     * @throws AuthException
     * @throws InvalidResponseException
     */
    public RegionInfo updateRegion() throws JSONException, IOException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        final String path = "api/member/update_region";

        AppConfig.getVersionCode();

        JSONObject jsonApiResParent = mAPIOkHttpClient.postJson(path, params, null);
        DebugLog.log("path:%s map:%s json:%s", path, params, jsonApiResParent);

        // A missing "result" throws JSONException before any region state is touched.
        JSONObject jsonApiRes = jsonApiResParent.getJSONObject("result");
        RegionInfo res = new RegionInfo();
        res.setFromJson(jsonApiRes);

        // A server error code aborts the call before anything is saved, so preferences keep the
        // previous region.
        if (res.hasErrorCode()) {
            throw new InvalidResponseException(null, res.getErrorCode());
        }

        // Region and language are saved only when the region is serviced and complete; otherwise
        // the RegionInfo is still returned but nothing is persisted.
        if (res.isServicingRegion() && res.hasValidRegionInfo()) {
            // 地域情報を保存（地域および言語)
            PrefUtils pref = PrefUtils.getInstance(mContext);
            pref.setLineMangaRegion(res.getRegionCode());
            pref.setLineMangaRegionLanguage(res.getRegionLanguage());

            // 地域情報の保存とともに、お知らせの表示言語を調整
            LanUtils.setNoticeLanguage();
        }

        return res;
    }
    /**
     * 作品シェア(Line友だち)
     *
     * @param aItem  シェアするitem
     * @param aMid   シェアするMID
     * @throws IOException   リクエスト失敗
     * @throws JSONException JSON解析失敗
     * @throws AuthException 認証失敗
     */
    public ShareResult shareToLineFriend(Item aItem, String aMid) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        // The target id is sent as friend_mid. shareToLineTalk then adds the item's id key.
        params.put("friend_mid", aMid);
        return shareToLineTalk(aItem, aMid, "api/share/line_friend", params);
    }

    /**
     * 作品シェア(Lineグループ)
     *
     * @param aItem  シェアするitem
     * @param aMid   シェアするgroup_MID
     * @throws IOException   リクエスト失敗
     * @throws JSONException JSON解析失敗
     * @throws AuthException 認証失敗
     */
    public ShareResult shareToLineGroup(Item aItem, String aMid) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        // Same flow as a friend share, but the target id is sent as group_mid.
        params.put("group_mid", aMid);
        return shareToLineTalk(aItem, aMid, "api/share/line_group", params);
    }

    /**
     * トークへの作品シェア
     *
     * @param item    シェアするitem
     * @param id   ターゲットのid
     * @param path API url
     * @throws IOException
     * @throws JSONException
     * @throws AuthException
     */
    private ShareResult shareToLineTalk(Item item, String id, String path, HashMap<String, String> params) throws IOException, JSONException, AuthException, InvalidResponseException {
        // Adds exactly one item id key to the caller's map, chosen by the item type, before
        // posting. The id argument is not read here because callers already placed it in params.
        putItemQueryParam(item, params);

        JSONObject jsonApiResParent = mAPIOkHttpClient.postJson(path, params, null);
        JSONObject jsonApiRes = jsonApiResParent.getJSONObject("result");

        // Server-side errors are not thrown here; callers inspect the returned ShareResult.
        final ShareResult res = new ShareResult();
        res.setFromJson(jsonApiRes);
        return res;
    }

    /**
     * Converts one specific server message into a typed exception and leaves every other error to
     * be handled through the returned ShareResult.
     */
    private void handleLineTimeLineShareTooLongMessage(JSONObject res) throws JSONException, LineTimeLineMessageTooLongException {
        // 取得できたが、タイムラインにシェアできなかったことを通知
        JSONObject jsonStatus = res.optJSONObject("api_response");
        // No api_response object, or an empty message, means there is nothing to convert, so the
        // method returns quietly.
        if (jsonStatus == null) {
            return;
        }

        String message = JSONUtils.getString(jsonStatus, "statusMessage");
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Only an exact, case-sensitive match on this message throws. A server message with
        // different wording or case passes through unchanged.
        if (message.equals("content length is too long.")) {
            throw new LineTimeLineMessageTooLongException();
        }

    }

    /**
     * 作品シェア(Linetimeline)
     *
     * @param aShare シェアするItem
     * @throws IOException   リクエスト失敗
     * @throws JSONException JSON解析失敗
     * @throws AuthException 認証失敗
     */
    public ShareResult shareToLineTimeLine(LineTimeLineShareTask.LineTimeLineShare aShare) throws IOException, JSONException, AuthException, InvalidResponseException, LineTimeLineMessageTooLongException {
        Item item = aShare.item;
        HashMap<String, String> params = new HashMap<String, String>();
        putItemQueryParam(item, params);

        // Only the DEFAULT share type sends share_type=2 and the optional comment. Other types
        // post just the item id key.
        if (aShare.shareType == LineTimeLineShareTask.LineTimeLineShare.LineTimeLineShareType.DEFAULT) {
            String comment = aShare.comment;
            if (!TextUtils.isEmpty(comment)) {
                params.put("comment", comment);
            }
            params.put("share_type", "2");
        }

        final String path = "api/share/line_timeline";
        JSONObject jsonApiResParent = mAPIOkHttpClient.postJson(path, params, null);
        JSONObject jsonApiRes = jsonApiResParent.getJSONObject("result");

        final ShareResult res = new ShareResult();
        res.setFromJson(jsonApiRes);
        // Only an error result is checked for the too-long message. The exception replaces the
        // return value; any other error still comes back inside res.
        if (res.hasErrorCode()) {
            handleLineTimeLineShareTooLongMessage(jsonApiRes);
        }
        return res;
    }

    public ShareResult shareToTwitter(Item aItem, String aComment) throws IOException, JSONException, AuthException, InvalidResponseException {
        return shareToSns("api/share/twitter", aItem, aComment);
    }

    public ShareResult shareToFacebook(Item aItem, String aComment) throws IOException, JSONException, AuthException, InvalidResponseException {
        return shareToSns("api/share/facebook", aItem, aComment);
    }

    /**
     * Shared by the Twitter and Facebook shares, which differ only in endpoint path. An empty or
     * null comment is left out rather than sent as an empty string.
     */
    private ShareResult shareToSns(String path, Item item, String aComment) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        putItemQueryParam(item, params);
        if (!TextUtils.isEmpty(aComment)) {
            params.put("comment", aComment);
        }

        JSONObject jsonApiResParent = mAPIOkHttpClient.postJson(path, params, null);
        JSONObject jsonApiRes = jsonApiResParent.getJSONObject("result");

        ShareResult res = new ShareResult();
        res.setFromJson(jsonApiRes);
        return res;
    }

    public String getTwitterShareString(Item aItem) throws IOException, JSONException, AuthException, InvalidResponseException {
        // Returns only the message text; the explanation that getSnsShareString also reads is
        // dropped.
        return getSnsShareString(ShareUtil.ShareType.TWITTER, aItem).shareText;
    }

    public ShareMessageLoadTask.ShareResult getFacebookShareLink(Item aItem) throws IOException, JSONException, AuthException, InvalidResponseException {
        return getSnsShareString(ShareUtil.ShareType.FACEBOOK, aItem);
    }

    /**
     * For a type other than TWITTER or FACEBOOK, no service_type is sent and both text fields of
     * the result stay unset.
     */
    public ShareMessageLoadTask.ShareResult getSnsShareString(ShareUtil.ShareType type, Item aItem) throws IOException, JSONException, AuthException, InvalidResponseException {
        ShareMessageLoadTask.ShareResult shareResult = new ShareMessageLoadTask.ShareResult();
        HashMap<String, String> params = new HashMap<String, String>();
        // 0=twitter, 1=facebook
        if (type == ShareUtil.ShareType.TWITTER)
            params.put("service_type", "0");
        else if (type == ShareUtil.ShareType.FACEBOOK)
            params.put("service_type", "1");

        putItemQueryParam(aItem, params);

        JSONObject result = null;
        final String path = "api/share/get_sns_share_string";
        result = mAPIOkHttpClient.getJsonWithParams(path, params).getJSONObject("result");
        // The response fields differ by service. Twitter supplies message and explanation text,
        // while Facebook supplies only share_url, which is placed in shareText.
        if (type == ShareUtil.ShareType.TWITTER) {
            shareResult.shareText = JSONUtils.getString(result, "message");
            shareResult.extraText = JSONUtils.getString(result, "explanation");
        } else if (type == ShareUtil.ShareType.FACEBOOK) {
            shareResult.shareText = JSONUtils.getString(result, "share_url");
        }

        return shareResult;
    }

    /**
     * Same item id keys as the other shares. Only the "message" field of the result is returned.
     */
    public String getLineTimelineShareString(Item aItem) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        putItemQueryParam(aItem, params);

        JSONObject result = null;
        String path = "api/share/get_line_timeline_share_string";
        result = mAPIOkHttpClient.getJsonWithParams(path, params).getJSONObject("result");
        return JSONUtils.getString(result, "message");
    }

    /**
     * coin data 取得
     *
     * @return
     * @throws IOException
     * @throws JSONException
     * @throws AuthException
     * @throws InvalidResponseException
     */
    public CoinData getCoinData() throws IOException, JSONException, AuthException, InvalidResponseException {
        DebugLog.trace();
        final String path = "api/coin/balance";
        // Both "result" and its "coin" object are required; either one missing throws
        // JSONException.
        JSONObject mResult = mAPIOkHttpClient.getJson(path).getJSONObject("result");
        CoinData mCoin = new CoinData();
        mCoin.setFromJSON(mResult.getJSONObject("coin"));
        return mCoin;
    }

    /**
     * 購入実行
     *
     * @param book 対象BooK
     * @return
     * @throws IOException
     * @throws JSONException
     * @throws AuthException
     * @throws InvalidResponseException
     */
    public CommitResult commitToBuy(Book book) throws IOException, JSONException, AuthException, InvalidResponseException {
        DebugLog.trace();
        HashMap<String, String> params = new HashMap<String, String>();
        // The price and bonus keys embed the book id. For id "123" they are selling_price_123 and
        // bonus_coin_123, carrying book.sellingPrice and book.bonusCoin as decimal strings.
        String id = book.id;
        params.put("book_id", id);
        params.put("selling_price_".concat(String.valueOf(id)), book.sellingPrice + "");
        params.put("bonus_coin_".concat(String.valueOf(id)), book.bonusCoin + "");

        PrefUtils preference = PrefUtils.getInstance(mContext);
        ShareInfo mShareInfo = preference.getShareInfo();
        DebugLog.log("share info = %s ",mShareInfo);

        // Share info saved by an earlier share-link visit is attached so the server can credit the
        // sharer. An item_type that is neither BOOK nor PRODUCT sends no id key but still sends
        // share_type and share_member_id_hash.
        if (mShareInfo != null) {
            DebugLog.log("item_type = %d type = %s bookId = %s userHash = %s",mShareInfo.item_type,mShareInfo.type,mShareInfo.id,mShareInfo.userHash);

            if ( mShareInfo.item_type == ItemType.BOOK.getId() ) {
                params.put("share_book_id", mShareInfo.id);
            }
            else if ( mShareInfo.item_type == ItemType.PRODUCT.getId() ) {
                params.put("share_product_id", mShareInfo.id);
            }

            // シェアタイプとmember_id_hashを送る
            params.put("share_type", mShareInfo.type);
            params.put("share_member_id_hash", mShareInfo.userHash);

        }

        // INFO 試し読みして購入したかどうかを明示的に送信する
        String browsedBookId = preference.preferences.getString("BROWSED_BOOK_ID", null);
        DebugLog.log("browsedBookId = %s",browsedBookId);
        if ( id.equals(browsedBookId) ) {
            params.put("browsed", "1");
        }

        JSONObject result = null;
        String path = "api/v2/buy/commit/post";
        CommitResult commitResult;
        try {
            // CommitResult is parsed from the whole response, not from a "result" sub-object.
            result = mAPIOkHttpClient.postJson(path, params, null);
            commitResult = new CommitResult();
            commitResult.setFromJSON(result);
        } catch (JSONException e) {
            // 予期しないエラー形式(jsonでないなど)に、返す前に事後報告しておく
            NeloUtil.reportErrorDetail(path, e, String.valueOf(result));
            throw e;
        }

        // Local cleanup happens only on success, so a failed purchase keeps the share info and
        // browsed id for a retry.
        if ( commitResult.isSuccess() ) {
            // INFO 購入成功時にシェア情報をクリアする
            preference.clearShareInfo();

            // INFO 試し読み済みの書籍IDを記録している情報をクリアする
            SharedPreferences.Editor editor = preference.preferences.edit();
            editor.remove("BROWSED_BOOK_ID");
            // commit() writes synchronously, so the browsed id is gone before this method returns.
            editor.commit();

            // Each returned mission sticker id is added to preferences, once per entry in the
            // list.
            if ( commitResult.hasMissionSticker() ) {
                for ( CommitResult.CommitResultMissionSticker mCommitResultMissionSticker : commitResult.mCommitResultMissionStickers ) {
                    preference.addStickerId(mCommitResultMissionSticker.id);
                }
            }

            // Free books (price 0 or less) never update genre dimensions.
            if ( book.sellingPrice > 0 ) {
                try {
                    // This is the same list object held by commitResult, so adding the book's
                    // genre also changes commitResult.customGenres as the caller sees it. Any
                    // exception here, including a null list, is swallowed so that the successful
                    // purchase result is still returned.
                    ArrayList<String> genreList = commitResult.customGenres;
                    if ( !TextUtils.isEmpty(book.genreId) ) {
                        genreList.add(book.genreId);
                    }

                    preference.addGenreDimensions(genreList);
                } catch (Exception e) {
                    if ( AppConfig.debugEnabled ) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return commitResult;
    }

    public PeriodicReserveResult reservePeriodicBook(String aId) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();

        PrefUtils preference = PrefUtils.getInstance(mContext);
        ShareInfo mShareInfo = preference.getShareInfo();
        if (mShareInfo != null) {
            if ( mShareInfo.item_type == ItemType.BOOK.getId() ) {
                params.put("share_book_id", mShareInfo.id);
            }
            else if ( mShareInfo.item_type == ItemType.PRODUCT.getId() ) {
                params.put("share_product_id", mShareInfo.id);
            }

            // シェアタイプとmember_id_hashを送る
            params.put("share_type", mShareInfo.type);
            params.put("share_member_id_hash", mShareInfo.userHash);
        }

        // friend_share
        if(aId.equals(LineManga.getInstance().promoCode)){
            params.put("viewer_source", "friend_share");
            LineManga.getInstance().promoCode = null;
        }

        params.put("book_id", aId);

        JSONObject result = null;
        String path = "api/v2/periodic2/reserve";
        try {
            result = mAPIOkHttpClient.postJson(path, params, null);
            PeriodicReserveResult reserveResult = new PeriodicReserveResult();
            // Parsed from the whole response. Share info is cleared only when a download link came
            // back, so a reservation without a link leaves it for later.
            reserveResult.setFromJSON(result);

            if (reserveResult.hasDownloadLink()) {
                // INFO ダウンロードリンクが取得できたらシェア情報をクリアする
                preference.clearShareInfo();
            }

            return reserveResult;
        } catch (JSONException e) {
            // 予期しないエラー形式(jsonでないなど)に、返す前に事後報告しておく
            NeloUtil.reportErrorDetail(path, e, String.valueOf(result));
            throw e;
        }
    }

    public DownloadLink getDownloadLink(String aId) throws IOException, JSONException, AuthException, InvalidResponseException {
        // Unlike getDownloadLinkAndStoreLicenceKey, this does not store the license key.
        return reserveBook(aId);
    }

    /**
     * ダウンロードリンク取得およびDrmキー保存
     *
     * @param bookId 作品id
     * @return ダウンロードリンク情報
     * @throws IOException
     * @throws JSONException
     * @throws AuthException
     * @throws InvalidResponseException
     */
    public DownloadLink getDownloadLinkAndStoreLicenceKey(String bookId) throws IOException, JSONException, AuthException, InvalidResponseException {
        DownloadLink link = reserveBook(bookId);
        // The DRM key is stored under the book id only when the link carries a non-empty
        // licenseKey; otherwise the link is returned without touching the key store.
        if (link != null && !TextUtils.isEmpty(link.licenseKey)) {
            DrmUtils.storeDrmKey(mContext, bookId, link.licenseKey);
        }

        return link;
    }

    /**
     * Posts only book_id. A parse failure of the response is reported with the raw response text
     * and rethrown.
     */
    private DownloadLink reserveBook(String aId) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("book_id", aId);

        JSONObject result = null;
        String path = "api/v2/buy/reserve/post";
        try {
            result = mAPIOkHttpClient.postJson(path, params, null);
            DownloadLink aDownloadLink = new DownloadLink();
            aDownloadLink.setFromJSON(result);
            return aDownloadLink;
        } catch (JSONException e) {
            // 予期しないエラー形式(jsonでないなど)に、返す前に事後報告しておく
            NeloUtil.reportErrorDetail(path, e, String.valueOf(result));
            throw e;
        }
    }

    public void postBookReview(String aId, String aValuation, String aNickname, String aBody) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("book_id", aId);

        postReview("api/book_review/create_or_update", params, aValuation, aNickname, aBody);
    }

    public void postProductReview(String aId, String aValuation, String aNickname, String aBody) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("product_id", aId);

        postReview("api/product_review/create_or_update", params, aValuation, aNickname, aBody);
    }

    /**
     * Adds the three review fields to the caller's map, so that map is changed by the call. The
     * response body is ignored; only exceptions signal failure.
     */
    private void postReview(String path, HashMap<String, String> params, String aValuation, String aNickname, String aBody) throws IOException, JSONException, AuthException, InvalidResponseException {
        params.put("valuation", aValuation);
        params.put("nickname", aNickname);
        params.put("body", aBody);

        mAPIOkHttpClient.postJson(path, params, null);
    }

    /**
     * @return コインチャージのメッセージ。なければnull
     */
    public String getCoinChargeMessage() throws IOException, JSONException, AuthException {
        JSONObject result = mAPIOkHttpClient.getJson("api/coin/charge_message").getJSONObject("result");

        // Returns null both when the key is absent and when it is JSON null, rather than the
        // string "null".
        if (result.has("message") && !result.isNull("message")) {
            return result.getString("message");
        }

        return null;
    }

    public ResultList<Item> searchProduct(SearchItem aSearchItem, int aPage) throws IOException, JSONException, AuthException {
        ResultList<Item> resultList = new ResultList<Item>();
        HashMap<String, String> params = new HashMap<String, String>();

        String path = "";
        // The search item's type number selects both the endpoint and the cast of the wrapped
        // item. Types 2, 5 and 6 carry a SearchWord sent as name, 3 carries a GenreWord sent as
        // genre_id plus search_type, and 4 carries a Magazine sent as magazine_id.
        switch (aSearchItem.getItemType()) {
            case 2:
                SearchWord word = (SearchWord) aSearchItem.getItem();
                path = "api/search_product/product_or_author";
                params.put("name", word.word);
                break;
            case 5:
                SearchWord productWord = (SearchWord) aSearchItem.getItem();
                path = "api/search_product/product";
                params.put("name", productWord.word);
                break;
            case 6:
                SearchWord authorWord = (SearchWord) aSearchItem.getItem();
                path = "api/search_product/author";
                params.put("name", authorWord.word);
                break;
            case 3:
                GenreWord genreWord = (GenreWord) aSearchItem.getItem();
                path = "api/search_product/genre_list";
                params.put("genre_id", genreWord.id);
                params.put("search_type", String.valueOf(genreWord.getGenreType().getSearchType()));
                break;
            case 4:
                Magazine magazine = (Magazine) aSearchItem.getItem();
                path = "api/search_product/magazine_list";
                params.put("magazine_id", magazine.id);
                break;
        }

        params.put("page", String.valueOf(aPage));
        // The page size is fixed at 15. Whether more pages exist comes from the server's hasNext
        // flag, not from the number of rows returned.
        params.put("rows", "15");

        JSONObject jsonApiResParent = mAPIOkHttpClient.getJsonWithParams(path, params);

        JSONObject jsonApiRes = jsonApiResParent.getJSONObject("result");

        resultList.setHasNext(jsonApiRes.getBoolean("hasNext"));
        resultList.setCurrentPage(aPage);

        JSONArray jsonArrayItems = jsonApiRes.getJSONArray("products");
        for (int i = 0; i < jsonArrayItems.length(); i++) {
            JSONObject jsonItem = jsonArrayItems.getJSONObject(i);

            // Indie products are allowed in search results. Entries whose type getItem does not
            // map come back null and are skipped, so the list can hold fewer items than the server
            // sent.
            final Item item = getItem(jsonItem, true);
            if (item != null) {
                resultList.add(item);
            }
        }

        return resultList;
    }

    public Product getProductInfo(String productId) throws IOException, JSONException, AuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", productId);

        JSONObject result = null;
        JSONObject mResult;
        String path = "api/product/detail";
        try {
            // Both the "result" and "product" lookups are inside the try, so either one missing is
            // reported with the raw response and rethrown.
            result = mAPIOkHttpClient.getJsonWithParams(path, params);
            mResult = result.getJSONObject("result").getJSONObject("product");
        } catch (JSONException e) {
            // 予期しないエラー形式(jsonでないなど)に、返す前に事後報告しておく
            NeloUtil.reportErrorDetail(path, e, String.valueOf(result));
            throw e;
        }
        return new Product(mResult);
    }

    /**
     * Returns one page of coin history for a window of about three months. Type 0 is purchases, 1
     * is bonus coins and 2 is usage; any other type returns null without making a request.
     */
    public CoinHistoryFragment.CoinHistoryListFragment.CoinHistoryResultList getCoinHistory(int type, int aPage, Calendar lastSpanStartDate) throws IOException, JSONException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pagesize", "20");

        Calendar currentDate = Calendar.getInstance();

        // With no previous span the window ends today. Otherwise it ends the day before the
        // previous span's start, so consecutive spans do not overlap.
        if (lastSpanStartDate != null) {
            currentDate.setTime(lastSpanStartDate.getTime());
            currentDate.add(Calendar.DAY_OF_MONTH, -1);
        }

        GmtPlusNineDateFormat format = new GmtPlusNineDateFormat("yyyyMMdd", Locale.US);
        params.put("eddt", format.format(currentDate.getTime()));

        // Start is the end minus three months plus one day. If the end falls on the 15th of a
        // month, the start is the 16th of the month three months earlier, and both are sent as
        // yyyyMMdd.
        currentDate.add(Calendar.MONTH, -3);
        currentDate.add(Calendar.DAY_OF_MONTH, 1);

        params.put("stdt", format.format(currentDate.getTime()));

        params.put("pageno", String.valueOf(aPage));

        // 0=購入, 1=ボーナス, 2=利用
        String path = null;
        switch (type) {
            case 0:
                path = "api/coin/charge_history";
                break;
            case 1:
                path = "api/coin/charge_bonus_history";
                break;
            case 2:
                path = "api/coin/use_history";
                break;
        }

        if (path == null) {
            return null;
        }

        JSONArray jsonArrayItems;
        CoinHistoryFragment.CoinHistoryListFragment.CoinHistoryResultList resultList = new CoinHistoryFragment.CoinHistoryListFragment.CoinHistoryResultList();
        resultList.currentPage = aPage;

        // This endpoint returns a bare JSON array, so no "result" unwrapping is done.
        jsonArrayItems = mAPIOkHttpClient.getJsonArrayWithParams(path, params);

        int length = jsonArrayItems.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArrayItems.getJSONObject(i);
            HistoryData aHistoryData = new HistoryData();
            switch (type) {
                case 0:
                    aHistoryData.setFromBuyJSON(jsonObject);
                    break;
                case 1:
                    aHistoryData.setFromBonusJSON(jsonObject);
                    break;
                case 2:
                    aHistoryData.setFromUseJSON(jsonObject);
                    break;
            }

            resultList.add(aHistoryData);
        }

        // Fewer than 20 rows means this span is exhausted. The span's start is then returned, so
        // passing it back makes the next call cover the three months before it. A full page keeps
        // the old span so the next page number stays in the same window.
        if (resultList.size() < 20) {
            resultList.hasNext = false;
            resultList.lastSpanStartDate = currentDate;
        } else {
            resultList.hasNext = true;
            resultList.lastSpanStartDate = lastSpanStartDate;
        }

        return resultList;
    }

    /**
     * The token is sent as a header instead of using the stored session, so any given token can be
     * logged out. Only a "result.message" equal to "OK", ignoring case, counts as success; a
     * missing message yields "" and returns false.
     */
    public boolean logout(String token) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-LINE-MANGA-TOKEN", token);

        String response = "OK";
        JSONObject result = mAPIOkHttpClient.postJson("api/logout/post", null, header).getJSONObject("result");
        final String message = result.optString("message");
        if (!response.equalsIgnoreCase(message)) {
            return false;
        }

        return true;
    }

    public BookPurchaseInfo isBought(String aId) throws IOException, AuthException, JSONException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", aId);

        final String path = "api/book/is_bought";
        JSONObject json = mAPIOkHttpClient.getJsonWithParams(path, params);
        DebugLog.log("JSON:%s", json);

        final JSONObject jsonResult = json.getJSONObject("result");
        // Only the "result" object is handed to BookPurchaseInfo; a missing "result" throws
        // JSONException.
        return new BookPurchaseInfo(jsonResult);
    }

    public boolean registerRegistrationId(String registrationId) throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_token", registrationId);
        params.put("device_type", "gcm");
        final String path = "api/notification/register";
        JSONObject json = mAPIOkHttpClient.postJson(path, params, null);

        DebugLog.log("POST %s(%s), JSON:%s", path, params, json.toString());
        // Any "status" key in the response is treated as failure, whatever its contents; its
        // message is only logged.
        if (json.has("status")) {
            final JSONObject jsonStatus = json.getJSONObject("status");
            DebugLog.log("ERROR:%s", jsonStatus.optString("message"));
            return false;
        } else {
            return true;
        }

    }

    public boolean unregisterRegistrationId() throws IOException, JSONException, AuthException, InvalidResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        final String path = "api/notification/unregister";
        JSONObject json = mAPIOkHttpClient.postJson(path, params, null);

        DebugLog.log("POST %s(%s), JSON:%s", path, params, json.toString());
        // Same rule as registration: the presence of a "status" key means the unregister failed.
        if (json.has("status")) {
            final JSONObject jsonStatus = json.getJSONObject("status");
            DebugLog.log("ERROR:%s", jsonStatus.optString("message"));
            return false;
        } else {
            return true;
        }

    }

    public ArrayList<CoinTableData> getCoinTableList() throws IOException, JSONException, AuthException {
        final String path = "api/coin/coin_list";

        JSONObject JSONCoinData = mAPIOkHttpClient.getJson(path);
        // The coin list is read from a top-level "items" array, not from "result". An empty array
        // yields an empty list.
        JSONArray jsonList = JSONCoinData.getJSONArray("items");
        ArrayList<CoinTableData> coinDataLst = new ArrayList<CoinTableData>();

        int length = jsonList.length();
        for (int i = 0; i < length; i++) {
            CoinTableData coinData = new CoinTableData();
            coinData.setFromJSON(jsonList.getJSONObject(i));
            coinDataLst.add(coinData);
        }

        return coinDataLst;
    }

    public BannerData getCoinTopBannar() throws IOException, JSONException, AuthException {
        final String path = "api/coin/top";
        JSONObject result = mAPIOkHttpClient.getJson(path).getJSONObject("result");
        // Both "result" and "banner" are required, so a response without a banner throws instead
        // of returning empty data.
        JSONObject banner = result.getJSONObject("banner");

        BannerData bannerData = new BannerData();
        bannerData.setFromJSON(banner);

        return bannerData;
    }

    private Gson getGson() {
        return LineManga.getGson();
    }

    public Item getItem(JSONObject aJSONObjectItem) throws JSONException {
        // Public callers never get indie products: that type maps to null here.
        return getItem(aJSONObjectItem, false);
    }

    private Item getItem(JSONObject aJSONObjectItem, boolean allowIndies) throws JSONException {
        Item item = null;
        // The numeric "type" field selects the model. BOOK and PRODUCT are parsed with their own
        // JSON setters, and INDIES_PRODUCT is mapped with Gson from the object's text.
        final int typeId = JSONUtils.getInt(aJSONObjectItem, "type");
        final ItemType itemType = ItemType.valueOf(typeId);
        switch (itemType) {
            case BOOK:
                final Book book = new Book();
                book.setFromJSON(aJSONObjectItem);
                item = new Item(book);
                break;
            case PRODUCT:
                final Product product = new Product(aJSONObjectItem);
                item = new Item(product);
                break;
            case INDIES_PRODUCT:
                // When indies are not allowed, item stays null. Any type without a case here, such
                // as INDIES_BOOK, also returns null, and callers must skip it.
                if (allowIndies) {
                    final IndiesProduct indiesProduct = getGson().fromJson(aJSONObjectItem.toString(), IndiesProduct.class);
                    item = new Item(indiesProduct);
                }
                break;
        }

        return item;
    }

    /**
     * Writes exactly one id key per item type: book_id, product_id, indies_product_id or
     * indies_book_id. An item of any other type adds nothing, and the request then goes out
     * without an item id.
     */
    private void putItemQueryParam(Item aItem, HashMap<String, String> params) {
        switch (aItem.getItemType()) {
            case BOOK:
                Book book = (Book) aItem.getItem();
                params.put("book_id", book.id);
                break;
            case PRODUCT:
                Product product = (Product) aItem.getItem();
                params.put("product_id", product.id);
                break;
            case INDIES_PRODUCT:
                final IndiesProduct indiesProduct = (IndiesProduct) aItem.getItem();
                params.put("indies_product_id", indiesProduct.getId());
                break;
            case INDIES_BOOK:
                final IndiesBook indiesBook = (IndiesBook) aItem.getItem();
                params.put("indies_book_id", indiesBook.getId());
                break;
        }
    }

}
