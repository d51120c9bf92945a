/*
 * Verified purchases keyed by SKU; getAllPurchases returns a new list on each call, in HashMap
 * order.
 */
package com.android.vending.billing;

import java.util.*;

public class Inventory {
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
