/*
 * Handles taps and long presses on provider list rows, taking each row's type and id from its
 * ListHolder tag. A long press marks the row read in provcont, collapses and removes its view, and
 * drops the item from the matching ProvidersInfo. A tap on a placeholder row launches the
 * provider's bound app. A tap on an item builds a per-type intent from the provs row's pack and
 * capable columns, or opens Detail. All fields are static, so every instance uses the context,
 * activity and preferences of the last one constructed.
 */
package com.minetro.listener.app.providers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.R;
import com.minetro.listener.app.detail.Detail;
import com.minetro.listener.app.utils.dbsUtil;

public class ListItemClick implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	private static Context c;
	private static ContentValues cval=new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);
	private static Activity act;
	private static SharedPreferences prefs;

	public ListItemClick(Context mc)
	{
		c=mc;
		act=(Activity)mc;
		prefs = PreferenceManager.getDefaultSharedPreferences(mc);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View hol,int position, long id) {
		ListHolder holder = (ListHolder) hol.getTag();
		// Weather and gmail rows, and the sentinel ids "-99" and "-1", cannot be dismissed; a long
		// press on them only consumes the event.
		if(!holder.type.equals("weather") && !holder.type.equals("gmail") && !holder.id.equals("-99") && !holder.id.equals("-1"))
		{
			if(prefs.getBoolean("hapticPref", true))
			{
				Vibrator vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(30);
			}
			cval.clear();
			cval.put("read", "1");
			// Only the read flag changes; the provcont row itself is kept.
			DB.update("provcont", cval,"where type = '"+holder.type+"' and item_id = '"+holder.id+"'");
			hol.setAnimation(AnimationUtils.loadAnimation(c,R.anim.drawer_fade_out));
			// A height of zero plus requestLayout collapses the row at once, while the fade
			// animation is attached to it.
			hol.getLayoutParams().height=0;
			hol.requestLayout();
			
			ListView lv=(ListView) hol.getParent();
			lv.setDrawingCacheEnabled(true);
			lv.removeViewInLayout(hol);
			ProvidersInfo pi;
			
			
			
			// Finds the ProvidersInfo whose name equals the row type; the loop breaks after the
			// first match.
			for(int z=0;z<ProvidersUtil.mProvs.size();z++)
			{
				pi=ProvidersUtil.mProvs.get(z);
				if(pi.name.equals(holder.type))
				{
					// position is an int, so this removes by index; the list position must match
					// the index in allitem.
					pi.allitem.remove(position);
					pi.count--;
				

					// When the last item goes, visibleState is given the provider's current
					// LoaderState to change its display; otherwise the adapter just redraws the
					// remaining rows.
					if(pi.count==0)
					{
						ProvidersUtil.visibleState(new String[]{holder.type,""}, ProvidersUtil.LoaderState(new String[]{holder.type,""}), null, 0);
					}
					else
					{
						ProvidersUtil.padapt.notifyDataSetChanged();
					}
					break;
				}
			}
		}

		// Always returns true, so a long press never also triggers onItemClick.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View hol,int position, long id) {
		ListHolder holder = (ListHolder) hol.getTag();
	
		if (holder.id.equals("-1"))
		{
			System.out.println("!");
		}
		else if(holder.id.equals("0") || holder.id.equals("-99"))
		{
			cval.clear();
			cval.put("type", holder.type);
			Cursor cur = DB.select("provs", cval, "");
			cur.moveToFirst();
			// Column 3 of the provs row is taken as the package to launch.
			String pack=cur.getString(3);
			cur.close();
			Intent li;
			// A null or empty package, or a package with no launch intent, leaves the tap without
			// effect.
			if(pack!=null && !pack.equals(""))
			{
				li=c.getPackageManager().getLaunchIntentForPackage(pack);
				if (li != null)
				{
					li.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(li);
					act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
				}
			}
		}
		else
		{
			cval.clear();
			cval.put("type", holder.type);
			Cursor cur = DB.select("provs", cval, "");
			cur.moveToFirst();
			// When capable is "1", a specific view intent is built; any other value falls back to
			// the package's launch intent.
			String pack=cur.getString(cur.getColumnIndex("pack"));
			String capable=cur.getString(cur.getColumnIndex("capable"));
			cur.close();
			Intent intent;
			// These are separate ifs, but each compares holder.type with a different literal, so
			// at most one branch runs.
			if(holder.type.equals("call") && pack!=null && !pack.equals(""))
			{
				intent = new Intent();

				if(capable.equals("1"))
				{
					intent.setAction(Intent.ACTION_VIEW);
					// Opens the call list by MIME type, limited to the configured package.
					intent.setType("vnd.android.cursor.dir/calls");
					intent.setPackage(pack);
				}
				else
				{
					intent=c.getPackageManager().getLaunchIntentForPackage(pack);
				}
				if (intent != null)
				{
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
					act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
				}
			}
			if(holder.type.equals("sms") && pack!=null && !pack.equals(""))
			{
				intent = new Intent();

				if(capable.equals("1"))
				{
					cval.clear();
					cval.put("type", "sms");
					cval.put("item_id", holder.id);
					cur=DB.select("provcont", cval, "");
					cur.moveToFirst();
					// Column 8 of the sms provcont row is appended to the conversations URI as the
					// conversation id.
					String ur=cur.getString(8);
					cur.close();

					intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setPackage(pack);
					intent.setData(Uri.parse("content://mms-sms/conversations/"+ur));
				}
				else
				{
					intent=c.getPackageManager().getLaunchIntentForPackage(pack);
				}
				if (intent != null)
				{
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
					act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
				}
			}
			if(holder.type.equals("calendar") &&  pack!=null && !pack.equals(""))
			{
				intent = new Intent();

				if(capable.equals("1"))
				{	
					cval.clear();
					cval.put("type", "calendar");
					cval.put("item_id", holder.id);
					cur=DB.select("provcont", cval, "");
					cur.moveToFirst();

					intent = new Intent(Intent.ACTION_VIEW);
					// The event URI uses item_id; the begin time comes from the date column and
					// the end time from the uri column.
					intent.setData(Uri.parse("content://com.android.calendar/events/" + holder.id));


					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,cur.getLong(cur.getColumnIndex("date")));	    	     	    
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cur.getLong(cur.getColumnIndex("uri")));
					cur.close();
					intent.setPackage(pack);
				}
				else
				{
					intent=c.getPackageManager().getLaunchIntentForPackage(pack);
				}
				if (intent != null)
				{
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
					act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
				}
			}
			if(holder.type.equals("gmail") && pack!=null && !pack.equals(""))
			{
				Intent li;
				if(capable.equals("1"))
				{
					cval.clear();
					cval.put("type", "gmail");
					cval.put("item_id", holder.id);
					cur=DB.select("provcont", cval, "");
					cur.moveToFirst();
					li = new Intent(Intent.ACTION_VIEW);
					li.setClassName("com.google.android.gm","com.google.android.gm.ConversationListActivityGmail");

					// Column 8 holds account and label separated by '|': "me|inbox" gives account
					// "me" and label "inbox". With no stored row, the intent opens without extras.
					if(cur.getCount()!=0)
					{
						String[] opt=cur.getString(8).split("\\|");
						System.out.println(opt[0]+":"+opt[1]);
						li.putExtra("account", opt[0]);
						li.putExtra("label",opt[1]);
					}
					cur.close();
				}
				else
				{
					li=c.getPackageManager().getLaunchIntentForPackage(pack);
				}
				if (li != null)
				{
					li.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(li);
					act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
				}

			}

			if(holder.type.equals("k9mail") && pack!=null && !pack.equals(""))
			{
				cval.clear();
				cval.put("type", "k9mail");
				cval.put("item_id", holder.id);
				cur = DB.select("provcont", cval, "");
				cur.moveToFirst();
				// Column 8 of the k9mail row is parsed as the data URI for the view intent.
				String ur=cur.getString(8);
				cur.close();
				intent = new Intent();

				if(capable.equals("1"))
				{		
					intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setPackage(pack);
					intent.setData(Uri.parse(ur));
				}
				else
				{
					intent=c.getPackageManager().getLaunchIntentForPackage(pack);
				}
				if (intent != null)
				{
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
					act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
				}
			}
			if(holder.type.equals("rss") ||holder.type.equals("fb")||holder.type.equals("songkick") || holder.type.equals("weather"))
			{
				// These types open Detail; the type and list position are committed to preferences
				// before the activity is started.
				MainActivity.loader(true);
				prefs.edit().putString("detail_type", holder.type).commit();
				prefs.edit().putInt("detail_item", position).commit();
				intent = new Intent(c.getApplicationContext(), Detail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
				act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
			}

		}

	}

}
