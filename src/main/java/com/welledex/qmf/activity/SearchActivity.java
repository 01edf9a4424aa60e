package com.welledex.qmf.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.welledex.qmf.AppActivity;
import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.R;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.SearchResultDao;
import com.welledex.qmf.model.SearchResult;
import com.welledex.qmf.widget.adapter.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Displays a list of results for the given search topic
 */
public class SearchActivity extends AppActivity {
	
	private static final String MENU_ITEM_SEARCH = "Search";

	private ListView listView;
	private SearchResultAdapter listAdapter;
	private String searchText;
	private Pattern pattern;
	
	private LoadTask loadTask;
	private List<SearchResult> baseList;
	
	private SearchFilterTask filterTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_searchable);
		
		listView = findViewById(R.id.search_result_list);
		// The adapter starts with no results; they are set once a filter task finishes.
		listAdapter = new SearchResultAdapter(this, null);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchResult result = (SearchResult)listView.getItemAtPosition(position);
				if (result != null && result.getSearchLinkUrl() != null) {
					Uri uri = Uri.parse(result.getSearchLinkUrl());
					launchUri(uri);
				}
			}
		});
		
		// The base list load starts before the intent is handled. If the search text arrives
		// first, onBaseListLoaded runs the filter once the list is ready.
		loadBaseList();
		
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept as the activity's intent, so a recreated activity searches for this text again.
		setIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = new SearchView(this);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);
		// The search field is pre-filled with the current search text, which may be null before
		// any search intent.
		searchView.setQuery(searchText, false);
		
		MenuItem item = menu.add(MENU_ITEM_SEARCH);
		item.setIcon(android.R.drawable.ic_menu_search);
		MenuItemCompat.setActionView(item, searchView);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected boolean onActionBarUpButtonPressed() {
		goToHomeActivity();
		return true;
	}

	@Override
	protected void onDataSetUpdated() {
		super.onDataSetUpdated();
		//If the data set has been updated, the old base list is out of date.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED)
			loadBaseList();
	}

	protected void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SEARCH)) {
			// The text is stored even when the list is not loaded yet, so the pending search can
			// be applied later.
			searchText = intent.getStringExtra(SearchManager.QUERY);
			//Don't search the base list yet if it hasn't finished loading
			if (baseList != null && !baseList.isEmpty())
				filterResultsByPattern();
		}
		else if (action.equals(Intent.ACTION_VIEW)) {
			// View intents carry the target URI directly; it is launched and this activity closes.
			Uri dataUri = intent.getData();
			if (dataUri != null) {
				launchUri(dataUri);
				finish();
			}
		}
	}
	
	/**
	 * Begins an asynchronous query of the base results
	 */
    protected void loadBaseList() {
		loadTask = new LoadTask();
		// LoadTask ignores its parameters.
		loadTask.execute(null, null);
    }
    
	/**
	 * The base list has been loaded. Update the display and the pattern being searched.
	 */
    protected void onBaseListLoaded(List<SearchResult> results) {
    	baseList = results;
    	Log.d(SearchActivity.class.toString(), "Base List: "+baseList.size());
    	// A null or empty search text leaves the list unfiltered.
    	if (searchText != null && !searchText.equals(""))
    		filterResultsByPattern();
    }
    
    /**
     * Begins an asynchronous call to filter the list of search results using the currently set
     * search string.
     */
    private void filterResultsByPattern() {
    	// Pattern.quote makes regex characters in the user's text literal, and \b anchors the
    	// match at a word start. For example, "art" matches "Art Walk" but not "Mozart". Group 1
    	// captures the first matching occurrence.
    	pattern = Pattern.compile(".*?(\\b"+Pattern.quote(searchText)+").*", Pattern.CASE_INSENSITIVE);
    	// A superseded filter is cancelled so its results never replace those of the newer search;
    	// a cancelled AsyncTask does not run onPostExecute.
    	if (filterTask != null) {
    		filterTask.cancel(true);
    		filterTask = null;
    	}
    	filterTask = new SearchFilterTask();
    	filterTask.execute(null, null);
    }
    
    /**
     * Background task for looking for a given pattern within a list of base search results.
     */
	private class SearchFilterTask extends AsyncTask<Void, Void, List<SearchResult>> {
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<SearchResult> doInBackground(Void... params) {
			List<SearchResult> workingResults = new ArrayList<SearchResult>();
			
			//Prevent errors with the empty search. The shared pattern is left alone here, so a newer
			//search's pattern is never cleared from this thread.
			if (searchText.equals("")) {
				return workingResults;
			}

			for (SearchResult r : baseList) {
				//If this task has been canceled, stop
				if (isCancelled())
					return new ArrayList<SearchResult>();
				
				//Make sure this result matches the given criteria
				if (pattern.matcher(r.getSearchableText()).matches() && r.getSearchLinkUrl() != null)
					workingResults.add(r);
			}
			return workingResults;
		}
		
		@Override
		protected void onPostExecute(List<SearchResult> results) {
			//The pattern goes with empty results too, so a search that found nothing says so; an
			//empty search has none
			listAdapter.setSearchResults(results, searchText.equals("") ? null : pattern);
		}
		
		@Override
		protected void onProgressUpdate(Void... args) {
		}
	}
	
	/**
	 * Queries the data store for all the search results
	 */
	private class LoadTask extends DataQueryTask<Void, Void, List<SearchResult>> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<SearchResult> doQuery(DaoSession session, Void... params) {
			// Only rows with searchable text are loaded, so the matcher never receives null.
			// Every row is loaded here, so no cursor stays open behind the list.
			return session.getSearchResultDao().queryBuilder()
					.where(SearchResultDao.Properties.SearchableText.isNotNull()).list();
		}
		
		@Override
		protected void onPostExecute(List<SearchResult> results) {
			onBaseListLoaded(results);
		}
	}
}
