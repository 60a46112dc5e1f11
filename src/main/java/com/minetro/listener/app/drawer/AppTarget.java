package com.minetro.listener.app.drawer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.minetro.listener.app.Groups;
import com.minetro.listener.app.utils.dbsUtil;

/**
 * The drawer's text drop targets, told apart by tag: "group", "delete" and "hide".
 */
public class AppTarget extends TextView implements DragControl.DropTarget {

	public AppTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * group: a folder is edited in Groups (group_id), a loose app starts a new group (itemInfo =
	 * pack|activity). delete: a folder is removed after confirmation, an item leaves its group, a
	 * loose app is offered for uninstall. hide: stored as a group_items row with group_id -1.
	 */
	@Override
	public boolean onDrop(AppDragSource source, Object dragInfo) {
		DropView dv = (DropView) dragInfo;
		Context con = getContext();
		String tag = (String) getTag();
		if (tag.equals("group")) {
			if (dv.isGroup()) {
				PreferenceManager.getDefaultSharedPreferences(con).edit()
						.putString("group_id", dv.groupID).commit();
			} else {
				PreferenceManager.getDefaultSharedPreferences(con).edit()
						.putString("itemInfo", dv.ai.pack + "|" + dv.ai.action).commit();
			}
			con.startActivity(new Intent(con, Groups.class));
		} else if (tag.equals("delete")) {
			if (dv.isGroup()) {
				AppContentLoader.removeGroupConfirm(dv.ai);
			} else if (dv.inGroup) {
				AppContentLoader.removeFromGroup(dv.ai);
			} else {
				con.startActivity(new Intent(Intent.ACTION_DELETE,
						Uri.fromParts("package", dv.ai.pack, null)));
			}
		} else if (tag.equals("hide")) {
			dbsUtil DB = new dbsUtil(con);
			if (!DB.isOpen()) {
				DB.openDB();
			}
			ContentValues cval = new ContentValues();
			cval.put("label", dv.ai.title);
			cval.put("pack", dv.ai.pack);
			cval.put("activity", dv.ai.action);
			cval.put("group_id", "-1");
			DB.insert("group_items", cval);
			AppContentLoader.hiddenAdd(dv.ai);
		}
		return true;
	}
}
