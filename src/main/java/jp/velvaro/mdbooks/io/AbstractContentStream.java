/*
 * Holds the listener that subclasses such as FileContentStream notify directly.
 */
package jp.velvaro.mdbooks.io;

abstract class AbstractContentStream implements ContentStream {

    /**
     * リスナー
     */
    Listener listener;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
