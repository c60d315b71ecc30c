/*
 * Wraps one text string passed to a ContentMessageListener's onMessage callback, as used by Book's
 * listener hooks.
 */
package com.talbeza.android.nfbookreader;

/**
 * メッセージを{@link ContentMessageListener}へ送信するためのクラス。
 *
 */
public class ContentMessage {

    /**
     * 送信するテキスト
     */
    public String text;

    public ContentMessage(String text) {
        this.text = text;
    }


    public interface ContentMessageListener {
        public void onMessage(ContentMessage msg);
    }

}
