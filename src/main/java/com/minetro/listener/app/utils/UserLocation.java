/*
 * Gets one location and reports it through a callback. getLocation registers locationListener with
 * every enabled provider on the main looper and posts getLastLocation to run after WAIT. Whichever
 * fires first cancels the other: onLocationChanged removes the posted runnable, and the runnable
 * removes the listener. With no enabled provider the callback gets null at once and nothing is
 * registered. The fields hold the state of the current request, so calling getLocation again on
 * the same instance replaces the earlier callback.
 */
package com.minetro.listener.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the enabled location providers for a fix. The first fix is reported; if none comes within
 * the wait, the newest last known location is reported, or null when there is none.
 */
public class UserLocation {

	/**
	 * Milliseconds to wait for a fresh fix before falling back, 20 s. The tests idle the looper
	 * for 21 s to pass it.
	 */
	private static final long WAIT = 20000;

	private LocationManager lm;
	private LocationResult locationResult;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean gps_enabled = false;
	private boolean network_enabled = false;

	public void getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!gps_enabled && !network_enabled) {
			locationResult.gotLocation(null);
			return;
		}
		if (gps_enabled) {
			// A minimum time and distance of zero take the first update available, and that first
			// update ends the request anyway.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
		}
		if (network_enabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
		}
		handler.postDelayed(getLastLocation, WAIT);
	}

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			handler.removeCallbacks(getLastLocation);
			lm.removeUpdates(this);
			locationResult.gotLocation(location);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private Runnable getLastLocation = new Runnable() {
		public void run() {
			lm.removeUpdates(locationListener);

			Location gps_loc = null;
			Location net_loc = null;
			// Only providers that were enabled when the request started are read, so a provider
			// switched on in the meantime is ignored.
			if (gps_enabled) {
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (network_enabled) {
				net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// The newer of the two wins.
			if (gps_loc != null && net_loc != null) {
				// Example: a GPS fix at t=1000 and a network fix at t=2000 give the network fix.
				// On equal times the network fix is chosen as well.
				if (gps_loc.getTime() > net_loc.getTime()) {
					locationResult.gotLocation(gps_loc);
				} else {
					locationResult.gotLocation(net_loc);
				}
				return;
			}
			if (gps_loc != null) {
				locationResult.gotLocation(gps_loc);
				return;
			}
			// Reached holding at most the network fix, which is null when neither provider had
			// one.
			locationResult.gotLocation(net_loc);
		}
	};

	/**
	 * Callback type. gotLocation always runs on the main thread, from either the listener or the
	 * handler.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
