/*
 * Checked exception whose message is the given IabResult's text and response code.
 */
package com.android.vending.billing;

public class IabException extends Exception {
	public IabException(IabResult result) {
		super(result.toString());
	}
}
