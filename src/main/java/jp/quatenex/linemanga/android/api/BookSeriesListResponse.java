/*
 * A paged response carrying Book entries, with its validity tied to a present result.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

@Data
public class BookSeriesListResponse extends ApiResponse {

    @Data
    public static class Result extends BasePagingResult {
        ArrayList<Book> books;
    }

    private Result result;

    @Override
    public boolean isValid() {
        // The base response check is evaluated first, and only a passing response with a non-null
        // result is reported usable.
        if(!super.isValid()) return false;
        if(result == null) return false;
        return true;
    }
}
