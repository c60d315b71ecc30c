/*
 * Payload of the periodic webtoons response. It extends PeriodicBaseResult with one Webtoon, its
 * list of articles and a flag saying whether more articles follow. hasArticles treats a null list
 * and an empty list alike, and the owning result's isValid relies on both has-checks.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PeriodicWebtoonsResult$Result extends PeriodicBaseResult {
	@SerializedName(value="article_has_next")
	private boolean articleHasNext;
	
    private Webtoon webtoons;
    private List<WebtoonArticle> articles;
    
    public boolean articleHasNext() {
        return this.articleHasNext;
    }

    public List<WebtoonArticle> getArticles() {
        return this.articles;
    }

    public Webtoon getWebtoons() {
        return this.webtoons;
    }

    public boolean hasArticles() {
        return this.articles != null && this.articles.size() > 0;
    }

    public boolean hasWebtoons() {
        return this.webtoons != null;
    }
}
