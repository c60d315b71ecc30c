/*
 * Models one indies book record as Gson reads it from an API response: each JSON key fills a
 * field, either through its @SerializedName key or through the field's own name. Setters let
 * callers build or patch an instance by hand. getType turns the numeric typeId into an ItemType on
 * first use and caches it in a transient field. equals and hashCode compare every field except
 * that cached type, and they follow nextBook and prevBook into the linked books' full contents.
 * The class is Serializable, so whole instances, linked books included, can be written out and
 * read back.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IndiesBook implements Serializable {
    /**
     * Java serialization checks this value when reading an instance back; changing it makes
     * previously serialized forms fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 2042217324654108740L;

    private String id;
    private String name;
    /**
     * Gson reads this field from the JSON key product_id; renaming the Java field is harmless, but
     * editing the annotation string changes which key is matched.
     */
    @SerializedName("product_id")
    private String productId;
    @SerializedName("product_name")
    private String productName;
    private int volume;
    @SerializedName("author_id")
    private String authorId;
    @SerializedName("author_name")
    private String authorName;
    @SerializedName("iine_count")
    private int iineCount;
    @SerializedName("distribution_region")
    private boolean distributionRegion;
    @SerializedName("is_new")
    private boolean isNew;
    @SerializedName("comment_count")
    private int commentCount;
    /**
     * Gson parses nested objects of the same type recursively into these links; a missing or null
     * key leaves them null, and equals, hashCode and toString all treat null as a valid value.
     */
    @SerializedName("next_book")
    private IndiesBook nextBook;
    @SerializedName("prev_book")
    private IndiesBook prevBook;
    private String explanation;
    private String thumbnail;
    @SerializedName("square_thumbnail")
    private String squareThumbnail;
    @SerializedName("way_of_read")
    private int wayOfRead;
    /**
     * Read from the JSON key "type" and kept as a raw int; the ItemType returned by getType is
     * derived from it, and equals and hashCode compare only this int.
     */
    @SerializedName("type")
    private int typeId;
    @SerializedName("start_point")
    private int startPoint;
    /**
     * hasDistributed treats only the value 1 as distributed; 0, negatives and any other code all
     * read as not distributed.
     */
    @SerializedName("distribution_status")
    private int distributionStatus;
    @SerializedName("is_read")
    private boolean isRead;
    /**
     * These flags and the author fields below are public as well as having setters, so callers can
     * write them directly without going through a setter.
     */
    @SerializedName("conclusion")
    public boolean conclusion;
    @SerializedName("is_comment")
    public boolean isComment;
    @SerializedName("is_iine")
    public boolean isIine;

    /**
     * transient keeps both Gson and Java serialization from touching this field, so after either
     * kind of load it is null until getType fills it from typeId.
     */
    private transient ItemType type;

    @SerializedName("author_comment")
    public String authorComment;
    @SerializedName("author_profile_image")
    public String authorProfileImage;
    @SerializedName("author_lineat")
    public String authorLineat;

    @SerializedName("is_user_report")
    public boolean isUserReport;

    /**
     * The first call converts typeId with ItemType.valueOf and caches the result, and later calls
     * return the cache without rereading typeId. If the conversion yields null, nothing is cached
     * and the next call tries again.
     */
    public ItemType getType() {
        if (type == null) {
            type = ItemType.valueOf(typeId);
        }
        return type;
    }

    /**
     * Joins productName and name with a single space and skips any part that TextUtils.isEmpty
     * reports as null or empty. For example, "Alpha" and "Vol 2" give "Alpha Vol 2", "Alpha" with
     * a null name gives "Alpha " with a trailing space, and two empty parts give "".
     */
    public String getDisplayName() {
        StringBuilder nameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(productName)) {
            nameBuilder.append(productName).append(" ");
        }
        if (!TextUtils.isEmpty(name)) {
            nameBuilder.append(name);
        }
        return nameBuilder.toString();
    }

    /**
     * Compares against the raw status code, so a status sent as anything other than exactly 1
     * reports false.
     */
    public boolean hasDistributed() {
        return distributionStatus == 1;
    }

    public void setAuthorComment(String authorComment) {
        this.authorComment = authorComment;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setAuthorLineat(String authorLineat) {
        this.authorLineat = authorLineat;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAuthorProfileImage(String authorProfileImage) {
        this.authorProfileImage = authorProfileImage;
    }

    public void setComment(boolean comment) {
        isComment = comment;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setConclusion(boolean conclusion) {
        this.conclusion = conclusion;
    }

    public void setDistributionRegion(boolean distributionRegion) {
        this.distributionRegion = distributionRegion;
    }

    public void setDistributionStatus(int distributionStatus) {
        this.distributionStatus = distributionStatus;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIine(boolean iine) {
        isIine = iine;
    }

    public void setIineCount(int iineCount) {
        this.iineCount = iineCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setNextBook(IndiesBook nextBook) {
        this.nextBook = nextBook;
    }

    public void setPrevBook(IndiesBook prevBook) {
        this.prevBook = prevBook;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setSquareThumbnail(String squareThumbnail) {
        this.squareThumbnail = squareThumbnail;
    }

    public void setStartPoint(int startPoint) {
        this.startPoint = startPoint;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Overrides the cache directly without touching typeId, so getType returns this value while
     * equals, hashCode and the serialized form still reflect the old typeId.
     */
    public void setType(ItemType type) {
        this.type = type;
    }

    /**
     * Does not clear the cached type, so if getType ran before this call it keeps returning the
     * ItemType derived from the previous id.
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setUserReport(boolean userReport) {
        isUserReport = userReport;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setWayOfRead(int wayOfRead) {
        this.wayOfRead = wayOfRead;
    }

    /**
     * Prints every field through its getter. Calling getType here fills the type cache as a side
     * effect, and the linked books are printed through their own toString, so the output nests the
     * whole chain of next and previous books.
     */
    @Override
    public String toString() {
        return "IndiesBook(id=" + this.getId() + ", name=" + this.getName() + ", productId=" + this.getProductId()
                + ", productName=" + this.getProductName() + ", volume=" + this.getVolume() + ", authorId="
                + this.getAuthorId() + ", authorName=" + this.getAuthorName() + ", iineCount=" + this.getIineCount()
                + ", distributionRegion=" + this.isDistributionRegion() + ", isNew=" + this.isNew()
                + ", commentCount=" + this.getCommentCount() + ", nextBook=" + this.getNextBook() + ", prevBook="
                + this.getPrevBook() + ", explanation=" + this.getExplanation() + ", thumbnail=" + this.getThumbnail()
                + ", squareThumbnail=" + this.getSquareThumbnail() + ", wayOfRead=" + this.getWayOfRead() + ", typeId="
                + this.getTypeId() + ", startPoint=" + this.getStartPoint() + ", distributionStatus="
                + this.getDistributionStatus() + ", isRead=" + this.isRead() + ", conclusion=" + this.isConclusion()
                + ", isComment=" + this.isComment() + ", isIine=" + this.isIine() + ", type=" + this.getType()
                + ", authorComment=" + this.getAuthorComment() + ", authorProfileImage=" + this.getAuthorProfileImage()
                + ", authorLineat=" + this.getAuthorLineat() + ", isUserReport=" + this.isUserReport() + ")";
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getProductName() {
        return this.productName;
    }

    public int getVolume() {
        return this.volume;
    }

    public String getAuthorId() {
        return this.authorId;
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public int getIineCount() {
        return this.iineCount;
    }

    public boolean isDistributionRegion() {
        return this.distributionRegion;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public IndiesBook getNextBook() {
        return this.nextBook;
    }

    public IndiesBook getPrevBook() {
        return this.prevBook;
    }

    public String getExplanation() {
        return this.explanation;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public String getSquareThumbnail() {
        return this.squareThumbnail;
    }

    public int getWayOfRead() {
        return this.wayOfRead;
    }

    public int getTypeId() {
        return this.typeId;
    }

    public int getStartPoint() {
        return this.startPoint;
    }

    public int getDistributionStatus() {
        return this.distributionStatus;
    }

    public boolean isRead() {
        return this.isRead;
    }

    public boolean isConclusion() {
        return this.conclusion;
    }

    public boolean isComment() {
        return this.isComment;
    }

    public boolean isIine() {
        return this.isIine;
    }

    public String getAuthorComment() {
        return this.authorComment;
    }

    public String getAuthorProfileImage() {
        return this.authorProfileImage;
    }

    public String getAuthorLineat() {
        return this.authorLineat;
    }

    public boolean isUserReport() {
        return this.isUserReport;
    }

    /**
     * Compares fields in declaration order and returns at the first difference. Two nulls count as
     * equal, primitives are compared with != and the transient type is skipped, so two books with
     * the same typeId are equal even if their cached ItemType differs.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof IndiesBook))
            return false;
        final IndiesBook other = (IndiesBook) o;
        // Asking the other object whether it accepts this one lets a subclass that overrides
        // canEqual refuse equality, which keeps a.equals(b) and b.equals(a) in agreement.
        if (!other.canEqual(this))
            return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name))
            return false;
        final Object this$productId = this.getProductId();
        final Object other$productId = other.getProductId();
        if (this$productId == null ? other$productId != null : !this$productId.equals(other$productId))
            return false;
        final Object this$productName = this.getProductName();
        final Object other$productName = other.getProductName();
        if (this$productName == null ? other$productName != null : !this$productName.equals(other$productName))
            return false;
        if (this.getVolume() != other.getVolume())
            return false;
        final Object this$authorId = this.getAuthorId();
        final Object other$authorId = other.getAuthorId();
        if (this$authorId == null ? other$authorId != null : !this$authorId.equals(other$authorId))
            return false;
        final Object this$authorName = this.getAuthorName();
        final Object other$authorName = other.getAuthorName();
        if (this$authorName == null ? other$authorName != null : !this$authorName.equals(other$authorName))
            return false;
        if (this.getIineCount() != other.getIineCount())
            return false;
        if (this.isDistributionRegion() != other.isDistributionRegion())
            return false;
        if (this.isNew() != other.isNew())
            return false;
        if (this.getCommentCount() != other.getCommentCount())
            return false;
        // Comparing linked books with equals descends into their own fields and links, so two
        // books are equal only if their whole neighbouring chains match as well.
        final Object this$nextBook = this.getNextBook();
        final Object other$nextBook = other.getNextBook();
        if (this$nextBook == null ? other$nextBook != null : !this$nextBook.equals(other$nextBook))
            return false;
        final Object this$prevBook = this.getPrevBook();
        final Object other$prevBook = other.getPrevBook();
        if (this$prevBook == null ? other$prevBook != null : !this$prevBook.equals(other$prevBook))
            return false;
        final Object this$explanation = this.getExplanation();
        final Object other$explanation = other.getExplanation();
        if (this$explanation == null ? other$explanation != null : !this$explanation.equals(other$explanation))
            return false;
        final Object this$thumbnail = this.getThumbnail();
        final Object other$thumbnail = other.getThumbnail();
        if (this$thumbnail == null ? other$thumbnail != null : !this$thumbnail.equals(other$thumbnail))
            return false;
        final Object this$squareThumbnail = this.getSquareThumbnail();
        final Object other$squareThumbnail = other.getSquareThumbnail();
        if (this$squareThumbnail == null ? other$squareThumbnail != null : !this$squareThumbnail
                .equals(other$squareThumbnail))
            return false;
        if (this.getWayOfRead() != other.getWayOfRead())
            return false;
        if (this.getTypeId() != other.getTypeId())
            return false;
        if (this.getStartPoint() != other.getStartPoint())
            return false;
        if (this.getDistributionStatus() != other.getDistributionStatus())
            return false;
        if (this.isRead() != other.isRead())
            return false;
        if (this.isConclusion() != other.isConclusion())
            return false;
        if (this.isComment() != other.isComment())
            return false;
        if (this.isIine() != other.isIine())
            return false;
        final Object this$authorComment = this.getAuthorComment();
        final Object other$authorComment = other.getAuthorComment();
        if (this$authorComment == null ? other$authorComment != null : !this$authorComment.equals(other$authorComment))
            return false;
        final Object this$authorProfileImage = this.getAuthorProfileImage();
        final Object other$authorProfileImage = other.getAuthorProfileImage();
        if (this$authorProfileImage == null ? other$authorProfileImage != null : !this$authorProfileImage
                .equals(other$authorProfileImage))
            return false;
        final Object this$authorLineat = this.getAuthorLineat();
        final Object other$authorLineat = other.getAuthorLineat();
        if (this$authorLineat == null ? other$authorLineat != null : !this$authorLineat.equals(other$authorLineat))
            return false;
        if (this.isUserReport() != other.isUserReport())
            return false;
        return true;
    }

    /**
     * A subclass that adds fields overrides this to accept only its own type; otherwise every
     * IndiesBook, including subclasses, is accepted.
     */
    protected boolean canEqual(Object other) {
        return other instanceof IndiesBook;
    }

    /**
     * Uses the same fields as equals, in the same order, so equal books always hash alike. Each
     * step multiplies by 59 and adds the field's hash, with null counting as 0, and int overflow
     * wraps silently. For example, with a null id the first step gives 1*59+0=59.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 0 : $id.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 0 : $name.hashCode());
        final Object $productId = this.getProductId();
        result = result * PRIME + ($productId == null ? 0 : $productId.hashCode());
        final Object $productName = this.getProductName();
        result = result * PRIME + ($productName == null ? 0 : $productName.hashCode());
        result = result * PRIME + this.getVolume();
        final Object $authorId = this.getAuthorId();
        result = result * PRIME + ($authorId == null ? 0 : $authorId.hashCode());
        final Object $authorName = this.getAuthorName();
        result = result * PRIME + ($authorName == null ? 0 : $authorName.hashCode());
        result = result * PRIME + this.getIineCount();
        // Booleans add 79 for true and 97 for false instead of 1 and 0, so each state adds a
        // distinct nonzero amount to the running hash.
        result = result * PRIME + (this.isDistributionRegion() ? 79 : 97);
        result = result * PRIME + (this.isNew() ? 79 : 97);
        result = result * PRIME + this.getCommentCount();
        final Object $nextBook = this.getNextBook();
        // The linked books are hashed recursively, so hashing one book walks its whole chain of
        // next and previous books.
        result = result * PRIME + ($nextBook == null ? 0 : $nextBook.hashCode());
        final Object $prevBook = this.getPrevBook();
        result = result * PRIME + ($prevBook == null ? 0 : $prevBook.hashCode());
        final Object $explanation = this.getExplanation();
        result = result * PRIME + ($explanation == null ? 0 : $explanation.hashCode());
        final Object $thumbnail = this.getThumbnail();
        result = result * PRIME + ($thumbnail == null ? 0 : $thumbnail.hashCode());
        final Object $squareThumbnail = this.getSquareThumbnail();
        result = result * PRIME + ($squareThumbnail == null ? 0 : $squareThumbnail.hashCode());
        result = result * PRIME + this.getWayOfRead();
        result = result * PRIME + this.getTypeId();
        result = result * PRIME + this.getStartPoint();
        result = result * PRIME + this.getDistributionStatus();
        result = result * PRIME + (this.isRead() ? 79 : 97);
        result = result * PRIME + (this.isConclusion() ? 79 : 97);
        result = result * PRIME + (this.isComment() ? 79 : 97);
        result = result * PRIME + (this.isIine() ? 79 : 97);
        final Object $authorComment = this.getAuthorComment();
        result = result * PRIME + ($authorComment == null ? 0 : $authorComment.hashCode());
        final Object $authorProfileImage = this.getAuthorProfileImage();
        result = result * PRIME + ($authorProfileImage == null ? 0 : $authorProfileImage.hashCode());
        final Object $authorLineat = this.getAuthorLineat();
        result = result * PRIME + ($authorLineat == null ? 0 : $authorLineat.hashCode());
        result = result * PRIME + (this.isUserReport() ? 79 : 97);
        return result;
    }
}
