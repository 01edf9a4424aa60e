package com.welledex.qmf.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.activity.generic.StandardContentActivity;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Address;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.AttractionCategory;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.model.MapMarker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.List;

/**
 * Shows one attraction: category badges, the description, content item buttons, map marker buttons
 * and a directions button.
 */
public class AttractionActivity extends StandardContentActivity<Attraction>
{
	/*	Extra items that can be passed via the intent */
	/** Pass true if we should not try to link to a map from here. */
	public static final String EXTRA_NO_MAP_LINK = "com.welledex.qmf.activity.AttractionActivity.EXTRA_NO_MAP_LINK";
	
	private static final int SPACE_BETWEEN_BADGES = 4;
	
	private View descriptionView;
	
	private static final String TAG = "AttractionActivity";

	private LoadTask loadTask;
	
	private boolean canLinkToMap;

	@Override
	protected void loadData(Uri dataUri)
	{
		//See if we have any additional info about content to be shown
		Bundle extras = getIntent().getExtras();
		// Missing extras or a false flag both leave map links on.
		if(extras != null && extras.getBoolean(EXTRA_NO_MAP_LINK) == true)
			canLinkToMap = false;
		else
			canLinkToMap = true;
		
		Long id = UriResolver.getAttractionIdFromUri(dataUri);
		if(id == null)
		{
			Log.e(TAG, "Activity was launched with an invalid or inappropriate data URI: " + dataUri.toString());
			finish();
		}
		else
		{
			loadTask = new LoadTask();
			loadTask.execute(id);
		}
	}

	@Override
	protected void reloadData(Uri dataUri, Attraction entity)
	{
		// refresh reads the attraction's own row alone, so its lists are read again from the new
		// data.
		entity.resetCategoryRefs();
		entity.resetContentItemRefs();
		super.reloadData(dataUri, entity);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void updateDisplay(Attraction entity)
	{
		ContentItem imageContentItem = entity.getPrimaryImageSet();

		//Undo any bindings from an earlier attraction
		getOptionsGroup().removeAllViews();
		
		//Figure out how wide we can make our badges
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Full display width in pixels is the budget for the single badge row.
		int displayWidth = display.getWidth();  // deprecated
		int px = dipsToPixels(SPACE_BETWEEN_BADGES);
		
		//Set the title
		CharSequence oldTitle = getSupportActionBar().getTitle();
		// The analytics screen is set only when the title changes, so redisplaying the same
		// attraction is not logged again.
		if(oldTitle == null || !oldTitle.equals(entity.getName()))
		{
			getSupportActionBar().setTitle(entity.getName());
			FirebaseAnalytics.getInstance(this).setCurrentScreen(this, entity.toString(), getClass().getSimpleName());
		}
		getTitleView().setText(entity.getName());
		
		//Show the image or image carousel
		if(updatePrimaryContentFragment(imageContentItem) == null)
		{
			getPrimaryContentGroup().setVisibility(View.GONE);
		}
		else
			getPrimaryContentGroup().setVisibility(View.VISIBLE);
		
		//Show a list of badges for each of the categories
		List<AttractionCategory> categories = entity.getSortedCategories();
		if(categories.size() > 0)
		{
			LinearLayout container = new LinearLayout(this);
			container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			container.setOrientation(LinearLayout.HORIZONTAL);
			// The row takes its drawable state from the options group.
			container.setDuplicateParentStateEnabled(true);
			container.setBackgroundResource(R.color.white);
			getOptionsGroup().addView(container);
			
			//Make sure we have room on the screen for the badges (skip if we don't)
			int maxWidth = displayWidth - px * 2;
			for(int i = 0; i < categories.size(); i++)
			{
				AttractionCategory category = categories.get(i);
				
				//Build a badge for this category and see if we have room for it
				BadgeView badge = new BadgeView(this);
				badge.setText(category.getName());
				badge.setBadgeBackgroundColor(category.getTintColorInt());
				// UNSPECIFIED measuring gives the badge's natural width before it is placed in a
				// layout.
				badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				// Each badge after the first also takes its left gap (px).
				maxWidth -= badge.getMeasuredWidth() + (i == 0 ? 0 : px);
				// Badges are not wrapped: the first one that overflows and every later one are
				// dropped.
				if(maxWidth < 0)
					break;
				
				//Configure the badge according to where it will go in the layout
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The first badge gets a double left gap to match the outer edge; later ones get
				// one gap.
				if(i == 0) //First in row
					layoutParams.setMargins(px * 2, px * 2, 0, px);
				else
					layoutParams.setMargins(px, px * 2, 0, px);
				badge.setLayoutParams(layoutParams);
				container.addView(badge);
				
				//Now we can finish putting the badge on the screen
				badge.setBackgroundDrawable(null);
				badge.show();
			}
		}
		
		//Replace any existing description field
		if(descriptionView != null)
		{
			getOptionsGroup().removeView(descriptionView);
			descriptionView = null;
		}
		if(entity.getDescriptionHtml() != null && entity.getDescriptionHtml().length() > 0)
			descriptionView = createDescriptionView(getOptionsGroup(), parseHtml(entity.getDescriptionHtml()));
		
		//Build buttons for any other images/media
		List<ContentItem> contentItems = entity.getSortedContentItems();
		boolean firstContentButton = true;
		for(int i = 0; i < contentItems.size(); i++)
		{
			ContentItem item = contentItems.get(i);
			//Skip the primary image
			if(item == imageContentItem)
				continue;
			
			//Increase the top margin of the first content button
			View button = createContentItemButton(getOptionsGroup(), item.getName(), null, item);
			// Only the first button actually created gets the extra margin; the skipped primary
			// image does not use it up.
			if(firstContentButton == true)
			{
				addTopMarginToView(button);
				firstContentButton = false;
			}
		}
		
		//Add a button to show the attraction on the map, if it's mapped
		if(entity.getLocation() != null && canLinkToMap == true)
		{
			List<MapMarker> markers = entity.getLocation().getMapMarkers();
			for(int i = 0; i < markers.size(); i++)
			{
				MapMarker marker = markers.get(i);
				View button = createMapMarkerButton(getOptionsGroup(), "Show on map",
						marker.getMapMarkerSet().getMap().getName(), marker);
				if(i == 0)
					addTopMarginToView(button);
			}
		}
		
		//Add a button to get directions there, if we have an address
		if(entity.getAddress() != null)
			addTopMarginToView(createMediaButton(getOptionsGroup(), R.drawable.icon_directions,
					"Get directions", entity.getAddress()));
	}

	@Override
	protected boolean onActionBarUpButtonPressed()
	{
		goToHomeActivity();
		return true;
	}
	
	@Override
	protected void handleButtonClickWithTag(Object tag)
	{
		if(tag instanceof ContentItem)
		{
			ContentItem item = (ContentItem)tag;
			if(item.getType().equals("url"))
			{
				Uri url = item.getContentUri();
				if(url != null)
					launchUri(url);
			}
			else
			{
				//Open the content item activity
				launchUri(UriResolver.getUriForContentItemWithId(item.getId()));
			}
			return;
		}
		else if(tag instanceof Address)
		{
			// The address is URI-encoded as the daddr value, e.g. "1 Main St" becomes
			// "1%20Main%20St".
			launchUri(Uri.parse("https://maps.google.com/maps?daddr=" + Uri.encode(((Address)tag).getCompleteAddressString())));
			return;
		}
		
		super.handleButtonClickWithTag(tag);
	}
	
	/**
	 * Loads the attraction by ID; a missing row closes the activity.
	 */
	private class LoadTask extends DataQueryTask<Long, Void, Attraction>
	{
		@Override
		protected Attraction doQuery(DaoSession daoSession, Long... params)
		{
			return daoSession.getAttractionDao().load(params[0]);
		}
		
		@Override
		protected void onPostExecute(Attraction result)
		{
			if(result == null)
			{
				Log.e(TAG, "Attraction not found.");
				finish();
			}
			else
				setEntity(result);
		}
	}

}
