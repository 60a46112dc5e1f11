// Stand-in for the Facebook SDK client: holds the session token; sign-in succeeds only with a token handed over by handToken,
// and opens or ends that session at graph.facebook.com (the Graph stand-in here).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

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
		String token;
		try {
			// The Graph opens the handed user's session and answers "access_token=...&expires=...".
			token = read(open("oauth/access_token?client_id=" + appId + "&code=" + handed)).split("&")[0].substring(13);
		} catch (IOException e) {
			listener.onError(new DialogError("sign-in failed: " + e.getMessage()));
			return;
		}
		setAccessToken(token);
		Bundle values = new Bundle();
		values.putString("access_token", token);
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

	/** Ends the session at the Graph: revoking the app's permissions makes its token invalid there. */
	public String logout(Context context) throws MalformedURLException, IOException {
		// Unlike the SDK, which clears cookies and calls auth.expireSession, this stub sends a
		// DELETE of me/permissions and clears the token before the request is made, so the token
		// is null even if the call fails.
		HttpURLConnection c = open("me/permissions?access_token=" + accessToken);
		accessToken = null;
		c.setRequestMethod("DELETE");
		return read(c);
	}

	private static HttpURLConnection open(String call) throws IOException {
		return (HttpURLConnection) new URL("https://graph.facebook.com/" + call).openConnection();
	}

	private static String read(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
