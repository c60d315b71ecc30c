/*
 * Abstract base for store-top screens that holds custom tags, two banner lists and a
 * recently-viewed label.
 */
package jp.quatenex.linemanga.android.data;

import java.util.ArrayList;

public abstract class BaseStoreTopData {
    
    private ArrayList<CustomTag> customTags;
    
    private ArrayList<BannerData> banners;
    
	private String mRecentlyViewedLabel;
    
    private ArrayList<BannerData> headerBanners;

    /**
     * The getters return the stored lists themselves, so changes a caller makes show up in this
     * object.
     */
    public ArrayList<BannerData> getBanners() {
        return banners;
    }
    
    public ArrayList<CustomTag> getCustomTags() {
        return customTags;
    }

    public ArrayList<BannerData> getHeaderBanners() {
        return headerBanners;
    }

	public String getRecentlyViewedLabel() {
		return mRecentlyViewedLabel;
	}

    /**
     * The list setters are protected, so only subclasses and this package fill them, while anyone
     * can set the label.
     */
    protected void setBanners(ArrayList<BannerData> banners) {
        this.banners = banners;
    }

    protected void setCustomTags(ArrayList<CustomTag> customTags) {
        this.customTags = customTags;
    }

    protected void setHeaderBanners(ArrayList<BannerData> headerBanners) {
        this.headerBanners = headerBanners;
    }

	public void setRecentlyViewedLabel(String mRecentlyViewedLabel) {
		this.mRecentlyViewedLabel = mRecentlyViewedLabel;
	}
}
