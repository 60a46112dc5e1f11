/*
 * Logs the app in to or out of Facebook using the SDK instance shared as MainActivity.facebook.
 * With the "logout" extra, FBAsync logs out in the background and a toast reports the result.
 * Otherwise stored "fb" auth rows are removed and authorization starts with read and publish
 * permissions. On success with a non-empty token, the token goes into the provs row of type 'fb',
 * cached "fb" rows in provcont are deleted, and RefreshAsync reloads the feed. Each outcome
 * finishes the activity, and onActivityResult must forward to the SDK for the login to complete.
 */
package com.minetro.listener.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.minetro.listener.app.utils.RefreshAsync;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookLogin extends Activity {
	
	private static Context con;
	private static ContentValues cval = new ContentValues();
	private static Facebook facebook;
	/**
	 * A static handle shared by every instance, built with a null context when the class loads.
	 */
	private static dbsUtil DB = new dbsUtil(null);
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fblogin);
		con = this;
		Intent intent = getIntent();
		facebook = MainActivity.facebook;
		
		if(intent.getBooleanExtra("logout", false)) {
			Toast.makeText(con, "Loggin out...", Toast.LENGTH_SHORT).show();
			FBAsync fbs = new FBAsync();
			fbs.execute("","");
		} else {
			// Remove previous fbauth token 
			DB.removeAuths("fb");	
			facebook.authorize(this, new String[] { "read_stream","publish_stream","publish_actions" },-1,
			new Facebook.DialogListener() {
			public void onCancel() {
				finish();
			}
			public void onComplete(Bundle values) {
				// With a missing or empty token nothing is stored, though the activity still
				// finishes.
				if(facebook.getAccessToken() != null && !facebook.getAccessToken().equals("")) {
					cval.clear();
					cval.put("auth", facebook.getAccessToken());
					DB.update("provs", cval, " where type ='fb'");
					MainActivity.facebook = facebook;
					cval.clear();
					cval.put("type", "fb");
					DB.delete("provcont", cval, "");
					// The context and reload flag are set before execute so the refresh reloads
					// "fb" content from scratch.
					RefreshAsync ra = new RefreshAsync();
					ra.c = con;
					ra.reload = true;
					ra.execute("fb");
					Toast.makeText(con, "Login succes!", Toast.LENGTH_SHORT).show();
				}
				finish();
			}
			public void onFacebookError(FacebookError e) { 
				Toast.makeText(con, "FB error!", Toast.LENGTH_SHORT).show();
				finish();
			}
			public void onError(DialogError e) {
				Toast.makeText(con, "Error occurred!", Toast.LENGTH_SHORT).show();
				finish(); 
			} 
			}); 
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// Passes the login activity's result to the SDK, which then calls the dialog listener
		// above.
		facebook.authorizeCallback(requestCode, resultCode, data); 
	}
	
	private class FBAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(String... progress) {}

		@Override
		protected void onPostExecute(String result) {
			// "1" is returned only when logout finished without an exception.
			Toast.makeText(con, result.equals("1") ? "Logged out!" : "Error occurred!", Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		protected String doInBackground(String... providers) {
			// Logout contacts the network, so it runs here off the UI thread; the returned status
			// ("1" once logged out) picks the message in onPostExecute.
			String s = "0";
			try {
				facebook.logout(con);
				s = "1";
			} catch (MalformedURLException e) {} catch (IOException e) {}
			return s;
		}

	}
}
