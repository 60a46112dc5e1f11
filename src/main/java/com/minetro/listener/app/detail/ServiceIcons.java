/*
 * Builds and handles the action icons in a detail dialog's GridView. setupIcons either collapses
 * the grid to the provider's main icon or expands it to the service list set up for the type.
 * toggleIcons switches between the two, and each click on a service runs its action and then
 * collapses the grid again. The actions work on the public ci entry: they send share or open
 * intents, mark feed items read through dbsUtil, or call GoogleReader and FacebookReader. The
 * grid, adapter, context, dialog and type are static, so each new instance overwrites them for all
 * instances.
 */
package com.minetro.listener.app.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minetro.listener.app.R;
import com.minetro.listener.app.providers.ProvidersInfo;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.pulls.FacebookReader;
import com.minetro.listener.app.pulls.GoogleReader;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceIcons {

	private static IconAdapter adapter;
	private static GridView gv;
	private static Activity act;
	private static Context con;
	/**
	 * Activity that holds iconGrid and, for weather, the weatherlist read by the share action.
	 */
	private static Activity dialog;
	private static ArrayList<ServiceInfo> icons;
	private static String ptype;
	/**
	 * Each index matches the numbers in the sets strings and the same position in
	 * constants.serviceIcon; for example, "6" is "like".
	 */
	private String[] service = { "share", "open", "markdown", "markup", "keep", "star", "like", "comment", "status" };
	
	private static ColorStateList pressed;
	private static ColorStateList pressed_light;
	
	public int position = 0;
	public String extra = "";
	public ContentInfo ci = new ContentInfo();
	/**
	 * True while the grid shows the expanded service list; flipped by toggleIcons.
	 */
	public boolean shown = false;
	public boolean shownAction = false;
	private Typeface iconfont;
	private SharedPreferences prefs;
	private ContentValues cval = new ContentValues();
	/**
	 * Starts with a null context; on a service click, while isOpen reports false, it is replaced
	 * by an instance built on con and opened.
	 */
	private dbsUtil DB = new dbsUtil(null);
	/**
	 * Maps each provider type to pipe-separated indices into service, giving the icons and their
	 * order.
	 */
	HashMap<String, String> sets = new HashMap<String, String>();

	public ServiceIcons(Context c, String type, Activity dia) {
		con = c;
		// act is null when c is not an Activity; the share and open actions call
		// act.overridePendingTransition, so they need an Activity context.
		act = (c instanceof Activity) ? (Activity) c : null;
		prefs = PreferenceManager.getDefaultSharedPreferences(con);
		dialog = dia;
		ptype = type;
		iconfont = constants.getAFont(c);
		setupIcons(type, false);
		
		// Colour state lists for the icon text; if loading fails, the stack trace is printed and
		// the static fields keep their earlier values.
		try {
			pressed = ColorStateList.createFromXml(con.getResources(), con.getResources().getXml(R.drawable.selector_service));
			pressed_light = ColorStateList.createFromXml(c.getResources(), c.getResources().getXml(R.drawable.selector_light_service));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * type must be a key of sets, because sets.get returns null for other keys and the split then
	 * throws.
	 */
	private void setupIcons(String type, boolean visible) {

		// order of service icons
		sets.put("rss", "0|1|2|3|5");
		sets.put("fb", "0|1|2|3|6|7|8");
		sets.put("songkick", "0|1");
		sets.put("weather", "0");

		// Stays 0 when type is not in providerName, so the first provider icon is used.
		int provPos = 0;
		for (int i = 0; i < constants.providerName.length; i++) {
			if (constants.providerName[i].equals(type)) {
				provPos = i;
				break;
			}
		}

		String[] tmp = sets.get(type).split("\\|");
		icons = new ArrayList<ServiceInfo>(tmp.length + 1);
		
		ServiceInfo mainInfo = new ServiceInfo();
		mainInfo.icon = constants.providerIcon[provPos];
		mainInfo.name = "main";
		icons.add(mainInfo);

		// When collapsed, the grid holds only the main icon.
		if (visible) {
			for (int i = 0; i < tmp.length; i++) {
				if (type.equals("fb")) {
					// For fb, ci.getExtra must have at least three pipe fields: "0" in the first
					// hides share and open, in the second hides like, in the third hides comment;
					// for example, "1|0|1" drops only like.
					String[] extras_fb = ci.getExtra().split("\\|");

					ServiceInfo info = new ServiceInfo();
					info.icon = constants.serviceIcon[Integer.parseInt(tmp[i])];
					info.name = service[Integer.parseInt(tmp[i])];
					if (!(((info.name.equals("share") || info.name.equals("open")) && extras_fb[0].equals("0")) || (info.name.equals("like") && extras_fb[1].equals("0")) || (info.name.equals("comment") && extras_fb[2].equals("0")))) {
						icons.add(info);
					}
				} else {
					ServiceInfo info = new ServiceInfo();
					info.icon = constants.serviceIcon[Integer.parseInt(tmp[i])];
					info.name = service[Integer.parseInt(tmp[i])];
					icons.add(info);
				}
			}

			// Reversing puts main last, and setSelection with the list size moves the selection to
			// the end of the grid.
			Collections.reverse(icons);
		}

		LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gv = (GridView) dialog.findViewById(R.id.iconGrid);
		adapter = new IconAdapter(con, icons, inflater);
		gv.setAdapter(adapter);
		gv.setSelection(icons.size());
		gv.setOnItemClickListener(new IconClick());
		gv.setVerticalScrollBarEnabled(false);
		gv.setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Flips the expanded state and rebuilds the grid with a new adapter for that state.
	 */
	public void toggleIcons() {
		if (shown) {
			shown = false;
		} else {
			shown = true;
		}

		setupIcons(ptype, shown);
	}

	private class ServiceInfo {
		public String icon;
		public String name;
	}

	private class IconAdapter extends ArrayAdapter<ServiceInfo> {

		private ArrayList<ServiceInfo> sil;
		private LayoutInflater inflater;

		public IconAdapter(Context cont, ArrayList<ServiceInfo> si, LayoutInflater inf) {
			super(cont, 0, si);

			this.sil = si;
			this.inflater = inf;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ServiceInfo info = sil.get(position);
			// A new view is inflated for every position without reusing convertView; theme "1"
			// uses the dark selector on a translucent black background, and other themes use the
			// light one.
			View view = inflater.inflate(R.drawable.service, parent, false);
			TextView text = (TextView) view.findViewById(R.id.service);
			text.setTypeface(iconfont);
			text.setText(info.icon);
			
			if (prefs.getString("themePref", "1").equals("1")) {
				text.setTextColor(pressed);
				text.setBackgroundColor(0xC0000000);
			} else {
				text.setTextColor(pressed_light);
				text.setBackgroundColor(0xC0F2F2F2);
			}

			return view;
		}
	}

	private class IconClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

			ServiceInfo si = (ServiceInfo) adapter.getItemAtPosition(position);

			// The main icon only toggles the grid; every other icon opens the DB if needed, runs
			// its matching action and then collapses.
			if (si.name.equals("main")) {
				toggleIcons();
			} else {
				if (!DB.isOpen()) {
					DB = new dbsUtil(con);
					DB.openDB();
				}

				if (si.name.equals("share")) {
					// The weather share text is the header followed by each row's content turned
					// from HTML into plain text, with a blank line between them.
					if (ptype.equals("weather")) {
						ListView lv = (ListView) dialog.findViewById(R.id.weatherlist);
						String sh = ci.getHeader();
						for (int z = 0; z < lv.getCount(); z++) {
							ReaderDetailAdapter.WeatherList wls = (ReaderDetailAdapter.WeatherList) lv.getItemAtPosition(z);
							sh += "\n\n" + Html.fromHtml(wls.getContent()).toString();
						}

						Intent share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, sh);
						con.startActivity(Intent.createChooser(share, "Share"));
						act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
					} else {
						// For other types the URL is shared, and nothing happens when it is null.
						if (ci.getURL() != null) {
							Intent share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, ci.getURL());
							con.startActivity(Intent.createChooser(share, "Share"));
							act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
						}
					}
				}

				if (si.name.equals("open")) {
					if (ci.getURL() != null) {
						Uri uri = Uri.parse(ci.getURL());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						con.startActivity(Intent.createChooser(intent, "Open"));
						act.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
					}
				}

				// mark items as read: from the current one down (markdown) or those above it (markup)
				if (si.name.equals("markdown") || si.name.equals("markup")) {
					// Items come from the visible provider whose name equals ptype; if there is
					// none or it is empty, nothing is marked.
					ArrayList<ProvidersUtil.Order> items = null;
					for (int i = 0; i < ProvidersUtil.vis_mProvs.size(); i++) {
						ProvidersInfo tprov = ProvidersUtil.vis_mProvs.get(i);
						if (tprov.name.equals(ptype)) {
							items = tprov.allitem;
							break;
						}
					}

					if (items != null && items.size() != 0) {
						String readitem = "";
						// Markup starts true, collects from the top and breaks at the current id
						// without adding it; markdown starts false and turns on at the current id,
						// adding it and everything after. With A,B,C,D and current C, markdown
						// marks C and D and markup marks A and B; if the id is absent, markup
						// marks all and markdown none.
						boolean found = true;

						if (si.name.equals("markdown")) {
							found = false;
						}

						for (int i = 0; i < items.size(); i++) {
							ProvidersUtil.Order item = items.get(i);
							if (item.getID().equals(ci.getID())) {
								if (si.name.equals("markdown")) {
									found = true;
								} else {
									break;
								}
							}

							if (found) {
								readitem += "'" + item.getDBID() + "',";
							}
						}

						// The trailing comma is removed, and the update changes only unread rows
						// of this type whose _id is in the quoted list.
						if (!readitem.equals("")) {
							readitem = readitem.substring(0, readitem.length() - 1);
							cval.clear();
							cval.put("read", "1");
							DB.update("provcont", cval, " where type = '" + ptype + "' and read = '0' and _id in (" + readitem + ")");
						}
					}
				}

				if (si.name.equals("star")) {
					// Network actions check Commons.canConnect first and show a toast instead when
					// it is false.
					if (Commons.canConnect(con)) {
						GoogleReader.StarItem(ci.getID());
					} else {
						Toast.makeText(con, "You either have no connection or it's restricted to WiFi only!", Toast.LENGTH_SHORT).show();
					}
				}

				if (si.name.equals("like")) {
					if (Commons.canConnect(con)) {
						FacebookReader.likeItem(con, ci.getID());
					} else {
						Toast.makeText(con, "You either have no connection or it's restricted to WiFi only!", Toast.LENGTH_SHORT).show();
					}
				}

				if (si.name.equals("comment") || si.name.equals("status")) {
					if (Commons.canConnect(con)) {
						final InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
						AlertDialog.Builder alert = new AlertDialog.Builder(con);
						final EditText input = new EditText(con);
						final String ct = si.name;
						input.setHeight(120);

						if (ct.equals("comment"))
							alert.setTitle("Comment");
						else
							alert.setTitle("Status update");

						alert.setView(input);
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

								String value = input.getText().toString().trim();
								// After trimming, 1 to 419 characters are sent; empty input does
								// nothing and longer input shows a toast.
								if (!value.equals("") && value.length() < 420) {
									if (ct.equals("comment")) {
										FacebookReader.commentItem(con, ci.getID(), value);
									} else {
										FacebookReader.statusUpdate(con, value);
									}
								} else if (value.length() > 419) {
									Toast.makeText(con, "Message too long!", Toast.LENGTH_SHORT).show();
								}
							}
						});

						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
								dialog.cancel();
							}
						});

						alert.show();
					} else {
						Toast.makeText(con, "You either have no connection or it's restricted to WiFi only!", Toast.LENGTH_SHORT).show();
					}
				}

				// Collapses the grid after every service action; the comment dialog has already
				// been shown and goes on to handle its own buttons.
				toggleIcons();
			}
		}
	}

}
