/*
 * Holds a Twitter id and an official account URL read from snake_case JSON keys. Both are final
 * and set only through the all-args constructor.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import jp.quatenex.linemanga.android.api.Validation;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MyMenuInfo implements Serializable, Validation {

    @SerializedName("line_manga_twitter_id")
    private final String lineMangeTwitterId;

    @SerializedName("line_official_account_url")
    private final String lineOfficialAccountUrl;

    /**
     * Always returns true, whatever either field holds, including null.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
