/*
 * Wraps the server's subscription endpoints, using the API client inherited from APIBase. Two
 * reads fetch the subscription list and the new-episode list, each decoded into its own result
 * class. Each subscribe or unsubscribe method builds a one-entry form map keyed by the kind of ID
 * (indies product, product or webtoons). It then hands the map to a private helper that posts
 * either to the create_or_update path or to the delete path.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;

import java.util.HashMap;

import jp.quatenex.linemanga.android.data.SubscriptionListResult;
import jp.quatenex.linemanga.android.data.SubscriptionNewEpisodeListResult;

public class SubscriptionAPI extends APIBase {
	public SubscriptionAPI(Context context) {
		super(context);
	}

	/**
	 * Shared by all three subscribe methods; the post call's result is not passed back to them.
	 */
	private void createOrUpdate(HashMap<String, String> postData) {
		getAPIClient().post("/api/subscription/create_or_update", postData);
	}

	private void delete(HashMap<String, String> postData) {
		getAPIClient().post("/api/subscription/delete", postData);
	}

	public SubscriptionListResult getList() {
		return getAPIClient().get("/api/subscription/subscription_list",
				SubscriptionListResult.class);
	}

	public SubscriptionNewEpisodeListResult getNewEpisodeList() {
		return getAPIClient().get("/api/subscription/new_episode_list",
				SubscriptionNewEpisodeListResult.class);
	}

	public void subscribeIndiesProduct(String indies_product_id) {
		HashMap<String, String> postData = new HashMap<>();
		postData.put("indies_product_id", String.valueOf(indies_product_id));

		this.createOrUpdate(postData);
	}

	public void subscribeProduct(String product_id) {
		HashMap<String, String> postData = new HashMap<>();
		// String.valueOf on a null String yields the text "null", so a null ID is posted as that
		// word; subscribeProduct("123") sends product_id=123.
		postData.put("product_id", String.valueOf(product_id));

		this.createOrUpdate(postData);
	}

	public void subscribeWebtoons(String webtoons_id) {
		HashMap<String, String> postData = new HashMap<>();
		postData.put("webtoons_id", String.valueOf(webtoons_id));

		this.createOrUpdate(postData);
	}

	public void unsubscribeIndiesProduct(String indies_product_id) {
		HashMap<String, String> postData = new HashMap<>();
		postData.put("indies_product_id", String.valueOf(indies_product_id));

		this.delete(postData);
	}

	public void unsubscribeProduct(String product_id) {
		HashMap<String, String> postData = new HashMap<>();
		postData.put("product_id", String.valueOf(product_id));

		this.delete(postData);
	}

	public void unsubscribeWebtoons(String webtoons_id) {
		HashMap<String, String> postData = new HashMap<>();
		postData.put("webtoons_id", String.valueOf(webtoons_id));

		this.delete(postData);
	}
}
