/*
 * Handles clicks and long clicks on the clock area. A click on the time container hides it and
 * shows the alarm container, filled from the system next-alarm string; a click on any other view
 * swaps the two back. A long click checks a fixed table of clock activities, launches the last one
 * found installed, and applies a fade transition. The constructor's context must be an Activity,
 * since it is cast for overridePendingTransition.
 */
package com.minetro.listener.app.listener;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetro.listener.app.R;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;

import java.util.Locale;

public class showAlarm implements View.OnLongClickListener,View.OnClickListener{

	private Context c;
	private Activity act;

	public showAlarm(Context c)
	{
		this.c=c;
		act=(Activity) c;
	}

	@Override
	public void onClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    
		// Both containers are found through the clicked view's parent, so they must share that
		// parent with v.
		View parent=(View)v.getParent();
		LinearLayout timecont=(LinearLayout) parent.findViewById(R.id.timecont);
		LinearLayout alarmcont=(LinearLayout) parent.findViewById(R.id.alarmcont);

		if(v==parent.findViewById(R.id.timecont))
		{
			// A null or empty value means no alarm is set, and the click then leaves the views
			// unchanged.
			String alarm=android.provider.Settings.System.getString(c.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
			if(alarm!=null && !alarm.equals(""))
			{
				// The code expects a day token and then a time token: for example, "Mon 07:30"
				// splits into "Mon" and "07:30".
				String[] atxt=alarm.split("\\ ");

				TextView ia1=(TextView)parent.findViewById(R.id.infoalarm1);
				TextView ia2=(TextView)parent.findViewById(R.id.infoalarm2);
				TextView ia3=(TextView)parent.findViewById(R.id.infoalarm3);

				String sign="";
				ia1.setTypeface(constants.getAFont(c));
				// From osVersion 15 up, only ia1 gets a custom font; below that, ia2 and ia3 also
				// get the regular and bold fonts.
				if(constants.osVersion>=15)
				{

				}
				else
				{
					ia2.setTypeface(constants.getFontRobo(c));
					ia3.setTypeface(constants.getFontRoboBold(c));
				}

				// Takes the hour before the colon: "07:30" gives 7 and " am", while 19 gives "
				// pm". When ampmPref is false, sign stays empty.
				int hours= Integer.parseInt(atxt[1].split("\\:")[0]);

				if(prefs.getBoolean("ampmPref", true))
				{
					if(hours<12)
						sign+=" am";
					else
						sign+=" pm";
				}
				ia1.setText(sign);
				ia2.setText(Commons.getFormattedAlarm(atxt[1], prefs.getBoolean("ampmPref",true)));
				// The day name is lowercased with Locale.US, so the result does not change with
				// the device locale.
				String dayname=Commons.getFulls(constants.weekdays,atxt[0]).toLowerCase(Locale.US);
				ia3.setText(dayname);
				// INVISIBLE rather than GONE keeps each container's space in the layout, so the
				// swap does not shift neighbouring views.
				timecont.setVisibility(View.INVISIBLE);
				alarmcont.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			timecont.setVisibility(View.VISIBLE);
			alarmcont.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onLongClick(View v) {

		final PackageManager packageManager = c.getPackageManager();
		final Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Each row holds a label, a package and an activity class; only the package and class are
		// used.
		final String[][] clockImpls = new String[][] {
			{"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
			{"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
			{"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
			{"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
			{"Samsung Galaxy Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"},
			{"Sony Ericsson XPERIA", "com.sonyericsson.alarm","com.sonyericsson.alarm.Alarm"},
		};

		boolean foundClockImpl=false;
		// The loop has no break, so when several listed clocks are installed the last one in table
		// order is launched.
		for(int i=0; i<clockImpls.length; i++) {
			final String packageName = clockImpls[i][1];
			final String className = clockImpls[i][2];
			try {
				ComponentName cn = new ComponentName(packageName, className);
				// getActivityInfo throws NameNotFoundException for an absent component, which
				// skips that row.
				packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
				alarmClockIntent.setComponent(cn);
				foundClockImpl=true;
			} catch (PackageManager.NameNotFoundException e) {}
		}

		if(foundClockImpl)
		{
			try
			{
				c.startActivity(new Intent(alarmClockIntent));
				act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
			}
			catch(Exception e)
			{
				Log.d("Listener","Cannot start alarm");
			}
		}
		else
		{
			Log.d("Listener", "No alarm found");
		}
		// Always returns true, consuming the long click so onClick does not also fire.
		return true;
	}
}
