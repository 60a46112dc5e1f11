// Stand-in base for other apps' content providers: their rows live in an in-memory SQLite database.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class SqlProvider extends ContentProvider {
	protected SQLiteDatabase db;

	/** The CREATE TABLE statements. */
	protected abstract String[] schema();

	/** The table a URI reads and writes. */
	protected abstract String table(Uri uri);

	/** What a query reads from; a subquery for derived views. */
	protected String from(Uri uri) {
		return table(uri);
	}

	/** A condition the URI itself carries (an id, an account, a box), or null. */
	protected String where(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String s : schema()) {
			db.execSQL(s);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query(from(uri), projection, and(where(uri), selection), args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		changed(uri);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update(table(uri), values, and(where(uri), selection), args);
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete(table(uri), and(where(uri), selection), args);
		changed(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI has no MIME type here, while the system providers give a type for their lists
		// and rows.
		return null;
	}

	/** Observers of the URI hear of every change, as with the real providers. */
	protected void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	private static String and(String a, String b) {
		if (a == null) return b;
		if (b == null || b.isEmpty()) return a;
		return "(" + a + ") AND (" + b + ")";
	}

	/** A path segment as a number, for building SQL from a URI without quoting. */
	protected static long number(String s) {
		return Long.parseLong(s);
	}
}
