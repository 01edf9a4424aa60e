package com.welledex.qmf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welledex.qmf.model.MapMarker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Follows the device's position through Android's location services while any observer is
 * registered, and hands each fix to the observers.
 */
public class LocationManager implements LocationListener
{
	public interface LocationObserver
	{
		void onLocationChanged(Location location);
		void onLocationManagerError(LocationManager manager, int errorCause);
	}

	/** Error cause: no location provider is switched on. */
	public static final int ERROR_LOCATION_DISABLED = 1;
	/** Error cause: the app may not read the location. */
	public static final int ERROR_PERMISSION_DENIED = 2;

	private static final String TAG = "LocationManager";
	/** A fix older than this (2 minutes) no longer counts as where the user is. */
	private static final long STALE_LOCATION_AGE_MS = 2L*60L*1000L;
	private static final long UPDATE_INTERVAL_MS = 5000L;
	private static final String[] PROVIDERS = { android.location.LocationManager.GPS_PROVIDER,
			android.location.LocationManager.NETWORK_PROVIDER };

	private static LocationManager instance;

	private final Context context;
	private final android.location.LocationManager service;
	private final Set<LocationObserver> observers = new LinkedHashSet<LocationObserver>();
	private Location location;
	private boolean locationIsCached;
	private int errorCause;

	private LocationManager(Context context)
	{
		this.context = context;
		this.service = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManager get()
	{
		if(instance == null)
			instance = new LocationManager(App.getContext());
		return instance;
	}

	public boolean hasPermission()
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public String[] getRequiredPermissions()
	{
		return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	}

	/**
	 * Registers an observer. The first one starts the location updates; a new observer is given
	 * the last known fix at once, while locationIsCached() is true.
	 */
	public void addLocationObserver(LocationObserver observer)
	{
		if(!observers.add(observer))
			return;
		if(observers.size() == 1)
			startUpdates();
		if(location != null && observers.contains(observer))
		{
			locationIsCached = true;
			observer.onLocationChanged(location);
			locationIsCached = false;
		}
	}

	public void removeLocationObserver(LocationObserver observer)
	{
		if(observers.remove(observer) && observers.isEmpty())
			service.removeUpdates(this);
	}

	/**
	 * @return The latest fix, or null if there has been none.
	 */
	public Location getLocation()
	{
		return location;
	}

	public boolean locationIsStale()
	{
		return location == null || System.currentTimeMillis() - location.getTime() > STALE_LOCATION_AGE_MS;
	}

	/**
	 * @return True while the fix being handed to an observer is the one already known, not a new one.
	 */
	public boolean locationIsCached()
	{
		return locationIsCached;
	}

	/**
	 * @return True if the latest fix lies within the geofence radius around the marker's location.
	 */
	public boolean isInsideMarkerGeofence(MapMarker marker)
	{
		com.welledex.qmf.model.Location place = marker.getLocation();
		if(location == null || place == null || place.getGeofenceRadius() == null)
			return false;
		return place.getGeoLocation().distanceTo(location) <= place.getGeofenceRadius();
	}

	/**
	 * Starts the updates again, after the user has dealt with an error.
	 */
	public void reconnectServices()
	{
		service.removeUpdates(this);
		if(!observers.isEmpty())
			startUpdates();
	}

	/**
	 * @return An intent that opens the system's location settings when location is switched off, else null.
	 */
	public PendingIntent getErrorResolutionIntent()
	{
		if(errorCause != ERROR_LOCATION_DISABLED)
			return null;
		Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		return PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * @return A dialog that explains the last error, or null if there is none.
	 */
	public Dialog getErrorDialog(Activity activity, int requestCode)
	{
		if(errorCause == 0)
			return null;
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.location_unavailable)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	private void startUpdates()
	{
		errorCause = 0;
		try
		{
			for(String provider : PROVIDERS)
			{
				if(!service.isProviderEnabled(provider))
					continue;
				Location last = service.getLastKnownLocation(provider);
				if(last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
				service.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
				errorCause = -1;
			}
			errorCause = (errorCause == -1) ? 0 : ERROR_LOCATION_DISABLED;
		}
		catch(SecurityException e)
		{
			Log.e(TAG, "Not allowed to read the location", e);
			errorCause = ERROR_PERMISSION_DENIED;
		}
		if(errorCause != 0)
		{
			for(LocationObserver observer : new ArrayList<LocationObserver>(observers))
				observer.onLocationManagerError(this, errorCause);
		}
	}

	@Override
	public void onLocationChanged(Location fix)
	{
		location = fix;
		for(LocationObserver observer : new ArrayList<LocationObserver>(observers))
			observer.onLocationChanged(fix);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
