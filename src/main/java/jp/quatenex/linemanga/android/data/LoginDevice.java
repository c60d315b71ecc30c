/*
 * Immutable serializable pair of a token and a device name; because both fields are final,
 * Lombok's @Data generates a two-argument constructor and getters, but no setters.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

@Data
public final class LoginDevice implements Serializable {

    private static final long serialVersionUID = 8531245533641223456L;

    /**
     * LINE マンガトークン
     */
    @SerializedName("line_manga_token")
    private final String lineMangaToken;

    /**
     * デバイス名
     */
    @SerializedName("device_name")
    private final String deviceName;

}
