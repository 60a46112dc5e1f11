/*
 * Pulls the signed-in user's Facebook home feed into the local provcont table and sends likes,
 * comments and status updates back to the Graph API. getFeed opens the shared database when it is
 * not open, fetches one JSON page, and hands its data array to processResult; clearRead then
 * prunes old fb rows. The write actions run in FBAsync tasks and report the outcome by toast. All
 * methods share the static cval buffer, the DB handle and the con context, so each use clears cval
 * before filling it, and toasts use whichever context was passed in last.
 */
package com.minetro.listener.app.pulls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.SimpleHttpClient;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookReader
{
	private static ContentValues cval = new ContentValues();
	/**
	 * Holds only the type and item_id lookup in processResult, apart from the row being built in
	 * cval.
	 */
	private static ContentValues ival = new ContentValues();
	/**
	 * Starts with no context and unopened; getFeed replaces it with one bound to the caller's
	 * context whenever isOpen reports false.
	 */
	private static dbsUtil DB = new dbsUtil(null);
	private static Context con;
	private static String action = "";
	private static Facebook fb;

	public static void getFeed(Context c, boolean reload)
	{
		if(!DB.isOpen()) { DB = new dbsUtil(c); DB.openDB(); }
		con = c;
		// Without reload, or with no connection, the call only makes sure the database is open and
		// changes nothing else.
		if(reload && Commons.canConnect(con))
		{
			cval.clear();
			cval.put("type", "fb");
			fb = MainActivity.facebook;
			JSONObject jo;
			try
			{
				// The response must be a JSON object; otherwise the JSONException handler only
				// prints the trace and no error state is set.
				jo = new JSONObject(SimpleHttpClient.getPage("https://graph.facebook.com/me/home?access_token=" + fb.getAccessToken() + "&format=json"));
				if(jo.has("data"))
				{
					ProvidersUtil.setError("fb", "", false);
					System.out.println("fb:parse");
					processResult(jo.getJSONArray("data"));
					System.out.println("fb:parse done");
					clearRead();
					System.out.println("fb:cleanup done");
				}
				else
				{
					// If the body has neither data nor error, getJSONObject throws and the same
					// JSONException path applies.
					ProvidersUtil.setError("fb", jo.getJSONObject("error").getString("message"), true);		
				}
			}
			catch (ClientProtocolException e){ e.printStackTrace(); ProvidersUtil.setError("fb", "Network or server error, please try later!", true); }
			catch (JSONException e){ e.printStackTrace(); }
			catch (IOException e){ e.printStackTrace(); ProvidersUtil.setError("fb", "Network or server error, please try later!", true); }
		}
	}

	public static void likeItem(Context c, String item_id)
	{
		con = c;
		FBAsync fba = new FBAsync();
		// Each task takes this shared field as it starts, so its toast names its own action.
		action = "Like";
		fba.execute("like", item_id);
	}
	public static void commentItem(Context c, String item_id, String msg)
	{
		con = c;
		FBAsync fba = new FBAsync();
		action = "Comment";
		fba.execute("comment", item_id, msg);
	}
	public static void statusUpdate(Context c, String msg)
	{
		con = c;
		FBAsync fba = new FBAsync();
		action = "Status update";
		fba.execute("status", "0", msg);
	}

	public static class FBAsync extends AsyncTask<String, String, String>
	{	
		private String act;
		@Override
		protected void onPreExecute() { act = action; }
		@Override
		protected String doInBackground(String... all)
		{
			String res = "";
			// For a status update the caller passes "0" here, and the status URL does not use it.
			String item = all[1];
			fb = MainActivity.facebook;
			HttpURLConnection urlConnection = null;
			try
			{
				URL url;
				if(all[0].equals("like"))
					url = new URL("https://graph.facebook.com/" + item + "/likes?access_token=" + fb.getAccessToken());
				else if(all[0].equals("comment"))
					url = new URL("https://graph.facebook.com/" + item + "/comments?message=" + URLEncoder.encode(all[2],"UTF-8")  + "&access_token=" + fb.getAccessToken());
				else //status
					url = new URL("https://graph.facebook.com/me/feed?message=" + URLEncoder.encode(all[2],"UTF-8")  + "&access_token=" + fb.getAccessToken());
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setUseCaches(false);
				urlConnection.setDoOutput(true);
				// All parameters travel in the query string, so the POST body is opened and closed
				// empty; only a 200 response counts as success.
				OutputStream outputStream = urlConnection.getOutputStream();
				outputStream.close();
				if(urlConnection.getResponseCode() != 200)
					res = "error";
				else
					res = "ok";
				urlConnection.disconnect();
			} 
			catch (Exception e) { System.out.println(e); if(urlConnection != null) urlConnection.disconnect(); }
			// Any exception leaves res empty, which onPostExecute reports as an error.
			return res;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			if(result.equals("ok"))
				Toast.makeText(con, act + " successful!", Toast.LENGTH_SHORT).show();
			else
			Toast.makeText(con, act + " error!", Toast.LENGTH_SHORT).show();
		}
		@Override
		protected void onProgressUpdate(String... progress)	{ }
	}
	
	/**
	 * For each feed entry, looks up a row with the same type and item_id. A missing row is built
	 * and inserted, an existing unread row gets its stored JSON replaced, and a read row is left
	 * alone. Afterwards the fb row in provs gets the current time as last_refresh, even when the
	 * array is empty.
	 */
	private static void processResult(JSONArray ja) throws JSONException
	{
		for(int i = 0; i<ja.length(); i++)
		{
			JSONObject main = ja.getJSONObject(i);
			ival.clear();
			ival.put("type", "fb");
			ival.put("item_id", main.getString("id"));
			Cursor cur = DB.select("provcont", ival, "");
			cur.moveToFirst();
			String head, content;
			if(cur.getCount() == 0) //uj cucc
			{
				cval.clear();
				cval.put("type", "fb");
				cval.put("read", "0");
				cval.put("extra", "0");
				cval.put("uri", main.toString());
				cval.put("date", Commons.getFaceDate(main.getString("created_time"), false));
				cval.put("item_id", main.getString("id"));
				head = main.getJSONObject("from").getString("name");
				// Header example: a post from A to one recipient B gives "A » B"; a post to three
				// recipients gives "A and 3 others".
				if(main.has("to"))
				{
					JSONArray arr = main.getJSONObject("to").getJSONArray("data");
					if(arr.length() == 1)
					{
						JSONObject sub = arr.getJSONObject(0);
						head += " » " + sub.getString("name");

					}
					else
					{
						head += " and " + arr.length() + " others";
					}
				}
				cval.put("header", head);
				// Content falls back through message, story, name and description, then to the
				// post type with its first letter upper-cased, so a type of link becomes "Link".
				if(main.has("message"))
					content = main.getString("message");
				else if(main.has("story"))
					content = main.getString("story");
				else if(main.has("name"))
					content = main.getString("name");
				else if(main.has("description"))
					content = main.getString("description");
				else
					content = (main.getString("type").substring(0,1).toUpperCase(Locale.US) + main.getString("type").substring(1).toLowerCase(Locale.US)).trim();
								
				// A bare "Link" entry is stored only if it carries a picture or link; otherwise
				// nothing is inserted, so the next refresh finds it missing and checks it again.
				if(!content.equals("Link") || (content.equals("Link") && (main.has("picture") || main.has("link"))))
				{
					cval.put("content", clearString(content));
					DB.insert("provcont", cval);
				}
			}
			else
			{
				if(cur.getString(cur.getColumnIndex("read")).equals("0"))
				{
					cval.clear();
					cval.put("uri", main.toString());
					// The id is escaped with sqlEscapeString because it is spliced into the text
					// of the where clause.
					DB.update("provcont", cval, " where item_id = " + DatabaseUtils.sqlEscapeString(main.getString("id")) + " and type = 'fb'");
				}
			}
			cur.close();
		}
		cval.clear();
		cval.put("last_refresh", System.currentTimeMillis());
		DB.update("provs", cval, "where type='fb'");
	}
	
	/**
	 * Normalises whitespace for display and caps the length at 100 characters: longer text keeps
	 * its first 97 characters plus "...".
	 */
	private static String clearString(String content)
	{
		String s = content.trim();

		while(s.indexOf("\t") != -1)
			s = s.replace("\t", " ");
		while(s.indexOf("\r") != -1)
			s = s.replace("\r", "\n");
		// Looped because one replace pass can leave new pairs: "\n\n\n" becomes "\n\n" and needs a
		// second pass, and a "\r\n" line end first turns into "\n\n".
		while(s.indexOf("\n\n") != -1)
			s = s.replace("\n\n", "\n");
		while(s.indexOf("  ") != -1)
			s = s.replace("  ", " ");
		
		return (s.length() > 100 ? s.substring(0, 97) + "..." : s);
	}
	
	private static void clearRead()
	{
		// The cutoff is now minus 24*60*60*1000 = 86,400,000 ms, one day.
		long minus = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
		cval.clear();
		cval.put("type", "fb");
		DB.delete("provcont", cval, " and date < " + minus);
	}
}
