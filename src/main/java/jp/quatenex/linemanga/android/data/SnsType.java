/*
 * Lists the social networks a comment can be shared to. Each constant carries a numeric id, a
 * code, a label resource, an icon resource, a comment length limit, whether the count is shown, a
 * CommentLengthInspector that measures a comment, and an optional confirmation message resource. A
 * comment's measured length from getCommentLengthInspector().getCommentLength can be compared with
 * getMaxCommentLength. valueOf(int) maps a stored id back to its constant.
 */
package jp.quatenex.linemanga.android.data;

import com.twitter.Validator;

import jp.linebd.lbdmanga.R;

/**
 * SNS種別enum.
 * 
 */
public enum SnsType {

    /**
     * No icon resource and no confirmation message (both 0); length follows Twitter's counting
     * rules against a limit of 140.
     */
    TWITTER(0, "twitter", R.string.twitter, 0, 140, true,
            new TwitterCommentLengthInspector(), 0),
    /**
     * Plain string length against a limit of 250, and it carries a confirmation message resource,
     * so hasConfirmMessage returns true.
     */
    FACEBOOK(1, "facebook", R.string.facebook, 0, 250, true,
            new CommonCommentLengthInspector(), R.string.sns_facebook_share_confirm),
    ;

    /**
     * ID.
     */
    private int id;

    /**
     * コード.
     */
    private String code;

    /**
     * 表示用文字列リソースID.
     */
    private int labelResId;

    /**
     * アイコンリソースID.
     */
    private int iconResId;

    /**
     * 最大コメント文字数
     */
    private int maxCommentLength;

    /**
     * 文字数カウント表示有無.
     */
    private boolean isCommentLengthShown;

    /**
     * コメント文字数を検証するインスペクター.
     */
    private CommentLengthInspector commentLengthInspector;

    /**
     * 送信の際の確認メッセージ.
     */
    private int confirmMessageResId;

    /**
     * コンストラクタ.
     * @param id ID
     * @param code コード
     * @param labelResId 表示用文字列リソースID
     * @param iconResId アイコンリソースID
     * @param maxCommentLength 最大コメント文字数
     * @param isCommentLengthShown コメントの文字数カウント表示有無
     * @param commentLengthInspector コメント文字数検証用のcommentLengthInspector
     * @param confirmMessageResId 送信の際の確認メッセージ
     */
    private SnsType(int id, String code, int labelResId, int iconResId, int maxCommentLength,
            boolean isCommentLengthShown, CommentLengthInspector commentLengthInspector, int confirmMessageResId) {
        this.id = id;
        this.code = code;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
        this.maxCommentLength = maxCommentLength;
        this.isCommentLengthShown = isCommentLengthShown;
        this.commentLengthInspector = commentLengthInspector;
        this.confirmMessageResId = confirmMessageResId;
    }

    /**
     * IDを取得する.
     * @return ID
     */
    public final int getId() {
        return id;
    }

    /**
     * コードを取得する.
     * @return コード
     */
    public final String getCode() {
        return code;
    }

    /**
     * 表示用文字列リソースIDを取得する.
     * @return 表示用文字列リソースID
     */
    public final int getLabelResId() {
        return labelResId;
    }

    /**
     * アイコンリソースIDを取得する.
     * 
     * @return アイコンリソースID
     */
    public final int getIconResId() {
        return iconResId;
    }

    /**
     * 最大コメント文字数を取得する
     * @return 最大コメント文字数
     */
    public final int getMaxCommentLength() {
        return maxCommentLength;
    }

    /**
     * コメントの文字数カウント表示有無を取得する.
     * @return コメントの文字数カウント表示有無
     */
    public final boolean isCommentLengthShown() {
        return isCommentLengthShown;
    }

    /**
     * コメント文字数を検証するインスペクターを取得する.
     * @return インスペクター
     */
    public final CommentLengthInspector getCommentLengthInspector() {
        return commentLengthInspector;
    }

    /**
     * SNS送信確認メッセージの有無を取得する.
     * @return 確認メッセージがある場合はtrue
     */
    public final boolean hasConfirmMessage() {
        // Zero marks the absence of a message, as TWITTER's entry uses.
        return confirmMessageResId != 0;
    }

    /**
     * SNS送信の際の確認メッセージリソースIDを取得する.
     * 
     * @return 確認メッセージリソースID
     */
    public final int getConfirmMessageResId() {
        return confirmMessageResId;
    }

    /**
     * IDからSNS種別を取得する.
     * 
     * @param typeId
     *            ID
     * @return SNS種別enum.
     */
    public static SnsType valueOf(int typeId) {
        // Linear scan of values(); an id with no matching constant throws IllegalArgumentException
        // rather than returning null. This overloads Enum's valueOf(String), which looks up by
        // constant name instead.
        for (SnsType type : SnsType.values()) {
            if (type.getId() == typeId) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid id.");
    }

    /**
     * コメント文字数を検証するインタフェース.
     * 
     */
    public interface CommentLengthInspector {

        /**
         * コメント文字数を取得する.
         * 
         * @param comment
         *            コメント
         * @return コメント文字数
         */
        public int getCommentLength(String comment);
    }

    /**
     * Twitterコメント文字数を検証する.
     * 
     */
    static class TwitterCommentLengthInspector implements CommentLengthInspector {

        /**
         * URL文字数検証にTwitterのライブラリを使う.
         */
        private Validator validator = new Validator();

        /**
         * Private, yet the enum constants can still call it, because private access spans the
         * whole top-level type.
         */
        private TwitterCommentLengthInspector() {
        }

        @Override
        public int getCommentLength(String comment) {
            // Delegates to twitter-text's Validator, so the count follows Twitter's weighting, for
            // example for URLs, rather than String.length().
            return validator.getTweetLength(comment);
        }
    }

    /**
     * 一般コメント文字数を検証する.
     * 
     */
    static class CommonCommentLengthInspector implements CommentLengthInspector {

        private CommonCommentLengthInspector() {
        }

        @Override
        public int getCommentLength(String comment) {
            // null counts as 0; otherwise the count is in UTF-16 code units, so a character
            // outside the Basic Multilingual Plane such as an emoji counts as 2.
            if (comment != null) {
                return comment.length();
            }
            return 0;
        }
    }
}
