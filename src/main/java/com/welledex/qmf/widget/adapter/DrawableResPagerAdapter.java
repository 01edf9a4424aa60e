package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.welledex.qmf.R;

import java.util.List;

/**
 * Extends a standard ViewPagerAdapter class to use Drawables.
 */
public class DrawableResPagerAdapter extends PagerAdapter
{
	/**
	 * The list is kept by reference, not copied. Later changes to it need notifyDataSetChanged
	 * before the pager sees them.
	 */
	private List<Integer> images;
	private Context context;
	private OnClickListener imageClickListener;

	/**
	 * Any click events on this adapter's content can be intercepted by providing
	 * an OnClickListener here.
	 * <br /><br />
	 * The view for which the click event occurred will be passed in, and its tag 
	 * will contain the android.graphics.drawable.Drawable instance being shown.
	 *  
	 * @param images a list of resource ids for the image drawables to display
	 * @param context the current context
	 * @param imageClickListener a handler for click events; this may be null
	 */
	public DrawableResPagerAdapter(List<Integer> images, Context context, OnClickListener imageClickListener)
	{
		this.images=images;
		this.context=context;
		this.imageClickListener=imageClickListener;
	}
	
	/**
	 * @param images a list of resource ids for the image drawables to display
	 * @param context the current context
	 */
	public DrawableResPagerAdapter(List<Integer> images, Context context)
	{
		this(images, context, null);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// position runs from 0 to getCount()-1.
		Integer resId = images.get(position); 

		Drawable drawable = context.getResources().getDrawable(resId);
		
		ImageView imageView = new ImageView(container.getContext());
		if(drawable != null)
			imageView.setImageDrawable(drawable);
		else
			imageView.setImageResource(R.drawable.image_placeholder);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The tag holds the loaded Drawable, or null when the placeholder was shown. Click
		// handlers reading the tag must allow for null.
		imageView.setTag(drawable);
		if(imageClickListener != null)
			imageView.setOnClickListener(imageClickListener);

		// The added view is also the page key returned to the pager. That is why isViewFromObject
		// compares by identity and destroyItem can cast the key back to a View.
		container.addView(imageView);
		return imageView;
	}
	
	@Override
	public void destroyItem(ViewGroup collection, int position, Object view)
	{
		collection.removeView((View) view);
	}

	@Override
	public int getCount()
	{
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Identity works because instantiateItem returns the view itself as the key.
		return view == object;
	}
}
