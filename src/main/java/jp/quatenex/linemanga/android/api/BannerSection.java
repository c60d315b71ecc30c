/*
 * Section subtype whose JSON components each carry a list of banners under the key items.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.BannerData;

import lombok.Data;

@Data
public class BannerSection extends Section {

    @Data
    public class Component {
        @SerializedName("items")
        List<BannerData> banners;
    }

    @SerializedName("components")
    List<Component> components;
}
