package jp.quatenex.linemanga.android.ui;

/**
 * Row kinds for content lists, each with a fixed integer value; values 0 to 20 are consecutive and
 * UNKNOWN uses 100000.
 */
public enum CustomItemViewType {
    HEADER(0),
    FOOTER(1),
    FOOTER_SPACE(2),
    BANNER_HOME_TOP(3),
    BANNER_HOME_PERIODIC_RECOMMEND(4),
    BANNER_HOME_EVENT(5),
    CUSTOM_ITEM_LIST(6),
    CUSTOM_ITEM_HORIZON(7),
    CUSTOM_ITEM_VERTICAL(8),
    CUSTOM_ITEM_VERTICAL_RANKING(9),
    CUSTOM_ITEM_HORIZON_WITH_BTN(10),
    CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING(11),
    PERIODIC_RANKING(12),
    PERIODIC_WEEK(13),
    LAP(14),
    BANNER_STORE_TOP(15),
    BANNER_INDIES_TOP(16),
    RECOMMEND_INDIES_TOP(17),
    GENRE(18),
    PERIODIC_HISTORY(19),
    PERIODIC_CARD(20),
    UNKNOWN(100000);

    public int value;

    private CustomItemViewType(int value) {
        this.value = value;
    }

    /**
     * A linear scan over all constants; any value that matches none returns UNKNOWN rather than
     * null.
     */
    public static CustomItemViewType fromValue(int value) {
        for (CustomItemViewType type : CustomItemViewType.values()) {
            if (type.value == value) {
                return type;
            }
        }

        return CustomItemViewType.UNKNOWN;
    }
}
