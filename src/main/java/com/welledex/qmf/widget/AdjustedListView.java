/*
 * A ListView that takes over a touch gesture only when its own logic would intercept it and the
 * movement is more vertical than horizontal. Mostly sideways drags are left with the child view,
 * so horizontally scrolling children keep them. The check is a GestureDetector with a
 * scroll-direction listener, and the detector is not created in layout-editor preview.
 */
package com.welledex.qmf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class AdjustedListView extends ListView
{
	private GestureDetector gestureDetector;
	
	public AdjustedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			gestureDetector = new GestureDetector(context, new YScrollDetector());
	}
	
	public AdjustedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			gestureDetector = new GestureDetector(context, new YScrollDetector());
	}
	
	public AdjustedListView(Context context) {
		super(context);
		if (!isInEditMode())
			gestureDetector = new GestureDetector(context, new YScrollDetector());
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//No gesture detector is created in edit mode
		if (isInEditMode())
			return(super.onInterceptTouchEvent(ev));
		
		// Because && short-circuits, the detector only sees events the list already wants to
		// intercept. For example, a scroll of dx=12, dy=4 yields false, so the child keeps the
		// gesture.
		return(super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev));
	}
		
	// Return false if we're scrolling in the x direction  
	private class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A tie such as dx=5, dy=5 counts as horizontal and does not intercept.
			return(Math.abs(distanceY) > Math.abs(distanceX));
		}
	}
}
