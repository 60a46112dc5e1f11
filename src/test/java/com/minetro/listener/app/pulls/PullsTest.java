/*
 * Robolectric tests of each provider's pull against the stub web server: weather, Songkick, the
 * reader (rss), Facebook and Google+, plus a Twitter reload with no provider row. Each test
 * enables providers by number through WebTest.start, may seed provs columns with setProv, then
 * reads the stored provcont rows and the ProvidersInfo entries that the home screen built. Cursors
 * are read by column position, so a change to provcont's column order breaks these tests.
 */
package com.minetro.listener.app.pulls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.minetro.listener.app.R;
import com.minetro.listener.app.detail.ContentParser;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.SimpleHttpClient;
import com.minetro.listener.app.utils.dbsUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class PullsTest extends WebTest {

	/** Starts with weather on and pulls it for a stored place. */
	private void pullWeather() {
		start(11);
		// The start's own pull runs before the place is stored, so the refresh is the pull that
		// uses it.
		setProv("weather", "auth", "47.49|19.05");
		refresh("weather");
	}

	@Test
	public void weatherFillsForecastAndBadgeInFahrenheit() {
		prefs.edit().putBoolean("fahrenPref", true).commit();
		pullWeather();
		Cursor c = rows("provcont", "weather", "order by item_id");
		// Now plus four forecast days; the list's last day is never stored.
		assertEquals(5, c.getCount());
		c.moveToFirst();
		assertEquals("Budapest|Humidity: 55%   Pressure: 1016hPa", c.getString(3));
		// The first slash-separated part of the content is the current temperature in Celsius;
		// with fahrenPref on, the badge count is that value converted, for example 0 becomes
		// toFahrenheit(0).
		int celsius = Integer.parseInt(c.getString(4).split("/")[0]);
		assertEquals(Commons.toFahrenheit(celsius), info("weather").count);
	}

	@Test
	public void weatherRowsListTheEntriesOfOneLocalDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is chosen so that local days differ from UTC days; the default is restored in
		// finally because it is global to the JVM and would leak into later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			pullWeather();
			// The list's dt_txt is in UTC, as the service gives it; a Tokyo day starts at 15:00 UTC.
			Cursor c = rows("provcont", "weather", "");
			assertTrue(c.getCount() > 1);
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			while (c.moveToNext()) {
				JSONArray list = new JSONArray(c.getString(8));
				for (int i = 0; i < list.length(); i++) {
					// Every entry of a row is compared with the row's first entry. The day is
					// formatted in the default (Tokyo) zone, and dt is in seconds, hence the times
					// 1000.
					assertEquals(day.format(list.getJSONObject(0).getLong("dt") * 1000), day.format(list.getJSONObject(i).getLong("dt") * 1000));
				}
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void twitterReloadWithoutProviderRowGoesOn() {
		// No assertion follows: with an empty API key and the provider row deleted, the test
		// passes as long as getFeed does not throw.
		setProv("twitter", "apikey", "");
		ContentValues v = new ContentValues();
		v.put("type", "twitter");
		new dbsUtil(app).delete("provs", v, "");
		Twitter.getFeed(app, true);
	}

	@Test
	public void weatherDaysBeyondTheStoredOnesListThoseStored() {
		pullWeather();
		// The last two forecast days are not stored; all four are asked for.
		ContentValues v = new ContentValues();
		v.put("type", "weather");
		// The tail is appended after the type condition, so only weather rows among the two newest
		// are deleted; 5 stored rows less 2 leaves 3.
		new dbsUtil(app).delete("provcont", v, "and _id in (select _id from provcont order by date desc limit 2)");
		prefs.edit().putString("weatherDays", "4").commit();
		// Four days are asked for but only three rows remain, and both the info's item list and
		// the parsed page must give those three.
		ProvidersUtil.LoaderState(new String[] {"weather", ""});
		assertEquals(3, info("weather").allitem.size());
		assertEquals(3, ContentParser.getParsed(main, "weather").size());
	}

	@Test
	public void weatherAtZeroDegreesKeepsItsPageAndBadge() {
		pullWeather();
		// Now 0 degrees, between -2 and 3.
		ContentValues v = new ContentValues();
		v.put("content", "0/-2/3");
		// update takes a whole where clause, unlike delete and select, whose tail follows the type
		// match.
		new dbsUtil(app).update("provcont", v, "where type = 'weather' and item_id = '0'");
		// visibleState rebuilds the visible list from LoaderState's result; a count of 0 must
		// neither hide the weather page nor blank its badge.
		ProvidersUtil.visibleState(new String[] {"weather", ""}, ProvidersUtil.LoaderState(new String[] {"weather", ""}), null, 0);
		assertTrue(ProvidersUtil.vis_mProvs.contains(info("weather")));
		GridView grid = (GridView) main.findViewById(R.id.providerGrid);
		TextView badge = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.provcounter);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("0", badge.getText().toString());
	}

	@Test
	public void songkickListsUpcomingEventsOfTrackedArtists() {
		start(10);
		prefs.edit().putString("songuser", "gigfan").commit();
		// Changing songuser after the start makes the app pull again; idle lets that pull finish.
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
		// The unknown user gives an error message, and the rows of the earlier user are removed,
		// leaving 0.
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
		// A failed log-in leaves the stored auth empty.
		assertEquals("", prov("rss", "auth"));
	}

	@Test
	public void readerFeedWithQueryInItsUrlIsPulledMarkedReadAndStarred() {
		prefs.edit().putBoolean("mark_read", true).putString("rssuser", "forum.reader@gmail.com").putString("rsspass", "tea-and-toast").commit();
		start(6);
		Cursor c = rows("provcont", "rss", "");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		GoogleReader.StarItem(c.getString(2));
		idle();
		ContentValues read = new ContentValues();
		read.put("read", "1");
		// All rss rows are marked read locally, so that the reload, with mark_read on, reports the
		// read state to the server.
		new dbsUtil(app).update("provcont", read, "where type = 'rss'");
		refresh("rss");
		// The stream id must keep the feed's own query string, f=2&sid=7, whole in both the
		// starred and the read requests the server recorded.
		String rec = WebServer.recorded(), feed = "\"stream\":\"feed/http://forum.example.com/rss.php?f=2&sid=7\",\"tag\":\"user/-/state/com.google/";
		assertTrue(rec, rec.contains(feed + "starred\""));
		assertTrue(rec, rec.contains(feed + "read\""));
	}

	@Test
	public void readerLogInIsNotSentWithALaterRequest() throws Exception {
		String auth = GoogleReader.getGoogleAuthKey("reader.user@gmail.com", "correct-horse");
		try {
			// The space in the address may make getGReader throw; either way, the later getPage,
			// given no key, must not be answered as a logged-in request.
			SimpleHttpClient.getGReader("https://www.google.com/reader/api/0/stream/contents/a b", auth);
		} catch (IllegalArgumentException e) {
			// the address is refused before it is sent
		}
		assertFalse(SimpleHttpClient.getPage("https://www.google.com/reader/api/0/token").startsWith("//"));
	}

	@Test
	public void facebookUnknownTokenShowsGraphError() {
		setProv("fb", "auth", "CAAFexpired");
		start(8);
		// The Graph's own error text is shown as the provider's error, and nothing is stored.
		assertEquals("Invalid OAuth access token.", info("fb").error_msg);
		assertEquals(0, rows("provcont", "fb", "").getCount());
	}

	@Test
	public void plusInvalidTokenTakesNewOneFromAccount() {
		AccountManager am = AccountManager.get(app);
		Account acc = new Account("plus.user@gmail.com", "com.google");
		// The account holds a fresh token for the plus scope; since the stored token is refused,
		// the pull has to take this one from AccountManager.
		shadowOf(am).addAccount(acc);
		am.setAuthToken(acc, "oauth2:https://www.googleapis.com/auth/plus.login", "ya29.plusToken0001");
		// A page token saved by an earlier pull leads to older activities only.
		prefs.edit().putString("plusaccount", "plus.user@gmail.com").putString("lastpagePlus", "2").commit();
		setProv("google+", "token", "ya29.expired");
		start(9);
		assertEquals("ya29.plusToken0001", prov("google+", "token"));
		// The two-day-old activity is cleaned up.
		assertEquals(2, rows("provcont", "google+", "").getCount());
		assertFalse(info("google+").error);
		// The next pull brings the same activities again: nothing is stored twice.
		refresh("google+");
		assertEquals(2, rows("provcont", "google+", "").getCount());
		assertEquals(2, info("google+").count);
	}
}
