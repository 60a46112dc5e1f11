package com.minetro.listener.app.pulls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;

import com.minetro.listener.app.utils.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullsTest extends WebTest {

	@Test
	public void weatherFillsForecastAndBadgeInFahrenheit() {
		prefs.edit().putBoolean("fahrenPref", true).commit();
		start(11);
		setProv("weather", "auth", "47.49|19.05");
		refresh("weather");
		Cursor c = rows("provcont", "weather", "order by item_id");
		// Now plus four forecast days; the list's last day is never stored.
		assertEquals(5, c.getCount());
		c.moveToFirst();
		assertEquals("Budapest|Humidity: 55%   Pressure: 1016hPa", c.getString(3));
		int celsius = Integer.parseInt(c.getString(4).split("/")[0]);
		assertEquals(Commons.toFahrenheit(celsius), info("weather").count);
	}

	@Test
	public void songkickListsUpcomingEventsOfTrackedArtists() {
		start(10);
		prefs.edit().putString("songuser", "gigfan").commit();
		idle();
		Cursor c = rows("provcont", "songkick", "order by item_id");
		// The past event is cleaned up; the event of an untracked artist never comes.
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("11250161", c.getString(2));
		assertEquals("A38 Ship, Budapest, Hungary", c.getString(3));
		c.moveToNext();
		assertEquals("1", c.getString(7));
		c.moveToNext();
		assertEquals("Northbound, The Lanterns", c.getString(4));
		assertEquals(3, info("songkick").count);
	}

	@Test
	public void songkickUnknownUserShowsError() {
		prefs.edit().putString("songuser", "gigfan").commit();
		start(10);
		assertFalse(info("songkick").error);
		prefs.edit().putString("songuser", "nobody-here").commit();
		idle();
		assertEquals("Invalid username, please try again!", info("songkick").error_msg);
		assertEquals(0, rows("provcont", "songkick", "").getCount());
	}

	@Test
	public void readerWrongPasswordShowsLoginError() {
		prefs.edit().putString("rssuser", "reader.user@gmail.com").putString("rsspass", "wrong").commit();
		start(6);
		assertEquals("Log-in or network error, please try later!", info("rss").error_msg);
		assertEquals("", prov("rss", "auth"));
	}

	@Test
	public void facebookUnknownTokenShowsGraphError() {
		setProv("fb", "auth", "CAAFexpired");
		start(8);
		assertEquals("Invalid OAuth access token.", info("fb").error_msg);
		assertEquals(0, rows("provcont", "fb", "").getCount());
	}

	@Test
	public void plusInvalidTokenTakesNewOneFromAccount() {
		AccountManager am = AccountManager.get(app);
		Account acc = new Account("plus.user@gmail.com", "com.google");
		shadowOf(am).addAccount(acc);
		am.setAuthToken(acc, "oauth2:https://www.googleapis.com/auth/plus.login", "ya29.plusToken0001");
		prefs.edit().putString("plusaccount", "plus.user@gmail.com").commit();
		setProv("google+", "token", "ya29.expired");
		start(9);
		assertEquals("ya29.plusToken0001", prov("google+", "token"));
		// The two-day-old activity is cleaned up.
		assertEquals(2, rows("provcont", "google+", "").getCount());
		assertFalse(info("google+").error);
		// The next pull resumes after what came before: nothing new, nothing repeated.
		refresh("google+");
		assertEquals(2, rows("provcont", "google+", "").getCount());
		assertEquals(2, info("google+").count);
	}
}
