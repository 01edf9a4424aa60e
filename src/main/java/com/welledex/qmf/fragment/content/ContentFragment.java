package com.welledex.qmf.fragment.content;

import android.os.Bundle;
import android.util.Log;

import com.welledex.qmf.AppFragment;
import com.welledex.qmf.model.ContentItem;

/**
 * Holds the item to show and calls updateDisplay once the fragment's views exist.
 */
public abstract class ContentFragment extends AppFragment
{
	private ContentItem contentItem;
	private boolean isInline;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		//Content fragments use an empty tracking screen name
		setTrackingScreenName("");
		
		// An item set before the fragment was added is displayed here.
		if(contentItem != null)
			updateDisplay(contentItem);
	}
	
	@Override
	public void onDataSetUpdated()
	{
		super.onDataSetUpdated();
		
		//Reload the content item from the updated data set and redisplay it
		ContentItem item = getContentItem();
		if(item != null)
		{
			// If refresh fails, the previous display is kept.
			try
			{
				item.refresh();
			}
			catch(Exception e)
			{
				Log.e(getClass().getSimpleName(), "Unable to refresh content item.", e);
				return;
			}
			updateDisplay(item);
		}
	}
	
	public ContentItem getContentItem()
	{
		return contentItem;
	}
	
	public void setContentItem(ContentItem item)
	{
		// Passing the same instance does not redisplay. Changed data comes through
		// onDataSetUpdated.
		if(item == contentItem)
			return;
		
		contentItem = item;
		// Before the fragment is added, display waits for onActivityCreated.
		if(isAdded())
			updateDisplay(contentItem);
	}
	
	public boolean isInline()
	{
		return isInline;
	}
	
	public void setInline(boolean isInline)
	{
		this.isInline = isInline;
	}
	
	/**
	 * Performs fragment-specific tasks needed to display the content.
	 * @param contentItem The item to display.
	 */
	protected abstract void updateDisplay(ContentItem contentItem);
}
