/*
 * Holds one comment or review by the current user, filled by Gson from the snake_case JSON keys
 * named in each SerializedName. Lombok's Data adds accessors, equals, hashCode and toString. The
 * nested Entity describes the item the comment belongs to.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class MyComment {

    @SerializedName("iine_count")
    private int iineCount;

    @SerializedName("is_read")
    private boolean isRead;

    private String valuation;

    @SerializedName("fixed_comment_user_report_id")
    private String reportId;

    private String body;

    /**
     * Only COMMENT_TYPE_REVIEW (0) and COMMENT_TYPE_COMMENT (1) are named, and isComment treats
     * every value other than 1 as not a comment.
     */
    @SerializedName("comment_type")
    private int commentType; // 0はレビュー 1はコメント

    public static final int COMMENT_TYPE_REVIEW = 0;
    public static final int COMMENT_TYPE_COMMENT = 1;

    /**
     * Holds seconds since the epoch, and getCreatedOnDate multiplies by 1000, so 1500000000
     * becomes 1500000000000 milliseconds; the long type keeps that product from overflowing.
     */
    @SerializedName("created_on")
    private long createdOn; // unix time

    @SerializedName("book_comment_id")
    private String bookCommentId;

    @SerializedName("indies_book_comment_id")
    private String indiesBookCommentId;

    @SerializedName("webtoons_comment_id")
    private String webtoonsCommentId;

    @SerializedName("is_deleted")
    private boolean isDeleted;

    private Entity entity;

    public Date getCreatedOnDate() {
        return new Date(this.createdOn * 1000);
    }

    /**
     * Needs entity to be set, since a null entity throws when its type is read. Only the BOOK and
     * INDIES_BOOK constants of ItemType return true.
     */
    public boolean isValidType() {
        ItemType type = ItemType.valueOf(this.entity.getType());
        switch (type) {
            case BOOK:
            case INDIES_BOOK:
                return true;
            default:
                return false;
        }
    }

    public boolean isComment() {
        return COMMENT_TYPE_COMMENT == this.commentType;
    }

    /**
     * Lombok's Data on all-final fields gives getters but no setters, so the values are fixed once
     * the all-args constructor builds the object.
     */
    @Data
    @AllArgsConstructor
    public static final class Entity {

        private final String thumbnail;

        private final int type;

        @SerializedName("is_periodic")
        private final boolean periodic;

        @SerializedName("product_id")
        private final String productId;

        @SerializedName("product_name")
        private final String productName;

        private final String name;

        private final String id;

        private final String title;

        @SerializedName("webtoons_id")
        private final String webtoonsId;

        private final Integer no;

        @SerializedName("episode_volume")
        private final Integer episodeVolume;

        @SerializedName("volume")
        private final Integer volume;

        @SerializedName("is_no_image")
        private final boolean isNoImage;
    }
}
