/*
 * Bridges Google Play in-app billing to a Unity scene by sending string messages to the game
 * object "_IABManager". initialize creates the helper and starts asynchronous setup, and the setup
 * listener reports the outcome. purchaseProduct records the SKU and payload and launches the
 * purchase flow, and its result must come back through handleActivityResult. The purchase listener
 * consumes successful purchases, or for an already-owned item queries the inventory and consumes
 * the owned purchase matching the pending SKU; the consume listener reports that outcome. The
 * single shared instance from getInstance holds the helper, the context and the pending SKU.
 */
package com.midanix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.IabException;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IAB {
	// The helper object
	IabHelperEx iabHelperEx;
	Context context;
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	static IAB instance = null;
	/**
	 * Every UnitySendMessage call targets this object, and the constants below are the names of
	 * the methods invoked on it.
	 */
	final static String GameObjectName = "_IABManager";
	
	final static String IABInitialized = "IABInitialized";
	final static String IABFailedToInitialize = "IABFailedToInitialize";
	
	final static String IABPurchased = "IABPurchased";
	final static String IABCancelledToPurchase = "IABCancelledToPurchase";
	final static String IABFailedToPurchase = "IABFailedToPurchase";
	
	final static String IABFailedToConsume = "IABFailedToConsume";
	final static String IABConsumed = "IABConsumed";
	
	// in-app billing request code
	final static int IAB_RC_REQUEST = 10001;
	
	/**
	 * getGameType and getGameId return these strings unchanged.
	 */
	static final String GameType = "0";
	static final String GameId = "1188";
	
	/**
	 * These hold the values from the latest purchaseProduct call. consumeAlreadyItemsPurchased
	 * uses tryingSKU to find which owned purchase to consume.
	 */
	String tryingSKU = "";
	String tryingPayload = "";
	
	// Private constructor prevents instantiation
	private IAB() {
	}
	public static IAB getInstance()
	{
		if(instance == null)
		{
			instance = new IAB();
		}
		return instance;
	}
	// Returns the GameId.
	public String getGameId()
	{
		return GameId;
	}
	// Returns the GameType.
	public String getGameType()
	{
		return GameType;
	}
	
	// Logs the items already owned and consumes the one that was being purchased.
	void consumeAlreadyItemsPurchased() {
		Inventory inv;
		try {
			// This is a synchronous inventory query with no SKU details (false, null). On failure
			// it sends IABFailedToPurchase and stops.
			inv = iabHelperEx.queryInventory(false, null);
		} catch (IabException e) {
			UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToPurchase, "Error purchasing.\n" + e.getMessage());
			e.printStackTrace();
			return;
		}
		
		Log.i(GameObjectName, "[BEGIN - Already Items Purchased]");
		List<Purchase> purchaseList = inv.getAllPurchases();
		Iterator<Purchase> iter =  purchaseList.iterator(); 
		while(iter.hasNext()) { 
			Purchase p =  iter.next();
			Log.i(GameObjectName, p.getSku() + " = " + p.getItemType());
		} 
		Log.i(GameObjectName, "[END - Already Items Purchased]");
		

		// This is null when the pending SKU is not among the owned purchases, for example when
		// purchaseProduct was given a null productID and tryingSKU became "".
		Purchase tryingPurchase = inv.getPurchase(tryingSKU);
		if(tryingPurchase == null) {
			UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToPurchase, "Error purchasing. Invalid SKU.");
			return;
		}
		
		// The consume is posted to the main looper's queue with zero delay, so consumeAsync starts
		// on the main thread instead of the current one.
		Handler delayHandler = new Handler(context.getMainLooper());
		Runnable r= new Runnable() {
		    public void run() {
		    	iabHelperEx.consumeAsync(tryingPurchase, onIabConsumeFinishedListener);
		    }
		};
		delayHandler.postDelayed(r, 0);
	}
	
	// Authenticity verification of developer payload
	boolean verifyDeveloperPayload(Purchase p) {
		/*
		 * TODO: verify that the developer payload of the purchase is correct. It will be
		 * the same one that you sent when initiating the purchase.
		 */
		
		return true;
	}
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i(GameObjectName, "Purchase finished: " + result + ", purchase: " + (purchase == null ? "" : purchase));

			if (iabHelperEx == null) {
				Log.e(GameObjectName, "Error purchasing. iabHelper or purchase is null.");
				UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToPurchase, "Error purchasing. See adb console.");
				return;
			}

			switch (result.getResponse()) {
			case -1005: // user cancelled
				UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABCancelledToPurchase, "User cancelled.");
				break;
				
			case 7: // item already owned
				// This path consumes the owned purchase instead of making a new one. Unity then
				// gets IABConsumed or IABFailedToConsume, but never IABPurchased.
				consumeAlreadyItemsPurchased();
				break;
				
			default:
			    if (result.isFailure()) {
					Log.e(GameObjectName, "Error purchasing: " + result);
					UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToPurchase, "Error purchasing: " + result);
					return;
				}
			    
				else if (purchase == null) {
					UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToPurchase, "Error purchasing. Invalid purchase. [purchase is null]");
					return;
				}
				else if (!verifyDeveloperPayload(purchase)) {
					Log.e(GameObjectName, "Error purchasing. Authenticity verification failed.");
					UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToPurchase, "Error purchasing. Authenticity verification failed.");
					return;
				}
				else {
					Log.i(GameObjectName, "Purchase successful.");
					
					// Consumption is started before Unity is told. Unity receives IABPurchased
					// with the purchase JSON here, and separately IABConsumed or
					// IABFailedToConsume from the consume listener.
					iabHelperEx.consumeAsync(purchase, onIabConsumeFinishedListener);
					UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABPurchased, purchase.getOriginalJson());
				}
			}
		}
	};
	
	/**
	 * Shared by both consume paths: the normal purchase and the already-owned item. It sends
	 * nothing if the helper is null.
	 */
	IabHelper.OnConsumeFinishedListener onIabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(GameObjectName, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (iabHelperEx == null)
				return;

			if (result.isSuccess()) {
				Log.d(GameObjectName, "Consumption successful. Provisioning.");
				UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABConsumed, "Consumption successful. Provisioning.");
			} else {
				Log.d(GameObjectName, "Error while consuming: " + result);
				UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToConsume, "Error purchasing. Failed consumption.");
			}
			
			Log.d(GameObjectName, "End consumption flow.");
		}
	};
	
	// Callback for when we finished setting up
	IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Log.i(GameObjectName, "Setup finished.");

			if (!result.isSuccess()) {
				Log.e(GameObjectName, "Problem setting up in-app billing: " + result);
				UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABFailedToInitialize, "Problem setting up in-app billing: " + result);
				return;
			}
			else {
				// On success the message text includes the result's string form.
				UnityPlayer.UnitySendMessage(GameObjectName, IAB.IABInitialized, "Initilaize setting up in-app billing: " + result);
			}
		}
	};


	// Initializes Google Play In App Billing
	public void initialize(Context context, String base64EncodedPublicKey, boolean enableDebugLog) {
		// This context is later cast to Activity in purchaseProduct and used for its main looper,
		// so purchases need an Activity here or the cast throws.
		this.context = context;
		
		// Create the helper, passing it our context and the public key to verify signatures with
		iabHelperEx  = new IabHelperEx(context, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		iabHelperEx.enableDebugLogging(enableDebugLog);
        
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		iabHelperEx.startSetup(onIabSetupFinishedListener);
	}
	
	// Get product info from Google Play server
	public ArrayList<String> getSkuDetails(ArrayList<String> skus) {
		// initialize must run first; before that iabHelperEx is null.
		return iabHelperEx.getSkuDetails(skus);
	}
	
	public void purchaseProduct(String productID, String developerPayload) {
		// Null arguments become "", so the purchase flow and the later inventory lookup never
		// receive null.
		tryingSKU = productID == null ? "" : productID;
		tryingPayload = developerPayload == null ? "" : developerPayload;
		// The helper matches IAB_RC_REQUEST (10001) when the result is routed back through
		// handleActivityResult.
		iabHelperEx.launchPurchaseFlow((Activity)context, tryingSKU, IAB_RC_REQUEST, onIabPurchaseFinishedListener, tryingPayload);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The hosting activity's onActivityResult should forward here. This returns false before
		// initialize has run, otherwise the helper's own answer on whether it handled the request
		// code.
		if (iabHelperEx == null) {
			return false;
		}
		return iabHelperEx.handleActivityResult(requestCode, resultCode, data);
	}
}
