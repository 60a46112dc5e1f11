/*
 * Base class for the network tests. setUp starts the stub web server, takes the application and
 * its default preferences, and makes AsyncTasks run at once on the calling thread. start enables
 * providers by number and launches MainActivity through Host; setProv, prov and rows read and
 * write the provs and provcont tables through dbsUtil; refresh runs one provider's reload; info
 * finds a provider's ProvidersInfo. main, home, refresh and info need start to have run first.
 */
package com.minetro.listener.app.pulls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.providers.ProvidersInfo;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.RefreshAsync;
import com.minetro.listener.app.utils.dbsUtil;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Host;
import stubs.WebServer;

/** Shared set-up of the network tests: the stand-in web server and a started home screen. */
public abstract class WebTest {

	protected Application app;
	protected SharedPreferences prefs;
	protected MainActivity main;
	protected ActivityController<MainActivity> home;

	@Before
	public void setUp() {
		WebServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Pulls run at once, so the database is settled when a test looks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the home screen with these providers (by number) enabled; its refresh service pulls the due ones. */
	protected void start(int... provs) {
		SharedPreferences.Editor e = prefs.edit();
		// For example, start(10, 11) sets provider10 and provider11 to true; nothing is switched
		// off, so providers enabled earlier in the same test stay on.
		for (int p : provs) {
			e.putBoolean("provider" + p, true);
		}
		e.commit();
		// A fresh process: the home screen reuses a provider list left in memory.
		ProvidersUtil.mProvs = null;
		home = Host.launch(MainActivity.class, null);
		main = home.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets a provs column before or after the start (the database is made on first use). */
	protected void setProv(String type, String col, String value) {
		dbsUtil db = new dbsUtil(app);
		db.setup(app);
		ContentValues v = new ContentValues();
		v.put(col, value);
		db.update("provs", v, "where type = '" + type + "'");
	}

	protected String prov(String type, String col) {
		Cursor c = rows("provs", type, "");
		// A type with no provs row leaves the cursor empty, and getString then throws.
		c.moveToFirst();
		return c.getString(c.getColumnIndex(col));
	}

	/**
	 * The tail follows the type match, for example "order by item_id".
	 */
	protected Cursor rows(String table, String type, String tail) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		return new dbsUtil(app).select(table, v, tail);
	}

	/** A reload of one provider, as the grid's long-press runs it. */
	protected void refresh(String type) {
		RefreshAsync ra = new RefreshAsync();
		ra.c = main;
		ra.reload = true;
		ra.execute(type);
		// Idling runs the result handling that the reload posted to the main looper.
		idle();
	}

	protected static ProvidersInfo info(String type) {
		// Before start, mProvs may be null and this loop throws; an unknown name gives null.
		for (ProvidersInfo p : ProvidersUtil.mProvs) {
			if (p.name.equals(type)) {
				return p;
			}
		}
		return null;
	}
}
