/*
 * API response holding one page of friend contacts, plus the start, count and total paging
 * numbers.
 */
package jp.quatenex.linemanga.android.data;

import java.util.List;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class LineFriendsResult extends ApiResponse {
    private List<FriendData> contacts;
    private int start;
    private int count;
    private int total;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof LineFriendsResult;
    }

    @Override
    public boolean isValid() {
        // A response without a contacts array is rejected even when the base check passes.
        return super.isValid() && this.contacts != null;
    }
}
