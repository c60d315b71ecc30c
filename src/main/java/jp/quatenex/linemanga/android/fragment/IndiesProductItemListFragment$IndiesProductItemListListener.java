/*
 * Callbacks for a host activity: the list was closed, or a volume id was chosen.
 */
package jp.quatenex.linemanga.android.fragment;

public interface IndiesProductItemListFragment$IndiesProductItemListListener {
    void onListClosed();

    void onVolumeSelected(String bookId);
}
