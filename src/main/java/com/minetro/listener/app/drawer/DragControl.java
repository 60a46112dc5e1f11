package com.minetro.listener.app.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroupOverlay;

import java.util.ArrayList;

/**
 * Runs one drag at a time: a picture of the dragged view follows the finger in the window's
 * overlay, and on release the drop goes to the shown target under the finger.
 */
public class DragControl {

	public static final int DRAG_ACTION_MOVE = 0;

	public interface DragListener {
		void onDragStart(AppDragSource source, Object info, int dragAction);

		void onDragEnd();
	}

	/**
	 * Implemented by views that take drops; true when the drop was used.
	 */
	public interface DropTarget {
		boolean onDrop(AppDragSource source, Object dragInfo);
	}

	private Context mContext;
	private DragListener mListener;
	private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
	private boolean mDragging = false;
	private AppDragSource mDragSource;
	private Object mDragInfo;
	private BitmapDrawable mDragView;
	private ViewGroupOverlay mOverlay;
	private float mDownX, mDownY;
	private int mOffsetX, mOffsetY;
	private final int[] mCoords = new int[2];

	public DragControl(Context context) {
		mContext = context;
	}

	public void setDragListener(DragListener listener) {
		mListener = listener;
	}

	public void startDrag(View v, AppDragSource source, Object dragInfo, int dragAction) {
		if (!source.allowDrag()) {
			return;
		}
		mDragSource = source;
		mDragInfo = dragInfo;
		mDragging = true;
		if (mListener != null) {
			mListener.onDragStart(source, dragInfo, dragAction);
		}

		// picture of the view, kept where the finger went down
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		v.getLocationOnScreen(mCoords);
		mOffsetX = (int) mDownX - mCoords[0];
		mOffsetY = (int) mDownY - mCoords[1];
		View decor = ((Activity) mContext).getWindow().getDecorView();
		mOverlay = (ViewGroupOverlay) decor.getOverlay();
		mDragView = new BitmapDrawable(mContext.getResources(), b);
		mDragView.setAlpha(0xc0);
		mOverlay.add(mDragView);
		moveDragView(mDownX, mDownY);
	}

	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	public void removeAllDropTargets() {
		mDropTargets.clear();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return mDragging;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				drop(ev.getRawX(), ev.getRawY(), ev.getActionMasked() == MotionEvent.ACTION_UP);
				return true;
			}
			break;
		}
		return mDragging;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveDragView(ev.getRawX(), ev.getRawY());
			break;
		case MotionEvent.ACTION_UP:
			drop(ev.getRawX(), ev.getRawY(), true);
			break;
		case MotionEvent.ACTION_CANCEL:
			drop(ev.getRawX(), ev.getRawY(), false);
			break;
		}
		return true;
	}

	public boolean dispatchUnhandledMove(View focused, int direction) {
		return false;
	}

	private void moveDragView(float x, float y) {
		View decor = ((Activity) mContext).getWindow().getDecorView();
		decor.getLocationOnScreen(mCoords);
		int left = (int) x - mOffsetX - mCoords[0];
		int top = (int) y - mOffsetY - mCoords[1];
		mDragView.setBounds(left, top, left + mDragView.getBitmap().getWidth(),
				top + mDragView.getBitmap().getHeight());
		decor.invalidate();
	}

	private DropTarget findDropTarget(float x, float y) {
		for (int i = mDropTargets.size() - 1; i >= 0; i--) {
			View target = (View) mDropTargets.get(i);
			if (target.isShown()) {
				target.getLocationOnScreen(mCoords);
				if (x >= mCoords[0] && x < mCoords[0] + target.getWidth() && y >= mCoords[1]
						&& y < mCoords[1] + target.getHeight()) {
					return mDropTargets.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Ends the drag. A release over a target hands it the drop; the source then learns where it
	 * went, and the listener that the drag is over.
	 */
	private void drop(float x, float y, boolean release) {
		mDragging = false;
		mOverlay.remove(mDragView);
		mDragView = null;
		DropTarget target = release ? findDropTarget(x, y) : null;
		boolean success = false;
		if (target != null) {
			success = target.onDrop(mDragSource, mDragInfo);
		}
		mDragSource.onDropCompleted((View) target, success);
		if (mListener != null) {
			mListener.onDragEnd();
		}
		mDragSource = null;
		mDragInfo = null;
	}
}
