/*
 * Parses purchase JSON, keeping the raw text and reading productId and purchaseToken; bad JSON or
 * a missing key throws JSONException, which checkedPurchase turns into null.
 */
package com.android.vending.billing;

import org.json.*;

public class Purchase {
	String itemType;
	String originalJson;
	String sku;
	String token;

	public Purchase(String itemType, String json) throws JSONException {
		this.itemType = itemType;
		originalJson = json;
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}
	public String getSku() {
		return sku;
	}
	public String getItemType() {
		return itemType;
	}
	public String getOriginalJson() {
		return originalJson;
	}
}
