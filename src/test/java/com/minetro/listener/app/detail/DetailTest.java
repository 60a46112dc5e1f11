/*
 * Drives the detail screen end to end on top of the shared web test base. A tap on a home list row
 * starts Detail, whose pager and counter are checked. Icons in its menu grid are then tapped and
 * any dialog they raise is answered. Afterwards the requests captured by the stub web server and
 * the provcont rows show what those actions sent and stored. open, tapIcon and answer each end by
 * idling, so queued work has finished before the next assertion runs.
 */
package com.minetro.listener.app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minetro.listener.app.R;
import com.minetro.listener.app.pulls.WebTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends WebTest {

	/**
	 * Needs main to be started first, because the Detail intent is taken from main's shadow as the
	 * last activity it started. setup() carries Detail through create, start and resume before the
	 * idle runs.
	 */
	private Detail open(int row) {
		// The tap starts the home screen's endless loader spin: view animations advance only as
		// views draw, and the covered home screen draws nothing.
		ShadowView.setUseRealViewAnimations(true);
		ListView lv = (ListView) main.findViewById(R.id.listview);
		// The row's view comes from the adapter at the same index, so row must lie below the
		// adapter's count.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		Detail d = Robolectric.buildActivity(Detail.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return d;
	}

	/** Opens the icon grid with the menu key and taps the icon at that place. */
	private void tapIcon(Detail d, int pos) {
		d.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		GridView gv = (GridView) d.findViewById(R.id.iconGrid);
		// pos indexes the icon grid's adapter, so which action runs depends on the icon order for
		// the item shown; each test spells that order out in a comment.
		gv.performItemClick(gv.getAdapter().getView(pos, null, gv), pos, pos);
		idle();
	}

	private void answer(String text) {
		// Only the most recent dialog is read, so this must follow the tap that opened it, and its
		// custom view must be an EditText.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void readerRowOpensDetailThatPagesMarksReadAndStars() {
		// Set before start so that paging in Detail marks the pages it shows as read.
		prefs.edit().putBoolean("mark_read", true).commit();
		start(6);
		// Entered one after the other, as in the settings screen; each change reloads the list.
		prefs.edit().putString("rssuser", "reader.user@gmail.com").commit();
		prefs.edit().putString("rsspass", "correct-horse").commit();
		idle();
		// The week-old item is cleaned up.
		assertEquals(3, rows("provcont", "rss", "").getCount());

		Detail d = open(1);
		TextView counter = (TextView) d.findViewById(R.id.counter);
		// The counter is the page index plus one over the item count: row 1 reads "2/3", and page
		// 2 reads "3/3".
		assertEquals("2/3", counter.getText().toString());
		((ViewPager) d.findViewById(R.id.detailPager)).setCurrentItem(2);
		assertEquals("3/3", counter.getText().toString());
		// Both pages shown, rows 1 and 2, are now read.
		assertEquals(2, rows("provcont", "rss", "and read = '1'").getCount());
		// rss icons, main last: star, markup, markdown, open, share.
		tapIcon(d, 0);

		// The next pull reports the read items upstream and drops them.
		refresh("rss");
		// Of the three rows, the two read ones were reported and dropped, so one is left.
		assertEquals(1, rows("provcont", "rss", "").getCount());
		String rec = WebServer.recorded();
		// Each check passes the whole recording as its message, so a failure prints everything
		// that was sent.
		assertTrue(rec, rec.contains("\"item\":\"tag:google.com,2005:reader/item/b7c8d9e0f1a20001\",\"stream\":\"feed/http://blog.example.net/atom.xml\",\"tag\":\"user/-/state/com.google/read\""));
		assertTrue(rec, rec.contains("reader/item/a1b2c3d4e5f60002\",\"stream\":\"feed/http://news.example.org/rss\",\"tag\":\"user/-/state/com.google/read\""));
		assertTrue(rec, rec.contains("reader/item/a1b2c3d4e5f60002\",\"stream\":\"feed/http://news.example.org/rss\",\"tag\":\"user/-/state/com.google/starred\""));
	}

	@Test
	public void facebookIconsLikeCommentAndPostStatus() {
		setProv("fb", "auth", "CAAFtoken4dora0001");
		start(8);
		// Walks unread fb rows newest first to find the list index of the wanted post; column 2
		// holds the item id.
		Cursor c = rows("provcont", "fb", "and read = '0' order by date desc");
		int row = 0;
		while (c.moveToNext() && !c.getString(2).equals("100004000000002_501")) {
			row++;
		}
		Detail d = open(row);
		// This post has no link, so share and open are left out: status, comment, like, markup, markdown.
		tapIcon(d, 2);
		// Comment opens a text dialog, which answer fills and confirms.
		tapIcon(d, 1);
		answer("Nice shed!");
		tapIcon(d, 0);
		answer("Status from the detail view");

		String rec = WebServer.recorded();
		// The like request names the acting user and the post id.
		assertTrue(rec, rec.contains("\"user\":\"100004000000001\",\"id\":\"100004000000002_501\"}"));
		assertTrue(rec, rec.contains("\"id\":\"100004000000002_501\",\"message\":\"Nice shed!\""));
		assertTrue(rec, rec.contains("\"action\":\"status\""));
		// The posted status comes back in the next feed.
		refresh("fb");
		assertEquals(1, rows("provcont", "fb", "and content = 'Status from the detail view'").getCount());
	}
}
