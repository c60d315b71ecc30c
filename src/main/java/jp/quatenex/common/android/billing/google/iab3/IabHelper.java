/*
 * Wraps the IInAppBillingService binder. startSetup binds and fills service, which every other
 * call then uses; service is null until the connection arrives, and again after dispose or a
 * disconnect. Purchases leave through launchPurchaseFlow and come back through
 * handleActivityResult, matched by the stored request code and listener. Inventory and consume
 * queries run either blocking or on a new thread that posts the result to the main looper through
 * mainHandler. Shared fields are guarded by this object's monitor, and the listener callbacks are
 * made outside it.
 */
package jp.quatenex.common.android.billing.google.iab3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play's in-app billing (API version 3) for one context: binds to Google Play's billing
 * service, then buys, lists and consumes in-app products. Listeners are called on the main
 * thread; the methods without a listener block and must not run on it, except isBillingSupported
 * and launchPurchaseFlow.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The argument order here is purchase first and result second, the reverse of the other
	 * listeners.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(SimplePurchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, GetPurchaseResult inventory);
	}

	/**
	 * Every service call sends version 3 and the "inapp" item type, so subscriptions are never
	 * queried or bought here.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";

	private final Context context;
	/**
	 * The async methods use this to move their results from the worker thread to the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * These are the listeners waiting for the current setup; finishSetup empties the list once
	 * they have been told.
	 */
	private final List<OnIabSetupFinishedListener> setupListeners = new ArrayList<OnIabSetupFinishedListener>();
	private IInAppBillingService service;
	/**
	 * Non-null from the start of a bind until dispose, a disconnect or a refused bind; startSetup
	 * uses it to avoid binding twice.
	 */
	private ServiceConnection connection;
	private boolean setupDone;

	/**
	 * Together with purchaseListener, this marks the purchase under way; only one purchase is
	 * tracked at a time, so a second launch replaces the first.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context) {
		// Uses the application context so that the binding is not tied to any one activity.
		this.context = context.getApplicationContext();
	}

	public synchronized boolean isSetupDone() {
		return setupDone;
	}

	/**
	 * Binds to Google Play's billing service; the listener (may be null) learns whether version 3
	 * billing is there. A setup already under way tells its listeners too.
	 */
	public synchronized void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) {
			setupListeners.add(listener);
		}
		// A later call while connection is set only queues its listener and does not bind again.
		if (connection != null) {
			return;
		}
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IabResult result;
				synchronized (IabHelper.this) {
					service = IInAppBillingService.Stub.asInterface(binder);
					try {
						// Asks whether version 3 in-app billing works for this package; 0 means it
						// does.
						int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
						result = new IabResult(response, response == 0 ? "Setup successful." : "Billing v3 is not supported.");
					} catch (RemoteException e) {
						// -1001 is this helper's own code for a remote exception, also used by
						// launchPurchaseFlow, consumeAsync and querySkuDetails.
						result = new IabResult(-1001, "RemoteException while setting up in-app billing.");
					}
					setupDone = result.isSuccess();
				}
				// The call is made after leaving the synchronized block, so listeners run without
				// holding the helper's monitor.
				finishSetup(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				synchronized (IabHelper.this) {
					service = null;
					setupDone = false;
					// Clearing connection lets a later startSetup bind again.
					connection = null;
				}
			}
		};
		// Android requires an explicit intent for bindService, and naming Google Play's package
		// both meets that and limits the bind to Google Play's billing service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// When the bind is refused, connection is cleared so startSetup can try again, and the
			// queued listeners get response 3 (billing unavailable) at once.
			connection = null;
			finishSetup(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	private void finishSetup(IabResult result) {
		List<OnIabSetupFinishedListener> listeners;
		synchronized (this) {
			// The list is copied and emptied under the lock and the copy is called outside it, so
			// each queued listener hears this result once, even if a new setup queues more
			// listeners meanwhile.
			listeners = new ArrayList<OnIabSetupFinishedListener>(setupListeners);
			setupListeners.clear();
		}
		for (OnIabSetupFinishedListener listener : listeners) {
			listener.onIabSetupFinished(result);
		}
	}

	/** Unbinds from Google Play. */
	public synchronized void dispose() {
		if (connection != null) {
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				// never bound
			}
		}
		connection = null;
		service = null;
		setupDone = false;
		// With the listener gone, handleActivityResult ignores a purchase screen that returns
		// after dispose.
		purchaseListener = null;
	}

	public int isBillingSupported(int apiVersion) throws RemoteException {
		// Unlike setup, this uses the caller's API version; it needs setup to have connected,
		// since service is read directly.
		return service.isBillingSupported(apiVersion, context.getPackageName(), ITEM_TYPE);
	}

	/**
	 * Opens Google Play's purchase screen for the product; its answer comes through
	 * handleActivityResult. A refusal before the screen goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		try {
			// The developer payload travels with the purchase and comes back in its data, where
			// Purchase.getDeveloperPayload reads it.
			Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, developerPayload);
			int response = buyIntent.getInt("RESPONSE_CODE");
			// A nonzero code, such as 7 when the item is already owned, ends here with a null
			// purchase and no screen.
			if (response != 0) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item, response " + response), null);
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// The request code and listener are stored before the screen starts, so they are in
			// place when its result reaches handleActivityResult.
			synchronized (this) {
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
			}
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
		}
	}

	/**
	 * The purchase screen's answer. Returns false when it is not the purchase under way.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener;
		synchronized (this) {
			// A different request code, or no purchase under way (never launched, already
			// answered, or disposed), is not ours.
			if (requestCode != purchaseRequestCode || purchaseListener == null) {
				return false;
			}
			listener = purchaseListener;
			// Clearing the listener here means each purchase is answered once.
			purchaseListener = null;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(-1002, "Null data in IAB result"), null);
			return true;
		}
		// A missing response code reads as 0 (OK).
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel that arrives with code 0 is reported as 1, the store's user-canceled code;
			// a nonzero code from the store is kept as it is.
			listener.onIabPurchaseFinished(new IabResult(response == 0 ? 1 : response, "User canceled."), null);
		} else if (response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(purchaseData, signature));
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/** Consumes a purchase; returns Google Play's response code. */
	public int consume(SimplePurchase purchase) throws IabException {
		try {
			// Consuming by token makes the product buyable again; 0 means it was consumed, and 8
			// means it is not owned.
			return service.consumePurchase(API_VERSION, context.getPackageName(), purchase.mToken);
		} catch (RemoteException e) {
			throw new IabException("Remote exception while consuming " + purchase.mSku, e);
		}
	}

	public void consumeAsync(final SimplePurchase purchase, final OnConsumeFinishedListener listener) {
		// Each call starts a new thread; the result is posted to the main thread and dropped when
		// listener is null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The one-argument IabResult sets the message to "response N".
					result = new IabResult(consume(purchase));
				} catch (IabException e) {
					result = new IabResult(-1001, e.getMessage());
				}
				final IabResult consumed = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onConsumeFinished(purchase, consumed);
						}
					}
				});
			}
		}).start();
	}

	/** The purchases owned and not yet consumed. */
	public GetPurchaseResult queryInventory() throws IabException {
		GetPurchaseResult result = new GetPurchaseResult();
		String continuationToken = null;
		try {
			// This loop pages through the owned purchases; each reply may carry a continuation
			// token for the next page, and a null token ends it.
			do {
				Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
				int response = owned.getInt("RESPONSE_CODE");
				result.setResponseCode(response);
				// The first nonzero code returns at once, keeping the purchases already gathered
				// from earlier pages in the list.
				if (response != 0) {
					return result;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Purchase data and signatures are paired by index.
				for (int i = 0; i < data.size(); i++) {
					result.getPurchaseList().add(new Purchase(data.get(i), signatures.get(i)));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
		} catch (RemoteException | JSONException e) {
			throw new IabException("Error querying the owned purchases", e);
		}
		return result;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				GetPurchaseResult inventory;
				IabResult result;
				try {
					inventory = queryInventory();
					// Any nonzero store code is reported as -1003, while the inventory keeps the
					// real code as its own response code.
					result = new IabResult(inventory.isSuccessed() ? 0 : -1003);
				} catch (IabException e) {
					// -1 makes isSuccessed false on the empty inventory handed to the listener.
					inventory = new GetPurchaseResult(-1);
					result = new IabResult(-1003, e.getMessage());
				}
				final GetPurchaseResult owned = inventory;
				final IabResult queried = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(queried, owned);
					}
				});
			}
		}).start();
	}

	/**
	 * This call blocks on the service like queryInventory; with a null message the result reads
	 * "response N".
	 */
	public SkuDetailResult querySkuDetails(ArrayList<String> skuList) {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
			SkuDetailResult result = new SkuDetailResult(answer.getInt("RESPONSE_CODE"), null);
			// Details are read only on response 0, and each entry is one product's JSON.
			if (result.isSuccess()) {
				result.getDetails().addAll(answer.getStringArrayList("DETAILS_LIST"));
			}
			return result;
		} catch (RemoteException e) {
			return new SkuDetailResult(-1001, "Remote exception while querying product details");
		}
	}
}
