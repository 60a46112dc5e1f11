/*
 * A GridView with a high-quality drawing cache and no scroll bars. It switches column counts,
 * spacing and margins, and runs a staggered layout animation.
 */
package com.minetro.listener.app.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.GridLayoutAnimationController;
import android.widget.GridView;

public class AppGrid extends GridView {

	public AppGrid(Context context, AttributeSet att) {
		super(context, att);

			setDrawingCacheEnabled(true);
			setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);

	}

	/**
	 * A vert of 1 gives 5 columns; any other value gives 8.
	 */
	public void setCols(int vert){

		if(vert==1){
			setNumColumns(5); 
		}else{
			setNumColumns(8); 
		}
	}

	public void setMarginOn(boolean mar){
		float scale = getContext().getResources().getDisplayMetrics().density;
		// 5 dp in pixels, rounded: at density 2.0, 5 * 2 + 0.5 = 10.5, which becomes 10.
		int margin_dip = (int) (5 * scale + 0.5f);
		// The layout params must already be MarginLayoutParams, so the grid needs a parent first.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
		// mar true means no spacing and no margins; false means 5 dp for both.
		if(!mar){
			setHorizontalSpacing(margin_dip);
			setVerticalSpacing(margin_dip);
			
		}else{
			margin_dip=0; 
			setHorizontalSpacing(0);
			setVerticalSpacing(0);
		}
		
		p.bottomMargin=margin_dip;
		p.leftMargin = margin_dip;
		p.rightMargin = margin_dip;
		p.topMargin = margin_dip;
		setLayoutParams(p);

	}

	public void gridAnimate(Animation ani){

		// Each cell's start is delayed by a tenth of the animation's duration per column and per
		// row. When the animation ends, the grid scrolls smoothly back to the top.
		GridLayoutAnimationController cont = new GridLayoutAnimationController(ani,0.1f,0.1f);
		this.setLayoutAnimation(cont);
		this.getLayoutAnimation().start();
		this.setSelection(0);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {

				smoothScrollToPosition(0); 
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}

		});
	}
}
