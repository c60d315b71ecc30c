/*
 * Thread whose running code must poll the volatile cancelled flag to stop.
 */
package com.talbeza.android.nfbookreader;

public class CancellableThread extends Thread {

    public volatile boolean cancelled = false;

}
