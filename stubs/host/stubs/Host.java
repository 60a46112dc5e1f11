// Stand-in host device: registers the other apps' provider stand-ins, installs a few apps, grants permissions, adds a Google account.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import com.minetro.listener.app.UpdateService;

public final class Host {
	public static final String ACCOUNT = "owner@example.com";
	public static final String GMAIL = "com.google.android.gm";
	public static final String K9 = "com.fsck.k9";

	private static SqlProvider calls, sms, calendar, contacts, gmail, k9;

	private Host() {
	}

	/** Everything at once: providers, apps, permissions and the Google account. */
	public static void install(Context c) {
		installProviders();
		installApps(c);
		grantPermissions(c);
		Account a = new Account(ACCOUNT, "com.google");
		shadowOf(AccountManager.get(c)).addAccount(a);
		shadowOf(AccountManager.get(c)).setFeatures(a, new String[] {"service_mail"});
		// A device always holds the last battery state as a sticky broadcast.
		c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	/**
	 * Starts an activity as the system does (intent may be null); the refresh service that the
	 * home screen binds to is created once the screen exists, and answers the bind with its binder.
	 */
	public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<UpdateService> sc = Robolectric.buildService(UpdateService.class);
		// onBind is handed null instead of the binding intent the system passes, and the binder is
		// registered before any activity asks for it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
				sc.get().onBind(null));
		ActivityController<T> ac = Robolectric.buildActivity(activity, intent).setup();
		sc.create();
		shadowOf(Looper.getMainLooper()).idle();
		return ac;
	}

	public static void installProviders() {
		// Each call builds new provider instances with empty in-memory databases, so rows added
		// before a second call are gone, unlike on a device where they persist.
		calls = Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		gmail = Robolectric.setupContentProvider(GmailProvider.class, GMAIL);
		k9 = Robolectric.setupContentProvider(K9Provider.class, K9Provider.AUTHORITY);
	}

	/** A clock, a dialer, a messenger, a calendar, Gmail and K-9, each with a launcher entry. */
	public static void installApps(Context c) {
		installApp(c, "com.android.deskclock", "com.android.deskclock.AlarmClock", "Clock");
		installApp(c, "com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone",
				view(null, null, "vnd.android.cursor.dir/calls"));
		installApp(c, "com.android.mms", "com.android.mms.ui.ConversationList", "Messaging",
				view("content", "mms-sms", null));
		installApp(c, "com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar",
				view("content", "com.android.calendar", null));
		installApp(c, GMAIL, GMAIL + ".ConversationListActivityGmail", "Gmail");
		installApp(c, K9, K9 + ".activity.Accounts", "K-9 Mail", view("email", null, null));
	}

	public static void grantPermissions(Context c) {
		// All are granted up front with no prompt, while on a device the user must allow the
		// runtime ones such as READ_SMS and READ_CALENDAR.
		shadowOf((Application) c.getApplicationContext()).grantPermissions(
				"com.google.android.gm.permission.READ_CONTENT_PROVIDER", "com.fsck.k9.permission.READ_MESSAGES",
				"android.permission.READ_CALL_LOG", "android.permission.READ_SMS", "android.permission.READ_CALENDAR",
				"android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS");
	}

	/** Installs a package whose one activity is launchable and also answers the given filters. */
	public static void installApp(Context c, String pack, String activity, String label, IntentFilter... filters) {
		ShadowPackageManager spm = shadowOf(c.getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = pack;
		// Every package reports version 1.0, whatever the real app's version is.
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pack;
		pi.applicationInfo.nonLocalizedLabel = label;
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = pack;
		ai.name = activity;
		ai.nonLocalizedLabel = label;
		ai.exported = true;
		ai.applicationInfo = pi.applicationInfo;
		spm.installPackage(pi);
		spm.addOrUpdateActivity(ai);
		ComponentName cn = new ComponentName(pack, activity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(cn, launcher);
		for (IntentFilter f : filters) {
			spm.addIntentFilterForActivity(cn, f);
		}
	}

	private static IntentFilter view(String scheme, String authority, String type) {
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) f.addDataScheme(scheme);
		if (authority != null) f.addDataAuthority(authority, null);
		try {
			if (type != null) f.addDataType(type);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalArgumentException(e);
		}
		return f;
	}

	private static long add(SqlProvider p, String uri, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], kv[i + 1] == null ? null : kv[i + 1].toString());
		}
		return ContentUris.parseId(p.insert(Uri.parse(uri), v));
	}

	/** A missed call not yet seen (type 3, new 1). */
	public static long addMissedCall(String number, long date) {
		return add(calls, "content://call_log/calls", "number", number, "date", date, "type", 3, "new", 1);
	}

	public static long addContact(String name, String number) {
		return add(contacts, "content://com.android.contacts/contacts", "display_name", name, "number", number);
	}

	/** An unread inbox message. */
	public static long addSms(String address, String body, long date, long thread) {
		return add(sms, "content://sms/inbox", "address", address, "body", body, "date", date, "thread_id", thread,
				"read", 0, "type", 1);
	}

	public static long addCalendar(String name, String account) {
		return add(calendar, "content://com.android.calendar/calendars", "calendar_displayName", name,
				"account_name", account);
	}

	public static long addEvent(long calendarId, String title, String location, long begin, long end, boolean allDay) {
		return add(calendar, "content://com.android.calendar/events", "calendar_id", calendarId, "title", title,
				"eventLocation", location, "dtstart", begin, "dtend", end, "allDay", allDay ? 1 : 0);
	}

	public static long addLabel(String account, String canonicalName, String name, int conversations, int unread) {
		return add(gmail, "content://" + GMAIL + "/" + account + "/labels", "account", account,
				"canonicalName", canonicalName, "name", name, "numConversations", conversations,
				"numUnreadConversations", unread);
	}

	public static long addK9Account(String name) {
		return add(k9, "content://" + K9Provider.AUTHORITY + "/accounts", "account", name);
	}

	/** An unread inbox message; its uri and delUri name it by its id. */
	public static long addK9Message(String account, String sender, String subject, long date) {
		long id = add(k9, "content://" + K9Provider.AUTHORITY + "/inbox_messages", "account", account,
				"sender", sender, "subject", subject, "preview", subject, "date", date, "unread", 1);
		ContentValues v = new ContentValues();
		// Both URIs always name account 0 and folder INBOX whatever account is given, while K-9
		// puts each account's own number there.
		v.put("uri", "email://messages/0/INBOX/" + id);
		v.put("delUri", "content://" + K9Provider.AUTHORITY + "/delete_message/0/INBOX/" + id);
		k9.update(Uri.parse("content://" + K9Provider.AUTHORITY + "/inbox_messages"), v, "_id = " + id, null);
		return id;
	}
}
