/*
 * Gson-mapped reply for one page of the wish list, with books and a total count inside a paging
 * result.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Value;

@Value
public class WishListResponse extends ApiResponse {
    private final Result result;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof WishListResponse;
    }

    /**
     * A reply is valid only when the base check passes and a result was parsed.
     */
    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }

    @Value
    public static class Result extends BasePagingResult {
        @SerializedName("total_count")
        private final int totalCount;
        @SerializedName("wish_lists")
        private final ArrayList<BookDTO> list;

        /**
         * True only when the list was parsed and holds at least one book, so a null or empty list
         * gives false.
         */
        public boolean hasData() {
            return list != null && list.size() > 0;
        }
    }
}
