/*
 * Runs a periodic background refresh of the enabled content providers and reschedules itself with
 * a wake-up alarm. Each start or alarm calls setupNext, which asks getProvs for providers that are
 * due, or due within five minutes, and, as a side effect, stores in ref the minutes until the next
 * check. With a connection, UpdateAsync cancels the alarm, holds a partial wake lock, fetches each
 * provider in turn while publishing icon state, then re-arms the alarm and releases the lock;
 * without one, the alarm is re-armed at once. The static context, preferences and database set in
 * onCreate are shared by every step, so onCreate must run first.
 */
package com.minetro.listener.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.pulls.FacebookReader;
import com.minetro.listener.app.pulls.GPlus;
import com.minetro.listener.app.pulls.GoogleReader;
import com.minetro.listener.app.pulls.Songkick;
import com.minetro.listener.app.pulls.Twitter;
import com.minetro.listener.app.pulls.Weather;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.util.Calendar;

public class UpdateService extends Service{

	private final IBinder mBinder = new UBinder();
	/**
	 * Reused as the row filter for every database lookup in getProvs, cleared before each use.
	 */
	private static ContentValues cval = new ContentValues();
	private static AlarmManager service;
	private static PendingIntent pending;
	private static SharedPreferences prefs;
	private static dbsUtil DB;
	private static PowerManager pm;
	private static Context con;
	private static PowerManager.WakeLock wl;
	private static int songkickUpdate =60;// songkick refresh interval in minutes
	private static long minute =60*1000;
	/**
	 * Minutes until the next check, recomputed by every getProvs call and read by setAlarm.
	 */
	private static int ref=1;
	private static String[] provs=null;
	/**
	 * Set when a check finds no connection and cleared only after an update task finishes; a check
	 * that starts no task and has a connection leaves it unchanged.
	 */
	public static boolean failedUpdate=false;

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		con = this;
		DB= new dbsUtil(con);
		System.out.println("service created");
		prefs = PreferenceManager.getDefaultSharedPreferences(con);
		setupNext();
    }

	private void setupNext() {
		 if(!DB.isOpen()){
			 DB = new dbsUtil(con);
			 DB.openDB();
		 }
		boolean cancon = Commons.canConnect(con);
		// provs.length counts slots rather than due providers, and unfilled slots stay null;
		// doInBackground skips those nulls.
		provs= getProvs(); //get 'outstanding' update-ready providers
		if((provs.length!=0)&&(cancon)){
			UpdateAsync us = new UpdateAsync();
			us.execute(provs);
		}else{
			if(!cancon)failedUpdate=true;//no connection, mark the update as failed
			setAlarm(con,ref);//set next update
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setupNext();
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Schedules a one-shot wake-up broadcast to AlarmReceiver ref minutes from now; request code
	 * 977 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so at most one such alarm
	 * is outstanding.
	 */
	private void setAlarm(Context context, int ref) {
		System.out.println("next update:"+ref);
		service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmReceiver.class);
        pending = PendingIntent.getBroadcast(context, 977, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, ref );//upcoming update
        service.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);	
	}

	private  class UpdateAsync extends AsyncTask<String, String, String>{
		private int update=0;
        private String last="";
         
        @Override
        protected void onPreExecute() {
        	wakeOn();
        	service = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(con, AlarmReceiver.class);
            // Building the same broadcast intent with request code 977 matches the one made by
            // setAlarm, which is what lets cancel find it.
            pending = PendingIntent.getBroadcast(con, 977, i, PendingIntent.FLAG_CANCEL_CURRENT);
            service.cancel(pending);//cancel the pending alarm while updating
            update=0;
            last="";
            MainActivity.loader(true);
        }
        
        @Override
        protected void onProgressUpdate(String... progress) {//change icon status
			// progress holds the last finished provider, the provider now being fetched (empty
			// once done) and the loader state as text, parsed back to an int here.
			ProvidersUtil.visibleState(progress, Integer.parseInt(progress[2]), null, 0);
        }

        @Override
        protected void onPostExecute(String result) {
        	failedUpdate=false;
        	MainActivity.loader(false);
        	// ref was computed by getProvs before this update started, so the next check is timed
        	// from that snapshot.
        	setAlarm(con,ref);//reset next update only when done with refresh
        	wakeOff();
        }

        @Override
		protected String doInBackground(String... providers) {
        	try {
				for(int i=0;i<providers.length;i++){
					if(providers[i]!=null){
						String[] setState = new String[]{last,providers[i],String.valueOf(update)};
						publishProgress(setState);//progress update
						// Each fetch has its own catch, so a failing provider is only logged and
						// the loop moves on to the next.
						if(providers[i].equals("rss")) {try{GoogleReader.getFeed(con, true);}catch(Exception cc){System.out.println(cc);}}
						if(providers[i].equals("twitter")) {try{Twitter.getFeed(con, true);}catch(Exception cc){System.out.println(cc);}}
						if(providers[i].equals("fb")) {try{FacebookReader.getFeed(con, true);}catch(Exception cc){System.out.println(cc);}}
						if(providers[i].equals("google+")) {try{GPlus.getFeed(con, true);}catch(Exception cc){System.out.println("gplus:"+cc);}}
						if(providers[i].equals("songkick")) {try{Songkick.getEvents(con, true);}catch(Exception cc){System.out.println(cc);}}
						if(providers[i].equals("weather")) {try{Weather.getWeatherInfo(con, true);}catch(Exception cc){System.out.println(cc);}}
						last=providers[i];
						// The state from LoaderState is also sent with the next provider's
						// starting message.
						update = ProvidersUtil.LoaderState(new String[]{last,""});
						publishProgress(new String[]{last,"",String.valueOf(update)});//progress update
					}
				 }
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(new String[]{last,"",String.valueOf(update)});//progress problem
			}
        	return "";
        }
	}
	
	/**
	 * Gives a bound client direct access to this service instance.
	 */
	public class UBinder extends Binder {
		UpdateService getService() {
            return UpdateService.this;
        }
    }

	private void wakeOn(){
		// One reference-counted lock serves every update, so each acquire is matched by its release.
		if(wl==null){
			pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");//keep the CPU awake during the update
		}
		wl.acquire();
	}
	private void wakeOff(){
		try {
			// An exception from release is only logged, so onPostExecute still completes.
			wl.release();
		} catch (Exception e) {
			System.out.println(e);
		} 
	}
	private static String[] getProvs(){
		String[] all = new String[constants.providerName.length-5];
		int cc = 0;
        int smallest = 100000;
        int shortestRefresh = 100000;
		// Preference keys are 1-based: index i reads provider i and refresh i and matches
		// providerName[i-1], covering the last length-5 names, the size of all.
		for(int i = 6 ; i<=constants.providerName.length;i++){
			if(prefs.getBoolean("provider"+i,false)){
				int reftime =0;
				if(constants.providerName[i-1].equals("songkick")){
					reftime = songkickUpdate;
				}else{
					reftime = Integer.parseInt(prefs.getString("refresh"+i,"30"));
				}
				// A refresh of 0 leaves the provider out and does not count toward
				// shortestRefresh.
				if(reftime!=0){
					 if (reftime < shortestRefresh) shortestRefresh = reftime;
					 cval.clear();
					 cval.put("type", constants.providerName[i-1]);
					 Cursor cur = DB.select("provs", cval, "");
					 cur.moveToFirst();
					 long last = cur.getLong(cur.getColumnIndex("last_refresh"));
					 cur.close();
					 if((System.currentTimeMillis() - last)>reftime*minute){
						 all[cc]=constants.providerName[i-1];
						 cc++;
					 }else{
						 // Example: reftime 30 and last refresh 27.5 minutes ago give temp 27 by
						 // integer division, 3 minutes left, so it is fetched now; 10 minutes ago
						 // leaves 20, which becomes smallest.
						 long temp = (System.currentTimeMillis() - last)/minute; 
						 if((reftime - temp)<=5){
							 all[cc]=constants.providerName[i-1];
							 cc++;
						 }else if((reftime - temp)<smallest)
							 smallest=reftime - (int) temp;
					 }
				}
			 }
		}
        // With nothing pending beyond the five-minute window, use the shortest enabled interval,
        // or 30 if none is enabled; otherwise the smaller of the soonest remaining time and the
        // shortest interval wins, so 20 left against a 30 interval gives ref 20.
        if (smallest ==100000) {
            if(shortestRefresh==100000){
            	smallest=30;
            }else{
            	smallest=shortestRefresh;
            }
        }else if (shortestRefresh < smallest) smallest= shortestRefresh;
        ref=smallest;
		return all;
	}
}
