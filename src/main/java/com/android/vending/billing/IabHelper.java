/*
 * Talks to Google Play's in-app billing service through a bound interface: startSetup binds and
 * reports through its listener, and the other calls then use the stored service. Every purchase
 * the service returns passes through checkedPurchase, where the overridable verifyPurchase must
 * accept its signature. A purchase flow needs two calls: launchPurchaseFlow stores the request
 * code and listener, and the host activity must then pass its result to handleActivityResult.
 */
package com.android.vending.billing;

import android.app.*;
import android.content.*;
import android.os.*;

import java.util.*;

public class IabHelper {
	protected Context context;
	protected IInAppBillingService service;
	String publicKey;
	boolean debugLog;
	/**
	 * Request code of the last launched purchase flow; it is -1 until one is launched, and
	 * handleActivityResult ignores results carrying any other code.
	 */
	int requestCode = -1;
	OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		publicKey = base64PublicKey;
	}
	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false no connection callback comes, so the listener gets
		// response 3 here instead.
		if (!context.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Stays -1001 if the support check throws, so the listener still hears a failure.
				int response = -1001;
				try {
					response = service.isBillingSupported(3, context.getPackageName(), "inapp");
				} catch (Exception e) {
					if (debugLog)
						e.printStackTrace();
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		}, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(3, "Billing service binding"));
	}

	protected boolean verifyPurchase(String purchaseData, String dataSignature) {
		return Security.verifyPurchase(publicKey, purchaseData, dataSignature);
	}
	/**
	 * Null both when the signature is rejected and when the JSON lacks productId or purchaseToken,
	 * since Purchase then throws.
	 */
	Purchase checkedPurchase(String purchaseData, String dataSignature) {
		try {
			if (verifyPurchase(purchaseData, dataSignature))
				return new Purchase("inapp", purchaseData);
		} catch (Exception e) {
			if (debugLog)
				e.printStackTrace();
		}
		return null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Bundle owned = null;
		try {
			owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
		} catch (Exception e) {
			if (debugLog)
				e.printStackTrace();
		}
		// No bundle (the call threw or service was null) becomes -1001; any nonzero code throws
		// before the lists are read.
		int response = owned == null ? -1001 : owned.getInt("RESPONSE_CODE");
		if (response != 0)
			throw new IabException(new IabResult(response, "Inventory query"));
		Inventory inv = new Inventory();
		// The lists are parallel by index; unverified entries are dropped, and a repeated SKU
		// replaces the earlier entry.
		List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			Purchase p = checkedPurchase(data.get(i), signatures.get(i));
			if (p != null)
				inv.purchases.put(p.getSku(), p);
		}
		return inv;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != 0) {
				listener.onIabPurchaseFinished(new IabResult(response, "Buying " + sku), null);
				return;
			}
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// A null service, a missing BUY_INTENT and a failed launch all reach the listener as
			// -1004.
			listener.onIabPurchaseFinished(new IabResult(-1004, "Purchase screen " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode)
			return false;
		// Cancel gives -1005 without reading data; other non-OK codes or null data give -1006; OK
		// data without RESPONSE_CODE gives -1002.
		int response = resultCode == Activity.RESULT_CANCELED ? -1005 : resultCode != Activity.RESULT_OK || data == null ? -1006 : data.getIntExtra("RESPONSE_CODE", -1002);
		Purchase purchase = response == 0 ? checkedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		// A 0 response whose purchase failed verification or parsing becomes -1003.
		purchaseListener.onIabPurchaseFinished(new IabResult(response == 0 && purchase == null ? -1003 : response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The call runs on a new thread, and its result, -1001 if the call threw, is posted so the
		// listener runs on the main thread.
		new Thread(new Runnable() {
			public void run() {
				int response = -1001;
				try {
					response = service.consumePurchase(3, context.getPackageName(), purchase.token);
				} catch (Exception e) {
					if (debugLog)
						e.printStackTrace();
				}
				final IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
