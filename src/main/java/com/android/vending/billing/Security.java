/*
 * Checks a Base64 SHA1withRSA signature over the data's UTF-8 bytes against a Base64 X.509 RSA
 * key; any exception, such as bad Base64 or a null argument, gives false.
 */
package com.android.vending.billing;

import android.util.Base64;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
