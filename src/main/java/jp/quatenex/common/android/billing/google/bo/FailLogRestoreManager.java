/*
 * Runs FailLogRestoreAsyncTask periodically through a single lazily created instance. start
 * cancels any previous timer and task, then schedules a TimerTask whose run posts to the Handler,
 * so that each new task is created and executed on the handler's thread rather than on the Timer's
 * thread. stop cancels both, and the task calls stop itself when the table is empty.
 */
package jp.quatenex.common.android.billing.google.bo;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;

public class FailLogRestoreManager {
	
	private FailLogRestoreAsyncTask restoreTask;
	private static FailLogRestoreManager instance;
	private TimerTask timerTask = null;
	private Timer timer = null;
	/**
	 * A Handler built without a Looper argument binds to the thread that constructs the instance,
	 * so getInstance must first be called on a thread that has a Looper.
	 */
	private Handler handler = new Handler();
	private boolean isRunning = false;
	
	/**
	 * 5 × 60 × 1000 = 300,000 ms between runs.
	 */
	public static long failRestorePeriod = 5 * 60 * 1000;//5min
	
	public static FailLogRestoreManager getInstance() {
		if (instance == null) {
			instance = new FailLogRestoreManager();
		}		
		return instance;
	}
	

	public static void start() {
		getInstance().startRestore();
	}
	
	public static void stop() {
		getInstance().stopRestore();
	}	
	
	private void startRestore() {
		// Stopping first makes a repeated start replace the old timer and task instead of adding a
		// second schedule.
		stopRestore();
		isRunning = true;
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
						restoreTask = new FailLogRestoreAsyncTask(plugin);
						restoreTask.execute((Void[]) null);
					}
				});
			}
		};
		timer = new Timer();
		// The first run comes one full period after start, not immediately, and later runs follow
		// every period.
		timer.schedule(timerTask, failRestorePeriod, failRestorePeriod);
	}
	
	private void stopRestore() {
		if (restoreTask != null) {
			// cancel(true) sets the flag that doInBackground checks between rows and may interrupt
			// the worker thread.
			restoreTask.cancel(true);
			restoreTask = null;
		}
		isRunning = false;
		if (timer != null) {
			timer.cancel();
			timer = null;			
		}
	}
	
	public boolean isRunning(){
		return isRunning;
	}
}
