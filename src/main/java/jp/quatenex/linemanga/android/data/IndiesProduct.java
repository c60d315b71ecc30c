/*
 * Holds one indies manga product parsed from JSON by Gson, with @SerializedName mapping snake_case
 * keys onto fields and Lombok @Data generating the accessors. It implements Serializable so
 * instances can go through Java serialization, while the transient type field is rebuilt from
 * typeId on the first getType call.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class IndiesProduct implements Serializable {

    public static final int PERIODIC_TYPE_BEING_SERIALIZED = 1;
    public static final int PERIODIC_TYPE_CONCLUDE = 2;
    public static final int PERIODIC_TYPE_ONE_SHOT = 3;

    /**
     * Kept fixed so that serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = -5234219828726592937L;

    private String id;
    private String name;

    @SerializedName("author_id")
    private String authorId;

    @SerializedName("author_name")
    private String authorName;

    @SerializedName("iine_count")
    private int iineCount;

    @SerializedName("comment_count")
    private int commentCount;

    @SerializedName("periodic_type")
    private int periodicType;

    @SerializedName("last_volume")
    private int lastVolume;
    
    @SerializedName("genre_id")
    private String genreId;
    
    @SerializedName("genre_name")
    private String genreName;

    private String explanation;
    private String thumbnail;

    @SerializedName("product_image")
    private String productImage;

    @SerializedName("product_image_w")
    private String productImageWidth;

    @SerializedName("square_thumbnail")
    private String squareThumbnail;

    @SerializedName("book_id_one_volume")
    private String bookIdOneVolume;

    @SerializedName("is_subscription")
    private boolean isSubscription;

    @SerializedName("distribution_count")
    private int distributionCount;

    @SerializedName("type")
    private int typeId;

    @SerializedName("distribution_status")
    private int distributionStatus;

    @SerializedName("has_new_episode")
    private boolean hasNewEpisode;

    /**
     * Being transient keeps this out of Java serialization and out of Gson's default mapping, so
     * it is null after deserializing until getType fills it; once it is set, a later setTypeId
     * does not refresh it.
     */
    private transient ItemType type;
    
    @SerializedName("release_date")
    private Date releaseDate; 

    @SerializedName("is_first_read")
    private Boolean isFirstRead;

    @SerializedName("background_color")
    private String backgroundColor;

    private boolean conclusion;
    @SerializedName("is_completed")
    private boolean isCompleted;    
    
    /**
     * True only when distributionStatus is exactly 1, so the default 0 left by a missing JSON key
     * yields false.
     */
    public boolean hasDistributed() {
        return distributionStatus == 1;
    }

    // Resolved lazily from typeId, since type is not serialized
    public ItemType getType() {
        if (type == null) {
            type = ItemType.valueOf(typeId);
        }
        return type;
    }    

}
