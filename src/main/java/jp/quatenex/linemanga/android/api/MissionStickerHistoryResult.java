/*
 * Models the mission sticker history response, where the outer object's Result extends
 * BasePagingResult and adds a list of StickerHistoryData logs; isValid requires a result and
 * hasData a non-empty log list.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.StickerHistoryData;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public final class MissionStickerHistoryResult extends ApiResponse {

    private final Result result;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof MissionStickerHistoryResult;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }

    @EqualsAndHashCode(callSuper = false)
    @Data
    public static final class Result extends BasePagingResult {
        private final ArrayList<StickerHistoryData> logs;

        public boolean hasData() {
            // A null list and an empty list both report no data.
            return logs != null && logs.size() > 0;
        }
    }
}
