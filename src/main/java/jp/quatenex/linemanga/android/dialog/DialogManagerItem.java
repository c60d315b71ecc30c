package jp.quatenex.linemanga.android.dialog;

/**
 * DialogManagerItem
 */
public class DialogManagerItem {
    /**
     * ダイアログ
     */
    Object dialog;
    /**
     * OnDismissListener
     */
    Object dismissListener;
    /**
     * OnDialogPreparedListener
     */
    OnDialogPreparedListener preparedListener;
    /**
     * タグ
     */
    String tag;

    /**
     * 準備完了通知 interface
     */
    public interface OnDialogPreparedListener {
        /**
         * キューを巡ってダイアログが準備できた
         */
        void onPrepared();
    }
}
