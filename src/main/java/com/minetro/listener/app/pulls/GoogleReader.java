/*
 * Refreshes the rss provider from the Reader API. getFeed logs in when no auth key is stored,
 * fetches the subscription list and inserts each subscription's items into provcont. It then
 * reports and deletes locally read items and drops rows older than a day. The auth key, token and
 * last refresh time live in the provs row of type rss, and every step reads or writes the database
 * through the static DB. StarItem works apart from that refresh, starring one item over the
 * network on an AsyncTask.
 */
package com.minetro.listener.app.pulls;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;

import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.SimpleHttpClient;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls Google Reader subscriptions into provcont rows of type rss. All state is static and cval
 * is shared by the refresh's methods, so each use clears it before filling it; StarAsync, on its
 * own worker thread, keeps values of its own.
 */
public class GoogleReader 
{
	
	 /**
	  * Login endpoint whose reply text contains Auth=, from which getGoogleAuthKey keeps the key.
	  */
	 private static final String _GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
	    private static final String _API_URL = "https://www.google.com/reader/api/0/";
	    /**
	     * Prefix for one subscription's item stream; getAllItems appends the URL-encoded
	     * subscription id.
	     */
	    private static final String _FEED_URL = _API_URL + "stream/contents/";
	    private static final String _READER_BASE_URL = "http://www.google.com/reader/";
	    private static final String _SUBSCRIPTION_LIST_URL = _API_URL + "subscription/list?output=json&client=";
	    private static final String _TOKEN_URL = _API_URL + "token";
	    private static final String _EDIT_URI = _API_URL + "edit-tag";
	    
	    /**
	     * Prefix of the Authorization header; the stored auth key is appended after it.
	     */
	    private static final String _AUTHPARAMS = "GoogleLogin auth=";
	    
	        /**
	         * Sent as the client parameter on API requests and as the source field of the login
	         * form.
	         */
	        private static final String _client = "simplereader";

	
	
	
	
	private static Context con;
	private static SharedPreferences prefs;
	/**
	 * Because getFeed's helpers reuse it, any keys set before a helper call may be gone after it
	 * returns.
	 */
	private static ContentValues cval = new ContentValues();
	/**
	 * Starts without a context; getFeed replaces it with one built from its Context and opens it
	 * when it is not yet open.
	 */
	private static dbsUtil DB = new dbsUtil(null);
	/**
	 * Holds "0" before any refresh, otherwise the last refresh trimmed to seconds by getFeed and
	 * sent as the ot filter.
	 */
	private static String lastfresh="0";
	  /**
	   * Counts subscription-list failures in a row, across getFeed calls, including the recursive
	   * one.
	   */
	  private static int retry = 0;
	 
	  
	  
	/**
	 * Beyond opening the database and loading preferences, does nothing unless reload is true and
	 * Commons.canConnect allows a network call.
	 */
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
			cval.put("type","rss");
		
			Cursor cur = DB.select("provs", cval, "");
			// Assumes a provs row of type rss exists; on an empty cursor the getString calls below
			// throw.
			cur.moveToFirst();
		    // last_refresh is read as a string; a value like 1234567890123 becomes 1234567890
		    // after the three-digit trim below, while 0 is kept as the first-refresh marker.
		    lastfresh = cur.getString(cur.getColumnIndex("last_refresh"));
		    String auth = cur.getString(cur.getColumnIndex("auth"));
		    String token = cur.getString(cur.getColumnIndex("token"));
		    cur.close();
		    // stored in milliseconds; the API expects seconds
		    if( ! lastfresh.equals("0")) lastfresh = lastfresh.substring(0, lastfresh.length()-3);
		        
			// With no stored key, logs in with the rssuser and rsspass preferences; a failed login
			// returns exactly error, which skips the list fetch below and blanks the stored key
			// instead.
			if(auth==null || auth.equals(""))
			{
				auth =  getGoogleAuthKey((prefs.getString("rssuser", "")), prefs.getString("rsspass", ""));
				if( ! auth.startsWith("error"))
				{
					// The token is stored next to the key, but markItem and StarAsync each fetch a
					// fresh token before writing.
					token =  getGoogleToken(auth);
					cval.clear();
				    cval.put("auth", auth);
				    cval.put("token", token);
			        DB.update("provs", cval, "where type = 'rss'");
				    
				    // Reports the rss provider as not in error, with an empty message, once a
				    // login succeeds.
				    ProvidersUtil.setError("rss", "", false);
				}
				else ProvidersUtil.setError("rss", "Log-in or network error, please try later!", true);
 			}
			if( ! auth.equals("error"))
			{
				// A null result stands for any failure of the list request or its JSON, and is
				// handled as a rejected auth key.
				JSONObject result = getFeedList (auth);
			
				if(result!=null)
				{
					// A list that arrives resets the count, so a later single failure again gets
					// its own retry.
					retry = 0;
					System.out.println("getall start");
					// New items go in unread, markReadRead then sends and deletes only rows
					// already marked read, and cleanUp removes whatever is left from more than a
					// day ago.
					getAllItems(result, auth);
					System.out.println("getall done");
			
					markReadRead(auth, token);
					System.out.println("markread done");
					cleanUp();
				}
				else
				{
					// Blanks the stored key and token so the recursive call below logs in again
					// rather than reusing them.
					cval.put("auth", "");
					cval.put("token", "");
					DB.update("provs", cval, "where type = 'rss'");	
					// retry is static and reset by a list that comes. The first failed list
					// triggers one recursive attempt, and a second failure in a row reports the
					// login error instead.
					retry++;
					if(retry > 1 )ProvidersUtil.setError("rss", "Log-in error, please clear login details!", true);
					else getFeed(con, true);
				}
			}
			else
			{
				// Blanking the key after a failed login makes the next refresh attempt a login
				// again.
				cval.clear();
			    cval.put("auth", "");
			    DB.update("provs", cval, "where type = 'rss'");
			}
		}
	}
	
	private static void cleanUp()
	{
		 // 24 hours is 86400000 ms, compared with date, which holds each item's crawlTimeMsec.
		 long minus = System.currentTimeMillis() - (1000*60*60*24); //entries older than one day
		 cval.clear();
		 cval.put("type", "rss");
		 // Together with the type match, removes rss rows dated before that cutoff, whether read
		 // or not.
		 DB.delete("provcont",cval, " and date < " + minus);
		    
	}
	
	/**
	 * Returns at once; the request runs on the task's worker thread and its outcome is only
	 * printed.
	 */
	public static void StarItem(String item_id)
	{
		StarAsync us = new StarAsync();
    	// Only the first argument, the item id, is read by doInBackground.
    	us.execute(item_id,"");
	}
	
	public static class StarAsync extends AsyncTask<String, String, String> 
    {
       
    	@Override
    	protected String doInBackground(String... params) 
    	{
    		// res ends as ok on HTTP 200, error on any other status, and stays empty when the
    		// token check fails or anything throws.
    		String item_id = params[0];
    		String res = "";
    		ContentValues cval = new ContentValues();
    		
    		try
    		{
    			cval.clear();
    			cval.put("type","rss");
    			// Reads the auth key from the rss provs row; if that row or the item row below is
    			// missing, the cursor read throws and the outer catch leaves res empty.
    			Cursor cur = DB.select("provs", cval, "");		
    			cur.moveToFirst();
    			String auth =  cur.getString(cur.getColumnIndex("auth"));
    			cur.close();
    			// A token is fetched for each star request, and the edit is sent only when the
    			// reply starts with //; any other reply ends the task with no request.
    			String token = getGoogleToken( auth );
    			if(token.indexOf("//")==0)
    			{
    				
    				cval.clear();
        			cval.put("type","rss");
        			cval.put("item_id",item_id);
        			cur = DB.select("provcont", cval, "");		
        			cur.moveToFirst();
        			String feed = "";
        			try 
        			{
        				// Column 8 of the item row is parsed as JSON and its origin.streamId names
        				// the feed; when absent or unparsable, feed stays empty and goes out as an
        				// empty s value.
        				JSONObject jo = new JSONObject(cur.getString(8));
        				if( jo.has("origin")) feed = jo.getJSONObject("origin").getString("streamId");
					} catch (JSONException e) { e.printStackTrace();	}
        			cur.close();
        			
   		         	String postData="";
    			 	try
    		    	{  	        	
    		    		URL url = new URL(_EDIT_URI.replace("http://", "https://") + "?client="+_client);
    		            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    		            urlConnection.addRequestProperty("Authorization", _AUTHPARAMS + auth);
    		            urlConnection.setRequestMethod("POST");
    		            urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
    		            urlConnection.setUseCaches(false);
    		            urlConnection.setDoOutput(true);
    		            // Form body of feed, item id, token and the starred tag, each value
    		            // URL-encoded as UTF-8.
    		            postData = new StringBuilder()
    			   	 				.append("s=")
    				                .append(URLEncoder.encode(feed, "UTF-8"))
    				                .append("&i=")
    				                .append(URLEncoder.encode(item_id, "UTF-8"))
    				                .append("&T=")
    				                .append(URLEncoder.encode(token, "UTF-8"))
    				                .append("&a=")
    				                .append(URLEncoder.encode("user/-/state/com.google/starred", "UTF-8")).toString();
    		       
    		          
    		            OutputStream outputStream = urlConnection.getOutputStream();
    		            outputStream.write(postData.getBytes("UTF-8"));
    		            outputStream.close();
    		        	
    		        
    		           // Only the status code is read; the response body is ignored.
    		           int rc =  urlConnection.getResponseCode();
    		           if( rc != HttpURLConnection.HTTP_OK) res="error";
    		           else  res="ok";

    		            urlConnection.disconnect();
    		    		
    				} catch (Exception e) {
    		        	 System.out.println(e);
    		        } 
    			}
    		}catch(Exception e){System.out.println(e);}
    		
    		return res;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) 
    	{
    		// Runs on the main thread; an empty result, from a skipped or failed request, also
    		// prints the error line.
    		if(result.equals("ok"))
    		{
    			System.out.println("item starred");
    		}
    		else System.out.println("item star: some error");
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... progress)
    	{
    	}

    }

	
	
	/**
	 * Sends the read tag for each item; ids and feeds are parallel arrays of equal length built by
	 * markReadRead.
	 */
	private static void markItem(String auth, String[] ids, String[] feeds)
	{
		
			
			
			// One token is fetched and used for every item in this batch.
			String token = getGoogleToken( auth );
			
			// The whole batch is skipped when the token reply does not start with //.
			if(token.indexOf("//")==0)
			{
				
				
		         String postData="";
			 	try
		    	{  	        	
		    		URL url = new URL(_EDIT_URI.replace("http://", "https://") + "?client="+_client);		   
		  
		    		// One exception ends the loop, so items after a failed request are not sent;
		    		// markReadRead deletes them locally anyway.
		    		for(int i=0;i<ids.length;i++)
		    		{
		    			// Items with no feed id, because their stored JSON had no origin or failed
		    			// to parse, are skipped.
		    			if( ! feeds[i].equals("") )
		    			{
		    				// Each item gets its own connection and POST.
		    				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				            urlConnection.addRequestProperty("Authorization", _AUTHPARAMS + auth);
				            urlConnection.setRequestMethod("POST");
				            urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				            urlConnection.setUseCaches(false);
				            urlConnection.setDoOutput(true);
				            postData = new StringBuilder()
					   	 				.append("s=")
					                	.append(URLEncoder.encode(feeds[i], "UTF-8"))
					                	.append("&i=")
					                	.append(URLEncoder.encode(ids[i], "UTF-8"))
					                	.append("&T=")
					                	.append(URLEncoder.encode(token, "UTF-8"))
					                	.append("&a=")
					                	.append(URLEncoder.encode("user/-/state/com.google/read", "UTF-8")).toString();
				            OutputStream outputStream = urlConnection.getOutputStream();
				            outputStream.write(postData.getBytes("UTF-8"));
				            outputStream.close();
				            
					        // Reading the status completes the request; its value is not checked.
					        urlConnection.getResponseCode();
				        urlConnection.disconnect();
		    			}
		    		}
		    		         
		      
		    		
				} catch (Exception e) {
		        	 System.out.println(e);
		        } 
			}
	}
	
	 /**
     * Reports locally read items as read (if enabled in preferences)
     * and removes them from the local store.
     */
    private static void markReadRead(String auth, String token)
    {
    	prefs = PreferenceManager.getDefaultSharedPreferences(con);
        // With mark_read off, its default, read items are deleted locally without being reported.
        boolean markem = prefs.getBoolean("mark_read", false);
    	 cval.clear();
         cval.put("type","rss");
         cval.put("read","1");
         Cursor cur = DB.select("provcont", cval, "");
         cur.moveToFirst();
         // Both arrays are sized to the row count, so no read rows gives empty arrays and markItem
         // sends no edit.
         String[] items = new String[cur.getCount()];
         String[] feeds = new String[cur.getCount()];
         
         if(cur.getCount()!=0)
         {
        	for(int i=0; i<cur.getCount();i++)
        	{
        		// Column 2 is taken as the item id sent in the i field.
        		items[i] = cur.getString(2);
        		feeds[i] = "";
        		try 
        		{
        			// Same origin.streamId lookup as StarAsync; a parse failure leaves the feed
        			// empty, so markItem skips that item.
        			JSONObject jo = new JSONObject(cur.getString(8));
        			if( jo.has("origin")) feeds[i] = jo.getJSONObject("origin").getString("streamId");
				} catch (JSONException e) { e.printStackTrace();	}
        		
        		cur.moveToNext();
        	}
    	}
         cur.close();
         
        // Reporting comes before the delete below, which runs whatever markItem managed to send.
        if(markem) markItem(auth, items, feeds);
        
        cval.clear();
        cval.put("type","rss");
        cval.put("read","1");
        DB.delete("provcont",cval,"");
    	
    }
	
    /**
     * Takes the subscription list JSON and inserts every item returned for each subscription as an
     * unread provcont row.
     */
    private static void getAllItems(JSONObject feeds, String auth)
    {
    	try
    	{
    		JSONArray li = feeds.getJSONArray("subscriptions");
        	for(int i=0;i<li.length();i++)
        	{
        		String extra = "";
        		JSONObject jo = (JSONObject) li.get(i);
        		String originTitle = jo.getString("title");
        		// After a first refresh, ot asks only for items newer than lastfresh; for example
        		// lastfresh 1234567890 adds &ot=1234567890.
        		if( ! lastfresh.equals("0")) extra = "&ot="+lastfresh;
        		
        		String googleFeedsUrl = _FEED_URL + URLEncoder.encode(jo.getString("id"), "UTF-8") + "?r=n&full=true&client="+_client + extra;
        		 final String ret  = SimpleHttpClient.getGReader(googleFeedsUrl, auth);
        		 // The whole loop shares one try, so a failure on any subscription stops the rest
        		 // and skips the last_refresh update, leaving the next run to ask from the older
        		 // time.
        		 JSONObject feed = new JSONObject(ret); 
        		 JSONArray li2 = feed.getJSONArray("items");
        	       
        	        for(int z=0;z<li2.length();z++)
        	        {
        	        	 JSONObject jo1 = (JSONObject) li2.get(z);
        	        	 
        	        		 // No lookup by item_id is made first; every item returned is
        	        		 // inserted.
        	        		 cval.clear();
        	                 cval.put("type", "rss");
        			         // Html.fromHtml turns the subscription title here, and the item title
        			         // below, into plain text.
        			         cval.put("header", Html.fromHtml(originTitle).toString());
        			         cval.put("date", jo1.getString("crawlTimeMsec"));
        			         cval.put("read", "0");
        			         cval.put("extra", "0");
        			         // The full item JSON is kept in uri.
        			         cval.put("uri", jo1.toString());
        			         cval.put("item_id", jo1.getString("id"));
        			         cval.put("content", Html.fromHtml(jo1.getString("title")).toString());
        			         
        			         DB.insert("provcont", cval);
        	        }
        		 
        	}
        	 
        	   cval.clear();
               // Stored in milliseconds; getFeed trims it to seconds on the next refresh.
               cval.put("last_refresh", System.currentTimeMillis());
   			   DB.update("provs", cval, "where type='rss'");	
   			
    	}catch(Exception e){e.printStackTrace();}
    	
    }
    
    /**
     * Returns the auth key from a login POST, or exactly error on a non-200 status or any
     * exception.
     */
    protected static String getGoogleAuthKey(String username, String password) 
    {
        
    	URL url;
    	String responseString =null;
            try {
                url = new URL(_GOOGLE_LOGIN_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
           	 	urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
           	 	urlConnection.setUseCaches(false);
           	 	urlConnection.setDoOutput(true);
           	 String postData = new StringBuilder()
           			 				.append("accountType=GOOGLE&Email=")
           			 				.append(URLEncoder.encode(username, "UTF-8"))
           			 				.append("&Passwd=")
           			 				.append(URLEncoder.encode(password, "UTF-8"))
           			 				.append("&service=reader&source=")
           			 				.append(_client).toString();
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(postData.getBytes("UTF-8"));
            outputStream.close();
        
          
            if( urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
            	urlConnection.disconnect();
            	return "error";
            }
        
            InputStream inputStream = urlConnection.getInputStream();
             responseString = convertStreamToString(inputStream);
             // Keeps everything from Auth= to the end and drops the prefix; a body ending in
             // Auth=abc and a newline yields abc after the final trim. With no Auth= in the body,
             // indexOf gives -1, substring throws and the catch returns error.
             responseString =  responseString.substring(responseString.indexOf("Auth="), responseString.length()).replace("Auth=", "");
                
                inputStream.close();
                urlConnection.disconnect();
            } catch (Exception e) {
            	System.out.println(e);
            	return "error";
            }
            
            return responseString.trim();
    }
    
    /**
     * Asks for a write token with the given key; ck is the current time in milliseconds, so each
     * request has a different URL and a cached reply is not reused.
     */
    private static String getGoogleToken(String authorization)
    {
    	return SimpleHttpClient.getGReader((_TOKEN_URL + "?client="+_client+"&ck=" + System.currentTimeMillis() ).replace("http://", "https://"), authorization);
    }
    
    
    
   /**
    * Any failure, in the request or in parsing, yields null, which getFeed treats as a rejected
    * auth key.
    */
   private static JSONObject  getFeedList(String auth)
    {
   	
   	 
   	 try
		{	 
   		 return new JSONObject(SimpleHttpClient.getGReader( _SUBSCRIPTION_LIST_URL + _client, auth));
		}catch (Exception e) {	e.printStackTrace();	return null;	}
    	
    }
    
    
    /**
     * Appends a newline after each line, so a CRLF b comes back as a, newline, b, newline; the
     * stream is closed in every case, and a read error returns the text read so far.
     */
    private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
	 
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	 
		return sb.toString();
	}
    
   
    
	
}
