/*
 * Fills the recommendation store page from a JSON object. Recent books, when present, become a
 * leading tag flagged is_recently, and the server's own tags follow it. All tags are stored
 * together through setCustomTags. Banners arrive as an array of two arrays: the first becomes
 * header banners and the second footer banners. Last, the recently viewed label is passed to the
 * base class.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendData extends BaseStoreTopData implements Serializable {

	private static final long serialVersionUID = 8531245739641223324L;
	public void setFromJSON(JSONObject j) throws JSONException {
		ArrayList<CustomTag> tags = new ArrayList<CustomTag>();
		ArrayList<Item> recents = new ArrayList<Item>();
		// This tag is built and added first, so it comes before every server tag in the list.
		if (j.has("recent_books") && !j.isNull("recent_books")) {
			JSONArray tarr = j.getJSONArray("recent_books");
			for (int b = 0; b < tarr.length(); b++) {
				Book tbook = new Book();
				tbook.setFromJSON(tarr.getJSONObject(b));
				recents.add(new Item(tbook));
			}
			CustomTag newArrivalTag =new CustomTag();
			newArrivalTag.items = recents;
			newArrivalTag.is_recently = true;
			String name = JSONUtils.getString(j, "new_arrival_comic_label");
			// A null or empty label from the JSON falls back to the localized new arrival string
			// from the app resources.
			if(TextUtils.isEmpty(name)){
				name = LineManga.getInstance().getResources().getString(R.string.new_arrival);
			}
			newArrivalTag.name = name;
			tags.add(newArrivalTag);
		}

		if(j.has("tags") && !j.isNull("tags")){
			JSONArray arr = j.getJSONArray("tags");
			for(int i =0;i<arr.length();i++){
				CustomTag tag = new CustomTag();
				tag.setFromJSON(arr.getJSONObject(i));
				tags.add(tag);
			}
		}
		// Called even when neither key is present, in which case the custom tags are set to an
		// empty list.
		setCustomTags(tags);

		if (j.has("banners") && !j.isNull("banners")) {
			JSONArray banners = j.getJSONArray("banners");
			// Both inner arrays must exist. getJSONArray throws JSONException if index 0 or 1 is
			// missing or is not an array, and parsing then stops before any banner is set.
			JSONArray routerBannerArr = banners.getJSONArray(0);
			JSONArray footerBannerArr = banners.getJSONArray(1);
			ArrayList<BannerData> headerBanners = new ArrayList<BannerData>();
			// Here an exception from a header banner's setFromJSON is not caught, so it stops the
			// whole method, unlike the footer loop below.
			for(int i = 0; i < routerBannerArr.length(); i++){
				BannerData banner = new BannerData();
				banner.setFromJSON(routerBannerArr.getJSONObject(i));
				headerBanners.add(banner);
			}
			setHeaderBanners(headerBanners);
			ArrayList<BannerData> newBannerList = new ArrayList<BannerData>();
			for(int i = 0; i < footerBannerArr.length(); i++){
				BannerData newBanner = new BannerData();
				// A footer banner that fails to parse is logged and skipped.
				try {
					newBanner.setFromJSON(footerBannerArr.getJSONObject(i));
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				newBannerList.add(newBanner);
			}
			setBanners(newBannerList);
		}
		super.setRecentlyViewedLabel(JSONUtils.getString(j, "recently_viewed_label"));
	}
}
