/*
 * Enum of item kinds keyed by an integer id, with a reverse lookup from id to constant.
 */
package jp.quatenex.linemanga.android.data;

public enum ItemType {

    BOOK(0),
    PRODUCT(1),
    @Deprecated
    WEBTOONS(2),
    @Deprecated
    WEBTOON_DETAIL(3),
    INDIES_BOOK(4),
    INDIES_PRODUCT(5),
    UNKNOWN_TYPE(-10000);
    private int id;

    ItemType(int id) {
        this.id = id;
    }
    
    public final int getId() {
        return this.id;
    }

    static public ItemType valueOf(int id) {
        for (ItemType type : ItemType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // An unmatched id such as 7 returns UNKNOWN_TYPE, never null.
        return UNKNOWN_TYPE;
    }

}
