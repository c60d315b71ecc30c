/*
 * A Section whose JSON "components" array maps to Component objects, each reading its "items"
 * array as BookDTO entries.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.BookDTO;
import lombok.Data;

@Data
public class BookDtoSection extends Section {

    @Data
    public static class Component {
        @SerializedName(value = "items") List<BookDTO> bookDTOs;
    }

    @SerializedName(value = "components") List<BookDtoSection.Component> components;
}
