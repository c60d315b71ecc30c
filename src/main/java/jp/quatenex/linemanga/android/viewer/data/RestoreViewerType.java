/*
 * Maps integer codes to restore viewer types, with UNKNOWN as the fallback.
 */
package jp.quatenex.linemanga.android.viewer.data;

public enum RestoreViewerType {
    UNKNOWN( -1),
    BOOKSHELF(0),
    PERIODIC_PRODUCT(1),
    INDIES_PRODUCT(2),
    WEBTOON(3);

    public int code;

    private RestoreViewerType(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order. An unmatched code, like -1 itself, yields UNKNOWN.
     */
    public static RestoreViewerType fromCode(int code) {
        for (RestoreViewerType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
