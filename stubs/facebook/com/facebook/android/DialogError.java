// Stand-in for the Facebook SDK's DialogError: the sign-in dialog could not complete.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
