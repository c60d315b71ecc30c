package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

/**
 * The book recommended at the end of a book or episode; result is null when there is none.
 */
@Data
public final class EndGuideRecommendResponse extends ApiResponse {

    private final BookDTO result;
}
