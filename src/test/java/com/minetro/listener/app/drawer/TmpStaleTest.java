package com.minetro.listener.app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.minetro.listener.app.AppDrawer;
import com.minetro.listener.app.Groups;
import com.minetro.listener.app.R;
import com.minetro.listener.app.utils.dbsUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app drawer, its drag and drop and the group editor, run through the activities. */
@RunWith(RobolectricTestRunner.class)
public class TmpStaleTest {

	private Context ctx;
	private dbsUtil db;
	private AppDrawer act;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		db = new dbsUtil(ctx);
		db.setup(ctx);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app("com.test.zebra", "Zebra");
		app("com.test.alpha", "alpha");
		app("com.test.mango", "Mango");
	}

	private void app(String pack, String label) {
		ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
		ComponentName cn = new ComponentName(pack, pack + ".Main");
		spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(cn, f);
	}

	private String group(String label, String opened, String... packs) {
		ContentValues cv = new ContentValues();
		cv.put("label", label);
		cv.put("icon", "\u229e");
		cv.put("color", "336699");
		cv.put("position", "0");
		cv.put("extra", "");
		cv.put("opened", opened);
		String id = String.valueOf(db.insert("groups", cv));
		for (String p : packs) {
			cv.clear();
			cv.put("label", p);
			cv.put("pack", p);
			cv.put("activity", p + ".Main");
			cv.put("group_id", id);
			db.insert("group_items", cv);
		}
		return id;
	}

	private int rows(String table, String col, String val) {
		ContentValues cv = new ContentValues();
		if (col != null)
			cv.put(col, val);
		Cursor c = db.select(table, cv, "");
		int n = c.getCount();
		c.close();
		return n;
	}

	private void open() {
		act = Robolectric.buildActivity(AppDrawer.class).setup().get();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private List<String> titles() {
		List<String> t = new ArrayList<String>();
		for (ApplicationInfo ai : AppContentLoader.mSorted)
			t.add(ai.title);
		return t;
	}

	private DropView cell(int grid, String title) {
		ViewGroup g = (ViewGroup) act.findViewById(grid);
		for (int i = 0; i < g.getChildCount(); i++) {
			DropView dv = (DropView) g.getChildAt(i);
			if (dv.ai.title.equals(title))
				return dv;
		}
		throw new AssertionError("no cell " + title);
	}

	private DropView cell(String title) {
		return cell(R.id.appgrid, title);
	}

	private void touch(int action, int[] at) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, at[0], at[1], 0);
		act.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	private int[] center(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	/** Long-presses the cell, moves the finger to the target (looked up once the drag runs), lifts. */
	private void drag(View from, int grid, String title) {
		touch(MotionEvent.ACTION_DOWN, center(from));
		idle();
		touch(MotionEvent.ACTION_MOVE, center(from));
		idle();
		View to = title == null ? act.findViewById(grid) : cell(grid, title);
		touch(MotionEvent.ACTION_MOVE, center(to));
		touch(MotionEvent.ACTION_UP, center(to));
		idle();
		assertEquals(View.GONE, act.findViewById(R.id.appstripe).getVisibility());
		assertEquals(View.VISIBLE, AppDrawer.gv.getVisibility());
	}

	@Test
	public void createThenEditOld() {
		group("Tools", "0", "com.test.alpha");
		open();
		drag(cell("Mango"), R.id.set_group, null);
		groups("Work");
		System.out.println("AFTER CREATE " + titles());
		drag(cell("Tools"), R.id.set_group, null);
		Groups g = Robolectric.buildActivity(Groups.class).setup().get();
		((EditText) g.findViewById(R.id.groupName)).setText("Apps");
		g.findViewById(R.id.groupOk).performClick();
		System.out.println("AFTER EDIT " + titles());
	}

	@Test
	public void createThenDropOnOld() {
		group("Tools", "0");
		open();
		drag(cell("Mango"), R.id.set_group, null);
		groups("Work");
		System.out.println("AFTER CREATE2 " + titles());
		drag(cell("Zebra"), R.id.appgrid_helper, "Tools");
		System.out.println("AFTER DROP2 " + titles());
	}
}
