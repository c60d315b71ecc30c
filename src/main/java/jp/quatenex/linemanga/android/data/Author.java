/*
 * Serializable author profile that Gson fills from snake_case JSON keys: name, id, profile text
 * and image, and social links. Lombok @Data generates accessors, equals and hashCode.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

@Data
public class Author implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 8045955897952848716L;
    @SerializedName(value = "profile_text")
    private String profileText;
    @SerializedName(value = "name")
    private String name;
    @SerializedName(value = "id")
    private String id;
    @SerializedName(value = "profile_image")
    private String profileImage;
    @SerializedName(value = "twitter")
    private String twitter;
    @SerializedName(value = "homepage")
    private String homepage;
    @SerializedName(value = "facebook")
    private String facebook;
    @SerializedName(value = "lineat")
    private String lineat;
}
