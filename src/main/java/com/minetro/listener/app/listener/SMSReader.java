package com.minetro.listener.app.listener;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.dbsUtil;

/**
 * Stores the unread inbox messages as provcont rows of type "sms".
 */
public class SMSReader {
	public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	private static ContentValues cval=new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);

	public static void getSMS(Context con)
	{
		if(!DB.isOpen())
		{
			DB= new dbsUtil(con);
			DB.openDB();
		}

		String[] proj = {"_id","thread_id","address","date","body"};
		Cursor cursor = con.getContentResolver().query(SMS_INBOX_URI, proj, "read = 0", null, "date desc");
		if(cursor!=null)
		{
			String[] aval = new String[cursor.getCount()];
			for(int i=0;i<cursor.getCount();i++)
			{
				cursor.moveToPosition(i);
				String smsID = cursor.getString(cursor.getColumnIndex("_id"));
				cval.clear();
				cval.put("type","sms");
				cval.put("item_id",smsID);
				// Header is the sender's name (the number when unknown), content the body and uri
				// the thread id that ListItemClick opens.
				if(!DB.itemExists("provcont", cval))
				{
					String address = cursor.getString(cursor.getColumnIndex("address"));
					cval.put("header",Commons.getContactName(address, con, true));
					cval.put("content",cursor.getString(cursor.getColumnIndex("body")));
					cval.put("read","0");
					cval.put("extra","0");
					cval.put("date",cursor.getLong(cursor.getColumnIndex("date")));
					cval.put("uri",cursor.getString(cursor.getColumnIndex("thread_id")));
					DB.insert("provcont", cval);
				}
				aval[i]=smsID;
			}
			// Messages read since the last run are no longer listed, so cleanUp drops them.
			if(cursor.getCount()==0)
				aval=new String[]{"-1"};
			cursor.close();
			DB.cleanUp("provcont", "sms", "item_id", aval);
		}
	}
}
