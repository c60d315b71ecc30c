/*
 * Holds search suggestions as two lists of strings, product names and author names. Result is
 * mutable through Lombok getters and setters and inherits paging fields from BasePagingResult.
 * hasData tells callers whether anything came back. The response counts as valid only when the
 * base check passes and a result is present.
 */
package jp.quatenex.linemanga.android.api;

import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Getter;
import lombok.Setter;

public final class SuggestListResponse extends ApiResponse {
  private final Result result;

  public SuggestListResponse(Result result) {
    this.result = result;
  }

  @Override
  public String toString() {
    return "SuggestListResponse(result=" + getResult() + ")";
  }

  @Override
  public boolean canEqual(Object o) {
    return o instanceof SuggestListResponse;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof SuggestListResponse)) return false;
    SuggestListResponse other = (SuggestListResponse) o;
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

  @Getter
  @Setter
  public static class Result extends BasePagingResult {

    /**
     * Without SerializedName, these fields bind by their field names, products and authors.
     */
    private ArrayList<String> products;
    private ArrayList<String> authors;

    @Override
    public String toString() {
      return "SuggestListResponse.Result(products=" + getProducts() + ", authors=" + getAuthors() + ")";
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
      // Only the two lists are compared; inherited paging fields are ignored.
      ArrayList<String> thisProducts = getProducts();
      ArrayList<String> otherProducts = other.getProducts();
      if (thisProducts == null ? otherProducts != null : !thisProducts.equals(otherProducts)) return false;
      ArrayList<String> thisAuthors = getAuthors();
      ArrayList<String> otherAuthors = other.getAuthors();
      return thisAuthors == null ? otherAuthors == null : thisAuthors.equals(otherAuthors);
    }

    @Override
    public int hashCode() {
      ArrayList<String> thisProducts = getProducts();
      // Example: both lists null gives 59, then 59*59 = 3481.
      int hash = 59 + (thisProducts == null ? 0 : thisProducts.hashCode());
      ArrayList<String> thisAuthors = getAuthors();
      return hash * 59 + (thisAuthors == null ? 0 : thisAuthors.hashCode());
    }

    public boolean hasData() {
      // True when either list has at least one entry. For example, products null and authors ["a"]
      // gives true, while both null or both empty gives false.
      return CollectionUtils.isNotEmpty(products) || CollectionUtils.isNotEmpty(authors);
    }

  }
}
