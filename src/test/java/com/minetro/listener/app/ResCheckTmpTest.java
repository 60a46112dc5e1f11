package com.minetro.listener.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.*;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResCheckTmpTest {
	static LayoutInflater dbg(LayoutInflater i){System.out.println("--inflate");return i;}
	@Test
	public void all() throws Exception {
		System.out.println("START");
		Application app = RuntimeEnvironment.getApplication();
		for (int theme : new int[]{R.style.Theme_Dark, R.style.Theme_Light, R.style.ThemePref_Dark, R.style.ThemePref_Light, R.style.ThemePref_DarkPre, R.style.ThemePref_LightPre, R.style.Theme, R.style.Theme_Transparent}) {
			ContextThemeWrapper c = new ContextThemeWrapper(app, theme);
			LayoutInflater inf = LayoutInflater.from(c);
			FrameLayout parent = new FrameLayout(c);
			GridView grid = new GridView(c);
			View v = dbg(inf).inflate(R.layout.main, parent, false);
			assertTrue(v.findViewById(R.id.providerGrid) instanceof GridView);
			assertTrue(v.findViewById(R.id.mainloader) instanceof TextView);
			assertTrue(v.findViewById(R.id.providerPager) instanceof android.support.v4.view.ViewPager);
			for (int id : new int[]{R.id.infotime, R.id.infotimepm, R.id.infoday, R.id.battstate, R.id.infobattery, R.id.wifistate, R.id.infowifi, R.id.gsmstate, R.id.infoconnection, R.id.infoplane, R.id.infoalarm1, R.id.infoalarm2, R.id.infoalarm3})
				assertTrue(v.findViewById(id) instanceof TextView);
			assertTrue(v.findViewById(R.id.timecont) instanceof LinearLayout);
			assertTrue(v.findViewById(R.id.alarmcont) instanceof LinearLayout);
			System.out.println("theme " + Integer.toHexString(theme) + " infotime color " + Integer.toHexString(((TextView) v.findViewById(R.id.infotime)).getCurrentTextColor()));
			v = dbg(inf).inflate(R.layout.appdrawer, parent, false);
			assertTrue(v instanceof com.minetro.listener.app.drawer.AppDrag);
			assertTrue(v.findViewById(R.id.appgrid) instanceof com.minetro.listener.app.drawer.AppGrid);
			assertTrue(v.findViewById(R.id.appgrid_helper) instanceof com.minetro.listener.app.drawer.AppGrid);
			for (int id : new int[]{R.id.set_group, R.id.app_delete, R.id.app_hide})
				assertTrue(v.findViewById(id) instanceof com.minetro.listener.app.drawer.AppTarget);
			for (int id : new int[]{R.id.set_app, R.id.set_all, R.id.close_all, R.id.appsloader})
				assertTrue(v.findViewById(id) instanceof TextView);
			assertTrue(v.findViewById(R.id.appstripe) instanceof LinearLayout);
			v = dbg(inf).inflate(R.layout.detail_main, parent, false);
			assertTrue(v.findViewById(R.id.detailPager) instanceof android.support.v4.view.ViewPager);
			assertTrue(v.findViewById(R.id.counter) instanceof TextView);
			assertTrue(v.findViewById(R.id.iconGrid) instanceof GridView);
			v = dbg(inf).inflate(R.layout.detailitem, null);
			assertTrue(v.findViewById(R.id.scroller) instanceof ScrollView);
			assertTrue(v.findViewById(R.id.content) instanceof TextView);
			assertTrue(v.findViewById(R.id.header) instanceof TextView);
			assertTrue(v.findViewById(R.id.title) instanceof TextView);
			v = dbg(inf).inflate(R.layout.detailitemweb, null);
			assertTrue(v.findViewById(R.id.contentWeb) instanceof android.webkit.WebView);
			assertTrue(v.findViewById(R.id.title) instanceof TextView);
			v = dbg(inf).inflate(R.layout.detailitemweather, null);
			assertTrue(v.findViewById(R.id.weatherlist) instanceof ListView);
			assertTrue(v.findViewById(R.id.header) instanceof TextView);
			v = dbg(inf).inflate(R.layout.weatheritem, null);
			assertTrue(v.findViewById(R.id.weathericon) instanceof TextView);
			assertTrue(v.findViewById(R.id.content) instanceof TextView);
			v = dbg(inf).inflate(R.layout.listitem, null);
			assertTrue(v.findViewById(R.id.weathericon) instanceof TextView);
			assertTrue(v.findViewById(R.id.toptext) instanceof TextView);
			assertTrue(v.findViewById(R.id.bottomtext) instanceof TextView);
			v = dbg(inf).inflate(R.layout.provider, grid, false);
			assertTrue(v.findViewById(R.id.provicon) instanceof TextView);
			assertTrue(v.findViewById(R.id.provcounter) instanceof TextView);
			v = dbg(inf).inflate(R.layout.provpager, null);
			assertTrue(v.findViewById(R.id.listview) instanceof ListView);
			v = dbg(inf).inflate(R.layout.group, parent, false);
			assertTrue(v.findViewById(R.id.groupName) instanceof EditText);
			assertTrue(v.findViewById(R.id.groupIconGrid) instanceof GridView);
			assertTrue(v.findViewById(R.id.groupColorGrid) instanceof GridView);
			assertTrue(v.findViewById(R.id.groupOk) instanceof TextView);
			assertTrue(v.findViewById(R.id.groupCancel) instanceof TextView);
			dbg(inf).inflate(R.layout.fblogin, parent, false);
			dbg(inf).inflate(R.layout.preference_category, parent, false);
			dbg(inf).inflate(R.layout.preference_detail, parent, false);
			dbg(inf).inflate(R.layout.infobar, parent, false);
			v = dbg(inf).inflate(R.drawable.application, grid, false);
			assertTrue(v instanceof com.minetro.listener.app.drawer.DropView);
			assertTrue(v.findViewById(R.id.holder) == v);
			assertTrue(v.findViewById(R.id.label) instanceof TextView);
			assertTrue(v.findViewById(R.id.folder) instanceof TextView);
			v = dbg(inf).inflate(R.drawable.groupitem, grid, false);
			assertTrue(v.findViewById(R.id.groupitem) instanceof TextView);
			v = dbg(inf).inflate(R.drawable.service, grid, false);
			assertTrue(v.findViewById(R.id.service) instanceof TextView);
		}
		for (int d : new int[]{R.drawable.selector, R.drawable.selector_light, R.drawable.selected, R.drawable.selected_light, R.drawable.selector_service, R.drawable.selector_light_service, R.drawable.selector_light_label}) {
			ColorStateList l = ColorStateList.createFromXml(app.getResources(), app.getResources().getXml(d));
			System.out.println("csl " + Integer.toHexString(l.getDefaultColor()) + " pressed " + Integer.toHexString(l.getColorForState(new int[]{android.R.attr.state_pressed}, 0)));
		}
		for (int d : new int[]{R.drawable.app_hover, R.drawable.app_hover_light, R.drawable.applistitem, R.drawable.close, R.drawable.counterback, R.drawable.empty, R.drawable.facebook_icon, R.drawable.main})
			assertNotNull(app.getResources().getDrawable(d));
		System.out.println("empty " + app.getResources().getDrawable(R.drawable.empty).getIntrinsicWidth());
		assertTrue(AnimationUtils.loadAnimation(app, R.anim.loader_next) instanceof AnimationSet);
		for (int a : new int[]{R.anim.detail_fade_in, R.anim.detail_fade_out, R.anim.drawer_fade_out, R.anim.drawer_slidehome_in, R.anim.loader, R.anim.menu_fade_in})
			assertNotNull(AnimationUtils.loadAnimation(app, a));
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName());
		List<ResolveInfo> r = app.getPackageManager().queryIntentActivities(home, 0);
		System.out.println("home " + r.size() + " " + (r.isEmpty() ? "" : r.get(0).activityInfo.name));
		Intent l = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		System.out.println("launcher " + app.getPackageManager().queryIntentActivities(l, 0).size());
		Intent k9 = new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED", android.net.Uri.parse("email://messages/0/INBOX/1")).setPackage(app.getPackageName());
		System.out.println("k9 " + app.getPackageManager().queryBroadcastReceivers(k9, 0).size());
		System.out.println("target " + app.getApplicationInfo().targetSdkVersion + " string " + app.getString(R.string.app_name));
		for (String s : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) System.out.print(s + " ");
		System.out.println();
	}
}
