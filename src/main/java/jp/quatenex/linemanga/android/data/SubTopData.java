/*
 * Fills a sub store page from JSON. The tags array becomes custom tags, and only the first entry
 * of banners becomes header banners. No footer banners are read.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubTopData extends BaseStoreTopData implements Serializable{
	private static final long serialVersionUID = -6776413994818583663L;

	public void setFromJSON(JSONObject j) throws JSONException {
		ArrayList<CustomTag> tags = new ArrayList<CustomTag>();
		if(j.has("tags") && !j.isNull("tags")){
			JSONArray arr = j.getJSONArray("tags");
			for(int i =0;i<arr.length();i++){
				CustomTag tag = new CustomTag();
				tag.setFromJSON(arr.getJSONObject(i));
				tags.add(tag);
			}
			// setCustomTags runs only when tags is present, so an absent key leaves the tags as
			// they were.
			setCustomTags(tags);	
		}

		if (j.has("banners") && !j.isNull("banners")) {
			JSONArray banners = j.getJSONArray("banners");
			// getJSONArray throws JSONException if banners is empty or its first entry is not an
			// array.
			JSONArray routerBannerArr = banners.getJSONArray(0);
			ArrayList<BannerData> headerBanners = new ArrayList<BannerData>();
			for(int i = 0; i < routerBannerArr.length(); i++){
				BannerData banner = new BannerData();
				banner.setFromJSON(routerBannerArr.getJSONObject(i));
				headerBanners.add(banner);
			}
			setHeaderBanners(headerBanners);
		}
	}
}
