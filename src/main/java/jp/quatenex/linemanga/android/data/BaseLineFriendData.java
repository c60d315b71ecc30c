/*
 * Abstract serializable base for friend, group or extra entries. Subclasses supply the name and
 * the type, while this class holds the mid and two Gson-mapped picture URLs.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class BaseLineFriendData implements Serializable {
    private static final long serialVersionUID = 8524245739641223478L;
    @SerializedName(value = "pictureUrl")
    private String profileImageUrl;
    @SerializedName(value = "picture_url")
    private String profileImageUrlForShortenCharge;

    public String mid;

    public static enum LineFriendType {
        Friend, Group, Extra
    }

    public abstract String getName();

    public abstract LineFriendType getLineFriendType();

    /**
     * Prefers the pictureUrl value; when that is null or empty, falls back to picture_url, which
     * may itself be null.
     */
    public String getImageUrl() {
        if (TextUtils.isEmpty(profileImageUrl)) {
            return profileImageUrlForShortenCharge;
        }
        return profileImageUrl;
    }


}
