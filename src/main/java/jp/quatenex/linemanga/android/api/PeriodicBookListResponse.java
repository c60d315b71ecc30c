/*
 * Gson-mapped page of periodic books. isValid requires the inherited check to pass and result to
 * be non-null, and hasData reports whether result holds any items.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public final class PeriodicBookListResponse extends ApiResponse {
    private final Result result;

    /**
     * Equality ignores the inherited paging fields and compares items only.
     */
    @EqualsAndHashCode(callSuper = false)
    @Data
    public final static class Result extends BasePagingResult {
        private final ArrayList<BookDTO> items;
        /**
         * Returns false when items is null or empty.
         */
        public final boolean hasData() {
            return items != null && items.size() > 0;
        }
    }

    @Override
    public final boolean canEqual(Object o) {
        return o instanceof PeriodicBookListResponse;
    }

    @Override
    public final boolean isValid() {
        return super.isValid() && result != null;
    }
}
