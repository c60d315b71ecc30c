/*
 * Carries the user's nickname, thumbnail and post-denied flag as a Java-serializable object that
 * answers the Validation check.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import jp.quatenex.linemanga.android.api.Validation;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MyInfo implements Serializable, Validation {
    private static final long serialVersionUID = -8305703978921623271L;

    private String nickname;
    private String thumbnail;

    @SerializedName("is_post_denied")
    private boolean postDenied;

    /**
     * Always reports valid, whatever the fields hold, including a null nickname or thumbnail.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
