/*
 * Holds the app's fixed lookup tables and its lazily created typefaces, all in statics. The four
 * provider tables are parallel arrays with the same index, and dbsUtil.setup seeds one provs row
 * per providerName entry, so a new provider needs an entry at the same index in each table. Each
 * typeface getter builds its face from the given context's assets on the first call and returns
 * the cached face after that, for the life of the process.
 */
package com.minetro.listener.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

/**
 * Fixed tables of the app and its typefaces from assets/fonts/, each loaded once.
 */
public class constants {

	/**
	 * Read once, when the class loads.
	 */
	public static int osVersion = Build.VERSION.SDK_INT;

	/**
	 * Null until the matching getter runs for the first time.
	 */
	private static Typeface aFont;
	private static Typeface climaFont;
	private static Typeface fontRobo;
	private static Typeface fontRoboBold;

	/** Provider types; provs row _id n holds providerName[n-1]. */
	public static final String[] providerName = { "call", "sms", "calendar", "gmail", "k9mail", "rss", "twitter", "fb", "google+", "songkick", "weather" };

	/** Icon font glyphs, in providerName order. */
	public static final String[] providerIcon = { "\uD83D\uDCDE", "\ue718", "\uD83D\uDCC5", "\u2709", "\ue738", "\ue73a", "\uf309", "\uf30c", "\uf30f", "\uD83C\uDFAB", "\u2601" };

	/** List text of a provider without items, in providerName order. */
	public static final String[] providerEmpty = { "No missed calls.", "No unread messages.", "No upcoming events.", "No unread mail.", "No unread mail.", "No unread items.", "No new tweets.", "No new posts.", "No new posts.", "No upcoming concerts.", "No weather data yet." };

	/** Icon font glyphs of share, open, markdown, markup, keep, star, like, comment, status. */
	public static final String[] serviceIcon = { "\ue73c", "\ue715", "\ue758", "\ue75b", "\uD83D\uDD16", "\u2605", "\uD83D\uDC4D", "\ue718", "\u270e" };

	/** Icon font glyphs a group can take. */
	public static final String[] groupIcon = { "\uD83D\uDCC1", "\u2302", "\u2605", "\u2665", "\u266b", "\u2699", "\u2709", "\uD83D\uDCF7", "\uD83C\uDFC6", "\uD83D\uDCBC", "\uD83D\uDCD6", "\ue73d", "\u2708", "\u2692", "\uD83C\uDF0E", "\uD83C\uDFA8" };

	/** Group colors, six hex digits without '#'. */
	public static final String[] groupColor = { "33b5e5", "aa66cc", "99cc00", "ffbb33", "ff4444", "0099cc", "9933cc", "669900", "ff8800", "cc0000", "eeeeee", "888888" };

	/**
	 * Index 0 is Sunday. Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so one must be
	 * subtracted from it to index here.
	 */
	public static final String[] weekdays = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	/**
	 * Index 0 is January, the same zero-based numbering that Calendar.MONTH uses.
	 */
	public static final String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

	/**
	 * Weather font glyphs indexed by Weather.getImage codes 0..16; entries 1, 2, 3, 5, 6, 7, 8
	 * and 16 are "day|night" pairs.
	 */
	public static final String[] weatherstate = { "?", "\u2600|\u263d", "\u263c|\u263e", "\u2601|\u2601", "\u2601", "\u2614|\u2614", "\u2608|\u2608", "\u2744|\u2744", "\u2603|\u2603", "\u2602", "\u2614", "\u2608", "\u26a1", "\u2744", "\u2603", "\u2261", "\u2261|\u2261" };

	/** Weather font glyphs of the moon phases 0 (new) to 7 from Weather.moonPhase. */
	public static final String[] moonstate = { "\uD83C\uDF11", "\uD83C\uDF12", "\uD83C\uDF13", "\uD83C\uDF14", "\uD83C\uDF15", "\uD83C\uDF16", "\uD83C\uDF17", "\uD83C\uDF18" };

	public static Typeface getAFont(Context c) {
		// Only the first caller's context is used to load the face; once it is cached, later
		// contexts are ignored.
		if (aFont == null) {
			aFont = Typeface.createFromAsset(c.getAssets(), "fonts/entypo.ttf");
		}
		return aFont;
	}

	public static Typeface getClimaFont(Context c) {
		// Same lazy pattern: the first call loads the face and every later call returns the cached
		// one.
		if (climaFont == null) {
			climaFont = Typeface.createFromAsset(c.getAssets(), "fonts/climacons.ttf");
		}
		return climaFont;
	}

	public static Typeface getFontRobo(Context c) {
		if (fontRobo == null) {
			// The same file the reader's web view styles name for the roboto face.
			fontRobo = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Regular.ttf");
		}
		return fontRobo;
	}

	public static Typeface getFontRoboBold(Context c) {
		if (fontRoboBold == null) {
			fontRoboBold = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Bold.ttf");
		}
		return fontRoboBold;
	}
}
