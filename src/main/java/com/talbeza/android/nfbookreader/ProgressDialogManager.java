/*
 * Declares only the Situation enum, naming which operation a progress indicator was shown for.
 */
package com.talbeza.android.nfbookreader;

public interface ProgressDialogManager {
    /**
     * どの操作をしたときに「進行中」を表示したのかを表す
     */
    enum Situation {
        /** 書籍の生成中 */
        BOOK_CREATION,

        /** 現在ページの描画中 */
        DRAWING_CURRENT,

        /** 隣接ページの描画中 */
        DRAWING_NEIGHBOR
    }
}
