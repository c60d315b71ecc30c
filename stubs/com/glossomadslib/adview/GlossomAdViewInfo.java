// Stand-in for the Glossom ads library's ad view (com.glossomadslib, not served): what the
// Adfurikun SDK's player view hands to a GlossomAdView.
package com.glossomadslib.adview;

public class GlossomAdViewInfo {

    public enum AdType {
        NATIVE_AD
    }

    public AdType adType;
    public String movieUrl;
    public String endCardUrl;
    public boolean hasMovie;
    public boolean noMovie;
    public int width;
    public int height;
}
