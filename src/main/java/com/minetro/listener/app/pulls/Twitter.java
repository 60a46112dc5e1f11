/*
 * Holds the OAuth endpoints and callback address for the twitter provider, and a getFeed that,
 * when reload is true and a connection is available, reads the twitter provs row into the static
 * apikey. The two progress lines at its end print on every call, whether or not anything was read.
 */
package com.minetro.listener.app.pulls;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.SimpleHttpClient;
import com.minetro.listener.app.utils.dbsUtil;

public class Twitter {
	
	private static final String CONSUMER_KEY = "consumer key";
    private static final String CONSUMER_SECRET = "consumer secret key";
    private static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    private static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    private static final String CALLBACK_SCHEME = "x-oauthflow-twitter";
    private static final String CALLBACK_HOST = "callback";
    private static final String CALLBACK_URL = CALLBACK_SCHEME + "://" + CALLBACK_HOST;
	
	private static Context con;
	private static SharedPreferences prefs;
	private static ContentValues cval = new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);
	private static String apikey = "";
	
	
	public static void getFeed(Context c, boolean reload)
	{
		con = c;
		if( ! DB.isOpen())
		{
			DB = new dbsUtil(c);
			DB.openDB();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		if(reload && Commons.canConnect(c))
		{
			
			cval.clear();
			cval.put("type","twitter");
		
			Cursor cur = DB.select("provs", cval, "");
			// Unlike the other providers, a missing twitter row is tolerated here: apikey keeps
			// its previous value.
			if(cur.moveToFirst())
			{
				cur.getString(cur.getColumnIndex("token"));
				cur.getString(cur.getColumnIndex("auth"));
				apikey = cur.getString(cur.getColumnIndex("apikey"));
			}
			cur.close();
		}
		
		System.out.println("get tweets");
		System.out.println("tweets done");
	}
	

	
	
/**
 * Requests the request_token URL with a fixed query by GET, printing the URL and the reply; any
 * exception is printed too.
 */
private static void getAccess()
{
	try 
	{
		String url = "https://api.twitter.com/oauth/request_token?screen_name=sampleuser&oauth_token=YOUR_OAUTH_TOKEN";
		System.out.println(url);
		String content = SimpleHttpClient.getPage(url);
		System.out.println(content);
		
	} catch (Exception e)
	{
		System.out.println(e);
	}
	
}	
	

	
}
