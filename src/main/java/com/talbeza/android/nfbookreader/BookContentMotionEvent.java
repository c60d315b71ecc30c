/*
 * Immutable pairing of a touch MotionEvent with how the viewer should handle it, plus the link URL
 * for LINK events.
 */
package com.talbeza.android.nfbookreader;

import android.view.MotionEvent;

public class BookContentMotionEvent {
    public enum EventType {
        NORMAL, // ビューアのデフォルトの処理を実行する
        NORMAL_PDF, // PDF用のデフォルトの処理
        LINK, // リンクを実行する
        HIGHLIGHT, // ハイライト操作として処理する
        CANVAS,
        CONSUMED_EVENT // すでに消費済み
    }

    /**
     * デフォルトの処理方法
     */
    public final EventType type;

    /**
     * type == LINK の場合のリンクURL
     */
    public final String url;

    /**
     * 対象のMotionEvent
     */
    public final MotionEvent motionEvent;


    /**
     * altMotionEvent is stored as motionEvent unchanged.
     */
    public BookContentMotionEvent(EventType type, String url, MotionEvent altMotionEvent) {
        this.type = type;
        this.url = url;
        this.motionEvent = altMotionEvent;
    }
}
