/*
 * Builds a popup bubble entirely in code. It is a horizontal row with a rounded gradient
 * background that holds a bold white label and, optionally, a chevron image. With the chevron
 * enabled, taps on the chevron and anywhere on the annotation go through one click listener. That
 * listener forwards to whatever OnDetailButtonTapListener was set through setListener, and does
 * nothing if none was set. transitionIn plays a scale-and-fade pop-in anchored at the bottom
 * centre. Nub draws a fixed 20x15 downward-pointing triangle.
 */
package com.welledex.qmf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welledex.qmf.R;

/**
 * A popup-style annotation with description text and an optional detail button.
 */
public class Annotation extends RelativeLayout
{
	/**
	 * Read at click time rather than captured at construction, so it can be set or replaced
	 * whenever convenient.
	 */
	private OnDetailButtonTapListener listener;
	
	private View.OnClickListener detailButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (listener != null)
				listener.onDetailButtonTap(Annotation.this);
		}
	};

	public Annotation(Context context, String labelText, boolean hasDetailButton)
	{
		super(context);
		
		//Main annotation area
		LinearLayout rowLayout = new LinearLayout(context);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable gradient = new GradientDrawable(
		        GradientDrawable.Orientation.TOP_BOTTOM,
		        new int[] {0xE6888888,0xff000000});
		gradient.setCornerRadius(6f);
		gradient.setStroke(2, 0xdd000000);
		rowLayout.setBackgroundDrawable(gradient);
		rowLayout.setId(1);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The padding, margins and maximum label width in this constructor are raw pixel values,
		// not density-scaled ones.
		rowLayout.setPadding(10, 10, 10, 10);
		addView(rowLayout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		//Label
		LinearLayout labelContainer = new LinearLayout(context);
		labelContainer.setGravity(Gravity.CENTER_VERTICAL);
		labelContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayout.setMargins(12, 0, 12, 0);
		rowLayout.addView(labelContainer, labelLayout);
		TextView label = new TextView(getContext());
		label.setTextColor(0xffffffff);
		label.setTextSize(15.0f);
		label.setMaxWidth(250);
		label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		label.setText(labelText);
		labelContainer.addView(label);
		
		//Detail button
		if (hasDetailButton)
		{
			ImageView detailButton = new ImageView(context);
			detailButton.setImageResource(R.drawable.chevron_circle);
			detailButton.setOnClickListener(detailButtonClickListener);
			rowLayout.addView(detailButton);
			
			// The whole annotation shares the chevron's listener, so a tap anywhere reports the
			// same event. Without a detail button, the annotation is not made clickable at all.
			setClickable(true);
			setOnClickListener(detailButtonClickListener);
		}
		
	}
	
	
	/**
	 * Plays the animation which causes the annotation to appear to pop up into place from its bottom edge.
	 */
	public void transitionIn()
	{
		// The pivot at 0.5 and 1.0 of its own size is the bottom centre, so the bubble grows
		// upward from its bottom edge. An overshoot tension of 1.2 briefly passes full size before
		// settling.
		ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		anim.setInterpolator(new OvershootInterpolator(1.2f));
		anim.setDuration(250);
		
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(200);
		
		// Passing false keeps each animation's own interpolator, so the fade does not overshoot.
		// The 200 ms fade finishes before the 250 ms scale.
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(anim);
		animSet.addAnimation(fade);
		
		startAnimation(animSet);
	}
	
	
	public OnDetailButtonTapListener getListener() {
		return listener;
	}


	public void setListener(OnDetailButtonTapListener listener) {
		this.listener = listener;
	}


	/**
	 * Interface for forwarding discrete button-press events up from the Annotation. A listener can
	 * be attached by passing this into Annotation.setListener().
	 */
	public static interface OnDetailButtonTapListener
	{
		void onDetailButtonTap(Annotation source);
	}
	
	
	/**
	 * A View used to draw a triangle on the bottom of the annotation to "point" at an object on
	 * the map.
	 */
	private static class Nub extends View
	{
		private Paint paint;
		private Path path;
		
		public Nub(Context context)
		{
			super(context);
			
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff000000);
			paint.setAntiAlias(true);
			
			path = new Path();
			// Starting from the origin, the path traces the points (0,0), (20,0) and (10,15), a
			// triangle pointing down. It fits exactly inside the size set in onMeasure.
			path.lineTo(20f, 0f);
			path.lineTo(10f, 15f);
			path.close();
		}
		
		@Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores both measure specs and always reports 20 by 15 pixels, whatever the parent
			// offers.
			setMeasuredDimension(20, 15);
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			canvas.drawPath(path, paint);
			super.onDraw(canvas);
		}
	}
}
