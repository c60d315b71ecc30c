/*
 * Wraps the store-top API reply, whose result carries a list of sections, and pulls the tag
 * entries out of those sections. The response counts as valid only when the base check passes and
 * a result is present. equals and hashCode look at the result alone. Result.getTags walks the
 * sections, keeps those whose id is TAGS and that were built as TagSection, and gathers the
 * non-null tag of each non-null component.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.Tag;
import jp.quatenex.linemanga.android.network.ApiResponse;

public final class StoreTopResponse extends ApiResponse {

  /**
   * These are section ids; of them, getTags matches only TAGS.
   */
  public static final String BOOK_RANKING = "book_ranking";
  public static final String BOOK_RECENT_LIST = "book_recent_list";
  public static final String CAMPAIGN_BOOK_RECENT_LIST = "campaign_book_recent_list";

  public static final String GENRE_LIST = "genre_list";
  public static final String STORE_EVENT_BANNERS = "store_event_banners";
  public static final String STORE_TOP_BANNERS = "store_top_banners";
  public static final String TAGS = "tags";
  public final Result result;

  public StoreTopResponse(Result result) {
    this.result = result;
  }

  @Override
  public String toString() {
    return "StoreTopResponse(result=" + getResult() + ")";
  }

  @Override
  public boolean canEqual(Object o) {
    return o instanceof StoreTopResponse;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof StoreTopResponse)) return false;
    StoreTopResponse other = (StoreTopResponse) o;
    // The reverse canEqual call keeps equality symmetric when the other object's class narrows
    // what it accepts.
    if (!other.canEqual(this)) return false;
    Result thisResult = getResult();
    Result otherResult = other.getResult();
    return thisResult == null ? otherResult == null : thisResult.equals(otherResult);
  }

  @Override
  public int hashCode() {
    Result thisResult = getResult();
    // A null result hashes to 59, so two responses with null results are equal and share a hash.
    return 59 + (thisResult == null ? 0 : thisResult.hashCode());
  }

  public Result getResult() {
    return result;
  }

  @Override
  public boolean isValid() {
    return super.isValid() && result != null;
  }

  public static class Result {

    @SerializedName(value = "sections")
    public List<Section> sections;

    public List<Tag> getTags() {
      // Null or empty sections give null, but sections with no tag entries give an empty list, so
      // callers must handle both.
      if (CollectionUtils.isEmpty(sections)) return null;

      List<Tag> list = new ArrayList<Tag>();
      for (Section section : sections) {
        // A section must both carry the "tags" id and be a TagSection instance; a tags-id section
        // of another type is skipped rather than cast.
        if (section != null && TAGS.equals(section.sectionId) && section instanceof TagSection) {
          TagSection tagSection = (TagSection) section;
          if (!CollectionUtils.isEmpty(tagSection.getComponents())) {
            for (TagSection.Component component : tagSection.getComponents()) {
              if (component != null && component.getTag() != null) {
                list.add(component.getTag());
              }
            }
          }
        }
      }
      return list;
    }
  }
}
