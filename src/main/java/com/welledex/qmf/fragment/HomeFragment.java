/*
 * Shows the home screen: an auto-animating pager of artist images loaded from the database in the
 * background. reloadData starts an ArtistLoader, which queries listed artists in display order and
 * passes them to onDataLoaded. onDataLoaded keeps only artists that have a primary image, shuffles
 * them and rebuilds the content views. artists and images are parallel lists shared with onClick,
 * which maps a tapped image back to its artist by index. Saved state carries the scroll offset and
 * whether a load was cut off, and the offset is reapplied once the data is shown.
 */
package com.welledex.qmf.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.welledex.qmf.App;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.ArtistDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.Image;
import com.welledex.qmf.widget.AnimatingViewPager;
import com.welledex.qmf.widget.adapter.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class HomeFragment extends AppFragment implements View.OnClickListener
{
	private static final String TAG = HomeFragment.class.getSimpleName();
	
	private static final String MENU_ITEM_SEARCH = "Search";
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
	 */
	private static final String STATE_SCROLL_OFFSET = "HomeFragment.ScrollOffset";
	private static final String STATE_LOAD_IN_PROGRESS = "HomeFragment.LoadInProgress";
	
	/**
	 * Scroll position to reapply after the content is rebuilt; zero means none, and it is reset to
	 * zero once used so later reloads do not jump.
	 */
	private int savedScrollOffset;
	
	/**
	 * Parallel lists: images.get(i) is the primary image of artists.get(i), and onClick depends on
	 * this. Both stay null until the first load is shown.
	 */
	private List<Artist> artists;
	private List<Image> images;
	
	private ScrollView scrollView;
	private ViewGroup contentGroup;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the search action never appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainView = inflater.inflate(R.layout.frag_home, container, false);
		scrollView = mainView.findViewById(R.id.scroll_view);
		contentGroup = mainView.findViewById(R.id.primary_content_group);
		progressBar = mainView.findViewById(R.id.progress_bar);
		
		// Header and footer carry no Image tag, so onClick sends them to the external booking
		// page.
		mainView.findViewById(R.id.view_header).setOnClickListener(this);
		mainView.findViewById(R.id.view_footer).setOnClickListener(this);
		
		return mainView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Data is reloaded only if it is missing or, with saved state, an earlier load was cut off.
		// Otherwise an instance that already has artists rebuilds its views from them without
		// querying again.
		if (savedInstanceState != null)
		{
			//Restore state
			savedScrollOffset = savedInstanceState.getInt(STATE_SCROLL_OFFSET);
			
			if (artists == null || savedInstanceState.getBoolean(STATE_LOAD_IN_PROGRESS, false))
			{
				//No data yet, or the previous load was interrupted
				reloadData();
			}
			else
				onDataLoaded(artists);
		}
		else
		{
			//Initial content
			if (artists == null)
				reloadData();
			else
				onDataLoaded(artists);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A load cancelled when the state was saved starts again if this fragment was not recreated.
		if (artistLoader != null && artistLoader.isCancelled())
			reloadData();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Only a positive offset is stored; a missing key reads back as 0, which onDataLoaded
		// treats as nothing to restore.
		if (scrollView.getScrollY() > 0)
			savedInstanceState.putInt(STATE_SCROLL_OFFSET, scrollView.getScrollY());
		
		// cancel(false) stops onPostExecute from delivering results, so the recreated view would
		// never get data. STATE_LOAD_IN_PROGRESS makes it reload, and onResume reloads a kept
		// fragment.
		if (artistLoader != null && artistLoader.getStatus() == AsyncTask.Status.RUNNING)
		{
			artistLoader.cancel(false);
			savedInstanceState.putBoolean(STATE_LOAD_IN_PROGRESS, true);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.home_fragment, menu);
		
		// Binds the search action view to the hosting activity's searchable configuration, so
		// submitted queries are delivered through the SearchManager.
		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_search));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public String getActionBarTitle()
	{
		return App.getShortName();
	}
	
	@Override
	public void onDataSetUpdated()
	{
		super.onDataSetUpdated();
		
		// Reloads only after a finished load; a running load is left alone, and nothing happens if
		// no load has started yet.
		if (artistLoader != null && artistLoader.getStatus() == AsyncTask.Status.FINISHED)
	      	reloadData();
	}
	
	@Override
	public void onClick(View view)
	{
		// Pager pages carry their Image as the view tag; header and footer do not.
		if (view.getTag() != null && view.getTag() instanceof Image)
		{
			Image image = (Image)view.getTag();
			
			// The position in images is also the artist's position, because both lists are filled
			// and shuffled together; -1 means the image is no longer in the current lists.
			int artistIndex = images.indexOf(image);
			if (artistIndex >= 0)
			{
				Artist artist = artists.get(artistIndex);
				getAppActivity().launchUri(UriResolver.getUriForArtistId(artist.getId()));
			}
		}
		else
		{
			//Open external ticketing website
			Uri uri = Uri.parse("https://www.trybooking.com/book/sessions?eid=474668");
			getAppActivity().launchUri(uri);
		}
	}
	
	
	/**
	 * Most recent loader, replaced on each reload; null until the first load starts.
	 */
	private ArtistLoader artistLoader;
	
	protected void reloadData()
	{
		// An AsyncTask can run only once, so each reload needs a new instance.
		artistLoader = new ArtistLoader();
	    artistLoader.execute();
	}
	
	protected void onDataLoaded(List<Artist> newArtists)
	{
		progressBar.setVisibility(View.GONE);
		
		// If the fragment is detached, the results are dropped and the lists keep their previous
		// contents.
		Activity activity = getActivity();
		if (activity == null)
			return;
		
		// New lists are built rather than cleared, because onViewCreated passes the current
		// artists list itself as newArtists.
		artists = new ArrayList<>();
		images = new ArrayList<>();
		for (Artist currArtist : newArtists)
		{
			Image image = currArtist.getPrimaryImage();
			if (image != null)
			{
				artists.add(currArtist);
				images.add(image);
			}
		}
		//Shuffle both lists the same way so image indices still match artist indices
		long shuffleSeed = System.nanoTime();
		Collections.shuffle(artists, new Random(shuffleSeed));
		Collections.shuffle(images, new Random(shuffleSeed));
		
		// Clears the previous pager so repeated loads do not stack views.
		contentGroup.removeAllViews();
		
		//View pager
		LayoutInflater inflater = activity.getLayoutInflater();
		View pagerContainer = inflater.inflate(R.layout.home_image_set, contentGroup, false);
		AnimatingViewPager imagePager = pagerContainer.findViewById(R.id.view_pager);
		//Hide the title view
		TextView titleView = pagerContainer.findViewById(R.id.title_view);
		titleView.setVisibility(View.GONE);
		//Initialise view pager
		ImagePagerAdapter imageAdapter = new ImagePagerAdapter(images, new AssetDecoder(activity), this);
		imagePager.setAdapter(imageAdapter);
		contentGroup.addView(pagerContainer);
		// Height becomes 0.625 of width, e.g. 1080 px wide gives 675 px tall.
		enforceHeightRatio(imagePager, 0.625f);
		imagePager.startAnimating();
		
		if (savedScrollOffset > 0)
		{
			// The delay lets the pager reach its final height first; scrolling earlier could be
			// clamped against shorter content.
			scrollView.postDelayed(new Runnable() {
								       @Override
								       public void run() {
									       scrollView.scrollTo(0, savedScrollOffset);
									       savedScrollOffset = 0;
								       }
							       }, 800);
		}
	}
	
	/**
	 * Waits for a layout pass, when the width is known, then sets the height once.
	 */
	private void enforceHeightRatio(final View view, final float heightRatio)
	{
		view.getViewTreeObserver().addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener()
								{
									@Override
									public void onGlobalLayout()
									{
										ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
										// The cast truncates, e.g. 1001 × 0.625 = 625.625 becomes
										// 625.
										layoutParams.height = (int)(view.getWidth() * heightRatio);
										view.setLayoutParams(layoutParams);
										// setLayoutParams triggers another layout; removing the
										// listener stops it from firing again.
										view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									}
								});
	}
	
	
	/**
	 * onPreExecute shows the progress bar, doQuery builds the query from the supplied DaoSession,
	 * and onPostExecute hands the result to onDataLoaded.
	 */
	private class ArtistLoader extends DataQueryTask<Void, Void, List<Artist>>
	{
		@Override
		protected void onPreExecute()
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected List<Artist> doQuery(DaoSession daoSession, Void... params)
		{
			// Excludes unlisted artists; the ascending display order is lost later when
			// onDataLoaded shuffles.
			return daoSession.getArtistDao().queryBuilder()
											.where(ArtistDao.Properties.Unlisted.eq(false))
					                        .orderAsc(ArtistDao.Properties.DisplayOrder)
								            .list();
		}
		
		@Override
		protected void onPostExecute(List<Artist> results)
		{
			onDataLoaded(results);
		}
	}
}
