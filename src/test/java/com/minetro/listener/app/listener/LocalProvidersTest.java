/*
 * Checks the readers that copy device data into the provcont table, one type each (call, sms,
 * calendar, gmail, k9mail), and how the home screen shows and opens those rows. stubs.Host seeds
 * the fake content providers, contacts, accounts and packages. The readers are run directly or
 * through a started MainActivity, with refresh tasks forced to run inline. Assertions read
 * provcont rows back by type and item_id, read the badge texts off the provider grid, and read the
 * intents started by taps on the pager's lists. Rows are matched by item_id, which is the id Host
 * returned when seeding.
 */
package com.minetro.listener.app.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.Manifest;
import com.minetro.listener.app.R;
import com.minetro.listener.app.providers.ProvidersInfo;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.dbsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LocalProvidersTest {
	private static final long HOUR = 3600000L;
	/**
	 * A second mail account, used to show that labels are listed per account.
	 */
	private static final String OTHER = "other@example.com";

	private Application app;
	private dbsUtil db;
	/**
	 * Taken once per test, so every seeded time is relative to the same instant.
	 */
	private long now;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Refresh tasks run at once, so the database is settled when a test looks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A fresh process: no provider list kept from an earlier home screen.
		ProvidersUtil.mProvs = null;
		Host.install(app);
		db = new dbsUtil(app);
		db.setup(app);
		now = System.currentTimeMillis();
		// All five providers are switched on, and calenDays "2" limits the calendar to the next 48
		// hours.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("provider1", true)
				.putBoolean("provider2", true).putBoolean("provider3", true).putBoolean("provider4", true)
				.putBoolean("provider5", true).putString("calenDays", "2").commit();
	}

	private Cursor rows(String type) {
		ContentValues cval = new ContentValues();
		cval.put("type", type);
		// Newest first, which is also the order in which the home lists show rows.
		return db.select("provcont", cval, "order by date desc");
	}

	private String column(String type, String itemId, String col) {
		ContentValues cval = new ContentValues();
		cval.put("type", type);
		cval.put("item_id", itemId);
		Cursor cur = db.select("provcont", cval, "");
		// Null when no row matches, which the tests use to prove a row was removed.
		String v = cur.moveToFirst() ? cur.getString(cur.getColumnIndex(col)) : null;
		cur.close();
		return v;
	}

	private int count(String type) {
		Cursor cur = rows(type);
		int n = cur.getCount();
		cur.close();
		return n;
	}

	private void bind(String type, String pack, String capable) {
		ContentValues cval = new ContentValues();
		cval.put("pack", pack);
		cval.put("capable", capable);
		// capable "1" lets the bound app open single items; with "0" a tap only launches the app.
		db.update("provs", cval, " where type='" + type + "'");
	}

	private MainActivity start() {
		return Host.launch(MainActivity.class, null).get();
	}

	/** The badges of the grid, in the order of the providers switched on ("" = hidden). */
	private String badges(MainActivity a) {
		GridView grid = (GridView) a.findViewById(R.id.providerGrid);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView t = (TextView) grid.getChildAt(i).findViewById(R.id.provcounter);
			// An empty entry means the counter is hidden; ",,,," therefore means five providers
			// with no badge at all.
			sb.append(t.getVisibility() == View.VISIBLE ? t.getText() : "").append(i + 1 < grid.getChildCount() ? "," : "");
		}
		return sb.toString();
	}

	/** The list of the pager page that shows this provider: its adapter holds the provider's items. */
	private ListView list(View v, Object first) {
		// Matched by identity against the provider's first item, and only once the list has rows
		// laid out; an empty page is never found.
		if (v instanceof ListView && ((ListView) v).getChildCount() > 0 && ((ListView) v).getAdapter().getItem(0) == first) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = list(((ViewGroup) v).getChildAt(i), first);
				if (lv != null) return lv;
			}
		}
		return null;
	}

	/** Switches the pager to the provider, as a tap on its icon does, and returns its list. */
	private ListView page(MainActivity a, String type) {
		// Moves the pager the same way a provider icon tap does; the idle lets the page change and
		// lay out.
		ProvidersUtil.switchView(type, 0);
		shadowOf(Looper.getMainLooper()).idle();
		for (ProvidersInfo p : ProvidersUtil.vis_mProvs) {
			// The provider must be visible and hold at least one item; a type that is not visible
			// returns null.
			if (p.name.equals(type)) return list(a.findViewById(R.id.providerPager), p.allitem.get(0));
		}
		return null;
	}

	private Intent tap(MainActivity a, String type) {
		ListView lv = page(a, type);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Null when the tap started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	private void fillAll() {
		Host.addContact("Ann", "555-0101");
		// The dashes in the contact's number do not stop the match: the call from 5550101 is shown
		// as Ann.
		Host.addMissedCall("5550101", now - HOUR);
		Host.addSms("5550101", "see you", now - 2 * HOUR, 7);
		Host.addSms("5550102", "hello", now - HOUR, 8);
		Host.addEvent(Host.addCalendar("Work", Host.ACCOUNT), "Meeting", "Room 1", now + HOUR, now + 2 * HOUR, false);
		// The last argument is the unread count, so the two labels add up to the gmail badge of 3
		// + 2 = 5.
		Host.addLabel(Host.ACCOUNT, "^i", "Inbox", 10, 3);
		Host.addLabel(Host.ACCOUNT, "Trips", "Trips", 4, 2);
		Host.addK9Account("Home");
		Host.addK9Message("Home", "bob@example.com", "Lunch", now - HOUR);
	}

	@Test
	public void homeScreenShowsEachLocalProviderWithItsBadge() {
		fillAll();
		MainActivity a = start();
		// calls, sms, calendar, gmail (unread conversations of all labels), k9mail
		assertEquals("1,2,1,5,1", badges(a));
		Cursor cur = rows("call");
		cur.moveToFirst();
		// Column 3 holds the number and column 4 the contact name.
		assertEquals("5550101", cur.getString(3));
		assertEquals("Ann", cur.getString(4));
		cur.close();
	}

	@Test
	public void emptyProvidersShowNoBadge() {
		MainActivity a = start();
		assertEquals(",,,,", badges(a));
		assertEquals(0, count("sms"));
	}

	@Test
	public void smsRowsHoldSenderBodyAndThreadAndGoWhenRead() {
		Host.addContact("Ann", "555-0101");
		long first = Host.addSms("5550101", "see you", now - 2 * HOUR, 7);
		long second = Host.addSms("5550199", "hello", now - HOUR, 8);
		SMSReader.getSMS(app);
		assertEquals("Ann", column("sms", "" + first, "header"));
		assertEquals("see you", column("sms", "" + first, "content"));
		// The uri column holds the thread id.
		assertEquals("7", column("sms", "" + first, "uri"));
		// An unknown sender is shown by number.
		assertEquals("5550199", column("sms", "" + second, "header"));

		ContentValues read = new ContentValues();
		read.put("read", 1);
		app.getContentResolver().update(Uri.parse("content://sms/inbox"), read, "_id = ?", new String[] {"" + first});
		SMSReader.getSMS(app);
		// A message that is now read is dropped on the next read, leaving only the other one.
		assertEquals(1, count("sms"));
		assertNull(column("sms", "" + first, "content"));
	}

	@Test
	public void calendarListsComingEventsOfChosenCalendarsWithinTheDays() {
		long work = Host.addCalendar("Work", Host.ACCOUNT);
		long home = Host.addCalendar("Home", Host.ACCOUNT);
		long soon = Host.addEvent(work, "Meeting", "Room 1", now + HOUR, now + 2 * HOUR, false);
		long holiday = Host.addEvent(work, "Holiday", null, now + 20 * HOUR, now + 44 * HOUR, true);
		Host.addEvent(work, "Past", "", now - 3 * HOUR, now - 2 * HOUR, false);
		Host.addEvent(work, "Later", "", now + 72 * HOUR, now + 73 * HOUR, false);
		Host.addEvent(home, "Dinner", "", now + HOUR, now + 2 * HOUR, false);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calid_" + home, false).commit();

		CalendarReader.getEvents(app);
		// Only Meeting and Holiday qualify: Past has ended, Later starts at 72 hours, beyond the
		// 48-hour window, and Dinner's calendar is switched off.
		assertEquals(2, count("calendar"));
		assertEquals("Meeting", column("calendar", "" + soon, "content"));
		assertEquals("Room 1", column("calendar", "" + soon, "header"));
		assertEquals("" + (now + HOUR), column("calendar", "" + soon, "date"));
		// date holds the start and uri holds the end.
		assertEquals("" + (now + 2 * HOUR), column("calendar", "" + soon, "uri"));
		assertEquals("0", column("calendar", "" + soon, "extra"));
		// extra is the all-day flag: "0" for Meeting and "1" for Holiday.
		assertEquals("1", column("calendar", "" + holiday, "extra"));

		// Once over, the event is removed.
		ContentValues over = new ContentValues();
		over.put("dtend", now - HOUR);
		app.getContentResolver().update(Uri.parse("content://com.android.calendar/events/" + soon), over, null, null);
		CalendarReader.getEvents(app);
		assertEquals(1, count("calendar"));
		assertNull(column("calendar", "" + soon, "content"));
	}

	@Test
	public void gmailListsLabelsWithUnreadPerAccountAndFollowsTheirCounts() {
		android.accounts.Account other = new android.accounts.Account(OTHER, "com.google");
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(other);
		Host.addLabel(Host.ACCOUNT, "^all", "All mail", 40, 6);
		long inbox = Host.addLabel(Host.ACCOUNT, "^i", "Inbox", 10, 3);
		Host.addLabel(Host.ACCOUNT, "^t", "Starred", 2, 0);
		Host.addLabel(OTHER, "^i", "Inbox", 5, 1);

		new GmailReader(app).getAccount(app);
		// Only labels with unread conversations are listed, and "^all" is left out: that leaves
		// this account's Inbox (3) and the other account's Inbox (1).
		assertEquals(2, count("gmail"));
		String id = Host.ACCOUNT + "|^i";
		assertEquals(Host.ACCOUNT, column("gmail", id, "header"));
		assertEquals("Inbox (3)", column("gmail", id, "content"));
		assertEquals("3", column("gmail", id, "extra"));
		assertEquals(id, column("gmail", id, "uri"));
		// The total is 3 + 1 = 4; the 6 unread on "^all" are not counted.
		assertEquals(4, db.gmailCount());

		// A label read to the end goes; a count that changes is followed.
		ContentValues v = new ContentValues();
		v.put("numUnreadConversations", 0);
		// With no selection, every label of the other account drops to zero unread, so its row
		// goes.
		app.getContentResolver().update(GmailContract.Labels.getLabelsUri(OTHER), v, null, null);
		// The same ContentValues is reused with the new count, limited to this account's Inbox
		// row.
		v.put("numUnreadConversations", 5);
		app.getContentResolver().update(GmailContract.Labels.getLabelsUri(Host.ACCOUNT), v, "_id = " + inbox, null);
		new GmailReader(app).getAccount(app);
		assertEquals(1, count("gmail"));
		assertEquals("5", column("gmail", id, "extra"));
		assertEquals("Starred", GmailContract.Labels.getLabelName("^t"));
		// Known system ids map to display names, and any other id is returned unchanged.
		assertEquals("Trips", GmailContract.Labels.getLabelName("Trips"));
	}

	@Test
	public void mailProvidersNeedTheAppAndItsPermission() {
		Host.addLabel(Host.ACCOUNT, "^i", "Inbox", 10, 3);
		Host.addK9Account("Home");
		Host.addK9Message("Home", "bob@example.com", "Lunch", now);
		assertTrue(GmailContract.canReadLabels(app));
		assertEquals(1, K9Reader.getAccounts(app).length);

		// Permission withdrawn: Gmail is installed but cannot be read.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTENT_PROVIDER);
		assertFalse(GmailContract.canReadLabels(app));
		new GmailReader(app).getAccount(app);
		// Without the permission the reader stores nothing.
		assertEquals(0, count("gmail"));

		// K-9 not installed.
		shadowOf(app.getPackageManager()).removePackage(Host.K9);
		assertFalse(GmailContract.canReadK9(app));
		// With the package gone, getAccounts returns null rather than an empty array.
		assertNull(K9Reader.getAccounts(app));
		K9Reader.getMails(app);
		assertEquals(0, count("k9mail"));
	}

	@Test
	public void k9NewMailBroadcastRefreshesK9() {
		Host.addK9Account("Home");
		MainActivity a = start();
		// An account with no messages shows no badge.
		assertEquals(",,,,", badges(a));

		long id = Host.addK9Message("Home", "bob@example.com", "Lunch", now);
		app.sendBroadcast(new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED"));
		// The broadcast starts a k9mail refresh, and the idle lets the receiver run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Home", column("k9mail", "" + id, "header"));
		// content is the sender and the subject joined by a newline.
		assertEquals("bob@example.com\nLunch", column("k9mail", "" + id, "content"));
		assertEquals(",,,,1", badges(a));

		// A message deleted in K-9 leaves the list on the next refresh.
		app.getContentResolver().delete(Uri.parse("content://com.fsck.k9.messageprovider/delete_message/0/INBOX/" + id), null, null);
		K9Reader.getMails(app);
		assertEquals(0, count("k9mail"));
	}

	@Test
	public void tapOpensTheItemInTheBoundApp() {
		fillAll();
		bind("call", "com.android.dialer", "1");
		bind("sms", "com.android.mms", "1");
		bind("calendar", "com.android.calendar", "1");
		bind("gmail", Host.GMAIL, "1");
		bind("k9mail", Host.K9, "1");
		MainActivity a = start();

		Intent i = tap(a, "call");
		assertEquals("vnd.android.cursor.dir/calls", i.getType());
		assertEquals("com.android.dialer", i.getPackage());
		i = tap(a, "sms");
		// The top sms row is the newer "hello" message, so its thread 8 is opened.
		assertEquals("content://mms-sms/conversations/8", i.getDataString());
		i = tap(a, "calendar");
		assertTrue(i.getDataString().startsWith("content://com.android.calendar/events/"));
		// The event's start time is passed on so the calendar opens at that instance.
		assertEquals(now + HOUR, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		i = tap(a, "gmail");
		assertEquals(Host.GMAIL + ".ConversationListActivityGmail", i.getComponent().getClassName());
		assertEquals(Host.ACCOUNT, i.getStringExtra("account"));
		i = tap(a, "k9mail");
		assertEquals(Host.K9, i.getPackage());
		assertTrue(i.getDataString().startsWith("email://messages/0/INBOX/"));
	}

	@Test
	public void tapWithAnAppThatCannotOpenItemsLaunchesIt() {
		fillAll();
		bind("sms", "com.android.deskclock", "0");
		bind("gmail", "com.example.removed", "0");
		MainActivity a = start();
		Intent i = tap(a, "sms");
		// With capable "0" the tap starts the bound app's MAIN activity instead of the item.
		assertEquals(Intent.ACTION_MAIN, i.getAction());
		assertEquals("com.android.deskclock", i.getComponent().getPackageName());
		// An app since removed has nothing to launch: the tap does nothing.
		assertNull(tap(a, "gmail"));
	}

	@Test
	public void longPressDismissesTheRow() {
		fillAll();
		MainActivity a = start();
		ListView lv = page(a, "sms");
		String top = ((ProvidersUtil.Order) lv.getAdapter().getItem(0)).getID();
		// The listener is called directly because the test only needs its effect on the top row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", column("sms", top, "read"));
		// The sms badge drops from 2 to 1, because the row is marked read and stops counting.
		assertEquals("1,1,1,5,1", badges(a));
		// Gmail rows stay.
		ListView gl = page(a, "gmail");
		gl.getOnItemLongClickListener().onItemLongClick(gl, gl.getChildAt(0), 0, 0);
		assertEquals(2, count("gmail"));
		// A long press on a gmail row leaves it unread and in the list.
		assertEquals("0", column("gmail", Host.ACCOUNT + "|^i", "read"));
	}
}
