/*
 * Groups the size variants of one image as Thumbnail objects, plus a background_color string; Gson
 * leaves any variant missing from the JSON as null.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

@Data
public class Thumbnails implements Serializable {
  private static final long serialVersionUID = -5109866549945389635L;

  private Thumbnail large;
  private Thumbnail middle;
  private Thumbnail small;
  private Thumbnail xlarge;
  private Thumbnail square;
  @SerializedName("background_color")
  private String backgroundColor;
}
