/*
 * Wraps a paged list of BookDTO entries, and isValid accepts it only when the base check passes
 * and result is present.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

@Data
public final class BookDTOListResponse extends ApiResponse {
    @Data
    public static class Result extends BasePagingResult {
        private ArrayList<BookDTO> books;

        public boolean hasData() {
            // A null list and an empty list both count as no data.
            return this.books != null && this.books.size() > 0;
        }
    }

    private final Result result;

    @Override
    public final boolean isValid() {
        return super.isValid() && this.result != null;
    }
}
