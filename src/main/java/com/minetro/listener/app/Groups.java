/*
 * Runs the screen for creating or editing a group: the user types a label, picks an icon from one
 * grid and a color from another, and OK writes the row to the "groups" table. onCreate builds two
 * GroupInfo lists from the constants arrays and binds them to two GridViews. A click sets
 * selected_icon or selected_color, and updateCollections re-marks both lists so the grids redraw.
 * onResume takes a group id and item info handed over through shared preferences and loads an
 * existing row once. GClickListener inserts or updates, passes the result to AppContentLoader, and
 * finishMe clears the handoff keys and closes the activity.
 */
package com.minetro.listener.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.minetro.listener.app.drawer.AppContentLoader;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class Groups extends Activity {

	private dbsUtil DBD;
	private Typeface groupFont;
	private String selected_icon;
	private String selected_color;
	private ArrayList<GroupInfo> icons;
	private ArrayList<GroupInfo> colors;
    private GridView gig;
    private GridView gco;
	private EditText groupName;
	private TextView groupOk;
    private TextView groupCancel;
	private GIconAdapter giAdapt;
	private GIconAdapter gcAdapt;
	private ContentValues cval = new ContentValues();
	/**
	 * "0" means a new group is being created; any other value is the _id of the row being edited.
	 */
	private String groupID="0";
	/**
	 * Item info handed to AppContentLoader.addToNewGroup together with the id of a newly inserted
	 * group.
	 */
	private String itemInfo="";
	/**
	 * Set false in onCreate, so onResume loads the stored row at most once; once true, later
	 * resumes cannot overwrite the user's edits with database values.
	 */
	private boolean updated=true;
	private static SharedPreferences prefs;
	// alpha prefix for the group color backgrounds
	private final String prec="#a2";
	private ColorStateList pressed;
	private ColorStateList pressed_light;
	private ColorStateList pressed_light_button;
	/**
	 * Static, so the static finishMe can close the screen; it points at the most recently created
	 * Groups instance.
	 */
	public static Context aContext;
	public static Activity gAct;

	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
		if (!DBD.isOpen()) {
			DBD = new dbsUtil(aContext);
			DBD.openDB();
		}
		// Preference values only fill fields still at their defaults, so values already held by
		// the instance win.
		if (groupID.equals("0")) {
			groupID=prefs.getString("group_id","0");
		}
		if (itemInfo.equals("")) { 
			itemInfo=prefs.getString("itemInfo","");
		}
		// Both handoff keys are reset right after reading, so a later resume without a new handoff
		// does not reuse them.
		prefs.edit().putString("group_id","0").commit();
		prefs.edit().putString("itemInfo","").commit();		
		if (!groupID.equals("0") && updated==false) {
			cval.clear();
			cval.put("_id",groupID);			
			Cursor cc=DBD.select("groups",cval,"");
			cc.moveToFirst();
			// If no row matches, the fields keep their defaults and updated stays false, so the
			// next resume tries the lookup again.
			if (cc.getCount()!=0) {						
				selected_color=cc.getString(cc.getColumnIndex("color"));
				selected_icon=cc.getString(cc.getColumnIndex("icon"));
				groupName.setText(cc.getString(cc.getColumnIndex("label")));
				updateCollections();	
				updated=true;
			}
			cc.close();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Commons.setOrient(prefs.getString("orientationPref","1"),this,false);		
		if (prefs.getString("themePref","1").equals("1")) {
			setTheme(R.style.Theme_Dark);
		} else {
			setTheme(R.style.Theme_Light);
		}
		setContentView(R.layout.group);
		DBD = new dbsUtil(this);
		aContext=this;
		gAct=this;
		updated=false;
		groupFont=constants.getAFont(this);
		// Defaults to the first entry of each array, so a new group always has an icon and a color
		// selected.
		selected_color=constants.groupColor[0];
		selected_icon=constants.groupIcon[0];		
		groupName=(EditText) findViewById(R.id.groupName);
		// If a selector fails to load, its field stays null and the error is only printed.
		try {
			pressed=ColorStateList.createFromXml(getResources(),
					getResources().getXml(R.drawable.selector));
			pressed_light=ColorStateList.createFromXml(getResources(),
					getResources().getXml(R.drawable.selector_light_label));
			pressed_light_button=ColorStateList.createFromXml(getResources(),
					getResources().getXml(R.drawable.selector_light_service));
		} catch (Resources.NotFoundException e) {		
			e.printStackTrace();
		} catch (XmlPullParserException e) {		
			e.printStackTrace();
		} catch (IOException e) {	
			e.printStackTrace();
		}
		setupCollections();	
		setupGrids();
		setupButtons();
	}

	private void setupButtons() {
		groupOk=(TextView) findViewById(R.id.groupOk);
		groupCancel=(TextView) findViewById(R.id.groupCancel);
		groupOk.setTypeface(constants.getAFont(this));
		groupCancel.setTypeface(constants.getAFont(this));
		groupOk.setText("\u229e");
		groupCancel.setText("\u274e");
		groupOk.setOnClickListener(new GClickListener("ok"));
		groupCancel.setOnClickListener(new GClickListener("cancel"));
		// Any themePref other than "1" is the light theme, which gets the light button selector.
		if (!prefs.getString("themePref","1").equals("1")) {
			groupOk.setTextColor(pressed_light_button);
			groupCancel.setTextColor(pressed_light_button);				
		}
	}

	/**
	 * The two lists mark the selection differently. An icon entry shows it by holding the selected
	 * color in its color field, blank otherwise. A color entry shows it by holding "sel" in its
	 * icon field. For example, picking the third color sets colors[2].icon to "sel", clears the
	 * rest, and gives the selected icon that color as its background.
	 */
	private void updateCollections() {
		for (int i=0;i<icons.size();i++) {
			if (icons.get(i).icon.equals(selected_icon)) {
				icons.get(i).color=selected_color;					
			} else {
				icons.get(i).color="";				
			}
		}
		for (int i=0;i<colors.size();i++) {
			if (colors.get(i).color.equals(selected_color)) {
				colors.get(i).icon="sel";
			} else {
				colors.get(i).icon="";				
			}
		}
		giAdapt.notifyDataSetChanged();
		gcAdapt.notifyDataSetChanged();
	}

	/**
	 * Applies the same marking as updateCollections, but while building the lists; it must run
	 * before setupGrids, whose adapters take these lists.
	 */
	private void setupCollections() {
		icons=new ArrayList<GroupInfo>(constants.groupIcon.length);
		GroupInfo gti;
		for (int i=0;i<constants.groupIcon.length;i++) {
			gti=new GroupInfo();
			gti.icon=constants.groupIcon[i];
			if (gti.icon.equals(selected_icon)) {
				gti.color=selected_color;
			} else {
				gti.color="";
			}
			icons.add(gti);
		}
		colors=new ArrayList<GroupInfo>(constants.groupColor.length);
		for (int i=0;i<constants.groupColor.length;i++) {
			gti=new GroupInfo();
			gti.color=constants.groupColor[i];
			if (gti.color.equals(selected_color)) {
				gti.icon="sel";
			} else {
				gti.icon="";
			}
			colors.add(gti);
		}
	}

	private void setupGrids() {
		LayoutInflater inflater = (LayoutInflater)aContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);		
		gig=(GridView) findViewById(R.id.groupIconGrid);
		gco=(GridView) findViewById(R.id.groupColorGrid);
		// Type 0 draws icons and type 1 draws colors. Each adapter holds the list object itself,
		// so in-place edits show after notifyDataSetChanged.
		giAdapt = new GIconAdapter(aContext,icons,inflater,0);
		gcAdapt = new GIconAdapter(aContext,colors,inflater,1);
		gig.setAdapter(giAdapt);
		gco.setAdapter(gcAdapt);
		gig.setOnItemClickListener(new GroupClick("icon"));
		gco.setOnItemClickListener(new GroupClick("color"));
		gig.setVerticalScrollBarEnabled(false);
		gig.setHorizontalScrollBarEnabled(false);
		gco.setVerticalScrollBarEnabled(false);
		gco.setHorizontalScrollBarEnabled(false);
	}

	public void onRestart() {
		super.onRestart();
	}

	public void onPause() {
		super.onPause();
	}	

	public void onDestroy() {
		super.onDestroy();
	}

	private class GroupClick implements AdapterView.OnItemClickListener {

		private String type;

		public GroupClick(String action) {
			this.type=action;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Returns the GroupInfo held in the list, which tells which field to copy into the
			// selection.
			GroupInfo gti=(GroupInfo)parent.getItemAtPosition(position);
			if (type.equals("icon")) {
				selected_icon=gti.icon;				
			} else {
				selected_color=gti.color;
			}
			updateCollections();
		}	
	}

	private class GIconAdapter extends ArrayAdapter<GroupInfo> {
		private LayoutInflater inflater;
		// 0 = icon grid, 1 = color grid
		private int type=0;
		private ArrayList<GroupInfo> ginf;

		public GIconAdapter(Context context,ArrayList<GroupInfo> data,LayoutInflater inflt,int typ) {
			super(context,0,data);
			this.ginf=data;
			this.inflater=inflt;
			this.type=typ;
		}

		@Override
		public View getView(int position,View convertView, ViewGroup parent) {
			GroupInfo gti=ginf.get(position);
			// A new row is inflated on every call, and convertView is not used.
			View row = inflater.inflate(R.drawable.groupitem, parent,false);
			TextView grp=(TextView) row.findViewById(R.id.groupitem);
			grp.setTypeface(groupFont);
	    	if (prefs.getString("themePref","1").equals("1")) {
	    		grp.setTextColor(pressed);
	    	} else {
	        	grp.setTextColor(pressed_light);
	    	}
			if (type==0) {
				grp.setText(gti.icon);
				if (gti.color.equals("")) {
					grp.setBackgroundColor(Color.TRANSPARENT);
				} else {
					// The alpha prefix prec is put in front of the stored color to form the string
					// parsed by Color.parseColor.
					grp.setBackgroundColor(Color.parseColor(prec+gti.color));
				}
			} else {
				// On the color grid, the glyph appears only on the entry marked "sel", but every
				// cell gets its own color as background.
				if (gti.icon.equals("")) {
					grp.setText(" ");
				} else {
					grp.setText("\ue78b");
				}
				grp.setBackgroundColor(Color.parseColor(prec+gti.color));
			}
			return row;
		}	



	}

	/**
	 * Resets the same preference keys as onResume before finishing, so no stale id or item info
	 * reaches the next opening.
	 */
	public static void finishMe() {
		prefs.edit().putString("group_id","0").commit();		
		prefs.edit().putString("itemInfo","").commit();		
		gAct.finish();
	}
	
	/**
	 * Shared by both lists; what each field means depends on the list, as described for
	 * updateCollections.
	 */
	private class GroupInfo {
		public String icon;
		public String color;		
	}
	
	private class GClickListener implements View.OnClickListener  {
		private String action;
		public GClickListener(String action) {
			this.action=action;
		}
		
		public void onClick(View aClick) {
			// An empty label only shows a toast and keeps the screen open.
			String label=groupName.getText().toString();
			if (action.equals("ok")) {
				if (label.equals("")) {
					Toast.makeText(aContext, "Missing label!", Toast.LENGTH_SHORT).show();
				} else {
					cval.clear();
					// New groups start at position "0", with an empty extra and opened "0".
					if (groupID.equals("0")) {					
						cval.put("label",label);
						cval.put("icon",selected_icon);	
						cval.put("color",selected_color);
						cval.put("position","0");
						cval.put("extra","");
						cval.put("opened","0");
						DBD.insert("groups",cval); 							
						// newest matching row is the one just inserted
						Cursor gc = DBD.select("groups",cval," order by _id desc limit 1");
						gc.moveToFirst();
						Toast.makeText(aContext, "Group created!", Toast.LENGTH_SHORT).show();							
						// The new row's _id and the pending itemInfo are passed on, then itemInfo
						// is cleared.
						AppContentLoader.addToNewGroup(gc.getString(gc.getColumnIndex("_id")),itemInfo);
						gc.close();
						itemInfo="";			
					} else {
						cval.put("label",label);
						cval.put("icon",selected_icon);	
						cval.put("color",selected_color);						
						// groupID is concatenated directly into the where clause.
						DBD.update("groups",cval," where _id="+groupID);
						Toast.makeText(aContext, "Group updated!", Toast.LENGTH_SHORT).show();	
						// Only label, icon and color are passed on, matching the columns just
						// updated.
						AppContentLoader.updateGroup(groupID,cval);
						groupID="0";	
					}
					finishMe();	
				}
			} else {
				finishMe();
			}
		}
		
	}
	
}
