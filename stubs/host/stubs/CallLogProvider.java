// Stand-in for the system call log provider (content://call_log/calls, CallLog.Calls columns).
package stubs;

import android.net.Uri;

public class CallLogProvider extends SqlProvider {
	@Override
	protected String[] schema() {
		// Only these columns exist, so projecting any other CallLog.Calls column fails the query.
		return new String[] {"create table calls (_id integer primary key autoincrement, number text,"
				+ " date integer, duration integer default 0, type integer, new integer default 1)"};
	}

	@Override
	protected String table(Uri uri) {
		return "calls";
	}

	@Override
	protected String where(Uri uri) {
		return uri.getPathSegments().size() > 1 ? "_id = " + number(uri.getLastPathSegment()) : null;
	}
}
