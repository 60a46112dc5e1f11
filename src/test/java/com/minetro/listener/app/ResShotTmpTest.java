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
	static void shot(Activity a, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	void run(String theme) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("themePref", theme)
				.putBoolean("provider1", true).putBoolean("provider2", true).putBoolean("provider3", true).putBoolean("provider11", true).commit();
		stubs.Host.install(app);
		stubs.Host.installApps(app);
		stubs.Host.addMissedCall("5550101", System.currentTimeMillis() - 60000);
		stubs.Host.addSms("5550102", "See you at eight", System.currentTimeMillis() - 30000, 1);
		org.robolectric.android.controller.ServiceController<UpdateService> sc = Robolectric.buildService(UpdateService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, UpdateService.class), sc.get().onBind(null));
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		sc.create();
		shot(m, "main" + theme);
		m.findViewById(R.id.timecont).performClick();
		shot(m, "mainalarm" + theme);
		try { shot(Robolectric.buildActivity(AppDrawer.class).setup().get(), "drawer" + theme); } catch (Throwable t) { t.printStackTrace(); }
		if (!theme.equals("x")) try { shot(Robolectric.buildActivity(Groups.class).setup().get(), "groups" + theme); } catch (Throwable t) { t.printStackTrace(); }
		try { shot(Robolectric.buildActivity(Preferences.class).setup().get(), "prefs" + theme); } catch (Throwable t) { t.printStackTrace(); }
	}
	@Test public void drawerdrag() throws Exception {
		run("1");
		com.minetro.listener.app.drawer.DropView v = (com.minetro.listener.app.drawer.DropView) AppDrawer.gv.getChildAt(0);
		System.out.println("cell " + v + " label " + ((android.widget.TextView) v.findViewById(R.id.label)).getText());
		AppDrawer.aAct.findViewById(R.id.appstripe).setVisibility(View.VISIBLE);
		shot(AppDrawer.aAct, "stripe1");
	}
	@Test public void dark() throws Exception { run("1"); }
	@Test public void light() throws Exception { run("2"); }
}
