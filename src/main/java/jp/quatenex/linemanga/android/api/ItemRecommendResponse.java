/*
 * Reply of the item recommendation call; its result holds the list under the item_recommend_list
 * key. Validity needs only the base check and a non-null result, so the list itself may still be
 * null or empty.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.ItemRecommendList;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class ItemRecommendResponse extends ApiResponse {
    private Result result;

    public boolean hasResult() {
        return result != null;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && hasResult();
    }

    @Data
    public static class Result {
        @SerializedName("item_recommend_list")
        List<ItemRecommendList> itemRecommendList;
    }
}
