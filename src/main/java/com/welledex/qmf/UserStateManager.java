package com.welledex.qmf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.filter.ArtistFilter;
import com.welledex.qmf.filter.AttractionFilter;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.model.Map;
import com.welledex.qmf.model.MapMarker;
import com.welledex.util.JSONTool;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages an on-disk data store of information about the user's current state within the app.
 */
public class UserStateManager
{
	private static final String TAG = "UserStateManager";
	/**
	 * Must match exactly. A file of any other version, older or newer, is discarded and replaced
	 * with empty state.
	 */
	private static final int CURRENT_VERSION = 1;
	private static final String VERSION_KEY = "version";
	private static final String CONTENT_ITEM_STATE_KEY = "contentItemState";
	private static final String MAP_STATE_KEY = "mapState";
	private static final String MAP_MARKER_STATE_KEY = "mapMarkerState";
	private static final String ATTRACTION_LIST_FILTER_STATE_KEY = "attractionListFilterState";
	private static final String ARTIST_LIST_FILTER_STATE_KEY = "artistListFilterState";
	private static final String FILE_NAME = "state.json";

	public static final String ACTION_MARKER_UNLOCK_STATE_CHANGED = "com.welledex.qmf.ACTION_MARKER_UNLOCK_STATE_CHANGED";
	public static final String ACTION_ATTRACTION_LIST_FILTER_CHANGED = "com.welledex.qmf.ACTION_ATTRACTION_LIST_FILTER_CHANGED";

	/**
	 * Created lazily by getInstance.
	 */
	private static UserStateManager instance;

	private JSONObject contentItemState;
	private JSONObject mapState;
	private JSONObject mapMarkerState;
	private AttractionFilter attractionListFilter;
	private ArtistFilter artistListFilter;

	/**
	 * Loads saved state from disk if possible.
	 */
	public UserStateManager()
	{
		// A missing, unreadable or incompatible file is overwritten with empty state straight
		// away.
		if (!load()) clearAllState();
	}

	/**
	 * Attempts to load the state file from disk.
	 * @return True if the file was successfully loaded
	 */
	private boolean load()
	{
		try
		{
			JSONObject json = JSONTool.parseJsonStream(App.getContext().openFileInput(FILE_NAME));

			Integer version = JSONTool.getIntegerValue(json, VERSION_KEY);
			if (version != null && version == CURRENT_VERSION)
			{
				// These three objects are required. If one is missing, the call throws and the
				// whole file is discarded. clearAllState then replaces any fields set before the
				// failure.
				contentItemState = json.getJSONObject(CONTENT_ITEM_STATE_KEY);
				mapState = json.getJSONObject(MAP_STATE_KEY);
				mapMarkerState = json.getJSONObject(MAP_MARKER_STATE_KEY);
				attractionListFilter = null;
				// Filters are optional. Absence means no filter was chosen.
				if (json.has(ATTRACTION_LIST_FILTER_STATE_KEY))
					attractionListFilter = new AttractionFilter(json.getJSONObject(ATTRACTION_LIST_FILTER_STATE_KEY));
				artistListFilter = null;
				if (json.has(ARTIST_LIST_FILTER_STATE_KEY))
					artistListFilter = new ArtistFilter(json.getJSONObject(ARTIST_LIST_FILTER_STATE_KEY));
			}
			else
			{
				Log.i(TAG, "Incompatible user state file version. Resetting.");
				return false;
			}
		}
		catch (Exception e)
		{
			// Covers a missing file as well as parse failures, including any thrown by the filter
			// constructors.
			Log.i(TAG, "User state file does not exist or could not be parsed.", e);
			return false;
		}
		
		return true;
	}

	// ----------------------------------------------------------------------------
	// Lifecycle management
	// ----------------------------------------------------------------------------

	/**
	 * Writes the in-memory data store to a state file on disk.
	 */
	private void save()
	{
		try
		{
			JSONObject file = new JSONObject();
			file.put(VERSION_KEY, CURRENT_VERSION);
			// Filters are written only when set, matching the has() checks in load().
			file.put(CONTENT_ITEM_STATE_KEY, contentItemState);
			file.put(MAP_STATE_KEY, mapState);
			file.put(MAP_MARKER_STATE_KEY, mapMarkerState);
			if (attractionListFilter != null)
				file.put(ATTRACTION_LIST_FILTER_STATE_KEY, attractionListFilter.serialize());
			if (artistListFilter != null)
				file.put(ARTIST_LIST_FILTER_STATE_KEY, artistListFilter.serialize());

			// MODE_PRIVATE replaces the previous file contents.
			OutputStream out = App.getContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			try
			{
				JSONTool.writeJsonObjectToStream(file, out);
				out.flush();
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			// Failures are only logged. In-memory state stays current, and the next save rewrites
			// the whole file.
			Log.e(TAG, "Unable to write user state file.", e);
		}
	}

	/**
	 * Resets the manager to its original state. Used when no valid state file could be loaded.
	 */
	public void clearAllState()
	{
		contentItemState = new JSONObject();
		mapState = new JSONObject();
		mapMarkerState = new JSONObject();
		attractionListFilter = null;
		artistListFilter = null;

		save();
	}

	// ----------------------------------------------------------------------------
	// Content item state. Used to track any state members associated with a given piece of content.
	// ----------------------------------------------------------------------------

	/**
	 * Gets the last recorded playback position for the given content item.
	 * @param item The content item
	 * @return The saved playback position, or 0 if none saved.
	 */
	public int getPlaybackPositionForContentItem(ContentItem item)
	{
		// Keyed by the item's URL. Items without one are never stored and always start at 0.
		String uri = item.getUrl();
		if (uri == null || uri.length() <= 0)
			return 0;

		Integer saved = JSONTool.getIntegerValue(contentItemState, uri);
		if (saved != null) return saved;
		else return 0;
	}

	/**
	 * Records a playback position for the given content item.
	 * @param item The content item
	 * @param positionMs The playback position
	 */
	public void setPlaybackPositionForContentItem(ContentItem item, int positionMs)
	{
		String uri = item.getUrl();
		if (uri == null || uri.length() <= 0)
			return;

		try
		{
			contentItemState.put(uri, positionMs);
			// Every change rewrites the whole state file.
			save();
		}
		catch (JSONException e) { e.printStackTrace(); }
	}
	
	// ----------------------------------------------------------------------------
	// Map state. Used to track the display state of a given map.
	// ----------------------------------------------------------------------------

	/**
	 * Overwrites a Map's state with values saved previously.
	 * @param map The Map to restore
	 */
	public void restoreStateForMap(Map map)
	{
		String id = map.getIdString();
		// A map with no saved entry keeps its current state.
		if (id == null || id.length() <= 0 || !mapState.has(id)) return;

		try
		{
			JSONObject saved = mapState.getJSONObject(id);
			map.setStoredState(new Map.DisplayState(saved));
		}
		catch (JSONException e) { }
	}

	/**
	 * Saves a Map's current state.
	 * @param map The Map to store
	 */
	public void storeStateForMap(Map map)
	{
		String id = map.getIdString();
		if (id == null || id.length() <= 0) return;

		try
		{
			JSONObject jsonState = map.getStoredState().serialize();
			mapState.put(id, jsonState);
			save();
		}
		catch (JSONException e) { }
	}

	// ----------------------------------------------------------------------------
	// Map marker state. Used to track whether a marker is locked or unlocked on the map.
	// ----------------------------------------------------------------------------

	/**
	 * Gets the saved unlock state for the given map marker.
	 * @return True if the marker is unlocked for interaction. A marker that has never had its state
	 * saved is considered to be locked.
	 */
	public boolean getUnlockStateForMapMarker(MapMarker marker)
	{
		// Keyed by the marker's ID string.
		String id = marker.getIdString();
		if (id == null || id.length() <= 0)
			return false;

		Boolean unlocked = JSONTool.getBooleanValue(mapMarkerState, id);
		// A marker that was never saved counts as locked.
		if (unlocked != null) return unlocked;
		else return false;
	}

	/**
	 * Saves the unlock state for the given map marker.
	 * @param unlocked Whether the marker is unlocked for interaction
	 */
	public void setUnlockStateForMapMarker(MapMarker marker, boolean unlocked)
	{
		String id = marker.getIdString();
		if (id == null || id.length() <= 0)
			return;

		try
		{
			mapMarkerState.put(id, unlocked);
			save();

			// Broadcast only after the save, so receivers that read this manager see the new
			// value.
			Intent localIntent = new Intent(ACTION_MARKER_UNLOCK_STATE_CHANGED);
			Log.d(TAG, "Sending local broadcast with action " + localIntent.getAction());
			// sendBroadcastSync runs the receivers on this thread before returning.
			LocalBroadcastManager.getInstance(App.getContext()).sendBroadcastSync(localIntent);
		}
		catch (JSONException e) { e.printStackTrace(); }
	}
	
	// ----------------------------------------------------------------------------
	// Attraction list filter that was last selected by the user.
	// ----------------------------------------------------------------------------

	/**
	 * Gets the last-chosen filter state for the list of attractions.
	 * @return A filter instance, or null by default
	 */
	public AttractionFilter getAttractionListFilter()
	{
		return attractionListFilter;
	}

	/**
	 * Saves the last-chosen filter state for the list of attractions.
	 * @param filter The new filter to apply
	 */
	public void setAttractionListFilter(AttractionFilter filter)
	{
		// Clearing an already empty filter does nothing. Any other call saves and broadcasts, even
		// if the filter is unchanged.
		if (filter == null && attractionListFilter == null) return;

		this.attractionListFilter = filter;
		save();

		Intent localIntent = new Intent(ACTION_ATTRACTION_LIST_FILTER_CHANGED);
		Log.d(TAG, "Sending local broadcast with action " + localIntent.getAction());
		LocalBroadcastManager.getInstance(App.getContext()).sendBroadcastSync(localIntent);
	}

	// ----------------------------------------------------------------------------
	// Artist list filter that was last selected by the user.
	// ----------------------------------------------------------------------------

	/**
	 * Gets the last-chosen filter state for the list of artists.
	 * @return A filter instance, or null by default
	 */
	public ArtistFilter getArtistListFilter()
	{
		return artistListFilter;
	}

	/**
	 * Saves the last-chosen filter state for the list of artists.
	 * @param filter The new filter to apply
	 */
	public void setArtistListFilter(ArtistFilter filter)
	{
		// Unlike the attraction filter, no broadcast is sent.
		if (filter == null && artistListFilter == null) return;

		this.artistListFilter = filter;
		save();
	}

	// ----------------------------------------------------------------------------
	// Singleton stuff
	// ----------------------------------------------------------------------------

	public static synchronized UserStateManager getInstance()
	{
		// The first call reads the state file on the calling thread.
		if (instance == null) instance = new UserStateManager();
		return instance;
	}
}
