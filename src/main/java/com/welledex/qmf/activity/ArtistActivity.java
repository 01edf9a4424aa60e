/*
 * Shows one artist, loaded on a background DataQueryTask by the id in the data URI and handed to
 * setEntity. updateDisplay rebuilds the screen from an artist each time it runs: title, favorite
 * toggle, a subtitle with the genre and categories, the image, performance buttons in start order,
 * the bio and content buttons. The share menu item is set up both when the menu is created and
 * when an entity is set, because either can happen first. Button clicks are routed by the type of
 * each button's tag.
 */
package com.welledex.qmf.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.activity.generic.StandardContentActivity;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.ArtistCategory;
import com.welledex.qmf.model.ArtistPerformance;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.model.Genre;
import com.welledex.qmf.model.Performance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArtistActivity extends StandardContentActivity<Artist>
{
	/**
	 * Bio view added by the last updateDisplay, or null when the artist had no bio.
	 */
	private View descriptionView;
	/**
	 * Null until onCreateOptionsMenu runs, and configureShareAction does nothing before then.
	 */
	private MenuItem shareItem;

	private static final String TAG = "ArtistActivity";

	private LoadTask loadTask;

	@Override
	protected void loadData(Uri dataUri)
	{
		// A null id means the URI does not name an artist, so the activity closes without loading.
		Long id = UriResolver.getArtistIdFromUri(dataUri);
		if(id == null)
		{
			Log.e(TAG, "Activity was launched with an invalid or inappropriate data URI: " + dataUri.toString());
			finish();
		}
		else
		{
			loadTask = new LoadTask();
			// The id becomes params[0] in LoadTask.doQuery.
			loadTask.execute(id);
		}
	}

	@Override
	protected void reloadData(Uri dataUri, Artist entity)
	{
		// refresh reads the artist's own row alone, so its lists are read again from the new data.
		entity.resetCategoryRefs();
		entity.resetPerformanceRefs();
		entity.resetContentItemRefs();
		super.reloadData(dataUri, entity);
	}

	@Override
	protected void updateDisplay(final Artist entity)
	{
		ContentItem imageContentItem = entity.getPrimaryImageSet();

		//Undo any bindings from an earlier artist
		getOptionsGroup().removeAllViews();

		//Build subtitle text
		SpannableStringBuilder subtitle = new SpannableStringBuilder();

		//Set the title
		getSupportActionBar().setTitle(entity.getName());
		getTitleView().setText(entity.getName());
		
		//Show checkbox to toggle favorite/interested status
		setHasFavoriteButton(true);
		// The button starts from the stored favorite state, and each click flips it, then adds or
		// removes the artist to match the new state.
		getFavoriteButton().setSelected(FavoritesList.hasArtist(entity));
		getFavoriteButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
				if(v.isSelected())
					FavoritesList.addArtist(entity);
				else
					FavoritesList.removeArtist(entity);
			}
		});

		//Add the genre, if one is set
		Genre genre = entity.getGenre();
		getSubtitleView().setText(null);
		if(genre != null)
		{
			String genreStr = genre.getName();
			// The span covers just the appended genre text: with an empty subtitle and genre
			// "Rock" it runs from 0 to 4.
			subtitle.append(genreStr).setSpan(new ForegroundColorSpan(genre.getTintColorInt()),
					subtitle.length() - genreStr.length(), subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		//Add the category list if any categories are set
		List<ArtistCategory> categories = entity.getSortedCategories();
		if(categories.size() > 0)
		{
			// Names are joined with ", " and set in italics after two spaces if a genre came
			// first: "Rock" plus "Folk" and "Blues" gives "Rock  Folk, Blues", with the italic
			// span from 6 to 17.
			String catsStr = "";
			for(int i = 0; i < categories.size(); i++)
			{
				if(i > 0)
					catsStr += ", ";
				catsStr += categories.get(i).getName();
			}
			if(subtitle.length()>0)
				subtitle.append("  ");
			subtitle.append(catsStr).setSpan(new StyleSpan(Typeface.ITALIC),
					subtitle.length() - catsStr.length(), subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		//Update the subtitle control
		getSubtitleView().setText(subtitle);

		//Show the image or image carousel
		if(updatePrimaryContentFragment(imageContentItem) == null)
		{
			getPrimaryContentGroup().setVisibility(View.GONE);
		}
		else
			getPrimaryContentGroup().setVisibility(View.VISIBLE);

		//Build buttons for all the performances by this artist
		List<Performance> performances = new ArrayList<Performance>();
		for(ArtistPerformance ap : entity.getPerformanceRefs())
			performances.add(ap.getPerformance());

		// Sorts by start date, earliest first, so every performance here needs a non-null start
		// date or compareTo throws.
		Collections.sort(performances, new Comparator<Performance>()
		{
			@Override
			public int compare(Performance performance1, Performance performance2)
			{
				return performance1.getStartDate().compareTo(performance2.getStartDate());
			}
		});

		for(Performance performance : performances)
		{
			//Format the time range text
			CharSequence timeStr = DateFormat.format("EEEE h:mm AA", performance.getStartCalendarDate()) +
					" - " + DateFormat.format("h:mm AA", performance.getEndCalendarDate());

			// The performance is the button's tag, which handleButtonClickWithTag sends to the
			// home activity.
			createPerformanceButton(getOptionsGroup(), performance.getVenue().getName(), timeStr.toString(), performance);
		}

		//Replace any existing description field
		if(descriptionView != null)
		{
			getOptionsGroup().removeView(descriptionView);
			descriptionView = null;
		}
		if(entity.getBioHtml() != null && entity.getBioHtml().length() > 0)
			descriptionView = createDescriptionView(getOptionsGroup(), parseHtml(entity.getBioHtml()));

		// The primary image (the same object) and any url item equal to the sharing URL get no
		// button.
		List<ContentItem> contentItems = entity.getSortedContentItems();
		String artistWebsite = entity.getSharingUrl();
		boolean firstContentButton = true;
		for(int i = 0; i < contentItems.size(); i++)
		{
			ContentItem item = contentItems.get(i);
			//Skip the primary image and any website reference
			if(item == imageContentItem ||
					(item.getType().equals("url") &&
							item.getUrl().equals(artistWebsite)))
				continue;

			//Increase the top margin of the first content button
			View button = createContentItemButton(getOptionsGroup(), item.getName(), null, item);
			// Only the first button actually made gets the extra top margin, and skipped items
			// don't use it up.
			if(firstContentButton == true)
			{
				addTopMarginToView(button);
				firstContentButton = false;
			}
		}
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
		// url items open their own URI when it parses, other content items open the content item
		// screen, and tags of any other type go to the base class.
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
		else if(tag instanceof Performance)
		{
			// Opens the home activity with the performance's URI as its data.
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setData(UriResolver.getUriForPerformanceId(((Performance)tag).getId()));
			startActivity(intent);
			return;
		}

		super.handleButtonClickWithTag(tag);
	}

	private class LoadTask extends DataQueryTask<Long, Void, Artist>
	{
		@Override
		protected Artist doQuery(DaoSession daoSession, Long... params)
		{
			// Loads by primary key and returns null when no row matches, which onPostExecute
			// treats as not found.
			return daoSession.getArtistDao().load(params[0]);
		}

		@Override
		protected void onPostExecute(Artist result)
		{
			if(result == null)
			{
				Log.e(TAG, "Artist not found.");
				finish();
			}
			else
				setEntity(result);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar.
		getMenuInflater().inflate(R.menu.artist, menu);

		// The artist may already be loaded when the menu is built, so the share action is set up
		// here as well.
		shareItem = menu.findItem(R.id.menu_share);
		configureShareAction();

		return true;
	}
	
	@Override
	public void setEntity(Artist entity)
	{
		super.setEntity(entity);
		
		// The menu may already exist, so the share intent follows each new or reloaded artist.
		configureShareAction();
	}
	
	private void configureShareAction()
	{
		if(shareItem == null)
			return;
		
		// Hidden and disabled first, so the item stays off when there is no intent or no provider.
		shareItem.setVisible(false);
		shareItem.setEnabled(false);
		Intent intent = getShareIntent();
		if(intent == null)
			return;
		
		//Connect the ShareActionProvider to the share menu item
		ShareActionProvider shareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
		if(shareActionProvider != null)
		{
			shareActionProvider.setShareIntent(intent);
			shareItem.setVisible(true);
			shareItem.setEnabled(true);
		}
	}
	
	private Intent getShareIntent()
	{
		Artist artist = getEntity();
		// Null until LoadTask has set an entity.
		if(artist == null)
			return null;
		
		String sharingUrl = artist.getSharingUrl();
		if(sharingUrl == null)
			return null;
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The message holds the artist name, then two carriage returns, then the sharing URL.
		intent.putExtra(Intent.EXTRA_TEXT, "Can't wait to see " + artist.getName() + " at QMF!\r\r" + sharingUrl);
		return intent;
	}
}
