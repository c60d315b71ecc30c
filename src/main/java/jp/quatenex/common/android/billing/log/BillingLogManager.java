/*
 * Holds one process-wide fail log: init records the package name and the file, isLogging tells
 * whether init has run, and sendFailLog appends a line built by ParameterUtil. All three are
 * synchronized on the single instance, so lines written from different threads do not interleave.
 */
package jp.quatenex.common.android.billing.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import jp.quatenex.common.android.billing.api.util.ParameterUtil;
import jp.quatenex.common.android.billing.commons.BillingLog;

/**
 * The purchase fail log: once InAppBilling.setFailLog names a directory, each failure is added to
 * billing_fail.log there as one JSON line.
 */
public final class BillingLogManager {

	private static final BillingLog log = new BillingLog("billing");

	private static final BillingLogManager instance = new BillingLogManager();

	private String bundleId;

	private File logFile;

	private BillingLogManager() {
	}

	public static BillingLogManager getInstance() {
		return instance;
	}

	public synchronized void init(Context context, String logDir) {
		bundleId = context.getPackageName();
		File dir = new File(logDir);
		// An existing directory is fine; if it cannot be created, the later write fails and is
		// only logged.
		dir.mkdirs();
		logFile = new File(dir, "billing_fail.log");
	}

	public synchronized boolean isLogging() {
		return logFile != null;
	}

	/**
	 * This needs init to have run first, because logFile is null before it.
	 */
	public synchronized void sendFailLog(PurchaseFailInfo failInfo) {
		// Each failure is wrapped in a one-element list in ParameterUtil's error-log JSON and ends
		// with a newline, so the file holds one JSON object per line.
		String line = ParameterUtil.makeErrorLogJSonParam(bundleId, Collections.singletonList(failInfo)).toString() + "\n";
		// The file is opened in append mode on each call and closed by try-with-resources, so
		// earlier lines are kept.
		try (OutputStream out = new FileOutputStream(logFile, true)) {
			out.write(line.getBytes("UTF-8"));
		} catch (IOException e) {
			log.error("sendFailLog", e);
		}
	}
}
