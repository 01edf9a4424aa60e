package com.welledex.qmf.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.activity.generic.StandardContentActivity;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.fragment.content.AudioContentFragment;
import com.welledex.qmf.fragment.content.ContentFragment;
import com.welledex.qmf.fragment.content.ImageContentFragment;
import com.welledex.qmf.fragment.content.VideoContentFragment;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.model.Story;
import com.welledex.qmf.model.StoryContent;

import java.util.List;

/**
 * Displays a page with a primary multimedia view at the top, and links to other multimedia views
 * associated with the story below that.
 */
public class StoryActivity extends StandardContentActivity<Story> {
	
	private static final String TAG = "StoryActivity";
	
	private static final String STATE_PRIMARY_CONTENT_TYPE = "StoryActivity.PrimaryContentType";
	
	public static final String EXTRA_NO_MAP_LINK
		= "com.welledex.qmf.activity.StoryActivity.EXTRA_NO_MAP_LINK";
		
	private LoadTask loadTask;
	private View descriptionView;
	private boolean canLinkToMap;
	private String primaryContentType;
	
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		// The primary content type is saved so that after recreation the fragment the
		// FragmentManager restores is kept when the type still matches.
		icicle.putString(STATE_PRIMARY_CONTENT_TYPE, primaryContentType);
		super.onSaveInstanceState(icicle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		primaryContentType = icicle.getString(STATE_PRIMARY_CONTENT_TYPE);
		super.onRestoreInstanceState(icicle);
	}
	
	@Override
	protected void onDestroy() {
		// A query still running would otherwise update this destroyed activity when it ends.
		if (loadTask != null)
			loadTask.cancel(false);
		super.onDestroy();
	}
	
	@Override
	protected void loadData(Uri dataUri) {
		Bundle args = getIntent().getExtras();
		// Missing extras or an absent flag leave map linking allowed.
		if (args != null && args.getBoolean(EXTRA_NO_MAP_LINK))
			canLinkToMap = false;
		else
			canLinkToMap = true;
		
		Long storyId = UriResolver.getStoryIdFromUri(dataUri);
		if (storyId == null) {
			Log.e(TAG, "Activity was launched with an invalid or inappropriate data URI: "+dataUri.toString());
			finish();
		}
		else {
			loadTask = new LoadTask();
			loadTask.execute(storyId);
		}
	}
	
	@Override
	protected void reloadData(Uri dataUri, Story entity) {
		// refresh reads the story's own row alone, so its content items are read again from the
		// new data.
		entity.resetContentItemRefs();
		super.reloadData(dataUri, entity);
	}
	
	@Override
	protected void updateDisplay(Story entity) {
		List<StoryContent> contentRefs = getEntity().getContentItemRefs();
		// A story with no content items has nothing to show and closes.
		if (contentRefs.isEmpty()) {
			finish();
		}
		else {
			// The first content ref is always the primary item; the others become buttons starting
			// at index 1.
			ContentItem primaryContentItem = contentRefs.get(0).getContentItem();
			String primaryContentItemType = primaryContentItem.getType();

			getOptionsGroup().removeAllViews();
			setHasTitle(false);
			getSupportActionBar().setTitle(entity.getName());
			
			// No fragment exists for text or url items, so the primary area is hidden for them.
			ContentFragment pcf = updatePrimaryContentFragment();
			if (pcf == null)
				getPrimaryContentGroup().setVisibility(View.GONE);
			else
				getPrimaryContentGroup().setVisibility(View.VISIBLE);
			
			if (descriptionView != null) {
				getOptionsGroup().removeView(descriptionView);
				descriptionView = null;
			}
			// A text primary item shows its own body in place of the story description.
			if (primaryContentItemType.equals("text")) {
				descriptionView = createDescriptionView(getOptionsGroup(),
					parseHtml(primaryContentItem.getBodyHtml()));
			}
			else {
				String descText = entity.getDescriptionHtml();
				if (descText != null && descText.length() > 0) {
					Spanned description = parseHtml(descText);
					descriptionView = createDescriptionView(getOptionsGroup(), description);
				}
			}
			
			// A url primary item has no fragment, so it appears as a button in the options area.
			if (primaryContentItem.getType().equals("url")) {
				View urlButton = createContentItemButton(getOptionsGroup(),
					primaryContentItem.getName(), null, primaryContentItem);
				addTopMarginToView(urlButton);
			}
			List<StoryContent> storyContentRefs = entity.getContentItemRefs();
			if (storyContentRefs.size() > 1) {
				for (int i = 1; i < storyContentRefs.size(); i++) {
					ContentItem ci = storyContentRefs.get(i).getContentItem();
					View button = createContentItemButton(getOptionsGroup(), ci.getName(), null, ci);
					if (i == 1)
						addTopMarginToView(button);
				}
			}
		}
	}

	@Override
	protected boolean onActionBarUpButtonPressed() {
		goToHomeActivity();
		return true;
	}
	
	@Override
	protected void handleButtonClickWithTag(Object tag) {
		if (tag instanceof ContentItem) {
			ContentItem ci = (ContentItem)tag;
			// Url items open their own content URI and do nothing when it is null; other types
			// open the in-app URI for the item id.
			if (ci.getType().equals("url")) {
				Uri uri = ci.getContentUri();
				if (uri != null)
					launchUri(uri);
			}
			else
				launchUri(UriResolver.getUriForContentItemWithId(ci.getId()));
		}
		else
			super.handleButtonClickWithTag(tag);
	}
	
	/**
	 * Returns the existing primary content item fragment, or null if one doesn't exist.
	 */
	@Override
	protected ContentFragment getPrimaryContentFragment() {
		return (ContentFragment)getSupportFragmentManager().findFragmentById(
			getPrimaryContentGroupId());
	}

	/**
	 * Ensures that the UI contains an appropriate fragment for displaying the primary content item
	 * if any. If a suitable fragment hasn't been added to the view hierarchy yet, it will be
	 * instantiated and attached. Otherwise, it will be kept in place unless it's not suitable for
	 * the current entity. If the active fragment has been replaced, the new one will be returned.
	 * Otherwise, the existing one will simply be updated to reflect the current entity. If there
	 * isn't supposed to be a primary content item, the fragment in place (if any) will be removed
	 * and null will be returned.
	 */
	private ContentFragment updatePrimaryContentFragment() {
		ContentFragment pcf = getPrimaryContentFragment();
		StoryContent primaryContentRef = getEntity().getContentItemRefs().get(0);
		ContentItem ci = primaryContentRef.getContentItem();
		String newType = ci.getType();
		// The fragment is rebuilt when none is attached, no type is remembered (first load), or
		// the primary item's type changed.
		if (pcf == null || primaryContentType == null || !primaryContentType.equals(newType)) {
			//Need to change the fragment
			ContentFragment newPcf = null;
			if (newType.equals("video")) {
				newPcf = new VideoContentFragment();
			}
			else if (newType.equals("audio")) {
				newPcf = new AudioContentFragment();
			}
			else if (newType.equals("image")) {
				newPcf = new ImageContentFragment();
			}
			
			FragmentManager fm = getSupportFragmentManager();
			// Replace when swapping fragments, add when none is attached, and remove when the new
			// type has no fragment. State loss is allowed, so a load that ends while the activity
			// is in the background still shows.
			if (pcf != null && newPcf != null)
				fm.beginTransaction().replace(getPrimaryContentGroupId(), newPcf).commitAllowingStateLoss();
			else if (newPcf != null)
				fm.beginTransaction().add(getPrimaryContentGroupId(), newPcf).commitAllowingStateLoss();
			else if (pcf != null)
				fm.beginTransaction().remove(pcf).commitAllowingStateLoss();
			
			// The type is recorded even when no fragment is created. Because pcf is then null, the
			// next update still rebuilds.
			primaryContentType = newType;
			pcf = newPcf;
		}
		// Whether kept or new, the fragment is pointed at the current primary item.
		if (pcf != null)
			pcf.setContentItem(ci);
		return pcf;
	}
	
	/**
	 * Queries the data store for the selected entity
	 */
	private class LoadTask extends DataQueryTask<Long, Void, Story> {
		
		@Override
		protected Story doQuery(DaoSession session, Long... params) {
			return session.getStoryDao().load(params[0]);
		}
		
		@Override
		protected void onPostExecute(Story result) {
			if (result == null) {
				Log.e(TAG, "Story not found.");
				finish();
			}
			else {
				setEntity(result);
			}
		}
		
	}
}
