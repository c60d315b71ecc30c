/*
 * Package-private base for paged results: page, whether more follow, rows and total.
 */
package jp.quatenex.linemanga.android.api;

import lombok.Data;

@Data
abstract class BasePagingResult {
    private int page;
    private boolean hasNext;
    private int rows;
    private int total;
}
