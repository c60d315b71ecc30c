/*
 * Keeps a single static queue of pending dialogs, each stored with a tag, a dismiss listener and a
 * prepared listener. enqueue appends an item after first dropping any queued item with the same
 * tag. prepareNext wires the head's dismiss listener and signals that it is ready, and removeFirst
 * drops the head. prepareNext never removes a non-null head, so callers must call removeFirst to
 * move on to the next dialog. clearAll nulls the list, after which getPendingCount reports 0 and
 * the next enqueue creates a new list.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;

/**
 * ダイアログを静的保持するクラス
 */
public class DialogManager {
    private static List<DialogManagerItem> pendingItems = new ArrayList<DialogManagerItem>();

    /**
     * 全て破棄
     */
    public static void clearAll() {
        if (pendingItems != null) {
            pendingItems.clear();
            pendingItems = null;
        }
    }

    /**
     * ペンディングしている数を返す
     *
     * @return 数
     */
    public static int getPendingCount() {
        if (pendingItems == null) {
            return 0;
        }
        return pendingItems.size();
    }

    /**
     * 準備処理を呼ぶ
     * 先頭のダイアログに dismiss リスナーを設定し、準備完了を通知する
     */
    public static void prepareNext() {
        // Null entries at the head are dropped until a real item is found. The first non-null item
        // is handled and the method returns with that item still queued. A head of any other type,
        // or one without a prepared listener, gets no notification.
        while (!CollectionUtils.isEmpty(pendingItems)) {
            DialogManagerItem item = pendingItems.get(0);
            if (item == null) {
                pendingItems.remove(0);
                continue;
            }
            Object dlg = item.dialog;
            Object dlistener = item.dismissListener;
            DialogManagerItem.OnDialogPreparedListener dalistener = item.preparedListener;
            if (dlg instanceof AlertDialog) {
                if (dlistener instanceof DialogInterface.OnDismissListener) {
                    ((AlertDialog) dlg).setOnDismissListener((DialogInterface.OnDismissListener) dlistener);
                }
                if (dalistener != null) {
                    dalistener.onPrepared();
                    return;
                }
            } else if (dlg instanceof AlertDialogFragment) {
                if (dlistener instanceof DialogDismissListener) {
                    ((AlertDialogFragment) dlg).dismissListener = (DialogDismissListener) dlistener;
                }
                if (dalistener != null) {
                    dalistener.onPrepared();
                    return;
                }
            }
            return;
        }
    }

    /**
     * queueの先頭を削除
     */
    public static void removeFirst() {
        if (!CollectionUtils.isEmpty(pendingItems)) {
            pendingItems.remove(0);
        }
    }

    /**
     * dialog または dialog + onDismissListener のセットを enqueue
     *
     * @param dialog          dialog
     * @param tag             タグ
     * @param preparedListener listener
     * @param listener        onDismissListener
     */
    public static void enqueue(Object dialog, String tag, DialogManagerItem.OnDialogPreparedListener preparedListener, Object listener) {
        // A fragment dialog must come with a DialogDismissListener, or IllegalStateException is
        // thrown before the queue is touched.
        if (dialog instanceof AlertDialogFragment) {
            if (!(listener instanceof DialogDismissListener)) {
                throw new IllegalStateException("invalid dialog and onDismissListener");
            }
        }
        if (pendingItems == null) {
            pendingItems = new ArrayList<DialogManagerItem>();
        }
        // When the queue has items, tag must be non-null because equals is called on it. Example:
        // with tags [a, b, c] queued, enqueueing b removes the old b and appends the new one,
        // giving [a, c, b].
        if (!CollectionUtils.isEmpty(pendingItems)) {
            int index = -1;
            int i = 0;
            Iterator<DialogManagerItem> iterator = pendingItems.iterator();
            while (iterator.hasNext()) {
                if (tag.equals(iterator.next().tag)) {
                    index = i;
                    break;
                }
                i++;
            }
            if (index != -1) {
                pendingItems.remove(index);
            }
        }
        DialogManagerItem item = new DialogManagerItem();
        item.dialog = dialog;
        item.preparedListener = preparedListener;
        item.tag = tag;
        item.dismissListener = listener;
        pendingItems.add(item);
    }
}
