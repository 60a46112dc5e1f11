/*
 * Sets up the provider grid statically. setup binds the grid through ProvidersUtil.bindAll and
 * installs a tap listener, which launches a provider's bound app when the provider is hidden or
 * has nothing to show, and otherwise switches to its item view. ProvidersMenu handles long presses
 * by starting or cancelling a refresh. setup must run before any long press, because ProvidersMenu
 * reads the con, prefs and ra values it sets.
 */
package com.minetro.listener.app.providers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.minetro.listener.app.R;
import com.minetro.listener.app.utils.RefreshAsync;
import com.minetro.listener.app.utils.dbsUtil;

public class Providers{
	private static GridView providerGrid;
	private static Context con;
	private static SharedPreferences prefs;
	private static ContentValues cval=new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);
	private static RefreshAsync ra;
	/**
	 * Name of the provider whose refresh was started last; only a long press on that same provider
	 * cancels the running task.
	 */
	private static String lastone;
	private static Activity act;


	public static void setup(Context c, GridView g, LayoutInflater inflaterB,final Object saved) 
	{
		providerGrid=g;
		con=c;
		providerGrid.setVerticalScrollBarEnabled(false);
		providerGrid.setHorizontalScrollBarEnabled(false);
		
		ProvidersUtil.bindAll(providerGrid, inflaterB, c, saved);

		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Created here so ra.running can be read on the first long press.
		ra=new RefreshAsync();
		ra.c=con;
		lastone="";
		
		act=(Activity)c;
		providerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int position, long arg) {
				ProvidersInfo prov=(ProvidersInfo) adapter.getItemAtPosition(position);

				// Example: count 0 with error and reading both false launches the app, while count
				// 0 with error true switches the view instead.
				if (prov.vis==0 || (prov.count==0 && !prov.error && !prov.reading))
				{
					cval.clear();
					cval.put("type", prov.name);
					Cursor cur = DB.select("provs", cval, "");
					cur.moveToFirst();
					String pack=cur.getString(3);
					cur.close();
					Intent li;
					if(pack!=null && !pack.equals(""))
					{
						li=con.getPackageManager().getLaunchIntentForPackage(pack);
						if (li != null)
						{
							try
							{
								// Launch failures are caught and printed rather than thrown.
								con.startActivity(li);
								act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
							}
							catch(Exception e)
							{
								System.out.println("binded app doesn't exist");
							}
						}
					}
					return;
				}
				ProvidersUtil.switchView(prov.name,position);
			}
		});

		providerGrid.setOnItemLongClickListener(new ProvidersMenu());

	}



	private static class ProvidersMenu implements AdapterView.OnItemLongClickListener {


		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,long id) 
		{
			ProvidersInfo prov=(ProvidersInfo) parent.getItemAtPosition(position);
			// A fresh RefreshAsync is created for each run, since an AsyncTask instance can
			// execute only once.
			if(!ra.running)
			{
				ra=new RefreshAsync();
				ra.c=con;
				if(prefs.getBoolean("hapticPref", true))
				{
					Vibrator vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(30);
				
				}
				lastone=prov.name;
				ra.reload=true;
				ra.execute(prov.name);
			}
			else
			{
				// A long press on a different provider while a refresh is running does nothing.
				if(prov.name.equals(lastone))
				{
					if(prefs.getBoolean("hapticPref", true))
					{
						Vibrator vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(30);
				
					}
					ra.cancel(true);
					// running is cleared here so the next long press can start a new task;
					// visibleState then restores the display using the provider's LoaderState.
					ra.running=false;
					ProvidersUtil.visibleState(new String[]{lastone,""}, ProvidersUtil.LoaderState(new String[]{lastone,""}), null, 0);
				}
			}

			return true;
		}

	}
	
}
