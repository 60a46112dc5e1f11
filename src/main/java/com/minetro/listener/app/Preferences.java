/*
 * Builds and drives the app's settings screen: it loads the static preference layout, then adds
 * generated entries for the lists that bind an app to each provider, the calendar checkboxes, the
 * per-account mail label checkboxes, the K9Reader account checkboxes and the hidden items. Static
 * fields hold the activity, its preferences, the calendar and account arrays and the app lists, so
 * callbacks and later instances can reach them. onCreate must pick the theme before
 * super.onCreate, then fill the summaries once. After that, one shared-preference listener reacts
 * to each change by updating summaries, writing provider rows through dbsUtil and flagging
 * ProvidersUtil and MainActivity to reload. That listener is registered while the screen is in the
 * foreground and unregistered in onPause.
 */
package com.minetro.listener.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.minetro.listener.app.detail.Detail;
import com.minetro.listener.app.listener.GmailContract;
import com.minetro.listener.app.listener.K9Reader;
import com.minetro.listener.app.providers.ProvidersInfo;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.RefreshAsync;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Preferences extends PreferenceActivity {
	/**
	 * Database helper for this screen; onCreate opens it, and the listener, updateAppBind,
	 * insertHidden and enableHidden read and write the provs, provcont and group_items tables
	 * through it.
	 */
	private dbsUtil DB;
	/**
	 * Scratch ContentValues reused by every query and update here; each user clears it first, so
	 * keys left from an earlier select or update never leak into the next one.
	 */
	private ContentValues cval = new ContentValues();
	/**
	 * Set to this activity in onCreate; the click callbacks, getCalendars and updateAppBind use it
	 * as their Context.
	 */
	public static Activity c;
	private static Context cont;
	private static SharedPreferences prefs;
	/**
	 * The three calendar arrays are parallel: index i of each describes the same calendar row, and
	 * getCalendars fills them together. They stay null when the calendar provider returned no
	 * cursor.
	 */
	private static String[] cal_title = null;
	private static String[] cal_id = null;
	private static String[] cal_acc = null;
	/**
	 * Account names from K9Reader; null means no account category is built and the provider5
	 * branch skips the checkbox loop.
	 */
	private static String[] k9acc = null;
	/**
	 * Set asynchronously by setGmail once the account lookup returns; until then it is null and
	 * toggling provider4 touches no label categories.
	 */
	private static Account[] gmailacc = null;
	/**
	 * Length 1 acts as a not-loaded marker: onCreate calls getApps only while app_title has one
	 * slot. Because the arrays are static, a later instance of the screen reuses a list built
	 * earlier.
	 */
	private static String[] app_title = new String[1];
	private static String[] app_pack = new String[1];
	/**
	 * Kept in a field so onPause can unregister the same instance that onCreate and onResume
	 * register.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listenerS;

	/**
	 * Targets for the about1..about6 entries; LinkClickListener with type 0 maps aboutN to index
	 * N-1, so the six entries here match the six keys.
	 */
	private final String[] ab_link= {
		"http://issues.app-maker.example",
		"http://openweathermap.org",
		"http://songkick.com",
		"http://www.entypo.com",
		"http://www.font-author.example/climacons/font/",
		"https://github.com/JakeWharton/DiskLruCache"
	};

	/**
	 * Targets for license1..license4; type 1 maps licenseN to index N-1.
	 */
	private final String[] pr_link= {
		"http://www.app-maker.example/privacy.html",
		"http://creativecommons.org/licenses/by-sa/2.0/",
		"http://creativecommons.org/licenses/by-sa/3.0/",
		"http://www.apache.org/licenses/LICENSE-2.0"
	};
	
	/**
	 * Static so the long-click handler and the provider branch of the listener can reach the list
	 * and its adapter.
	 */
	private static ListView lv;
	private String appName = "";

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onCreate(Bundle icicle) {
		// Window features must be requested before any content is added, so this runs before
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();
				
		// Locks the screen to its starting orientation: rotation 0 requests portrait and any other
		// rotation (90, 180 or 270) requests landscape.
		if (display.getRotation() == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		// The theme must be set before super.onCreate so the inflated views use it. "1" (also the
		// default when unset) picks a dark style and any other value a light one. Below osVersion
		// 15 the older style variant is used.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getString("themePref", "1").equals("1")) {
			if (constants.osVersion < 15) {
				setTheme(R.style.ThemePref_DarkPre);
			} else {
				setTheme(R.style.ThemePref_Dark);
			}
		} else {
			if (constants.osVersion < 15) {
				setTheme(R.style.ThemePref_LightPre);
			} else {
				setTheme(R.style.ThemePref_Light);
			}
		}
		
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
		c = this;
		DB = new dbsUtil(this);
		// If the first helper is not open, a fresh helper is created and opened explicitly before
		// any select runs.
		if (!DB.isOpen()) {
			DB = new dbsUtil(this);
			DB.openDB();
		}
		cont = this;
		
		if (app_title.length == 1) {
			getApps();
		}
		
		// For each provider 1..11 this builds a list keyed "applistN", offers every launcher app,
		// and preselects the package stored in the provs row whose _id is N. For example, i = 3
		// gives key "applist3" and a dialog title built from providerName[2].
		for (int i = 1; i <= 11; i++) {
			PreferenceCategory cat1 = (PreferenceCategory) findPreference("provcat" + i);
			ListPreference listPref = new ListPreference(this);
			listPref.setKey("applist" + i);
			listPref.setEntries(app_title);
			listPref.setEntryValues(app_pack);
			listPref.setDialogTitle("Bind: " + constants.providerName[i - 1]);
			listPref.setTitle("Bind application");
			
			// set the values
			cval.clear();
			cval.put("_id", Integer.valueOf(i));
			
			// The cursor is read right after moveToFirst, so each _id from 1 to 11 is expected to
			// have a provs row.
			Cursor cur = DB.select("provs", cval, "");
			cur.moveToFirst();

			String pack = cur.getString(cur.getColumnIndex("pack"));
			cur.close();
			
			// A null or empty pack means no binding: the summary shows "none selected" and the
			// default becomes app_pack[0], the "(none)" entry's empty package.
			if (pack == null || pack.equals("")) {
				listPref.setSummary(R.string.noneSelected);
				listPref.setDefaultValue(app_pack[0]);
			} else {
				listPref.setSummary(Commons.getAppName(this, pack));
				listPref.setDefaultValue(pack);
			}
			
			// A provider with no provcatN category in the layout still gets a list built, but it
			// is never shown.
			if (cat1 != null) {
				cat1.addPreference(listPref);
			}
		}

		getCalendars();
		
		// Adds a "Calendars to show" header and one checkbox per calendar, keyed "calid_<id>"
		// (calendar id 7 gives "calid_7") and checked by default. The boxes are enabled only while
		// provider3 is on; the listener's provider3 branch keeps this in step later.
		if (cal_title != null) {
			PreferenceScreen catcal = (PreferenceScreen) findPreference("provider3_sum");
			PreferenceCategory category = new PreferenceCategory(this);
			category.setLayoutResource(R.layout.preference_category);
			category.setTitle("Calendars to show");
			catcal.addPreference(category);
			
			boolean optin = prefs.getBoolean("provider3", false);

			for (int i = 0; i < cal_id.length; i++) {
				CheckBoxPreference check = new CheckBoxPreference(this); 
				check.setTitle(cal_title[i]);
				check.setSummary(cal_acc[i]);
				check.setChecked(prefs.getBoolean("calid_" + cal_id[i], true));
				check.setKey("calid_" + cal_id[i]);
				
				if (optin) {
					check.setEnabled(true);
				} else {
					check.setEnabled(false);
				}
				
				category.addPreference(check);
			}
		}
		
		// The account lookup is asynchronous, so the label categories appear only when its
		// callback reaches setGmail, after onCreate has returned.
		getGmailAccounts(this);
		
		// The Google+ account list offers every Google account on the device.
		Account[] plusacc = AccountManager.get(this).getAccountsByType("com.google");
		String[] plusnames = new String[plusacc.length];
		for (int i = 0; i < plusacc.length; i++) {
			plusnames[i] = plusacc[i].name;
		}
		// Entries and values are both account names, so the stored "plusaccount" value is the name
		// itself; the listener shows it directly as the summary.
		ListPreference pluslist = (ListPreference) findPreference("plusaccount");
		pluslist.setEntries(plusnames);
		pluslist.setEntryValues(plusnames);
		
		// Each account gets a checkbox keyed "k9acc_<name>", checked by default and enabled only
		// while provider5 is on.
		k9acc = K9Reader.getAccounts(this);
			
		if (k9acc != null) {
			PreferenceScreen catcal = (PreferenceScreen) findPreference("provider5_sum");
			PreferenceCategory category = new PreferenceCategory(this);
			category.setLayoutResource(R.layout.preference_category);
			category.setTitle("Accounts to show");
			catcal.addPreference(category);
			
			boolean optin = prefs.getBoolean("provider5", false);

			for (int i = 0; i < k9acc.length; i++) {
				CheckBoxPreference check = new CheckBoxPreference(this); 
				check.setTitle(k9acc[i]);
				check.setChecked(prefs.getBoolean("k9acc_" + k9acc[i], true));
				check.setKey("k9acc_" + k9acc[i]);
				
				if (optin) {
					check.setEnabled(true);
				} else {
					check.setEnabled(false);
				}
				
				category.addPreference(check);
			}
		}
		
		lv = getListView();
		lv.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		ViewGroup parent = (ViewGroup) lv.getParent();
        parent.setPadding(10, 0, 10, 0);
        
        PreferenceScreen hiddenPref = (PreferenceScreen) findPreference("hiddenPref");
        PreferenceScreen fblogin = (PreferenceScreen) findPreference("fb_login");
        PreferenceScreen fblogout = (PreferenceScreen) findPreference("fb_logout");
        PreferenceScreen clearrss = (PreferenceScreen) findPreference("clearrss");
        PreferenceScreen about1 = (PreferenceScreen) findPreference("about1");
      
        // The hidden-items screen is enabled only when group_items holds rows with group_id -1,
        // and only then are their checkboxes added.
        if (enableHidden()) {
        	hiddenPref.setEnabled(true);
        	
			insertHidden();
        } else {
        	hiddenPref.setEnabled(false);
        }
        
        updateSummaries();
        
        // The about1 title becomes the app label plus version name, for example label "X" with
        // version "1.2" gives "X 1.2". If the package lookup fails, pi stays null and the title is
        // left as in the layout.
        PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			
		}
		if (pi != null) {
			appName = pi.applicationInfo.loadLabel(getPackageManager()) + " " + pi.versionName;
			about1.setTitle(appName);
		}
        
        // i runs 1..4, binding license1..license4 to pr_link[0..3] through type 1.
        for (int i = 1; i < 5; i++) {
  			PreferenceScreen priv = (PreferenceScreen) findPreference("license" + i);
  			priv.setOnPreferenceClickListener(new LinkClickListener(i, 1));
          }
                
        // i runs 1..6, binding about1..about6 to ab_link[0..5] through type 0.
        for (int i = 1; i < 7; i++) {
			PreferenceScreen priv = (PreferenceScreen) findPreference("about" + i);
			priv.setOnPreferenceClickListener(new LinkClickListener(i, 0));
        }
        
        // The login and logout entries open the same FacebookLogin activity and differ only in the
        // boolean extra they put. overridePendingTransition(0,0) suppresses the switch animation.
        fblogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(c.getApplicationContext(), FacebookLogin.class);
				intent.putExtra("login", false);
				c.startActivity(intent);
				overridePendingTransition(0,0);
				return true;
			}
        });
        
        fblogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(c.getApplicationContext(), FacebookLogin.class);
				intent.putExtra("logout", true);
				c.startActivity(intent);
				overridePendingTransition(0,0);
				return true;
			}
        });        
        
        // Blanks the stored auth and token on every provs row of type rss, then starts a
        // RefreshAsync for "rss" with reload set. Its context field must be assigned before
        // execute.
        clearrss.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				cval.clear();
				cval.put("auth", "");
				cval.put("token", "");
				DB.update("provs", cval, " where type = 'rss'");
				
				Toast.makeText(c, "Data removed!", Toast.LENGTH_SHORT).show();
				
	  			RefreshAsync ra = new RefreshAsync();
				ra.c = cont;
				ra.reload = true;
				ra.execute("rss");
				return true;
			}
        });        
        
        // Only a long press on the item second from the end acts; with 20 items that is position
        // 18. It wipes all saved data, zeroes each provider's count and reading flag, and sets
        // UpdateService.failedUpdate. Returning false leaves the long click unconsumed.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	if (position == lv.getCount() - 2) {
        			DB.cleanAllSaved();
        			
        			for (int z = 0; z < ProvidersUtil.mProvs.size(); z++) {
        				ProvidersInfo pi = ProvidersUtil.mProvs.get(z);
        				pi.count = 0;
        				pi.reading = false;
        			}        			
        			ProvidersUtil.padapt.notifyDataSetChanged();
        			
        			UpdateService.failedUpdate = true;
        			
        			Toast.makeText(c, "Data removed!", Toast.LENGTH_SHORT).show();
            	}

                return false;
            }
        });        
               
		// One dispatcher for every key. The branches are independent ifs, so a single key can hit
		// several of them; for example "provider3" runs its own branch and then the generic
		// "provider" summary branch.
		listenerS = new SharedPreferences.OnSharedPreferenceChangeListener() {
			Activity activity = Preferences.c;				
			public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
				if (key.equals("themePref") || key.equals("animPref")) {
					ListPreference prefList = (ListPreference) findPreference(key);		
					// The summary is the entry at the index of the stored value. If the stored
					// value matches no entry, findIndexOfValue returns -1 and the array lookup
					// throws.
					prefList.setSummary(prefList.getEntries()[prefList.findIndexOfValue(prefs.getString(key, "2"))]);
					
					// A theme change finishes MainActivity, AppDrawer, Detail and this screen,
					// then starts MainActivity with CLEAR_TOP and NEW_TASK so every screen is
					// recreated with the new style.
					if (key.equals("themePref")) {
						if (MainActivity.mAct != null) { 
							MainActivity.finishMe();
						}
						
						if (AppDrawer.aAct != null) { 
							AppDrawer.finishMe();
						}
						
						if (Detail.dAct != null) { 
							Detail.dAct.finish();
						}
						
						finish();				
						Intent intent = new Intent(activity, MainActivity.class); 
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
					}
				}
				
				// Beyond the summary, the chosen package is written to the matching provider row;
				// the position comes from the key, so "applist11" gives 11.
				if (key.startsWith("applist")) {
					ListPreference prefList = (ListPreference) findPreference(key);
					
					if (prefs.getString(key, "").equals("")) {
						prefList.setSummary(R.string.noneSelected);
					} else {
						prefList.setSummary(prefList.getEntries()[prefList.findIndexOfValue(prefs.getString(key, ""))]);
					}
					
					updateAppBind(prefs.getString(key, ""), Integer.parseInt(key.replace("applist", "")));
				}
				
				if (key.equals("songuser")) {
					EditTextPreference su = (EditTextPreference) findPreference("songuser"); 
					su.setSummary(su.getText());
				}
	
				// Changing either RSS credential drops the stored rss auths; only the user field
				// shows a summary.
				if (key.equals("rssuser") || key.equals("rsspass")) {
					DB.removeAuths("rss");
					
					if (key.equals("rssuser")) {
						EditTextPreference su = (EditTextPreference) findPreference("rssuser"); 
						su.setSummary(su.getText());
					}
				}
				
				// Switching the account drops stored google+ auths and resets lastpagePlus, so the
				// next load starts over for the new account.
				if (key.equals("plusaccount")) {
					DB.removeAuths("google+");		
					prefs.edit().putString("lastpagePlus", "").commit();
					
					ListPreference su = (ListPreference) findPreference(key); 
					su.setSummary(prefs.getString(key, ""));
				}
				
				if (key.equals("ampmPref") || key.equals("fontPref")) {
					// this options require change the adapter, so delete the count, and reload all the providers
					for (int z = 0; z < ProvidersUtil.mProvs.size(); z++) {
						ProvidersInfo pi = ProvidersUtil.mProvs.get(z);
						pi.count = 0;
						pi.reading = false;
					}        			
					ProvidersUtil.padapt.notifyDataSetChanged();
					MainActivity.launching = true;
				}
					
				// Every "refreshN" key shows its entry (default "3") and starts UpdateService.
				if (key.startsWith("refresh")) {
					ListPreference prefList = (ListPreference) findPreference(key);
					prefList.setSummary(prefList.getEntries()[prefList.findIndexOfValue(prefs.getString(key, "3"))]); 
					
					Intent service = new Intent(cont, UpdateService.class);
					cont.startService(service);
				}
				
	            if (key.equals("orientationPref")) {
					ListPreference prefList = (ListPreference) findPreference(key);					
					prefList.setSummary(prefList.getEntries()[prefList.findIndexOfValue(prefs.getString(key, "1"))]);
				}
	            
	            if (key.equals("iconSize")) {
					ListPreference prefList = (ListPreference) findPreference(key);					
					prefList.setSummary(prefList.getEntries()[prefList.findIndexOfValue(prefs.getString(key, "46"))]);
				}
				
				// Enables or disables each calendar checkbox to match provider3, then tells the
				// provider adapter and MainActivity to reload.
				if (key.equals("provider3")) {
					if (cal_id != null && cal_id.length > 0) {
						boolean optin = prefs.getBoolean("provider3", false);
									
						for (int i = 0; i < cal_id.length; i++) {
							CheckBoxPreference check = (CheckBoxPreference) findPreference("calid_" + cal_id[i]);
							
							if (optin) {
								check.setEnabled(true);
							} else {
								check.setEnabled(false);
							}
						}
					}
					
					ProvidersUtil.padapt.notifyDataSetChanged();
					MainActivity.launching = true;
				}
						
				// Label categories are found by their "gaccheader_<name>" key; disabling a
				// category also disables the checkboxes inside it.
				if (key.equals("provider4")) {
					if (gmailacc != null && gmailacc.length > 0) {
						boolean optin = prefs.getBoolean("provider4", false);
									
						for (int i = 0; i < gmailacc.length; i++) {
							PreferenceCategory check = (PreferenceCategory) findPreference("gaccheader_" + gmailacc[i].name);
							
							if (optin) {
								check.setEnabled(true);
							} else {
								check.setEnabled(false);
							}
						}
					}
				}
				
				if (key.startsWith("gmacc_")) {
					ProvidersUtil.padapt.notifyDataSetChanged();
					MainActivity.launching = true;
				}
				
				if (key.equals("provider5")) {
					if (k9acc != null && k9acc.length > 0) {
						boolean optin = prefs.getBoolean("provider5", false);
									
						for (int i = 0; i < k9acc.length; i++) {
							CheckBoxPreference check = (CheckBoxPreference) findPreference("k9acc_" + k9acc[i]);
							
							if (optin) {
								check.setEnabled(true);
							} else {
								check.setEnabled(false);
							}
						}
					}
				
					// remove the cache count for this items!!!!
					cval.clear();
					cval.put("type", "k9mail");
					DB.delete("provcont", cval, "");
				}
				
				if (key.startsWith("k9acc_")) {
					// remove the cache count for this items!!!!
					cval.clear();
					cval.put("type", "k9mail");
					DB.delete("provcont", cval, "");
				}
				
				// Weather days and calendar selections change what providers display, so the
				// adapter is refreshed and MainActivity is marked to relaunch its data.
				if (key.equals("weatherDays") || key.startsWith("calid_")) {
					ProvidersUtil.padapt.notifyDataSetChanged();
					MainActivity.launching = true;
				}
				
				// Any key starting with "provider" looks up "<key>_sum", so every such key needs a
				// matching screen. Here a missing value counts as enabled. The screen's own list
				// adapter is refreshed so the new summary appears.
				if (key.startsWith("provider")) {
					PreferenceScreen prov = (PreferenceScreen) findPreference(key + "_sum"); 
					if (prefs.getBoolean(key, true)) {
						prov.setSummary(R.string.pref_enabled);
					} else {
						prov.setSummary(R.string.pref_disabled);
					}
					
					BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
					adapter.notifyDataSetChanged();		
					ProvidersUtil.padapt.notifyDataSetChanged();
					MainActivity.launching = true;
				}
			}
		};
		
		prefs.registerOnSharedPreferenceChangeListener(listenerS);							
	}
	    
    /**
     * Works out whether the chosen package can serve provider position 1..5, stores the result as
     * capable "1" or "0", and writes it with pack to the provs row whose type is
     * providerName[position - 1]. Any other position keeps "0". An empty pack from "(none)"
     * matches no activity, so it stores "0".
     */
    private void updateAppBind(String pack, int position) {
    	String cap = "0";
    	
		if (position == 1) { // check if the app is capable to make phone
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setType("vnd.android.cursor.dir/calls");
			// Only the packages of activities that resolve this intent count; pack must equal one
			// of them, and the loop stops at the first match.
			List<ResolveInfo> infos = c.getPackageManager().queryIntentActivities(intent, 0);

			for (int g = 0; g < infos.size(); g++) {
				ResolveInfo w = infos.get(g);
				if (w.activityInfo.packageName.equals(pack)) {
					cap = "1";
					break;
				}
			}
		}
				
		if (position == 2) { // check if the app is capable to make sms
			Uri uri = Uri.parse("content://mms-sms/conversations/");

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			List<ResolveInfo> infos = c.getPackageManager().queryIntentActivities(intent, 0);

			for (int g = 0; g < infos.size(); g++) {
				ResolveInfo w = infos.get(g);
				if (w.activityInfo.packageName.equals(pack)) {
					cap = "1";
					break;
				}
			}
		}
		
		if (position == 3) { // check if the app is capable to open calendar events
			// The built-in calendar package is counted capable without querying the activities.
			if (!pack.equals("com.android.calendar")) {
				Uri uri = Uri.parse("content://com.android.calendar/events/");

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				List<ResolveInfo> infos = c.getPackageManager().queryIntentActivities(intent, 0);

				for (int g = 0; g < infos.size(); g++) {
					ResolveInfo w = infos.get(g);
					if (w.activityInfo.packageName.equals(pack)) {
						cap = "1";
						break;
					}
				}
			} else {
				cap = "1";
			}
		}
				
		// Positions 4 and 5 skip the intent check and accept one fixed package each.
		if (position == 4) { // only the Gmail app is capable for this mail provider
			if (pack.equals("com.google.android.gm")) {
				cap = "1";
			}
		}
		
		if (position == 5) { // only the K-9 app is capable for this mail provider
			if (pack.equals("com.fsck.k9")) {
				cap = "1";
			}
		}
			
		cval.clear();
		cval.put("pack", pack);
		cval.put("capable", cap);
		DB.update("provs", cval, " where type = '" + constants.providerName[position - 1] + "'");
    }

    /**
     * Reads the id, display name and account of each calendar into the static arrays. Below
     * osVersion 15 the older column names are used. Columns are read by position, so the order in
     * COLS2 must stay id, name, account. An empty cursor yields zero-length arrays, so the header
     * is still added but with no checkboxes.
     */
    private void getCalendars() {
    	String dname = "calendar_displayName";
    	String aname = "account_name";
    	
    	if (constants.osVersion < 15) {
    		dname = "displayName";
    		aname = "_sync_account";
    	}
    	
    	String[] COLS2 = {"_id", dname, aname};
    	Uri.Builder builder2 = Uri.parse("content://com.android.calendar/calendars").buildUpon();
		Cursor cur2 = c.getContentResolver().query(builder2.build(), COLS2, null, null, null);

		if (cur2 != null) {
			cur2.moveToFirst();

			int cc = cur2.getCount();
			
			cal_title = new String[cc];
			cal_id = new String[cc];
			cal_acc = new String[cc];
			
			for (int i = 0; i < cc; i++) {
				cal_title[i] = cur2.getString(1);
				cal_id[i] = cur2.getString(0);
				cal_acc[i] = cur2.getString(2);
				cur2.moveToNext();
			}
			
			cur2.close();
		}
    }
    
    /**
     * Asks AccountManager for accounts of type "com.google" that have the mail feature. With a
     * null handler the callback runs on the main thread, so setGmail can touch preferences. A
     * cancelled or failed lookup leaves accounts null. setGmail is called only when
     * GmailContract.canReadLabels allows it.
     */
    private void getGmailAccounts(Context c) {
    	String[] FEATURES_MAIL = new String[] {"service_mail"};

    	AccountManager.get(c).getAccountsByTypeAndFeatures("com.google", FEATURES_MAIL, new AccountManagerCallback<Account[]>() {
            public void run(AccountManagerFuture<Account[]> future) {

                Account[] accounts = null;
                try {
                    accounts = future.getResult();
                } catch (OperationCanceledException e) {
                    
                } catch (IOException e) {
                   
                } catch (AuthenticatorException e) {
                   
                }
                if (GmailContract.canReadLabels(c)) { 
                	setGmail(accounts);
                }
             }
           }, null);
    }
    
    /**
     * For each account, adds under provider4_sum a category keyed "gaccheader_<name>" and, inside
     * it, one checkbox per label except "^all". Keys join account and canonical label, for example
     * account "acct" and label "L" give "gmacc_acct_L". Boxes are checked by default. Categories
     * follow provider4's current state. A null array only clears gmailacc.
     */
    private void setGmail(Account[] acc) {
    	gmailacc = acc;
    	
    	if (acc != null) {
			
    		boolean optin = prefs.getBoolean("provider4", false);

    		for (int i = 0; i < acc.length; i++) {
    			PreferenceScreen catcal = (PreferenceScreen) findPreference("provider4_sum");
    			PreferenceCategory category = new PreferenceCategory(this);
    			category.setLayoutResource(R.layout.preference_category);
    			category.setKey("gaccheader_" + acc[i].name);
    			category.setTitle("Labels: " + acc[i].name);
    			if (optin) {
    				category.setEnabled(true);
    			} else {
    				category.setEnabled(false);
    			}
    			catcal.addPreference(category);

    			Cursor c = getContentResolver().query(GmailContract.Labels.getLabelsUri(acc[i].name),
    					null, null, null, null);

    			while (c.moveToNext()) {
    				int canonicalNameIndex = c.getColumnIndexOrThrow("canonicalName");
    				String labelc = c.getString(canonicalNameIndex);
    				
    				if (!labelc.equals("^all")) {
    					CheckBoxPreference check = new CheckBoxPreference(this); 
    					check.setTitle(GmailContract.Labels.getLabelName(labelc));
    					check.setChecked(prefs.getBoolean("gmacc_" + acc[i].name + "_" + labelc, true));
    					check.setKey("gmacc_" + acc[i].name + "_" + labelc);
    					category.addPreference(check);
    				}
    			}
    			c.close();
    		}
    	}
    }
    
    /**
     * Collects launcher activities sorted by display name, with slot 0 reserved for "(none)" and
     * an empty package. Three apps give arrays of length 4, whose values 1..3 are package names.
     * Two activities from one package produce two entries with the same value.
     */
    private void getApps(){
    	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		 
		List<ResolveInfo> apps = getPackageManager().queryIntentActivities(mainIntent, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(getPackageManager()));
		
		if (apps != null) {
			int count = apps.size();
			
			app_title = new String[count + 1];
			app_pack = new String[count + 1];
			
			app_title[0] = "(none)";
			app_pack[0] = "";
			
			for (int i=0; i < count; i++) {
				ResolveInfo info = apps.get(i);
				app_title[i + 1] = info.loadLabel(getPackageManager()).toString();
				app_pack[i + 1] = info.activityInfo.applicationInfo.packageName;
			}
		}
    }
      
    @Override
    protected void onPause() {
    	super.onPause();
        // This stops preference edits from reaching this screen's listener once it leaves the
        // foreground; onResume registers it again.
        prefs.unregisterOnSharedPreferenceChangeListener(listenerS);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onResume() {
    	super.onResume();
    	prefs.registerOnSharedPreferenceChangeListener(listenerS);
		overridePendingTransition(0,0); // disable transition!!!!
		overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
    }
  
    /**
     * The listener reacts only to changes, so this sets the startup summaries directly. The
     * refresh6..refresh11 lists may be absent from the layout and are null-checked; the theme,
     * orientation, icon size, songuser and rssuser entries are expected to exist.
     */
    private void updateSummaries() {
    	ListPreference prefList = (ListPreference) findPreference("themePref");
		prefList.setSummary(prefList.getEntries()[prefList.findIndexOfValue(prefs.getString("themePref", "2"))]);
    	ListPreference prefList1 = (ListPreference) findPreference("orientationPref");
		prefList1.setSummary(prefList1.getEntries()[prefList1.findIndexOfValue(prefs.getString("orientationPref", "1"))]);
		ListPreference prefList2 = (ListPreference) findPreference("iconSize");
		prefList2.setSummary(prefList2.getEntries()[prefList2.findIndexOfValue(prefs.getString("iconSize", "46"))]);
		ListPreference prefList3 = (ListPreference) findPreference("refresh6");
		if (prefList3 != null) {
			prefList3.setSummary(prefList3.getEntries()[prefList3.findIndexOfValue(prefs.getString("refresh6", "3"))]);
		}
		ListPreference prefList4 = (ListPreference) findPreference("refresh7");
		if (prefList4 != null) {
			prefList4.setSummary(prefList4.getEntries()[prefList4.findIndexOfValue(prefs.getString("refresh7", "3"))]);
		}
		ListPreference prefList5 = (ListPreference) findPreference("refresh8");
		if (prefList5 != null) {
			prefList5.setSummary(prefList5.getEntries()[prefList5.findIndexOfValue(prefs.getString("refresh8", "3"))]);
		}
		ListPreference prefList6 = (ListPreference) findPreference("refresh9");
		if (prefList6 != null) {
			prefList6.setSummary(prefList6.getEntries()[prefList6.findIndexOfValue(prefs.getString("refresh9", "3"))]);
		}
		ListPreference prefList7 = (ListPreference) findPreference("refresh11");
		if (prefList7 != null) {
			prefList7.setSummary(prefList7.getEntries()[prefList7.findIndexOfValue(prefs.getString("refresh11", "3"))]);
		}
		
    	// At startup a provider with no stored value reads as disabled.
    	for (int i = 1; i <= 11; i++) {
			PreferenceScreen prov = (PreferenceScreen) findPreference("provider" + i + "_sum");
			if (prov != null) {
				if (prefs.getBoolean("provider" + i, false)) {
					prov.setSummary(R.string.pref_enabled);
				} else {
					prov.setSummary(R.string.pref_disabled);
				}
			}
		} 		    	
    	
		EditTextPreference su = (EditTextPreference) findPreference("songuser"); 
		su.setSummary(su.getText());

		EditTextPreference su1 = (EditTextPreference) findPreference("rssuser"); 
		su1.setSummary(su1.getText());
    }
    
    /**
     * Adds one pre-checked box per group_items row with group_id -1, ordered by label. Keys have
     * the form "package:<pack>|<_id> <random>".
     */
    private void insertHidden() {
    	final PreferenceCategory pc = (PreferenceCategory) findPreference("hiddenPrefCat");
    	
		cval.clear();
		cval.put("group_id", "-1");
		
        Cursor c = DB.select("group_items", cval, " order by label");
        
        c.moveToFirst();       
                
        for (int i = 0; i < c.getCount(); i++) {
        	CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
        	
          	Random generator = new Random();
          	int rnd=generator.nextInt(); // only to make the key unique!
          	
        	checkboxPref.setKey("package:" + c.getString(c.getColumnIndex("pack")) + "|" + c.getString(c.getColumnIndex("_id")) + " " + rnd);
        	checkboxPref.setTitle(c.getString(c.getColumnIndex("label")));
        	checkboxPref.setChecked(true);
        	
        	pc.addPreference(checkboxPref);
        	
        	// Any change, which here means unchecking, removes the box from the category at once.
        	// Returning true still lets the new value be saved under its key.
        	checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        		public boolean onPreferenceChange(Preference preference, Object newValue) {
        			pc.removePreference(preference);
        			return true;
        		}
        	});
        	
        	c.moveToNext();        
        }
        c.close();
    }
    
    /**
     * Returns true when at least one group_items row has group_id -1. The cursor is closed on both
     * paths.
     */
    private boolean enableHidden() {
        cval.clear();
		cval.put("group_id", "-1");
		
        Cursor c = DB.select("group_items", cval, "");
        
        c.moveToFirst();
        
        if (c.getCount() > 0) { 
        	c.close();
        	return true;
        } else {
        	c.close();
        	return false;
        }
    }
    
    /**
     * Opens one fixed link per entry: the 1-based number given at construction becomes a
     * zero-based index. Type 0 reads ab_link and any other type reads pr_link. Opening goes
     * through a chooser, and returning false leaves the click unconsumed.
     */
    private class LinkClickListener implements Preference.OnPreferenceClickListener {
    	private int pos;
    	private int type;
    	
        public LinkClickListener(int p, int t) {
        	pos = p - 1;
        	type = t;
        }
               
		@Override
        public boolean onPreferenceClick(Preference preference) {
			Uri uri;
			if (type == 0) {
				uri = Uri.parse(ab_link[pos]);
			} else {
				uri = Uri.parse(pr_link[pos]);
			}
			 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		     startActivity(Intent.createChooser(intent, "Open"));
		     overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
        return false;
		} 
    } 
}
