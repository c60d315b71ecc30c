/*
 * Holds one tag as Gson reads it from JSON, with the snake_case keys mapped onto viewType,
 * itemType and bannerImageUrl, and Lombok's @Data generating accessors, equals, hashCode and
 * toString.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class Tag implements Serializable {
  public static final int VIEW_TYPE_NORMAL = 1;
  public static final int VIEW_TYPE_CARD = 2;
  /**
   * The item type values are not contiguous (0, 1, 5, 6), so compare itemType against these
   * constants rather than a range.
   */
  public static final int ITEM_TYPE_BOOK = 0;
  public static final int ITEM_TYPE_STORE_PRODUCT = 1;
  public static final int ITEM_TYPE_INDIES_PRODUCT = 5;
  public static final int ITEM_TYPE_PERIODIC_PRODUCT = 6;
  private static final long serialVersionUID = 461204274177371079L;

  private String name;
  private String id;
  @SerializedName("view_type")
  private int viewType;
  @SerializedName("item_type")
  private int itemType;
  @SerializedName("banner_image_url")
  private String bannerImageUrl;
  private List<BookDTO> items;

}
