package com.welledex.qmf.widget.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Image;

import java.util.List;

/**
 * Extends a standard ViewPagerAdapter class to read Image entities and to display 
 * in scaled modes.
 */
public class ImagePagerAdapter extends PagerAdapter
{
	private List<Image> images;
	private AssetDecoder decoder;
	private OnClickListener imageClickListener;
	
	/**
	 * Any click events on this adapter's content can be intercepted by providing
	 * an OnClickListener here.
	 * <br /><br />
	 * The view for which the click event occurred will be passed in, and its tag 
	 * will contain the com.welledex.qmf.model.Image instance that was associated
	 * with the image being shown.
	 *  
	 * @param images a list of com.welledex.qmf.model.Image to provide bitmap data
	 * @param decoder an AssetDecoder instance used to load image bitmaps
	 * @param imageClickListener a handler for click events; may be null
	 */
	public ImagePagerAdapter(List<Image> images, AssetDecoder decoder, OnClickListener imageClickListener)
	{
		this.images=images;
		this.decoder=decoder;
		this.imageClickListener=imageClickListener;
	}
	
	/**
	 * @param images a list of com.welledex.qmf.model.Image to provide bitmap data
	 * @param decoder an AssetDecoder instance used to load image bitmaps
	 */
	public ImagePagerAdapter(List<Image> images, AssetDecoder decoder)
	{
		this(images, decoder, null);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Image image=images.get(position); 

		// The decoder may return null. The placeholder is then shown instead of the bitmap.
		Bitmap bitmap=decoder.loadImageAssetBitmap(image.getFileName());
		
		ImageView imageView=new ImageView(container.getContext());
		if(bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			imageView.setImageResource(R.drawable.image_placeholder);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The tag is the Image entity even when the placeholder was shown, so click handlers
		// always receive the model object.
		imageView.setTag(image);
		if(imageClickListener != null)
			imageView.setOnClickListener(imageClickListener);

		// The added view is also the page key returned to the pager. isViewFromObject relies on
		// that identity, and destroyItem casts the key back to a View.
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
