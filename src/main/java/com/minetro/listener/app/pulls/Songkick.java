/*
 * Refreshes the songkick provider from the user's tracked-artist calendar. getEvents reads the API
 * key from the provs row and the songuser preference, parseEvents inserts each event not yet
 * stored into provcont, and clearAll then removes events dated before today. Each event's detail
 * page is fetched once, when the event is first stored, and turned into HTML by formattedDetail.
 * Only getEvents opens the static DB; clearAll and getGeoMetro use it as that call left it.
 */
package com.minetro.listener.app.pulls;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.SimpleHttpClient;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Songkick 
{
	private static SharedPreferences prefs;
	private static ContentValues cval = new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);
	/**
	 * Match values for the stored-event lookup, kept apart from cval, which holds the row being
	 * built.
	 */
	private static ContentValues ival = new ContentValues();
	
	public static void getEvents(Context con, boolean reload)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(con);
		
		if(reload && Commons.canConnect(con))
		{
			if( ! DB.isOpen())
			{
				DB = new dbsUtil(con);
				DB.openDB();
			}
			
			cval.clear();
			cval.put("type","songkick");
		
			// Assumes a songkick provs row exists; the cursor is read without checking
			// moveToFirst.
			Cursor cur = DB.select("provs", cval, "");
			cur.moveToFirst();
		    String apikey = cur.getString(cur.getColumnIndex("apikey"));
		    cur.close();
		    String username = prefs.getString("songuser", "");
		    
		    if(!username.equals(""))
			{
		    	System.out.println("song:parse");
		    	parseEvents(username, apikey);
		    	System.out.println("song:parse done");
		    	// Runs after the parse even when that reported an error, so past events are pruned
		    	// on each connected refresh with a username.
		    	clearAll(false);
		    	System.out.println("song:clear done");
			}
		    else
		    {
		    	ProvidersUtil.setError("songkick", "Invalid username, please try again!", true);
		    }
		}
	}
	
	private static void parseEvents(String user, String key)
	{
		cval.clear();
		cval.put("type","songkick");
		
		try {
			
			StringBuilder json1 = new StringBuilder();
			json1.append(SimpleHttpClient.getPage("http://api.songkick.com/api/3.0/users/"+user+"/calendar.json?reason=tracked_artist&apikey="+key));
			JSONObject res = new JSONObject(json1.toString());
			res = res.getJSONObject("resultsPage");
			// Any status other than ok is reported as a bad username, and nothing is inserted.
			if( res.get("status").equals("ok")) 
			{
				ProvidersUtil.setError("songkick", "", false);
				
				JSONArray results = res.getJSONObject("results").getJSONArray("calendarEntry");
				
				for(int i=0;i<results.length();i++)
				{
					String artist = "";
					// json1 is emptied for each entry and refilled with that event's detail page
					// only when the event is new.
					json1.setLength(0);
					JSONObject res1 = results.getJSONObject(i);
					JSONObject jo = res1.getJSONObject("event");
					JSONObject tracked = res1.getJSONObject("reason");
					String uri = jo.getString("uri");
					
					ival.clear();
					ival.put("type", "songkick");
					ival.put("item_id", jo.getString("id"));
					// Events already stored under this id are skipped, with no detail request.
					Cursor cur = DB.select("provcont", ival, "");
						
					if(cur.getCount()==0)
					{
						cval.clear();
						cval.put("type","songkick");
						cval.put("item_id", jo.getString("id"));
						
						json1.append(SimpleHttpClient.getPage("http://api.songkick.com/api/3.0/events/"+ jo.getString("id") +  ".json?apikey="+key));
						// Parsing and reserializing requires valid JSON; invalid text throws and
						// ends the whole parse with the network error message.
						String detail = new JSONObject(json1.toString()).toString();
						
						cval.put("read", "0");
						
						String tmp = jo.getJSONObject("venue").getString("displayName");
						res1 = jo.getJSONObject("location");
						tmp += ", " + res1.getString("city");
						cval.put("header", tmp);
						
						JSONArray second = tracked.getJSONArray("trackedArtist");
						for(int z=0;z<second.length();z++)
						{
							res1 = second.getJSONObject(z);
							// Tracked artists A and B build "A, B, "; the substring below cuts the
							// last two characters to give "A, B".
							artist += res1.getString("displayName") + ", ";
						}
						cval.put("content", artist.substring(0, artist.length()-2));
						// uri holds the event page address and the HTML detail joined by ||.
						cval.put("uri", uri + "||"+formattedDetail(detail, artist.substring(0, artist.length()-2)));
						
						res1 = jo.getJSONObject("start");
						// org.json returns the text null for a JSON null, so null or empty means
						// the event has only a date; extra 1 marks a date without a time.
						if( res1.getString("datetime").equals("null") || res1.getString("datetime").equals("")) 
						{
							cval.put("date", Commons.getSongDate(res1.getString("date"), false)); //no time
							cval.put("extra", "1");
						}
						else
						{
							cval.put("date", Commons.getSongDate(res1.getString("datetime"), true));
							cval.put("extra", "0");
						}
						 
						DB.insert("provcont", cval);
					}
					cur.close();
					
				
				}
				
				// Set only when the status was ok and every entry was handled without an
				// exception.
				cval.clear();
	   			cval.put("last_refresh", System.currentTimeMillis());
	   			DB.update("provs", cval, "where type='songkick'");	
			}
			else
			{
				JSONObject err = res.getJSONObject("error");
				ProvidersUtil.setError("songkick", "Invalid username, please try again!", true);
				
			}
			
		
			
		} catch (ClientProtocolException e) { ProvidersUtil.setError("songkick", "Network or server error, please try later!", true); } 
		catch (JSONException  | IOException e ) { ProvidersUtil.setError("songkick", "Network or server error, please try later!", true); }
	
	}
	
	/**
	 * Lists performers only when there are several, wrapping those found in art in a font tag
	 * whose color is the literal ##col##, then adds venue name, street, zip, city and description
	 * when present. Matching uses contains on the joined artist text. A JSON error returns what
	 * was built so far.
	 */
	private static String formattedDetail(String res, String art)
	{
		String endcontent = "";
		try 
		{
			JSONObject jo = new JSONObject(res);
			jo = jo.getJSONObject("resultsPage").getJSONObject("results").getJSONObject("event");
			String loc = jo.optJSONObject("location").getString("city");
			
			JSONArray perf = jo.getJSONArray("performance");
			
			JSONObject venue = jo.getJSONObject("venue");
	
			if(perf.length()>1)
			{
				for(int p=0;p<perf.length();p++)
				{
					JSONObject jo1 = perf.getJSONObject(p);
					if( art.contains(jo1.getString("displayName"))) endcontent += "<font color=\"##col##\">" + jo1.getString("displayName")+"</font><br>";
					else endcontent += jo1.getString("displayName")+"<br>";
				}
				endcontent += "<br>";
			}
			
			if( venue.has("displayName")) endcontent += "<strong><b>"+ venue.getString("displayName") + "</b></strong><br>";
			if( venue.has("street")) endcontent += venue.getString("street") + "<br>";
			if( venue.has("zip")) endcontent += venue.getString("zip") + "<br>";
			endcontent += loc+"<br>";
			if( venue.has("description")) endcontent += "<br>"+venue.getString("description")+"<br>";
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return endcontent;
	}
	
	/**
	 * With all true, every songkick row is removed, whatever its date.
	 */
	public static void clearAll(boolean all)
	{
	
		cval.clear();
		cval.put("type","songkick");
		
		if(all)
		{
			DB.delete("provcont",cval,"");
			
		}
		else
		{
			//remove events dated before today
			DB.delete("provcont",cval, " and date < " + Commons.getTodayMillis());
		}
		
	}
	
	/**
	 * Reads the weather row's coordinates and prints the location search result; nothing is
	 * stored.
	 */
	public static void getGeoMetro()
	{
		
		cval.clear();
		cval.put("type","weather");
		
		Cursor c = DB.select("provs", cval, "");
		 c.moveToFirst();
		 String ll = c.getString(c.getColumnIndex("auth")); //stored as lat|lon
		 c.close();
		 String[] latlon = null;
		 if(ll!=null && !ll.equals(""))
		 {
			 // split takes a regex, so the pipe is escaped; 51.5|-0.1 gives 51.5 and -0.1. A value
			 // without a pipe leaves one element, and the index error is caught in the try below.
			 latlon =  ll.split("\\|");
		 }
		 
		 if(latlon!=null)
		 {
			
			 try
			 {
				 JSONObject jo = new JSONObject( SimpleHttpClient.getPage("http://api.songkick.com/api/3.0/search/locations.json?location="+latlon[0]+","+latlon[1]+"&apikey=YOUR_SONGKICK_API_KEY"));
				
				 System.out.println(jo);
			 }catch(Exception e){	System.out.println(e);	}
		 }
	}
}
