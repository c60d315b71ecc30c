/*
 * Models the new book list response: the outer object holds a paged Result of BookDTO entries,
 * with isValid requiring a result and hasBooks passing the emptiness check to CollectionUtils.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public final class NewBookListResult extends ApiResponse {
    private final Result result;

    /**
     * Limits Lombok's equality to other NewBookListResult instances, and callSuper false keeps
     * ApiResponse fields out of it.
     */
    @Override
    public boolean canEqual(Object o) {
        return o instanceof NewBookListResult;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }

    @EqualsAndHashCode(callSuper = false)
    @Data
    public static final class Result extends BasePagingResult {
        private final ArrayList<BookDTO> books;

        public boolean hasBooks() {
            return CollectionUtils.isNotEmpty(books);
        }
    }
}
