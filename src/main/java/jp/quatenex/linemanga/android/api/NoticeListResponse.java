/*
 * Gson-mapped response holding notices and book items for a notice list. isValid passes only when
 * the inherited check passes and result is non-null. Lombok @Data supplies the accessors and
 * equality.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.Notice;
import jp.quatenex.linemanga.android.data.NoticeBook;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

@Data
public class NoticeListResponse extends ApiResponse {
    private Result result;

    @Data
    public static class Result {
        private List<Notice> notices;
        private List<BookItem> items;
        private int gender;
    }

    @Data
    public static class BookItem implements Serializable {
        private static final long serialVersionUID = -4061102842843967589L;

        /**
         * Gson fills this field from the JSON key notice_book, while the other fields map by their
         * own names.
         */
        @SerializedName(value = "notice_book")
        private NoticeBook noticeBook;
        private Book book;
        private Product product;
    }

    /**
     * Lombok's generated equals calls canEqual on the other object, so only NoticeListResponse
     * instances can compare equal.
     */
    @Override
    public boolean canEqual(Object o) {
        return o instanceof NoticeListResponse;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        if (result == null) {
            return false;
        }
        return true;
    }
}
