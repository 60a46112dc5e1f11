package com.minetro.listener.app.listener;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.minetro.listener.app.utils.dbsUtil;

import java.util.ArrayList;

/**
 * Stores, per Google account, the labels with unread conversations as provcont rows of type
 * "gmail".
 */
public class GmailReader {
	private ContentValues cval=new ContentValues();
	private dbsUtil DB = new dbsUtil(null);

	public GmailReader(Context con)
	{
		if(!DB.isOpen())
		{
			DB= new dbsUtil(con);
			DB.openDB();
		}
	}

	public void getAccount(Context con)
	{
		if(!GmailContract.canReadLabels(con))
		{
			System.out.println("missing gmail or permission");
			return;
		}
		Account[] accounts = AccountManager.get(con).getAccountsByType("com.google");
		// "-1" keeps the list from being empty.
		ArrayList<String> aval = new ArrayList<String>();
		aval.add("-1");
		// Later rows get older dates, so "order by date desc" keeps the provider's label order.
		long date = System.currentTimeMillis();
		for(int a=0;a<accounts.length;a++)
		{
			Cursor labels = con.getContentResolver().query(GmailContract.Labels.getLabelsUri(accounts[a].name), null, null, null, null);
			if(labels==null)
				continue;
			for(int i=0;i<labels.getCount();i++)
			{
				labels.moveToPosition(i);
				String canonical = labels.getString(labels.getColumnIndex(GmailContract.Labels.CANONICAL_NAME));
				int unread = labels.getInt(labels.getColumnIndex(GmailContract.Labels.NUM_UNREAD_CONVERSATIONS));
				if(unread==0 || canonical.equals("^all"))
					continue;

				// item_id and uri both hold "account|canonicalName", which ListItemClick splits to
				// open the label. The row is replaced so that the count follows the provider.
				String id = accounts[a].name+"|"+canonical;
				cval.clear();
				cval.put("type","gmail");
				cval.put("item_id",id);
				DB.delete("provcont", cval, "");
				cval.put("header",accounts[a].name);
				cval.put("content",GmailContract.Labels.getLabelName(canonical)+" ("+unread+")");
				cval.put("read","0");
				cval.put("extra",Integer.toString(unread));
				cval.put("date",date--);
				cval.put("uri",id);
				DB.insert("provcont", cval);
				aval.add(id);
			}
			labels.close();
		}
		// Labels read since the last run, and those of removed accounts, are dropped.
		DB.cleanUp("provcont", "gmail", "item_id", aval.toArray(new String[0]));
	}
}
