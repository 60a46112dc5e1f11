/*
 * Robolectric tests of the home screen. They drive MainActivity through Host.launch and check what
 * it shows and stores. setUp makes AsyncTask work run on the calling thread and clears the
 * provider list cached in ProvidersUtil, so each launch rebuilds it from the preferences, where
 * only the first two providers are on. Broadcasts, observers and timers deliver on the paused main
 * looper, so most steps idle it before reading views. Database checks go through a new dbsUtil
 * that reuses the shared handle, and the location tests read the coordinates kept in the weather
 * row's auth column.
 */
package com.minetro.listener.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.minetro.listener.app.providers.ProvidersInfo;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.dbsUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private Application app;
	/**
	 * Its shadow sets or clears the active network for the connectivity and service tests.
	 */
	private ConnectivityManager cm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Refresh tasks run at once, so the database is settled when a test looks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A fresh process: no provider list kept from an earlier home screen.
		ProvidersUtil.mProvs = null;
		// Providers 1 and 2, call and sms in constants.providerName order, give the grid its two
		// entries.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("provider1", true).putBoolean("provider2", true).commit();
	}

	private ActivityController<MainActivity> start() {
		// Returns the controller, so a test can later pause, stop or destroy the activity.
		return Host.launch(MainActivity.class, null);
	}

	private TextView text(MainActivity a, int id) {
		return (TextView) a.findViewById(id);
	}

	private int back(MainActivity a, int id) {
		// The cast requires the indicator's background to be a plain colour, which the colour
		// checks compare.
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	private int color(int id) {
		return app.getResources().getColor(id);
	}

	private Cursor rows(String table, String type) {
		ContentValues cval = new ContentValues();
		cval.put("type", type);
		// The new dbsUtil works on the static handle that the activity's setup opened. The caller
		// closes the cursor.
		return new dbsUtil(app).select(table, cval, "");
	}

	@Test
	public void startShowsInfobarAndProviderGrid() {
		MainActivity a = start().get();
		// Compared through Commons.getFormattedTime rather than a fixed string, so the check holds
		// at any time of day.
		assertEquals(Commons.getFormattedTime(true), text(a, R.id.infotime).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.timecont).getVisibility());
		GridView grid = (GridView) a.findViewById(R.id.providerGrid);
		// Two, because setUp switched on only providers 1 and 2.
		assertEquals(2, grid.getAdapter().getCount());
		// The database is seeded with one provs row per provider.
		Cursor cur = rows("provs", "weather");
		// Rows are seeded by _id, one per type, so exactly one weather row exists.
		assertEquals(1, cur.getCount());
		cur.close();
	}

	@Test
	public void clockRunsWhileResumedOnly() {
		ActivityController<MainActivity> ac = start();
		TextView time = text(ac.get(), R.id.infotime);
		time.setText("x");
		// 61 s crosses at least one minute boundary, so a per-minute clock update must have
		// rewritten the marker text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(Commons.getFormattedTime(true), time.getText().toString());

		// After pause the same 61 s leaves the marker in place, which shows the tick stops with
		// the activity.
		ac.pause();
		time.setText("x");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("x", time.getText().toString());
	}

	private Intent battery(int level, int status) {
		// A scale of 100 makes the level the percentage shown. For example, level 80 shows "80%".
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	@Test
	public void batteryBroadcastChangesIndicator() {
		// Sticky, so the receiver registered during start gets this level at once, with no later
		// broadcast.
		app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING));
		ActivityController<MainActivity> ac = start();
		MainActivity a = ac.get();
		assertEquals("80%", text(a, R.id.infobattery).getText().toString());
		assertEquals(color(R.color.indiBack_dark), back(a, R.id.battstate));

		// At 10% while discharging, the text gains the low-battery label and the off colour.
		app.sendBroadcast(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10% " + app.getString(R.string.batt_low), text(a, R.id.infobattery).getText().toString());
		assertEquals(color(R.color.indiBackOff_dark), back(a, R.id.battstate));

		// While charging, the label shows charging and the battery colour, even though 40% is
		// fairly low.
		app.sendBroadcast(battery(40, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("40% " + app.getString(R.string.batt_charge), text(a, R.id.infobattery).getText().toString());
		assertEquals(color(R.color.indiBackBatt), back(a, R.id.battstate));

		// Paused, the bar no longer follows the broadcasts.
		ac.pause();
		app.sendBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("40% " + app.getString(R.string.batt_charge), text(a, R.id.infobattery).getText().toString());
	}

	@Test
	public void connectivityBroadcastsChangeIndicators() {
		MainActivity a = start().get();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The network name is given in quotes; the indicator is expected to show it without them.
		wifi.setExtraInfo("\"homenet\"");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("homenet", text(a, R.id.infowifi).getText().toString());
		assertEquals(color(R.color.indiBackWifi), back(a, R.id.wifistate));

		// In service without mobile data.
		ServiceState ss = new ServiceState();
		ss.setState(ServiceState.STATE_IN_SERVICE);
		// The new service state reaches the screen with no broadcast sent; idling the looper is
		// enough.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(ss);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.gsm_nodata), text(a, R.id.infoconnection).getText().toString());

		ss = new ServiceState();
		ss.setState(ServiceState.STATE_OUT_OF_SERVICE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(ss);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.gsm_noservice), text(a, R.id.infoconnection).getText().toString());
		assertEquals(color(R.color.indiBackOff_dark), back(a, R.id.gsmstate));

		// Airplane mode is read from Settings.Global. Clearing the active network makes the wifi
		// text empty too.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.gsm_airplane), text(a, R.id.infoconnection).getText().toString());
		assertEquals(color(R.color.indiBack_dark), back(a, R.id.infoplane));
		assertEquals("", text(a, R.id.infowifi).getText().toString());
	}

	@Test
	public void tapOnTimeShowsAlarmAndTapAgainReturns() {
		// The screen parses the formatted next alarm: "Mon 14:30" becomes "2:30", " pm" and
		// "monday" below.
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 14:30");
		MainActivity a = start().get();
		View timecont = a.findViewById(R.id.timecont);
		View alarmcont = a.findViewById(R.id.alarmcont);
		// With an alarm set, the day line ends with the alarm-set text.
		assertTrue(text(a, R.id.infoday).getText().toString().endsWith(app.getString(R.string.alarmset)));

		timecont.performClick();
		assertEquals(View.VISIBLE, alarmcont.getVisibility());
		assertEquals(View.INVISIBLE, timecont.getVisibility());
		assertEquals("2:30", text(a, R.id.infoalarm2).getText().toString());
		assertEquals(" pm", text(a, R.id.infoalarm1).getText().toString());
		assertEquals("monday", text(a, R.id.infoalarm3).getText().toString());

		// Tapping the alarm view swaps back to the time.
		alarmcont.performClick();
		assertEquals(View.VISIBLE, timecont.getVisibility());
		assertEquals(View.INVISIBLE, alarmcont.getVisibility());
	}

	@Test
	public void tapOnTimeWithoutAlarmKeepsTime() {
		// No NEXT_ALARM_FORMATTED value is set, so the tap has nothing to show and the time stays.
		MainActivity a = start().get();
		a.findViewById(R.id.timecont).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.timecont).getVisibility());
	}

	@Test
	public void longPressOnTimeOpensClockApp() {
		// Installs the apps so that the clock activity resolves for the long press.
		Host.installApps(app);
		MainActivity a = start().get();
		// performLongClick returns true only when a long-click listener consumed the press.
		assertTrue(a.findViewById(R.id.timecont).performLongClick());
		Intent clock = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.deskclock.AlarmClock", clock.getComponent().getClassName());
	}

	@Test
	public void missedCallListedWhileNewThenDropped() {
		Host.install(app);
		ActivityController<MainActivity> ac = start();
		// The returned id is the call log row id, which is later expected in item_id.
		long id = Host.addMissedCall("5550101", 1000);
		// The call log's change notice reaches the home screen's observer.
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		Cursor cur = rows("provcont", "call");
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("5550101", cur.getString(cur.getColumnIndex("header")));
		// item_id keeps the call log id as text, which ties the stored row to its call.
		assertEquals(String.valueOf(id), cur.getString(cur.getColumnIndex("item_id")));
		cur.close();

		// Seen in the call log: no longer new, so no longer listed.
		ContentValues seen = new ContentValues();
		seen.put(CallLog.Calls.NEW, 0);
		// Clearing NEW in the call log is what removes the row after the next notice; the call
		// itself stays in the log.
		app.getContentResolver().update(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id), seen, null, null);
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		cur = rows("provcont", "call");
		assertEquals(0, cur.getCount());
		cur.close();

		// Once the home screen is gone, the call log is no longer observed.
		ac.pause().stop().destroy();
		// Had the observer still been registered, this new missed call would be listed. Zero rows
		// shows it was dropped on destroy.
		Host.addMissedCall("5550102", 2000);
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		cur = rows("provcont", "call");
		assertEquals(0, cur.getCount());
		cur.close();
	}

	@Test
	public void gridTapSwitchesPagerOrLaunchesAppAndLongPressRefreshes() {
		Host.install(app);
		Host.addMissedCall("5550101", 1000);
		Host.addSms("5550199", "hello", 2000, 7);
		// Switches calendar on as well, so the grid holds call, sms and calendar at positions 0, 1
		// and 2.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("provider3", true).commit();
		MainActivity a = start().get();
		ContentValues pack = new ContentValues();
		pack.put("pack", "com.android.calendar");
		// dbsUtil.update strips the leading "where". This binds the calendar provider to that
		// package.
		new dbsUtil(app).update("provs", pack, " where type='calendar'");
		GridView grid = (GridView) a.findViewById(R.id.providerGrid);
		ViewPager pager = (ViewPager) a.findViewById(R.id.providerPager);

		// A new view from the adapter is used as the tapped cell. Position 1 is sms, which has a
		// message, so the pager turns to page 1 and no app starts.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		// The calendar has nothing to show, so its bound app opens.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertEquals("com.android.calendar", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

		// This second missed call is added without a change notice, so only the long-press refresh
		// can raise the count to 2.
		Host.addMissedCall("5550102", 3000);
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The count is read from the adapter's ProvidersInfo after idling lets the refresh post
		// its result.
		assertEquals(2, ((ProvidersInfo) grid.getAdapter().getItem(0)).count);
	}

	@Test
	public void alarmReceiverStartsUpdateServiceAgain() {
		// Without a connection the service only sets its next alarm.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Creating the service runs its start logic; with no network it only schedules the alarm
		// peeked below.
		Robolectric.buildService(UpdateService.class).create();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// Firing delivers the alarm's pending intent, and idling lets the receiver run and start
		// the service.
		am.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
	}

	private Location location(String provider, double lat, double lon, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		return l;
	}

	/**
	 * The weather provs row keeps the location as "lat|lon" text in auth, empty until one is
	 * stored.
	 */
	private String weatherAuth() {
		Cursor cur = rows("provs", "weather");
		cur.moveToFirst();
		String auth = cur.getString(cur.getColumnIndex("auth"));
		cur.close();
		return auth;
	}

	@Test
	public void freshFixStoredForWeather() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is on, so the request listens there alone.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start();
		// Example: 52.5 and 13.25 are stored as "52.5|13.25", the two doubles joined by a bar.
		shadowOf(lm).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 52.5, 13.25, 5000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("52.5|13.25", weatherAuth());
	}

	@Test
	public void withoutFixNewestLastKnownStored() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Last known fixes: GPS at t=1000 and network at t=2000.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1.5, 2.5, 1000));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 3.5, 4.5, 2000));
		start();
		// Right after start no fix has arrived and the wait has not run out, so auth still holds
		// the seeded empty text.
		assertEquals("", weatherAuth());
		// 21 s passes UserLocation's 20 s wait. Its fallback keeps the newer network fix, since
		// 2000 > 1000, which gives "3.5|4.5".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals("3.5|4.5", weatherAuth());
	}
}
