/*
 * Callback for selection changes and link taps, carrying the selection handles and text in an
 * immutable SelectionState. ForwardingSelectionListener passes both calls on to a delegate and
 * drops them when the delegate is null. Its subclasses can override only the selection-change
 * call.
 */
package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.SelectionHandleParameters;

/**
 * テキスト選択などの変更が発生したときに呼び出すコールバック
 */
public interface SelectionListener {
    public static class SelectionState {
        public final SelectionHandleParameters start;
        public final SelectionHandleParameters end;
        public final String text;

        /**
         * すべての値を指定して構築するコンストラクタ
         */
        public SelectionState(SelectionHandleParameters start,
                SelectionHandleParameters end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /**
     * テキスト選択が変更されたときに呼び出す
     *
     * @param selectionState 選択の状態
     */
    public void onSelectionChanged(SelectionState selectionState);

    /**
     * リンクを選択した時
     * @param href リンクを選択したときのリンク先
     */
    public void onLinkSelected(String href);

    /**
     * コールバックを委譲先へ転送するだけのクラス
     */
    public static class ForwardingSelectionListener implements SelectionListener {

        /**
         * May be null, in which case every forwarded call is dropped.
         */
        protected final SelectionListener delegate;

        protected ForwardingSelectionListener(SelectionListener delegate) {
            this.delegate = delegate;
        }

        @Override public void onSelectionChanged(SelectionState selectionState) {
            if (this.delegate != null) {
                this.delegate.onSelectionChanged(selectionState);
            }
        }

        /**
         * Final, so a link selection always reaches the delegate unchanged; subclasses can
         * intercept only onSelectionChanged.
         */
        @Override public final void onLinkSelected(String href) {
            if (this.delegate != null) {
                this.delegate.onLinkSelected(href);
            }
        }
    }
}
