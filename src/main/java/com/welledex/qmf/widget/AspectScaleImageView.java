package com.welledex.qmf.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View which scales itself to maintain its background image aspect ratio.
 */
public class AspectScaleImageView extends View
{
	public AspectScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AspectScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectScaleImageView(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable backgroundImage = getBackground();
		if (backgroundImage == null)
		{
			// Without a background there is no ratio to keep, so normal View measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		//Get width to fill the parent container
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		//Scale the height to keep the image's aspect ratio
		int height = backgroundImage.getIntrinsicHeight() * parentWidth / backgroundImage.getIntrinsicWidth();
		
		// Width always takes the spec size, whatever its mode. E.g. a 400x200 background with a
		// 1080 px spec gives 1080 x 540; integer division truncates.
		setMeasuredDimension(parentWidth, height);
	}
	
}
