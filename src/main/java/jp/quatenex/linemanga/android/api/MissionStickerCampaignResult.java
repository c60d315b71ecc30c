/*
 * Models the mission sticker campaign response: the outer object holds a Result whose
 * mission_sticker_campaign field maps to a MissionStickerCampaign carrying title, description, key
 * visual URL, a page of MissionSticker entries and paging values. Validity is layered: isValid
 * requires a result, hasData a campaign and hasMissionStickerList a non-empty list.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@Data
public final class MissionStickerCampaignResult extends ApiResponse {
    private final Result result;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof MissionStickerCampaignResult;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && result != null;
    }

    @EqualsAndHashCode(callSuper = false)
    @Data
    public static final class Result {
        @SerializedName("mission_sticker_campaign")
        private final MissionStickerCampaign missionStickerCampaign;

        public boolean hasData() {
            return missionStickerCampaign != null;
        }
    }

    @NoArgsConstructor
    @Data
    public static class MissionStickerCampaign implements Serializable {
        private static final long serialVersionUID = -4888157328489101728L;
        private String title;
        private String description;
        @SerializedName("key_visual_url")
        private String keyVisualUrl;
        @SerializedName("mission_stickers")
        private ArrayList<MissionSticker> missionStickers;
        private int page;
        private boolean hasNext;
        private int row;

        public boolean hasMissionStickerList() {
            return missionStickers != null && missionStickers.size() > 0;
        }
    }
}
