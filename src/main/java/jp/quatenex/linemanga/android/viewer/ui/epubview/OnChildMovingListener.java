/*
 * Callbacks for the start, progress and end of a child's move.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

public interface OnChildMovingListener {
    void onChildMoveStarted();
    void onChildMoveEnded();
    void onChildMoveProgress();
}
