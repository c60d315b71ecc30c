/*
 * Models the mission sticker book list response. The outer object wraps a Result whose
 * mission_sticker field holds a MissionStickerBookList, which extends MissionSticker with a page
 * of books and paging values. The checks are layered: isValid guards the result, hasData the book
 * list object and hasBooks its list, since each level may be null.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public final class MissionStickerBookListResult extends ApiResponse {

    private final Result result;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof MissionStickerBookListResult;
    }

    @Override
    public boolean isValid() {
        // A response without a result object counts as invalid even when the base checks pass.
        return super.isValid() && result != null;
    }

    @EqualsAndHashCode(callSuper = false)
    @Data
    public static final class Result {
        @SerializedName("mission_sticker")
        private final MissionStickerBookList missionStickerBookList;

        public boolean hasData() {
            return missionStickerBookList != null;
        }
    }

    @Data
    public static final class MissionStickerBookList extends MissionSticker implements Serializable {
        private static final long serialVersionUID = 3497269366157347779L;
        private final ArrayList<BookDTO> books;
        private final int page;
        private final boolean hasNext;
        private final int row;

        public boolean hasBooks() {
            // A null list and an empty list both return false.
            return (books != null && books.size() > 0);
        }
    }
}
