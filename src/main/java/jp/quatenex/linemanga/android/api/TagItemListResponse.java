/*
 * Models the reply to tag and recommendation listings. The nested Result can hold a tag, three
 * lists of BookDTO and a single Product, plus paging fields from BasePagingResult. Lombok
 * generates the getters and setters that the hand-written equals, hashCode and toString call. The
 * response counts as valid only when the base check passes and a result is present. Result.hasData
 * reports whether any of the three lists has entries.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Getter;
import lombok.Setter;

public class TagItemListResponse extends ApiResponse {
  /**
   * No constructor or setter sets this field, so it is filled only by reflective deserialization
   * and is null if the JSON lacks it.
   */
  private Result result;

  @Override
  public boolean canEqual(Object o) {
    return o instanceof TagItemListResponse;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof TagItemListResponse)) return false;
    TagItemListResponse other = (TagItemListResponse) o;
    if (!other.canEqual(this)) return false;
    Result thisResult = getResult();
    Result otherResult = other.getResult();
    return thisResult == null ? otherResult == null : thisResult.equals(otherResult);
  }

  @Override
  public int hashCode() {
    Result thisResult = getResult();
    // A null result hashes to 59.
    return 59 + (thisResult == null ? 0 : thisResult.hashCode());
  }

  public Result getResult() {
    return result;
  }

  @Override
  public boolean isValid() {
    return super.isValid() && result != null;
  }

  /**
   * Nested tag with name, id and two image URLs. It shadows jp.quatenex.linemanga.android.data.Tag,
   * which TagSection uses, so mind which Tag an import or reference resolves to.
   */
  @Getter
  @Setter
  public static class Tag {
    private String name;
    private String id;
    /**
     * The image URL fields bind to snake_case JSON keys, while name and id bind by field name.
     */
    @SerializedName(value = "banner_image_url")
    private String bannerImageUrl;
    @SerializedName(value = "title_image_url")
    private String titleImageUrl;

    @Override
    public String toString() {
      return "TagItemListResponse.Tag(name=" + getName() + ", id=" + getId() + ", bannerImageUrl="
          + getBannerImageUrl() + ", titleImageUrl=" + getTitleImageUrl() + ")";
    }

    /**
     * canEqual lets a subclass that overrides it refuse equality with a plain Tag. The reverse
     * call in equals relies on this to stay symmetric.
     */
    protected boolean canEqual(Object o) {
      return o instanceof Tag;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof Tag)) return false;
      Tag other = (Tag) o;
      if (!other.canEqual(this)) return false;
      String thisName = getName();
      String otherName = other.getName();
      // Each field treats null as equal only to null, and comparison stops at the first mismatch.
      if (thisName == null ? otherName != null : !thisName.equals(otherName)) return false;
      String thisId = getId();
      String otherId = other.getId();
      if (thisId == null ? otherId != null : !thisId.equals(otherId)) return false;
      String thisBannerImageUrl = getBannerImageUrl();
      String otherBannerImageUrl = other.getBannerImageUrl();
      if (thisBannerImageUrl == null ? otherBannerImageUrl != null
          : !thisBannerImageUrl.equals(otherBannerImageUrl)) return false;
      String thisTitleImageUrl = getTitleImageUrl();
      String otherTitleImageUrl = other.getTitleImageUrl();
      return thisTitleImageUrl == null ? otherTitleImageUrl == null
          : thisTitleImageUrl.equals(otherTitleImageUrl);
    }

    @Override
    public int hashCode() {
      String thisName = getName();
      // Example: all four fields null gives 59, then 3481, then 205379, then 12117361.
      int hash = 59 + (thisName == null ? 0 : thisName.hashCode());
      String thisId = getId();
      hash = hash * 59 + (thisId == null ? 0 : thisId.hashCode());
      String thisBannerImageUrl = getBannerImageUrl();
      hash = hash * 59 + (thisBannerImageUrl == null ? 0 : thisBannerImageUrl.hashCode());
      String thisTitleImageUrl = getTitleImageUrl();
      return hash * 59 + (thisTitleImageUrl == null ? 0 : thisTitleImageUrl.hashCode());
    }
  }

  @Getter
  @Setter
  public static class Result extends BasePagingResult {
    /**
     * This field's type is the nested Tag above, not the data-package Tag.
     */
    private Tag tag;
    private ArrayList<BookDTO> items;
    private ArrayList<BookDTO> products;
    private Product product;
    private ArrayList<BookDTO> books;

    @Override
    public String toString() {
      return "TagItemListResponse.Result(tag=" + getTag() + ", items=" + getItems() + ", products="
          + getProducts() + ", product=" + getProduct() + ", books=" + getBooks() + ")";
    }

    @Override
    protected boolean canEqual(Object o) {
      return o instanceof Result;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof Result)) return false;
      Result other = (Result) o;
      if (!other.canEqual(this)) return false;
      Tag thisTag = getTag();
      Tag otherTag = other.getTag();
      // Equality covers all five fields but none of the inherited paging fields.
      if (thisTag == null ? otherTag != null : !thisTag.equals(otherTag)) return false;
      ArrayList<BookDTO> thisItems = getItems();
      ArrayList<BookDTO> otherItems = other.getItems();
      if (thisItems == null ? otherItems != null : !thisItems.equals(otherItems)) return false;
      ArrayList<BookDTO> thisProducts = getProducts();
      ArrayList<BookDTO> otherProducts = other.getProducts();
      if (thisProducts == null ? otherProducts != null : !thisProducts.equals(otherProducts)) return false;
      Product thisProduct = getProduct();
      Product otherProduct = other.getProduct();
      if (thisProduct == null ? otherProduct != null : !thisProduct.equals(otherProduct)) return false;
      ArrayList<BookDTO> thisBooks = getBooks();
      ArrayList<BookDTO> otherBooks = other.getBooks();
      return thisBooks == null ? otherBooks == null : thisBooks.equals(otherBooks);
    }

    @Override
    public int hashCode() {
      Tag thisTag = getTag();
      // Follows the same 59-multiplier pattern over five fields; all null gives 59 to the fifth
      // power, 714924299.
      int hash = 59 + (thisTag == null ? 0 : thisTag.hashCode());
      ArrayList<BookDTO> thisItems = getItems();
      hash = hash * 59 + (thisItems == null ? 0 : thisItems.hashCode());
      ArrayList<BookDTO> thisProducts = getProducts();
      hash = hash * 59 + (thisProducts == null ? 0 : thisProducts.hashCode());
      Product thisProduct = getProduct();
      hash = hash * 59 + (thisProduct == null ? 0 : thisProduct.hashCode());
      ArrayList<BookDTO> thisBooks = getBooks();
      return hash * 59 + (thisBooks == null ? 0 : thisBooks.hashCode());
    }

    public boolean hasData() {
      // Only items, books and products count; a reply holding just a tag or a product has no data.
      // For example, items empty, books null and products with one entry gives true.
      return (items != null && items.size() > 0)
          || !CollectionUtils.isEmpty(books) || !CollectionUtils.isEmpty(products);
    }

  }
}
