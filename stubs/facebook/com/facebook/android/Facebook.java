// Stand-in for the Facebook SDK client: holds the session token; sign-in succeeds only with a token handed over by handToken.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	private static String handed;
	private final String appId;
	private String accessToken;

	/** Hands the sign-in service the token of a signed-in user (null: nobody signs in). */
	public static void handToken(String token) {
		handed = token;
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// No sign-in dialog exists here: only a handed token completes the sign-in.
		if (handed == null || handed.equals("")) {
			listener.onError(new DialogError("no sign-in service for app " + appId));
			return;
		}
		setAccessToken(handed);
		Bundle values = new Bundle();
		values.putString("access_token", handed);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// Dialog sign-in never goes through another activity, so there is nothing to finish.
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public boolean extendAccessTokenIfNeeded(Context context, DialogListener listener) {
		// Handed tokens do not expire.
		return false;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		return "true";
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
