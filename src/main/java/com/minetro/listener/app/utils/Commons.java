/*
 * Static helpers used across the app, each call standing alone with no state kept between calls.
 * The date helpers turn Calendar values, epoch milliseconds and date text into display strings or
 * millisecond strings, using Locale.US patterns. The parse helpers return an empty string when the
 * text doesn't match their pattern. canConnect combines connectionType, wifiOnly, isRoaming and
 * isRoamingOn into one answer on whether network use is allowed. The rest look up contacts, app
 * labels and the running UpdateService, wrap dotted words in anchors, set screen orientation, and
 * render temperatures and wind bearings.
 */
package com.minetro.listener.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.minetro.listener.app.UpdateService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Commons {
	
	/**
	 * Compares each element's toString() with fi and stops at the first match. The loop condition
	 * also ends the search at the first null element, so items after a null are never checked. An
	 * empty list gives false.
	 */
	public static boolean in_array (ArrayList<?> al, String fi) {
        boolean in_array = false;
        if (al.size() != 0) {
	        for (int i = 0; i < al.size() && al.get(i) != null; i++) {
	            if (al.get(i).toString().equals(fi)) {
	                in_array = true;
	                break;
	            }
	        }        
        }
        
        return in_array;
    }	

	/**
	 * Returns the first name whose first from.length() characters match from, ignoring case, or
	 * from itself when none does. Each name checked must be at least as long as from, or substring
	 * throws. Example: names {"Monday", "Tuesday"} and from "tue" give "Tuesday".
	 */
	public static String getFulls(String[] names, String from) {
        String re = from;     
        if (names.length != 0) {
	        for (int i = 0; i < names.length; i++) {
	            if(names[i].toLowerCase(Locale.US).substring(0, from.length()).equals(from.toLowerCase(Locale.US))) {
	            	re = names[i];
	            	break;
	            }
	        }        
        }        
        return re;
    }
	
	/**
	 * Expects "H:M" text split at the colon. Example: "19:30" stays "19:30" in 24-hour mode and
	 * gives "7:30" with ampm.
	 */
	public static String getFormattedAlarm(String ti, Boolean ampm) {
		String[] atxt = ti.split("\\:");
		int hours = Integer.parseInt(atxt[0]);
		int minutes = Integer.parseInt(atxt[1]);
		return doFormat(ampm, hours, minutes);
	}
	
	public static String getFormattedTime(Boolean ampm) {        
        Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);		
		return doFormat(ampm, hours, minutes);
	}	
	
	/**
	 * In 12-hour mode only hours above 12 are reduced, so 0 and 12 stay as they are. The hour gets
	 * no padding and no am/pm suffix, e.g. 13 and 5 give "1:05". 24-hour mode pads both parts,
	 * e.g. 9 and 5 give "09:05".
	 */
	private static String doFormat(Boolean ampm, int hours, int minutes) {
        String t = "";
		if (ampm) {					
			if (hours > 12) {
				hours = hours - 12;
			}
			t = hours + ":" + String.format("%02d", minutes);  
		}
		else {              
                t = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
		}
		return t;
	}
	
	/**
	 * A time of 0 yields an empty string. The suffix comes from the 24-hour hour of the same
	 * instant, so 13:30 gives "1:30 pm" and 00:15 gives "12:15 am".
	 */
	public static String formatHour(long time, boolean ampm) {
		String end = "";		
		if (time == 0) {
			return end;
		}		
		Date saved = new Date(time);
		DateFormat df = new SimpleDateFormat("h:mm", Locale.US);
		if (!ampm) {
			df = new SimpleDateFormat("HH:mm", Locale.US);
		}
		
		end = df.format(saved);		
		if (ampm) {
	    	DateFormat df1 = new SimpleDateFormat("HH", Locale.US);
			int now = Integer.parseInt(df1.format(saved));
			if (now < 12) {
				end = end + " " + "am";
			}
			else {
				end = end + " " + "pm";
			}
		}
		return end;
	}
	
	/**
	 * For the current local day the result is "Today " plus the time. Other days get weekday, day
	 * number and month name before the time. allday "1" drops both the time and the am/pm suffix;
	 * allday must not be null.
	 */
	public static String formatDate(long time, boolean ampm, String allday) {
		String end = "";
		
		if (time == 0) {
			return end;
		}
		
		Date saved = new Date(time);
		Date tnow = new Date();
			
    	DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		String text = df.format(saved);
		String now = df.format(tnow);
		
		boolean istoday = false;
		
		DateFormat df1;
		if (ampm) {
        	df1 = new SimpleDateFormat("h:mm", Locale.US);
		}
		else {
        	df1 = new SimpleDateFormat("HH:mm", Locale.US);
		}
		end = df1.format(saved);
		if (allday.equals("1")) {
			end = "";
		}

				    	
    	if (!text.equals(now)) {
    		DateFormat df2 = new SimpleDateFormat("yyyy", Locale.US);
    		String year = df2.format(saved);
    		
        	DateFormat df3 = new SimpleDateFormat("d", Locale.US);
    		String day = df3.format(saved);

        	DateFormat df4 = new SimpleDateFormat("M", Locale.US);
    		String mon = df4.format(saved);

			// The Calendar keeps today's time of day and only the date is replaced, which is all
			// DAY_OF_WEEK needs. Calendar months are 0-based, hence mon - 1, and DAY_OF_WEEK runs
			// from 1 (Sunday) to 7, hence the -1 when indexing constants.weekdays.
			Calendar cal = Calendar.getInstance();
			cal.set(Integer.parseInt(year), (Integer.parseInt(mon) - 1), Integer.parseInt(day));
			
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    		
    		end = constants.weekdays[dayOfWeek-1] + ", " + day + " " + constants.months[Integer.parseInt(mon)-1] + " " + end;
    	}
    	else {
    		istoday = true;
    	}
    	if (ampm && !allday.equals("1")) {
        	DateFormat df2 = new SimpleDateFormat("HH", Locale.US);
			int hourNow = Integer.parseInt(df2.format(saved));
			if (hourNow < 12) {
				end = end + " " + "am";
			}
			else {
				end = end + " " + "pm";
			}
		}
    	if (istoday) {
    		end = "Today " + end;
    	}
    	
		return end;
	}	
	
	public static String getUTCTime(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = sdf.format(new Date());
		
		return utcTime;
	}
	
	/**
	 * Formatting to yyyy-MM-dd and parsing back drops the time of day, so the result is local
	 * midnight of today in milliseconds.
	 */
	public static String getTodayMillis() {		
		Date tnow = new Date();
		
    	DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String now = df.format(tnow);		
		
		try {
			now = df.parse(now).getTime() + "";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return now;
	}
	
	/**
	 * The Z is a quoted literal and sets no zone, so the local flag alone chooses between the
	 * default zone and UTC. Any failure is printed and gives "".
	 */
	public static String getPlusDate(String da, boolean local) {
		String tm = "";
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			
			if (local) {
				simpleDateFormat.setTimeZone(TimeZone.getDefault());
			}
			else {
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			tm = simpleDateFormat.parse(da).getTime() + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tm;
	}
	
	/**
	 * The four digits after '+' are read by SSSS as milliseconds, not as an offset, so here too
	 * only the local flag sets the zone.
	 */
	public static String getFaceDate(String da, boolean local) {
		String tm = "";
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.US);
			
			if (local) {
				simpleDateFormat.setTimeZone(TimeZone.getDefault());
			}
			else {
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			tm = simpleDateFormat.parse(da).getTime() + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tm;
	}
	
	/**
	 * fulldate selects the same '+' form as getFaceDate. Either pattern is read in the device
	 * zone.
	 */
	public static String getSongDate(String da, boolean fulldate) {
		String tm = "";
		
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		if (fulldate) {
        	simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.US);
		}
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
		try {
			tm = simpleDateFormat.parse(da).getTime() + "";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return tm;
	}

	/**
	 * Takes the display name of the first PhoneLookup row. The cursor is closed in finally even if
	 * reading fails. With no match, numberBack returns the number itself; otherwise the result is
	 * "Unknown number".
	 */
	public static String getContactName(String number, Context c, boolean numberBack) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = "";
		
		ContentResolver contentResolver = c.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, 
		new String[] {BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		
		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(
				contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		if (name.equals("")) {
			if (!numberBack) {
				name = "Unknown number";
			}
			else {
				name = number;
			}
		}
		
		return name;		
	}
	
	/**
	 * No connection gives false and Wi-Fi gives true. Mobile data needs wifiPref off. While the
	 * TelephonyManager reports roaming, the mobile NetworkInfo must report roaming as well.
	 */
	public static boolean canConnect(Context c) {
		
		boolean result = false;
		int ct = connectionType(c);
		boolean wonly = wifiOnly(c);
		
		if (ct == 0) {
			result = false;
		}
		else if (ct == 2) {
			result = true;
		}
		else if (!wonly) {
			if (isRoaming(c)) {
				if (isRoamingOn(c)) {
					result = true;
				}
			}
			else {
				result = true;
			}
		}
		return result;
	}
	
	
	//Get roaming
	public static boolean isRoamingOn(Context mcontext) {
		ConnectivityManager cm = (ConnectivityManager) mcontext.getSystemService(
				Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);		
		return info.isRoaming();
	}
	public static boolean isRoaming(Context mcontext) {
		TelephonyManager mtel = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		return mtel.isNetworkRoaming();
	}
	
	//Wifi only
	public static boolean wifiOnly(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("wifiPref", false);   
	}
		
	//Check connections
	//0 - none, 1 - mobile, 2 - wifi
	public static int connectionType(Context c) {

		// A network still connecting counts as available. An active type other than Wi-Fi or
		// mobile gives 0, the same as no network.
		ConnectivityManager cm =
			        (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

			    NetworkInfo info = cm.getActiveNetworkInfo();
			    
			    int ty = 1;
			    
			    if (info == null || !info.isConnectedOrConnecting()) {			    	
			        ty = 0;
			    }
			    else {
				    int netType = info.getType();
				    
			        if (netType == ConnectivityManager.TYPE_WIFI) {
			        	ty = 2;
			        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
			        	ty = 1;
			        }
			        else {
			        	ty = 0;
			        }
			    }
		return ty;
	}
	
	public static String fixLinks(String body) {
		try {
			// The <br/> is turned into a space only for splitting. body keeps it, and words are
			// found in body with indexOf.
			String[] sep = body.replace("<br/>", " ").split("\\ ");
			String[] temp;
			String link;
			// Where the next link is looked for: after the anchors already made.
			int from = 0;
			
			 for (int i = 0; i < sep.length; i++) {
				 temp = sep[i].split("\\.");				 

				 if (temp.length > 2) {
					 if (sep[i].indexOf("..") == -1) {
						 
						 if (sep[i].indexOf("http://") == -1 && sep[i].indexOf("https://") == -1) {
							 link = "<a href=\"http://" + sep[i] + "\">" + sep[i] + "</a>";
						 }
						 else {							 
							 link = "<a href=\"" + sep[i] + "\">" + sep[i] + "</a>";
						 }
						 // Searching from the end of the previous anchor stops a word already
						 // placed in an href or link text from being wrapped again.
						 from = body.indexOf(sep[i], from);
						 body = body.substring(0, from) + link + body.substring(from + sep[i].length());
						 from += link.length();
					 }
				 }
			 }
		 }
		 catch (Exception e) {			
		 }
		return body;
	}
    
	public static boolean isServiceRunning(Context con) {
	    ActivityManager manager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (UpdateService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Values other than "1" or "2" switch to sensor rotation only when set is true; otherwise the
	 * current orientation is left alone.
	 */
	public static void setOrient(String orient, Activity act, boolean set) {
		if (orient.equals("1")) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (orient.equals("2")) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			if (set) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}			
		}
	}
	
	public static String getAppName(Context con, String pack) {

		PackageManager pm = con.getPackageManager();
		ApplicationInfo ai = null;
		try {
		    ai = pm.getApplicationInfo(pack, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		    ai = null;
		}
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");		
        return applicationName;
	}
	
	/**
	 * Rounds to the nearest whole degree. Example: 21 gives 69.8, rounded to 70, then "70.0" with
	 * ".0" stripped, then 70.
	 */
	public static int toFahrenheit(int deg) {
		
		float temp = 0;
		temp = deg * 1.8f + 32.0f;

		String mi = String.valueOf((float) Math.round(temp)).replace(".0", "");
		return Integer.parseInt(mi);
	}
	
	/**
	 * At least two slash-separated numbers are needed, or indexing or parseInt throws. Example:
	 * "20/25/15" with fahren gives "68° (77° / 59°)".
	 */
	public static String parseDegrees(String str, boolean fahren) {
		String[] temp = str.split("\\/");
		for (int i = 0; i < temp.length; i++) {
			if (fahren) {
				temp[i] = toFahrenheit(Integer.parseInt(temp[i])) + "";
			}
		}
		if (temp.length == 3) {
			return temp[0] + "\u00B0 (" + temp[1] + "\u00B0 / " + temp[2] + "\u00B0)";
		}
		else {
			return temp[0] + "\u00B0 / " + temp[1] + "\u00B0";
		}
	}
	
	/**
	 * Maps a bearing to one of 16 points, each 22.5 degrees wide. An exact boundary goes to the
	 * shorter name: 11.25 gives N and 33.75 gives NE. Values below 0 or above 360 fall under N.
	 * Example: 200 lies between 191.25 and 213.75, so it gives SSW.
	 */
	public static String windDirection(String num) {
		double dir = Double.parseDouble(num);		
		String then = num;
		
		if(dir>=348.75 || dir<=11.25) {
			then = "N";
		}
		if(dir>11.25 && dir<33.75) {
			then = "NNE";
		}
		if(dir>=33.75 && dir<=56.25) {
			then = "NE";
		}
		if(dir>56.25 && dir<78.75) {
			then = "ENE";
		}
		if(dir>=78.75 && dir<=101.25) {
			then = "E";
		}
		if(dir>101.25 && dir<123.75) {
			then = "ESE";
		}
		if(dir>=123.75 && dir<=146.25) {
			then = "SE";
		}
		if(dir>146.25 && dir<168.75) {
			then = "SSE";
		}
		if(dir>=168.75 && dir<=191.25) {
			then = "S";
		}
		if(dir>191.25 && dir<213.75) {
			then = "SSW";
		}
		if(dir>=213.75 && dir<=236.25) {
			then = "SW";
		}
		if(dir>236.25 && dir<258.75) {
			then = "WSW";
		}
		if(dir>=258.75 && dir<=281.25) {
			then = "W";
		}
		if(dir>281.25 && dir<303.75) {
			then = "WNW";
		}
		if(dir>=303.75 && dir<=326.25) {
			then = "NW";
		}
		if(dir>326.25 && dir<348.75) {
			then = "NNW";
		}
		return then;
	}
}
