/*
 * Describes one purchase-history entry, with public fields for names, ids, prices and download
 * state and with private raw date values that become Date objects on demand. Each date getter
 * converts its raw value on first use and caches the result, so later calls return the same Date.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linemanga.android.utils.DateFormatUtils;

public class BuyHistory implements Serializable {

    private static final long serialVersionUID = 5258392019202293958L;

    public String name;
    public int type;
    /**
     * The possible values for downloadState.
     */
    public static final int STATE_NOT_DOWNLOADED = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DOWNLOADED = 2;

    public int downloadState;

    @SerializedName("episode_volume")
    public Integer episodeVolume;

    @SerializedName("product_name")
    public String productName;
    @SerializedName("book_name")
    public String bookName;
    @SerializedName("book_id")
    public String bookId;
    @SerializedName("product_id")
    public String productId;
    @SerializedName("book_unique_id")
    public String bookUniqueId;
    @SerializedName("selling_price")
    public int sellingPrice;
    @SerializedName("regular_price")
    public int regularPrice;

    /**
     * Held in seconds, since getBuyDate multiplies it by 1000 for Date's milliseconds. The class
     * itself never writes this field.
     */
    private long buy_date;
    private String download_limit;

    private Date buyDate;
    private Date downloadLimit;

    private long payed_fixed_term;
    private Date payedFixedTerm;

    public Date getBuyDate() {
        // Zero or a negative value yields null. The cache is filled only once, so a later change
        // to buy_date is not seen after the first successful call. Example: 1000 becomes a Date
        // 1,000,000 ms after the epoch.
        if (buyDate == null && buy_date > 0) {
            buyDate = new Date(buy_date * 1000);
        }
        return buyDate;
    }

    public Date getDownloadLimit() {
        // Null or empty text gives null, and the parsing is left to DateFormatUtils.parse.
        if (downloadLimit == null && !TextUtils.isEmpty(download_limit)) {
            downloadLimit = DateFormatUtils.parse(download_limit);
        }
        return downloadLimit;
    }

    public Date getPayedFixedTerm() {
        if (payedFixedTerm == null && payed_fixed_term > 0) {
            payedFixedTerm = new Date(payed_fixed_term * 1000);
        }
        return payedFixedTerm;
    }

    public int getSellingPrice() {
        return sellingPrice;
    }
}
