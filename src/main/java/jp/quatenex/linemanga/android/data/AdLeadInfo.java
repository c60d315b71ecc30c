/*
 * Gson-mapped holder for an ad lead's label hash and display flag; Lombok @Data generates its
 * accessors.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AdLeadInfo {

    @SerializedName(value = "new_label_hash")
    private String newLabelHash;

    @SerializedName(value = "is_display")
    private boolean isDisplay;
}
