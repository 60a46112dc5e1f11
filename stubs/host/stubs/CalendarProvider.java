// Stand-in for the system calendar provider (CalendarContract calendars, events, instances/when/<begin>/<end>).
package stubs;

import android.net.Uri;

import java.util.List;

public class CalendarProvider extends SqlProvider {
	@Override
	protected String[] schema() {
		return new String[] {
			"create table calendars (_id integer primary key autoincrement, calendar_displayName text,"
					+ " account_name text, visible integer default 1)",
			"create table events (_id integer primary key autoincrement, calendar_id integer, title text,"
					+ " eventLocation text, dtstart integer, dtend integer, allDay integer default 0)"};
	}

	@Override
	protected String table(Uri uri) {
		return uri.getPathSegments().get(0).equals("calendars") ? "calendars" : "events";
	}

	/** instances/when/<begin>/<end>: one instance per event overlapping that span. */
	@Override
	protected String from(Uri uri) {
		List<String> p = uri.getPathSegments();
		if (!p.get(0).equals("instances")) return table(uri);
		long begin = number(p.get(2)), end = number(p.get(3));
		// An instance's _id is its event's id and repeating events never expand, while the system
		// provider numbers instances apart and expands recurrences.
		return "(select _id, _id as event_id, calendar_id, title, eventLocation, dtstart as begin,"
				+ " dtend as end, allDay from events where dtend > " + begin + " and dtstart < " + end + ")";
	}

	@Override
	protected String where(Uri uri) {
		List<String> p = uri.getPathSegments();
		return !p.get(0).equals("instances") && p.size() > 1 ? "_id = " + number(p.get(1)) : null;
	}
}
