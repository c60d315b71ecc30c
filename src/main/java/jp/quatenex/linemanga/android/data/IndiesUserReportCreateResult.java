/*
 * Gson-mapped reply to creating a user report on indies content, holding a message plus optional
 * numeric error and status codes. Only message gets a Lombok getter; the two codes are read
 * through string accessors that return null when the code is absent.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@EqualsAndHashCode
public class IndiesUserReportCreateResult extends ApiResponse {
    @Getter
    @SerializedName("message")
    private String message;

    @SerializedName("error_code")
    private Integer errorCode;

    @SerializedName("code")
    private Integer code;

    @Override
    public boolean isValid() {
        if (super.isValid() == false) {
            return false;
        }

        return true;
    }

    public String getErrorCodeAsString() {
        return errorCode != null ? String.valueOf(errorCode) : null;
    }

    public String getCodeAsString() {
        return code != null ? String.valueOf(code) : null;
    }
}
