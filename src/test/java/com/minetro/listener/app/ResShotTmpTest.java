package com.minetro.listener.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResShotTmpTest {
	public static void shot(Activity a, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		d.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	boolean only = false;
	void run(String theme) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String[] a : new String[][]{{"com.test.zebra","Zebra"},{"com.test.alpha","alpha"},{"com.test.mango","Mango browser"}}) {
			android.content.ComponentName cn = new android.content.ComponentName(a[0], a[0] + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = a[1];
			android.content.IntentFilter f = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
			f.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("themePref", theme)
				.putBoolean("provider1", true).putBoolean("provider2", true).putBoolean("provider3", true).putBoolean("provider11", true).commit();
		stubs.Host.install(app);
		stubs.Host.installApps(app);
		stubs.Host.addMissedCall("5550101", System.currentTimeMillis() - 60000);
		stubs.Host.addSms("5550102", "See you at eight", System.currentTimeMillis() - 30000, 1);
		org.robolectric.android.controller.ServiceController<UpdateService> sc = Robolectric.buildService(UpdateService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, UpdateService.class), sc.get().onBind(null));
		if (only) new com.minetro.listener.app.utils.dbsUtil(app).setup(app);
		if (!only) { MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		sc.create();
		shot(m, "main" + theme);
		android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.NEXT_ALARM_FORMATTED, "Wed 7:30");
		m.findViewById(R.id.timecont).performClick();
		shot(m, "mainalarm" + theme); }
		try { AppDrawer ad = Robolectric.buildActivity(AppDrawer.class).setup().get(); shot(ad, "drawer" + theme);
			android.view.ViewGroup g = (android.view.ViewGroup) ad.findViewById(R.id.appgrid);
			for (int i = 0; i < g.getChildCount(); i++) { View c = g.getChildAt(i); android.widget.TextView l = (android.widget.TextView) c.findViewById(R.id.label);
				System.out.println("child " + c.getClass().getSimpleName() + " " + c.getLeft() + "," + c.getTop() + " " + c.getWidth() + "x" + c.getHeight() + " vis " + c.getVisibility() + " alpha " + c.getAlpha() + " anim " + c.getAnimation() + " label '" + l.getText() + "' col " + Integer.toHexString(l.getCurrentTextColor()) + " lh " + l.getHeight() + " draw " + l.getCompoundDrawables()[1]); } System.out.println("sorted " + com.minetro.listener.app.drawer.AppContentLoader.mSorted + " children " + AppDrawer.gv.getChildCount() + " h " + AppDrawer.gv.getHeight() + " vis " + AppDrawer.gv.getVisibility()); } catch (Throwable t) { t.printStackTrace(); }
		if (!only) try { shot(Robolectric.buildActivity(Groups.class).setup().get(), "groups" + theme); } catch (Throwable t) { t.printStackTrace(); }
		if (!only) try { shot(Robolectric.buildActivity(Preferences.class).setup().get(), "prefs" + theme); } catch (Throwable t) { t.printStackTrace(); }
	}
	@Test public void drawerdrag() throws Exception {
		only = true; run("1");
		com.minetro.listener.app.drawer.DropView v = (com.minetro.listener.app.drawer.DropView) ((android.view.ViewGroup) AppDrawer.aAct.findViewById(R.id.appgrid)).getChildAt(0);
		System.out.println("cell " + v + " label " + ((android.widget.TextView) v.findViewById(R.id.label)).getText());
		android.view.ViewGroup g = (android.view.ViewGroup) AppDrawer.aAct.findViewById(R.id.appgrid);
		for (int i = 0; i < g.getChildCount(); i++) g.getChildAt(i).clearAnimation();
		g.getChildAt(4).setBackgroundResource(R.drawable.app_hover);
		AppDrawer.aAct.findViewById(R.id.appstripe).setVisibility(View.VISIBLE);
		shot(AppDrawer.aAct, "stripe1");
	}
	@Test public void dark() throws Exception { run("1"); }
	@Test public void light() throws Exception { run("2"); }
}
