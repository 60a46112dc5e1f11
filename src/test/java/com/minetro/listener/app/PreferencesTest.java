/*
 * Robolectric tests of the settings screen. The screen is reached from the app drawer and writes
 * both the default SharedPreferences and the provs, provcont and group_items tables. setUp makes
 * AsyncTask work run inline, clears the launcher-app list that Preferences keeps in a static, and
 * runs dbsUtil.setup so the provider rows exist before any screen opens. Most tests start the home
 * screen first, so a change made in the settings can be checked on a live home screen and in the
 * shared database. Rows are clicked through their screen's root adapter, the same path a tap on
 * the list takes.
 */
package com.minetro.listener.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minetro.listener.app.providers.ProvidersInfo;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.dbsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private Application app;
	private SharedPreferences prefs;
	private dbsUtil db;
	/**
	 * Set by openFromDrawer, so a test can check that the drawer finishes too.
	 */
	private AppDrawer drawer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Refresh tasks run at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Preferences caches the launcher apps in statics for the whole process.
		ReflectionHelpers.setStaticField(Preferences.class, "app_title", new String[1]);
		db = new dbsUtil(app);
		// Creates the tables and seeds provs, so provs() finds a row for every type.
		db.setup(app);
	}

	private MainActivity home() {
		return Host.launch(MainActivity.class, null).get();
	}

	/** Opens the settings with the drawer's settings button. */
	private Preferences openFromDrawer() {
		drawer = Robolectric.buildActivity(AppDrawer.class).setup().get();
		// The click only starts an intent; the settings activity is then built from that same
		// intent.
		drawer.findViewById(R.id.set_app).performClick();
		Intent next = shadowOf(drawer).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Preferences.class, next).setup().get();
	}

	/** Clicks a row of a (sub)screen as its list does. */
	private static void click(PreferenceScreen screen, Preference row) {
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Matched by identity, so the preference passed in must be the very object shown on
			// this screen.
			if (rows.getItem(i) == row) {
				// No views are passed; the position alone picks the row that gets the click.
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		fail("no row " + row.getTitle());
	}

	private static PreferenceScreen screen(Preferences p, String key) {
		return (PreferenceScreen) p.findPreference(key);
	}

	private static int themeOf(Activity a) {
		// Read by reflection, because Activity has no getter for the theme id set on it.
		return (Integer) ReflectionHelpers.getField(a, "mThemeResource");
	}

	private String provs(String type) {
		ContentValues where = new ContentValues();
		where.put("type", type);
		Cursor cur = db.select("provs", where, "");
		cur.moveToFirst();
		// Example: a row with pack com.android.dialer and capable 1 gives "com.android.dialer|1".
		String res = cur.getString(cur.getColumnIndex("pack")) + "|" + cur.getString(cur.getColumnIndex("capable"));
		cur.close();
		return res;
	}

	private int count(String table, String column, String value) {
		ContentValues where = new ContentValues();
		where.put(column, value);
		Cursor cur = db.select(table, where, "");
		int n = cur.getCount();
		cur.close();
		return n;
	}

	@Test
	public void settingsOpenFromDrawerInBothThemes() {
		home();
		Preferences dark = openFromDrawer();
		// Without a themePref value the settings use the dark theme.
		assertEquals(R.style.ThemePref_Dark, themeOf(dark));
		assertEquals(app.getString(R.string.pref_dark), dark.findPreference("themePref").getSummary());
		// The defaults the screen stores are those the readers fall back to.
		assertEquals("30", prefs.getString("refresh11", null));
		assertEquals("46", prefs.getString("iconSize", null));
		// Provider 1 was not switched on, so its sub-screen summary reads disabled.
		assertEquals(app.getString(R.string.pref_disabled), screen(dark, "provider1_sum").getSummary());
		// With no hidden apps the hidden-apps screen is off.
		assertFalse(screen(dark, "hiddenPref").isEnabled());
		dark.finish();

		// Value "2" selects the light theme.
		prefs.edit().putString("themePref", "2").commit();
		Preferences light = openFromDrawer();
		assertEquals(R.style.ThemePref_Light, themeOf(light));
		assertEquals(app.getString(R.string.pref_light), light.findPreference("themePref").getSummary());
	}

	@Test
	public void switchingThemeRestartsHomeInTheOtherTheme() {
		MainActivity main = home();
		Preferences p = openFromDrawer();
		((ListPreference) p.findPreference("themePref")).setValue("2");

		// Changing the theme finishes home, drawer and settings together, and the restart intent
		// clears the task above home.
		assertTrue(main.isFinishing());
		assertTrue(drawer.isFinishing());
		assertTrue(p.isFinishing());
		Intent restart = shadowOf(p).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		// The restarted home reads the new value and takes the light theme.
		assertEquals(R.style.Theme_Light, themeOf(again));
	}

	@Test
	public void providerSwitchedOnAppearsOnHome() {
		MainActivity main = home();
		GridView grid = main.findViewById(R.id.providerGrid);
		// No provider is on yet, so the grid starts empty.
		assertEquals(0, grid.getAdapter().getCount());
		Preferences p = openFromDrawer();
		PreferenceScreen calls = screen(p, "provider1_sum");

		// Clicking the checkbox row toggles provider1, the call provider.
		click(calls, p.findPreference("provider1"));

		assertTrue(prefs.getBoolean("provider1", false));
		assertEquals(app.getString(R.string.pref_enabled), calls.getSummary());
		// The home screen that is already running picks up the change and shows the call provider
		// as its only entry.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("call", ((ProvidersInfo) grid.getAdapter().getItem(0)).name);
	}

	@Test
	public void bindingAnAppSetsPackAndCapable() {
		Host.installApps(app);
		home();
		Preferences p = openFromDrawer();
		ListPreference calls = (ListPreference) p.findPreference("applist1");
		// Entry 0 is the no-app choice. With nothing bound, the summary shows the none-selected
		// text.
		assertEquals("(none)", calls.getEntries()[0]);
		assertEquals(app.getString(R.string.noneSelected), calls.getSummary());

		calls.setValue("com.android.dialer");
		// capable becomes 1 for the dialer, and the summary shows the app's label.
		assertEquals("com.android.dialer|1", provs("call"));
		assertEquals("Phone", calls.getSummary());

		// An app that cannot show SMS threads is bound, but not capable.
		((ListPreference) p.findPreference("applist2")).setValue("com.android.deskclock");
		assertEquals("com.android.deskclock|0", provs("sms"));
	}

	@Test
	public void calendarLabelAndK9ListsAppearWithTheStandIns() {
		Host.install(app);
		long work = Host.addCalendar("Work", Host.ACCOUNT);
		Host.addLabel(Host.ACCOUNT, "^i", "Inbox", 3, 1);
		Host.addLabel(Host.ACCOUNT, "^all", "All mail", 9, 1);
		Host.addLabel(Host.ACCOUNT, "Trips", "Trips", 2, 0);
		Host.addK9Account("home@example.com");
		home();
		Preferences p = openFromDrawer();
		// Idling runs anything posted while the screen opened, before the account rows are read.
		shadowOf(Looper.getMainLooper()).idle();

		CheckBoxPreference cal = (CheckBoxPreference) p.findPreference("calid_" + work);
		assertEquals("Work", cal.getTitle());
		assertEquals(Host.ACCOUNT, cal.getSummary());
		PreferenceCategory labels = (PreferenceCategory) p.findPreference("gaccheader_" + Host.ACCOUNT);
		// Three labels were added but only two are listed; the ^all label is left out.
		assertEquals(2, labels.getPreferenceCount());
		// Keys join a prefix, the account and the label id, so a label row maps back to its
		// account.
		assertEquals("gmacc_" + Host.ACCOUNT + "_^i", labels.getPreference(0).getKey());
		assertEquals("gmacc_" + Host.ACCOUNT + "_Trips", labels.getPreference(1).getKey());
		CheckBoxPreference k9 = (CheckBoxPreference) p.findPreference("k9acc_home@example.com");
		// They can be chosen only while their provider is on.
		Preference inbox = labels.getPreference(0);
		// Each row stays disabled while its provider is off: 3 for calendar, 4 for gmail, 5 for
		// k9mail.
		assertFalse(cal.isEnabled() || inbox.isEnabled() || k9.isEnabled());

		// Switching the three providers on enables their rows at once, without reopening the
		// screen.
		click(screen(p, "provider3_sum"), p.findPreference("provider3"));
		click(screen(p, "provider4_sum"), p.findPreference("provider4"));
		click(screen(p, "provider5_sum"), p.findPreference("provider5"));
		assertTrue(cal.isEnabled() && inbox.isEnabled() && k9.isEnabled());
	}

	@Test
	public void hiddenAppCanBeRestored() {
		ContentValues row = new ContentValues();
		row.put("label", "Notes");
		row.put("pack", "com.example.notes");
		row.put("activity", "com.example.notes.Main");
		// group_id -1 marks a hidden app, which removeOrphans keeps.
		row.put("group_id", -1);
		db.insert("group_items", row);
		home();
		Preferences p = openFromDrawer();
		PreferenceScreen hidden = screen(p, "hiddenPref");
		PreferenceCategory list = (PreferenceCategory) p.findPreference("hiddenPrefCat");
		assertTrue(hidden.isEnabled());
		assertEquals("Notes", list.getPreference(0).getTitle());

		// Clicking a hidden app restores it: its row leaves the list and no -1 row is left in
		// group_items.
		click(hidden, list.getPreference(0));

		assertEquals(0, list.getPreferenceCount());
		assertEquals(0, count("group_items", "group_id", "-1"));
	}

	@Test
	public void longPressOnClearDataEmptiesTheLists() {
		// Only sms is on, so it is entry 0 of the cached provider list.
		prefs.edit().putBoolean("provider2", true).commit();
		home();
		ContentValues row = new ContentValues();
		row.put("type", "sms");
		row.put("item_id", "7");
		row.put("content", "hello");
		db.insert("provcont", row);
		// The count is set by hand, so clearing the data must reset it.
		ProvidersUtil.mProvs.get(0).count = 1;
		Preferences p = openFromDrawer();
		ListView lv = p.getListView();

		// Any other row keeps the data.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getCount() - 1, 0);
		assertEquals(1, count("provcont", "type", "sms"));

		// The clear-data row sits second from last, just above the about screen.
		assertEquals(app.getString(R.string.cleardb), ((Preference) lv.getAdapter().getItem(lv.getCount() - 2)).getTitle());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getCount() - 2, 0);
		assertEquals(0, count("provcont", "type", "sms"));
		assertEquals(0, ProvidersUtil.mProvs.get(0).count);
		// Clearing also sets UpdateService.failedUpdate.
		assertTrue(UpdateService.failedUpdate);
	}

	@Test
	public void aboutAndLicenceRowsOpenTheirLinks() {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		ListView lv = p.getListView();
		// The about screen is the last row of the main list.
		PreferenceScreen about = (PreferenceScreen) lv.getAdapter().getItem(lv.getCount() - 1);

		// The about rows open a chooser that wraps a view intent for their link.
		click(about, p.findPreference("about2"));
		Intent chooser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://openweathermap.org", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		click(about, p.findPreference("license4"));
		chooser = shadowOf(p).getNextStartedActivity();
		assertEquals("http://www.apache.org/licenses/LICENSE-2.0", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void logInRowsOpenFacebookLoginAndNewRssCredentialsDropTheOldLogin() {
		home();
		Preferences p = openFromDrawer();
		PreferenceScreen fb = screen(p, "provider8_sum");
		// The logout row starts FacebookLogin with logout set to true.
		click(fb, p.findPreference("fb_logout"));
		Intent out = shadowOf(p).getNextStartedActivity();
		assertEquals(FacebookLogin.class.getName(), out.getComponent().getClassName());
		assertTrue(out.getBooleanExtra("logout", false));
		click(fb, p.findPreference("fb_login"));
		// The default here is true, so this passes only if the login row sets login to false
		// explicitly.
		assertFalse(shadowOf(p).getNextStartedActivity().getBooleanExtra("login", true));

		ContentValues auth = new ContentValues();
		auth.put("auth", "SID");
		// An rss auth value is stored first so that its removal can be seen.
		db.update("provs", auth, " where type = 'rss'");
		((EditTextPreference) p.findPreference("rssuser")).setText("ann");
		assertEquals("ann", p.findPreference("rssuser").getSummary());
		// Changing the rss user clears the stored auth.
		assertEquals(0, count("provs", "auth", "SID"));

		db.update("provs", auth, " where type = 'rss'");
		// The clearrss row clears it as well.
		click(screen(p, "provider6_sum"), p.findPreference("clearrss"));
		assertEquals(0, count("provs", "auth", "SID"));
	}

	@Test
	public void googlePlusAccountListOffersTheGoogleAccounts() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
		// An account of another type, which the list must skip.
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@other.example", "com.other"));
		ContentValues auth = new ContentValues();
		auth.put("token", "old");
		db.update("provs", auth, " where type = 'google+'");
		// A saved Google+ page position, which choosing an account must reset.
		prefs.edit().putString("lastpagePlus", "p2").commit();
		// Back from another screen, the settings still act on changes.
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().pause().resume().get();
		ListPreference plus = (ListPreference) p.findPreference("plusaccount");
		// Only the com.google account is offered.
		assertEquals(1, plus.getEntries().length);
		assertEquals("ann@example.com", plus.getEntryValues()[0]);

		// Choosing an account shows it as the summary, resets the saved page to empty text and
		// empties the stored token.
		plus.setValue("ann@example.com");

		assertEquals("ann@example.com", plus.getSummary());
		assertEquals("", prefs.getString("lastpagePlus", null));
		ContentValues where = new ContentValues();
		where.put("type", "google+");
		where.put("token", "");
		Cursor cur = db.select("provs", where, "");
		assertEquals(1, cur.getCount());
		cur.close();
	}
}
