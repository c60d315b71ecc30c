/*
 * API response holding one page of groups, plus the start, count and total paging numbers.
 */
package jp.quatenex.linemanga.android.data;

import java.util.List;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class LineGroupsResult extends ApiResponse {
    private List<GroupData> groups;
    private int start;
    private int count;
    private int total;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof LineGroupsResult;
    }

    @Override
    public boolean isValid() {
        // A response without a groups array is rejected even when the base check passes.
        return super.isValid() && this.groups != null;
    }
}
