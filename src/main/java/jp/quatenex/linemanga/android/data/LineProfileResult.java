/*
 * API response for a user profile that exposes the picture URL in large and small variants by
 * appending a size suffix; it is valid only when the base check passes and mid is non-null.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class LineProfileResult extends ApiResponse {
    private String displayName;
    @SerializedName("pictureUrl")
    private String profileImageUrl;
    private String mid;

    @Override
    public boolean canEqual(Object o) {
        return o instanceof LineProfileResult;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && this.mid != null;
    }

    /**
     * A stored URL ending in /p gives one ending in /p/large; a missing URL gives null instead of
     * the text "null/large".
     */
    public String getLargeProfileUrl() {
        if (profileImageUrl == null) {
            return null;
        }
        return profileImageUrl + "/large";
    }

    public String getSmallProfileUrl() {
        if (profileImageUrl == null) {
            return null;
        }
        return profileImageUrl + "/small";
    }
}
