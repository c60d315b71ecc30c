/*
 * Holds the books returned for the bookshelf; validity requires the parent check and a parsed
 * result, but nothing checks whether the books list is null or empty.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ListLiteForBookshelfResponse extends ApiResponse {

    private Result result;

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }

    @Data
    public static class Result {
        ArrayList<Book> books;
    }
}
