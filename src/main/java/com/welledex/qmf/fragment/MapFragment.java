/*
 * Shows one map at a time as a zoomable TileView, with marker views, a user-location marker and a
 * single callout for the tapped marker or region. A map is chosen through the action-bar spinner,
 * either directly or via selectMap and selectMarker, and reaches setMap through onItemSelected;
 * setMap rebuilds the tile view, and prepareMap then opens the tile package, loads marker sets,
 * regions and markers, restores the zoom and, after a short delay, the scroll position. The
 * marker-set filter lives in enabledMarkerSets, where null means every set is shown. Navigation
 * mode registers for location updates, which move the user marker, drive follow-scrolling and
 * reveal hidden markers inside their geofence. Each map's zoom and centre are saved on a map
 * switch, on pause and on a data refresh, and the selected map id is kept in instance state and
 * shared preferences.
 */
package com.welledex.qmf.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import com.welledex.qmf.App;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.DataStoreManager;
import com.welledex.qmf.LocationManager;
import com.welledex.qmf.R;
import com.welledex.qmf.TilePackage;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.UserStateManager;
import com.welledex.qmf.activity.MapMarkerListActivity;
import com.welledex.qmf.activity.MarkerDetailActivity;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.Map;
import com.welledex.qmf.model.MapMarker;
import com.welledex.qmf.model.MapMarkerSet;
import com.welledex.qmf.widget.Annotation;
import com.welledex.qmf.widget.MarkerView;
import com.welledex.qmf.widget.UserMarkerView;
import com.welledex.qmf.widget.adapter.MapMarkerSetMultiSelectAdapter;
import com.welledex.util.MapRegion;
import com.welledex.widget.ArrayAdapter;
import com.qozix.tileview.TileView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MapFragment extends AppFragment implements TileView.TileViewEventListener, Annotation.OnDetailButtonTapListener, LocationManager.LocationObserver, MapMarkerSetFilterFragment.ItemSelectionListener, AdapterView.OnItemSelectedListener
{
  private static final String TAG = "MapFragment";
  /**
   * Tag of the user marker view; ordinary marker views are tagged with their marker id as a
   * string, which selectMarker looks up with findViewWithTag.
   */
  private static final String USER_MARKER_TAG = "userMarkerView";
  /**
   * One key serves both the saved-instance Bundle and shared preferences, so the two sources in
   * onViewCreated are read the same way.
   */
  private static final String STATE_MAP_ID = "MapFragment.MapId";

  /**
   * Menu item titles double as identifiers: onOptionsItemSelected tells items apart by comparing
   * their titles with these strings.
   */
  private static final String MENU_ITEM_LIST_VIEW = "List View";
  private static final String MENU_ITEM_FILTER = "Filter";

  /**
   * Tile package of the current map; prepareMap closes the previous one before opening the next,
   * and onDestroy closes the last.
   */
  private TilePackage tilePackage;
  private TileView tileView;
  private UserMarkerView userMarkerView;
  private Map map;
  /**
   * Map requested by selectMap before allMaps was loaded; onResume consumes it.
   */
  private Long mapIdToSelect;
  private List<Map> allMaps;
  /**
   * Marker selection waiting for its map or tile view; setMap or onResume consumes it and then
   * clears it.
   */
  private Long markerIdToSelect;
  private ViewGroup mapHolder;
  private ProgressBar progressBar;
  private Annotation visibleAnnotation;
  /**
   * Views of the markers that passed the filter, keyed by marker id; prepareMarkers rebuilds the
   * map from scratch on every call.
   */
  private HashMap<Long, MarkerView> markerViews;
  /**
   * Region shapes of the current map keyed by region id, holding only regions whose getRegion() is
   * non-null.
   */
  private HashMap<Long, MapRegion> regionObjs;
  /**
   * Marker sets of the current map, sorted by prepareMarkerSets; stays null until a map has been
   * prepared.
   */
  protected List<MapMarkerSet> allMarkerSets;
  /**
   * Marker whose callout was last opened; a second tap on it clears this field instead of opening
   * a new callout.
   */
  private MarkerView activeMarkerView;
  protected MenuItem listButton;
  protected MenuItem filterButton;
  private ImageButton navModeButton;
  private ImageButton locateButton;
  private boolean navigationModeEnabled;
  private Location userLocation;
  private boolean showsUserLocation;
  /**
   * When true, each location update slides the map to centre on the user.
   */
  private boolean scrollingFollowsUserLocation;
  /**
   * Mirrors the selected state of the locate button.
   */
  private boolean userTrackingEnabled;
  /**
   * Filtered marker sets; null means no filter, and every place that fills it collapses it back to
   * null once it holds all sets.
   */
  protected Set<MapMarkerSet> enabledMarkerSets;
  private ArrayAdapter<Map> mapSelectorAdapter;
  private Spinner mapSelector;
  private Long selectedMapId;
  private boolean storiesMayReturnToMap = true;
  /**
   * Hidden markers currently revealed because the user is inside their geofence; reset to null
   * when navigation mode ends.
   */
  private HashSet<MapMarker> notifiedHiddenMarkers;

  public Map getMap()
  {
    return map;
  }

  /**
   * Switches the shown map: the old map's view state is saved, the new map's stored state is
   * restored, the tile view is rebuilt when the view hierarchy exists, and any pending marker
   * selection is then applied.
   */
  public void setMap(Map map)
  {
    //Store the state of the current map before switching
    if(this.map != null)
    {
      // storeMapState reads getMap(), so it must run before this.map is replaced, or the old
      // view's zoom and centre would be stored against the new map.
      storeMapState();
    }

    // Runs before createTileView, so any state restored onto the map is already in place when
    // prepareMap reads the stored zoom scale and centre point.
    UserStateManager.getInstance().restoreStateForMap(map);

    this.map = map;
    this.selectedMapId = null;
    if(this.map != null)
    {
      selectedMapId = map.getId();
      // mapHolder stays null until onCreateView; a call made earlier only records the map, and
      // onViewCreated calls setMap again to build the tile view.
      if(mapHolder != null)
      {
        createTileView();
      }
    }

    // Set by selectMarker when the marker belonged to another map; now that this map is current,
    // the second selectMarker call reaches the tile view lookup.
    if(markerIdToSelect != null)
    {
      selectMarker(markerIdToSelect);
      markerIdToSelect = null;
    }
  }

  //----------------------------------------------------------------------------------------------
  //Interface implementations

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this flag onCreateOptionsMenu is never called, and neither the filter and list items
    // nor the spinner in the action bar would appear.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.frag_map, container, false);
    mapHolder = rootView.findViewById(R.id.map_holder);
    progressBar = rootView.findViewById(R.id.progress_bar);
    navModeButton = rootView.findViewById(R.id.nav_mode_button);
    locateButton = rootView.findViewById(R.id.locate_button);

    navModeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        toggleNavigationMode();
      }
    });
    locateButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        toggleUserTracking();
      }
    });

    // Built with the action bar's themed context because onCreateOptionsMenu installs it as the
    // action bar's custom view; the adapter stays empty until populateMapSelector fills it.
    mapSelector = new Spinner(getAppActivity().getSupportActionBar().getThemedContext());
    mapSelector.setOnItemSelectedListener(this);
    mapSelectorAdapter = new com.welledex.widget.ArrayAdapter<Map>(getActivity(), R.layout.action_bar_spinner_item);
    mapSelector.setAdapter(mapSelectorAdapter);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    selectedMapId = null;
    // Instance state takes priority over preferences, which onPause writes; the -1 default is
    // never returned because contains() is checked first.
    if(savedInstanceState == null || !savedInstanceState.containsKey(STATE_MAP_ID))
    {
      SharedPreferences settings = App.getPreferences();
      if(settings.contains(STATE_MAP_ID))
      {
        selectedMapId = settings.getLong(STATE_MAP_ID, -1);
      }
    }
    else
    {
      selectedMapId = savedInstanceState.getLong(STATE_MAP_ID);
    }

    // A map assigned before the view existed gets its tile view built here, now that mapHolder is
    // set.
    if(map != null)
    {
      setMap(map);
    }

    // Selecting the restored id in the spinner fires onItemSelected, which loads that map through
    // setMap.
    populateMapSelector();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Skipped when no map is selected, since putLong takes a primitive and unboxing null would
    // throw.
    if(selectedMapId != null)
    {
      outState.putLong(STATE_MAP_ID, selectedMapId);
    }
  }

  @Override
  public void onPause()
  {
    // Location updates and tracking stop, but navigationModeEnabled is left as it was, so onResume
    // can re-register through setNavigationModeActive.
    LocationManager.get().removeLocationObserver(this);
    setUserTrackingEnabled(false);
    setShowsUserLocation(false);
    if(tileView != null)
    {
      tileView.pause();
      storeMapState();
    }
    // Written to preferences so a new fragment instance without saved state reopens the same map.
    if(selectedMapId != null)
    {
      SharedPreferences.Editor editor = App.getPreferences().edit();
      editor.putLong(STATE_MAP_ID, selectedMapId);
      editor.apply();
    }
    super.onPause();
  }

  @Override
  public void onResume()
  {
    if(tileView != null)
    {
      tileView.resume();
    }

    // Re-registers the location observer if navigation mode was on before the pause; without
    // permission this requests it again.
    setNavigationModeActive(navigationModeEnabled);

    // A pending map takes priority; a marker pending at the same time stays in markerIdToSelect
    // and is applied by setMap once the spinner switches maps.
    if(mapIdToSelect != null)
    {
      selectMap(mapIdToSelect);
      mapIdToSelect = null;
    }
    else if(markerIdToSelect != null)
    {
      selectMarker(markerIdToSelect);
      markerIdToSelect = null;
    }
    super.onResume();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    if(getAppActivity() != null)
    {
      ActionBar actionBar = getAppActivity().getSupportActionBar();
      // Clears the custom view only while it is still this spinner, so another screen's action-bar
      // view is left in place.
      if(actionBar.getCustomView() == mapSelector)
      {
        actionBar.setCustomView(null);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    clearAnnotation();

    // Exceptions from closing the package are swallowed so that super.onDestroy() still runs.
    try
    {
      if(tilePackage != null)
      {
        tilePackage.close();
      }
    }
    catch(Exception e)
    {
    }

    super.onDestroy();
  }

  @Override
  public void onDataSetUpdated()
  {
    super.onDataSetUpdated();

    // The view state is stored before the map reloads its data, so prepareMap can restore the same
    // zoom and centre; the map is rebuilt only while the fragment is visible.
    Map currentMap = getMap();
    if(currentMap != null && tileView != null)
    {
      storeMapState();
      try
      {
        currentMap.resetMarkerSets();
        currentMap.refresh();

        if(isVisible())
        {
          prepareMap();
        }
      }
      catch(Exception e)
      {
      }
    }

    // Runs even when the refresh above fails, because its exceptions are caught and dropped.
    populateMapSelector();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    if(getAppActivity() != null)
    {
      ActionBar actionBar = getAppActivity().getSupportActionBar();
      // The spinner goes into the action bar each time the menu is rebuilt, for example after
      // populateMapSelector invalidates it.
      actionBar.setCustomView(mapSelector);
      actionBar.setDisplayShowCustomEnabled(true);
    }

    filterButton = menu.add(MENU_ITEM_FILTER);
    MenuItemCompat.setShowAsAction(filterButton, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

    listButton = menu.add(MENU_ITEM_LIST_VIEW);
    listButton.setIcon(R.drawable.icon_list);
    MenuItemCompat.setShowAsAction(listButton, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

    updateActionBarState();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The list view opens the marker list for the current map through a URI built from its id;
    // with no map the tap is consumed and nothing opens.
    if(item.getTitle().equals(MENU_ITEM_LIST_VIEW))
    {
      if(map != null)
      {
        Intent intent = new Intent(getActivity(), MapMarkerListActivity.class);
        intent.setData(UriResolver.getUriForMapId(map.getId()));
        startActivity(intent);
      }
      return true;
    }
    else if(item.getTitle().equals(MENU_ITEM_FILTER))
    {
      // With no prepared map there are no sets to filter, so the tap is consumed and ignored.
      if(allMarkerSets == null)
      {
        return true;
      }

      final MapMarkerSetMultiSelectAdapter adapter = new MapMarkerSetMultiSelectAdapter(App.getContext(), allMarkerSets, new AssetDecoder(App.getContext()));
      MapMarkerSetFilterFragment filterFrag = new MapMarkerSetFilterFragment();
      // A null filter means every set is shown, so the dialog starts with all sets checked.
      if(enabledMarkerSets == null)
      {
        adapter.selectAllObjects();
      }
      else
      {
        adapter.setSelectedObjects(enabledMarkerSets);
      }
      filterFrag.setListAdapter(adapter);
      filterFrag.setItemSelectionListener(this);
      filterFrag.setOnDialogDismissListener(new MapMarkerSetFilterFragment.OnDialogDismissListener()
      {
        @Override
        public void onDialogDismiss(DialogFragment dialog)
        {
          // Closing the dialog applies the selection; choosing every set, for example 4 of 4,
          // collapses it to null so the filter icon shows the unfiltered state.
          enabledMarkerSets = adapter.getSelectedObjects();
          if(enabledMarkerSets.size() == allMarkerSets.size())
          {
            enabledMarkerSets = null;
          }
          prepareMarkers();
          updateActionBarState();
        }
      });
      filterFrag.show(getFragmentManager(), "MarkerSetFilterDialog");
      return true;
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Called for any request code; navigation mode is re-entered only if the permission is now
    // granted. A refusal turns it off, so onResume does not ask again.
    setNavigationModeActive(LocationManager.get().hasPermission());

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public boolean onFilterItemDeselected(MapMarkerSetFilterFragment filter, MapMarkerSet item)
  {
    // Returns true only while more than one set is selected, so with a single set left the answer
    // is false; onFilterItemSelected always answers true.
    return filter.getListAdapter().getSelectedObjects().size() > 1;
  }

  @Override
  public boolean onFilterItemSelected(MapMarkerSetFilterFragment filter, MapMarkerSet item)
  {
    return true;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // The position indexes allMaps because populateMapSelector gives that same list to the
    // adapter; the identity check skips a rebuild when the current map is reported again.
    Map map = allMaps.get(position);
    if(map != getMap())
    {
      setMap(map);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {
  }



  //----------------------------------------------------------------------------------------------
  //Getters and setters

  public void setStoriesMayReturnToMap(boolean enabled)
  {
    storiesMayReturnToMap = enabled;
  }

  public boolean storiesMayReturnToMap()
  {
    return storiesMayReturnToMap;
  }

  public boolean navigationModeIsActive()
  {
    return navigationModeEnabled;
  }

  public void setUserLocation(Location loc)
  {
    // The location is stored even when no tile view exists yet, so a later
    // invalidateUserMarkerView can place the marker.
    userLocation = loc;
    if(tileView == null || userMarkerView == null || loc == null)
    {
      return;
    }
    invalidateUserMarkerView();
  }

  public boolean getUserIsInRange()
  {
    Map map = getMap();
    if(map == null || userLocation == null)
    {
      return false;
    }
    // Both bounds are inclusive, and latitude is compared with top as the upper limit. Example:
    // left -1, right 1, top 52, bottom 51; a fix at longitude 0.5, latitude 51.5 is in range,
    // while latitude 52.1 is out.
    boolean inHorizontalRange = userLocation.getLongitude() >= map.getLeftCoordinate() && userLocation.getLongitude() <= map.getRightCoordinate();
    boolean inVerticalRange = userLocation.getLatitude() <= map.getTopCoordinate() && userLocation.getLatitude() >= map.getBottomCoordinate();
    return inHorizontalRange && inVerticalRange;
  }



  //----------------------------------------------------------------------------------------------
  //Other methods

  private void populateMapSelector()
  {
    allMaps = new ArrayList<Map>();
    for(Map map : DataStoreManager.getInstance().getDataAccessSession().getMapDao().loadAll())
    {
      allMaps.add(map);
    }

    mapSelectorAdapter.replaceArray(allMaps);
    // INVISIBLE rather than GONE keeps the spinner's space in the action bar when there is only
    // one map to choose.
    mapSelector.setVisibility(allMaps.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    if(getAppActivity() != null)
    {
      getAppActivity().supportInvalidateOptionsMenu();
    }

    // When selectedMapId is null or not in the list, the spinner keeps whatever selection it
    // already had.
    int index = 0;
    if(selectedMapId != null)
    {
      for(index = 0; index < allMaps.size(); index++)
      {
        if(selectedMapId.equals(allMaps.get(index).getId()))
        {
          mapSelector.setSelection(index);
          return;
        }
      }
    }
  }

  private Point getCurrentCenterPoint()
  {
    // Scroll offset plus half the view size gives the centre in scaled map pixels. Example: scroll
    // (400, 300) in an 800x600 view gives (800, 600).
    Point currentCenterPoint = new Point(tileView.getScrollX(), tileView.getScrollY());
    currentCenterPoint.offset((int)(tileView.getWidth() * 0.5), (int)(tileView.getHeight() * 0.5));
    return currentCenterPoint;
  }

  private void storeMapState()
  {
    Map currentMap = getMap();
    // The centre is stored in pixels at the current scale; prepareMap sets the scale before
    // scrolling to this point, so the two values are restored in matching order.
    if(currentMap != null && tileView != null)
    {
      currentMap.setStoredZoomScale(tileView.getScale());
      currentMap.setStoredCenterPoint(getCurrentCenterPoint());
      UserStateManager.getInstance().storeStateForMap(currentMap);
    }
  }

  private void invalidateUserMarkerView()
  {
    if(userMarkerView == null)
    {
      return;
    }
    // The marker shows only while user location is enabled and the fix lies inside the map bounds;
    // otherwise it is hidden and its animation stopped.
    if(showsUserLocation && getUserIsInRange())
    {
      // Brought to the front so it draws above marker views that were added after it.
      userMarkerView.getParent().bringChildToFront(userMarkerView);
      if(userLocation != null)
      {
        tileView.moveMarker(userMarkerView, userLocation.getLongitude(), userLocation.getLatitude());
      }
      if(userMarkerView.getVisibility() == View.INVISIBLE)
      {
        userMarkerView.setVisibility(View.VISIBLE);
      }
      if(!userMarkerView.getIsAnimating())
      {
        userMarkerView.startAnimating();
      }
      // Follow mode recentres on every update, and onDrag or onZoomComplete turn it off.
      if(scrollingFollowsUserLocation && userLocation != null)
      {
        tileView.slideToAndCenter(userLocation.getLongitude(), userLocation.getLatitude());
      }
    }
    else
    {
      userMarkerView.stopAnimating();
      userMarkerView.setVisibility(View.INVISIBLE);
    }
  }

  private void createTileView()
  {
    // The old view is destroyed and detached before a replacement is made, so mapHolder holds at
    // most one tile view.
    if(tileView != null)
    {
      tileView.setVisibility(View.GONE);
      tileView.destroy();
      mapHolder.removeView(tileView);
      tileView = null;
    }

    tileView = new TileView(getActivity());
    // Stays invisible until the delayed runnable in prepareMap has scrolled it into place, so it
    // first appears already positioned.
    tileView.setVisibility(View.INVISIBLE);
    tileView.addTileViewEventListener(this);
    tileView.setBackgroundResource(R.color.map_background);
    tileView.setCacheEnabled(false);
    tileView.setTransitionsEnabled(false);
    mapHolder.addView(tileView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    userMarkerView = new UserMarkerView(getActivity());
    userMarkerView.setTag(USER_MARKER_TAG);
    // Anchor offsets of -0.5 centre the marker view on its coordinate; the 0,0 position is
    // replaced by invalidateUserMarkerView once a fix arrives.
    tileView.addMarker(userMarkerView, 0d, 0d, -0.5f, -0.5f);

    prepareMap();
  }

  private void prepareMap()
  {
    Map mapToPrepare = getMap();
    if(mapToPrepare == null)
    {
      Log.e(TAG, "No map to load.");
      return;
    }
    if(tileView == null)
    {
      createTileView();
    }
    // The progress bar is shown here and hidden by the delayed runnable below, even when loading
    // the package failed.
    progressBar.setVisibility(View.VISIBLE);

    try
    {
      if(tilePackage != null)
      {
        tilePackage.close();
      }
      // The previous map's package is closed first so only one package stays open at a time.
      tilePackage = new TilePackage(getContext(), mapToPrepare.getPackageFileName());
      tilePackage.configureTileView(tileView);
      // Relative bounds map longitude and latitude to pixels, so they must be defined before
      // markers are added by coordinate.
      tileView.defineRelativeBounds(mapToPrepare.getLeftCoordinate(), mapToPrepare.getTopCoordinate(), mapToPrepare.getRightCoordinate(), mapToPrepare.getBottomCoordinate());
      // prepareMarkerSets runs first because it prunes enabledMarkerSets, which prepareMarkers
      // then uses to filter.
      prepareMarkerSets();
      prepareRegions();
      prepareMarkers();
    }
    catch(Exception e)
    {
      Log.e(TAG, "Unable to initialize map '" + mapToPrepare.getName() + "'.", e);
    }

    //Restore the stored zoom unless it is below the minimum scale
    if(mapToPrepare.getStoredZoomScale() > getMinScale())
    {
      // Example: in portrait a 1080-px-wide screen on a 4320-px-wide map gives a minimum of 0.25;
      // a stored 0.5 is restored, while a stored value equal to or below 0.25 falls back to
      // getDefaultScale().
      tileView.setScale(mapToPrepare.getStoredZoomScale());
    }
    else
    {
      tileView.setScale(getDefaultScale());
    }
    // Deferred 100 ms on the current thread's looper; the scroll, the progress bar removal and the
    // reveal all happen together in that runnable.
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        scrollMapToPosition();

        progressBar.setVisibility(View.GONE);
        tileView.setVisibility(View.VISIBLE);
        tileView.redraw();
      }
    }, 100);
  }

  private void prepareMarkerSets()
  {
    // Sorted in place by the sets' natural ordering.
    allMarkerSets = getMap().getMarkerSets();
    Collections.sort(allMarkerSets);

    //It's possible that this map might not contain all the current enabled marker sets - remove them so that we don't accidentally set the selected list to null incorrectly later on
    if(enabledMarkerSets != null)
    {
      // Example: a filter of {A, B} on a map with sets {B, C} becomes {B}; on a map with {C, D} it
      // becomes empty and is reset to null, so everything shows.
      enabledMarkerSets.retainAll(allMarkerSets);
      if(enabledMarkerSets.size() == 0)
      {
        enabledMarkerSets = null;
        updateActionBarState();
      }
    }
  }

  private void prepareRegions()
  {
    regionObjs = new HashMap<Long, MapRegion>();
    // Regions with no shape are left out of regionObjs.
    for(com.welledex.qmf.model.MapRegion region : map.getRegions())
    {
      MapRegion regionObj = region.getRegion();
      if(regionObj != null)
      {
        regionObjs.put(region.getId(), regionObj);
      }
    }
  }

  private void prepareMarkers()
  {
    // Every old marker view and the user marker are taken off the tile view before rebuilding, so
    // repeated calls after a filter change do not stack duplicates.
    if(markerViews != null)
    {
      for(java.util.Map.Entry<Long, MarkerView> oldMarkerEntry : markerViews.entrySet())
      {
        tileView.removeMarker(oldMarkerEntry.getValue());
      }
    }
    if(userMarkerView != null)
    {
      tileView.removeMarker(userMarkerView);
    }

    Map map = getMap();
    markerViews = new HashMap<Long, MarkerView>();
    // The user marker is re-added first, and invalidateUserMarkerView brings it to the front when
    // it shows.
    tileView.addMarker(userMarkerView, 0d, 0d, -0.5f, -0.5f);
    MapMarkerSet markerSet;
    for(Iterator<MapMarkerSet> setIter = map.getMarkerSets().iterator(); setIter.hasNext(); )
    {
      markerSet = setIter.next();
      for(MapMarker marker : markerSet.getMarkers())
      {
        if(!markerIsAllowedByFilter(marker))
        {
          continue;
        }

        MarkerView view = new MarkerView(getActivity(), marker);
        // The string id tag is what selectMarker passes to findViewWithTag.
        view.setTag(marker.getId().toString());
        view.setOnClickListener(markerClickListener);
        if(marker.isHidden())
        {
          //By default, only hidden markers which are inside their geofence get shown. The user tracking callback will handle that.
          view.hide();
        }
        // Longitude is the x axis and latitude the y axis, matching the relative bounds set in
        // prepareMap.
        tileView.addMarker(view, marker.getLocation().getLongitude(), marker.getLocation().getLatitude(), -0.5f, -0.5f);
        markerViews.put(marker.getId(), view);
      }
    }

    // New views of hidden markers start hidden, so while navigation mode is on those inside their
    // geofence are revealed again at once.
    if(navigationModeIsActive())
    {
      updateHiddenMarkerVisibility();
    }
  }

  private boolean markerIsAllowedByFilter(MapMarker marker)
  {
    // Null means no filter, so every marker is allowed.
    if(enabledMarkerSets != null)
    {
      return enabledMarkerSets.contains(marker.getMapMarkerSet());
    }
    else
    {
      return true;
    }
  }

  public void selectMap(Long mapId)
  {
    // The map list is not loaded yet, so the request is parked for onResume; when it is loaded,
    // the spinner selection is what loads the map through onItemSelected.
    if(allMaps == null)
    {
      mapIdToSelect = mapId;
      return;
    }
    for(int i = 0; i < allMaps.size(); i++)
    {
      if(allMaps.get(i).getId().equals(mapId))
      {
        mapSelector.setSelection(i);
        return;
      }
    }
    Log.e(TAG, "selectMap: Unable to find map " + mapId);
  }

  public void selectMarker(Long markerId)
  {
    // Looks the marker up in the data store; an unknown id is only logged.
    MapMarker marker = DataStoreManager.getInstance().getDataAccessSession().getMapMarkerDao().load(markerId);
    if(marker != null)
    {
      selectMarker(marker);
    }
    else
    {
      Log.e(TAG, "selectMarker: No marker exists with ID " + markerId);
    }
  }



  public void selectMarker(MapMarker marker)
  {
    final Long markerId = marker.getId();
    // The target map is reached through the marker's set.
    Long markerMapId = marker.getMapMarkerSet().getMap().getId();

    // If a different map is needed, selection only goes through the spinner. The marker is
    // selected by setMap once the map switch arrives through onItemSelected.
    if(map == null || !map.getId().equals(markerMapId))
    {
      markerIdToSelect = markerId;
      selectMap(markerMapId);
      return;
    }

    // The right map is current but its tile view does not exist yet, so selection waits in
    // markerIdToSelect.
    if(map == null || tileView == null)
    {
      markerIdToSelect = markerId;
      return;
    }

    View markerView = tileView.findViewWithTag(markerId.toString());
    // A marker hidden by the filter has no view; its set is enabled and the markers rebuilt so the
    // view exists. Example: 3 sets, filter {A, B}, marker in C: adding C gives 3 of 3, so the
    // filter resets to null.
    if(markerView == null && enabledMarkerSets != null && !enabledMarkerSets.contains(marker.getMapMarkerSet()))
    {
      enabledMarkerSets.add(marker.getMapMarkerSet());
      if(enabledMarkerSets.size() == allMarkerSets.size())
      {
        enabledMarkerSets = null;
      }
      prepareMarkers();
      markerView = tileView.findViewWithTag(markerId.toString());
    }
    if(markerView == null || !(markerView instanceof MarkerView))
    {
      Log.e(TAG, "selectMarker: Unable to find marker " + markerId + " on map");
      return;
    }

    // Clearing activeMarkerView keeps the delayed click below from being treated as a second tap,
    // which would only deselect.
    clearAnnotation();
    activeMarkerView = null;

    final View markerViewToSelect = markerView;

    //Zoom in and tap the marker after a short delay
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        // Zooms to scale 1 before clicking, so the click's slideToAndCenter centres the marker at
        // that zoom.
        tileView.setScale(1d);
        markerViewToSelect.performClick();
      }
    }, 100);
  }

  private boolean markerShowsDetailButton(MapMarker marker)
  {
    // Follows the same order as onDetailButtonTap: with attractions, only the first attraction's
    // description or content references count; without them, content HTML or a link URL does.
    com.welledex.qmf.model.Location loc = marker.getLocation();
    if(loc.getAttractions().isEmpty())
    {
      return (loc.getContentHtml() != null && loc.getContentHtml().length() > 0) || (loc.getLinkUrl() != null && loc.getLinkUrl().length() > 0);
    }
    else
    {
      Attraction attr = loc.getAttractions().get(0);
      return (attr.getDescriptionHtml() != null && attr.getDescriptionHtml().length() > 0) || attr.getContentItemRefs().size() > 0;
    }
  }

  private double getMinScale()
  {
    // Portrait fits the map's width to the screen, landscape fits its height.
    Point screenSize = getScreenSize();
    double minScale;
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      minScale = (double)(screenSize.x) / (double)tileView.getBaseWidth();
    }
    else
    {
      minScale = (double)(screenSize.y) / (double)tileView.getBaseHeight();
    }
    return minScale;
  }

  private double getDefaultScale()
  {
    Point screenSize;
    if(tileView.getParent() == null || !(tileView.getParent() instanceof ViewGroup))
    {
      screenSize = getScreenSize();
    }
    else
    {
      // The parent's size is used when there is one, so the default fits the map holder rather
      // than the whole screen.
      ViewGroup parent = (ViewGroup)tileView.getParent();
      screenSize = new Point(parent.getWidth(), parent.getHeight());
    }
    Point baseSize = new Point(tileView.getBaseWidth(), tileView.getBaseHeight());

    // Taking the larger ratio makes the map cover both dimensions. Example: a 1080x1920 holder and
    // a 2000x2000 map give max(0.54, 0.96) = 0.96.
    return Math.max((double)screenSize.x / (double)baseSize.x, (double)screenSize.y / (double)baseSize.y);
  }

  private void scrollMapToPosition()
  {
    Point initialLocation;
    // With no stored centre the map opens at the middle of its scaled size; a 3000x2000 scaled map
    // opens centred on (1500, 1000).
    if(getMap().getStoredCenterPoint() == null)
    {
      initialLocation = new Point(0, 0);

      initialLocation.x = (int) Math.floor(tileView.getScaledWidth() / 2);
      initialLocation.y = (int) Math.floor(tileView.getScaledHeight() / 2);
    }
    else
    {
      initialLocation = getMap().getStoredCenterPoint();
    }
    tileView.scrollToAndCenter(initialLocation);
  }

  public void setShowsUserLocation(boolean show)
  {
    showsUserLocation = show;
    invalidateUserMarkerView();

    //This gets unset when the user drags the map
    if(!show)
    {
      scrollingFollowsUserLocation = false;
    }
  }

  public void setScrollingFollowsUserLocation(boolean enabled)
  {
    scrollingFollowsUserLocation = enabled;
    invalidateUserMarkerView();
  }

  private Point getScreenSize()
  {
    Point screenSize = new Point();
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    // Display.getSize is only available from API 13; earlier versions use the older width and
    // height getters.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
    {
      display.getSize(screenSize);
    }
    else
    {
      screenSize.x = display.getWidth();
      screenSize.y = display.getHeight();
    }
    return screenSize;
  }

  private void updateActionBarState()
  {
    // The filter icon shows as selected whenever a filter is in effect, that is whenever
    // enabledMarkerSets is non-null.
    if(filterButton != null)
    {
      if(enabledMarkerSets == null)
      {
        filterButton.setIcon(R.drawable.ic_filter);
      }
      else
      {
        filterButton.setIcon(R.drawable.ic_filter_selected);
      }
    }
  }

  //----------------------------------------------------------------------------------------------
  //Listener implementations

  private View.OnClickListener markerClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // A second tap on the active marker only clears activeMarkerView; any other marker becomes
      // active and opens a callout titled with its name.
      MarkerView markerView = (MarkerView)v;
      if(activeMarkerView != null && (activeMarkerView == null || activeMarkerView.equals(markerView)))
      {
        activeMarkerView = null;
      }
      else
      {
        activeMarkerView = markerView;
        double x = markerView.getMarker().getLocation().getLongitude();
        double y = markerView.getMarker().getLocation().getLatitude();

        MapMarker marker = markerView.getMarker();
        // The detail button appears only when markerShowsDetailButton finds content, and the
        // marker is stored as the tag for onDetailButtonTap.
        Annotation annot = new Annotation(v.getContext(), marker.getName(), markerShowsDetailButton(marker));
        annot.setTag(marker);
        setAnnotation(annot, y, x);
      }
    }
  };

  @Override
  public void onDetailLevelChanged()
  {
  }

  @Override
  public void onDoubleTap(int x, int y)
  {
  }

  @Override
  public void onDrag(int x, int y)
  {
    // Dragging by hand ends tracking, which also ends follow-scrolling.
    setUserTrackingEnabled(false);
  }

  @Override
  public void onFingerDown(int x, int y)
  {
  }

  @Override
  public void onFingerUp(int x, int y)
  {
  }

  @Override
  public void onFling(int x, int y, int velocityX, int velocityY)
  {
  }

  @Override
  public void onFlingComplete(int x, int y)
  {
  }

  @Override
  public void onPinch(int x, int y)
  {
  }

  @Override
  public void onPinchComplete(int x, int y)
  {
  }

  @Override
  public void onPinchStart(int x, int y)
  {
  }

  @Override
  public void onRenderComplete()
  {
  }

  @Override
  public void onRenderStart()
  {
  }

  @Override
  public void onScaleChanged(double scale)
  {
  }

  @Override
  public void onScrollChanged(int x, int y)
  {
  }

  @Override
  public void onTap(int x, int y)
  {
    // A tap on the map that reaches this callback closes the open callout and forgets the active
    // marker.
    clearAnnotation();
    activeMarkerView = null;
  }

  @Override
  public void onZoomComplete(double scale)
  {
    // Zooming while the map follows the user also ends tracking.
    if(scrollingFollowsUserLocation)
    {
      setUserTrackingEnabled(false);
    }
  }

  @Override
  public void onZoomStart(double scale)
  {
  }

  @Override
  public void onDetailButtonTap(Annotation annot)
  {
    // A callout's tag is either the MapMarker set in the marker click listener or the region set
    // in handleRegionTap.
    Object tag = annot.getTag();
    if(tag == null)
    {
      return;
    }

    if(tag instanceof MapMarker)
    {
      MapMarker marker = (MapMarker)tag;
      Attraction attr = null;
      if(marker.getLocation().getAttractions().size() > 0)
      {
        attr = marker.getLocation().getAttractions().get(0);
      }
      String html = marker.getLocation().getContentHtml();
      Uri url = marker.getLocation().getLinkUri();

      // An attraction takes precedence: if the first attraction has neither a description nor
      // content references, nothing opens, even when the location has HTML or a link.
      if(attr != null)
      {
        if((attr.getDescriptionHtml() != null && attr.getDescriptionHtml().length() > 0) || attr.getContentItemRefs().size() > 0)
        {
          Uri uri = UriResolver.getUriForAttractionId(attr.getId());
          Intent intent = new Intent(getActivity(), UriResolver.getHandlerClassForUri(uri));
          intent.setData(uri);
          if(!storiesMayReturnToMap())
          {
            //Tell the story screen not to offer a link back to the map
            intent.putExtra("com.welledex.qmf.activity.AttractionActivity.EXTRA_NO_MAP_LINK", true);
          }
          startActivity(intent);
        }
      }
      else if(html != null && html.length() > 0)
      {
        Uri uri = UriResolver.getUriForDetailsOfMapMarkerId(marker.getId());
        Intent intent = new Intent(getActivity(), MarkerDetailActivity.class);
        intent.setData(uri);
        startActivity(intent);
      }
      else if(url != null)
      {
        // The link is opened only when the marker has neither an attraction nor content HTML.
        getAppActivity().launchUri(url);
      }
    }
    else if(tag instanceof com.welledex.qmf.model.MapRegion)
    {
      // For a region, the detail button opens the region's URI when it has one.
      Uri url = ((com.welledex.qmf.model.MapRegion)tag).getUri();
      if(url != null)
      {
        getAppActivity().launchUri(url);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // Leaving the map's bounds while tracking turns tracking off, so the toast appears once for
    // each time tracking is ended this way.
    userLocation = location;
    if(getUserIsInRange())
    {
      showsUserLocation = true;
    }
    else
    {
      showsUserLocation = false;
      if(userTrackingEnabled)
      {
        setUserTrackingEnabled(false);
        Toast.makeText(getActivity(), R.string.location_outside_map, Toast.LENGTH_SHORT).show();
      }
    }
    setUserLocation(location);
    updateHiddenMarkerVisibility();
  }

  @Override
  public void onLocationManagerError(LocationManager serviceManager, int errorCause)
  {
    // Location errors are handed to the activity.
    getAppActivity().handleLocationServiceFailure(serviceManager);
  }

  private void toggleUserTracking()
  {
    setUserTrackingEnabled(!userTrackingEnabled);
  }

  private void setUserTrackingEnabled(boolean enabled)
  {
    // Enabling tracking also turns on navigation mode to get location updates; disabling only
    // stops follow-scrolling and leaves navigation mode on.
    userTrackingEnabled = enabled;
    locateButton.setSelected(enabled);

    if(enabled)
    {
      setNavigationModeActive(true);
      setScrollingFollowsUserLocation(true);
    }
    else
    {
      setScrollingFollowsUserLocation(false);
    }
  }

  private void toggleNavigationMode()
  {
    setNavigationModeActive(!navigationModeIsActive());
  }

  private void setNavigationModeActive(boolean enabled)
  {
    // The flag is set before any permission request, so onRequestPermissionsResult decides the
    // final state.
    navigationModeEnabled = enabled;
    navModeButton.setSelected(enabled);

    LocationManager locManager = LocationManager.get();
    if(enabled)
    {
      // Without permission no observer is added; request code 0 is used, and the result callback
      // calls this method again with the granted state.
      if(!locManager.hasPermission())
      {
        //We'll resume when the user responds to the permission request
        requestPermissions(locManager.getRequiredPermissions(), 0);
      }
      else
      {
        locManager.addLocationObserver(this);
      }
    }
    else
    {
      // Turning the mode off also hides the user marker and hides again any revealed hidden
      // markers.
      locManager.removeLocationObserver(this);
      setUserTrackingEnabled(false);
      setShowsUserLocation(false);
      resetHiddenMarkerVisibility();
    }
  }

  //----------------------------------------------------------------------------------------------
  //Behaviour methods

  private void clearAnnotation()
  {
    if(visibleAnnotation != null)
    {
      // The listener is detached so the removed callout cannot call onDetailButtonTap later.
      visibleAnnotation.setListener(null);
      tileView.removeCallout(visibleAnnotation);
      visibleAnnotation = null;
    }
  }

  private void setAnnotation(Annotation annot, double latitude, double longitude)
  {
    clearAnnotation();

    annot.setListener(this);
    // Only one callout exists at a time; the map slides to centre on the tapped point before the
    // callout is added there.
    tileView.slideToAndCenter(longitude, latitude);
    // An x anchor of -0.5 centres the callout horizontally, and a y anchor of -1.5 lifts it one
    // and a half of its own heights above the point.
    tileView.addCallout(annot, longitude, latitude, -0.5f, -1.5f);
    annot.transitionIn();
    visibleAnnotation = annot;
  }

  private void handleRegionTap(double latitude, double longitude, com.welledex.qmf.model.MapRegion region)
  {
    // Only regions with a URL get a detail button, and the region is stored as the tag so
    // onDetailButtonTap can open its URI.
    boolean hasDetailButton = region.getUrl() != null;
    Annotation annot = new Annotation(getActivity(), region.getName(), hasDetailButton);
    annot.setTag(region);
    setAnnotation(annot, latitude, longitude);
  }

  /*
  * Checks which hidden markers should currently be visible and which have transitioned to nonvisible
  * */
  private void updateHiddenMarkerVisibility()
  {
    Map map = getMap();
    if(map == null || markerViews == null)
    {
      return;
    }

    // Created lazily, because resetHiddenMarkerVisibility sets it back to null.
    if(notifiedHiddenMarkers == null)
    {
      notifiedHiddenMarkers = new HashSet<MapMarker>();
    }
    List<MapMarkerSet> markerSets = map.getMarkerSets();
    for(Iterator<MapMarkerSet> setIter = markerSets.iterator(); setIter.hasNext(); )
    {
      MapMarkerSet markerSet = setIter.next();
      for(MapMarker marker : markerSet.getMarkers())
      {
        // Only hidden markers that have a view, meaning they passed the filter, are checked.
        if(marker.isHidden())
        {
          MarkerView markerView = markerViews.get(marker.getId());
          if(markerView == null)
          {
            continue;
          }
          boolean inRange = LocationManager.get().isInsideMarkerGeofence(marker);
          // Inside the geofence and still hidden: reveal and record. Inside and already shown:
          // unchanged. Outside: forget the marker and hide it if it is shown.
          if(inRange && markerView.isHidden())
          {
            notifiedHiddenMarkers.add(marker);
            markerView.showAnimated();
          }
          else if(!inRange)
          {
            // Removing the marker lets it be revealed again the next time the user enters its
            // geofence.
            notifiedHiddenMarkers.remove(marker);
            if(!markerView.isHidden())
            {
              markerView.hideAnimated();
            }
          }
        }
      }
    }
  }

  /*
  * Ensures that all hidden markers are no longer visible
  * */
  private void resetHiddenMarkerVisibility()
  {
    Map map = getMap();
    if(map == null || markerViews == null)
    {
      return;
    }

    List<MapMarkerSet> markerSets = map.getMarkerSets();
    for(Iterator<MapMarkerSet> setIter = markerSets.iterator(); setIter.hasNext(); )
    {
      MapMarkerSet markerSet = setIter.next();
      for(MapMarker marker : markerSet.getMarkers())
      {
        if(marker.isHidden())
        {
          MarkerView markerView = markerViews.get(marker.getId());
          if(markerView == null)
          {
            continue;
          }
          if(!markerView.isHidden())
          {
            markerView.hideAnimated();
          }
        }
      }
    }
    // Cleared so the next update in navigation mode starts with no markers recorded.
    notifiedHiddenMarkers = null;
  }
}
