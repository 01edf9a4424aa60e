package com.welledex.qmf.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Replacement for the stock-Android ViewPager class which implements the ability to have the pages
 * automatically scroll through at a regular interval.
 */
public class AnimatingViewPager extends ViewPager
{
	private long slideIntervalMs = 3000;
	private int slideDurationMs = 750;
	
	private Handler animationHandler = new Handler();
	private boolean isAnimating = false;
	/**
	 * Generation counter. Each posted runnable captures the value at posting time and stops once
	 * it has changed.
	 */
	private int animatorId = 0;
	
	private boolean useCustomDuration = false;

	public AnimatingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AnimatingViewPager(Context context) {
		super(context);
		init();
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		//Cancel animation on touch
		stopAnimating();
		
		// Auto-advance does not restart by itself after a touch.
		return super.onInterceptTouchEvent(event);
	}
	
	/**
	 * Starts automatically scrolling the pages through at the animation interval. If the currently
	 * displayed page is the last page, move back to the beginning.
	 */
	public void startAnimating()
	{
		// Calling again while running does nothing, so only one chain of runnables exists.
		if (!isAnimating)
		{
			isAnimating = true;
			scheduleAnimation();
		}
	}
	
	/**
	 * Cancels any existing animation without changing which page is currently shown.
	 */
	public void stopAnimating()
	{
		if (isAnimating)
		{
			// After a quick stop then start, the old runnable sees a stale id and exits, so two
			// chains never run together.
			isAnimating = false;
			animatorId++;//Cancel any previously-posted runnable
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Auto-advance that was running when the pager was detached goes on.
		if (isAnimating)
		{
			animationHandler.removeCallbacksAndMessages(null);
			scheduleAnimation();
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// A detached pager posts nothing more, so it no longer keeps itself and its context alive.
		animationHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Returns true if currently in the middle of a series of page animations.
	 */
	public boolean isAnimating()
	{
		return isAnimating;
	}
	
	/**
	 * Returns the number of milliseconds between transitions from one page to the next when calling
	 * startAnimating().
	 */
	public long getAnimationInterval()
	{
		return slideIntervalMs;
	}
	
	/**
	 * Sets the number of milliseconds between transitions from one page to the next when calling
	 * startAnimating().
	 */
	public void setAnimationInterval(long intervalMs)
	{
		slideIntervalMs = intervalMs;
	}
	
	/**
	 * Returns the number of milliseconds that each slide transition from one page to the next should
	 * take when calling startAnimating().
	 */
	public int getAnimationDuration()
	{
		return slideDurationMs;
	}
	
	/**
	 * Sets the number of milliseconds that each slide transition from one page to the next should
	 * take when calling startAnimating().
	 */
	public void setAnimationDuration(int durationMs)
	{
		slideDurationMs = durationMs;
	}
	
	
	/**
	 * Called by the constructors to initialize state.
	 */
	private void init()
	{
        //Replace the ViewPager's scroller so the page scroll speed can be forced to slideDurationMs
        try {
            Field mScroller;
            // "mScroller" is a private ViewPager field, looked up by name. If the lookup or
            // assignment fails, the stock scroller stays and animateToItem uses ViewPager's
            // default duration.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new CustomScroller(getContext(), new AccelerateDecelerateInterpolator()));
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
	}
	
	/**
	 * Posts a Handler to cause the next animation to be scheduled after slideIntervalMs milliseconds.
	 */
	private void scheduleAnimation()
	{
		// Captured so the runnable can tell whether it has been superseded.
		final int myId = animatorId;
		animationHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				//Ensure that we are supposed to be animating and that this runnable wasn't cancelled
				if (!isAnimating || animatorId != myId)
					return;
				
				//* If the current view is the last page, jump back to the first page.
				//* Otherwise, animate to the next page.
				//Then, schedule the next animation.
				PagerAdapter adapter = getAdapter();
				if (adapter != null)
				{
					int numItems = adapter.getCount();
					if (numItems > 0)
					{
						int currentItem = getCurrentItem();
						int nextItem = currentItem + 1;
						
						// Moving past the last page wraps to 0 without animation; e.g. with 3
						// pages, page 2 goes to 0.
						if (nextItem >= numItems)
						{
							setCurrentItem(0, false);//Go back to first page without animation
						}
						else
						{
							animateToItem(nextItem);
						}
					}
				}
				
				// Rescheduled even when the adapter is missing or empty, so the loop keeps polling
				// until stopped.
				scheduleAnimation();
			}
			
		}, slideIntervalMs);
	}
	
	/**
	 * Triggers a single animation to the requested page index.
	 */
	public void animateToItem(int newItem)
	{
		// The flag is set only for this call, so the custom duration applies only if ViewPager
		// starts its scroll inside setCurrentItem. Swipes keep the normal duration.
		useCustomDuration = true;
		setCurrentItem(newItem, true);
		useCustomDuration = false;
	}
	
    
    /**
     * Installed by init. Overrides scroll durations only while useCustomDuration is set.
     */
    private class CustomScroller extends Scroller {

        public CustomScroller(Context context) {
            super(context);
        }

        public CustomScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration during custom animations, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 
            		useCustomDuration ? slideDurationMs : duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Use fixed duration during custom animations
        	if (useCustomDuration)
        		super.startScroll(startX, startY, dx, dy, slideDurationMs);
        	else
        		super.startScroll(startX, startY, dx, dy);
        }
    }
}
