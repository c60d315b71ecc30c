/*
 * Abstract holder for two book lists, recommends and relateds, whose getters return each list as
 * stored and whose has-methods report whether CollectionUtils.isNotEmpty accepts that list.
 */
package jp.quatenex.linemanga.android.data;

import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;

public abstract class PeriodicBaseResult {
    private List<BookDTO> recommends;
    private List<BookDTO> relateds;

    public List<BookDTO> getRelateds() {
        return this.relateds;
    }

    public boolean hasRelateds() {
        return CollectionUtils.isNotEmpty(this.relateds);
    }

    public List<BookDTO> getRecommends() {
        return this.recommends;
    }

    public boolean hasRecommends() {
        return CollectionUtils.isNotEmpty(this.recommends);
    }
}
