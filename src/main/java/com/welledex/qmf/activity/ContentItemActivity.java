package com.welledex.qmf.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.welledex.qmf.AppActivity;
import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.fragment.content.AudioContentFragment;
import com.welledex.qmf.fragment.content.ContentFragment;
import com.welledex.qmf.fragment.content.ImageContentFragment;
import com.welledex.qmf.fragment.content.TextContentFragment;
import com.welledex.qmf.fragment.content.VideoContentFragment;
import com.welledex.qmf.model.ContentItem;

/**
 * Displays large-scale view of a piece of content.
 */
public class ContentItemActivity extends AppActivity
{
	private LoadTask loadTask;
	private ContentItem entity;
	private ProgressBar progressBar;
	/**
	 * Image to start on, from the URI's "index" parameter; used once by a newly created image
	 * fragment, then reset to 0.
	 */
	private int initialIndex;
	
	/**
	 * Type of the fragment now shown; saved across recreation so a restored fragment of the same
	 * type is reused.
	 */
	private String contentType;
	
	private static final String TAG = "ContentItemActivity";
	private static final String STATE_CONTENT_TYPE = "ContentItemActivity.ContentType";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_content_item);
		
		progressBar = findViewById(R.id.progress_bar);
		
		loadData(getIntent().getData());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString(STATE_CONTENT_TYPE, contentType);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		contentType = savedInstanceState.getString(STATE_CONTENT_TYPE);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		// A load still running would otherwise update this destroyed activity when it ends.
		if(loadTask != null)
			loadTask.cancel(false);
		super.onDestroy();
	}
	
	@Override
	protected void onDataSetUpdated()
	{
		// Only refreshes after the first load has finished; before that, the pending load shows
		// current data.
		if(entity != null)
			reloadData(getIntent().getData());
		
		super.onDataSetUpdated();
	}
	
	private ContentFragment getContentFragment()
	{
		return (ContentFragment)getSupportFragmentManager().findFragmentById(R.id.primary_content_group);
	}
	
	private void updateDisplay()
	{
		progressBar.setVisibility(View.GONE);
		
		//Set the title
		getSupportActionBar().setTitle(entity.getName());
		
		//Determine which type of fragment we need for the new content
		ContentFragment currentFragment = getContentFragment();
		final String newContentType = entity.getType();
		ContentFragment newFragment = null;
		// A new fragment is made only when none exists, the shown type is unknown, or the type
		// changed; otherwise the existing one gets the new item.
		if(currentFragment == null || contentType == null || !contentType.equals(newContentType))
		{
			if(newContentType.equals("video"))
				newFragment = new VideoContentFragment();
			else if(newContentType.equals("audio"))
				newFragment = new AudioContentFragment();
			else if(newContentType.equals("image"))
				newFragment = new ImageContentFragment();
			else if(newContentType.equals("text"))
				newFragment = new TextContentFragment();
			
			FragmentManager fm = getSupportFragmentManager();
			// A type other than video, audio, image or text closes the activity. State loss is
			// allowed, so a load that ends while the activity is in the background still shows.
			if(currentFragment != null && newFragment != null)
				fm.beginTransaction().replace(R.id.primary_content_group, newFragment).commitAllowingStateLoss();
			else if(newFragment != null)
				fm.beginTransaction().add(R.id.primary_content_group, newFragment).commitAllowingStateLoss();
			else
				finish();
			
			contentType = newContentType;
			currentFragment = newFragment;
		}
		
		//Hand off the data to the fragment
		if(currentFragment != null)
		{
			currentFragment.setContentItem(entity);
			// Only a newly created image fragment gets the start index, so a refresh does not jump
			// back to it.
			if(newFragment instanceof ImageContentFragment)
			{
				if(initialIndex > 0)
				{
					((ImageContentFragment)newFragment).setCurrentImageIndex(initialIndex);
					initialIndex = 0;
				}
			}
		}
	}
	
	private void loadData(Uri dataUri)
	{
		//Parse the ID out
		Long id = UriResolver.getContentItemIdFromUri(dataUri);
		if(id == null)
		{
			Log.e(TAG, "Activity was launched with an invalid or inappropriate data URI: " + dataUri.toString());
			finish();
			return;
		}
		
		//See which content item we are to start on
		String indexStr = dataUri.getQueryParameter("index");
		if(indexStr != null)
			initialIndex = Integer.parseInt(indexStr);
		
		loadTask = new LoadTask();
		loadTask.execute(id);
	}
	
	private void reloadData(Uri dataUri)
	{
		try
		{
			// If the refresh fails for any reason, such as a deleted row, the activity closes. The
			// refresh reads the item's own row alone, so its images are read again too.
			entity.refresh();
			entity.resetImages();
			updateDisplay();
		}
		catch(Exception e)
		{
			finish();
		}
	}
	
	private class LoadTask extends DataQueryTask<Long, Void, ContentItem>
	{
		@Override
		protected ContentItem doQuery(DaoSession daoSession, Long... params)
		{
			return daoSession.getContentItemDao().load(params[0]);
		}
		
		@Override
		protected void onPostExecute(ContentItem result)
		{
			if(result == null)
			{
				Log.e(TAG, "Content item not found.");
				finish();
			}
			else
			{
				entity = result;
				updateDisplay();
			}
		}
	}

}
