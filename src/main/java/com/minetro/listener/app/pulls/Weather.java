/*
 * Fetches current weather and a multi-day forecast for one location from the OpenWeatherMap HTTP
 * API and stores them as rows of type "weather" in the provcont table. getWeatherInfo picks the
 * coordinates, either a "lat|lon" string saved in the provs table or the newest last-known device
 * location. getWeatherAndForecast then deletes the old rows, lets parseForecast and listArray
 * insert one row per later forecast day, inserts the current-conditions row, attaches each day's
 * raw forecast entries from getDaily and stamps last_refresh. The methods share the static
 * database handle, the cval and ival buffers and latval, so calls must not overlap; moonPhase
 * reads latval, which getWeatherInfo sets first.
 */
package com.minetro.listener.app.pulls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.SimpleHttpClient;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    /**
     * Created without a context; getWeatherInfo replaces and opens it with a real context whenever
     * it reports not open, before any query runs.
     */
    private static dbsUtil DB = new dbsUtil(null);
    /**
     * Shared row buffer: listArray fills it for forecast rows while getWeatherAndForecast is
     * building its own row, so each use clears it or overwrites every key it needs.
     */
    private static ContentValues cval = new ContentValues();
    /**
     * Second shared buffer, used by getIcon for per-code counts and by the uri update loop; the
     * two never run at the same time.
     */
    private static ContentValues ival = new ContentValues();
    /**
     * Latitude of the last location used; its sign decides whether moonPhase mirrors the phase.
     */
    private static double latval = 0.0;

    /**
     * Does nothing unless reload is true and a connection is available. The provs "auth" column
     * holds either an empty string, meaning use the device location, or "lat|lon", e.g.
     * "51.5|-0.12" gives latval 51.5. When no location is known, nothing is fetched.
     */
    public static void getWeatherInfo(Context con, boolean reload) {

        String[] latlon;
        LocationInfo li;
        String saved;

        if (reload) {
            if (Commons.canConnect(con)) {
                if (!DB.isOpen()) {
                    DB = new dbsUtil(con);
                    DB.openDB();
                }
                cval.clear();
                cval.put("type", "weather");
                Cursor cur = DB.select("provs", cval, "");
                cur.moveToFirst();
                saved = cur.getString(cur.getColumnIndex("auth"));
                cur.close();
                if (saved.equals("")) {
                    li = Weather.getLocation(con, false);
                    if (li != null) {
                        latlon = new String[]{Double.toString(li.lat), Double.toString(li.lon)};
                        latval = li.lat;
                        getWeatherAndForecast(latlon);
                    }
                }  else {
                    // The pipe must be escaped because split takes a regular expression.
                    latlon = saved.split("\\|");
                    latval = Double.parseDouble(latlon[0]);
                    getWeatherAndForecast(latlon);
                }
            }
        }
    }

    /**
     * Three requests run in sequence: the nearest city id for the coordinates, then its current
     * weather, then its forecast. Any exception, including a parse or network failure, is printed
     * and ends the refresh at that point, which can leave provcont partly rewritten.
     */
    private static void getWeatherAndForecast(String[] latlon) {

        JSONObject jo, jo1, ti, wedes, fore, days_det;
        JSONArray li;
        String cityid, temp, hum, pres, img, image;
        long now_time;
        String dd, humstr, city, now, minmax;
        Date tnow;
        DateFormat df;
        boolean day;

        try {
            jo = new JSONObject(
                SimpleHttpClient.getPage("http://api.openweathermap.org/data/2.1/find/city?lat=" + latlon[0] + "&lon=" + latlon[1] + "&cnt=1"));
            if (jo != null) {
                li = jo.getJSONArray("list");
                ti = li.getJSONObject(0);
                cityid = ti.getString("id");
                jo1 = new JSONObject(SimpleHttpClient.getPage("http://api.openweathermap.org/data/2.1/weather/city/" + cityid + "?type=json"));
                fore = new JSONObject(SimpleHttpClient.getPage("http://api.openweathermap.org/data/2.1/forecast/city/" + cityid));
                if (jo1 != null && fore != null) {
                    ti = jo1.getJSONObject("main");
                    temp = ti.getString("temp");
                    hum = "-";
                    if (ti.has("humidity"))
                        hum = ti.getString("humidity");
                    pres = ti.getString("pressure");
                    city = jo1.getString("name");
                    li = jo1.getJSONArray("weather");
                    wedes = li.getJSONObject(0);
                    image = wedes.getString("icon");
                    img = Integer.toString(getImage(image));
                    if (temp != null && temp != "") {
                        // Converts Kelvin to whole Celsius, e.g. "285.6" gives 12.45, rounded to
                        // 12.0 and printed as "12".
                        dd = String.valueOf((double)Math.round((Double.parseDouble(temp) - 273.15))).replace(".0", "");
                        humstr = "n/a";
                        if (!hum.equals("-")) {
                            double hh = Math.round(Double.parseDouble(hum));
                            // E.g. "81.4" rounds to 81.0 and becomes "81%"; a missing humidity key
                            // yields "n/a".
                            humstr = String.valueOf(hh).replace(".0", "") + "%";
                        }
                        tnow = new Date();
                        df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        now = df.format(tnow);
                        moonPhase(now);
                        day = true;
                        // A night icon carries an 'n', e.g. "10n", which marks the current row as
                        // night.
                        if (wedes.getString("icon").indexOf("n") != -1)
                            day = false;
                        cval.clear();
                        cval.put("type", "weather");
                        // Removes all earlier weather rows before parseForecast inserts new ones,
                        // so stale forecast days never mix with fresh ones.
                        DB.delete("provcont", cval, "");
                        cval.clear();
                        // Must run after the delete and before the current row is built: listArray
                        // inserts the day rows through cval, and the puts below overwrite every
                        // key it left behind.
                        minmax = parseForecast(fore);
                        // Keeps only the integer part of the pressure, e.g. "1013.25" gives
                        // "1013".
                        String[] tempres = pres.split("\\.");
                        cval.put("type", "weather");
                        cval.put("item_id", "0");
                        cval.put("header", city + "|Humidity: "
                            + humstr + "   Pressure: " + tempres[0]+"hPa");
                        // Codes 1, 2, 3, 5, 6, 7, 8 and 16 have a "day|night" pair in
                        // weatherstate; the other codes use the entry as is.
                        if (Integer.parseInt(img) != 1 && Integer.parseInt(img) != 2 &&
                            Integer.parseInt(img) != 3 && Integer.parseInt(img) != 5 &&
                            Integer.parseInt(img) != 6 && Integer.parseInt(img) != 7 &&
                            Integer.parseInt(img) != 8 && Integer.parseInt(img) != 16) cval.put("read", constants.weatherstate[Integer.parseInt(img)]);
                        else {
                            String[] icon = constants.weatherstate[Integer.parseInt(img)].split("\\|");
                            if (day) cval.put("read", icon[0].trim());
                            else {
                                // At night, code 1 shows the moon phase for today's date instead
                                // of the night text.
                                if (Integer.parseInt(img) == 1)
                                    cval.put("read", constants.moonstate[moonPhase(now)]);
                                else
                                    cval.put("read", icon[1].trim());
                            }
                        }
                        cval.put("content", dd + "/" + minmax);
                        cval.put("extra", "0");
                        // Dated one minute before now.
                        cval.put("date", tnow.getTime() - 60000);
                        DB.insert("provcont", cval);
                        days_det = getDaily(fore);
                        cval.clear();
                        cval.put("type", "weather");
                        // Rows come back ordered by item_id, so the current row is first and
                        // receives day "0" of getDaily; each later row takes the next day's array
                        // as its uri.
                        Cursor cur = DB.select("provcont", cval, " order by item_id asc");
                        cur.moveToFirst();
                        if (cur.getCount() != 0) {
                            for (int u = 0; u < cur.getCount(); u++) {
                                ival.clear();
                                ival.put("uri", days_det.getJSONArray(u+"").toString());
                                DB.update("provcont", ival, " where type = 'weather' and item_id = '" + cur.getString(2) + "'");
                        
                                cur.moveToNext();
                            }
                        }
                        cur.close();
                        cval.clear();
                        now_time = System.currentTimeMillis();
                        cval.put("last_refresh", now_time);
                        DB.update("provs", cval, "where type='weather'");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the last path segment of an icon name, drops the extension and every 'd' or 'n', and
     * parses the digits, e.g. "10n" gives 10. Codes 16 to 19 fold onto 1, 2, 5 and 8, and 50
     * becomes 16. The else binds only to the 50 test, so any other value outside 1 to 19 becomes
     * 0; results stay within 0 to 16.
     */
    public static int getImage(String imgstr) {

        int img;
        String[] timg = imgstr.split("\\/");

        String[] tempimg = timg[timg.length-1].split("\\.");
        img = Integer.parseInt(tempimg[0].replace("d", "").replace("n", ""));

        if (img == 16) img = 1;
        if (img == 17) img = 2;
        if (img == 18) img = 5;
        if (img == 19) img = 8;
        if (img == 50) img = 16;
        else if (img < 1 || img > 19) img = 0;

        return img;

    }

    /**
     * Returns null when no enabled provider has a last-known fix. The strict comparison keeps the
     * fix found first on equal times, which is the provider later in the list.
     */
    private static Weather.LocationInfo getLocation(Context ctx, boolean place) {

        LocationManager lm;
        List<String> providers;
        Weather.LocationInfo li = null;
        Location l;
        long last;

        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        providers = lm.getProviders(true);

        /* Walk the enabled providers backwards and keep the most recent last known location */
        l = null;
        last = 0;
        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null && (last == 0 || last < l.getTime())) {
                last = l.getTime();
                li = new Weather.LocationInfo();
                li.lat = l.getLatitude();
                li.lon = l.getLongitude();
            }
        }

        return li;
    }

    /**
     * Groups forecast entries by local calendar date of their dt seconds. Per date it keeps the
     * lowest temp_min and highest temp_max in Kelvin, and a running pairwise average of pressure
     * and humidity, so 10, 20, 30 averages to 22.5, not 20. It also concatenates the icon codes
     * with "|". A finished date is stored as "date:min:max:humidity:pressure" only when the next
     * date begins.
     */
    private static String parseForecast(JSONObject jo) {

        String img, temp, image, prev, now, humstr, prev_min, prev_max, minmax= "", tempicon;
        JSONArray li, wea;
        JSONObject main, object, wedes;
        double pres;
        Double hum;
        String[] mins, icons;
        int y;

        try {
            li = jo.getJSONArray("list");
            prev = "";
            tempicon = "";
            // "1000" is the sentinel for no entries collected yet, so the first date change stores
            // nothing.
            prev_min = "1000";
            prev_max = "0";
            hum = 0.0;
            pres = 0.0;
            mins = new String[10];
            icons = new String[10];
            // y is incremented on every date change, after any store, so the first stored date
            // lands in slot 1 and slot 0 stays null.
            y = 0;
            for (int i = 0; i < li.length(); i++) {
                object = (JSONObject) li.get(i);
                main = object.getJSONObject("main");
                wea = object.getJSONArray("weather");
                wedes = wea.getJSONObject(0);
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Appending "000" turns the dt seconds into milliseconds for the date formatter.
                temp = object.getString("dt") + "000";
                now = df.format(Long.parseLong(temp));
                if (!prev.equals(now)) {
                    if (!prev_min.equals("1000")) {
                        humstr = String.valueOf(Double.valueOf(Math.round(hum))).replace(".0", "");
                        mins[y] = prev + ":" + prev_min + ":" + prev_max + ":" + humstr + ":" + pres;
                        icons[y] = tempicon;
                        prev_min = "1000";
                        prev_max = "0";
                        pres = 0.0;
                        hum = 0.0;
                        tempicon = "";
                    }
                    prev = now;
                    y++;
                }
                image = wedes.getString("icon");
                img = Integer.toString(getImage(image));
                tempicon += img + "|";
                if (pres == 0.0)
                    pres = Double.parseDouble(main.getString("pressure"));
                else pres = (pres + Double.parseDouble(main.getString("pressure"))) / 2;
                if (hum == 0)
                    hum = Double.parseDouble(main.getString("humidity"));
                else
                    hum = (hum + Double.parseDouble(main.getString("humidity"))) / 2;
                if (Double.parseDouble(prev_min) > Double.parseDouble(main.getString("temp_min")))
                    prev_min = main.getString("temp_min");
                if (Double.parseDouble(prev_max) < Double.parseDouble(main.getString("temp_max")))
                    prev_max = main.getString("temp_max");
            }
            minmax = listArray(mins, icons);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return minmax;
    }

    /**
     * Converts each stored day to whole Celsius. It returns "min/max" for today's record, only the
     * first one found, as the summary for the current row. It inserts a row only for dates
     * strictly after today, compared as yyyyMMdd integers; earlier dates are skipped.
     */
    private static String listArray(String[] mins, String[] icons) {

        String[] tmp;
        String[] pres, icon;
        String now, mi, ma, prev, minmax;
        double min, max;
        Date tnow;
        DateFormat df;
        int nownum, prevnum, img;

        minmax = "";
        prev = "0";

        tnow = new Date();
        df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        now = df.format(tnow);
        // E.g. "yyyy-MM-dd" becomes an eight-digit integer whose order matches date order.
        nownum = Integer.parseInt(now.replace("-", ""));
        for (int i = 0; i < mins.length; i++) {
            if (mins[i] != null) {
                tmp = mins[i].split("\\:");
                min = Double.parseDouble(tmp[1]) - 273.15;
                max = Double.parseDouble(tmp[2]) - 273.15;
                min = Math.round(min);
                max = Math.round(max);
                prevnum = Integer.parseInt(tmp[0].replace("-", ""));
                // E.g. 280.4 K gives 7.25, rounded to 7.0 and printed as "7"; negative values keep
                // their sign, as in "-3".
                mi = String.valueOf(min).replace(".0", "");
                ma = String.valueOf(max).replace(".0", "");
                if (now.equals(tmp[0]) && prev.equals("0")) {
                    prev = tmp[0];
                    minmax = mi + "/" + ma;
                } else if (!tmp[0].equals(prev) && prevnum > nownum) {
                    long timeMillis = 0;
                    try {
                        timeMillis =
                            new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(tmp[0])
                                .getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    pres = tmp[4].split("\\.");
                    cval.clear();
                    cval.put("type", "weather");
                    // Uses the array slot plus one, so the first stored day becomes item_id 2;
                    // item_id 0 is the current row and sorts first.
                    cval.put("item_id", i + 1);
                    cval.put("header", "Humidity: " + tmp[3] + "%   Pressure: " + pres[0]+"hPa");
                    img = getIcon(icons[i]);
                    if (img != 1 && img != 2 && img != 3 && img != 5 && img != 6 && img != 7 && img != 8 && img != 16) cval.put("read", constants.weatherstate[img]);
                    else {
                        icon = constants.weatherstate[img].split("\\|");
                        // Forecast days always use the day variant of paired codes.
                        cval.put("read", icon[0].trim());
                    }
                    cval.put("content", mi + "/" + ma);
                    cval.put("extra", "1");
                    // Midnight at the start of that local date, or 0 if the date string fails to
                    // parse.
                    cval.put("date", timeMillis);
                    DB.insert("provcont", cval);
                    
                }
            }
        }

        return minmax;
    }

    /**
     * E.g. "4|4|10|" splits into 4, 4 and 10, since the trailing empty string is dropped, and
     * yields 4. An empty or non-numeric string matches no code and gives 0.
     */
    private static int getIcon(String ic) {

        String[] icons;
        int val, last, finalicon;

        last = 0;
        finalicon = 0;
        // Counts how often each code occurs and returns the most frequent code from 0 to 16; on a
        // tie the lower code wins.
        ival.clear();
        icons = ic.split("\\|");
        for (int i = 0; i < icons.length; i++) {
            if (ival.containsKey(icons[i])) {
                val = (Integer) ival.get(icons[i]);
                ival.put(icons[i], val + 1);
            } else {
                ival.put(icons[i], 1);
            }
        }
        for (int z = 0; z < 17; z++) {
            if (ival.containsKey(z+"")) {
                val = (Integer) ival.get(z + "");
                if (val > last) {
                    last = val;
                    finalicon = z;
                }
            }
        }

        return finalicon;
    }

    /**
     * Returns an object mapping day index strings to arrays holding that date's raw forecast
     * entries; the time part of the formatted string is not used.
     */
    private static JSONObject getDaily(JSONObject jo) {

        JSONObject object, daily;
        JSONArray li, collect;
        String[] temp;
        String prev;
        int cc;

        collect = new JSONArray();
        daily = new JSONObject();
        // Starts at -1 so the first date change stores an empty array under "-1", which is removed
        // at the end; the days are keyed "0", "1", and so on by the local date of dt, as the rows are.
        cc = -1;
        try {
            li = jo.getJSONArray("list");
            prev = "";
            for (int i = 0; i < li.length(); i++) {
                object = (JSONObject) li.get(i);
                temp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(object.getLong("dt") * 1000).split(" ");
                if (!prev.equals(temp[0])){
                    daily.put(cc+"", collect);
                    collect = new JSONArray();
                    prev = temp[0];
                    cc += 1;
                }
                collect.put(object);
            }
            daily.put(cc+"", collect);
            daily.remove("-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return daily;
    }

    /**
     * Takes a "yyyy-MM-dd" string. January and February count as months 13 and 14 of the previous
     * year. The day count is divided by 29.53 days, the mean lunar cycle, and only the fraction is
     * kept. That fraction times 8, rounded, gives 0 to 8, and 8 wraps to 0, so the result is
     * always 0 to 7.
     */
    public static int moonPhase(String date) {
        String[] temp = date.split("\\-");
        int y = (Integer.parseInt(temp[0]));
        int m = (Integer.parseInt(temp[1]));
        int d = (Integer.parseInt(temp[2]));
        double c,e,b,jd;

        if (m < 3) {
            y--;
            m += 12;
        }
        ++m;
        c = 365.25 * y;
        e = 30.6 * m;
        jd = c + e + d - 694039.09;
        jd /= 29.53;
        b = Math.floor(jd);
        jd -= b;
        b = Math.floor(jd * 8 + 0.5);
        if (b == 8) b = 0;
        // Turns the whole-number double into an int through its text form, e.g. 3.0 becomes "3"
        // and then 3.
        temp[0] = Double.toString(b).replace(".0", "");
        d = Integer.parseInt(temp[0]);
        // Mirror the phase for the southern hemisphere
        if (latval < 0.0) {
            // Phases 0 and 4 are their own mirror and stay unchanged.
            if (d == 1) d = 7;
            else if (d == 2) d = 6;
            else if (d == 3) d = 5;
            else if (d == 5) d = 3;
            else if (d == 6) d = 2;
            else if (d == 7) d = 1;
        }
        return d;
    }

    /**
     * Plain holder for one coordinate pair in degrees, filled by getLocation.
     */
    private static class LocationInfo {

        double lat;
        double lon;
    }
}
