/*
 * Lists attractions ordered by distance from the user, building on the parent attraction list. On
 * resume it uses the location manager's current fix, or, if that fix is stale, registers as an
 * observer and waits for a fresh one. The observer is removed on pause, or after the first update
 * that is not cached. sortAndFilter sorts the shared allAttractions list in place before the
 * parent filters it, and it does nothing while no location is known. A Refresh menu item registers
 * the observer again.
 */
package com.welledex.qmf.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.welledex.qmf.LocationManager;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Attraction;

import java.util.Collections;
import java.util.Comparator;

public class AttractionListByDistanceFragment extends AttractionListFragment implements LocationManager.LocationObserver {
    private static final String MENU_ITEM_REFRESH = "Refresh";

    private Location userLocation;
    private LocationManager locationManager;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the Refresh item is added to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the fix is stale, the list is left as it is until onLocationChanged supplies a new
        // location.
        if(getLocationManager().locationIsStale())
            refreshUserLocation();
        else {
            userLocation = getLocationManager().getLocation();
            if(allAttractions != null)
                sortAndFilter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getLocationManager().removeLocationObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added before the parent adds its own items.
        MenuItem refreshBtn = menu.add(MENU_ITEM_REFRESH);
        refreshBtn.setIcon(R.drawable.ic_action_refresh);
        MenuItemCompat.setShowAsAction(refreshBtn, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getTitle() == MENU_ITEM_REFRESH) {
            refreshUserLocation();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationChanged(final Location loc) {
        // Cached updates are ignored and the observer stays registered, so only a fresh fix
        // replaces userLocation and stops the updates.
        if(!getLocationManager().locationIsCached()) {
            userLocation = loc;
            getLocationManager().removeLocationObserver(this);
            if(allAttractions != null)
                sortAndFilter();
        }
    }

    @Override
    public void onLocationManagerError(LocationManager manager, int errorCode) {
        // Location failures are passed to the hosting activity to handle.
        getAppActivity().handleLocationServiceFailure(manager);
    }

    protected void sortAndFilter() {
        // No sorting or parent filtering happens until a location is known.
        if(userLocation != null) {
            // Sorts allAttractions itself, so the parent sees the list in distance order.
            Collections.sort(allAttractions, new AttractionDistanceComparator(userLocation));
            super.sortAndFilter();
        }
    }

    /**
     * Null before the first fix.
     */
    protected Location getUserLocationForDistanceDisplay() {
        return userLocation;
    }

    /**
     * Fetched lazily on first use and then kept for this fragment.
     */
    protected LocationManager getLocationManager() {
        if(locationManager == null)
            locationManager = LocationManager.get();
        return locationManager;
    }

    protected void refreshUserLocation() {
        // The registration lasts until onLocationChanged gets a fresh fix or onPause removes it.
        getLocationManager().addLocationObserver(this);
    }

    @Override
    public String getActionBarTitle() {
        return "Nearby";
    }

    /**
     * Orders attractions by straight-line distance from a reference location, with those that have
     * no location placed last.
     */
    public static class AttractionDistanceComparator implements Comparator<Attraction> {
        private Location ref;

        public AttractionDistanceComparator(Location ref) {
            this.ref = ref;
        }

        @Override
        public int compare(Attraction a, Attraction b) {
            android.location.Location aLoc = (a.getLocation() != null) ? a.getLocation().getGeoLocation() : null;
            android.location.Location bLoc = (b.getLocation() != null) ? b.getLocation().getGeoLocation() : null;

            //Attractions without a location are sorted last
            if(aLoc == null && bLoc == null)
                return 0;
            else if(aLoc != null && bLoc == null)
                return -1;
            else if(aLoc == null && bLoc != null)
                return 1;

            // Distances in metres. Example: A at 120 and B at 80 gives distA > distB, so compare
            // returns 1 and B sorts first.
            float distA = aLoc.distanceTo(ref);
            float distB = bLoc.distanceTo(ref);

            // Ties return 0; Collections.sort is stable, so attractions at equal distance keep
            // their earlier relative order.
            if(distA < distB)
                return -1;
            else if(distA > distB)
                return 1;
            else
                return 0;
        }
    }
}
