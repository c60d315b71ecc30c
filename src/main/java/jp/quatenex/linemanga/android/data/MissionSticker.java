package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

/**
 * A mission sticker campaign: reading its books earns a LINE sticker.
 */
public class MissionSticker implements Serializable {

    /**
     * A campaign as listed in the sticker history.
     */
    public static class MissionStickerItem extends MissionSticker {
    }

    public String id;
    public String title;
    public String description;
    public String copyright;
    public String key_visual_url;
    public String thumbnail_url;
    public String line_shop_url;
}
