/*
 * A throttle that reports whether checkInterval was called again within a set number of
 * milliseconds, 1000 by default.
 */
package jp.quatenex.linemanga.android.utils;

public class CheckIntervalBoolean {
    private long intervalMillis;
    public long lastCheckTime;

    public CheckIntervalBoolean() {
        this(1000);
    }

    public CheckIntervalBoolean(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * すでにこのメソッドが過去にこのオブジェクトに対して呼び出されていれば、
     * インターバル時間内に再度呼び出されたかどうかを返す。
     * 過去にこのメソッドが呼び出されたことがなければfalseを返す
     * @return
     */
    public final boolean checkInterval() {
        // Only a false result moves lastCheckTime, so calls inside the window keep measuring from
        // the last accepted call. Because lastCheckTime starts at 0, the first call returns false.
        // Example: with interval 1000 and a call accepted at t, calls at t+500 and t+1000 return
        // true, and a call at t+1001 returns false.
        long now = System.currentTimeMillis();
        long diff = now - lastCheckTime;
        if (diff <= intervalMillis) {
            return true;
        } else {
            lastCheckTime = now;
            return false;
        }
    }
}
