/*
 * ListView that can draw an IndexScroller over itself when fast scrolling is turned on.
 * setFastScrollEnabled creates the scroller, or hides and drops it, and draw, onTouchEvent,
 * setAdapter and onSizeChanged forward to it only while it exists, so an adapter or size set
 * before enabling is not passed on by those methods. Touch events go to the scroller first; if it
 * does not consume one, a gesture detector shows the scroller on a fling, and then the list
 * handles the event itself. onInterceptTouchEvent claims mostly vertical drags that travel past
 * the touch slop.
 */
package com.welledex.qmf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that can overlay an index bar (IndexScroller) for fast scrolling.
 */
public class IndexableListView extends ListView {
    private boolean isFastScrollEnabled;
    /**
     * Non-null only while fast scroll is enabled; every use checks for null first.
     */
    private IndexScroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Distance in pixels a finger must travel before a move counts as a drag, already scaled to
     * the screen density.
     */
    private int touchSlop;
    private float startY;
    private float lastX, lastY;

    public IndexableListView(Context context) {
        super(context);
        isFastScrollEnabled = false;
        scroller = null;
        gestureDetector = null;
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isFastScrollEnabled = false;
        scroller = null;
        gestureDetector = null;
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isFastScrollEnabled = false;
        scroller = null;
        gestureDetector = null;
        init();
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean isFastScrollEnabled() {
        return isFastScrollEnabled;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        isFastScrollEnabled = enabled;
        if (isFastScrollEnabled) {
            // Reuses an existing scroller, so enabling twice keeps its current state.
            if (scroller == null)
                scroller = new IndexScroller(getContext(), this);
        } else {
            if (scroller != null) {
                scroller.hide();
                scroller = null;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Overlay index bar
        if (scroller != null)
            scroller.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Intercept ListView's touch event
        if (scroller != null && scroller.onTouchEvent(event))
            return true;

        // Created lazily on the first touch that gets past the scroller and kept for later events.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (scroller != null)
                        scroller.show();
                    // The default listener returns false, so the fling is not marked consumed; the
                    // detector's result is ignored anyway and the list still scrolls.
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

            });
        }
        gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Handle ListView touch events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // lastX, lastY and startY are set only on the down event, so the move checks below
                // compare the whole travel since the finger went down.
                startY = lastY;
                break;

            case MotionEvent.ACTION_MOVE:
                float newX = event.getX();
                float newY = event.getY();
                final float dX = Math.abs(newX - lastX);
                final float dY = Math.abs(newY - lastY);
                final float dYSinceDown = newY - startY;
                // Takes over the gesture when the travel since the down is more vertical than
                // horizontal and the vertical travel exceeds the slop: with a 16 px slop, 5 px
                // across and 20 px down returns true, while 30 across and 20 down does not.
                if (dY > dX && Math.abs(dYSinceDown) > touchSlop) {
                    return true;
                }
                break;
        }
        // The list records its own down state here too, so a drag it takes over scrolls it and a
        // tap stops a fling.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // Bind the adapter to the representation of the index bar
        if (scroller != null)
            scroller.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Lay out the index bar
        if (scroller != null)
            scroller.onSizeChanged(w, h, oldw, oldh);
    }
}
