// Stand-in for the contacts provider's phone lookup (ContactsContract.PhoneLookup.CONTENT_FILTER_URI).
package stubs;

import android.database.DatabaseUtils;
import android.net.Uri;

public class ContactsProvider extends SqlProvider {
	@Override
	protected String[] schema() {
		return new String[] {"create table contacts (_id integer primary key autoincrement, display_name text, number text)"};
	}

	@Override
	protected String table(Uri uri) {
		return "contacts";
	}

	/** phone_lookup/<number> matches the number with its spaces, dashes and brackets ignored. */
	@Override
	protected String where(Uri uri) {
		if (!"phone_lookup".equals(uri.getPathSegments().get(0)) || uri.getPathSegments().size() < 2) return null;
		// An exact match only; the system lookup also matches a number written with or without its
		// country code.
		String n = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment().replaceAll("[\\s()-]", ""));
		return "replace(replace(replace(replace(number,' ',''),'-',''),'(',''),')','') = " + n;
	}
}
