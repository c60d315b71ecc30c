/*
 * Holds one search suggestion row, built by one of two factories. Title rows set isTitle and
 * titleText. Keyword rows carry the keyword, the styled display text, a count and the fullWidth
 * divider flag. Fields a factory does not set keep Java defaults: null, false or 0.
 */
package jp.quatenex.linemanga.android.adapter;

import android.text.Spanned;

public class SuggestListAdapterItem {
    public String titleText;
    public String keyword;
    public Spanned spannedText;
    public int count;
    public boolean isTitle;
    public boolean fullWidth;

    public static SuggestListAdapterItem createTitleItem(String title) {
        SuggestListAdapterItem item = new SuggestListAdapterItem();
        item.isTitle = true;
        item.titleText = title;
        return item;
    }

    /**
     * isTitle is set to false explicitly, and titleText stays null, so SuggestListAdapter shows
     * this item as a keyword row.
     */
    public static SuggestListAdapterItem createItem(String keyword, Spanned spannedKeyword, int count, boolean fullWidth) {
        SuggestListAdapterItem item = new SuggestListAdapterItem();
        item.isTitle = false;
        item.count = count;
        item.keyword = keyword;
        item.spannedText = spannedKeyword;
        item.fullWidth = fullWidth;
        return item;
    }
}
