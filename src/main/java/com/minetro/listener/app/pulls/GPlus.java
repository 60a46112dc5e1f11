/*
 * Pulls the user's public Google+ activities into the provcont table, using an OAuth token and an
 * API key kept in the google+ row of provs. getFeed reads that row. With a token, it fetches and
 * stores activities, then prunes rows older than a day. Without one, it either reports an error or
 * asks AccountManager for a token through getToken, whose success path saves the token and starts
 * a RefreshAsync for google+ with reload set. The static DB, cval, con, prefs and apikey are
 * shared across these calls.
 */
package com.minetro.listener.app.pulls;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.RefreshAsync;
import com.minetro.listener.app.utils.SimpleHttpClient;
import com.minetro.listener.app.utils.dbsUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPlus
{
	private static dbsUtil DB = new dbsUtil(null);
	private static SharedPreferences prefs;
	private static ContentValues cval = new ContentValues();
	private static Context con;
	private static final String _LOGIN_URL = "oauth2:https://www.googleapis.com/auth/plus.login";
	private static String apikey = "";
	/**
	 * pre finds an opening bracket, brace or comma directly followed by a comma, which is an empty
	 * leading or middle slot; post finds a comma directly followed by a closing bracket, brace or
	 * comma.
	 */
	private static final Pattern pre = Pattern.compile("([\\[{,]),");
    private static final Pattern post = Pattern.compile(",([\\]},])");

	public static void getFeed(Context c, boolean reload)
	{
		con = c;
		if(!DB.isOpen()) { DB = new dbsUtil(c); DB.openDB(); }
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		if(reload && Commons.canConnect(c))
		{
			cval.clear();
			cval.put("type", "google+");
			Cursor cur = DB.select("provs", cval, "");
			cur.moveToFirst();
			String token = cur.getString(cur.getColumnIndex("token"));
			String auth = cur.getString(cur.getColumnIndex("auth"));
			String user = prefs.getString("plusaccount", "");
			apikey = cur.getString(cur.getColumnIndex("apikey"));
			cur.close();
			// A null or empty token means authentication is needed; a stored auth of "denied"
			// stops further prompts until that field changes.
			if(token == null || token.equals(""))
			{
				if(auth.equals("denied"))
					ProvidersUtil.setError("google+", "Authentication denied by user.", true);
				else if(user != null && !user.equals(""))
					getToken(user);
				else
					ProvidersUtil.setError("google+", "Please select account!", true);
			}
			else
			{
				System.out.println("gplus token done");
				System.out.println("gplus get feed");
				getAllFeed(token);
				cleanUp();
				System.out.println("gplus cleanup done");
			}
		}
	}

	/**
	 * Drops the first five characters of the response, then fills empty slots with null so the
	 * text can parse as JSON: "[1,,2]" becomes "[1,null,2]" and "[1,]" becomes "[1,null]".
	 */
	private static final String cleanJSON(String s) {
        final String result = s.substring(5);
        final String rbq = pre.matcher(result).replaceAll("$1null,");
        return post.matcher(rbq).replaceAll(",null$1");
	}

	/**
	 * String.format fills both %1$s places with id and turns each %% into a single %, so the
	 * template's escaped characters survive formatting.
	 */
	private static URL buildURL(String template, String id)
			throws MalformedURLException {
		return new URL(String.format(template, id));
	}

	private static void getAllFeed(String authToken)
	{
		// The first page holds the newest activities; a saved page token leads to older ones, so it
		// is not sent.
		final String G_ACTS = "https://www.googleapis.com/plus/v1/people/me/activities/public?maxResults=100&access_token=" + authToken + "&key=" + apikey;
		final String postUrlTemplate = "https://plus.google.com/u/100000000000000000001/_/stream/getactivities/%1$s/?sp=%%5B1%%2C2%%2C%%22%1$s%%22%%2Cnull%%2Cnull%%2Cnull%%2Cnull%%2C%%22social.google.com%%22%%2C%%5B%%5D%%5D&rt=j&access_token=" + authToken + "&key=" + apikey;
		JSONObject res = null;
		try
		{
			// The activities response is parsed first, so res keeps its value even if the
			// following stream request fails.
			res = new JSONObject(SimpleHttpClient.getPage(G_ACTS));
			System.out.println(cleanJSON(SimpleHttpClient.getPage(buildURL(postUrlTemplate, "100000000000000000001").toString())));
		}
		catch (Exception e) { e.printStackTrace(); }
		if (res != null)
		{
			if (res.has("error")) {
				JSONObject jo;
				try {
					jo = res.getJSONObject("error");
					System.out.println(jo.get("message"));
					System.out.println(jo.get("code"));
					// Only this exact message and code pair triggers a new token request for the
					// saved account; any other error is just printed.
					if(jo.get("message").toString().equals("Invalid Credentials") && jo.get("code").toString().equals("401"))
						getToken(prefs.getString("plusaccount", ""));
					else
						System.out.println("other error:" + res);
				} catch (JSONException e) { e.printStackTrace(); }

			}
			else {
				try
				{
					JSONObject jo;
					JSONObject actor;
					String nextPage = "";
					if(res.has("nextPageToken"))
						nextPage = res.getString("nextPageToken");
					JSONArray items = res.getJSONArray("items");
					for (int i = 0; i < items.length(); i++)
					{
						jo = (JSONObject) items.get(i);
						actor = jo.getJSONObject("actor");
						cval.clear();
						cval.put("type", "google+");
						cval.put("item_id", jo.getString("id"));
						// Activities already stored are not inserted again.
						if(DB.itemExists("provcont", cval))
							continue;
						cval.clear();
						cval.put("type", "google+");
						cval.put("header", actor.getString("displayName"));
						cval.put("date", Commons.getPlusDate(jo.getString("updated"), false));
						cval.put("read", "0");
						cval.put("extra", "0");
						cval.put("uri", jo.toString());
						cval.put("item_id", jo.getString("id"));
						cval.put("content", jo.getString("title"));
						DB.insert("provcont", cval);
					}
					// last_refresh is written even when no item was new.
					cval.clear();
					cval.put("last_refresh", System.currentTimeMillis());
					DB.update("provs", cval, "where type='google+'");
					// The next-page token is saved only when the response had one; otherwise any
					// older saved value is kept.
					if(!nextPage.equals(""))
						prefs.edit().putString("lastpagePlus", nextPage).commit();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private static void cleanUp()
	{
		// Same one-day cutoff as the Facebook pull: now minus 86,400,000 ms.
		long minus = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
		cval.clear();
		cval.put("type", "google+");
		DB.delete("provcont", cval, " and date < " + minus);
	}
	
	private static void getToken(String mail)
	{
		// Matches the saved account name exactly against the device's Google accounts; with no
		// match it sets an error and makes no request.
		AccountManager manager = AccountManager.get(con);
		Account[] accounts = manager.getAccountsByType("com.google");
		Account selected = null;
		for(int i = 0; i<accounts.length; i++)
		{
			if(accounts[i].name.equals(mail)) { selected = accounts[i]; break; }
		}
		// Passing MainActivity.mAct lets AccountManager show its own consent screen when needed;
		// the result arrives in the callback below.
		if(selected != null)
			manager.getAuthToken(selected, _LOGIN_URL, null, MainActivity.mAct, 
				new AccountManagerCallback<Bundle>() 
				{
					@Override
					public void run(AccountManagerFuture<Bundle> future)
					{
						try
						{
							// On success the token is stored, auth is reset to empty, the error is
							// cleared, and a reload is started so the feed is fetched with the new
							// token.
							String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
							cval.clear();
							cval.put("auth", "");
							cval.put("token", token);
							DB.update("provs", cval, "where type = 'google+'");
							ProvidersUtil.setError("google+", "", false);
							RefreshAsync ra = new RefreshAsync();
							ra.c = con;
							ra.reload = true;
							ra.execute("google+");
						}
						catch (OperationCanceledException e)
						{
							// Cancelling marks auth as denied with an empty token, so getFeed
							// reports the denial instead of asking again.
							cval.clear();
							cval.put("auth", "denied");
							cval.put("token", "");
							DB.update("provs", cval, "where type = 'google+'");
							ProvidersUtil.setError("google+", "Authentication denied by user.", true);	
						}
						catch(Exception e)
						{
							// Other failures leave the stored token and auth as they were.
							ProvidersUtil.setError("google+", "Authentication error, please try later!", true);
						}
					}
				}
			, null);
		else
			ProvidersUtil.setError("google+", "Account '" + mail + "' not found!", true);
	}
}
