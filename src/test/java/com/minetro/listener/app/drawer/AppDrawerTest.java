/*
 * Exercises the app drawer and the group editor against a Robolectric package manager seeded with
 * three launcher apps and a real dbsUtil database. Tests write groups straight into the groups and
 * group_items tables and then start AppDrawer. They check the static sorted list
 * AppContentLoader.mSorted, the grid cells, the rows left in the tables and the activities
 * started. Drags are replayed as raw touch events on the window's decor view, so the long press
 * and the drop go through the real touch routing. Async tasks run inline and the main looper is
 * advanced by hand, so loading has finished whenever a test asserts.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app drawer, its drag and drop and the group editor, run through the activities. */
@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {

	private Context ctx;
	private dbsUtil db;
	private AppDrawer act;
	/**
	 * Kept between calls so that a second open() can end the first activity's lifecycle before it
	 * builds a new one.
	 */
	private ActivityController<AppDrawer> ctl;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		db = new dbsUtil(ctx);
		db.setup(ctx);
		// Async tasks run on the calling thread, so the app list is loaded by the time setup() and
		// idle() return.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The labels differ in case, yet the tests expect alpha, Mango, Zebra, so the drawer's
		// sort ignores case.
		app("com.test.zebra", "Zebra");
		app("com.test.alpha", "alpha");
		app("com.test.mango", "Mango");
	}

	private void app(String pack, String label) {
		ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
		ComponentName cn = new ComponentName(pack, pack + ".Main");
		// The label set on the returned ActivityInfo is the title the drawer shows.
		spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		// A MAIN action with the LAUNCHER category is what makes the activity count as launchable
		// in a launcher query.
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
		// "1" marks the folder as open: its members then show in place of the folder cell, as the
		// later tests expect.
		cv.put("opened", opened);
		// The new row id becomes each member's group_id and is returned for later counts.
		String id = String.valueOf(db.insert("groups", cv));
		for (String p : packs) {
			// The same ContentValues is reused, so it is cleared to drop the group columns.
			cv.clear();
			cv.put("label", p);
			cv.put("pack", p);
			// Matches the component registered by app(); the titles the tests expect are the app
			// labels, not this label column.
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

	/** Starts the drawer; one that is already open is closed first, as on a restart. */
	private void open() {
		// The teardown follows the lifecycle order pause, stop, destroy, so the old activity
		// releases its state before the new one starts.
		if (ctl != null)
			ctl.pause().stop().destroy();
		ctl = Robolectric.buildActivity(AppDrawer.class).setup();
		act = ctl.get();
		idle();
	}

	private void idle() {
		// Advances the paused main looper's clock by a second, which runs delayed messages such as
		// the long-press timeout and not just those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private List<String> titles() {
		List<String> t = new ArrayList<String>();
		// Reads static state filled by the last load, so it shows whatever the drawer most
		// recently sorted.
		for (ApplicationInfo ai : AppContentLoader.mSorted)
			t.add(ai.title);
		return t;
	}

	private DropView cell(int grid, String title) {
		ViewGroup g = (ViewGroup) act.findViewById(grid);
		for (int i = 0; i < g.getChildCount(); i++) {
			// Every direct child must be a DropView, or the cast fails before a match is found.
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
		// Down time and event time are the same instant, with no meta state; a fresh event is
		// taken for each call and recycled after dispatch.
		MotionEvent ev = MotionEvent.obtain(t, t, action, at[0], at[1], 0);
		act.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	private int[] center(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// Screen coordinates of the view's middle, rounded down by integer division.
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	/** Long-presses the cell, moves the finger to the target (looked up once the drag runs), lifts. */
	private void drag(View from, int grid, String title) {
		// The down event followed by a second of idle lets the long press fire; the first move at
		// the same point then starts the drag without leaving the cell.
		touch(MotionEvent.ACTION_DOWN, center(from));
		idle();
		touch(MotionEvent.ACTION_MOVE, center(from));
		idle();
		// A null title drops on the whole view with that id, used for the hide, delete and group
		// targets.
		View to = title == null ? act.findViewById(grid) : cell(grid, title);
		touch(MotionEvent.ACTION_MOVE, center(to));
		touch(MotionEvent.ACTION_UP, center(to));
		idle();
		// When the drop ends, the drawer hides the target stripe and shows the grid again.
		assertEquals(View.GONE, act.findViewById(R.id.appstripe).getVisibility());
		assertEquals(View.VISIBLE, AppDrawer.gv.getVisibility());
	}

	@Test
	public void listsLaunchableAppsSortedAndReloadsOnPackageChange() {
		open();
		assertEquals(Arrays.asList("alpha", "Mango", "Zebra"), titles());
		// One cell per launchable app.
		assertEquals(3, AppDrawer.gv.getChildCount());
		app("com.test.beta", "Beta");
		// The package broadcast triggers a reload, and the idle lets the receiver and the inline
		// load run; Beta then sorts between alpha and Mango.
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.beta")));
		idle();
		assertEquals(Arrays.asList("alpha", "Beta", "Mango", "Zebra"), titles());
	}

	@Test
	public void folderOpensClosesAndToggleAll() {
		String id = group("Tools", "0", "com.test.alpha", "com.test.zebra");
		open();
		// Closed folders stand in for their members: alpha and Zebra are hidden behind Tools.
		assertEquals(Arrays.asList("Tools", "Mango"), titles());
		cell("Tools").performClick();
		// Opening puts the members where the folder was and stores opened = 1.
		assertEquals(Arrays.asList("alpha", "Zebra", "Mango"), titles());
		assertEquals(1, rows("groups", "opened", "1"));
		View closeAll = act.findViewById(R.id.close_all);
		closeAll.performClick();
		assertEquals(Arrays.asList("Tools", "Mango"), titles());
		assertEquals(0, rows("groups", "opened", "1"));
		// The same button toggles: a second press opens every group again, and the group row is
		// never deleted.
		closeAll.performClick();
		assertEquals(Arrays.asList("alpha", "Zebra", "Mango"), titles());
		assertEquals(1, rows("groups", "_id", id));
	}

	@Test
	public void tapLaunchesAppAndSettingsButtons() {
		open();
		cell("Mango").performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(new ComponentName("com.test.mango", "com.test.mango.Main"), next.getComponent());
		// Launches from the drawer carry NEW_TASK.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		act.findViewById(R.id.set_all).performClick();
		assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
		act.findViewById(R.id.set_app).performClick();
		assertEquals("com.minetro.listener.app.Preferences",
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void iconsCachedOnDiskUntilIconSizeChanges() {
		open();
		// A new cache instance reads what is on disk, so this shows the first load wrote Mango's
		// icon there.
		assertTrue(new DiskLruImageCache(ctx, "app_cache").containsKey("mango_main"));
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("iconSize", "60").commit();
		// Changing iconSize clears the disk cache, so icons are rebuilt at the new size.
		assertFalse(new DiskLruImageCache(ctx, "app_cache").containsKey("mango_main"));
	}

	@Test
	public void dragOntoFolderAddsToGroup() {
		String id = group("Tools", "0", "com.test.zebra");
		open();
		drag(cell("Mango"), R.id.appgrid_helper, "Tools");
		// Mango joins Zebra inside the closed Tools folder, leaving alpha as the only loose app.
		assertEquals(Arrays.asList("Tools", "alpha"), titles());
		assertEquals(2, rows("group_items", "group_id", id));
	}

	@Test
	public void dropOnHideHidesAcrossRestartUntilUnhidden() {
		open();
		drag(cell("alpha"), R.id.app_hide, null);
		assertEquals(Arrays.asList("Mango", "Zebra"), titles());
		// Hidden apps are kept as group_items rows with group_id -1, which survives the restart
		// below.
		assertEquals(1, rows("group_items", "group_id", "-1"));
		open();
		assertEquals(Arrays.asList("Mango", "Zebra"), titles());
		Cursor c = db.select("group_items", null, "");
		c.moveToFirst();
		// Writing this preference, keyed by the package and the hidden row's _id from column 0, is
		// what brings alpha back and removes its row.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean("package:com.test.alpha|" + c.getString(0) + " 7", false).commit();
		assertEquals(Arrays.asList("alpha", "Mango", "Zebra"), titles());
		assertEquals(0, rows("group_items", null, null));
	}

	@Test
	public void deleteOnGroupAsksThenRemovesIt() {
		String id = group("Tools", "0", "com.test.alpha");
		open();
		drag(cell("Tools"), R.id.app_delete, null);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Nothing is removed until the dialog is confirmed.
		assertEquals(1, rows("groups", "_id", id));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows("groups", "_id", id));
		// Deleting a group removes its items too, and its members come back as loose apps.
		assertEquals(0, rows("group_items", "group_id", id));
		assertEquals(Arrays.asList("alpha", "Mango", "Zebra"), titles());
	}

	@Test
	public void deleteTakesItemOutOfGroupAndOffersUninstallOfLooseApp() {
		String id = group("Tools", "1", "com.test.alpha", "com.test.zebra");
		open();
		assertEquals(Arrays.asList("alpha", "Zebra", "Mango"), titles());
		drag(cell("alpha"), R.id.app_delete, null);
		// Taken out of the open group, alpha moves after the group's remaining member.
		assertEquals(Arrays.asList("Zebra", "alpha", "Mango"), titles());
		assertEquals(1, rows("group_items", "group_id", id));
		drag(cell("Mango"), R.id.app_delete, null);
		// A loose app has no group to leave, so deleting it starts an uninstall request for its
		// package.
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, next.getAction());
		assertEquals("package:com.test.mango", next.getDataString());
	}

	private Groups groups(String label) {
		// With a null label the name field stays as the editor filled it; OK is pressed either
		// way.
		Groups g = Robolectric.buildActivity(Groups.class).setup().get();
		EditText name = (EditText) g.findViewById(R.id.groupName);
		if (label != null)
			name.setText(label);
		g.findViewById(R.id.groupOk).performClick();
		idle();
		return g;
	}

	@Test
	public void groupTargetMakesNewGroupThenEditsOlderFolder() {
		group("Tools", "0", "com.test.alpha");
		open();
		drag(cell("Mango"), R.id.set_group, null);
		assertEquals(Groups.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		Groups g = groups("Work");
		// A valid label saves and finishes the editor.
		assertTrue(g.isFinishing());
		assertEquals(1, rows("group_items", "pack", "com.test.mango"));
		// Mango now sits inside the closed Work folder, so only Tools, Work and Zebra are shown.
		assertEquals(Arrays.asList("Tools", "Work", "Zebra"), titles());
		drag(cell("Tools"), R.id.set_group, null);
		// Built without the started intent, yet it shows "Tools", so the editor finds the group to
		// edit without reading the intent.
		g = Robolectric.buildActivity(Groups.class).setup().get();
		EditText name = (EditText) g.findViewById(R.id.groupName);
		assertEquals("Tools", name.getText().toString());
		name.setText("Apps");
		g.findViewById(R.id.groupOk).performClick();
		assertEquals(1, rows("groups", "label", "Apps"));
		assertEquals(Arrays.asList("Apps", "Work", "Zebra"), titles());
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(ctx).getString("group_id", ""));
		// A group opened while its editor is up takes the edit; its items keep their place.
		drag(cell("Apps"), R.id.set_group, null);
		g = Robolectric.buildActivity(Groups.class).setup().get();
		cell("Apps").performClick();
		((EditText) g.findViewById(R.id.groupName)).setText("Mine");
		g.findViewById(R.id.groupOk).performClick();
		assertEquals(1, rows("groups", "label", "Mine"));
		assertEquals(Arrays.asList("alpha", "Work", "Zebra"), titles());
	}

	@Test
	public void groupedItemMovesToFolderClosesOwnGroupOrLastItemClosesGroup() {
		String work = group("Work", "0", "com.test.mango");
		String tools = group("Tools", "1", "com.test.alpha", "com.test.zebra");
		open();
		assertEquals(Arrays.asList("alpha", "Zebra", "Work"), titles());
		drag(cell("alpha"), R.id.appgrid, "Work");
		// alpha moves from the open Tools into the closed Work, which now holds two items.
		assertEquals(Arrays.asList("Zebra", "Work"), titles());
		assertEquals(2, rows("group_items", "group_id", work));
		cell("Work").performClick();
		idle();
		assertEquals(Arrays.asList("Zebra", "alpha", "Mango"), titles());
		drag(cell("alpha"), R.id.appgrid, "Mango");
		// Dropping a member onto another member of the same open group closes that group.
		assertEquals(Arrays.asList("Zebra", "Work"), titles());
		drag(cell("Zebra"), R.id.appgrid, "Work");
		// Tools is open with Zebra as its only visible item; dropping Zebra onto Work closes
		// Tools, and Zebra stays in it.
		assertEquals(Arrays.asList("Tools", "Work"), titles());
		assertEquals(1, rows("group_items", "group_id", tools));
	}

	@Test
	public void groupsRefusesEmptyLabel() {
		Groups g = groups(null);
		assertEquals("Missing label!", ShadowToast.getTextOfLatestToast());
		// The editor stays open and no groups row is written.
		assertFalse(g.isFinishing());
		assertEquals(0, rows("groups", null, null));
	}
}
