/*
 * Holds a billing response code and a description; only 0 counts as success, and toString, which
 * IabException uses as its message, joins both.
 */
package com.android.vending.billing;

public class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	public int getResponse() {
		return response;
	}
	public boolean isSuccess() {
		return response == 0;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	public String toString() {
		return message + ": response " + response;
	}
}
