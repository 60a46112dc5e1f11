/*
 * Builds one ViewPager page per ContentInfo entry and picks the layout from the provider type
 * given to the constructor. Weather entries become a ListView of icon and text rows, fed by the
 * inner WeatherAdapter. Songkick entries, rss entries with images turned off, and any non-weather
 * entry while Commons.canConnect is false get a plain TextView. All other entries show their HTML
 * in a WebView, with the theme colours put into an inline style block. Font size and theme come
 * from the default SharedPreferences and are read again for each page, and getItemPosition makes
 * every page rebuild on notifyDataSetChanged.
 */
package com.minetro.listener.app.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.minetro.listener.app.R;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;

import java.util.ArrayList;

public class ReaderDetailAdapter extends PagerAdapter {

	/**
	 * Entries to show, one page per element; getCount returns its size and instantiateItem indexes
	 * it by pager position.
	 */
	private ArrayList<ContentInfo> cinfo;
	/**
	 * Holds the adapter of the most recently built weather page and is replaced each time a
	 * weather page is created.
	 */
	private WeatherAdapter weatheradapt;
	private Context con;
	private SharedPreferences prefs;
	private Typeface climafont;
	/**
	 * Working text for the rss path; it is reset to null for each rss page and set only when
	 * Html.fromHtml returns a SpannableStringBuilder.
	 */
	private SpannableStringBuilder hspan;
	/**
	 * Compared with "weather", "songkick" and "rss" to choose a layout; any other value takes the
	 * WebView path unless there is no connection.
	 */
	private String ptype;
	/**
	 * Shared by all pages: each page reloads it from "rss_image", the text-path branch clears it,
	 * and the rss branch later in the same call reads it.
	 */
	private boolean imageOn = false;

	public ReaderDetailAdapter(ArrayList<ContentInfo> ci, String type, Context c) {
		cinfo = ci;
		ptype = type;
		con = c;
		climafont = constants.getClimaFont(c);
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		if (prefs.getBoolean("rss_image", false)) {
			imageOn = true;
		}
	}

	@Override
	public int getCount() {
		return cinfo.size();
	}

	@Override
	@SuppressLint("NewApi")
	public Object instantiateItem(View collection, int position) {
		final ContentInfo ci = cinfo.get(position);
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String wrappedhtml = "";
		boolean isweb = false;
		// fontPref is stored as a string offset added to a base of 14, so "2" gives "16", which is
		// used as a px size in the CSS; a non-numeric value makes parseInt throw.
		String detail_font = String.valueOf(14 + Integer.parseInt(prefs.getString("fontPref", "0")));
		// The fragment closes the body rule with its own "}", so each wrapper below must open
		// "body{" before appending it; it also hides iframes, pads images and pulls list bullets
		// inside.
		String dfontstyle = "font-size:" + detail_font + "px; padding-left:8px; padding-right:8px; text-align:justify; text-decoration: none; } ul, li, ol {list-style-position: inside; padding-left: 0px; } iframe { height:0px; width:0px;}  img{padding:5px;} ";

		View view;
		ContentHolder ch = new ContentHolder();
		// Each page starts from the setting, as the text path below turns images off for its page.
		imageOn = prefs.getBoolean("rss_image", false);

		if (ptype.equals("weather")) {
			ArrayList<String> content = ci.getContentWeather();
			ArrayList<String> icon = ci.getIcon();
			ArrayList<WeatherList> ti = new ArrayList<WeatherList>();

			// Icons and contents are paired by index, so content needs at least as many elements
			// as icon or get throws.
			for (int u = 0; u < icon.size(); u++) {
				WeatherList t = new WeatherList();
				t.setIcon(icon.get(u));
				t.setContent(content.get(u));
				ti.add(t);
			}

			view = inflater.inflate(R.layout.detailitemweather, null);
			ListView lv = (ListView) view.findViewById(R.id.weatherlist);
			weatheradapt = new WeatherAdapter(collection.getContext(), R.layout.weatheritem, ti);
			lv.setAdapter(weatheradapt);
			lv.setHorizontalFadingEdgeEnabled(false);
			lv.setVerticalScrollBarEnabled(false);
		} else if (ptype.equals("songkick") || (ptype.equals("rss") && !imageOn) || !Commons.canConnect(con)) {
			view = inflater.inflate(R.layout.detailitem, null);
			ch.content = (TextView) view.findViewById(R.id.content);
			ch.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + Integer.parseInt(prefs.getString("fontPref", "0")));
			// Below API 15 the Roboto typeface is set explicitly; on newer versions the layout's
			// typeface is left as it is.
			if (constants.osVersion < 15) {
				ch.content.setTypeface(constants.getFontRobo(con));
			}

			ch.scroller = (ScrollView) view.findViewById(R.id.scroller);
			ch.scroller.setVerticalScrollBarEnabled(false);
			ch.scroller.setHorizontalScrollBarEnabled(false);
			// This page counts as image-off, so the rss branch below renders text instead of
			// loading the web view.
			imageOn = false;
		} else {
			// Marks this page for loadDataWithBaseURL further down.
			isweb = true;
			if (constants.osVersion < 15) {
				// #color1# and #color2# are placeholders that the theme block below replaces;
				// older versions also declare a Roboto @font-face for the body.
				wrappedhtml = "<style>@font-face{ font-family: 'roboto'; src: url('fonts/Roboto-Regular.ttf');} body{ font-family: 'roboto'; color:#color1#; " + dfontstyle + " a{color:#color2#; text-decoration:none; } </style>"
						+ ci.getContent();
			} else {
				wrappedhtml = "<style>body{ color:#color1#; " + dfontstyle + " a{color:#color2#; text-decoration:none; } </style>" + ci.getContent();
			}

			view = inflater.inflate(R.layout.detailitemweb, null);
			ch.contentWeb = (WebView) view.findViewById(R.id.contentWeb);
			// Only API 11 through 15 switch the WebView to a software layer.
			if (constants.osVersion > 10 && constants.osVersion < 16) {
				ch.contentWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// themePref "1", the default, gives a black background with light text and blue links;
			// any other value gives a light grey background with blue text and orange links.
			if (prefs.getString("themePref", "1").equals("1")) {
				ch.contentWeb.setBackgroundColor(Color.BLACK);
				wrappedhtml = wrappedhtml.replace("#color1#", "#CCDDD5");
				wrappedhtml = wrappedhtml.replace("#color2#", "#258AAF");
			} else {
				ch.contentWeb.setBackgroundColor(0xFFF2F2F2);
				wrappedhtml = wrappedhtml.replace("#color1#", "#258AAF");
				wrappedhtml = wrappedhtml.replace("#color2#", "#FF8800");
			}

			ch.contentWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			ch.contentWeb.setVerticalScrollBarEnabled(false);
			ch.contentWeb.clearCache(true);
			ch.contentWeb.setHorizontalScrollBarEnabled(false);
		}

		// These ids are looked up after the branch, so all three layouts must contain header and
		// title.
		ch.header = (TextView) view.findViewById(R.id.header);
		ch.title = (TextView) view.findViewById(R.id.title);
		// The header uses a base of 12 and the title a base of 14, plus the same fontPref offset
		// as the body text.
		ch.header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + Integer.parseInt(prefs.getString("fontPref", "0")));
		ch.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + Integer.parseInt(prefs.getString("fontPref", "0")));

		if (constants.osVersion < 15) {
			ch.header.setTypeface(constants.getFontRobo(con));
			ch.title.setTypeface(constants.getFontRoboBold(con));
		}

		ch.header.setText(ci.getHeader());
		ch.title.setText(ci.getTitle());

		// Weather content is already in its list, so only the other types fill content here.
		if (!ptype.equals("weather")) {
			if (ptype.equals("songkick")) {

				String tt = ci.getContent();
				// Each pass replaces non-overlapping triples until none are left, so any run of
				// three or more breaks ends as two; for example, five becomes four, then three,
				// then two.
				while (tt.indexOf("<br><br><br>") != -1) {
					tt = tt.replace("<br><br><br>", "<br><br>");
				}

				ch.content.setText(Html.fromHtml(tt));
			} else if (ptype.equals("rss")) {
				// Cleared so that a builder from an earlier rss page is never shown on this one.
				hspan = null;
				Spanned spanned = Html.fromHtml(ci.getContent());
				if (spanned instanceof SpannableStringBuilder) {
					hspan = (SpannableStringBuilder) spanned;
				} else {
					new SpannableStringBuilder(spanned);
				}

				// hspan stays null when fromHtml returns some other Spanned type, and the page
				// then shows "-".
				if (hspan == null)
					ch.content.setText("-");
				else if (!imageOn) {
					// Deleting each ImageSpan's range also removes the placeholder character that
					// fromHtml inserts for an img; only spans whose class is exactly ImageSpan
					// match.
					Object[] spans = hspan.getSpans(0, hspan.length(), Object.class);

					for (Object span : spans) {
						if (span.getClass().equals(ImageSpan.class)) {
							int start = hspan.getSpanStart(span);
							int end = hspan.getSpanEnd(span);
							hspan.delete(start, end);
						}
					}

					if (hspan != null) {
						ch.content.setText(hspan);
					} else {
						ch.content.setText("-");
					}

					// Links are added after the text is set, and their colour follows the same
					// theme check as the WebView path.
					Linkify.addLinks(ch.content, Linkify.WEB_URLS);
					if (prefs.getString("themePref", "1").equals("1")) {
						ch.content.setLinkTextColor(0xFF258AAF);
					} else {
						ch.content.setLinkTextColor(0xFFFF8800);
					}
				} else {
					// image on
					ch.contentWeb.loadDataWithBaseURL("", wrappedhtml, "text/html", "UTF-8", "");
				}
			} else if (isweb) {
				// Non-rss, non-songkick types that took the web path.
				ch.contentWeb.loadDataWithBaseURL("", wrappedhtml, "text/html", "UTF-8", "");
			} else {
				// Reached by non-weather, non-rss, non-songkick types on the text path, which only
				// happens when offline.
				ch.content.setText(Html.fromHtml(ci.getContent()));
				Linkify.addLinks(ch.content, Linkify.WEB_URLS);
				if (prefs.getString("themePref", "1").equals("1")) {
					ch.content.setLinkTextColor(0xFF258AAF);
				} else {
					ch.content.setLinkTextColor(0xFFFF8800);
				}
			}
		}

		((ViewPager) collection).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
		// changed preferences take effect.
		return POSITION_NONE;
	}

	/**
	 * One row of the weather list; icon holds glyph text drawn in climafont by WeatherAdapter.
	 */
	public static class WeatherList {
		private String content;
		private String icon;

		public String getIcon() {
			return this.icon;
		}

		public void setIcon(String ic) {
			this.icon = ic;
		}

		public String getContent() {
			return this.content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}

	/**
	 * Cached on each row view with setTag so that recycled rows skip findViewById.
	 */
	public class WeatherHolder {
		TextView wi, tt;
	}

	private class WeatherAdapter extends ArrayAdapter<WeatherList> {

		private ArrayList<WeatherList> items;
		private Context c;

		public WeatherAdapter(Context context, int textViewResourceId, ArrayList<WeatherList> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.c = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			WeatherHolder holder;

			// Typeface and size are set only when a row is inflated; recycled rows keep what they
			// had, so a fontPref change reaches only newly inflated rows.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.weatheritem, null);
				holder = new WeatherHolder();

				holder.wi = (TextView) v.findViewById(R.id.weathericon);
				holder.wi.setTypeface(climafont);

				holder.tt = (TextView) v.findViewById(R.id.content);
				holder.tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + Integer.parseInt(prefs.getString("fontPref", "0")));
				if (constants.osVersion < 15) {
					holder.tt.setTypeface(constants.getFontRobo(c));
				}

				v.setTag(holder);
			} else {
				holder = (WeatherHolder) v.getTag();
			}

			WeatherList o = items.get(position);

			holder.tt.setText(Html.fromHtml(o.getContent()));
			holder.wi.setText(o.getIcon());

			return v;
		}
	}
}
