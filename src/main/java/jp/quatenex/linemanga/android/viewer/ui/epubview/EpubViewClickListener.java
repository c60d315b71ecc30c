/*
 * Callbacks ItemViewer fires for center taps, edge-zone taps, double-tap sides and tapped links.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

public interface EpubViewClickListener {
    void onCenterTapped();
    void onPreviousPageRequested();
    void onPageTapBlocked();
    void onSideTapped(boolean shouldMoveLeft);
    void onLinkClicked(String url);
}
