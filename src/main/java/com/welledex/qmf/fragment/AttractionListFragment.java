package com.welledex.qmf.fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.App;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.LocationManager;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.UserStateManager;
import com.welledex.qmf.activity.AttractionActivity;
import com.welledex.qmf.dao.AttractionDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.filter.AttractionFilter;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.AttractionCategory;
import com.welledex.qmf.model.AttractionCategoryAssignment;
import com.welledex.qmf.widget.adapter.AttractionListAdapter;
import com.welledex.qmf.widget.adapter.CategoryMultiSelectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the listed attractions and filters them by the category filter held in UserStateManager.
 * It also answers the category dialog's requests to select or deselect an item.
 */
public class AttractionListFragment extends AppFragment
  implements CategoryFilterFragment.ItemSelectionListener<AttractionCategory>
{
  private static final String TAG = "AttractionListFragment";
  private static final String STATE_LOAD_IN_PROGRESS = TAG + ".LoadInProgress";
  private static final String STATE_LIST_SCROLL_OFFSET = TAG + ".ListScrollOffset";
  private static final String MENU_ITEM_SEARCH = "Search";
  private static final String MENU_ITEM_CATEGORIES = "Categories";

  private ListView listView;
  private AttractionListAdapter listAdapter;
  private ProgressBar progressBar;

  protected MenuItem filterButton;

  private int savedScrollOffset;
  private ListLoadTask listLoadTask;

  protected BroadcastReceiver filterChangedReceiver;
  protected AttractionFilter filter;
  protected List<Attraction> allAttractions;
  protected List<AttractionCategory> allCategories;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Register to receive updates whenever the filter changes
    setHasOptionsMenu(true);
    // The filter is read once here and read again on every filter-changed broadcast. The receiver
    // is tied to the fragment's lifetime, not the view's: it is registered in onCreate and
    // unregistered in onDestroy.
    filter = UserStateManager.getInstance().getAttractionListFilter();
    filterChangedReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        filter = UserStateManager.getInstance().getAttractionListFilter();
        // allAttractions stays null until the first load finishes. sortAndFilter copies it into a
        // new ArrayList, which would throw on null.
        if (allAttractions != null)
          sortAndFilter();
        updateActionBarState();
      }
    };
    IntentFilter flt = new IntentFilter();
    flt.addAction(UserStateManager.ACTION_ATTRACTION_LIST_FILTER_CHANGED);
    LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(filterChangedReceiver, flt);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Guard against unregistering a receiver that was never created.
    if (filterChangedReceiver != null)
    {
      LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(filterChangedReceiver);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.activity_attraction_list, container, false);
    listView = rootView.findViewById(R.id.list_view);
    progressBar = rootView.findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.INVISIBLE);

    // Open the attraction's detail screen when an item is clicked
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Object item = listView.getItemAtPosition(position);
        if (item != null && item instanceof Attraction)
        {
          Intent intent = new Intent(getActivity(), AttractionActivity.class);
          intent.setData(UriResolver.getUriForAttractionId(((Attraction)item).getId()));
          startActivity(intent);
        }
      }
    });

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    if (savedInstanceState != null)
    {
      // Load settings from saved state
      savedScrollOffset = savedInstanceState.getInt(STATE_LIST_SCROLL_OFFSET);

      // An adapter kept from an earlier view goes on the new ListView, and a reload refills it
      if (listAdapter != null)
        listView.setAdapter(listAdapter);

      // Resume loading if an aync task is in the middle of fetching data from the DB
      if (listAdapter == null || savedInstanceState.getBoolean(STATE_LOAD_IN_PROGRESS))
        reloadData();
    }
    else
    {
      // An existing adapter holds data from an earlier view, so it is attached to the new ListView
      // without querying again.
      if (listAdapter == null)
        reloadData();
      else
        listView.setAdapter(listAdapter);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // A load cancelled when the state was saved starts again if this fragment was not recreated
    if (listLoadTask != null && listLoadTask.isCancelled())
      reloadData();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Remember where we scrolled to
    if (listView != null && listView.getFirstVisiblePosition() > 0)
      savedInstanceState.putInt(STATE_LIST_SCROLL_OFFSET, listView.getFirstVisiblePosition());

    // If a list load is in progress, cancel it but make a note that it needs to be resumed
    if (listLoadTask != null)
    {
      if (listLoadTask.getStatus() == AsyncTask.Status.RUNNING)
      {
        // cancel(false) lets the query run to completion, but AsyncTask then skips onPostExecute.
        // The flag makes onViewCreated start a fresh load, and onResume starts one if the
        // fragment is kept.
        listLoadTask.cancel(false);
        savedInstanceState.putBoolean(STATE_LOAD_IN_PROGRESS, true);
      }
    }
  }

  @Override
  public void onDataSetUpdated()
  {
    super.onDataSetUpdated();

    // If the dataset was updated and we're not in the middle of an initial load, start a new load
    if (listLoadTask != null)
    {
      // Reload only after a finished load. If no load has started, or one is still running,
      // nothing happens.
      if (listLoadTask.getStatus() == AsyncTask.Status.FINISHED)
        reloadData();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    // Add search menu item
    SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
    SearchView searchView = new SearchView(getActivity());
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    MenuItem searchItem = menu.add(MENU_ITEM_SEARCH);
    searchItem.setIcon(R.drawable.icon_search);
    MenuItemCompat.setActionView(searchItem, searchView);
    MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |
                                               MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

    // Set up category select menu item as well
    filterButton = menu.add(MENU_ITEM_CATEGORIES);
    // Must run after filterButton is assigned, because updateActionBarState does nothing while it
    // is null.
    updateActionBarState();
    MenuItemCompat.setShowAsAction(filterButton, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    if (item.getTitle().equals(MENU_ITEM_CATEGORIES))
    {
      // Display the category filter dialog
      if (allCategories == null)
        return true;
      final CategoryMultiSelectAdapter<AttractionCategory> adapter =
        new CategoryMultiSelectAdapter<AttractionCategory>(App.getContext(), allCategories, new AssetDecoder(App.getContext()));
      final CategoryFilterFragment<AttractionCategory> filterFragment = new CategoryFilterFragment<AttractionCategory>();
      // A null filter means every category is allowed.
      if (filter == null)
        adapter.selectAllObjects();
      else
        adapter.setSelectedObjects(filter.filterCategories(allCategories));
      filterFragment.setListAdapter(adapter);
      filterFragment.setItemSelectionListener(this);
      filterFragment.setOnDialogDismissListener(new CategoryFilterFragment.OnDialogDismissListener()
      {
        @Override
        public void onDialogDismiss(DialogFragment dialog)
        {
          Set<AttractionCategory> selectedCategories = adapter.getSelectedObjects();
          AttractionFilter newFilter = null;
          // If every category is selected, a null filter is stored instead of one that lists them
          // all. This keeps the button on its unselected icon.
          if (selectedCategories.size() < allCategories.size())
          {
            newFilter = new AttractionFilter();
            newFilter.setAllowedCategories(selectedCategories);
          }
          UserStateManager.getInstance().setAttractionListFilter(newFilter);
        }
      });
      filterFragment.show(getFragmentManager(), "CategoryFilterDialog");
      return true;
    }
    else
      return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onFilterItemSelected(CategoryFilterFragment<AttractionCategory> filterFragment,
                                      AttractionCategory itemToSelect)
  {
    // Selecting is always allowed; only deselecting is restricted.
    return true;
  }

  @Override
  public boolean onFilterItemDeselected(CategoryFilterFragment<AttractionCategory> filterFragment,
                                        AttractionCategory itemToDeselect)
  {
    // Prevent the user from de-selecting the last remaining category
    Set<AttractionCategory> selectedCategories =
      filterFragment.getListAdapter().getSelectedObjects();
    // The count still includes the item being deselected, so a size of 1 means it is the last one
    // selected.
    if (selectedCategories.size() <= 1)
      return false;
    else
      return true;
  }

  /**
   * Initiates loading the list data from the DB
   */
  protected void reloadData()
  {
    // Each call creates a new task and replaces the reference to the previous one.
    listLoadTask = new ListLoadTask();
    listLoadTask.execute(null, null);
  }

  /**
   * Called when the list data is first successfully loaded from the DB
   */
  protected void onDataLoaded(List<Attraction> data)
  {
    // Populate the category list as well, for use with the filter dialog
    Set<AttractionCategory> categoriesSet = new HashSet<AttractionCategory>();
    // Categories come only from loaded attractions, so a category with no listed attraction never
    // appears. The HashSet merges categories shared by several attractions.
    for (Attraction attraction : data)
    {
      for (AttractionCategoryAssignment catRef : attraction.getCategoryRefs())
        categoriesSet.add(catRef.getAttractionCategory());
    }
    List<AttractionCategory> categories = new ArrayList<AttractionCategory>(categoriesSet);
    // Uses AttractionCategory's natural ordering.
    Collections.sort(categories);

    // Perform initial sort/filtering operations and display the sorted list
    this.allAttractions = data;
    this.allCategories = categories;
    // A stored filter that matches none of the current categories is cleared. Otherwise the list
    // would show nothing.
    if (filter != null && filter.filterCategories(allCategories).size() == 0)
      UserStateManager.getInstance().setAttractionListFilter(null);
    sortAndFilter();
  }

  /**
   * Sorts and filters the list of attractions according to the current user options
   */
  protected void sortAndFilter()
  {
    // Remove unwanted attractions
    List<Attraction> filtered = new ArrayList<Attraction>(allAttractions);
    if (filter != null)
      filter.filter(filtered);

    // Install the new data into the list
    if (listAdapter == null)
    {
      listAdapter = new AttractionListAdapter(App.getContext(), filtered, new AssetDecoder(App.getContext()));
      listAdapter.setGeoLocation(getUserLocationForDistanceDisplay());
      if (filter != null)
        listAdapter.setCategoryDisplayFilter(filter.filterCategories(allCategories));
      listView.setAdapter(listAdapter);
      if (savedScrollOffset > 0)
        listView.setSelection(savedScrollOffset);
    }
    else
    {
      listAdapter.setGeoLocation(getUserLocationForDistanceDisplay());
      if (filter != null)
        listAdapter.setCategoryDisplayFilter(filter.filterCategories(allCategories));
      else
        listAdapter.clearCategoryDisplayFilter();
      listAdapter.replaceArray(filtered);
    }
  }

  /**
   * Gets the user's current location if it is available
   */
  protected Location getUserLocationForDistanceDisplay()
  {
    LocationManager locationMgr = LocationManager.get();
    // A stale location gives null rather than an outdated fix.
    if (locationMgr.locationIsStale())
      return null;
    else
      return locationMgr.getLocation();
  }

  /**
   * Should be called whenever the action bar needs updating due to a change in state.
   */
  protected void updateActionBarState()
  {
    // Update the icon on the filter button depending on the current setting
    if (filterButton != null)
    {
      // Reads the filter from UserStateManager rather than the field, so the icon shows the stored
      // setting.
      if(UserStateManager.getInstance().getAttractionListFilter() == null)
        filterButton.setIcon(R.drawable.ic_filter);
      else
        filterButton.setIcon(R.drawable.ic_filter_selected);
    }
  }

  @Override
  public String getActionBarTitle()
  {
    return "Attractions";
  }

  /**
   * Reloads the list contents from the local DB asynchronously
   */
  private class ListLoadTask extends DataQueryTask<Void, Void, List<Attraction>>
  {
    @Override
    protected void onPreExecute()
    {
      // Runs on the UI thread before the query starts.
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<Attraction> doQuery(DaoSession appDb, Void... args)
    {
      AttractionDao attractionDao = appDb.getAttractionDao();
      // Unlisted attractions are left out, and rows come back in DisplayOrder.
      return attractionDao.queryBuilder()
                          .where(AttractionDao.Properties.Unlisted.eq(false))
                          .orderAsc(AttractionDao.Properties.DisplayOrder)
                          .list();
    }

    @Override
    protected void onPostExecute(List<Attraction> data)
    {
      onDataLoaded(data);
      progressBar.setVisibility(View.INVISIBLE);
    }
  }
}
