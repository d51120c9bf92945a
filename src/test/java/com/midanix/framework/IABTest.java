/*
 * Inherits IABExample's setup and test and adds a paid purchase plus each failure path.
 */
package com.midanix.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.security.KeyPairGenerator;

public class IABTest extends IABExample {
	@Test
	public void paidPurchaseIsConsumed() throws Exception {
		play.payWith(keys.getPrivate());
		verifyServer.confirm = true;
		buy("gem_10");
		assertTrue(sent("IABPurchased").contains("\"gem_10\""));
		assertNotNull(sent("IABConsumed"));
	}

	@Test
	public void failuresReachTheGame() throws Exception {
		// A null SKU is not a product, so the service answers 4 and no screen opens.
		iab.purchaseProduct(null, null);
		assertNotNull(sent("IABFailedToPurchase"));
		verifyServer.confirm = true;
		// A key from another pair fails the local signature check before the server is asked.
		play.payWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		buy("gem_10");
		assertNotNull(sent("IABFailedToPurchase"));
		verifyServer.confirm = false;
		play.payWith(keys.getPrivate());
		buy("gem_50");
		assertNotNull(sent("IABFailedToPurchase"));
		verifyServer.confirm = true;
		// gem_50 stayed owned after the server rejected it, so this request is answered 7 and the
		// game is expected to hear IABConsumed.
		iab.purchaseProduct("gem_50", "");
		assertNotNull(sent("IABConsumed"));
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		iab.initialize(activity, "", false);
		assertNotNull(sent("IABFailedToInitialize"));
	}
}
