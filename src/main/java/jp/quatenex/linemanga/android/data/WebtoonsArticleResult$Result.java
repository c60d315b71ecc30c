/*
 * Payload of a single-article response: the article, held in the field webtoons, and an optional
 * numeric error code. equals and hashCode both compare the article and the error code. canEqual
 * lets a subclass refuse equality with this class.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

public class WebtoonsArticleResult$Result {
    
    public WebtoonArticle webtoons;
    
    @SerializedName(value = "error_code")
    private Integer errorCode;

    public WebtoonArticle getWebtoons() {
        return webtoons;
    }

    public void setWebtoons(WebtoonArticle webtoons) {
        this.webtoons = webtoons;
    }

    /**
     * Returns null, not the text "null", when no code was sent. A code of 12 becomes "12".
     */
    public String getErrorCodeAsString() {
        return (errorCode != null) ? String.valueOf(errorCode) : null;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "WebtoonsArticleResult.Result(webtoons=" + this.getWebtoons() + ", errorCode=" + this.errorCode + ")";
    }

    protected boolean canEqual(Object other) {
        return other instanceof WebtoonsArticleResult$Result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WebtoonsArticleResult$Result)) return false;
        WebtoonsArticleResult$Result other = (WebtoonsArticleResult$Result) o;
        // Asking other.canEqual(this) keeps equals symmetric when a subclass overrides canEqual.
        if (!other.canEqual(this)) return false;
        Object this$webtoons = this.getWebtoons();
        Object other$webtoons = other.getWebtoons();
        if (this$webtoons == null ? other$webtoons != null : !this$webtoons.equals(other$webtoons)) return false;
        Object this$errorCode = this.errorCode;
        Object other$errorCode = other.errorCode;
        if (this$errorCode == null ? other$errorCode != null : !this$errorCode.equals(other$errorCode)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $webtoons = this.getWebtoons();
        // Example: with both fields null the hash is (1 * 59 + 0) * 59 + 0 = 3481.
        result = result * PRIME + ($webtoons == null ? 0 : $webtoons.hashCode());
        Object $errorCode = this.errorCode;
        result = result * PRIME + ($errorCode == null ? 0 : $errorCode.hashCode());
        return result;
    }
}
