/*
 * Runs the home screen activity. onCreate applies the theme and status bar settings, builds the
 * provider grid, sets up the database, and registers a call-log observer and a preference
 * listener. onResume restarts the info bar, binds the update service, and rebuilds the Facebook
 * client from the stored key and token. It also requests the location at most every 15 minutes,
 * then either refreshes providers in the background or rebinds the provider list kept across a
 * configuration change. Many fields are static so that static methods such as finishMe and loader,
 * and other classes, can reach the current instance; DB and ibar must be set in onCreate before
 * onResume or onPause use them.
 */
package com.minetro.listener.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.minetro.listener.app.detail.Detail;
import com.minetro.listener.app.listener.MissedCalls;
import com.minetro.listener.app.providers.Providers;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.pulls.Songkick;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.RefreshAsync;
import com.minetro.listener.app.utils.UserLocation;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

public class MainActivity extends Activity {
	
	private static dbsUtil DB;
	private static Infobar ibar;
	private static TextView mainloader;
	public static Context mContext;
	
	public static Activity mAct;
	private static SharedPreferences prefs;
	private boolean statusPref;
	
	private static String themePref;
	public static Facebook facebook;
	private static ContentValues cval = new ContentValues();
	
	private GridView providerGrid;
	
	public static boolean launching = true;
	/**
	 * Index of the first provider whose vis is 0, carried across recreation; -1 means there is
	 * nothing to restore.
	 */
	private static int lastSetPos = -1;

	public boolean removeFav = false;
	/**
	 * Time in milliseconds of the last location request; the starting 0 makes the first onResume
	 * request a location.
	 */
	private long lastrefresh = 0;

	private UpdateService ser;
	private MissedCalls missedCalls;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override 
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If no provider has vis 0, -1 is saved, so onResume restores nothing.
		lastSetPos = -1;
		for(int i=0; i < ProvidersUtil.vis_mProvs.size(); i++) {
			if(ProvidersUtil.vis_mProvs.get(i).vis == 0) {
				lastSetPos = i;
				break;
			}
		}
		outState.putInt("provSetPos", lastSetPos);
	}
	
	/**
	 * Provider list handed over from the previous instance; null means a fresh start, which
	 * triggers a full refresh in onResume.
	 */
	private static Object data = null;
	
	/**
	 * Returns the live static provider list so a recreated activity can rebind it in onResume
	 * instead of reloading.
	 */
	public Object onRetainNonConfigurationInstance() {
		return ProvidersUtil.vis_mProvs;
	}
	
	/**
	 * ser stays null until the binder delivers the UpdateService instance, and it is reset to null
	 * on disconnection.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	ser = ((UpdateService.UBinder)binder).getService();
        }
        public void onServiceDisconnected(ComponentName className) {
            ser = null;
        }
    };
    
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
        // Unbinds only when the service is reported running; the catch absorbs the exception
        // unbindService throws when this activity never bound.
        if(Commons.isServiceRunning(this) && mConnection != null) {
        	try {
        		unbindService(mConnection);
        	} catch(Exception e) {
        		//just incase
        	}
        }
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        getContentResolver().unregisterContentObserver(missedCalls);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops info bar updates and unregisters its receivers while hidden; onResume posts and
		// registers them again.
		providerGrid.setOnTouchListener(null);
		ibar.handler.removeCallbacks(ibar.mRunnable);
		ibar.unRegisters();
	}
	
	/**
	 * Sets themeRestart so the next onCreate builds the providers with a null list, then stops the
	 * info bar and finishes the activity held in mAct.
	 */
	public static void finishMe() {
		prefs.edit().putBoolean("themeRestart", true).commit();
		ibar.handler.removeCallbacks(ibar.mRunnable);
		ibar.unRegisters();
		mAct.finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Counts as a fresh launch only when FLAG_ACTIVITY_BROUGHT_TO_FRONT is absent; a MAIN
		// intent of that kind opens AppDrawer.
		boolean launch = (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
		if (Intent.ACTION_MAIN.equals(intent.getAction())  && launch)
	    {
			startActivity(new Intent(mContext.getApplicationContext(), AppDrawer.class));
			overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
	    }
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
		// Removing before posting leaves a single pending runnable, and the delay of 0 runs it at
		// once.
		ibar.handler.removeCallbacks(ibar.mRunnable);
		ibar.handler.postDelayed(ibar.mRunnable,0);
		// Closes any open Detail or Preferences screen on return here.
		if(Detail.dAct != null) {
			Detail.finishMe();
		}
		if(Preferences.c != null) {
			Preferences.c.finish();
		}
		// Registration can fail early in boot; the failure is only logged, so resume continues.
		try {
			ibar.registers();
		} catch(Exception e) {
			System.out.println("receivers before boot");
		}
		super.onResume();
		if(!Commons.isServiceRunning(this)) {
			bindService(new Intent(this, UpdateService.class), mConnection , Context.BIND_AUTO_CREATE);
		}
		System.out.println(ser);
		// Reopens the database if it was closed, replacing the shared static DB.
		if(!DB.isOpen()) {
			DB = new dbsUtil(this);
			DB.openDB();
		}
		
		cval.clear();
		cval.put("type", "fb");
		// Reads the first provs row with type fb; apikey builds a new Facebook client, and a
		// non-empty auth value restores and extends its access token.
		Cursor cur = DB.select("provs",cval,"");
		cur.moveToFirst();
		String apikey = cur.getString(cur.getColumnIndex("apikey"));
		String auth = cur.getString(cur.getColumnIndex("auth"));
		cur.close();
		facebook = new Facebook(apikey);
		if (auth != null && !auth.equals("")) {
			facebook.setAccessToken(auth);
			facebook.extendAccessTokenIfNeeded(this, null);
		}
		
		// 900000 ms is 15 minutes: resuming 10 minutes after the last request skips the location
		// lookup, while resuming after 20 minutes requests it again.
		if(System.currentTimeMillis() - lastrefresh > 900000) {
			UserLocation uLocation = new UserLocation();
			uLocation.getLocation(this, locationResult);
			
			lastrefresh = System.currentTimeMillis();
		}
		
		// With no retained data, providers are refreshed in the background; launching is true only
		// for the first resume after onCreate.
		if(data == null) {
			RefreshAsync ra = new RefreshAsync();
			ra.c = mContext;
			ra.reload = false;
			ra.execute(ProvidersUtil.availProvs(launching));
			launching = false;
			lastSetPos = -1;
		} else {
			// Rebinds the retained list; a saved position moves vis 0 from entry 0 to that entry
			// (0 and 8 match View.VISIBLE and View.GONE) and refreshes the adapter.
			ProvidersUtil.bindPager(mContext,data);
			if(lastSetPos != -1) {
				ProvidersUtil.preView = lastSetPos;
				ProvidersUtil.vis_mProvs.get(0).vis = 8;
				ProvidersUtil.vis_mProvs.get(lastSetPos).vis = 0;
				ProvidersUtil.padapt.notifyDataSetChanged();
				lastSetPos = -1;
			}
			// A pending first_reload value is cleared before its refresh starts, so it runs only
			// once.
			if(!prefs.getString("first_reload", "").equals("")) {
				String ups = prefs.getString("first_reload", "");
				prefs.edit().putString("first_reload", "").commit();
				RefreshAsync ra = new RefreshAsync();
				ra.c = mContext;
				ra.reload = false;
				ra.execute(ups);
			}
			// Clearing data makes a later resume without a configuration change do a normal
			// refresh.
			data = null;
		}

		// Retries a failed update by starting the service when a connection is available, and
		// shows the loader meanwhile.
		if(UpdateService.failedUpdate && Commons.canConnect(mContext) ) { 
			loader(true);
			Intent service = new Intent(mContext, UpdateService.class);
			mContext.startService(service);
		}
	}
	
	/**
	 * Stores a non-null location as "latitude|longitude" in the auth column of the weather row in
	 * provs; a null location is ignored.
	 */
	private static UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
		@Override
		public void gotLocation(Location location){
			if(location != null) {
				if(!DB.isOpen()) {
					DB = new dbsUtil(mContext);
					DB.openDB();
				}
				cval.clear();
				cval.put("auth", location.getLatitude() + "|" + location.getLongitude());
				DB.update("provs", cval, " where type = 'weather'");
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the position saved in onSaveInstanceState, and takes the provider list passed
		// on by the previous instance, if there is one.
		if(savedInstanceState != null) lastSetPos = savedInstanceState.getInt("provSetPos");
		data = getLastNonConfigurationInstance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Commons.setOrient(prefs.getString("orientationPref", "1"), this,true);
		
		getPrefs();
		
		// The theme is chosen before setContentView so the inflated views use it; themePref 1
		// selects dark and any other value selects light.
		if(themePref.equals("1")) {
			setTheme(R.style.Theme_Dark);			
		} else {
			setTheme(R.style.Theme_Light);					
		}		
		statusToggle(statusPref);
		setContentView(R.layout.main);
		
		mContext = this;
		mAct = this;
		// Static references let the static methods and other classes reach this instance.
		ibar = new Infobar(mContext);
		ibar.setIndicators();
		launching = true;
		
		providerGrid = (GridView) findViewById(R.id.providerGrid);
		providerGrid.setVerticalScrollBarEnabled(false);
		providerGrid.setHorizontalScrollBarEnabled(false);
		

		// The database is created here because onResume and the preference listener read from and
		// write to it.
		DB = new dbsUtil(this);
		DB.setup(this);
		missedCalls = new MissedCalls(this);
		// Watches the call log, including descendant URIs, through MissedCalls; onDestroy
		// unregisters it.
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, missedCalls);

		// For each account key, clears that source's stored content and reloads it with reload set
		// to true; provider keys rebuild the grid, and getPrefs runs last to refresh the cached
		// settings.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Compares with the cached statusPref, which getPrefs updates at the end of this
				// callback.
				if (statusPref != prefs.getBoolean("statusbarPref", true)) {
					statusToggle(prefs.getBoolean("statusbarPref", true));
				}
				if(key.equals("songuser")) {
					Songkick.clearAll(true);
					RefreshAsync ra = new RefreshAsync();
					ra.c = mContext;
					ra.reload = true;
					ra.execute("songkick");
				}
				if(key.equals("rssuser") || key.equals("rsspass")) {
					cval.clear();
					cval.put("type", "rss");
					DB.delete("provcont", cval,"");
					RefreshAsync ra = new RefreshAsync();
					ra.c = mContext;
					ra.reload = true;
					ra.execute("rss");
				}
				if(key.equals("plusaccount")) {
					cval.clear();
					cval.put("type", "google+");
					DB.delete("provcont", cval,"");
					RefreshAsync ra = new RefreshAsync();
					ra.c = mContext;
					ra.reload = true;
					ra.execute("google+");
				}
				if(key.equals("ampmPref")) {
					ibar = new Infobar(mContext);
					ibar.setIndicators();			
				}
				if(key.equals("orientationPref")) {
					Commons.setOrient(prefs.getString("orientationPref", "1"), mAct,true);
				}
				
				if(key.startsWith("provider")) {
					Providers.setup(mContext, (GridView) findViewById(R.id.providerGrid), getLayoutInflater(), null);		
				}
				getPrefs();
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
		// After a theme restart the grid is built from a null list; otherwise it reuses
		// ProvidersUtil.mProvs.
		if(prefs.getBoolean("themeRestart", false)) {
			prefs.edit().putBoolean("themeRestart", false).commit();
			Providers.setup(mContext, (GridView) findViewById(R.id.providerGrid), getLayoutInflater(), null);
		} else {
			Providers.setup(mContext, (GridView) findViewById(R.id.providerGrid), getLayoutInflater(), ProvidersUtil.mProvs);
		}   

		// The loader starts hidden until loader(true) shows it.
		mainloader = (TextView) findViewById(R.id.mainloader);
		mainloader.setVisibility(View.GONE);
		mainloader.setTypeface(constants.getAFont(this));
		mainloader.setText("\uF4BF");
	}
	
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	/**
	 * Shows the loader with a linear, fill-after animation, or hides it and clears the animation;
	 * it needs onCreate to have set mainloader and mContext.
	 */
	public static void loader(boolean loading) {
		if(loading) {
			mainloader.setVisibility(View.VISIBLE);
			AnimationSet ran = (AnimationSet) AnimationUtils.loadAnimation(mContext, R.anim.loader_next);
			ran.setInterpolator(new LinearInterpolator());
			ran.setFillAfter(true);
			mainloader.setAnimation(ran);
		} else {
			mainloader.setVisibility(View.GONE);
			mainloader.clearAnimation();
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Menu and back open AppDrawer, but the event still goes to the superclass, so back also
		// gets its default handling.
		if(keycode == KeyEvent.KEYCODE_MENU || keycode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(mContext.getApplicationContext(), AppDrawer.class));
			overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
		}
		return super.onKeyDown(keycode, event);
	}
	
	/**
	 * Caches the status bar and theme settings, which default to true and "1".
	 */
	private void getPrefs() {
		statusPref = prefs.getBoolean("statusbarPref", true);
		themePref = prefs.getString("themePref", "1");
	}
	
	/**
	 * true adds the full-screen, layout-in-screen and layout-no-limits window flags, and false
	 * clears the same three.
	 */
	public void statusToggle(boolean show) {
		if(show) {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
}
