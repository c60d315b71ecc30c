/*
 * Represents one posted comment, with its id, nickname, body, creation time, iine count and flags,
 * filled through setters or by Gson using the @SerializedName keys. Equality, hashing and toString
 * cover all nine fields. getCreatedOnDate turns the stored seconds into a Date.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Comment {
    private long id;
    private String nickname;
    private String body;
    @SerializedName("is_myself_post")
    private boolean isMyselfPost;
    /**
     * Held in seconds since the epoch, since getCreatedOnDate multiplies it by 1000.
     */
    @SerializedName("created_on")
    private long createdOn;
    @SerializedName("iine_count")
    private int iineCount;
    @SerializedName("fin_of_iine")
    private boolean finOfIine;
    private String thumbnail;
    private boolean isBest;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isMyselfPost() {
        return isMyselfPost;
    }

    public void setMyselfPost(boolean isMyselfPost) {
        this.isMyselfPost = isMyselfPost;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public int getIineCount() {
        return iineCount;
    }

    public void setIineCount(int iineCount) {
        this.iineCount = iineCount;
    }

    public boolean isFinOfIine() {
        return finOfIine;
    }

    public void setFinOfIine(boolean finOfIine) {
        this.finOfIine = finOfIine;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isBest() {
        return this.isBest;
    }

    public void setBest(boolean isBest) {
        this.isBest = isBest;
    }

    /**
     * equals calls this on the other object so that subclasses can keep equality symmetric.
     */
    protected boolean canEqual(Object o) {
        return o instanceof Comment;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Comment)) {
            return false;
        }
        Comment other = (Comment) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // Primitive fields compare with == and strings with a null-aware equals. All nine fields
        // must match.
        if (getId() != other.getId()) {
            return false;
        }
        String thisNickname = getNickname();
        String otherNickname = other.getNickname();
        if (thisNickname == null ? otherNickname != null : !thisNickname.equals(otherNickname)) {
            return false;
        }
        String thisBody = getBody();
        String otherBody = other.getBody();
        if (thisBody == null ? otherBody != null : !thisBody.equals(otherBody)) {
            return false;
        }
        if (isMyselfPost() != other.isMyselfPost()) {
            return false;
        }
        if (getCreatedOn() != other.getCreatedOn()) {
            return false;
        }
        if (getIineCount() != other.getIineCount()) {
            return false;
        }
        if (isFinOfIine() != other.isFinOfIine()) {
            return false;
        }
        String thisThumbnail = getThumbnail();
        String otherThumbnail = other.getThumbnail();
        if (thisThumbnail == null ? otherThumbnail != null : !thisThumbnail.equals(otherThumbnail)) {
            return false;
        }
        return isBest() == other.isBest();
    }

    @Override
    public int hashCode() {
        int hash = 1;
        long thisId = getId();
        // A long is folded into an int by XOR-ing its high 32 bits into its low 32 bits, as
        // Long.hashCode does. Example: id 1 adds 1, and id 2^32 also adds 1.
        hash = hash * 59 + (int) (thisId >>> 32 ^ thisId);
        String thisNickname = getNickname();
        hash = hash * 59 + (thisNickname == null ? 0 : thisNickname.hashCode());
        String thisBody = getBody();
        hash = hash * 59 + (thisBody == null ? 0 : thisBody.hashCode());
        // A boolean adds 79 when true and 97 when false, so a false flag still changes the hash.
        hash = hash * 59 + (isMyselfPost() ? 79 : 97);
        long thisCreatedOn = getCreatedOn();
        hash = hash * 59 + (int) (thisCreatedOn >>> 32 ^ thisCreatedOn);
        // The count is added directly, and overflow from the repeated multiply by 59 wraps around.
        hash = hash * 59 + getIineCount();
        hash = hash * 59 + (isFinOfIine() ? 79 : 97);
        String thisThumbnail = getThumbnail();
        hash = hash * 59 + (thisThumbnail == null ? 0 : thisThumbnail.hashCode());
        hash = hash * 59 + (isBest() ? 79 : 97);
        return hash;
    }

    @Override
    public String toString() {
        return "Comment(id=" + getId() + ", nickname=" + getNickname() + ", body=" + getBody() + ", isMyselfPost="
                + isMyselfPost() + ", createdOn=" + getCreatedOn() + ", iineCount=" + getIineCount() + ", finOfIine="
                + isFinOfIine() + ", thumbnail=" + getThumbnail() + ", isBest=" + isBest() + ")";
    }

    /**
     * Builds a new Date on each call. Example: createdOn 0 gives the epoch, and 1,700,000,000
     * gives a Date 1,700,000,000,000 ms after it.
     */
    public Date getCreatedOnDate() {
        return new Date(createdOn * 1000);
    }
}
