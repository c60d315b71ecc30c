/*
 * Serializable banner entry that Gson fills from JSON image, link, id and color fields. A
 * deprecated method reads a subset of these fields from an org.json object.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerData implements Serializable {

	private static final long serialVersionUID = 5102788960847191876L;

	@SerializedName(value = "image_url")
	public String imageUrl;

	@SerializedName(value = "uri")
	public String link;

	@SerializedName(value = "banner_id")
	public String bannerId;

	@SerializedName(value = "group_id")
	public String groupId;

	public String productId;

	@SerializedName(value = "title")
	@Deprecated
	public String title;

	@SerializedName(value = "image_api_4_url")
	@Deprecated
	public String imageApi4Url;

	/**
	 * Fills only the image, link, title, API-4 image and background color fields, never the ids. A
	 * JSONException skips the remaining keys but leaves earlier fields set.
	 */
	@Deprecated
	public void setFromJSON(JSONObject json) {

		try {
			imageUrl = JSONUtils.getString(json, "image_url");
			link = JSONUtils.getString(json, "uri");

			title = JSONUtils.getString(json, "title");
			imageApi4Url = JSONUtils.getString(json, "image_api_4_url");
			backgroundColor = JSONUtils.getString(json, "background_color");
		} catch (JSONException e) {
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}

		}
	}

    @SerializedName(value="background_color")
	public String backgroundColor;
}
