/*
 * Holds one row's data. The viewType picks the layout and the bind branch, and the title doubles
 * as the pager position key. The contents field holds a list.
 */
package jp.quatenex.linemanga.android.adapter;

import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;

/**
 * PeriodicTopHomeRecycleAdapterで、それぞれのレイアウトに必要なデータを格納。
 */
public class PeriodicTopHomeRecycleAdapterItem {
    public CustomItemViewType viewType;

    public CustomItemContentsType contentsType;
    public String additionalId;
    public String title;
    public Object contents;

    /**
     * Pagerの各リンクをクリックしたときのイベント。
     */
    public CustomItemViewClickListener clickListener;
}
