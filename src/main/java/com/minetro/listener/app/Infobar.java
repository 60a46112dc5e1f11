package com.minetro.listener.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetro.listener.app.listener.showAlarm;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;

import java.util.Calendar;
import java.util.Locale;

/**
 * Drives the infobar views: clock and day, battery, Wi-Fi, mobile network and airplane indicators.
 * Each indicator has three backgrounds: its own colour when active, indiBack when on but idle,
 * indiBackOff when off.
 */
public class Infobar {

	public Handler handler = new Handler();
	public Runnable mRunnable;

	private Context c;
	private Activity act;
	private SharedPreferences prefs;
	private TextView infotime, infotimepm, infoday, battstate, infobattery, wifistate, infowifi, gsmstate, infoconnection, infoplane;
	private TelephonyManager tm;
	// -1 until the first service state arrives
	private int service = -1;
	private int back, backOff;

	public Infobar(Context c) {
		this.c = c;
		act = (Activity) c;
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		mRunnable = new Runnable() {
			public void run() {
				setTime();
				// Runs again at the start of the next minute.
				handler.postDelayed(this, (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000);
			}
		};
	}

	public void setIndicators() {
		infotime = (TextView) act.findViewById(R.id.infotime);
		infotimepm = (TextView) act.findViewById(R.id.infotimepm);
		infoday = (TextView) act.findViewById(R.id.infoday);
		battstate = (TextView) act.findViewById(R.id.battstate);
		infobattery = (TextView) act.findViewById(R.id.infobattery);
		wifistate = (TextView) act.findViewById(R.id.wifistate);
		infowifi = (TextView) act.findViewById(R.id.infowifi);
		gsmstate = (TextView) act.findViewById(R.id.gsmstate);
		infoconnection = (TextView) act.findViewById(R.id.infoconnection);
		infoplane = (TextView) act.findViewById(R.id.infoplane);

		// themePref "1" is the dark theme.
		if (prefs.getString("themePref", "1").equals("1")) {
			back = c.getResources().getColor(R.color.indiBack_dark);
			backOff = c.getResources().getColor(R.color.indiBackOff_dark);
		} else {
			back = c.getResources().getColor(R.color.indiBack_light);
			backOff = c.getResources().getColor(R.color.indiBackOff_light);
		}

		// Glyphs: battery, signal waves, mobile phone, airplane.
		battstate.setTypeface(constants.getAFont(c));
		battstate.setText("\uD83D\uDD0B");
		wifistate.setTypeface(constants.getAFont(c));
		wifistate.setText("\uD83D\uDCF6");
		gsmstate.setTypeface(constants.getAFont(c));
		gsmstate.setText("\uD83D\uDCF1");
		infoplane.setTypeface(constants.getAFont(c));
		infoplane.setText("\u2708");

		// Same fonts as the alarm panel that showAlarm fills.
		infotimepm.setTypeface(constants.getAFont(c));
		if (constants.osVersion < 15) {
			infotime.setTypeface(constants.getFontRobo(c));
			infoday.setTypeface(constants.getFontRoboBold(c));
		}

		LinearLayout timecont = (LinearLayout) act.findViewById(R.id.timecont);
		LinearLayout alarmcont = (LinearLayout) act.findViewById(R.id.alarmcont);
		showAlarm sa = new showAlarm(c);
		timecont.setOnClickListener(sa);
		timecont.setOnLongClickListener(sa);
		alarmcont.setOnClickListener(sa);
		alarmcont.setOnLongClickListener(sa);

		setTime();
		setBattery(c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		setConnection();
	}

	private void setTime() {
		boolean ampm = prefs.getBoolean("ampmPref", true);
		Calendar cal = Calendar.getInstance();
		String sign = "";
		if (ampm) {
			if (cal.get(Calendar.HOUR_OF_DAY) < 12)
				sign = " am";
			else
				sign = " pm";
		}
		infotimepm.setText(sign);
		infotime.setText(Commons.getFormattedTime(ampm));
		String day = constants.weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1].toLowerCase(Locale.US);
		String alarm = Settings.System.getString(c.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		if (alarm != null && !alarm.equals("")) {
			day = day + " " + c.getString(R.string.alarmset);
		}
		infoday.setText(day);
	}

	private void setBattery(Intent intent) {
		// No sticky battery broadcast yet: leave the indicator as it is.
		if (intent == null) {
			return;
		}
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		int pct = scale > 0 ? level * 100 / scale : level;

		if (status == BatteryManager.BATTERY_STATUS_FULL) {
			infobattery.setText(c.getString(R.string.batt_full));
			battstate.setBackgroundColor(c.getResources().getColor(R.color.indiBackBatt));
		} else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
			infobattery.setText(pct + "% " + c.getString(R.string.batt_charge));
			battstate.setBackgroundColor(c.getResources().getColor(R.color.indiBackBatt));
		} else if (pct <= 15) {
			infobattery.setText(pct + "% " + c.getString(R.string.batt_low));
			battstate.setBackgroundColor(backOff);
		} else {
			infobattery.setText(pct + "%");
			battstate.setBackgroundColor(back);
		}
	}

	private void setConnection() {
		boolean airplane = Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		int type = Commons.connectionType(c);

		infoplane.setBackgroundColor(airplane ? back : backOff);

		// Wi-Fi: connected shows the network name, switched on shows nothing, off is greyed.
		WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (type == 2) {
			NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			String ssid = info.getExtraInfo();
			infowifi.setText(ssid == null ? "" : ssid.replace("\"", ""));
			wifistate.setBackgroundColor(c.getResources().getColor(R.color.indiBackWifi));
		} else {
			infowifi.setText("");
			wifistate.setBackgroundColor(wm.isWifiEnabled() ? back : backOff);
		}

		// Mobile network: the operator while data is up, else the reason there is none.
		if (airplane || service == ServiceState.STATE_POWER_OFF) {
			infoconnection.setText(c.getString(R.string.gsm_airplane));
			gsmstate.setBackgroundColor(backOff);
		} else if (service == ServiceState.STATE_OUT_OF_SERVICE) {
			infoconnection.setText(c.getString(R.string.gsm_noservice));
			gsmstate.setBackgroundColor(backOff);
		} else if (service == ServiceState.STATE_EMERGENCY_ONLY) {
			infoconnection.setText(c.getString(R.string.gsm_emergency));
			gsmstate.setBackgroundColor(backOff);
		} else if (type == 1) {
			String op = tm.getNetworkOperatorName();
			infoconnection.setText(op == null || op.equals("") ? c.getString(R.string.gsm_unknown) : op);
			gsmstate.setBackgroundColor(c.getResources().getColor(R.color.indiBackGsm));
		} else if (service == ServiceState.STATE_IN_SERVICE) {
			infoconnection.setText(c.getString(R.string.gsm_nodata));
			gsmstate.setBackgroundColor(back);
		} else {
			infoconnection.setText(c.getString(R.string.gsm_unknown));
			gsmstate.setBackgroundColor(back);
		}
	}

	private BroadcastReceiver battReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setBattery(intent);
		}
	};

	private BroadcastReceiver connReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setConnection();
		}
	};

	private PhoneStateListener phoneListener;

	public void registers() {
		c.registerReceiver(battReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		c.registerReceiver(connReceiver, filter);
		phoneListener = new PhoneStateListener() {
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				service = serviceState.getState();
				setConnection();
			}
		};
		tm.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	public void unRegisters() {
		// Called from onPause and again from finishMe, so a receiver may already be gone.
		try {
			c.unregisterReceiver(battReceiver);
			c.unregisterReceiver(connReceiver);
		} catch (IllegalArgumentException e) {
			System.out.println("receivers not registered");
		}
		if (phoneListener != null) {
			tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
