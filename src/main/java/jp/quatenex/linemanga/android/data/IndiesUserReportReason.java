/*
 * Report reasons a user can pick, each pairing a numeric id with its label string resource and a
 * flag saying whether a free-text comment must accompany it; only R6 requires one.
 */
package jp.quatenex.linemanga.android.data;

import jp.linebd.lbdmanga.R;

public enum IndiesUserReportReason {
    R0(0, R.string.indies_user_report_type0, false),
    R1(1, R.string.indies_user_report_type1, false),
    R2(2, R.string.indies_user_report_type2, false),
    R3(3, R.string.indies_user_report_type3, false),
    R4(4, R.string.indies_user_report_type4, false),
    R5(5, R.string.indies_user_report_type5, false),
    R6(6, R.string.indies_user_report_type6, true),
    ;

    private int id;
    private int labelResId;
    private boolean isCommentRequired;

    public final int getId() {
        return id;
    }

    public final int getLabelResId() {
        return labelResId;
    }

    public final boolean isCommentRequired() {
        return isCommentRequired;
    }

    private IndiesUserReportReason(int id, int labelResId, boolean isCommentRequired) {
        this.id = id;
        this.labelResId = labelResId;
        this.isCommentRequired = isCommentRequired;
    }

    /**
     * Overloads the enum's built-in valueOf(String) to look a reason up by id, scanning the
     * constants in order; an id with no constant, such as 7, throws IllegalArgumentException
     * instead of returning null.
     */
    public static IndiesUserReportReason valueOf(int id) {
        for (IndiesUserReportReason r : values()) {
            if (r.getId() == id) {
                return r;
            }
        }
        throw new IllegalArgumentException("Invalid id.");
    }
}
