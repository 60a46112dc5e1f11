// Stand-in for the K-9 Mail message provider (content://com.fsck.k9.messageprovider inbox_messages, accounts, delete_message).
package stubs;

import android.net.Uri;

import java.util.List;

public class K9Provider extends SqlProvider {
	public static final String AUTHORITY = "com.fsck.k9.messageprovider";

	@Override
	protected String[] schema() {
		return new String[] {
			"create table accounts (_id integer primary key autoincrement, account text)",
			"create table messages (_id integer primary key autoincrement, date integer, sender text,"
					+ " subject text, preview text, unread integer default 1, account text, uri text, delUri text)"};
	}

	@Override
	protected String table(Uri uri) {
		return uri.getPathSegments().get(0).equals("accounts") ? "accounts" : "messages";
	}

	/** delete_message/<account>/<folder>/<id> names one message. */
	@Override
	protected String where(Uri uri) {
		List<String> p = uri.getPathSegments();
		// Only the last segment counts, read as a row id; the account and folder segments are
		// ignored.
		return p.get(0).equals("delete_message") ? "_id = " + number(uri.getLastPathSegment()) : null;
	}
}
