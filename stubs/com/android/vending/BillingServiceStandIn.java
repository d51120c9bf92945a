// Stand-in for Google Play's billing service: its purchase screen answers unpaid unless a test gives it a key.
package com.android.vending;

import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.*;

import java.security.*;
import java.util.*;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	Context context;
	Map<String, String> products = new HashMap<String, String>();
	// By SKU: JSON, signature, token
	Map<String, String[]> owned = new Hashtable<String, String[]>();
	PrivateKey payKey;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}
	public void addProduct(String sku, String title, String price) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("title", title).toString());
	}
	public void payWith(PrivateKey key) {
		payKey = key;
	}

	/**
	 * Gives a fixed 0 for any API version or type, whereas Play answers 3 for an unsupported
	 * version.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}
	/**
	 * Details hold only productId, type, price and title; Play also sends the description and the
	 * price micros and currency.
	 */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (products.containsKey(sku))
				details.add(products.get(sku));
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = answer(!products.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0);
		Intent screen = new Intent("PURCHASE").putExtra("packageName", packageName).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		if (answer.getInt("RESPONSE_CODE") == 0)
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}
	/**
	 * Ignores the type and continuation token and omits INAPP_PURCHASE_ITEM_LIST, which Play also
	 * returns.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String sku : owned.keySet())
			if (owned.get(sku)[2].equals(purchaseToken)) {
				owned.remove(sku);
				return 0;
			}
		return 8;
	}
	Bundle answer(int response) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}

	public Intent answer(Intent screen) throws Exception {
		if (payKey == null)
			return null;
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject().put("orderId", token).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token);
		for (String key : screen.getExtras().keySet())
			purchase.put(key, screen.getStringExtra(key));
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(payKey);
		signer.update(purchase.toString().getBytes("UTF-8"));
		String[] p = { purchase.toString(), Base64.getEncoder().encodeToString(signer.sign()), token };
		owned.put(screen.getStringExtra("productId"), p);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p[0]).putExtra("INAPP_DATA_SIGNATURE", p[1]);
	}
}
