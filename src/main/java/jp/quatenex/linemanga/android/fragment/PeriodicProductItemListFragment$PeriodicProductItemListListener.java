/*
 * Contract for a host activity that wants to receive the id of a chosen book and to be told when
 * the list fragment is destroyed.
 */
package jp.quatenex.linemanga.android.fragment;

public interface PeriodicProductItemListFragment$PeriodicProductItemListListener {
    void onBookSelected(String str);

    void onFragmentDestroyed();
}
