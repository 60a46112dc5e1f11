/*
 * Builds and edits the drawer's display list, mSorted, from launcher activities found through
 * PackageManager and from two tables: groups (folders with label, color, icon and an opened flag)
 * and group_items (pack and activity rows with a group_id, where -1 means hidden).
 * loadApplications must fill mApplications before getSortedApps strips grouped and hidden apps
 * from it and lays out folders, or an open folder's sorted members, by label ahead of the
 * ungrouped apps. All state is static, so the editing methods act on what the last constructed
 * loader set up. Most edits update mSorted, the maps and the tables, then redraw AppDrawer's
 * adapter.
 */
package com.minetro.listener.app.drawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;

import com.minetro.listener.app.AppDrawer;
import com.minetro.listener.app.utils.dbsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppContentLoader {

	/**
	 * Set by the constructor. The Context passed there must be an Activity, and removeGroupConfirm
	 * shows its dialog on it.
	 */
	private static Activity act;
	private static Context con;
    /**
     * Launcher apps. After getSortedApps this holds only the ungrouped, unhidden ones, and when
     * there are no groups it is the same list object as mSorted.
     */
    private static ArrayList<ApplicationInfo> mApplications;
    /**
     * Display order: group entries come first, ordered by group label, then ungrouped apps
     * (groupID "0"). sortGroup and sortPlace rely on this layout.
     */
    public static ArrayList<ApplicationInfo> mSorted;
    /**
     * Apps whose group_items row has group_id -1. replaceFromMain rebuilds this list, and these
     * apps are kept out of mSorted.
     */
    private static ArrayList<ApplicationInfo> hiddens = new ArrayList<ApplicationInfo>();
    /**
     * Folder entries keyed by the groups table _id. A folder's groupID equals its key, and its
     * group field is "1".
     */
    private static HashMap<String,ApplicationInfo> groups = new HashMap<String,ApplicationInfo>();
	/**
	 * Members of each group, keyed by group id. sortList reorders these lists in place.
	 */
	private static HashMap<String,ArrayList<ApplicationInfo>> groupItems = new HashMap<String,ArrayList<ApplicationInfo>>();
	
	private static dbsUtil DB;
	/**
	 * One ContentValues is reused by every write and query and cleared before each use, so calls
	 * must not overlap.
	 */
	private static ContentValues cval = new ContentValues();
	/**
	 * groupLayer sets this when folders exist, and restoreView clears it. AppDrag uses it to
	 * choose the helper grid as the drop area.
	 */
	public static boolean helperOn = false;
	
	public static class titleComparator implements Comparator<ApplicationInfo>{
	    public int compare(ApplicationInfo a, ApplicationInfo b){
	        return a.title.compareToIgnoreCase(b.title);
	    }
	}
	
	/**
	 * Drops the cached list, so the next loadApplications queries PackageManager even without
	 * reload.
	 */
	public void empty(){
		this.mApplications = null;
	}
	
	/**
	 * Overwrites the shared static activity, context and database helper. The database is not
	 * opened here; getSortedApps and openGroup open it when isOpen reports false.
	 */
	public AppContentLoader(Context c){
		act = (Activity) c;
		con = c;
		DB = new dbsUtil(c);
	}
	
	public ArrayList<ApplicationInfo> getSortedApps(){
		if(!DB.isOpen()){
			DB = new dbsUtil(con);
			DB.openDB();
		}
		
		DB.removeOrphans();
		// Started fresh, so entries from an earlier layout are dropped.
		mSorted = new ArrayList<ApplicationInfo>();
		
		//1,get groups list from db
		//groups are put in a hashmap with the key = group_id from db
		createGroups();

		//2,replace those apps from api.loadapps that are in hiddens & groups 
		mApplications = replaceFromMain(mApplications);
		//the remaining mApp contents are appended at the end
                                                         
    cval.clear();
		// Walks groups again in label order. Each row's folder comes from the map that
		// createGroups just filled, so the objects placed in mSorted are the same ones the map
		// holds.
		Cursor c = DB.select("groups", null, " order by label asc");
		c.moveToFirst();
		ApplicationInfo grp;
		if(c.getCount()!=0){

		 int ik = 0;
		 for(ik=0;ik<c.getCount();ik++){
		 
		     grp = groups.get(c.getString(c.getColumnIndex("_id")));
		 
		     // An open group with members shows them, sorted by title, in the folder's place. A
		     // closed group, or an open one with no members, shows the folder.
		     if(c.getString(c.getColumnIndex("opened")).equals("1")){
			    if(groupItems.containsKey(c.getString(c.getColumnIndex("_id")))){
				mSorted.addAll(sortList(groupItems.get(c.getString(c.getColumnIndex("_id")))));
			    } else{
				mSorted.add(grp);
			    }
			} else{
				mSorted.add(grp);
			}
		 					
			c.moveToNext();	
		 }
		 c.close();

		 		// Ungrouped apps follow every group entry, in the display-name order
		 		// loadApplications gave them.
		 		for(ik = 0; ik < mApplications.size(); ik++){
		 		    mSorted.add(mApplications.get(ik));
		 		}
			
		 return mSorted;
		 
		}else{
			c.close();
			
			// With no groups, mSorted becomes the very list object mApplications, so later edits
			// to one show in the other.
			mSorted = mApplications;
			return mSorted;
		}
	}
	
	/**
	 * Undoes groupLayer: shows AppDrawer's main grid, redraws it and clears helperOn.
	 */
	public static void restoreView(){
		AppDrawer.gv.setVisibility(View.VISIBLE);
		AppDrawer.appAdapter.notifyDataSetChanged();
		helperOn = false;
	}
	
	/**
	 * Returns new folder objects for every groups row, in label order. These are separate from the
	 * groups map, so changing them does not touch mSorted. The list is empty when the table is.
	 */
	public ArrayList<ApplicationInfo> groupArray(){ 
		ArrayList<ApplicationInfo> grp = new ArrayList<ApplicationInfo>();
		Cursor c = DB.select("groups", null, " order by label asc");
		ApplicationInfo folder;
		c.moveToFirst();
		if(c.getCount()!=0){

		 int ik = 0;
		 for(ik=0;ik<c.getCount();ik++){
					folder = new ApplicationInfo();
					folder.action="";
					folder.color=c.getString(c.getColumnIndex("color"));
					folder.iconGroup=c.getString(c.getColumnIndex("icon"));
					folder.group="1";
					folder.groupID=c.getString(c.getColumnIndex("_id"));
					folder.title=c.getString(c.getColumnIndex("label")); 
					grp.add(folder);
					c.moveToNext();
			}
		 c.close();
			
		 return grp;
		}
		c.close();
		return grp;
	}

	/**
	 * Only sets the flag. It does nothing while the map is empty, for example before getSortedApps
	 * has run createGroups.
	 */
	public void groupLayer(){
	    if(groups.size()!=0){
		helperOn = true;
	    }
	}
	
	/**
	 * pak is "pack|activity" and must contain the bar, or pkg[1] is out of range. Only an
	 * ungrouped entry of mSorted is matched; nothing happens when none matches. group_id must
	 * already be a row in groups, because after createGroups reloads the map the folder is read
	 * for its color and placed with sortGroup.
	 */
	public static void addToNewGroup(String group_id, String pak){
	    String[] pkg = pak.split("\\|");
	    
	    int pos = -1;
	    for(int i =0; i<mSorted.size();i++){
		if(mSorted.get(i).groupID.equals("0")){
		    if(mSorted.get(i).pack.equals(pkg[0])&&mSorted.get(i).action.equals(pkg[1])){
			pos = i;
			break;
		    }
		}
	    }
	    
	    if(pos!=-1){
	    cval.clear();
	    ApplicationInfo app = mSorted.get(pos);
	    mSorted.remove(app);
            app.groupID = group_id;
            cval.put("label", app.title);
            cval.put("pack", app.pack);
            cval.put("activity", app.action);
            cval.put("group_id", app.groupID);
            DB.insert("group_items", cval);
            // Reloads folders so the new group_id is in the map. Folders already known keep their
            // objects.
            createGroups();
            app.color = groups.get(group_id).color;
            
            ArrayList<ApplicationInfo> arr = new ArrayList<ApplicationInfo>();
            arr.add(app);
            // Starts the member list with just this app, replacing any list already stored under
            // group_id.
            groupItems.put(group_id, arr);
            
            // The folder takes a place in the group section by label, so the new group appears
            // closed.
            sortGroup(groups.get(group_id));
    	
            AppDrawer.appAdapter.notifyDataSetChanged();
            AppDrawer.resetHelper();
	    }
	}
	
	/**
	 * Dropping an app on its own group's folder closes that group. Otherwise the app moves into
	 * the group: from another group by updating its row, or from the ungrouped apps by inserting a
	 * row.
	 */
	public static void addToGroup(ApplicationInfo group, ApplicationInfo app){
	    	if(group.groupID.equals(app.groupID)){
		    closeGroup(group.groupID);
		} else{
		    //remove from parent
		    mSorted.remove(app);
		    cval.clear();

		    if(!app.groupID.equals("0")){ //from another group to this
			cval.put("group_id", group.groupID);
			DB.update("group_items", cval, " where pack='"+app.pack+"' and activity='"+app.action+"'");
			groupItems.get(app.groupID).remove(app);
		    } else{ //from screen to group
			    cval.put("label", app.title);
			    cval.put("pack", app.pack);
			    cval.put("activity", app.action);
			    cval.put("group_id", group.groupID);
			    DB.insert("group_items", cval);
		    }
		    
		    // Taken before the members are removed. They sit together from start, so reinserting
		    // there keeps the group at its place.
		    int start = getFirstGroupItem(group.groupID);
		    app.color = group.color;
		    app.groupID = group.groupID;
		    
		    //these are on screen
		    if(mSorted.indexOf(groups.get(group.groupID)) == -1){ 
			    mSorted.removeAll(groupItems.get(group.groupID));
			    
			    addToGroupItemArray(group.groupID, app);
			    
			    mSorted.addAll(start, sortList(groupItems.get(group.groupID)));
			    
		    //added group is closed
		    } else{
			    // A closed group just gains the member, and mSorted keeps showing its folder.
			    addToGroupItemArray(group.groupID, app);
		    }
		    
		    AppDrawer.appAdapter.notifyDataSetChanged();
		 
		}
	}
	
	/**
	 * ai must be a shown member of a group that has a member list. Its group_items row is deleted
	 * by pack and activity, and it returns among the ungrouped apps by title.
	 */
	public static void removeFromGroup(ApplicationInfo ai){
	    
			mSorted.remove(ai);
			groupItems.get(ai.groupID).remove(ai);
			ai.color="0";

			ai.groupID="0";
			cval.clear();
			cval.put("pack", ai.pack);
			cval.put("activity", ai.action);
			DB.delete("group_items", cval, "");
			
			sortPlace(mSorted, ai);  
			
			AppDrawer.appAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Deletes the group's rows in both tables. Each former member is reset to ungrouped (color and
	 * groupID "0") and placed by title with sortPlace.
	 */
	private static void removeGroup(ApplicationInfo ai) {
	    
	    mSorted.remove(ai);

	    groups.remove(ai.groupID);
	    if(groupItems.containsKey(ai.groupID)){
		ArrayList<ApplicationInfo> items = groupItems.get(ai.groupID);
		groupItems.remove(ai.groupID);
		
		cval.clear();
		cval.put("group_id", ai.groupID);
		DB.delete("group_items", cval, "");
		
		for(int i =0;i<items.size();i++){
		    ApplicationInfo it = items.get(i);
		    it.color = "0";
		    it.groupID = "0";
		    sortPlace(mSorted, it);
		}
	    }
	    cval.clear();
	    cval.put("_id", ai.groupID);
	    DB.delete("groups", cval, "");
	    AppDrawer.appAdapter.notifyDataSetChanged();
	    AppDrawer.resetHelper();
	}
    
	/**
	 * setCancelable(false) means only Ok or Cancel closes the dialog, and only Ok calls
	 * removeGroup.
	 */
	public static void removeGroupConfirm(final ApplicationInfo ai){
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(act);
	    alert.setTitle("Listener");  
	    alert.setMessage("Remove group: '"+ai.title+"' ?");
	    alert.setCancelable(false);

	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int whichButton) {  
	                    removeGroup(ai);
			    dialog.cancel();
	                }
	    });  

	    alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int whichButton) {  
	                  dialog.cancel();
	                }  
	    });

	    alert.show();
	   
	}
	
	/**
	 * cv must hold color, icon and label. Members take the new color. An unchanged label keeps the
	 * folder at its place; a new label re-places it among the folders. An open group's items stay
	 * where they are.
	 */
	public static void updateGroup(String groupid, ContentValues cv){

	    ApplicationInfo ai = groups.get(groupid);
	    if(ai!=null){
		groups.remove(groupid);
		
		int pos = mSorted.indexOf(ai);
		
		String oldname = ai.title;
		
		ai.color=cv.getAsString("color");
		ai.iconGroup=cv.getAsString("icon");
		ai.title=cv.getAsString("label");
		
		// Members carry their group's color, so each one is recolored.
		if(groupItems.containsKey(groupid)){
		    ArrayList<ApplicationInfo> arr = groupItems.get(groupid);
		    for(int i=0;i<arr.size();i++){
			    arr.get(i).color=ai.color;
		    }
		}

		groups.put(groupid, ai);
		// An open group shows its items in place of the folder (pos -1); they keep their place.
		if(pos!=-1){
		    mSorted.remove(pos);
		    
		    // With the same label the folder goes back to its old index. With a new label
		    // sortGroup finds its place; for example, renaming "Apps" to "Zed" moves it after a
		    // "Tools" folder.
		    if(oldname.equals(cv.getAsString("label"))){
			mSorted.add(pos, ai);
		    }else{
			sortGroup(ai);
		    }
		}
		
		AppDrawer.appAdapter.notifyDataSetChanged();
		AppDrawer.resetHelper();
		
	    } else{
		System.out.println("updateGroup:group ai null");
	    }
	}
	
	/**
	 * grp must be the shown folder of a group with members, because its index is used to swap it
	 * for the members sorted by title. A group without a member list stays closed.
	 */
	public  void openGroup(ApplicationInfo grp){
		if(groupItems.containsKey(grp.groupID)){
			int pos = mSorted.indexOf(grp);
			mSorted.remove(pos);
			mSorted.addAll(pos, sortList(groupItems.get(grp.groupID)));
			if(!DB.isOpen()){
				DB = new dbsUtil(con);
				DB.openDB();
			}
			cval.clear();
			cval.put("opened", "1");
			DB.update("groups", cval, " where _id = "+grp.groupID);
			
			AppDrawer.appAdapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * Inverse of openGroup: the members are removed, the folder goes where the first of them was,
	 * and opened is stored as 0. The group must have a member list and its members must be shown.
	 */
	public static void closeGroup(String gid){		
		int start = getFirstGroupItem(gid);
		mSorted.removeAll(groupItems.get(gid));
		
		mSorted.add(start, groups.get(gid));
		AppDrawer.appAdapter.notifyDataSetChanged();
		cval.clear();
		cval.put("opened", "0");
		DB.update("groups", cval, " where _id = "+gid);
		
	}

	/**
	 * Runs closeGroup once for each groups row selected with cval holding opened = 1.
	 */
	public void closeAll() {
		cval.clear();
		cval.put("opened", "1");
		Cursor c = DB.select("groups", cval, "");
		c.moveToFirst();
		if(c.getCount()>0){
			for(int i=0;i<c.getCount();i++){
				closeGroup(c.getString(c.getColumnIndex("_id")));
				c.moveToNext();
			}
		}
		c.close();
	}

	/**
	 * If any group is stored as open, all groups are closed; otherwise every folder is opened.
	 */
	public void toggleGroups() {

		  cval.clear();

		  cval.put("opened", "1");
		  Cursor c = DB.select("groups", cval, "");
		  c.moveToFirst();
		  if(c.getCount()>0){
		   for(int i=0;i<c.getCount();i++){
		    closeGroup(c.getString(c.getColumnIndex("_id")));
		    c.moveToNext();
		   }
		  }else{
		   int i;
		   ArrayList<ApplicationInfo> temp = new ArrayList<ApplicationInfo>();
		   // Folders lead mSorted with group "1", while apps carry "0", so the scan stops at the
		   // first non-folder. For example, [Games, Tools, Camera] collects Games and Tools.
		   for(i=0;i<mSorted.size();i++){
		    if(mSorted.get(i).group.equals("1"))
		     temp.add(mSorted.get(i));
		    else
		     break;
		   }
		   if((temp!=null)&&(temp.size()!=0))
		    for(i=0;i<temp.size();i++){
		     // openGroup looks each folder up again by indexOf, so the shift caused by earlier
		     // openings does not matter.
		     openGroup(temp.get(i));
		    }
		  }
		  c.close();
		 }

	/**
	 * Returns true when the app's group still has other members. For a sole member, the folder
	 * replaces the app's entry, opened is stored as 0, and false is returned. app.groupID must
	 * have a member list.
	 */
	public  boolean closeLastItem(ApplicationInfo app){
	    	ArrayList<ApplicationInfo> arr = groupItems.get(app.groupID);
		int size = arr.size();
		if(size>1){
			return true;
		} else{
		    int pos = mSorted.indexOf(app);
		    		mSorted.remove(pos);
		    		mSorted.add(pos, groups.get(app.groupID));
		    		
		    		AppDrawer.appAdapter.notifyDataSetChanged();
		    		cval.clear();
		    		cval.put("opened", "0");
		    		DB.update("groups", cval, " where _id = "+app.groupID);
		    		
		    		return false;
		}
	}
	
	/**
	 * Only the in-memory lists change here; group_items is not written.
	 */
	public static void hiddenAdd(ApplicationInfo ai){
			hiddens.add(ai);
			mSorted.remove(ai);
			AppDrawer.appAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Takes out the first hidden entry matching both activity and pack and places it among the
	 * ungrouped apps by title. If nothing matches, nothing changes.
	 */
	public  void hiddenRemove(String pack, String activ){
		ApplicationInfo ai = null;
		int i =0;
		while(i<hiddens.size()){
			if(hiddens.get(i).action.equals(activ) && hiddens.get(i).pack.equals(pack)){
				ai = hiddens.get(i);
				hiddens.remove(i);
				break;
			}
			i++;
		}
		if(ai!=null){
			sortPlace(mSorted, ai);
			AppDrawer.appAdapter.notifyDataSetChanged();
		}
	}
	
	private static void addToGroupItemArray(String gid, ApplicationInfo app){
		if(groupItems.containsKey(gid)){	
			groupItems.get(gid).add(app);
		} else{
			ArrayList<ApplicationInfo> newi = new ArrayList<ApplicationInfo>();
			newi.add(app);
			groupItems.put(gid, newi);
		}		
	}

	
	/**
	 * A folder's groupID equals its group id, so for a closed group this finds the folder itself.
	 */
	private static int getFirstGroupItem(String gpr) {
		//index of the first entry in mSorted belonging to the group, or -1
		int start = -1;
		int i = 0;
		while(i<mSorted.size()){

		    String grp_id = mSorted.get(i).groupID;
			if(grp_id.equals(gpr)){
			    if(start==-1) start=i;
				break;
			}else{
				i++;
			}
		}
		return start;
	}

	/**
	 * Inserts folder ai into the group section by label. It scans up to the first ungrouped entry,
	 * comparing the label of each entry's group, and inserts before the first larger one;
	 * otherwise it inserts at that first ungrouped index. For example, [Games, Tools, Camera] with
	 * "Music" gives [Games, Music, Tools, Camera]. With no ungrouped entry and no larger label,
	 * pos stays 0.
	 */
	private static void sortGroup(ApplicationInfo ai){
		boolean added = false;
		int pos = 0;
		
		for(int i =0;i<mSorted.size();i++){
			if(mSorted.get(i).groupID.equals("0")){
				pos=i;
				break;
			}
			String tit = groups.get(mSorted.get(i).groupID).title;
			if(tit.compareToIgnoreCase(ai.title)>0){
				mSorted.add(i, ai);
				added = true;
				break;
			}
		}
		if(!added){
			mSorted.add(pos,ai);
		}
	}
	
	/**
	 * Sorts the given list in place and returns it, so the lists stored in groupItems change order
	 * too.
	 */
	private static ArrayList<ApplicationInfo> sortList(ArrayList<ApplicationInfo> arr){
		Collections.sort(arr,new titleComparator()); 
		return arr;
	}

	/**
	 * Inserts ai before the first ungrouped entry whose title is greater, ignoring case and
	 * skipping group entries; otherwise it appends ai. For example, ungrouped [Camera, Maps] with
	 * "Clock" gives [Camera, Clock, Maps].
	 */
	private static void sortPlace(ArrayList<ApplicationInfo> array, ApplicationInfo ai){
		boolean added = false;
		for(int i =0;i<array.size();i++){
			if(array.get(i).groupID.equals("0")){
	    		if((array.get(i).title.compareToIgnoreCase(ai.title)>0)){
	    			array.add(i, ai);
	    			added = true;
	    			break;
	    		}
			}
		}
		if(!added){
			array.add(ai);
		}
	}
	
	/**
	 * Replaces the whole map from the table; folders already known keep their objects, so those in
	 * mSorted stay findable.
	 */
	private static void createGroups(){
		HashMap<String,ApplicationInfo> known = groups;
		groups = new HashMap<String,ApplicationInfo>();
		Cursor c = DB.select("groups", null, " order by label asc");
		ApplicationInfo folder;
		c.moveToFirst();
		if(c.getCount()!=0){

		 int ik = 0;
		 for(ik=0;ik<c.getCount();ik++){
					folder = known.containsKey(c.getString(c.getColumnIndex("_id"))) ? known.get(c.getString(c.getColumnIndex("_id"))) : new ApplicationInfo();
					folder.action="";
					folder.color=c.getString(c.getColumnIndex("color"));
					folder.iconGroup=c.getString(c.getColumnIndex("icon"));
					// group "1" marks a folder, which toggleGroups relies on.
					folder.group="1";
					folder.groupID=c.getString(c.getColumnIndex("_id"));
					folder.title=c.getString(c.getColumnIndex("label")); 
					groups.put(folder.groupID, folder);
					c.moveToNext();
			}	
		}
		c.close();
	}

    
	/**
	 * Rebuilds hiddens and groupItems from the group_items rows and removes each matched app from
	 * all, which is changed and returned. For each row, only the first app with equal activity and
	 * pack is taken. A group_id of -1 hides it, a known group gets it as a member with the group's
	 * color, and an unknown group_id leaves it in all.
	 */
	private ArrayList<ApplicationInfo> replaceFromMain(ArrayList<ApplicationInfo> all){
		cval.clear();
		Cursor c = DB.select("group_items", null, "");
		c.moveToFirst();
		hiddens = new ArrayList<ApplicationInfo>();
		groupItems = new HashMap<String,ArrayList<ApplicationInfo>>();
		
		if(c.getCount()!=0){
		 int ik = 0;
		 for(ik=0;ik<c.getCount();ik++){
		  String pack = c.getString(c.getColumnIndex("pack"));
		  String action = c.getString(c.getColumnIndex("activity"));
		  int u = 0;
		  boolean exists = true;
		  
		  while(u<all.size()){
			  
		    if(all.get(u).action.equals(action)){
		     if(all.get(u).pack.equals(pack)){
		      exists = true;
		      String groupid = c.getString(c.getColumnIndex("group_id"));
		      if(groupid.equals("-1")){
		       hiddens.add(all.get(u));
		      } else{
		    	  
				  ApplicationInfo grouped = all.get(u);
				  ArrayList<ApplicationInfo> grp;	
				  if(groupItems.containsKey(groupid)){
					  grp = groupItems.get(groupid);
				  }else{
					  grp = new ArrayList<ApplicationInfo>();
				  }
				  
				  if(groups.containsKey(groupid)){
					  ApplicationInfo mgroup = groups.get(groupid);
					  grouped.color = mgroup.color;
					  grouped.iconGroup = "";
					  grouped.groupID = groupid;  
					  grp.add(grouped);
					  groupItems.put(groupid, grp);
				  }else{
					  exists = false;
				  }
		      }
		     
		      if(exists){
		       all.remove(u);
		      }
		      break;
		     }
		    }
		    u = u+1;
		   }
		  c.moveToNext();
		}
		 c.close();

		 return all;

		}else{
		 c.close();
		 return all;
		}
	}
    
	
    /**
     * Queries launcher activities once and caches them; reload forces a new query. The list is
     * cleared and refilled in place, so references to it see the new contents. Every entry starts
     * ungrouped, with color, group and groupID "0".
     */
    public ArrayList<ApplicationInfo> loadApplications(boolean reload) {
        if (reload || mApplications == null) {
            final PackageManager manager = act.getPackageManager();

            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
            // Sorted by display label, which is the order ungrouped apps keep in mSorted.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

            if (apps != null) {
                final int count = apps.size();

                if (mApplications == null) {
                    mApplications = new ArrayList<ApplicationInfo>(count);
                }
                mApplications.clear();

                for (int i = 0; i < count; i++) {
                    ApplicationInfo application = new ApplicationInfo();
                    ResolveInfo info = apps.get(i);
                    
                    // Leaves out activities whose package name ends with this code's own package
                    // name.
                    if(!(info.activityInfo.applicationInfo.packageName.endsWith("com.minetro.listener.app"))){
                    
                    application.title = info.loadLabel(manager).toString();
                    application.action = info.activityInfo.name;
                    application.pack = info.activityInfo.applicationInfo.packageName;
                    application.color = "0";
                    application.group = "0";
                    application.groupID = "0";
                    mApplications.add(application);
                    }
                }
            }
        }

        return mApplications;
    }
    
}
