/*
 * Gson-mapped home section whose components each carry a list of genre words, read from the JSON
 * "items" key.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.GenreWord;
import lombok.Data;

@Data
public class GenreSection extends Section {
    @SerializedName("components")
    List<Component> components;

    @Data
    public class Component {
        @SerializedName("items")
        List<GenreWord> genreWords;

    }
}
