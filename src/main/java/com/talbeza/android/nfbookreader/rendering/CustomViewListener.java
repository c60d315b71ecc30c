/*
 * Callback pair for a custom view being shown or hidden. The shown event passes a
 * CustomViewContainer that bundles the view with the web chrome client's callback for it.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.view.View;

import com.talbeza.android.nflifebrowser.webkit.WebChromeClient;

/**
 * public interface CustomViewListener
 * カスタムViewのShown/Hiddenイベントを通知するためのInterface
 */
public interface CustomViewListener {

    /**
     * void onCustomViewHidden()
     * カスタムViewを隠す際に、そのことを通知する
     * 
     */
    void onCustomViewHidden();

    /**
     * void onCustomViewShown(CustomViewContainer view)
     * カスタムViewを表示する際に、そのカスタムViewを通知する
     * 
     * @param view カスタムViewとそのCallBackを保持したCustomViewContainer
     */
    void onCustomViewShown(CustomViewContainer view);
    
    // CustomViewContainer class
    class CustomViewContainer {
        
        public final View view;
        public final WebChromeClient.CustomViewCallback callback;
        
        /**
         * Both fields are final and set only here; null values are not rejected.
         */
        public CustomViewContainer(View view, WebChromeClient.CustomViewCallback callback) {
            this.view = view;
            this.callback = callback;
        }
    }
}
