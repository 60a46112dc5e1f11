/*
 * Copies new missed calls from the system call log into provcont as 'call' rows and passes the
 * current ids to cleanUp. getCalls does the query and sync. As a ContentObserver, onChange reruns
 * getCalls with the constructor's context and then flags the 'call' provider row for refresh; both
 * paths share the static DB and cval.
 */
package com.minetro.listener.app.listener;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.CallLog;

import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.dbsUtil;

public class MissedCalls extends ContentObserver {
	private Context con;
	private static ContentValues cval=new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);
	
	
	public MissedCalls(Context c) 
	{
		// With a null Handler, onChange is not posted to a looper and runs on the thread that
		// delivers the notification.
		super(null);
		con=c;
	}
	
	public static void getCalls(Context con)
	{
		if(!DB.isOpen())
		{
			DB= new dbsUtil(con);
			DB.openDB();
		}
	
		String[] proj = {CallLog.Calls.DATE,CallLog.Calls.NUMBER,"_id"};
		// type=3 is CallLog.Calls.MISSED_TYPE; new = 1 keeps only calls not yet acknowledged.
		String sel = "type=3 AND new = 1";
		Cursor cursor = con.getContentResolver().query(CallLog.Calls.CONTENT_URI, proj, sel, null, null);
		// The cursor is positioned before the loop and advanced at the end of each pass.
		cursor.moveToFirst();
		String[] aval = new String[cursor.getCount()];
		for(int i=0;i<cursor.getCount();i++)
		{
			String callID = cursor.getString(cursor.getColumnIndex("_id"));
			cval.clear();
			cval.put("type","call");
			cval.put("item_id",callID);
			if(!DB.itemExists("provcont", cval))
			{
				String callNumber= cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				String callDate= cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
				cval.clear();
				cval.put("type","call");
				cval.put("item_id",callID);
				cval.put("header",callNumber);
				
				// The header holds the raw number, and the content holds the contact name looked
				// up for it.
				cval.put("content",Commons.getContactName(callNumber, con,false));
				cval.put("read","0");
				cval.put("extra","0");
				cval.put("date",callDate);
				DB.insert("provcont", cval);
				
			}
			aval[i]=callID;
			cursor.moveToNext();
		}
		// No matching calls are sent as the single id "-1", so cleanUp never receives an empty
		// array.
		if(cursor.getCount()==0)
			aval=new String[]{"-1"};
		cursor.close();
		DB.cleanUp("provcont", "call", "item_id", aval);
	}
	
	@Override
    public void onChange(boolean selfChange) {
		getCalls(con);
		cval.clear();
		cval.put("refresh", "1");
		// The flag is set after getCalls, so the rows are already current when the refresh is
		// requested.
		DB.update("provs", cval, " where type='call'");
    }
}
