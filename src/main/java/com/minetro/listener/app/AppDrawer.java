/*
 * Shows a themed app drawer: a grid of launchable apps loaded through AppContentLoader, plus a
 * helper grid of groups and drop targets that appear on long press for hiding, deleting or
 * grouping apps. onCreate restores the sorted list from the retained instance or the saved bundle,
 * applies the theme, sets up buttons, the loader and a preference listener. onResume then either
 * rebuilds the grids from the restored list or starts AppsAsync, which loads apps off the UI
 * thread and calls setupApps(true). Package broadcasts clear the grid and start a fresh load.
 * Static fields (aAct, gv, appAdapter, apploader) carry state to the static methods, so onCreate
 * and setupApps must have run before those are called.
 */
package com.minetro.listener.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetro.listener.app.drawer.AppAdapter;
import com.minetro.listener.app.drawer.AppContentLoader;
import com.minetro.listener.app.drawer.AppDrag;
import com.minetro.listener.app.drawer.AppDragSource;
import com.minetro.listener.app.drawer.AppGrid;
import com.minetro.listener.app.drawer.AppParcel;
import com.minetro.listener.app.drawer.AppTarget;
import com.minetro.listener.app.drawer.ApplicationInfo;
import com.minetro.listener.app.drawer.DragControl;
import com.minetro.listener.app.drawer.DropView;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.util.ArrayList;

public class AppDrawer extends Activity implements View.OnLongClickListener, View.OnClickListener {

	/**
	 * Set in onCreate to the running activity so static methods such as finishMe can reach it.
	 */
	public static Activity aAct;
	public static Context aContext;
	private SharedPreferences prefs;
	private dbsUtil DB;
	/**
	 * Both stay null until setupApps runs: appAdapter feeds gv, and appAdapterHelper feeds the
	 * helper grid with apploader.groupArray().
	 */
	public static AppAdapter appAdapter, appAdapterHelper;
	/**
	 * Reused scratch values for database queries, cleared before each new set of columns is put
	 * in.
	 */
	private ContentValues cval = new ContentValues();
	public static AppGrid gv;
	private static AppGrid helper;
	private DragControl mDragController;
	private AppDrag mDragLayer;
	/**
	 * True only when the sorted list was restored in onCreate; onResume rebuilds the grids from it
	 * once and then clears it.
	 */
	private boolean reload = false;
	private static AppTarget appDelete, appHide, setgroup;
	private static LinearLayout appstripe;

	// STYLES
	private static String themePref = "";
	private static ColorStateList pressed_light;
	private static TextView setapp, setall, closeall;

	/**
	 * True from AppsAsync.onPreExecute to onPostExecute; the package receiver checks it so a
	 * broadcast during a load does not start a second load.
	 */
	public static boolean loading = false;

	// Loaders
	private static TextView appsloader;
	private static AppContentLoader apploader;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	/**
	 * Empties the loader, then finishes whichever activity aAct holds, so onCreate must have run
	 * first.
	 */
	public static void finishMe() {
		apploader.empty();
		aAct.finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		this.overridePendingTransition(R.anim.detail_fade_in,
				R.anim.detail_fade_out);
		// Reopens the database when it reports closed, so the preference listener's select and
		// delete run on an open handle.
		if (!DB.isOpen()) {
			DB = new dbsUtil(this);
			DB.openDB();
		}
		// A restored list is reused without reloading, and the grids are rebuilt only when reload
		// says it came from a restore; with no list at all a background load starts.
		if (AppContentLoader.mSorted != null) {
			if (reload) {
				setupApps(false);
				reload = false;
			}
		} else {
			AppsAsync as = new AppsAsync();
			as.execute("", "");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		// Undoes both registrations made in onCreate, one listener and one receiver per created
		// instance.
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
		unregisterReceiver(mApplicationsReceiver);
	}

	public Object onRetainNonConfigurationInstance() {
		// Hands the loaded list across a configuration change; onCreate reads it back through
		// getLastNonConfigurationInstance.
		return AppContentLoader.mSorted;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saved only when apps are loaded and the "anycache" preference is on (default true);
	    // onCreate reads the bundle only when no retained instance exists.
	    if (AppContentLoader.mSorted != null && prefs.getBoolean("anycache", true)) {
	    	AppParcel obj = new AppParcel();
	    	obj.setArrList(AppContentLoader.mSorted);
	    	outState.putParcelableArrayList("allapps", obj.getArrList());
	    	outState.putBoolean("reload", true);
	    }
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allapps in Instance state? If yes :)
		AppContentLoader.mSorted = (ArrayList<ApplicationInfo>) getLastNonConfigurationInstance();
		// The retained instance takes priority; the bundle is checked only when that returned
		// null.
		if (AppContentLoader.mSorted != null) {
			reload = true;
		}
		if (AppContentLoader.mSorted == null && savedInstanceState != null) {
			AppContentLoader.mSorted = savedInstanceState.getParcelableArrayList("allapps");
			reload = savedInstanceState.getBoolean("reload");
		}

		// The window feature and the theme are set before setContentView so that they apply to the
		// inflated layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Commons.setOrient(prefs.getString("orientationPref", "1"), this, true);
		themePref = prefs.getString("themePref", "1");
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		if (themePref.equals("1")) {
			this.setTheme(R.style.Theme_Dark);
		} else {
			this.setTheme(R.style.Theme_Light);
		}
		setContentView(R.layout.appdrawer);
		// Basics
		DB = new dbsUtil(this);
		// Registered before any load so that package changes during the first load are also seen.
		registerIntentReceivers();
		aContext = this;
		aAct = this;
		// Runs after setContentView because it looks up views by id.
		setupButtons();

		// All apps fetch here
		apploader = new AppContentLoader(aContext);

		// Settings Change Listener
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(
					SharedPreferences prefs, String key) {
				// App uninstalled remove drop view app
				if (key.startsWith("package:")) {
					// Keys look like "package:" followed by pack|id and optional text after a
					// space, e.g. "package:com.x|7 extra" becomes "com.x|7 extra", then "com.x|7",
					// then info = ["com.x", "7"].
					String[] info = key.replace("package:", "").split(" ")[0]
							.split("\\|");
					cval.clear();
					cval.put("pack", info[0]);
					cval.put("_id", info[1]);
					cval.put("group_id", "-1");
					// Reads the stored activity name of the ungrouped row (group_id -1) before
					// deleting it, because hiddenRemove needs both package and activity.
					Cursor c = DB.select("group_items", cval, "");
					c.moveToFirst();
					String action = c.getString(c.getColumnIndex("activity"));
					c.close();
					cval.clear();
					cval.put("pack", info[0]);
					cval.put("_id", info[1]);
					cval.put("group_id", "-1");
					DB.delete("group_items", cval, "");
					if (AppContentLoader.mSorted != null)
						apploader.hiddenRemove(info[0], action);
				}
				if (key.equals("app_margins")) {
					// gv and helper are assigned in setupApps, so this branch expects the grids to
					// exist already.
					gv.setMarginOn(prefs.getBoolean("app_margins", false));
					helper.setMarginOn(prefs.getBoolean("app_margins", false));
				}
				if (key.equals("app_one")) {
					if(AppContentLoader.mSorted != null)
						apploader.closeAll();
				}
				if(key.equals("orientationPref")) {
					Commons.setOrient(prefs.getString("orientationPref", "1"), aAct, true);
				}
				if(key.equals("iconSize")){
					// Clearing the cache and list and nulling mSorted makes the next onResume take
					// the AppsAsync path, which reloads icons at the new size.
					appAdapter.clearCache();
					appAdapter.clear();
					AppContentLoader.mSorted = null;
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Helper function to create grids from apps
	 */
	@SuppressLint("NewApi")
	private void setupApps(boolean reload) {

		// Binds both grids, sets columns from the current orientation, builds the main adapter
		// from a freshly sorted loader list when reload is true or from the static list otherwise,
		// animates the grid in, wires dragging, and fills the helper grid with groups.
		LayoutInflater inflater = (LayoutInflater) aContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gv = (AppGrid) findViewById(R.id.appgrid);
		helper = (AppGrid) findViewById(R.id.appgrid_helper);
		
		int or = getResources().getConfiguration().orientation;
		gv.setCols(or);
		helper.setCols(or);

		// With cache Not reload apps!
		if (reload) {
			appAdapter = new AppAdapter(aContext, apploader.getSortedApps(), inflater);
		} else {
			appAdapter = new AppAdapter(aContext, AppContentLoader.mSorted, inflater);
		}
		gv.setAdapter(appAdapter);
		gv.setMarginOn(prefs.getBoolean("app_margins", false));
		gv.gridAnimate(AnimationUtils.loadAnimation(this, R.anim.drawer_slidehome_in));

		// Draggable layer
		mDragController = new DragControl(this);
		mDragLayer = (AppDrag) findViewById(R.id.draglayer);
		mDragLayer.setDragController(mDragController);
		mDragLayer.setGridView(gv);
		mDragController.setDragListener(mDragLayer);

		// groupHelper
		appAdapterHelper = new AppAdapter(aContext, apploader.groupArray(), inflater);
		helper.setAdapter(appAdapterHelper);
		helper.setMarginOn(prefs.getBoolean("app_margins", false));
	}
	

	/**
	 * Reset appAdapterHelper
	 */
	public static void resetHelper() {
		// Replaces the helper grid's contents with the loader's current groups and redraws it;
		// appAdapterHelper must already exist from setupApps.
		appAdapterHelper.clear();
		appAdapterHelper.addAll(apploader.groupArray());
		appAdapterHelper.notifyDataSetChanged();
	}

	/**
	 * Initiate basic buttons values etc.
	 */
	@SuppressLint("NewApi")
	private void setupButtons() {
		try {
			pressed_light = ColorStateList
					.createFromXml(
							getResources(),
							getResources().getXml(
									R.drawable.selector_light_service));
		} catch (Exception e) {
		}
		setapp = (TextView) findViewById(R.id.set_app);
		setall = (TextView) findViewById(R.id.set_all);
		closeall = (TextView) findViewById(R.id.close_all);
		setgroup = (AppTarget) findViewById(R.id.set_group);
		appDelete = (AppTarget) findViewById(R.id.app_delete);
		appHide = (AppTarget) findViewById(R.id.app_hide);
		appsloader = (TextView) findViewById(R.id.appsloader);
		// Tags mark each drop target's role ("group", "hide", "delete") for code that handles
		// drops.
		setgroup.setTag("group");
		appHide.setTag("hide");
		appDelete.setTag("delete");
		appstripe = (LinearLayout) findViewById(R.id.appstripe);

		// Only themes other than "1" (the dark one) recolor the controls with the light selector.
		if (!themePref.equals("1")) {
			setapp.setTextColor(pressed_light);
			setall.setTextColor(pressed_light);
			closeall.setTextColor(pressed_light);
			appDelete.setTextColor(pressed_light);
			appHide.setTextColor(pressed_light);
			setgroup.setTextColor(pressed_light);
			appsloader.setTextColor(pressed_light);
		}

		Typeface afont = constants.getAFont(this);
		setapp.setTypeface(afont);
		setall.setTypeface(afont);
		closeall.setTypeface(afont);
		setgroup.setTypeface(afont);
		appDelete.setTypeface(afont);
		appHide.setTypeface(afont);
		appsloader.setTypeface(afont);

		// The glyphs come from the font set above; the loader glyph stays hidden until AppsAsync
		// shows it.
		setapp.setText("\ue730");
		closeall.setText("\ue717");
		setall.setText("\u2699");
		setgroup.setText("\u229e");
		appDelete.setText("\ue729");
		appHide.setText("\ue736");
		appsloader.setText("\uf4bf");
		appsloader.setVisibility(View.GONE);

		setgroup.setOnClickListener(new BClickListener("setgroup"));
		setapp.setOnClickListener(new BClickListener("setapp"));
		setall.setOnClickListener(new BClickListener("setall"));
		closeall.setOnClickListener(new BClickListener("closeall"));
	}

	/**
	 * Dispatches on the name given at construction; names other than closeall, setall and setapp
	 * do nothing on click.
	 */
	private class BClickListener implements View.OnClickListener {

		private String action;

		public BClickListener(String name) {
			action = name;
		}

		@Override
		public void onClick(View arg0) {
			if (action.equals("closeall")) {
				apploader.toggleGroups();
				// After groups are toggled the grid scrolls back to the first item.
				gv.smoothScrollToPosition(0);
			}
			if (action.equals("setall")) {
				startActivity(new Intent(Settings.ACTION_SETTINGS));
				overridePendingTransition(R.anim.detail_fade_in,
						R.anim.detail_fade_out);
			}
			if (action.equals("setapp")) {
				startActivity(new Intent(getApplicationContext(),
						Preferences.class));
				overridePendingTransition(R.anim.detail_fade_in,
						R.anim.detail_fade_out);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		DropView dv = (DropView) arg0;
		if (dv.isGroup()) {
			if(prefs.getBoolean("app_one", false))
				apploader.closeAll();
			apploader.openGroup(dv.ai);
		} else {
			ComponentName name = new ComponentName(dv.ai.pack,
					dv.ai.action);
			final Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// Starts the app in its own task, bringing an existing task to a fresh state if
			// needed, as a launcher would.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.setComponent(name);
			startActivity(i);
			overridePendingTransition(R.anim.detail_fade_in,
					R.anim.detail_fade_out);
			if(dv.inGroup && prefs.getBoolean("app_close", false)) {
				AppContentLoader.closeGroup(dv.groupID);
			}

		}
	}

	@Override
	public boolean onLongClick(View arg0) {
		boolean handled = true;

		if (prefs.getBoolean("hapticPref", true)) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(30);
		}

		DropView dv = (DropView) arg0;
		boolean drag = true;

		// Remove app from groups app! :) Lets drag c:
		if (dv.inGroup)
			drag = apploader.closeLastItem(dv.ai);

		if (drag) {

			// Display drag targets if group depends
			boolean showgroups = false;
			// Targets by kind: a group shows delete and group, an app inside a group shows only
			// delete, and a plain app shows hide, delete and group and also reveals the group
			// layer.
			if (dv.isGroup()) {
				appHide.setVisibility(View.GONE);
				appDelete.setVisibility(View.VISIBLE);
				setgroup.setVisibility(View.VISIBLE);
			} else if (dv.inGroup) {
				setgroup.setVisibility(View.GONE);
				appHide.setVisibility(View.GONE);
				appDelete.setVisibility(View.VISIBLE);
			} else {
				appHide.setVisibility(View.VISIBLE);
				appDelete.setVisibility(View.VISIBLE);
				setgroup.setVisibility(View.VISIBLE);
				showgroups = true;
			}
			appstripe.setVisibility(View.VISIBLE);
			handled = startDrag(arg0, showgroups);
		}
		return handled;
	}

	public boolean startDrag(View arg0, boolean showgroups) {
		// When showgroups is set, the main grid is hidden and the loader shows its group layer
		// before the move drag starts; the view serves as both drag source and drag info, and the
		// method always returns true.
		AppDragSource dragSource = (AppDragSource) arg0;
		if (showgroups) {
			gv.setVisibility(View.GONE);
			apploader.groupLayer();
		}
		mDragController.startDrag(arg0, dragSource, dragSource,
				DragControl.DRAG_ACTION_MOVE);
		return true;
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry package: URIs, so the filter needs this scheme to match them.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
	}

	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skipped while a load is running or before the first grid was built.
			if(!loading && appAdapter != null) {
				appAdapter.clear();
				appAdapter.notifyDataSetChanged();
				apploader.empty();
				AppsAsync as = new AppsAsync();
				as.execute("", "");
			}
		}
	}

	/**
	 * onPreExecute marks loading and shows the spinning loader in place of the setapp glyph,
	 * doInBackground loads apps off the UI thread, and onPostExecute builds the grids with
	 * setupApps(true) and restores the glyph; the string parameters go unused.
	 */
	private class AppsAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			loading = true;
			setapp.setText("");
			appsloader.setVisibility(View.VISIBLE);
			AnimationSet ran = (AnimationSet) AnimationUtils.loadAnimation(
					aContext, R.anim.loader_next);
			ran.setInterpolator(new LinearInterpolator());
			ran.setFillAfter(true);
			appsloader.setAnimation(ran);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			setupApps(true);
			loading = false;
			appsloader.clearAnimation();
			appsloader.setVisibility(View.GONE);
			setapp.setText("\ue730");
		}

		@Override
		protected String doInBackground(String... providers) {
			apploader.loadApplications(true);
			return "";
		}

	}
	
	/**
	 * Menu and Back both start MainActivity and return false; every other key goes to the default
	 * handling.
	 */
	public boolean onKeyDown(int keycode, KeyEvent e) {
		boolean ret = true;
		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent(aContext.getApplicationContext(), MainActivity.class);
			startActivity(i);
			ret = false;
			break;
		default:
			ret = super.onKeyDown(keycode, e);
			break;
		}
		return ret;
	}
}
