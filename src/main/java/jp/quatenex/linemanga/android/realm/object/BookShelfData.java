/*
 * Stores one bookshelf entry per book in Realm, keyed by id, and converts between that entry and
 * the app's Book model. toShelfData flattens a Book, files it under a shelf key built by makeKey
 * and serializes its next book to a JSON string. toBook rebuilds a Book, parses that JSON back and
 * replaces null boxed flags with defaults. Fields such as notes, timestamp, drmType and the two
 * download flags are touched by neither conversion and change only through their setters.
 */
package jp.quatenex.linemanga.android.realm.object;

import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.viewer.data.ViewerDrmType;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfData extends RealmObject {

    /**
     * These are boxed so a stored row can hold no value. toBook reads a null enableChangeWayOfRead
     * as false and a null wayOfRead as 0, and it leaves the Book's own value when lightNovel is
     * null.
     */
    private Boolean enableChangeWayOfRead;
    private Boolean lightNovel;
    private Integer wayOfRead;

    @PrimaryKey
    private String id;

    /**
     * Shelf grouping key produced by makeKey and exposed through getProductKey and setProductKey.
     */
    private String bookShelfIndexId;

    /**
     * 著者名
     */
    private String authorName;

    /**
     * 商品名
     */
    private String productName;

    private String productId;

    private String genreId;

    private String explanation;

    private String thumbnail;

    /**
     * 購入金額
     */
    private int sellingPrice;

    /**
     * ボーナスコイン
     */
    private int bonusCoin;

    /**
     * 巻数
     */
    private int volume;

    private String fixedTerm;

    /**
     * 書名
     */
    private String name;

    private String nextBookJson;

    private String bookUniqueId;

    private String seriesId;

    private String seriesName;

    private int seriesRow;

    private String notes;
    private String extraText;

    @Deprecated
    private String legacyText;
    /**
     * Read and written through getLegacyCount and setLegacyCount.
     */
    private int currentProgress;

    private long timestamp;

    private int buyEpoch;

    private String productReading;

    /**
     * downloaded is exposed as getFlag and setFlag, and isDownloadMode as getLegacyFlag and
     * setLegacyFlag.
     */
    private boolean downloaded;
    private boolean isDownloadMode;

    /**
     * toShelfData gives this the same value as buyEpoch, so the two differ only when a setter
     * changes one of them.
     */
    private int buyEpochForSeriesSort;

    /**
     * Starts at the UNKNOWN code; neither conversion sets it, so only setDrmType changes it.
     */
    private int drmType = ViewerDrmType.UNKNOWN.code;

    /**
     * Builds an unmanaged entry from a Book. Both purchase-epoch fields receive getBuyEpoch, and
     * fields with no Book counterpart keep their defaults.
     */
    public static BookShelfData toShelfData(Book book) {
        BookShelfData data = new BookShelfData();
        data.id = book.id;
        // All books in one series share a single key, and books without a series get a per-product
        // key.
        data.bookShelfIndexId = makeKey(book.series_id, book.productId);
        data.authorName = book.authorName;
        data.productName = book.productName;
        data.productId = book.productId;
        data.genreId = book.genreId;
        data.explanation = book.explanation;
        data.thumbnail = book.thumbnail;
        data.sellingPrice = book.sellingPrice;
        data.bonusCoin = book.bonusCoin;
        data.volume = book.volume;
        data.fixedTerm = book.fixed_term;
        data.name = book.name;
        // A null next book stores null, and a JSON failure also stores null.
        data.nextBookJson = nextBookToJson(book.nextBook);
        data.seriesId = book.series_id;
        data.seriesName = book.series_name;
        data.seriesRow = book.series_row;
        data.bookUniqueId = book.book_unique_id;
        data.lightNovel = book.is_light_novel;
        data.buyEpoch = book.getBuyEpoch();
        data.buyEpochForSeriesSort = book.getBuyEpoch();
        data.productReading = book.getProductReading();
        data.enableChangeWayOfRead = book.enableChangeWayOfRead;
        data.wayOfRead = book.wayOfRead;
        return data;
    }

    /**
     * Rebuilds a Book from a stored entry. The shelf key, the series-sort epoch, drmType and the
     * other entry-only fields are not carried over.
     */
    public static Book toBook(BookShelfData data) {
        Book book = new Book();
        book.id = data.getId();
        book.authorName = data.getAuthorName();
        book.productId = data.getProductId();
        book.productName = data.getProductName();
        book.genreId = data.getGenreId();
        book.explanation = data.getExplanation();
        book.thumbnail = data.getThumbnail();
        book.sellingPrice = data.getSellingPrice();
        book.bonusCoin = data.getBonusCoin();
        book.volume = data.getVolume();
        book.fixed_term = data.getFixedTerm();
        book.name = data.getName();
        // Gives null when the stored JSON is null, empty or cannot be parsed.
        book.nextBook = parseBookJson(data.getNextBookJson());
        book.series_id = data.getSeriesId();
        book.series_name = data.getSeriesName();
        book.series_row = data.getSeriesRow();
        book.book_unique_id = data.getBookUniqueId();
        // Unboxing a null Boolean would throw, so the Book keeps its existing is_light_novel value
        // when nothing is stored.
        if (data.getLightNovel() != null) {
            book.is_light_novel = data.getLightNovel();
        }
        book.setBuyEpoch(data.getBuyEpoch());
        book.setProductReading(data.getProductReading());
        // Null maps to false and 0 here because unboxing null would throw.
        book.enableChangeWayOfRead = data.enableChangeWayOfRead == null ? false : data.enableChangeWayOfRead.booleanValue();
        book.wayOfRead = data.wayOfRead == null ? 0 : data.wayOfRead.intValue();
        return book;
    }

    /**
     * Parses a next-book JSON string into a Book through setFromJSON. It returns null for null or
     * empty input, and any exception is caught, so bad JSON also gives null.
     */
    private static Book parseBookJson(String json) {
        Book book = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Book parsed = new Book();
                parsed.setFromJSON(jsonObject);
                // Assigned only after setFromJSON returns, so a partly filled Book is never
                // returned.
                book = parsed;
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        return book;
    }

    /**
     * Serializes a subset of a Book's fields under snake_case keys into the string that
     * toShelfData stores and toBook later parses. Returns null for a null book or on
     * JSONException.
     */
    public static String nextBookToJson(Book book) {
        if (book == null) {
            return null;
        }
        String json;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", book.id);
            jsonObject.put("product_name", book.productName);
            jsonObject.put("book_name", book.name);
            jsonObject.put("author_name", book.authorName);
            jsonObject.put("thumbnail", book.thumbnail);
            jsonObject.put("fin_of_purchase", book.finOfPurchase);
            jsonObject.put("is_passed_fixed_term", book.isPassedFixedTerm);
            jsonObject.put("book_unique_id", book.book_unique_id);
            jsonObject.put("enable_buy", book.enableBuy);
            jsonObject.put("is_no_image", book.isNoImage);
            // episode_volume is left out entirely when the book has none.
            if (book.episodeVolume != null) {
                jsonObject.put("episode_volume", book.episodeVolume);
            }
            json = jsonObject.toString();
        } catch (JSONException e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            json = null;
        }
        return json;
    }

    /**
     * A non-empty seriesId wins: seriesId "42" with productId "p7" gives "Series_42", while a null
     * or empty seriesId with productId "p7" gives "Product_p7". A null productId in that branch is
     * concatenated as the text null.
     */
    public static String makeKey(String seriesId, String productId) {
        if (TextUtils.isEmpty(seriesId)) {
            return "Product_" + productId;
        }
        return "Series_" + seriesId;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the makeKey result held in bookShelfIndexId.
     */
    public String getProductKey() {
        return this.bookShelfIndexId;
    }

    public void setProductKey(String key) {
        this.bookShelfIndexId = key;
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public int getBonusCoin() {
        return this.bonusCoin;
    }

    public void setBonusCoin(int bonusCoin) {
        this.bonusCoin = bonusCoin;
    }

    public String getExplanation() {
        return this.explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    /**
     * Reads the downloaded field.
     */
    public boolean getFlag() {
        return this.downloaded;
    }

    public void setFlag(boolean flag) {
        this.downloaded = flag;
    }

    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getGenreId() {
        return this.genreId;
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    public String getProductId() {
        return this.productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getSellingPrice() {
        return this.sellingPrice;
    }

    public void setSellingPrice(int sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getExtraText() {
        return this.extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public int getVolume() {
        return this.volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getFixedTerm() {
        return this.fixedTerm;
    }

    public void setFixedTerm(String fixedTerm) {
        this.fixedTerm = fixedTerm;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNextBookJson() {
        return this.nextBookJson;
    }

    public void setNextBookJson(String nextBookJson) {
        this.nextBookJson = nextBookJson;
    }

    public String getBookUniqueId() {
        return this.bookUniqueId;
    }

    public void setBookUniqueId(String bookUniqueId) {
        this.bookUniqueId = bookUniqueId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSeriesId() {
        return this.seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getSeriesName() {
        return this.seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public int getSeriesRow() {
        return this.seriesRow;
    }

    public void setSeriesRow(int seriesRow) {
        this.seriesRow = seriesRow;
    }

    @Deprecated
    public String getLegacyText() {
        return this.legacyText;
    }

    @Deprecated
    public void setLegacyText(String legacyText) {
        this.legacyText = legacyText;
    }

    /**
     * Reads the currentProgress field.
     */
    public int getLegacyCount() {
        return this.currentProgress;
    }

    public void setLegacyCount(int legacyCount) {
        this.currentProgress = legacyCount;
    }

    public Boolean getLightNovel() {
        return this.lightNovel;
    }

    public void setLightNovel(Boolean lightNovel) {
        this.lightNovel = lightNovel;
    }

    /**
     * Reads the isDownloadMode field.
     */
    public boolean getLegacyFlag() {
        return this.isDownloadMode;
    }

    public void setLegacyFlag(boolean legacyFlag) {
        this.isDownloadMode = legacyFlag;
    }

    public int getDrmType() {
        return this.drmType;
    }

    public void setDrmType(int drmType) {
        this.drmType = drmType;
    }

    public int getBuyEpoch() {
        return this.buyEpoch;
    }

    public void setBuyEpoch(int buyEpoch) {
        this.buyEpoch = buyEpoch;
    }

    /**
     * Reads buyEpochForSeriesSort, which is separate from buyEpoch.
     */
    public int getBuyEpochAlt() {
        return this.buyEpochForSeriesSort;
    }

    public void setBuyEpochAlt(int buyEpochAlt) {
        this.buyEpochForSeriesSort = buyEpochAlt;
    }

    public String getProductReading() {
        return this.productReading;
    }

    public void setProductReading(String productReading) {
        this.productReading = productReading;
    }

    public Boolean getEnableChangeWayOfRead() {
        return this.enableChangeWayOfRead;
    }

    public void setEnableChangeWayOfRead(Boolean enableChangeWayOfRead) {
        this.enableChangeWayOfRead = enableChangeWayOfRead;
    }

    public Integer getWayOfRead() {
        return this.wayOfRead;
    }

    public void setWayOfRead(Integer wayOfRead) {
        this.wayOfRead = wayOfRead;
    }
}
