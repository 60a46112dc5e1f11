// Stand-in for the system SMS provider (content://sms, content://sms/inbox, content://sms/sent).
package stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

public class SmsProvider extends SqlProvider {
	@Override
	protected String[] schema() {
		return new String[] {"create table sms (_id integer primary key autoincrement, thread_id integer,"
				+ " address text, date integer, body text, read integer default 0, type integer default 1)"};
	}

	@Override
	protected String table(Uri uri) {
		return "sms";
	}

	/** The box (inbox = type 1, sent = type 2) and a trailing id narrow the rows. */
	@Override
	protected String where(Uri uri) {
		String w = null;
		for (String seg : uri.getPathSegments()) {
			String c = seg.equals("inbox") ? "type = 1" : seg.equals("sent") ? "type = 2"
					: seg.matches("\\d+") ? "_id = " + seg : null;
			if (c != null) w = w == null ? c : w + " AND " + c;
		}
		return w;
	}

	/** A message put into a box takes that box's type. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPathSegments().contains("sent")) values.put("type", 2);
		// No thread is looked up from the address; thread_id stays as given, where the system
		// provider assigns one.
		long id = db.insert("sms", null, values);
		changed(uri);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}
}
