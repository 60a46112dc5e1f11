/*
 * Robolectric tests of the FacebookLogin activity and UpdateService, run against the stub web
 * server that WebTest starts. login builds and fully sets up FacebookLogin with the given intent,
 * then drains the main looper so its pulls and toasts are done before the test looks. signIn gives
 * the Facebook stub a token for exactly one login. The tests then check the token stored in provs,
 * the pulled provcont rows, the alarm UpdateService schedules and the wake locks it takes.
 */
package com.minetro.listener.app.pulls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.facebook.android.Facebook;
import com.minetro.listener.app.AlarmReceiver;
import com.minetro.listener.app.FacebookLogin;
import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.UpdateService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginAndServiceTest extends WebTest {

	private FacebookLogin login(Intent intent) {
		FacebookLogin a = Robolectric.buildActivity(FacebookLogin.class, intent).setup().get();
		idle();
		return a;
	}

	private void signIn() {
		Facebook.handToken("CAAFtoken4dora0001");
		try {
			assertTrue(login(new Intent()).isFinishing());
		} finally {
			// The handed token is a static field in the stub, so it is cleared even when the
			// assertion fails; otherwise it would carry over to a later login that expects no
			// signed-in user.
			Facebook.handToken(null);
		}
	}

	@Test
	public void facebookLogInStoresTokenAndLogOutEndsSession() {
		start(8);
		signIn();
		assertEquals("CAAFtoken4dora0001", prov("fb", "auth"));
		// The post count is kept so the later comparison proves that a refused refresh neither
		// deletes nor adds stored posts.
		int posts = rows("provcont", "fb", "").getCount();
		assertTrue(posts > 0);

		// The logout extra makes FacebookLogin end the session instead of signing in; the stub
		// clears the token and revokes it at the Graph.
		login(new Intent().putExtra("logout", true));
		assertNull(MainActivity.facebook.getAccessToken());
		assertEquals("Logged out!", ShadowToast.getTextOfLatestToast());
		// Back on the home screen the stored token is handed on again, and the Graph refuses it.
		home.pause().resume();
		refresh("fb");
		// The error text is passed as the assertion message, so a failure shows what the provider
		// actually reported.
		assertTrue(info("fb").error_msg, info("fb").error_msg.contains("logged out"));
		assertEquals(posts, rows("provcont", "fb", "").getCount());

		// Signing in again must clear the error flag left by the refused refresh.
		signIn();
		assertFalse(info("fb").error);
	}

	@Test
	public void facebookLogInWithoutSignInEndsInError() {
		start(8);
		// With no handed token the stub reports onError, yet the activity still finishes, and the
		// stored auth stays empty.
		assertTrue(login(new Intent()).isFinishing());
		assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
		assertEquals("", prov("fb", "auth"));
	}

	@Test
	public void updateServicePullsDueProvidersAndSetsAlarm() {
		// Weather's interval of 0 keeps it out of timed updates.
		prefs.edit().putString("songuser", "gigfan").putString("refresh11", "0").commit();
		long before = System.currentTimeMillis();
		start(10, 11);
		assertEquals(3, rows("provcont", "songkick", "").getCount());
		assertEquals(0, rows("provcont", "weather", "").getCount());

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// Songkick's fixed 60 minutes is the next check.
		long in = alarm.triggerAtTime - before;
		// The 59 to 61 minute window allows for the time between taking before and the moment the
		// service sets the alarm.
		assertTrue(String.valueOf(in), in >= 59 * 60000 && in <= 61 * 60000);
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void updateServiceStartedByItsAlarmReleasesEveryWakeLock() {
		prefs.edit().putString("songuser", "gigfan").commit();
		start();
		prefs.edit().putBoolean("provider10", true).commit();
		// As on a device, the pulls run after both onCreate and onStartCommand have started one.
		List<Runnable> pulls = new ArrayList<Runnable>();
		// The pulls are collected instead of run, so both starts queue theirs before either one
		// finishes, and 2 pulls prove each start queued one.
		ShadowPausedAsyncTask.overrideExecutor(pulls::add);
		// Called directly: a controller would idle the looper while the loader still spins.
		UpdateService service = Robolectric.buildService(UpdateService.class).get();
		service.onCreate();
		// The first lock is taken before onStartCommand, which may replace the static wl, so that
		// both locks can be checked at the end.
		PowerManager.WakeLock first = ReflectionHelpers.getStaticField(UpdateService.class, "wl");
		service.onStartCommand(new Intent(app, UpdateService.class), 0, 1);
		assertEquals(2, pulls.size());
		pulls.forEach(Runnable::run);
		// Idling runs the completion work that the pulls posted to the main looper, where the
		// locks are let go.
		idle();
		assertFalse(first.isHeld());
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getStaticField(UpdateService.class, "wl")).isHeld());
	}
}
