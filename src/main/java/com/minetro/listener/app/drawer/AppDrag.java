/*
 * A layout that hands key, touch and move events to a DragControl. As that controller's
 * DragListener, it registers drop targets when a drag starts and clears them when it ends.
 * setDragController must be called before any event arrives.
 */
package com.minetro.listener.app.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.minetro.listener.app.AppDrawer;
import com.minetro.listener.app.R;

public class AppDrag extends RelativeLayout implements DragControl.DragListener

{
	 DragControl mDragController;
	 GridView mGridView ;

	    public AppDrag(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public void setDragController(DragControl dragController) {
	        mDragController = dragController;
	    }

	    @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
	        return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	    }

	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        // Interception is tried only after the drawer has finished loading and its grid has
	        // children. An exception from the controller is swallowed, and the touch is then not
	        // intercepted.
	        boolean intercepted = false;
	        if((!AppDrawer.loading)&&(AppDrawer.gv!=null)&&(AppDrawer.gv.getChildCount()!= 0)){
	            try {
	                intercepted = mDragController.onInterceptTouchEvent(ev);
	            } catch (Exception e) {}
	        }
	        return intercepted;
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent ev){
	        return mDragController.onTouchEvent(ev);
	    }

	    @Override
	    public boolean dispatchUnhandledMove(View focused, int direction) {
	        return mDragController.dispatchUnhandledMove(focused, direction);
	    }

    public GridView getGridView() {
        return mGridView;
    }
    
    public void setGridView(GridView newValue) {
        mGridView = newValue;
    }
    
    @Override
    public void onDragStart(AppDragSource source, Object info, int dragAction) {

        // While helperOn is set, the helper grid is the drop area; otherwise the main grid is.
        mGridView = AppContentLoader.helperOn? (GridView) AppDrag.this.findViewById(R.id.appgrid_helper):(GridView) AppDrag.this.findViewById(R.id.appgrid);      
        if (mGridView != null) {          
					int numVisibleChildren = mGridView.getChildCount();
					// Only the visible children are registered, and each must be a DropView.
					for (int i = 0; i < numVisibleChildren; i++) {

						DropView view = (DropView) mGridView.getChildAt(i);
						mDragController.addDropTarget(view);

					}
				}

				View setGroupView = AppDrag.this.findViewById(R.id.set_group);
				View deleteView = AppDrag.this.findViewById(R.id.app_delete);
				View hideView = AppDrag.this.findViewById(R.id.app_hide);

				// The group, delete and hide views become targets when present in this layout, and
				// each must be an AppTarget.
				if (setGroupView != null) {
					mDragController.addDropTarget((AppTarget) setGroupView);
				}

				if (deleteView != null) {
					mDragController.addDropTarget((AppTarget) deleteView);
				}
				if (hideView != null) {
					mDragController.addDropTarget((AppTarget) hideView);
				}
			}

    @Override
    public void onDragEnd() {
        // Every target from onDragStart is dropped, so the next drag registers the children shown
        // at that time.
        mDragController.removeAllDropTargets();
    }
}
