package com.minetro.listener.app.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.minetro.listener.app.AppDrawer;
import com.minetro.listener.app.R;

/**
 * One grid cell (root of R.drawable.application). It is dragged, and a folder or an item in a
 * group takes dropped apps into that group.
 */
public class DropView extends FrameLayout implements AppDragSource, DragControl.DropTarget {

	public boolean group = false;
	public String groupID = "0";
	public boolean inGroup = false;
	public int mCellNumber;
	public GridView mGrid;
	public boolean mEmpty = true;
	public ApplicationInfo ai;
	private DragControl mDragController;

	public DropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isGroup() {
		return group;
	}

	@Override
	public boolean allowDrag() {
		return !mEmpty;
	}

	@Override
	public void setDragController(DragControl dragger) {
		mDragController = dragger;
	}

	/**
	 * Whatever the drop did, the targets hide and the app grid comes back.
	 */
	@Override
	public void onDropCompleted(View target, boolean success) {
		AppDrawer.aAct.findViewById(R.id.appstripe).setVisibility(View.GONE);
		AppContentLoader.restoreView();
	}

	/**
	 * An app dropped on a folder, or on an item of a group, goes to that group; folders and
	 * ungrouped cells take nothing.
	 */
	@Override
	public boolean onDrop(AppDragSource source, Object dragInfo) {
		DropView dv = (DropView) dragInfo;
		if (dv == this || dv.isGroup() || !(group || inGroup)) {
			return false;
		}
		AppContentLoader.addToGroup(ai, dv.ai);
		return true;
	}
}
