package com.welledex.qmf.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.LocationManager;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.activity.generic.DetailListActivity;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Map;
import com.welledex.qmf.model.MapMarker;
import com.welledex.qmf.model.MapMarkerSet;
import com.welledex.qmf.widget.adapter.MapMarkerListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapMarkerListActivity extends DetailListActivity<Map> {

	private static final String TAG = "MapMarkerListActivity";
	
	private MapLoadTask loadTask;

	public MapMarkerListActivity() {
		super();
	}


	@Override
	protected void loadData(Uri uri) {
		Long itemId = UriResolver.getMapIdFromUri(uri);
		// Without a map id there is nothing to load, so the activity closes.
		if(itemId == null) {
			Log.e(TAG, "Activity was launched with an invalid or inappropriate data URI: " + uri.toString());
			finish();
		}
		else {
			loadTask = new MapLoadTask();
			loadTask.execute(itemId);
		}
	}

	@Override
	protected void reloadData(Uri uri, Map item) {
		// refresh reads the map's own row alone, so its marker sets are read again from the new
		// data.
		item.resetMarkerSets();
		super.reloadData(uri, item);
	}

	@Override
	protected void updateDisplay(Map item) {
		getSupportActionBar().setTitle("Locations - " + item.getName());

		//Exclude marker-sets which have "hidden-by-default" set
		ArrayList<MapMarkerSet> markerSets = new ArrayList<>();
		List<MapMarkerSet> potentialSets = item.getMarkerSets();
		for(MapMarkerSet s : potentialSets) {
			if(!s.getHiddenByDefault())
				markerSets.add(s);
		}

		// Uses MapMarkerSet's own natural ordering.
		Collections.sort(markerSets);

        MapMarkerListAdapter adapter = new MapMarkerListAdapter(this, markerSets, getAssetDecoder());
        // May be null, in which case the adapter has no user position for distances.
        adapter.setGeoLocation(getUserLocationForDistanceDisplay());
        setListAdapter(adapter);
	}

	@Override
	protected void handleItemClick(Object itemData) {
		if(itemData instanceof MapMarker) {
			//Launch the marker's app URI so that it can be handled by the main activity
			Intent i = new Intent(this, HomeActivity.class);
			i.setData(UriResolver.getUriForMapMarkerId(((MapMarker)itemData).getId()));
			startActivity(i);
		}
	}

	/**
	 * Gets the user's current absolute location for the purpose of determining how far away
	 * map-markers are. This accounts for how old the location data is.
	 *
	 * @return The user's current absolute location, or null if not known.
	 */
	protected Location getUserLocationForDistanceDisplay() {
		LocationManager locMan = LocationManager.get();
		// A stale fix gives null rather than an old position, so outdated distances are not shown.
		if(locMan.locationIsStale())
			return null;
		else
			return locMan.getLocation();
	}
	

	private class MapLoadTask extends DataQueryTask<Long, Void, Map> {
		@Override
		protected Map doQuery(DaoSession daoSession, Long... params) {
			// params[0] is the map id passed in loadData.
			return daoSession.getMapDao().load(params[0]);
		}
		@Override
		protected void onPostExecute(Map result) {
			// Unknown id: close instead of showing an empty screen.
			if(result == null) {
				Log.e(TAG, "Map not found.");
				finish();
			}
			else {
				setEntity(result);
			}
		}
	}
}
