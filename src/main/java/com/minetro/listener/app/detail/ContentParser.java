/*
 * Turns stored provider rows into ContentInfo lists for the detail pager. getParsed sets the
 * shared static context, connectivity flag, preferences and accent colour, then sends the call to
 * one reader per type: songkick, weather, fb, or RSS for anything else. Each reader queries the
 * provcont table through the shared ContentValues filter, walks the cursor and builds HTML bodies
 * from the JSON in column 8. The private readers rely on getParsed having set prefs and col first.
 * They also share the single cval instance, which each one clears before it adds its filter.
 */
package com.minetro.listener.app.detail;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.minetro.listener.app.R;
import com.minetro.listener.app.pulls.Weather;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentParser {
	/**
	 * Shared by every reader; the filter values in cval are its WHERE conditions for select.
	 */
	private static dbsUtil database = new dbsUtil(null);
	private static ContentValues cval = new ContentValues();
	/**
	 * Accent colour put into generated font tags as "#" + col; set on every getParsed call from
	 * the theme.
	 */
	private static String col = "";
	private static Context conte;
	private static SharedPreferences prefs;
	private static boolean canConnect = false;

	public static ArrayList<ContentInfo> getParsed(Context aContext, String type) {
		conte = aContext;
		canConnect = Commons.canConnect(conte);
		prefs = PreferenceManager.getDefaultSharedPreferences(conte);
		// Theme "1" (also the default) takes the mainDark colour resource; any other value takes
		// mainLight.
		if (prefs.getString("themePref", "1").equals("1"))
			col = conte.getString(R.string.mainDark);
		else
			col = conte.getString(R.string.mainLight);

		// Any unrecognised type, including "rss", falls through to the RSS reader.
		if (type.equals("songkick"))
			return getContentSong();
		else if (type.equals("weather"))
			return getContentWeather();
		else if (type.equals("fb"))
			return getContentFB();
		else
			return getContentRSS();
	}

	/**
	 * Weather rows come oldest first and keep their read state, since no read filter is set. Each
	 * row gives one ContentInfo whose header carries the location, whose title comes from column 4
	 * and whose body is a list of per-forecast HTML blocks with matching icons.
	 */
	private static ArrayList<ContentInfo> getContentWeather() {
		ContentInfo c_info;
		cval.clear();
		cval.put("type", "weather");
		Cursor cur = database.select("provcont", cval, " order by date asc");
		cur.moveToFirst();

		ArrayList<ContentInfo> conts = new ArrayList<ContentInfo>(cur.getCount());
		String[] loc = new String[2];
		boolean fahren = prefs.getBoolean("fahrenPref", false);

		int count = cur.getCount();
		// "0" means all rows; any other value N limits output to N + 1 rows, so "3" yields at most
		// 4 items, and the loop also stops when the cursor runs out.
		if (!prefs.getString("weatherDays", "0").equals("0"))
			count = Integer.parseInt(prefs.getString("weatherDays", "0")) + 1;

		for (int i = 0; i < count && !cur.isAfterLast(); i++) {
			// The location is read only from the first row, split on "|", and loc[0] is reused in
			// every later header.
			if (i == 0)
				loc = cur.getString(3).split("\\|");
			
			ArrayList<String> content = new ArrayList<String>();
			ArrayList<String> allicon = new ArrayList<String>();

			c_info = new ContentInfo();
			c_info.setHeader(Commons.formatDate(cur.getLong(6),
					prefs.getBoolean("ampmPref", true), cur.getString(7))
					+ "\n" + loc[0]);
			c_info.setTitle(Commons.parseDegrees(cur.getString(4), fahren));
			c_info.setID(cur.getString(2));
			c_info.setKeepRead(0);
			c_info.setURL(null);

			if (cur.getString(8) != null && !cur.getString(8).equals("")) {
				try {
					JSONArray ja = new JSONArray(cur.getString(8));
					JSONObject jo = null;
					JSONObject iobj = null;
	
					// Each array element is one forecast entry that becomes one HTML block and one
					// icon name, added at the same index.
					for (int z = 0; z < ja.length(); z++) {
						String con = "";
	
						jo = (JSONObject) ja.get(z);
						// "dt" holds seconds, so appending "000" gives milliseconds for
						// formatHour: "1400000000" becomes 1400000000000.
						con += "<font color=\"#" + col + "\">"
								+ Commons.formatHour(Long.parseLong(jo.getString("dt") + "000"),
								prefs.getBoolean("ampmPref", true))
								+ "</font> ";
						// Keeps the date part before the first space of dt_txt; it is only used
						// below for the moon phase.
						String now = jo.getString("dt_txt").split(" ")[0];
	
						JSONArray wea = jo.getJSONArray("weather");
						iobj = wea.getJSONObject(0);
						String icon = iobj.getString("icon");
						// Capitalises only the first letter and lowercases the rest: "light RAIN"
						// becomes "Light rain".
						String name = (iobj.getString("description")
								.substring(0, 1).toUpperCase(Locale.US) + iobj
								.getString("description").substring(1)
								.toLowerCase(Locale.US)).trim();
						con += "<strong>"+name+"</strong><br>";
						
						String precipitation = "0";
						boolean issnow = false;
	
						// Snow wins over rain when both are present; with neither, the line shows
						// 0mm of rain.
						if (jo.has("snow")) {
							iobj = jo.getJSONObject("snow");
							precipitation = iobj.getString("3h");
							issnow = true;
						} else if (jo.has("rain")) {
							iobj = jo.getJSONObject("rain");
							precipitation = iobj.getString("3h");
						}
	
						iobj = jo.getJSONObject("main");
						// Converts the Kelvin value to Celsius and rounds it: 280.65 gives 7.5,
						// which rounds to 8.0 and prints as "8". Fahrenheit is derived from this
						// rounded Celsius integer.
						double temp = (Double.parseDouble(iobj
								.getString("temp")) - 273.15);
						temp = Math.round(temp);
						String ma = String.valueOf(temp).replace(".0", "");
						con += "Temperature: ";
						if (fahren)
							con += Commons.toFahrenheit(Integer.parseInt(ma)) + "\u00B0";
						else
							con += ma + "\u00B0";
	
						if (issnow)
							con += " Snow 3h: " + precipitation + "mm" + "<br>";
						else
							con += " Rain 3h: " + precipitation + "mm" + "<br>";
	
						// Splitting on the dot truncates rather than rounds: "65.8" shows as 65.
						String hum = iobj.getString("humidity").split("\\.")[0];
						String press = iobj.getString("pressure").split("\\.")[0];
						con += "Humidity: " + hum + "% Pressure: " + press
								+ "hPa" + "<br>";
	
						iobj = jo.getJSONObject("clouds");
						con += "Clouds low: " + iobj.getString("low")
								+ "% mid: " + iobj.getString("middle")
								+ "% high: " + iobj.getString("high") + "%"
								+ "<br>";
	
						iobj = jo.getJSONObject("wind");
						double spee = 0;
						// Speed is scaled into the unit that the wind line below prints. With
						// fahren off, "5" becomes 18.0, shown as "18".
						if (fahren)
							spee = Double.parseDouble(iobj.getString("speed"))
									* 2.2369362920544;
						else
							spee = Double.parseDouble(iobj.getString("speed"))
									* 3.6;
	
						spee = Math.round(spee);
						String speed = String.valueOf(spee).split("\\.")[0];
	
						// Gust goes through the same scaling and truncation as the speed above.
						if (fahren)
							spee = Double.parseDouble(iobj.getString("gust"))
									* 2.2369362920544;
						else
							spee = Double.parseDouble(iobj.getString("gust"))
									* 3.6;
						spee = Math.round(spee);
	
						String[] temps = String.valueOf(spee).split("\\.");
						String speedg = temps[0];
	
						if (fahren)
							con += "Wind: " + speed + "mph "
									+ Commons.windDirection(iobj.getString("deg")) + " gust: " + speedg
									+ "mph";
						else
							con += "Wind: " + speed + "km/h "
									+ Commons.windDirection(iobj.getString("deg")) + " gust: " + speedg
									+ "km/h";
	
						boolean daylight = true;
	
						// Any "n" in the icon code marks a night forecast.
						if (icon.indexOf("n") != -1)
							daylight = false;
	
						int img = Weather.getImage(icon);
	
						// these states hold a "day|night" pair of icons
						if (img == 1||img == 2||img == 3||img == 5||img == 6||img == 7||img == 8||img == 16) {
							String[] icons = constants.weatherstate[img]
									.split("\\|");
							
							// For state 1 at night the icon comes from the moon phase of the
							// forecast date instead of the night half of the pair.
							if (daylight)
								icon = icons[0];
							else if (img == 1)
								icon = constants.moonstate[Weather
										.moonPhase(now)];
							else
								icon = icons[1];
						} else
							icon = constants.weatherstate[img];
	
						content.add(con);
						allicon.add(icon);
					}
					c_info.setIcon(allicon);
					c_info.setContentWeather(content);
				} catch (JSONException e) {
					e.printStackTrace();
					c_info.setIcon(allicon);
					c_info.setContentWeather(content);
				}
			}
			conts.add(c_info);
			cur.moveToNext();
		}
		cur.close();
		return conts;
	}

	/**
	 * Reads unread fb rows newest first. Each body is an optional picture block, then escaped
	 * text, then likes and comments. The extra field holds the link, like and comment flags.
	 */
	private static ArrayList<ContentInfo> getContentFB() {
		cval.clear();
		cval.put("type", "fb");
		cval.put("read", "0");
		Cursor cur = database.select("provcont", cval, " order by date desc");
		cur.moveToFirst();

		ArrayList<ContentInfo> conts = new ArrayList<ContentInfo>(
				cur.getCount());
		for (int i = 0; i < cur.getCount(); i++) {
			String con = "";
			String rest = "";
			String img = "";
			ContentInfo c_info = null;
			JSONObject jo = null;
			JSONObject jo1 = null;
			boolean hasLink = false;
			boolean canComment = false;
			boolean canLike = false;

			c_info = new ContentInfo();
			c_info.setHeader(Commons.formatDate(cur.getLong(6),
					prefs.getBoolean("ampmPref", true), cur.getString(7)));
			c_info.setTitle(cur.getString(3));
			c_info.setID(cur.getString(2));
			c_info.setKeepRead(0);
			con = "";
			
			if (cur.getString(8) != null && !cur.getString(8).equals("")) {
				try {
					jo = new JSONObject(cur.getString(8));

					if (jo.has("link")) {
						hasLink = true;
						c_info.setURL(jo.getString("link"));
					} else
						c_info.setURL(null);

					// The picture is only embedded when a connection is available.
					if (canConnect && jo.has("picture")) {
						String picture = jo.getString("picture");

						// When fbquality is on (the default), an "_s.jpg" name is swapped for
						// "_n.jpg".
						if (picture.indexOf("_s.jpg") != -1) {
							if (prefs.getBoolean("fbquality", true))
								picture = picture.replace("_s.jpg",
										"_n.jpg");
						}

						img = "<img align=\"center\" height=\"100%\" src=\""
								+ TextUtils.htmlEncode(picture) + "\" alt=\"\" ## border=0 />";
						if (jo.has("link"))
							img = "<a href=\"" + TextUtils.htmlEncode(jo.getString("link")) + "\">"
									+ img + "</a>";
						img = "<center>" + img + "</center><br/>";
					}

					if (jo.has("caption"))
						con += TextUtils.htmlEncode(jo.getString("caption")) + "<br/>";

					// Only the first present field of message, story, name and description is
					// used; only message and story get a trailing break. Without any of them the
					// post type is capitalised, so "photo" shows as "Photo".
					if (jo.has("message"))
						con += TextUtils.htmlEncode(jo.getString("message")) + "<br/>";
					else if (jo.has("story"))
						con += TextUtils.htmlEncode(jo.getString("story")) + "<br/>";
					else if (jo.has("name"))
						con += TextUtils.htmlEncode(jo.getString("name"));
					else if (jo.has("description"))
						con += TextUtils.htmlEncode(jo.getString("description"));
					else {
						con += TextUtils.htmlEncode((jo.getString("type").substring(0, 1)
								.toUpperCase(Locale.US)
								+ jo.getString("type").substring(1)
										.toLowerCase(Locale.US)).trim());
					}
					// Runs after escaping, so the inserted breaks stay live markup while user text
					// stays escaped.
					con = con.replace("\n", "<br/>");

					if (jo.has("likes")) {
						jo1 = jo.getJSONObject("likes");
						rest = "<br/><strong>" + TextUtils.htmlEncode(jo1.getString("count"))
								+ " likes</strong><br/>";
					}

					if (jo.has("actions")) {
						JSONArray ja = jo.getJSONArray("actions");
						JSONObject jra = null;

						for (int x = 0; x < ja.length(); x++) {
							jra = ja.getJSONObject(x);
							if (jra.getString("name").equalsIgnoreCase(
									"comment"))
								canComment = true;
							if (jra.getString("name").equalsIgnoreCase("like"))
								canLike = true;
						}
					}

					if (jo.has("comments")) {
						jo1 = jo.getJSONObject("comments");
						if (jo1.has("data")) {
							// Without a likes line the comments heading needs its own leading
							// break; with one, the likes line already ends in a break.
							if (rest.equals(""))
								rest = "<br/><strong>Comments:</strong><br/>";
							else
								rest += "<strong>Comments:</strong><br/>";
							JSONArray ja = jo1.getJSONArray("data");
							String comment = "";
							String cname = "";
							JSONObject comm = null;

							for (int f = 0; f < ja.length(); f++) {
								comm = ja.getJSONObject(f);
								comment = TextUtils.htmlEncode(comm.getString("message"));
								comm = comm.getJSONObject("from");
								cname = TextUtils.htmlEncode(comm.getString("name")) + ": ";
								rest += "<font color=\"#" + col + "\">" + cname
										+ "</font>" + comment + "<br/>";
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// flags "link|like|comment", each 1 or 0
				String extra;
				if (hasLink)
					extra = "1|";
				else
					extra = "0|";
				if (canLike)
					extra += "1|";
				else
					extra += "0|";
				if (canComment)
					extra += "1";
				else
					extra += "0";

				c_info.setExtra(extra);

				// Whatever was gathered before any JSON failure is still assembled into the body.
				c_info.setContent(img
						+ Commons.fixLinks(con) + rest
						+ "<br/><br/><br/>");
			} else
				c_info.setContent("-");
			conts.add(c_info);
			cur.moveToNext();
		}
		cur.close();
		return conts;
	}

	/**
	 * Reads unread songkick rows oldest first. Header is the formatted date plus column 3 and
	 * title is column 4.
	 */
	private static ArrayList<ContentInfo> getContentSong() {
		cval.clear();
		cval.put("type", "songkick");
		cval.put("read", "0");
		Cursor cur = database.select("provcont", cval, " order by date asc");

		cur.moveToFirst();
		ArrayList<ContentInfo> conts = new ArrayList<ContentInfo>(
				cur.getCount());
		for (int i = 0; i < cur.getCount(); i++) {
			ContentInfo c_info = new ContentInfo();
			c_info.setHeader(Commons.formatDate(cur.getLong(6),
					prefs.getBoolean("ampmPref", true), cur.getString(7)) + "\n" + cur.getString(3));
			c_info.setTitle(cur.getString(4));
			c_info.setID(cur.getString(2));
			c_info.setKeepRead(0);

			// The uri column holds the link and the HTML body separated by "||". In the body, the
			// "##col##" placeholder becomes the accent colour: with col "ff0000" it becomes
			// "#ff0000".
			String[] cons = cur.getString(cur.getColumnIndex("uri")).split(
					"\\|\\|");
			c_info.setURL(cons[0]);
			c_info.setContent((cons[1].replace("##col##", "#" + col)) + "<br/><br>");
			conts.add(c_info);
			cur.moveToNext();
		}
		cur.close();
		return conts;
	}

	/**
	 * Reads unread rss rows newest first, taking the body from content, then summary, and the URL
	 * from the first alternate link.
	 */
	private static ArrayList<ContentInfo> getContentRSS() {
		cval.clear();
		cval.put("type", "rss");
		cval.put("read", "0");
		Cursor cur = database.select("provcont", cval, " order by date desc");

		cur.moveToFirst();
		ArrayList<ContentInfo> conts = new ArrayList<ContentInfo>(
				cur.getCount());
		for (int i = 0; i < cur.getCount(); i++) {
			ContentInfo c_info = new ContentInfo();
			c_info.setHeader(Commons.formatDate(cur.getLong(6),
					prefs.getBoolean("ampmPref", true), cur.getString(7)) + "\n" + cur.getString(3));
			c_info.setTitle(cur.getString(4));
			c_info.setID(cur.getString(2));
			c_info.setKeepRead(0);

			if (cur.getString(8) != null && !cur.getString(8).equals("")) {
				try {
					JSONObject jo = new JSONObject(cur.getString(8));

					if (jo.has("content"))
						c_info.setContent(jo.getJSONObject("content").getString(
								"content"));
					else if (jo.has("summary"))
						c_info.setContent(jo.getJSONObject("summary").getString(
								"content"));
					else
						c_info.setContent(null);

					c_info.setURL(null);

					if (jo.has("alternate")) {
						JSONObject ja = jo.getJSONArray("alternate")
								.getJSONObject(0);
						if (ja != null) {
							c_info.setURL(ja.getString("href"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			conts.add(c_info);
			cur.moveToNext();
		}
		cur.close();
		return conts;
	}
}
