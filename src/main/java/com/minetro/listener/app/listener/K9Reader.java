/*
 * Copies inbox messages from the k9mail content provider into the provcont table and starts
 * refreshes for the 'k9mail' provider. onReceive handles any broadcast this receiver gets: it
 * flags the provider row in provs and launches a RefreshAsync for that type. getMails inserts each
 * stored-for-the-first-time message whose account is enabled, then passes every id it saw to
 * cleanUp. getAccounts reads account names from the accounts URI. The static DB and cval are
 * shared between calls, and DB is reopened with a real context whenever it reports closed.
 */
package com.minetro.listener.app.listener;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.minetro.listener.app.utils.RefreshAsync;
import com.minetro.listener.app.utils.dbsUtil;

public class K9Reader extends BroadcastReceiver {
    /**
     * Reassigned from the given context on each getMails call.
     */
    private static SharedPreferences prefs;

	public static final Uri K9CONTENT_INBOX_URI = Uri.parse("content://com.fsck.k9.messageprovider/inbox_messages");
	public static final Uri K9CONTENT_ACCOUNTS_URI = Uri.parse("content://com.fsck.k9.messageprovider/accounts");
	private static ContentValues cval=new ContentValues();
	/**
	 * Starts with a null context and is replaced by a context-bound helper on the first onReceive,
	 * because isOpen then reports false.
	 */
	private static dbsUtil DB = new dbsUtil(null);


	@Override
	public void onReceive(Context con, Intent intent) {
		if(!DB.isOpen())
		{
			DB= new dbsUtil(con);
			DB.openDB();
		}
		cval.clear();
		cval.put("refresh", "1");
		// The refresh flag is written before the task is launched, so it is already set when the
		// task begins.
		DB.update("provs", cval, " where type='k9mail'");
		RefreshAsync ra = new RefreshAsync();
		ra.c=con;
		ra.reload=false;
		ra.execute("k9mail","");
	}


	/**
	 * Returns null when canReadK9 fails, an empty array when the query gives no cursor, and
	 * otherwise one name per account row, read from column 1 of DEFAULT_ACCOUNT_PROJECTION.
	 */
	public static String[] getAccounts(Context con){
		String[] allacc = null;
		
		if(GmailContract.canReadK9(con))
		{
			Cursor accs = con.getContentResolver().query(K9CONTENT_ACCOUNTS_URI,DEFAULT_ACCOUNT_PROJECTION, null, null, null);
			allacc=new String[0];
			if(accs!=null)
			{
				//get accounts from email app
				allacc=new String[accs.getCount()];
				for(int i=0;i<accs.getCount();i++)
				{
					accs.moveToPosition(i);
					allacc[i]=accs.getString(1);
				}
				accs.close();
			} 
		}
		return allacc;

	}

	public static void getMails(Context con)
	{
		if(!GmailContract.canReadK9(con))
		{
			System.out.println("missing k9mail or permission");
			return;
		}
		prefs=PreferenceManager.getDefaultSharedPreferences(con);
		ContentValues cval=new ContentValues();
		dbsUtil DB = new dbsUtil(null);
		if(!DB.isOpen())
		{
			DB= new dbsUtil(con);
			DB.openDB();
		}

		// A null cursor skips both the inserts and the cleanUp call.
		Cursor mails = con.getContentResolver().query(K9CONTENT_INBOX_URI,DEFAULT_MESSAGE_PROJECTION, null, null, null);
		if(mails!=null)
		{
			String[] aval=new String[mails.getCount()];
			for(int i=0;i<mails.getCount();i++)
			{
				mails.moveToPosition(i);
				// The message _ID becomes item_id; the pair (type 'k9mail', item_id) is the key
				// for the existence check.
				long id=mails.getLong(mails.getColumnIndex(MessageColumns._ID));
				cval.clear();
				cval.put("type","k9mail");
				cval.put("item_id",id);

				String account=mails.getString(mails.getColumnIndex(MessageColumns.ACCOUNT));

				// The preference key is "k9acc_" plus the account name and defaults to true, so
				// accounts never configured are included.
				if(!DB.itemExists("provcont", cval) && prefs.getBoolean("k9acc_"+account, true))
				{
					long sendDate = mails.getLong(mails.getColumnIndex(MessageColumns.SEND_DATE));
					String sender = mails.getString(mails.getColumnIndex(MessageColumns.SENDER));
					String subject = mails.getString(mails.getColumnIndex(MessageColumns.SUBJECT));
					String messageUri = mails.getString(mails.getColumnIndex(MessageColumns.URI));
					cval.clear();
					cval.put("type","k9mail");
					cval.put("item_id",id);
					cval.put("header",account);
					// Sender and subject are stored together, separated by a newline.
					cval.put("content",sender+"\n"+subject);
					cval.put("read","0");
					cval.put("extra","0");
					cval.put("date",sendDate);
					cval.put("uri",messageUri);
					DB.insert("provcont", cval);
				}
				// Each id is recorded whether it was inserted, already stored or filtered out, so
				// cleanUp receives the full current inbox id list.
				aval[i]=Long.toString(id);
			}
			// An empty inbox is sent as the single id "-1", so cleanUp never receives an empty
			// array.
			if(mails.getCount()==0)
				aval=new String[]{"-1"};
			mails.close();
			DB.cleanUp("provcont", "k9mail", "item_id", aval);

		}
	}

	public interface MessageColumns extends BaseColumns {
		String SEND_DATE = "date";
		String SENDER = "sender";
		String SUBJECT = "subject";
		String PREVIEW = "preview";
		String UNREAD = "unread";
		String ACCOUNT = "account";
		String URI = "uri";
		String DELETE_URI = "delUri";
	}

	/**
	 * getMails looks up every column by name, so the order here does not matter to it.
	 */
	private static final String[] DEFAULT_MESSAGE_PROJECTION = {
		MessageColumns._ID,
		MessageColumns.SEND_DATE,
		MessageColumns.SENDER,
		MessageColumns.SUBJECT,
		MessageColumns.PREVIEW,
		MessageColumns.UNREAD,
		MessageColumns.ACCOUNT,
		MessageColumns.URI,
		MessageColumns.DELETE_URI,
	};

	/**
	 * getAccounts reads index 1, so "account" must stay second.
	 */
	private static final String[] DEFAULT_ACCOUNT_PROJECTION = {
		"_id",
		"account",
	};


}
