/*
 * Wraps the app's SQLite database in one static handle that every instance shares. openDB opens it
 * through an instance's context, and all the query helpers use that handle, so openDB or setup
 * must have run in the process before select, insert, update or delete. setup can run again:
 * tables are created only if absent, and provider rows only where their _id is missing. select,
 * delete and itemExists turn a ContentValues of column = value pairs into a where clause with
 * bound arguments through whereOf; update and cleanUp build their own clauses.
 */
package com.minetro.listener.app.utils;

import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's SQLite store. Every instance works on one shared database handle, so an instance
 * built from null uses the handle another instance opened.
 */
public class dbsUtil {

	private static final String DB_NAME = "listener.db";
	/**
	 * Static, so the handle outlives any one instance and is reused across activities and tests.
	 */
	private static SQLiteDatabase db;
	/**
	 * Used by openDB to find and open the file.
	 */
	private Context con;

	public dbsUtil(Context c) {
		con = c;
	}

	/**
	 * Creates the tables, seeds the provider rows that are missing and leaves the database open.
	 */
	public void setup(Context c) {
		con = c;
		openDB();
		db.execSQL("create table if not exists provs (_id integer primary key, type text, apikey text, pack text, capable text, auth text, token text, refresh text, last_refresh integer)");
		db.execSQL("create table if not exists provcont (_id integer primary key autoincrement, type text, item_id text, header text, content text, read text, date integer, extra text, uri text)");
		db.execSQL("create table if not exists groups (_id integer primary key autoincrement, label text, icon text, color text, position integer, extra text, opened text)");
		db.execSQL("create table if not exists group_items (_id integer primary key autoincrement, label text, pack text, activity text, group_id integer)");
		// Example: the 11 provider names give provs rows with _id 1 to 11. On a second run every
		// row already exists, so nothing is inserted.
		for (int i = 1; i <= constants.providerName.length; i++) {
			ContentValues cval = new ContentValues();
			cval.put("_id", i);
			// The check looks at _id alone, so an existing row keeps its stored settings.
			if (!itemExists("provs", cval)) {
				cval.put("type", constants.providerName[i - 1]);
				cval.put("apikey", "");
				cval.put("pack", "");
				cval.put("capable", "0");
				cval.put("auth", "");
				cval.put("token", "");
				cval.put("refresh", "1");
				cval.put("last_refresh", 0);
				insert("provs", cval);
			}
		}
	}

	/**
	 * Opens the shared handle on this instance's context; a handle left open on another
	 * database file is closed first.
	 */
	public void openDB() {
		String path = con.getDatabasePath(DB_NAME).getPath();
		// Already open on this same file, so the shared handle is kept as it is.
		if (db != null && db.isOpen() && db.getPath().equals(path)) {
			return;
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = con.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * Rows of table matching every column = value of where; tail is SQL appended as it is.
	 */
	public Cursor select(String table, ContentValues where, String tail) {
		ArrayList<String> args = new ArrayList<String>();
		// Example: where {type: sms} with tail "" gives "select * from provcont where type = ? "
		// with args ["sms"]. A null or empty where selects the whole table.
		return db.rawQuery("select * from " + table + whereOf(where, args) + " " + tail, args.toArray(new String[args.size()]));
	}

	public long insert(String table, ContentValues values) {
		return db.insert(table, null, values);
	}

	/**
	 * whereClause is given SQL that starts with its own "where".
	 */
	public void update(String table, ContentValues values, String whereClause) {
		String clause = whereClause.trim();
		// Example: " where type='calendar'" trims to "where type='calendar'", loses its first five
		// characters and is passed on as "type='calendar'". A clause that is blank after this
		// becomes null, which updates every row.
		if (clause.regionMatches(true, 0, "where", 0, 5)) {
			clause = clause.substring(5);
		}
		db.update(table, values, clause.trim().length() == 0 ? null : clause, null);
	}

	/**
	 * Deletes the rows matching where; tail is SQL appended as it is, such as " and date < 1".
	 */
	public void delete(String table, ContentValues where, String tail) {
		ArrayList<String> args = new ArrayList<String>();
		// execSQL takes the arguments as objects. They bind to the ? marks that whereOf wrote, in
		// the same order.
		db.execSQL("delete from " + table + whereOf(where, args) + " " + tail, args.toArray());
	}

	public void removeAuths(String type) {
		ContentValues cval = new ContentValues();
		cval.put("auth", "");
		cval.put("token", "");
		db.update("provs", cval, "type = ?", new String[] { type });
	}

	public void cleanAllSaved() {
		db.delete("provcont", null, null);
	}

	/**
	 * The Gmail badge: the unread counts kept in extra, added over all gmail rows.
	 */
	public int gmailCount() {
		// extra is stored as text, so it is cast to integer before the sum.
		Cursor cur = db.rawQuery("select sum(cast(extra as integer)) from provcont where type = ?", new String[] { "gmail" });
		cur.moveToFirst();
		int count = cur.getInt(0);
		cur.close();
		return count;
	}

	public boolean itemExists(String table, ContentValues where) {
		Cursor cur = select(table, where, "");
		boolean exists = cur.getCount() != 0;
		cur.close();
		return exists;
	}

	/**
	 * Deletes the rows of that type whose column value is not in keep.
	 */
	public void cleanUp(String table, String type, String column, String[] keep) {
		StringBuilder in = new StringBuilder();
		// Slot 0 binds type and the keep values follow it. Example: keep {a, b} gives "type = ?
		// and col not in (?,?)" with args [type, a, b].
		String[] args = new String[keep.length + 1];
		args[0] = type;
		for (int i = 0; i < keep.length; i++) {
			in.append(i == 0 ? "?" : ",?");
			args[i + 1] = keep[i];
		}
		db.delete(table, "type = ? and " + column + " not in (" + in + ")", args);
	}

	/**
	 * Drops group_items of groups that no longer exist; hidden apps (group -1) stay.
	 */
	public void removeOrphans() {
		db.delete("group_items", "group_id <> -1 and group_id not in (select _id from groups)", null);
	}

	private static String whereOf(ContentValues where, ArrayList<String> args) {
		if (where == null || where.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" where ");
		for (String key : where.keySet()) {
			// args grows by one per column, so a non-empty list means a condition is already
			// written and the next one must be joined with "and".
			if (args.size() > 0) {
				sb.append(" and ");
			}
			sb.append(key).append(" = ?");
			args.add(where.getAsString(key));
		}
		return sb.toString();
	}
}
