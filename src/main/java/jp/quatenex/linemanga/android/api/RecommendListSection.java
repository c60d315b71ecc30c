/*
 * Gson model for a section whose components key holds a list of components, and each component
 * carries its own list of recommendation item lists.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.ItemRecommendList;

import lombok.Data;

@Data
public class RecommendListSection extends Section {
    @SerializedName(value = "components")
    List<Component> components;

    @Data
    public static class Component {
        @SerializedName(value = "items")
        List<ItemRecommendList> items;
    }
}
