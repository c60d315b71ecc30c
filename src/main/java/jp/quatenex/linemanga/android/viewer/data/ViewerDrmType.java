/*
 * Maps integer codes to DRM types, with UNKNOWN as the fallback.
 */
package jp.quatenex.linemanga.android.viewer.data;

public enum ViewerDrmType {
    UNKNOWN( -1),
    @Deprecated INFOCITY(0),
    UNIZON(1);

    public int code;

    private ViewerDrmType(int code) {
        this.code = code;
    }

    /**
     * Any code other than 0 or 1 returns UNKNOWN; 0 still resolves to the deprecated INFOCITY.
     */
    public static ViewerDrmType fromCode(int code) {
        for (ViewerDrmType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

}
