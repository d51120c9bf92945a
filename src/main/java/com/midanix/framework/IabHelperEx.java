/*
 * Adds a raw SKU-details query to IabHelper and makes every purchase check also require
 * SecurityEx.verifyPurchase with IAB's game id and type.
 */
package com.midanix.framework;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.*;

import java.util.ArrayList;

public class IabHelperEx extends IabHelper {
	public IabHelperEx(Context context, String base64PublicKey) {
		super(context, base64PublicKey);
	}

	public ArrayList<String> getSkuDetails(ArrayList<String> skus) {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		try {
			// Returns the raw detail JSON strings without checking RESPONSE_CODE; an exception or
			// an absent DETAILS_LIST gives an empty list.
			ArrayList<String> details = service.getSkuDetails(3, context.getPackageName(), "inapp", query).getStringArrayList("DETAILS_LIST");
			if (details != null)
				return details;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}

	// Both the public key and the verify server must agree
	@Override
	protected boolean verifyPurchase(String purchaseData, String dataSignature) {
		// The && short-circuits, so SecurityEx is consulted only once the local key check has
		// passed.
		return super.verifyPurchase(purchaseData, dataSignature)
			&& SecurityEx.verifyPurchase(purchaseData, dataSignature, IAB.getInstance().getGameId(), IAB.getInstance().getGameType());
	}
}
