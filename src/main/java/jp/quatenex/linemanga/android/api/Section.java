/*
 * Holds a section id read from the JSON key section_id.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Section {

    @SerializedName("section_id")
    String sectionId;
}
