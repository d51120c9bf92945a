/*
 * Robolectric test that drives IAB against a BillingServiceStandIn binder and a local
 * VerifyServer, reading the game's messages back from log entries tagged _IABManager. setUp binds
 * the billing binder and gives IAB a fresh RSA public key; buy opens one purchase screen and
 * returns its answer through GameActivity.
 */
package com.midanix.framework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;

import com.android.vending.BillingServiceStandIn;
import com.midanix.verify.VerifyServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.security.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class IABExample {
	public static class GameActivity extends Activity {
		/**
		 * Routes screen results to IAB so the flow started in buy can finish.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			IAB.getInstance().handleActivityResult(requestCode, resultCode, data);
		}
	}

	IAB iab = IAB.getInstance();
	GameActivity activity = Robolectric.setupActivity(GameActivity.class);
	BillingServiceStandIn play = new BillingServiceStandIn(activity);
	VerifyServer verifyServer;
	KeyPair keys;

	@Before
	public void setUp() throws Exception {
		verifyServer = new VerifyServer();
		play.addProduct("gem_10", "10 gems", "$0.99");
		play.addProduct("gem_50", "50 gems", "$3.99");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, "Billing"), play);
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		iab.initialize(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), true);
		// Runs the posted service connection so setup finishes before each test.
		shadowOf(getMainLooper()).idle();
	}

	String sent(String method) throws Exception {
		// Polls up to 100 times, 50 ms apart, idling the main looper each time so posted callbacks
		// run; gives null after about five seconds without a match.
		for (int i = 0; i < 100; i++, Thread.sleep(50)) {
			shadowOf(getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("_IABManager"))
				if (item.msg.startsWith(method))
					return item.msg;
		}
		return null;
	}
	void buy(String sku) throws Exception {
		ShadowLog.clear();
		iab.purchaseProduct(sku, "payload");
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent data = play.answer(screen);
		// With no pay key the screen answers null, which is sent back as RESULT_CANCELED.
		shadowOf(activity).receiveResult(screen, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	@Test
	public void run() throws Exception {
		assertNotNull(sent("IABInitialized"));
		List<String> details = iab.getSkuDetails(new ArrayList<String>(Arrays.asList("gem_10", "gem_50", "gem_1")));
		System.out.println("Details: " + details);
		// gem_1 was never added, so only two details come back.
		assertEquals(2, details.size());
		buy("gem_10");
		assertEquals("IABCancelledToPurchase User cancelled.", sent("IABCancelledToPurchase"));
	}
}
