/*
 * A store section whose components each pair a tag from the data package with a list of BookDTO.
 * StoreTopResponse.Result.getTags casts sections to this type and reads getComponents and each
 * Component's getTag. Lombok generates the accessors used here. equals and hashCode look only at
 * components, not at any fields inherited from Section.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.Tag;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TagSection extends Section {
  @SerializedName(value = "components")
  List<Component> components;

  @Override
  public String toString() {
    return "TagSection(components=" + getComponents() + ")";
  }

  @Override
  protected boolean canEqual(Object o) {
    return o instanceof TagSection;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof TagSection)) return false;
    TagSection other = (TagSection) o;
    if (!other.canEqual(this)) return false;
    List<Component> thisComponents = getComponents();
    List<Component> otherComponents = other.getComponents();
    // Inherited Section fields such as sectionId are not compared, so two sections with different
    // ids but equal components count as equal.
    return thisComponents == null ? otherComponents == null : thisComponents.equals(otherComponents);
  }

  @Override
  public int hashCode() {
    List<Component> thisComponents = getComponents();
    // Null components hash to 59.
    return 59 + (thisComponents == null ? 0 : thisComponents.hashCode());
  }

  @Getter
  @Setter
  public static class Component {
    @SerializedName(value = "items")
    List<BookDTO> items;
    @SerializedName(value = "tag")
    Tag tag;

    @Override
    public String toString() {
      return "TagSection.Component(items=" + getItems() + ", tag=" + getTag() + ")";
    }

    /**
     * Without this override hook, a subclass could not keep equals symmetric against plain
     * Components.
     */
    protected boolean canEqual(Object o) {
      return o instanceof Component;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof Component)) return false;
      Component other = (Component) o;
      if (!other.canEqual(this)) return false;
      List<BookDTO> thisItems = getItems();
      List<BookDTO> otherItems = other.getItems();
      if (thisItems == null ? otherItems != null : !thisItems.equals(otherItems)) return false;
      Tag thisTag = getTag();
      Tag otherTag = other.getTag();
      return thisTag == null ? otherTag == null : thisTag.equals(otherTag);
    }

    @Override
    public int hashCode() {
      List<BookDTO> thisItems = getItems();
      // Example: items and tag both null gives 59, then 59*59 = 3481.
      int hash = 59 + (thisItems == null ? 0 : thisItems.hashCode());
      Tag thisTag = getTag();
      return hash * 59 + (thisTag == null ? 0 : thisTag.hashCode());
    }
  }
}
