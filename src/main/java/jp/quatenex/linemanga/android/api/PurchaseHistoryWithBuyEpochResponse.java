/*
 * Gson model for a paged purchase history reply, where each PurchasedItem pairs a Book with its
 * buy epoch, regular and selling prices and a download limit string. isValid accepts the reply
 * only when a result object was parsed and the base response checks also pass.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;

@Data
public class PurchaseHistoryWithBuyEpochResponse extends ApiResponse {

    @Data
    public static class PurchasedItem {
        @SerializedName(value = "buy_epoch")
        private int buyEpoch;
        @SerializedName(value = "regular_price")
        private int regularPrice;
        @SerializedName(value = "selling_price")
        private int sellingPrice;
        @SerializedName(value = "download_limit")
        private String downloadLimit;
        private Book item;
    }

    @Data
    public static class Result extends BasePagingResult {
        private List<PurchasedItem> history;
        @SerializedName(value = "refresh_required")
        private boolean refreshRequest;
        @SerializedName(value = "purchased_count")
        private Integer purchasedCount;

        public boolean hasHistory() {
            return CollectionUtils.isNotEmpty(history);
        }
    }

    private Result result;

    @Override
    public boolean canEqual(Object o) {
        // Lombok's generated equals calls this, so only instances of this type can compare equal.
        return o instanceof PurchaseHistoryWithBuyEpochResponse;
    }

    public boolean isValid() {
        return result != null && super.isValid();
    }
}
