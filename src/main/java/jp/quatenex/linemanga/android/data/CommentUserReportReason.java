/*
 * Lists the reasons a user can pick when reporting a comment. Each reason has a numeric id, a
 * string resource for its label and a flag saying whether the reporter must add text. The
 * constructor marks ids 6, 8 and 9 as deprecated, and valueOf(int) maps an id back to its
 * constant.
 */
package jp.quatenex.linemanga.android.data;

import jp.linebd.lbdmanga.R;

public enum CommentUserReportReason {

    R0 (0, R.string.comment_report_type0, false),
    R1 (1, R.string.comment_report_type1, false),
    R2 (2, R.string.comment_report_type2, false),
    R3 (3, R.string.comment_report_type3, false),
    R4 (4, R.string.comment_report_type4, false),
    R5 (5, R.string.comment_report_type5, false),
    R6 (6, R.string.comment_report_type6, false),
    R7 (7, R.string.comment_report_type7, false),
    R9 (9, R.string.comment_report_type9, false),
    R8 (8, R.string.comment_report_type8, true),
    R10(10, R.string.comment_report_type10, false),
    R11(11, R.string.comment_report_type11, false),
    R12(12, R.string.comment_report_type12, true);

    CommentUserReportReason(int id, int labelResId, boolean isCommentRequired) {
        this.id = id;
        this.labelResId = labelResId;
        this.isCommentRequired = isCommentRequired;

        // The array field has an instance initializer, which Java runs before this constructor
        // body even though it is declared further down, so the array is already filled here. The
        // loop stops at the first match; otherwise isDeprecated ends false.
        for (int reasonId : DEPRECATED_REASON_IDS) {
            this.isDeprecated = reasonId == this.id;

            if (this.isDeprecated) {
                break;
            }
        }
    }

    public final int getId() {
        return id;
    }

    public final int getLabelResId() {
        return labelResId;
    }
    public final boolean isCommentRequired() {
        return isCommentRequired;
    }

    public final boolean isDeprecated() {
        return isDeprecated;
    }

    /**
     * A linear scan in declaration order, so R9 is checked before R8. An id with no constant, such
     * as 13, throws IllegalArgumentException.
     */
    public static CommentUserReportReason valueOf(int id) {
        for (CommentUserReportReason value : values()) {
            if (value.getId() == id) {
                return value;
            }
        }

        throw new IllegalArgumentException("Invalid id.");
    }

    private final int[] DEPRECATED_REASON_IDS = { 6, 8, 9 };

    private int id;
    private int labelResId;
    private boolean isCommentRequired;
    private boolean isDeprecated;
}
