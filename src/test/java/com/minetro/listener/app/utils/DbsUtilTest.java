/*
 * Robolectric tests of dbsUtil's query helpers on the app's SQLite database. setUp creates the
 * database through setup with the application, then every test uses a dbsUtil built with a null
 * context, so the helpers must reach the database that setup opened. item inserts a provcont row
 * with its header and content taken from the id, where builds a ContentValues from alternating
 * column and value arguments, and ids collects column 2 and closes the cursor. The tests cover the
 * seeding of provs, how select, update and delete build their clauses, cleanUp, removeOrphans and
 * gmailCount.
 */
package com.minetro.listener.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class DbsUtilTest {

	private dbsUtil db;

	@Before
	public void setUp() {
		new dbsUtil(RuntimeEnvironment.getApplication()).setup(RuntimeEnvironment.getApplication());
		// Like the app's classes, the tests work through an instance that never opened anything.
		db = new dbsUtil(null);
	}

	private void item(String type, String itemId, long date, String extra) {
		ContentValues cval = new ContentValues();
		cval.put("type", type);
		cval.put("item_id", itemId);
		cval.put("header", "h" + itemId);
		cval.put("content", "c" + itemId);
		cval.put("read", "0");
		cval.put("date", date);
		cval.put("extra", extra);
		cval.put("uri", "");
		db.insert("provcont", cval);
	}

	private static ContentValues where(String... pairs) {
		ContentValues cval = new ContentValues();
		// Arguments are read as column, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < pairs.length; i += 2) {
			cval.put(pairs[i], pairs[i + 1]);
		}
		return cval;
	}

	/** Column 2 (item_id) of every row, in cursor order. */
	private static ArrayList<String> ids(Cursor cur) {
		ArrayList<String> out = new ArrayList<String>();
		while (cur.moveToNext()) {
			out.add(cur.getString(2));
		}
		cur.close();
		return out;
	}

	@Test
	public void setupSeedsTheProviderRowsOnce() {
		// Running setup a second time must not add provider rows: there are still 11.
		new dbsUtil(RuntimeEnvironment.getApplication()).setup(RuntimeEnvironment.getApplication());

		assertTrue(db.isOpen());
		Cursor cur = db.select("provs", null, " order by _id");
		assertEquals(11, cur.getCount());
		// Ids run from 1 in order, and each name matches constants.providerName at the id minus
		// one.
		for (int i = 1; cur.moveToNext(); i++) {
			assertEquals(i, cur.getInt(0));
			assertEquals(constants.providerName[i - 1], cur.getString(1));
			assertEquals("", cur.getString(3)); // pack is read as column 3
			assertEquals("1", cur.getString(cur.getColumnIndex("refresh")));
			assertEquals(0, cur.getLong(cur.getColumnIndex("last_refresh")));
		}
		cur.close();
	}

	@Test
	public void selectMatchesEveryWhereValueAndAppendsTheTail() {
		item("rss", "a", 300, "0");
		item("rss", "b", 100, "0");
		item("rss", "c", 200, "0");
		item("fb", "d", 400, "0");
		ContentValues read = new ContentValues();
		read.put("read", "1");
		db.update("provcont", read, "where item_id = 'c'");

		// Both where values must match: c is read and d has another type, so a (date 300) comes
		// before b (date 100).
		ArrayList<String> got = ids(db.select("provcont", where("type", "rss", "read", "0"), "order by date desc"));

		assertEquals(2, got.size());
		assertEquals("a", got.get(0));
		assertEquals("b", got.get(1));
	}

	@Test
	public void updateUsesTheGivenWhereClause() {
		ContentValues cval = new ContentValues();
		cval.put("auth", "secret");
		db.update("provs", cval, " where type='rss'");

		Cursor cur = db.select("provs", where("auth", "secret"), "");
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("rss", cur.getString(1));
		cur.close();
	}

	@Test
	public void deleteJoinsWhereAndTail() {
		item("songkick", "old", 100, "0");
		item("songkick", "new", 900, "0");
		item("fb", "otherType", 100, "0");

		// Only songkick rows older than 500 go: old (100) is deleted and new (900) stays, while
		// the fb row of date 100 stays because of the type match.
		db.delete("provcont", where("type", "songkick"), " and date < 500");

		assertEquals("[new]", ids(db.select("provcont", where("type", "songkick"), "")).toString());
		assertEquals("[otherType]", ids(db.select("provcont", where("type", "fb"), "")).toString());
	}

	@Test
	public void cleanUpKeepsOnlyTheListedRowsOfThatType() {
		item("k9mail", "1", 1, "0");
		item("k9mail", "2", 2, "0");
		item("k9mail", "3", 3, "0");
		item("call", "1", 1, "0");

		// Only rows of the given type are cleaned: k9mail 1 is deleted, while the call row with
		// the same item_id is kept.
		db.cleanUp("provcont", "k9mail", "item_id", new String[] { "2", "3" });

		assertEquals("[2, 3]", ids(db.select("provcont", where("type", "k9mail"), " order by item_id")).toString());
		assertTrue(db.itemExists("provcont", where("type", "call", "item_id", "1")));
	}

	@Test
	public void removeOrphansDropsItemsOfMissingGroupsButKeepsHiddenApps() {
		ContentValues group = new ContentValues();
		group.put("label", "Games");
		group.put("opened", "0");
		db.insert("groups", group);
		// The new group is found as the highest _id.
		Cursor cur = db.select("groups", null, " order by _id desc limit 1");
		cur.moveToFirst();
		String gid = cur.getString(0);
		cur.close();
		// A group_id of -1 marks a hidden app and is kept, while 9999 names no group and is
		// removed.
		String[][] items = { { "kept", gid }, { "hidden", "-1" }, { "orphan", "9999" } };
		for (String[] it : items) {
			ContentValues cval = new ContentValues();
			cval.put("label", it[0]);
			cval.put("pack", "p." + it[0]);
			cval.put("activity", "A");
			cval.put("group_id", it[1]);
			db.insert("group_items", cval);
		}

		db.removeOrphans();

		Cursor left = db.select("group_items", null, " order by label");
		ArrayList<String> labels = new ArrayList<String>();
		while (left.moveToNext()) {
			labels.add(left.getString(1));
		}
		left.close();
		assertEquals("[hidden, kept]", labels.toString());
	}

	@Test
	public void gmailCountAddsTheUnreadCountsOfAllGmailRows() {
		item("gmail", "inbox", 1, "3");
		item("gmail", "work", 1, "4");
		item("gmail", "empty", 1, "0");
		item("k9mail", "9", 1, "5");

		// Only the gmail rows' extra values are summed, 3 + 4 + 0 = 7; the k9mail row's 5 is left
		// out.
		assertEquals(7, db.gmailCount());
	}
}
