/*
 * Holds one banner from an API result, with value-based equality, hashing and text form.
 */
package jp.quatenex.linemanga.android.data;

public class BannerResult$Result {

    private BannerData banner;

    /**
     * equals asks the other object's canEqual, so a subclass that overrides it can refuse equality
     * in both directions.
     */
    protected boolean canEqual(Object other)
    {
        return other instanceof BannerResult$Result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj == this) return true;
        if(!(obj instanceof BannerResult$Result)) return false;
        BannerResult$Result other = (BannerResult$Result)obj;
        if(!other.canEqual(this)) return false;
        Object this$banner = getBanner();
        Object other$banner = other.getBanner();
        // Two results with null banners are equal.
        return this$banner != null ? this$banner.equals(other$banner) : other$banner == null;
    }

    public BannerData getBanner()
    {
        return banner;
    }

    @Override
    public int hashCode()
    {
        int result = 1;
        Object $banner = getBanner();
        // The hash is 59 * 1 plus the banner's hash, so a null banner gives 59.
        result = result * 59 + ($banner != null ? $banner.hashCode() : 0);
        return result;
    }

    public void setBanner(BannerData banner)
    {
        this.banner = banner;
    }

    @Override
    public String toString()
    {
        // For example, an unset banner gives BannerResult.Result(banner=null).
        return (new StringBuilder())
            .append("BannerResult.Result(banner=")
            .append(getBanner())
            .append(")")
            .toString();
    }
}
