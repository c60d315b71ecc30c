/*
 * Paged list of indies books for a product, checked in layers: the base response must be valid,
 * then a result must be present, then the books list must be non-empty.
 */
package jp.quatenex.linemanga.android.api;

import java.util.List;

import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Getter
public class IndiesProductBookListResult extends ApiResponse {
    private Result result;

    public boolean hasResult(){
        return result != null;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) return false;
        if (!hasResult()) return false;
        // An empty page counts as invalid, so a request past the last page fails the check instead
        // of yielding zero books.
        if (!result.hasBooks()) return false;

        return true;
    }

    @Data
    public static class Result extends BasePagingResult {
        private List<IndiesBook> books;

        public boolean hasBooks() {
            return books != null && books.size() > 0;
        }
    }
}
