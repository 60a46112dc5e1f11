// Stand-in for the Facebook SDK's FacebookError: the sign-in service refused the request.
package com.facebook.android;

/**
 * Only a message is kept; the SDK's class also takes an error type and an error code.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
