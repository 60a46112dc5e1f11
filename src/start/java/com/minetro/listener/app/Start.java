/*
 * Sets up the device state first, then drives the app and reads the screen back. It starts the
 * local web server and host, fills the host with calls, messages, a calendar event, mail labels,
 * accounts, an account token and a location, and stores the settings. All of this happens before
 * the app starts, because the home screen reads it when it is created. It then launches the
 * launcher activity and waits with settle after each launch before reading the views in place.
 * Native graphics mode draws real pixels, and the qualifiers fix the screen at 400 by 720 dp at
 * mdpi, where one dp is one pixel.
 */
package com.minetro.listener.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Host;
import stubs.WebServer;

/**
 * The start: launches the home screen through the manifest's launcher intent under Robolectric,
 * with the stand-ins of stubs/ in place, lets the first refresh finish, prints what the screen
 * shows and saves it as target/start.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WebServer.start();
		Host.install(app);
		// All times are relative to now, so the items stay recent or upcoming on every run. The
		// calls are 20 and 5 minutes old, the message 10 minutes old, the event runs from 26 to 27
		// hours ahead and the mail is one hour old.
		long now = System.currentTimeMillis();
		Host.addContact("Anna Maier", "+3612345678");
		Host.addMissedCall("+3612345678", now - 20 * 60000);
		Host.addMissedCall("+3698765432", now - 5 * 60000);
		Host.addSms("+3612345678", "Running late, start without me", now - 10 * 60000, 1);
		long cal = Host.addCalendar("Home", Host.ACCOUNT);
		Host.addEvent(cal, "Dentist", "Main street 4", now + 26 * 3600000L, now + 27 * 3600000L, false);
		Host.addLabel(Host.ACCOUNT, "^i", "Inbox", 12, 3);
		Host.addK9Account("Work");
		Host.addK9Message("Work", "Boss <boss@example.com>", "Quarterly report", now - 3600000L);
		// The Google account that Google+ uses, with the token that the account manager hands out.
		android.accounts.Account plus = new android.accounts.Account("plus.user@gmail.com", "com.google");
		android.accounts.AccountManager am = android.accounts.AccountManager.get(app);
		shadowOf(am).addAccount(plus);
		am.setAuthToken(plus, "oauth2:https://www.googleapis.com/auth/plus.login", "ya29.plusToken0001");
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(47.4979);
		here.setLongitude(19.0402);
		here.setTime(now);
		// Gives the location manager a fix at these coordinates, timestamped now.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);

		// The settings as a user sets them: every provider on, the log-ins of the stand-ins' users.
		android.content.SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Keys provider1 to provider11 follow the 1-based numbering of constants.providerName, so
		// all eleven providers are switched on.
		for (int i = 1; i <= 11; i++) {
			ed.putBoolean("provider" + i, true);
		}
		// commit writes at once, so the values are stored before the launch below reads them.
		ed.putString("songuser", "gigfan").putString("rssuser", "reader.user@gmail.com")
				.putString("rsspass", "correct-horse").putString("plusaccount", "plus.user@gmail.com").commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> home = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity act = Host.launch(home, launch).get();
		settle(act);
		// The Facebook log-in of the settings, with the token of a user that the Graph stand-in knows.
		com.facebook.android.Facebook.handToken("CAAFtoken4dora0001");
		// Launched with no intent after the token is handed over. The second settle waits out any
		// refresh that follows before the screen is read.
		Host.launch(FacebookLogin.class, null);
		settle(act);

		System.out.println("== info bar");
		// Each id's resource entry name is printed as its label, so every output line reads "name:
		// text".
		for (int id : new int[] { R.id.infotime, R.id.infotimepm, R.id.infoday, R.id.infobattery,
				R.id.infowifi, R.id.infoconnection, R.id.infoplane }) {
			TextView t = (TextView) act.findViewById(id);
			System.out.println(act.getResources().getResourceEntryName(id) + ": " + t.getText());
		}
		System.out.println("== providers (icon, badge)");
		GridView grid = (GridView) act.findViewById(R.id.providerGrid);
		// Only the cells the grid has created as children are read.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			System.out.println(((TextView) v.findViewById(R.id.provicon)).getText() + "  "
					+ ((TextView) v.findViewById(R.id.provcounter)).getText());
		}
		System.out.println("== visible list");
		ViewPager pager = (ViewPager) act.findViewById(R.id.providerPager);
		for (int p = 0; p < pager.getChildCount(); p++) {
			View page = pager.getChildAt(p);
			ListView list = (ListView) page.findViewById(R.id.listview);
			// The pager also keeps neighbouring pages as children. Only the page whose left edge
			// equals the pager's scroll position is the one on screen.
			if (list == null || page.getLeft() != pager.getScrollX()) {
				continue;
			}
			for (int i = 0; i < list.getChildCount(); i++) {
				print((ViewGroup) list.getChildAt(i));
			}
		}

		View root = act.getWindow().getDecorView();
		// Needs a laid-out decor view: a width or height of zero would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// mkdirs leaves an existing directory as it is. try-with-resources closes the stream even
		// if compress fails.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/start.png");
	}

	/** Lets the refresh tasks finish: the loader shows while one runs. */
	private static void settle(Activity act) throws InterruptedException {
		View loader = act.findViewById(R.id.mainloader);
		// Example: at least 8 rounds of 250 ms (2 s) always pass, so a task has time to start and
		// show the loader. After that the loop stops as soon as the loader is hidden, and it never
		// runs past 240 rounds, 60 s.
		for (int i = 0; i < 240 && (i < 8 || loader.getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(250);
			// Idling the paused main looper delivers what the background tasks posted, such as
			// hiding the loader.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(ViewGroup row) {
		StringBuilder line = new StringBuilder("  ");
		// A row missing either text view just leaves it out, so each row prints its top and bottom
		// texts separated by bars.
		for (int id : new int[] { R.id.toptext, R.id.bottomtext }) {
			TextView t = (TextView) row.findViewById(id);
			if (t != null) {
				line.append(t.getText()).append(" | ");
			}
		}
		System.out.println(line);
	}
}
