/*
 * Builds query-parameter maps for paged list requests. Each call returns a new HashMap that the
 * caller may add to.
 */
package jp.quatenex.linemanga.android.utils;

import java.util.HashMap;

public class ParameterUtil {

    /**
     * ページ数指定
     *
     * @param page ページ
     * @return Parameters
     */
    public static HashMap<String, String> pageParams(int page) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("thumbnail_type", "2");
        return params;
    }

    /**
     * 過去購入作品取得
     *
     * @param type  ソート順
     * @param query 検索ワード
     * @param page  ページ
     * @return Parameters
     */
    public static HashMap<String, String> historyParams(Consts.BookPurchaseHistoryType type, String query, int page) {

        HashMap<String, String> params = new HashMap<>();
        if (type == null) {
            // A null type returns an empty map, with not even a page entry.
            return params;
        }

        switch (type) {
            case DATE:
                params.put("sort", "0"); // purchase date
                break;

            case ALPHABETICAL:
                params.put("sort", "1"); // alphabetical
                break;
            
            case SEARCH:
                // The search type sends the query as word with no sort key. query is stored as
                // given, even when null.
                params.put("word", query); // search
                break;
            
            default:
                break;
        }

        params.put("page", String.valueOf(page));

        return params;
    }


    /**
     * 購入作品数取得
     *
     * @param page  ページ
     * @param lastBuyEpoch 最終購入日時
     * @return Parameters
     */
    public static HashMap<String, String> purchasedCountParams(int page, int lastBuyEpoch) {
        HashMap<String, String> params = new HashMap<>();

        params.put("last_buy_epoch", String.valueOf(lastBuyEpoch));
        params.put("page", String.valueOf(page));

        // The count is requested only for the first page with a positive epoch. For example, (1,
        // 1500) gives three entries, while (2, 1500) or (1, 0) gives only last_buy_epoch and page.
        if (lastBuyEpoch > 0 && page == 1) {
            params.put("need_purchased_count", "1");
        }
        return params;
    }
}
