/*
 * Runs a callback on a dedicated HandlerThread, buffering messages while no thread is running and
 * replaying them once start() is called. The handler field and pendingMessages are read and
 * changed only inside synchronized methods, so each message goes either to the live handler or
 * into the buffer, never lost between the two. Messages sent before start() wait in arrival order,
 * and start() then creates a fresh thread and forwards them. Finalization posts a quit task, so
 * the thread's looper stops after draining what is already queued.
 */
package com.talbeza.android.nfbookreader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * サスペンダブルなHandlerです。
 */
public final class SuspendableHandler {
    private final Handler.Callback callback;
    private final String threadName;

    /**
     * Posted to the handler's own thread, so myLooper() there is that HandlerThread's looper, and
     * quitting it ends the thread.
     */
    private final Runnable quitTask = new Runnable() {
        @Override
        public void run() {
            Looper.myLooper().quit();
        }
    };

    /**
     * 現在のハンドラ。
     * 一時停止中 or 終了中は null 。
     */
    private Handler handler = null;

    /**
     * ハンドラが一時停止中に受け取ったメッセージ。
     * ハンドラが再開される時に順番に処理される。
     * 同期のために handler フィールドと一体的に管理される。
     */
    private final List<Object> pendingMessages = new ArrayList<Object>();

    public SuspendableHandler(Handler.Callback callback, String threadName) {
        this.callback = callback;
        this.threadName = threadName;
    }

    /**
     * このハンドラが実行中かどうかを返す。
     */
    public final synchronized boolean isRunning() {
        return (handler != null);
    }

    /**
     * ハンドラ実行を開始/再開する。
     */
    public final synchronized void start() {
        if (handler != null) {
            // 既に開始している
            return;
        }
        // Each start builds a new thread, because a looper that has been quit cannot be restarted.
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
        // Replayed in the order received while the lock is held, so buffered work stays ahead of
        // anything sent after this method returns.
        for (Object m: pendingMessages) {
            if (m instanceof Message) {
                handler.sendMessage((Message)m);
            } else {
                handler.post((Runnable)m);
            }
        }
        pendingMessages.clear();
    }

    private synchronized void quit2() {
        if (handler == null) {
            // 既にquitされている
            return;
        }
        // The quit task is queued behind messages already posted, so those still run before the
        // looper stops; clearing handler afterwards makes later sends go to the buffer instead.
        handler.post(quitTask);
        handler = null;
    }

    public final synchronized void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            pendingMessages.add(msg);
        }
    }

    private void obtainAndSend(int what, int arg1, int arg2, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        sendMessage(msg);
    }

    public final void postMessage(int what, int arg1, int arg2) {
        obtainAndSend(what, arg1, arg2, null);
    }

    public final void postMessage(int what, Object obj) {
        obtainAndSend(what, 0, 0, obj);
    }

    public final void postMessage(int what) {
        obtainAndSend(what, 0, 0, null);
    }

    /**
     * 指定したwhatタイプの保留中のメッセージを削除する。
     */
    public final synchronized void removeMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what);
        } else {
            Iterator<Object> it = pendingMessages.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof Message) {
                    Message msg = (Message)o;
                    if (msg.what == what) {
                        it.remove();
                        // Dropped buffered messages are returned to the Message pool, so callers
                        // must not touch them afterwards.
                        msg.recycle();
                    }
                }
            }
        }
    }

    /**
     * what番号が2のメッセージがあるかどうかを返す。
     */
    public final synchronized boolean hasMessages() {
        if (handler != null) {
            // 注意: what番号をここで直接指定している
            return handler.hasMessages(2);
        } else {
            for (Object o: pendingMessages) {
                if (o instanceof Message) {
                    Message msg = (Message)o;
                    if (msg.what == 2) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        quit2();
        super.finalize();
    }
}
