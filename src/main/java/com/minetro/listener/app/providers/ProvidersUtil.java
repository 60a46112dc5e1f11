/*
 * Builds and keeps in step two displays of a fixed set of content sources: a grid of icons with
 * count badges, and a swipeable pager with one list of entries per source. All state is static.
 * loadProviders reads the enabled sources from preferences into mProvs, getVisibleProvs filters
 * these into vis_mProvs for the pager, and getOrders turns stored database rows into Order lists
 * kept in each source's allitem. bindAll must run first, since it sets the context, fonts, colors
 * and, through loadProviders, prefs. A refresh calls LoaderState to rebuild one source and choose
 * an update level, then visibleState to notify the adapters or rebuild the pager.
 */
package com.minetro.listener.app.providers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minetro.listener.app.R;
import com.minetro.listener.app.utils.Commons;
import com.minetro.listener.app.utils.constants;
import com.minetro.listener.app.utils.dbsUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class ProvidersUtil {
	
	/**
	 * Enabled sources in the order of the constants arrays; the grid adapter and the refresh logic
	 * read this list.
	 */
	public static ArrayList<ProvidersInfo> mProvs;
	/**
	 * One ContentValues is reused by every query and update, so each use clears it before adding
	 * keys; otherwise one call's keys would leak into the next filter.
	 */
	private static ContentValues cval = new ContentValues();
	private static dbsUtil DB = new dbsUtil(null);
	/**
	 * Saved by bindAll; visibleState uses it to rebuild the pager, and each page's list uses it
	 * for its click listeners.
	 */
	private static Context mc;
	public static ProvidersAdapter padapt;
	private static ProvPagerAdapter adapter;
	private static OrderAdapter oradapter;
	private static Typeface iconfont;
	private static Typeface climafont;
	private static SharedPreferences prefs;
	private static ViewPager viewPager;
	/**
	 * Loaded from XML in bindAll; if loading throws, they keep their earlier values, which are
	 * null on the first call.
	 */
	private static ColorStateList pressed, pressed_light, selected, selected_light;
	/**
	 * Index in vis_mProvs of the selected page; onPageSelected skips clearing the old page when it
	 * is -1.
	 */
	public static int preView = 0;
    /**
     * Output of the last getOrders call, read by LoaderState right after that call returns.
     */
    private static ArrayList<Order> m_orders = null;
    /**
     * Pager list; each page and its list come from this list by index.
     */
    public static ArrayList<ProvidersInfo> vis_mProvs;
       
    /**
     * Rebuilds mProvs from scratch and sets prefs, which the other methods read.
     */
    private static ArrayList<ProvidersInfo> loadProviders(Context c){
    	
    	int cc = 0;
		mProvs = new ArrayList<ProvidersInfo>(constants.providerName.length+1);
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		// Preference keys are 1-based while the constants arrays are 0-based, so key "provider1"
		// controls entry 0.
		for(int i=1; i<=constants.providerName.length; i++){
			
			ProvidersInfo p = new ProvidersInfo();
			p.icon = constants.providerIcon[i-1];
			p.name = constants.providerName[i-1];
			p.empty = constants.providerEmpty[i-1];
			p.error = false;
			p.error_msg = "";
			p.count = 0;
			p.vis = View.INVISIBLE;
			
			if (prefs.getBoolean("provider"+i, false)){
				
				// position counts only enabled sources; if the first and third are enabled, they
				// get 0 and 1.
				p.position = cc;
				cc++;
				mProvs.add(p);
				p.active = true;
				
			} else {
				p.active = false;
			}
		}
		
		return mProvs;
    }
    
    /**
     * Keeps providers with items, a reading or an error, in order. Only the one whose index in this
     * filtered list equals preView is marked VISIBLE, and the rest are marked INVISIBLE. This
     * changes the vis field of the entries in mProvs and returns a new list on every call.
     */
    private static ArrayList<ProvidersInfo> getVisibleProvs(){
    	
    	int c = 0;
    	ArrayList<ProvidersInfo> temp_mProvs = new ArrayList<ProvidersInfo>(10);
    	
		for(int i = 0; i < mProvs.size(); i++){
			
			if(mProvs.get(i).count == 0 && !mProvs.get(i).error && !mProvs.get(i).reading) {
				mProvs.get(i).vis = View.INVISIBLE;
			} else {
				if(c == preView) {
					
					mProvs.get(i).vis = View.VISIBLE;
				} else {
					mProvs.get(i).vis = View.INVISIBLE;
				}
				
				temp_mProvs.add(mProvs.get(i));
				c++;
			}

		}
		
		return temp_mProvs;
    }
      
	public static void bindAll(GridView pro, final LayoutInflater inflater, final Context c, Object saved){
		
		// Reset so the first visible source is highlighted after a fresh bind.
		preView = 0;
		mc = c;
		iconfont = constants.getAFont(c);
		climafont = constants.getClimaFont(c);

		try {
			
			pressed = ColorStateList.createFromXml(c.getResources(), c.getResources().getXml(R.drawable.selector));
			pressed_light = ColorStateList.createFromXml(c.getResources(), c.getResources().getXml(R.drawable.selector_light));
			selected = ColorStateList.createFromXml(c.getResources(), c.getResources().getXml(R.drawable.selected));
			selected_light = ColorStateList.createFromXml(c.getResources(), c.getResources().getXml(R.drawable.selected_light));
			
	    } catch (Resources.NotFoundException e) {
	    	e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayList<ProvidersInfo> newP;
		if (saved == null){
			
			// On a fresh start, the grid and mProvs share one list, so any later change to an
			// entry shows up in both.
			newP = loadProviders(c);
			
		} else {
			
			// A restored list backs the grid, but mProvs is not touched here, so getVisibleProvs
			// below still reads the old mProvs.
			newP = (ArrayList<ProvidersInfo>) saved;
		}
		
		padapt = new ProvidersAdapter(c, newP, inflater);
		pro.setAdapter(padapt);
		pro.setSelection(0);
		// Run after the adapter is set; it marks the entry at preView VISIBLE, which the grid
		// reads for its highlight.
		vis_mProvs = getVisibleProvs();
			
	}
	
	public static void bindPager(final Context c, Object saved){
		
		// Without saved state, the pager list is recomputed, and this also resets the vis marks of
		// the entries.
		if (saved == null){

			vis_mProvs = getVisibleProvs();
			
		} else {
			
			vis_mProvs = (ArrayList<ProvidersInfo>) saved;
		}
		
		Activity a = null;
		if (c instanceof Activity){
			a = (Activity)c;
		}
		
		// The pager is looked up in an Activity's layout, so c has to be an Activity.
		viewPager = (ViewPager) a.findViewById(R.id.providerPager);
		adapter = new ProvPagerAdapter(vis_mProvs);       
	    viewPager.setAdapter(adapter);
	    // Keeps two pages on each side of the current one alive, so nearby lists are not rebuilt
	    // on every swipe.
	    viewPager.setOffscreenPageLimit(2);
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    	
	    	@Override
	    	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            
	    	}
	
	    	@Override
	    	public void onPageSelected(int position) {
	    	    
	    		// The new page is marked before the old one is cleared; the grid then recolors its
	    		// icons from these marks.
	    		vis_mProvs.get(position).vis = View.VISIBLE;
	    	    
	    	    if(preView != -1) {
	    	    	
	    	    	vis_mProvs.get(preView).vis = View.INVISIBLE;
	    	    	
	    	    }
	    	    
	    	    preView = position;
	    	    padapt.notifyDataSetChanged();
	    	    
	    	}
	
	    	@Override
	    	public void onPageScrollStateChanged(int state) {
	                
	    	}
	    	
		});	  
	}
	
	/**
	 * Finds the pager index whose source name matches pname; if none matches, it goes to page 0.
	 */
	public static void switchView(String pname, int position){
		
		int pp = 0;
		for(int i=0; i<vis_mProvs.size(); i++){
			
			if(pname.equals(vis_mProvs.get(i).name)){
				pp = i;
				break;
			}
		}
		
		viewPager.setCurrentItem(pp, true);
	}
	
	/**
	 * Sets or clears the error state of the first entry named type, in both the pager list and
	 * mProvs.
	 */
	public static void setError(String type, String errmsg, boolean err){
		
		for(int i = 0; i < vis_mProvs.size(); i++){
			
			if(type.equals(vis_mProvs.get(i).name)){
				
				if(err) {
					
					vis_mProvs.get(i).error = true;
					vis_mProvs.get(i).error_msg = errmsg;
					
				} else {
					
					vis_mProvs.get(i).error = false;
					vis_mProvs.get(i).error_msg = "";
					
				}
				
				break;
			}
		}
		
		// mProvs is updated too because the grid badge and getOrders read it. When vis_mProvs came
		// from getVisibleProvs, both lists hold the same objects and this second write repeats the
		// first.
		for(int i = 0; i < mProvs.size(); i++){
			
			if(type.equals(mProvs.get(i).name)){
				
				if(err) {
					
					mProvs.get(i).error = true;
					mProvs.get(i).error_msg = errmsg;
					
				} else {
					
					mProvs.get(i).error = false;
					mProvs.get(i).error_msg = "";
					
				}
				
				break;

			}
		}
		
	}
	
	/**
	 * Returns the names of the enabled sources to load, packed at the front with "" padding. Needs
	 * prefs, so it can run only after loadProviders.
	 */
	public static String[] availProvs(boolean launching){
		
		boolean add;
		int cc = 0;
		String[] provs;
		
		provs = new String[constants.providerName.length];
		int i;
		
		for(i=1; i<=constants.providerName.length; i++){
			
			add = true;
			
			if (prefs.getBoolean("provider"+i, false)){ 
	        	
	        	// When not launching, a source whose provs row has refresh "0" is skipped;
	        	// getOrders sets that flag after it reads certain sources.
	        	if(launching == false) {
	        		
	        		cval.clear();
	            	cval.put("type", constants.providerName[i-1]); 
	            	Cursor cur = DB.select("provs", cval, "");
	            	// Expects one provs row per enabled type; the column read below needs a
	            	// current row.
	            	cur.moveToFirst();
	            	
            		if(cur.getString(cur.getColumnIndex("refresh")).equals("0")){
	        			
	        			add = false;
	        			
	        		}
	        		cur.close();
	        	}
	        	
	        	if(add) {
	        		
	        		provs[cc] = constants.providerName[i-1];
	        		cc++;
	        		
	        	} 
	        }
	    }
		
		// Fills the unused tail so callers can compare each entry with equals without a null
		// check.
		for(i = 0; i < provs.length; i++) {
			
			if(provs[i] == null){
				
				provs[i] = "";
				
			} 
		}
		
		// A pending first_reload name is put in slot 0 and its later copy blanked, so that source
		// loads first. For example, provs {"weather","rss",""} with first_reload "rss" gives
		// {"rss","weather","",""}.
		if (!prefs.getString("first_reload", "").equals("")){
			
			String[] ss = new String[constants.providerName.length+1];
			
			ss[0] = prefs.getString("first_reload", "");
			// The preference is cleared at once, so only one call moves that source to the front.
			prefs.edit().putString("first_reload", "").commit();
			
			for(i = 0; i < provs.length; i++) {
				
				if (!provs[i].equals(ss[0])){
					
					ss[i+1] = provs[i];
					
				} else {
					
					ss[i+1] = "";
				}
			}
			
			return ss;
		}

		return provs;
	}	
		
	/**
	 * Pushes a refresh to the displays: the grid always, then the pager by the level LoaderState
	 * returned, then optionally scrolls lv to pos.
	 */
	public static void visibleState(String[] type, int update, ListView lv, int pos){
		
		if(mProvs != null){
				
			padapt.notifyDataSetChanged();
				
			// Level 2 means the set of visible sources changed, so the pager is rebuilt; otherwise
			// notifying is enough, since getItemPosition makes every page be recreated.
			if(update==2) {
				
				ProvidersUtil.bindPager(mc, null);	
				
			} else {
				
				if(adapter != null ) {
					
					adapter.notifyDataSetChanged();
					
				}
			}
			
			if(lv != null){
				
				lv.smoothScrollToPosition(pos);
				
			}
		}
	}
	
	/**
	 * Rebuilds the entries of the source named type[0] and returns 2 when the visible set changed,
	 * 1 when only content changed and the pager exists, and 0 otherwise.
	 */
	public static int LoaderState(String[] type){
		
		boolean reload = false;
		int update = 0;
		ProvidersInfo p;
		
		for(int i = 0; i < mProvs.size(); i++){
			p = mProvs.get(i);
			
			if(p.name.equals(type[0])) {

				p.count = getOrders(p);
			
				// Order has no equals of its own, so the lists are compared by element identity. A
				// freshly built list differs from the stored one whenever either holds an entry,
				// so reload is nearly always set.
				if(!m_orders.equals(p.allitem) || p.error){
					
					p.allitem = m_orders;
			
					reload = true;
				}
			}
			
			// The walk stops at the entry named type[1]. An empty type[1] matches no source, so
			// only then is the whole list walked.
			if(p.name.equals(type[1])){
				
				break;
				
			}
		}
		
		// Only a call whose type[1] is empty can return a nonzero level.
		if(type[1].equals("")){
			
			// getVisibleProvs also rewrites the vis marks using the old preView, before preView is
			// reset.
			if(!vis_mProvs.equals(getVisibleProvs())){
				
				update = 2;
				preView = 0;
			}
			
			else if(adapter != null && reload){
				
				update = 1;
				
			}
		}
		
		return update;
	}
	
	/**
	 * Reads the stored rows of source p into m_orders and returns the badge value. For weather
	 * this is the current temperature, not a row count.
	 */
	private static int getOrders(ProvidersInfo p){
		
		int cc;
		Order order = new Order();
		
		if (p.name.equals("weather")){ // start weather
			
			cval.clear();
			cval.put("type", p.name);
		    // Weather rows are taken in item_id order, and the first row holds the current
		    // reading.
		    Cursor cur = DB.select("provcont", cval,"order by item_id asc ");
		    cur.moveToFirst();
		    cc = cur.getCount();
		    // reading lets the badge show a 0-degree reading, which would otherwise be hidden as
		    // count 0.
		    p.reading = cc != 0 && cur.getString(2).equals("0");
	
		    m_orders =  new ArrayList<Order>();
	
		    boolean fahren = prefs.getBoolean("fahrenPref", false);
		    
		    // With no stored rows, a single prompt entry with ID "0" is shown.
		    if (cc==0){
		    
		    	order.setFirst(""); 
		    	order.setSecond("Please refresh weather!");
				order.setWicon("|");
				order.setID("0");
				order.setDBID("0");
				m_orders.add(order);
		   
		    } else {
		    	
		    	int ig, now;
		    	String[] ico = cur.getString(4).split("\\/");
				String id = cur.getString(2); 
			    
				if(id.equals("0")){
				
		    		// The part of column 4 before the first slash is taken as degrees; for example
		    		// "21/14" gives a count of 21, converted when fahrenPref is on.
		    		int deg = Integer.parseInt(ico[0]);
		    		if (fahren) {deg = Commons.toFahrenheit(deg);} 
		    		cc = deg;
		    	
		    	} else {
		    		
		    		cc = 0;
		    	}
				
		    	Date tnow = new Date();
		        DateFormat df = new SimpleDateFormat ("yyyyMMdd", Locale.US);
		        // Dates as yyyyMMdd integers compare in calendar order, so now > then marks a row
		        // from an earlier day and passes extra 1 to formatDate.
		        now = Integer.parseInt(df.format(tnow));
			        
			    ig = cur.getCount();
		    	// A weatherDays value of "0" means all rows. A value of N means N+1 rows, today
		    	// plus N days, as far as rows are stored.
		    	if(!prefs.getString("weatherDays", "0").equals("0")){ig = Integer.parseInt(prefs.getString("weatherDays", "0"))+1;}			    	
			    	    	
			    // Stops at ig rows or at the end of the cursor, whichever comes first.
			    for (int i=0;i<ig && !cur.isAfterLast();i++){
			    	
			    	DateFormat dff = new SimpleDateFormat ("yyyyMMdd", Locale.US);
				    int then = Integer.parseInt(dff.format(cur.getLong(6)));
				    int extra = 0;
			    	if(now > then) {extra = 1;}
			    	order =  new Order();
			    
			    	// String.split drops trailing empty parts, so "text|" yields one part and
			    	// takes the single-line format.
			    	String[] temp = cur.getString(3).split("\\|");
			    	
			    	
			    	if(temp.length == 1) {
			    		
			    		order.setFirst(Commons.formatDate(cur.getLong(6), prefs.getBoolean("ampmPref", true), cur.getString(7)) + "\n" + cur.getString(3)); 
			    		
			    	} else {
			    		
			    		// The first part leads, and "Today" is stripped from the formatted date.
			    		order.setFirst(temp[0] + ", " + Commons.formatDate(cur.getLong(6), prefs.getBoolean("ampmPref", true),extra + "").replace("Today", "") + "\n" +temp[1]); 
			    	
			    	}
			    	
			    	order.setSecond(Commons.parseDegrees(cur.getString(4), fahren)); 
				    order.setWicon(cur.getString(5));
				    order.setID("1");
				    order.setDBID(cur.getString(0));
				    
				    m_orders.add(order);
					cur.moveToNext();
					
			    }
		    }
		    cur.close();


		} else { // other items
		    
			// Calendar and songkick list dates oldest first; the other sources list them newest
			// first.
			String ord = "desc";
	        if(p.name.equals("calendar") || p.name.equals("songkick")){
	        	
	        	ord = "asc";
	        	
	        }
	        
	        cval.clear();
		    cval.put("type", p.name);
		    // Only rows whose read column is "0" are fetched and counted.
		    cval.put("read", "0");
	        Cursor cur = DB.select("provcont", cval, "order by date "+ord);
	        
	        cur.moveToFirst();
	        cc = cur.getCount();
	        m_orders =  new ArrayList<Order>();
	        
	        // An error entry goes first and adds to the count; for example, 3 unread rows plus an
	        // error give 4 for a source other than gmail.
	        if (p.error){
		       
	        	order.setFirst(""); 
		    	order.setSecond(p.error_msg+"\n ");
			    order.setWicon("");
		    	order.setID("-1");
		    	order.setDBID("-1");
		    	m_orders.add(order);
		    	cc++;
	        }
	
	        Order o = new Order();
	        // The empty-text placeholder appears only when there are no rows and no error.
	        if (cc == 0 && !p.error){
	        	
	        	o.setFirst("");
	        	   	
	        	o.setSecond(" " + p.empty);
				o.setWicon("");
				o.setID("-1");
				o.setDBID("-1");
				
				m_orders.add(o);
			
			} else {
				
				// For gmail the badge comes from gmailCount, not from the number of rows fetched.
				if(p.name.equals("gmail")){cc = DB.gmailCount();} //count all
				String second;
		
			    for (int i=0;i<cur.getCount();i++){
			    	
			    	Order item = new Order();
			    	
			    	if (p.name.equals("gmail")){
			    		
			    		item.setFirst(cur.getString(3));
					    
			    	} else {
			    		
			    		second = "";
			    		// The detail line from column 3 is added only when it is neither null nor
			    		// empty.
			    		if (!(cur.getString(3) == null) && !cur.getString(3).equals("")){second = "\n"+cur.getString(3);}
			    		item.setFirst(Commons.formatDate(cur.getLong(6), prefs.getBoolean("ampmPref", true), cur.getString(7)) + second);
			    	}
			    	
			    	item.setSecond(cur.getString(4).trim()); 
				    item.setWicon("");
				    item.setID(cur.getString(2));
				    item.setDBID(cur.getString(0));
				    
				    if(p.name.equals("gmail")){
				    	
				    	// Column 8 is split into two parts that form the per-account preference
				    	// key, which defaults to true. The row is listed only when column 7 is not
				    	// "0" and that preference is on.
				    	String[] opt = cur.getString(8).split("\\|");
				    	
				    	if(!cur.getString(7).equals("0") && prefs.getBoolean("gmacc_"+opt[0]+"_"+opt[1], true)) {
				    		
				    		m_orders.add(item);
				    		
				    	}
				    
				    } else {
					    
					    m_orders.add(item);
				    }
				    
				    cur.moveToNext();
			    }
			    
			}
			cur.close();
	                
	    }
   
         
        // Marks these sources as read with refresh "0", so availProvs leaves them out on its next
        // non-launching call.
        if (p.name.equals("rss") || p.name.equals("twitter") || p.name.equals("fb") || p.name.equals("google+") || p.name.equals("songkick") || p.name.equals("weather")){
        	
        	cval.clear();
        	cval.put("refresh","0");
        	DB.update("provs", cval, " where type='"+p.name+"'");
        
        }
		
        return cc;
	}
		
	/**
	 * One list row: first is the top text, second the bottom text, wicon the weather glyph, id the
	 * kind or source id, dbID the row key. ID "-1" marks placeholder and error rows.
	 */
	public static class Order{
		
        private String first;
        private String second;
        private String wicon;
        private String id;
        private String dbID;
        
        public String getFirst() {
                return first;
        }
        public void setFirst(String orderName) {
                this.first = orderName;
        }
        public String getSecond() {
                return second;
        }
        public void setSecond(String orderStatus) {
                this.second = orderStatus;
        }
        public String getWicon() {
                return wicon;
        }
        public void setWicon(String wiconStr) {
                wicon = wiconStr;
        }
        public String getID() {
            return id;
    	}
    	public void setID(String idstr) {
    		id = idstr;
    	}
    	public String getDBID() {
    		return dbID;
    	}
    	public void setDBID(String didstr) {
    		dbID = didstr;
    	}
	}
    
	/**
	 * Draws one source's entries in a pager page, using prov to choose weather or plain layout.
	 */
	private static class OrderAdapter extends ArrayAdapter<Order> {
	        
		private ArrayList<Order> items;
		private Context c;
		private ProvidersInfo prov;
	        
	    public OrderAdapter(Context context, int textViewResourceId,	ArrayList<Order> items, ProvidersInfo p) {
   	
	    	super(context, textViewResourceId, items);
	    	this.items = items;
	        c = context;
	    	prov = p;
	    	
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	                	
	    	ListHolder holder;
	    	
	    	// Views are inflated once and their children are cached in a ListHolder tag, so
	    	// recycled rows skip findViewById.
	    	if (convertView == null) {
            
            	LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	convertView = vi.inflate(R.layout.listitem, null);
            	holder = new ListHolder();
            
            	holder.wi = (TextView) convertView.findViewById(R.id.weathericon);
            	holder.wi.setTypeface(climafont);
            	holder.tt = (TextView) convertView.findViewById(R.id.toptext);
            	holder.bt = (TextView) convertView.findViewById(R.id.bottomtext);
            	// Sizes grow with fontPref; for example, "2" gives 13 dip top text and 15 dip
            	// bottom text.
            	holder.tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (Integer.parseInt(prefs.getString("fontPref", "0")))+11);
            	holder.bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (Integer.parseInt(prefs.getString("fontPref", "0")))+13);
            	
            	if(constants.osVersion < 15){
    		    	
            		holder.tt.setTypeface(constants.getFontRobo(c));
    		    	holder.bt.setTypeface(constants.getFontRoboBold(c));    		    	
    		       	
    		    }
            	
            	convertView.setTag(holder);
            	
        	} else {
        		holder = (ListHolder) convertView.getTag();
        	}
	            	
	    	Order o = items.get(position);
	    	
	    	holder.tt.setText(o.getFirst());
	        
	    	// Only entries with ID "-99" have their bottom text rendered as HTML.
	    	if(o.getID().equals("-99")){
	    		holder.bt.setText(Html.fromHtml(o.getSecond()));	
	    	} else {
	    		holder.bt.setText(o.getSecond());	
	    	}
	    	
	        // Set on every bind because a recycled holder may last have shown another source's
	        // row.
	        holder.type = prov.name;
	        holder.id = o.getID();
	        
	        if (prov.name.equals("weather")){
	        	
	            holder.wi.setVisibility(View.VISIBLE);
	            holder.wi.setText(o.getWicon().trim());
	            
	        } else {
	        	
	            holder.wi.setVisibility(View.GONE);
	            
	        }
	        
	        // themePref "1" picks the pressed colors, and any other value picks the light ones.
	        if(prefs.getString("themePref", "1").equals("1")){
	        	
        		holder.tt.setTextColor(pressed);
        		holder.bt.setTextColor(pressed);
        	
        	} else {
        		
        		holder.tt.setTextColor(pressed_light);
        		holder.bt.setTextColor(pressed_light);
        	
        	}
	    	
	        return convertView;
	        
	    }
	    	    
	}
	
	/**
	 * Draws the grid of source icons: a color shows whether the source's page is current, and a
	 * badge shows its count.
	 */
	public static class ProvidersAdapter extends ArrayAdapter<ProvidersInfo> {
        
    	ArrayList<ProvidersInfo> mapp;
    	LayoutInflater inflater;
    	Context cont;

        /**
         * Private, so only bindAll creates it; it keeps the passed list itself as mapp.
         */
        private ProvidersAdapter(Context context, ArrayList<ProvidersInfo> mProv, LayoutInflater inf) {
            super(context, 0, mProv);
            mapp = mProv;
            inflater = inf;
            cont = context;
        }

        @SuppressLint("NewApi")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	ProvidersInfo info = mapp.get(position);
            ProvHolder holder;
            
            if (convertView == null) {
                
            	holder = new ProvHolder();
            	convertView = inflater.inflate(R.layout.provider, parent, false);
                
                holder.text = (TextView) convertView.findViewById(R.id.provicon);
                holder.text.setTypeface(iconfont);
                holder.counter = (TextView) convertView.findViewById(R.id.provcounter);
                
                if(constants.osVersion < 15){
		        	
	    	    	holder.counter.setTypeface(constants.getFontRoboBold(cont));    	    	
	    	       	
	    	    }
                
                convertView.setTag(holder);
            
            } else {
            	
                holder = (ProvHolder) convertView.getTag();
            
            }
            	
       		holder.text.setText(info.icon);

       		// An icon is highlighted when its entry is marked VISIBLE, in the selected color of
       		// the current theme.
       		if(prefs.getString("themePref", "1").equals("1")){
               	
	            if(info.vis == View.VISIBLE){
	            	
	            	holder.text.setTextColor(selected);
	            
	            } else {	            	
	            	
	            	holder.text.setTextColor(pressed);
	            
	            }
            
            } else {
	            
            	if(info.vis == View.VISIBLE){
	            	
	            	holder.text.setTextColor(selected_light);
	            
	            } else {	            	
	            	
	            	holder.text.setTextColor(pressed_light);
	            
	            }
            
            }
       		
  		
            // The badge is hidden at 0, unless weather reads 0 degrees, and shows "++" above 99,
            // except for weather temperatures. An error replaces it with "!".
            if (info.count == 0 && !info.reading){
            	
            	holder.counter.setVisibility(View.INVISIBLE);            	
            
            } else {
            	
            	if(info.count > 99 && !info.name.equals("weather")){
                	
                	holder.counter.setText("++");            	
                
                } else {
                	
                	holder.counter.setText(info.count+"");
                }
            	
            	holder.counter.setVisibility(View.VISIBLE);
            }
            
            // Checked last, so an error overrides whatever badge the count set.
            if(info.error){
            	
            	holder.counter.setText("!");
            	holder.counter.setVisibility(View.VISIBLE);
            	
            }
            
            return convertView;
        }
    }
	
	/**
	 * Cached badge and icon views of one grid cell.
	 */
	private static class ProvHolder {
        TextView counter;
        TextView text;
	}
	
	/**
	 * Gives one page per entry of the list it was built with; bindPager passes vis_mProvs.
	 */
	private static class ProvPagerAdapter extends PagerAdapter {
	    
		private ArrayList<ProvidersInfo> mp;
		
		public  ProvPagerAdapter(ArrayList<ProvidersInfo> mProvs) {
			mp = mProvs;
		}
		
		@Override
	    public int getCount() {
			return mp.size();
	    }
	
	    @SuppressWarnings("deprecation")
		@Override
	    public Object instantiateItem(View collection, int position) {

	    	// Builds a list page over the source's allitem list, which LoaderState has to have
	    	// filled before the page is created.
	    	ProvidersInfo pi = mp.get(position);
	    	
	    	LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.provpager, null);
	
	        ListView lv = (ListView)view.findViewById(R.id.listview);
			
			// The shared oradapter field is overwritten for each new page, so it refers to the
			// last page built.
			oradapter = new OrderAdapter(collection.getContext(), R.layout.listitem, pi.allitem, mp.get(position));
			
			lv.setAdapter(oradapter);
			lv.setOnItemClickListener(new ListItemClick(mc));
			lv.setOnItemLongClickListener(new ListItemClick(mc));

			lv.setVerticalScrollBarEnabled(false);
	        lv.setHorizontalScrollBarEnabled(false);
	
	        ((ViewPager) collection).addView(view, 0);
	
	        return view;
	    }
	
	    @Override
	    public void destroyItem(View collection, int position, Object object) {
	        
	    	((ViewPager) collection).removeView((View) object);
	       
	    }
	
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	                
	    	// instantiateItem returns the page view itself as the key object.
	    	return view == object;
	    
	    }
	    
	    @Override
	    public int getItemPosition(Object object) {
	          
	    	// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so
	    	// refreshed allitem lists are shown.
	    	return POSITION_NONE;
	    
	    }
	}
    
}
