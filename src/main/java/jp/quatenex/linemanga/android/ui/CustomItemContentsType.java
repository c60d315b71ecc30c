/*
 * Enumerates the content sections of the home, periodic, store, indies and lap screens, each with
 * a numeric code and a string key. Several constants share a key, so a key does not identify a
 * single constant. PERIODIC_WEEK is the only one whose key changes, gaining a weekday suffix when
 * read.
 */
package jp.quatenex.linemanga.android.ui;

import java.util.Calendar;
import java.util.Locale;

public enum CustomItemContentsType {

    HOME_CUSTOM_TAG(0, "home_custom_tag_periodic"),
    HOME_FREE_BOOK_RANKING(1, "home_free_book_ranking"),
    HOME_PERIODIC_RECOMMEND(3, "home_periodic_recommend"),
    HOME_PERIODIC2_DAILY_RANKING(24, "home_periodic_recommend"),
    HOME_FREE_BOOK_RECOMMEND(4, "home_free_book_recommend"),
    HOME_CAMPAIGN_WEEKLY_RANKING(23, "home_free_book_recommend"),
    HOME_BOOK_RECOMMEND(2, "home_book_recommend"),
    HOME_BOOK_WEEKLY_RANKING(25, "home_book_recommend"),
    HOME_READING_BOOK_NEW(5, "home_subscribed_book"),
    HOME_LATEST_CHECKED_BOOK(7, "home_book_history"),
    HOME_ITEM_BOOK_RECOMMEND(9, "home_book_item_recommend"),
    HOME_ITEM_PERIODIC_RECOMMEND(10, "home_periodic_item_recommend"),
    PERIODIC_LATEST_CHECKED_PERIODIC(6, "periodic_history"),
    PERIODIC_WEEK(13, "week_"),
    PERIODIC_NEW(22, "periodic_new"),
    PERIODIC_RANKING(29, "periodic_ranking"),
    PERIODIC_TAG_NORMAL(30, "custom_tag_periodic"),
    PERIODIC_TAG_CARD(31, "custom_tag_periodic"),
    STORE_BOOK_NEW(11, "store_new_book"),
    STORE_BOOK_RANKING(12, "store_selling_ranking"),
    STORE_GENRE(20, "store_genre"),
    STORE_CUSTOM_TAG(19, "store_custom_tag"),
    STORE_BOOK_NEW_FREE(21, "store_new_free_book"),
    INDIES_HEATING_UP(14, "indies_heating_up"),
    INDIES_UPDATE(15, "indies_update"),
    INDIES_RECENT(16, "indies_new"),
    INDIES_RANKING(26, "indies_ranking"),
    INDIES_TAG_NORMAL(27, "indies_custom_tag"),
    INDIES_TAG_CARD(32, "indies_custom_tag"),
    INDIES_GENRE(33, "indies_genre"),
    LAP_TOP(17, "lap_top"),
    LAP_BOTTOM(18, "lap_bottom"),

    @Deprecated
    EVENT(8, "event"),
    ;

    private int code;
    private String key;

    private CustomItemContentsType(int code, String key) {
        this.code = code;
        this.key = key;
    }

    /**
     * For PERIODIC_WEEK the stored "week_" prefix gets the current weekday index appended, so the
     * key changes from day to day. All other constants return the stored key unchanged.
     */
    public final String getKey() {
        if (PERIODIC_WEEK.equals(this)) {
            return key + getWeekdayIndex();
        }
        return key;
    }

    private static int getWeekdayIndex() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 gives 0 to 6; on a
        // Wednesday (4) the key becomes "week_3". The time zone is the device default.
        return Calendar.getInstance(Locale.JAPAN).get(Calendar.DAY_OF_WEEK) - 1;
    }
}
