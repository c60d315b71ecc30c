/*
 * Java-serializable notice whose seven fields Gson fills from the JSON keys named in each
 * SerializedName. Lombok's Data adds getters, setters, equals, hashCode and toString.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

@Data
public class Notice implements Serializable {
    private static final long serialVersionUID = -5962768764457826755L;

    @SerializedName("thumbnail")
    private String thumbnail;

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("display_type")
    private int displayType;

    @SerializedName("campaign_id")
    private String campaignId;

    @SerializedName("uri")
    private String uri;
}
