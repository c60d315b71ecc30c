/*
 * Maps two sort kinds to integer codes. fromValue reverses the mapping and returns null for any
 * other code, such as 2.
 */
package jp.quatenex.linemanga.android.utils;

public enum SortType {
    POST(0),
    IINE(1);

    public int value;

    private SortType(int value) {
        this.value = value;
    }

    public static SortType fromValue(int value) {
        for (SortType type : SortType.values()) {
            if (type.value == value) return type;
        }
        return null;
    }
}
