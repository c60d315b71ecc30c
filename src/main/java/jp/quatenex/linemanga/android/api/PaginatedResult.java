/*
 * Plain paging state: current page, whether more follows, row count.
 */
package jp.quatenex.linemanga.android.api;

import lombok.Data;

@Data
public class PaginatedResult {
    private int page;
    private boolean hasNext;
    private int rows;
}
