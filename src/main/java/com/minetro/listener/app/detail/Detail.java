/*
 * Shows one provider's stored items as swipeable pages. onCreate applies theme, orientation and
 * window flags before the layout and keeps the context in statics. onResume reads the item type
 * and position saved in preferences and chooses whether pages are marked read and counted, then
 * init parses the items, builds the pager and marks the open item read. Page changes store the new
 * position back into preferences, so a later resume opens the same page.
 */
package com.minetro.listener.app.detail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.R;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.File;
import java.util.ArrayList;

public class Detail extends Activity {
	public static Context aContext;
	public static Activity dAct;
	private SharedPreferences prefs;
	private ContentValues cval = new ContentValues();
	private static ViewPager detailPager;
	private static ReaderDetailAdapter adapter;
	private static dbsUtil database;
	private static ArrayList<ContentInfo> call;
	private static ServiceIcons srvIcons;
	private static String themePref = "";
	private static String type = "";
	private static int position = 0;
	private static boolean markread = true;
	private static boolean iscounter = true;
	private static TextView counter;

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);

		// Type and position come from preferences rather than the intent, so whoever opens this
		// screen must write detail_type and detail_item first.
		type = prefs.getString("detail_type", "rss");
		position = prefs.getInt("detail_item", 0);
		srvIcons = new ServiceIcons(this, type, this);
		srvIcons.position = position;

		// Songkick and weather pages are never marked read and show no counter; every other type
		// gets both.
		if (type.equals("songkick") || type.equals("weather")) {
			markread = false;
			iscounter = false;
		} else {
			if (type.equals("fb"))
				markread = true;
			else
				markread = true;

			iscounter = true;
		}

		init();
	}

	// escapes a value for use inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void init() {
		// onCreate creates the database helper without opening it, so the first init call opens it
		// here; later resumes reuse it while it stays open.
		if (!database.isOpen()) {
			database = new dbsUtil(aContext);
			database.openDB();
		}
		prefs.edit().putBoolean("handled_anim", true).commit();

		if (!type.equals("songkick") && !type.equals("weather"))
			prefs.edit().putString("first_reload", type).commit();

		ContentInfo c_info = null;
		detailPager = (ViewPager) findViewById(R.id.detailPager);
		counter = (TextView) findViewById(R.id.counter);
		if(constants.osVersion < 15)
			counter.setTypeface(constants.getFontRobo(aContext));
		call = ContentParser.getParsed(this, type);
		// Counter is one-based: position 2 of 10 items shows "3/10".
		counter.setText((position + 1) + "/" + call.size());
		if (!iscounter) {
			counter.setVisibility(View.GONE);
		} else {
			counter.setVisibility(View.VISIBLE);
		}

		adapter = new ReaderDetailAdapter(call, type, this);
		detailPager.setAdapter(adapter);
		detailPager.setOffscreenPageLimit(3);
		detailPager.setCurrentItem(position);

		// Expects the saved position to be within the parsed list; it indexes call directly.
		c_info = call.get(position);
		srvIcons.ci = c_info;

		// Marks the shown item read and flags its provider for refresh.
		if (markread) {
			cval.clear();
			cval.put("read", "1");
			database.update("provcont", cval, "where type = '" + escapeSql(type)
					+ "' and item_id = '" + escapeSql(c_info.getID()) + "'");
			cval.clear();
			cval.put("refresh", "1");
			database.update("provs", cval, "where type = '" + escapeSql(type) + "'");
		}

		detailPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				ContentInfo c_info = call.get(pos);
				srvIcons.ci = c_info;
				srvIcons.position = pos;

				// Saving each position means a resume returns to the last viewed page.
				prefs.edit().putInt("detail_item", pos).commit();

				// Open service icons are closed when the page changes.
				if (srvIcons.shown)
					srvIcons.toggleIcons();

				if (markread) {
					if (!database.isOpen()) {
						database = new dbsUtil(aContext);
						database.openDB();
					}
					cval.clear();
					cval.put("read", "1");
					database.update("provcont", cval,
							"where type = '" + escapeSql(type) + "' and item_id = '"
									+ escapeSql(c_info.getID()) + "'");
				}
				if (iscounter) {
					counter.setText((pos + 1) + "/" + call.size());
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Commons.setOrient(prefs.getString("orientationPref", "1"), this, false);

		themePref = prefs.getString("themePref", "1");

		if (themePref.equals("1"))
			setTheme(R.style.Theme_Dark);
		else
			setTheme(R.style.Theme_Light);

		statusToggle(prefs.getBoolean("statusbarPref", true));

		setContentView(R.layout.detail_main);

		database = new dbsUtil(this);
		aContext = this;
		dAct = this;
	}

	/**
	 * Finishes whichever instance onCreate stored last in dAct.
	 */
	public static void finishMe() {
		dAct.finish();
	}

	/**
	 * Recursively deletes the contents of a directory, depth first, leaving the directory itself;
	 * any exception, such as listFiles returning null, only prints a message.
	 */
	private static void clearCacheFolder(final File dir) {
		if (dir != null && dir.isDirectory()) {
			try {
				for (final File child : dir.listFiles()) {

					if (child.isDirectory())
						clearCacheFolder(child);
					child.delete();
				}
			} catch (final Exception e) {
				System.out.println("cannot clear cache");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back leaves handled false, so the superclass still processes the key after MainActivity
		// is started; Menu is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishMe();
			startActivity(new Intent(aContext.getApplicationContext(),
					MainActivity.class));

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			srvIcons.toggleIcons();
			handled = true;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void statusToggle(boolean show) {
		// True adds the fullscreen and no-limits flags; false clears both.
		if (show) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
}
