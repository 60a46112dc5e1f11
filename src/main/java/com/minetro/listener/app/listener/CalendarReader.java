package com.minetro.listener.app.listener;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.minetro.listener.app.utils.dbsUtil;

import java.util.ArrayList;

/**
 * Stores the coming events of the chosen calendars as provcont rows of type "calendar".
 */
public class CalendarReader {
	private static SharedPreferences prefs;
	private static ContentValues cval=new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);
	private static long day = 24*60*60*1000L;

	public static void getEvents(Context con)
	{
		if(!DB.isOpen())
		{
			DB= new dbsUtil(con);
			DB.openDB();
		}
		prefs=PreferenceManager.getDefaultSharedPreferences(con);

		// Instances that end after now and begin within "calenDays" days from now.
		long now = System.currentTimeMillis();
		int days = Integer.parseInt(prefs.getString("calenDays", "7"));
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, now);
		ContentUris.appendId(builder, now + days*day);

		String[] proj = {CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_ID,
				CalendarContract.Instances.TITLE, CalendarContract.Instances.EVENT_LOCATION,
				CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY};
		Cursor cursor = con.getContentResolver().query(builder.build(), proj, null, null, CalendarContract.Instances.BEGIN + " asc");
		if(cursor!=null)
		{
			// "-1" keeps the list from being empty.
			ArrayList<String> aval = new ArrayList<String>();
			aval.add("-1");
			for(int i=0;i<cursor.getCount();i++)
			{
				cursor.moveToPosition(i);
				String calID = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID));
				// Calendars switched off under "calid_<id>" are skipped; a missing preference counts
				// as on.
				if(!prefs.getBoolean("calid_"+calID, true))
					continue;

				String eventID = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
				cval.clear();
				cval.put("type","calendar");
				cval.put("item_id",eventID);
				// A repeating event is stored once, at its first instance in range.
				if(!DB.itemExists("provcont", cval))
				{
					String location = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION));
					cval.put("header",location==null ? "" : location);
					cval.put("content",cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.TITLE)));
					cval.put("read","0");
					cval.put("extra",cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY))==1 ? "1" : "0");
					cval.put("date",cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN)));
					cval.put("uri",cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.END)));
					DB.insert("provcont", cval);
				}
				aval.add(eventID);
			}
			cursor.close();
			// Past events, events now out of range and those of calendars switched off are
			// removed.
			DB.cleanUp("provcont", "calendar", "item_id", aval.toArray(new String[0]));
		}
	}
}
