/*
 * Section subtype whose JSON "components" list holds entries that each map an "items" array to
 * products. Equality and hash codes ignore the fields inherited from Section.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.Product;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ProductSection extends Section {
    @SerializedName("components")
    List<Component> components;

    @Data
    public class Component {
        @SerializedName("items")
        List<Product> products;
    }
}
