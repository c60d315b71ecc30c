/*
 * Lets a host activity handle article clicks and list teardown for
 * PeriodicWebtoonsItemListFragment.
 */
package jp.quatenex.linemanga.android.fragment;

public interface WebtoonsItemListListener {
    void onArticleSelected(String str, int i);

    void onListDestroyed();
}
