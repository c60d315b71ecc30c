/*
 * Turns a subscribe or unsubscribe request for a product or indies product into the matching
 * SubscriptionApi call and enqueues it, so Retrofit invokes taskCallback asynchronously. Any other
 * item type fails synchronously on the caller's thread with a 503 ApiResponse and makes no network
 * request.
 */
package jp.quatenex.linemanga.android.utils;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.SubscriptionApi;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.Status;

import retrofit2.Call;

public class SubscriptionTaskHelper {

    public static void setSubscribed(ItemType type, String id, boolean subscribed, ApiCallback<ApiResponse> taskCallback) {
        SubscriptionApi api = LineManga.createApi(SubscriptionApi.class);
        Call<ApiResponse> call = null;
        if (type == ItemType.PRODUCT) {
            // true creates or updates the subscription; false deletes it.
            call = subscribed ? api.createOrUpdateProduct(id) : api.deleteProduct(id);
        }
        else if (type == ItemType.INDIES_PRODUCT) {
            call = subscribed ? api.createOrUpdateIndiesProduct(id) : api.deleteIndiesProduct(id);
        }
        if (call == null) {
            taskCallback.failure(new ApiResponse(new Status(null, "503", "Service Unavailable")));
            return;
        }
        call.enqueue(taskCallback);
    }

}
