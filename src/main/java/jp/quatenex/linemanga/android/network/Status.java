/*
 * Gson model of the status object: a string code and message, plus a numeric error_code.
 */
package jp.quatenex.linemanga.android.network;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Status {

    @SerializedName("error_code")
    private final Integer errorCode;
    private final String code;
    private final String message;

}
