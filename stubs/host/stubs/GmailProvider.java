// Stand-in for the Gmail app's label provider (content://com.google.android.gm/<account>/labels).
package stubs;

import android.database.DatabaseUtils;
import android.net.Uri;

public class GmailProvider extends SqlProvider {
	@Override
	protected String[] schema() {
		return new String[] {"create table labels (_id integer primary key autoincrement, account text,"
				+ " canonicalName text, name text, numConversations integer, numUnreadConversations integer)"};
	}

	@Override
	protected String table(Uri uri) {
		return "labels";
	}

	/** Only the labels of the account the URI names. */
	@Override
	protected String where(Uri uri) {
		return "account = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(0));
	}
}
