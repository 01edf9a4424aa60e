package com.welledex.qmf.fragment.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.widget.adapter.ImagePagerAdapter;

/**
 * Pages through an item's images. When inline, a click opens the item full screen at the current
 * image.
 */
public class ImageContentFragment extends ContentFragment
	implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	private ProgressBar progressBar;
	private ViewPager viewPager;
    
    private int currentIndex = 0;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.frag_image_content, container, false);
		
		progressBar = view.findViewById(R.id.progress_bar);
		viewPager = view.findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(this);
		
		return view;
	}
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	
	@Override
	public void onPageSelected(int position)
	{
		currentIndex = position;
	}
    
	@Override
	protected void updateDisplay(ContentItem contentItem)
	{
		progressBar.setVisibility(View.GONE);
		
		// The old adapter and pages are cleared first, so no pages from the previous item remain.
		viewPager.setAdapter(null);
		viewPager.removeAllViews();
		viewPager.setAdapter(new ImagePagerAdapter(
				contentItem.getSortedImages(), new AssetDecoder(getActivity()), this));
		// currentIndex survives redisplay if it is still within the new image count. Otherwise the
		// pager shows the first image, and the index follows it.
		if((currentIndex >= 0)&&(currentIndex < contentItem.getImages().size()))
			viewPager.setCurrentItem(currentIndex);
		else
			currentIndex = 0;
	}
	
	@Override
	public void onClick(View view)
	{
		//Launches content into a full screen view on click
		if(isInline())
			getAppActivity().launchUri(UriResolver.getUriForContentItemWithId(getContentItem().getId(), currentIndex));
	}
	
	/**
	 * Returns the index of the image currently on display.
	 */
	public int getCurrentImageIndex()
	{
		return currentIndex;
	}
	
	/**
	 * Sets the index of the image currently on display. As long as the index is within range, the
	 * display will be updated automatically.
	 */
	public void setCurrentImageIndex(int currentImageIndex)
	{
		ContentItem item = getContentItem();
		// With no item or an out-of-range index, the call is ignored and the index is unchanged.
		if((item == null)||(currentImageIndex < 0)||(currentImageIndex >= item.getImages().size()))
			return;
		currentIndex = currentImageIndex;
		// Before views exist, the index is only stored. updateDisplay applies it later.
		if(viewPager != null)
			viewPager.setCurrentItem(currentIndex);
	}
}
