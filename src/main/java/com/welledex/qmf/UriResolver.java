package com.welledex.qmf;

import android.net.Uri;

import com.welledex.qmf.activity.ArtistActivity;
import com.welledex.qmf.activity.AttractionActivity;
import com.welledex.qmf.activity.ContentItemActivity;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.activity.MapMarkerListActivity;
import com.welledex.qmf.activity.MarkerDetailActivity;
import com.welledex.qmf.activity.PerformanceActivity;
import com.welledex.qmf.activity.StoryActivity;

import java.util.List;

/**
 * Utility methods for interpreting URIs that identify data within the app's
 * content
 */
public class UriResolver
{
	public static final String SCHEME_APP = "app";

	/**
	 * Each type is the URI host. The builders below, getHandlerClassForUri and the ID getters must
	 * all use the same strings.
	 */
	public static final String TYPE_SECTION = "section";
	public static final String TYPE_ARTIST = "artist";
	public static final String TYPE_ATTRACTION = "attraction";
	public static final String TYPE_VENUE = "venue";
	public static final String TYPE_PERFORMANCE = "performance";
	public static final String TYPE_MAP = "map";
	public static final String TYPE_MAP_MARKER = "map-marker";
	public static final String TYPE_STORY = "story";
	public static final String TYPE_CONTENT = "content";
	
	public static final String MODE_LIST_MARKERS = "markers";
	public static final String MODE_SHOW_DETAILS = "details";
	
	/**
	 * Sent as a query parameter, so it stays out of the path segments that getIdFromUri reads.
	 */
	public static final String PARAM_IMAGE_INDEX = "index";

	/**
	 * Tests whether the given URI is for an app-specific resource type.
	 * 
	 * @param uri The datasource URI
	 * @return True if the URI uses the app scheme
	 */
	public static boolean isAppUri(Uri uri)
	{
		return uri != null && SCHEME_APP.equals(uri.getScheme());
	}
	
	/**
	 * Gets the class of the Activity that should be used for the given URI.
	 * @param uri The datasource item described by the URI
	 * @return The Activity Java class
	 */
	public static Class<?> getHandlerClassForUri(Uri uri)
	{
		if (!isAppUri(uri)) return null;
		String type = uri.getHost();
		List<String> path = uri.getPathSegments();
		String mode = (path.size() > 1) ? path.get(1) : null;
		
		// Sections and venues both open HomeActivity. For performances, maps and markers, any
		// other or missing mode falls back to HomeActivity. An unknown type gives null.
		if (type.equals(TYPE_SECTION)) return HomeActivity.class;
		else if (type.equals(TYPE_ARTIST)) return ArtistActivity.class;
		else if (type.equals(TYPE_ATTRACTION)) return AttractionActivity.class;
		else if (type.equals(TYPE_VENUE)) return HomeActivity.class;
		else if (type.equals(TYPE_PERFORMANCE))
		{
			if (mode != null && mode.equals(MODE_SHOW_DETAILS)) return PerformanceActivity.class;
			else return HomeActivity.class;
		}
		else if (type.equals(TYPE_MAP))
		{
			if (mode != null && mode.equals(MODE_LIST_MARKERS)) return MapMarkerListActivity.class;
			else return HomeActivity.class;
		}
		else if (type.equals(TYPE_MAP_MARKER))
		{
			if (mode != null && mode.equals(MODE_SHOW_DETAILS)) return MarkerDetailActivity.class;
			else return HomeActivity.class;
		}
		else if (type.equals(TYPE_CONTENT)) return ContentItemActivity.class;
		else if (type.equals(TYPE_STORY)) return StoryActivity.class;
		
		return null;
	}
	
	/**
	 * Gets the canonical name of the section described by the given URI
	 * @param uri The section-identification URI
	 * @return The name of the section
	 */
	public static String getSectionNameFromUri(Uri uri)
	{
		// Section URIs carry a name, not a numeric ID, so the first segment is returned as it
		// stands.
		if (uri == null || !isAppUri(uri) || !uri.getHost().equals(TYPE_SECTION))
			return null;
		
		List<String> path = uri.getPathSegments();
		if (path.size() == 0) return null;
		
		return path.get(0);
	}
	
	/**
	 * Gets the ID of the artist described by the given URI
	 * @param uri The artist-identification URI
	 * @return The ID of the artist
	 */
	public static Long getArtistIdFromUri(Uri uri)
	{
		// The scheme is checked in getIdFromUri, so a non-app URI with a matching host still gives
		// null.
		if (uri == null || !uri.getHost().equals(TYPE_ARTIST))
			return null;
		return getIdFromUri(uri);
	}

	/**
	 * Gets the ID of the artist performance described by the given URI
	 * @param uri The performance-identification URI
	 * @return The ID of the performance
	 */
	public static Long getPerformanceIdFromUri(Uri uri)
	{
		if (uri == null || !uri.getHost().equals(TYPE_PERFORMANCE))
			return null;
		return getIdFromUri(uri);
	}

	/**
	 * Gets the ID of the venue described by the given URI
	 * @param uri The venue-identification URI
	 * @return The ID of the venue
	 */
	public static Long getVenueIdFromUri(Uri uri)
	{
		if (uri == null || !uri.getHost().equals(TYPE_VENUE))
			return null;
		return getIdFromUri(uri);
	}
	
	/**
	 * Gets the ID of the map described by the given URI
	 * @param uri The map-identification URI
	 * @return The ID of the venue map
	 */
	public static Long getMapIdFromUri(Uri uri)
	{
		if (uri == null || !uri.getHost().equals(TYPE_MAP))
			return null;
		return getIdFromUri(uri);
	}
	
	/**
	 * Gets the ID of the marker described by the given URI
	 * @param uri The marker-identification URI
	 * @return The ID of the map marker
	 */
	public static Long getMapMarkerIdFromUri(Uri uri)
	{
		if (uri == null || !uri.getHost().equals(TYPE_MAP_MARKER))
			return null;
		return getIdFromUri(uri);
	}
	
	/**
	 * Gets the ID of the story described by the given URI
	 * @param uri The story-identification URI
	 * @return The ID of the story
	 */
	public static Long getStoryIdFromUri(Uri uri)
	{
		if (uri == null || !uri.getHost().equals(TYPE_STORY))
			return null;
		return getIdFromUri(uri);
	}

	/**
	 * Gets the ID of the attraction described by the given URI, or null if it is not an attraction
	 * URI.
	 */
	public static Long getAttractionIdFromUri(Uri uri)
	{
		if (uri == null || !uri.getHost().equals(TYPE_ATTRACTION))
			return null;
		return getIdFromUri(uri);
	}
	
	/**
	 * Gets the ID of the content item described by the given URI
	 * @param uri The content-identification URI
	 * @return The ID of the piece of richtext/images/embedded multimedia
	 */
	public static Long getContentItemIdFromUri(Uri uri)
	{
		if (uri == null || !uri.getHost().equals(TYPE_CONTENT))
			return null;
		return getIdFromUri(uri);
	}

	/**
	 * Gets the database ID of the resource described by the given URI
	 * @param uri The resource URI
	 * @return An ID value
	 */
	public static Long getIdFromUri(Uri uri)
	{
		if (!isAppUri(uri)) return null;
		
		List<String> path = uri.getPathSegments();
		if (path.size() == 0) return null;
	
		try { return Long.parseLong(path.get(0)); }
		catch (NumberFormatException e) { return null; }
	}
	
	/**
	 * Gets the resource URI for a section with the given name
	 * @param name The section name
	 * @return The URI
	 */
	public static Uri getUriForSection(String name)
	{
		// The name is inserted without encoding, so a name containing '/', '?' or '#' will not
		// come back whole from getSectionNameFromUri.
		return Uri.parse(SCHEME_APP + "://" + TYPE_SECTION + "/" + name);
	}
	
	/**
	 * Gets the resource URI for the artist with the given database ID
	 * @param id The database ID of the artist
	 * @return The URI
	 */
	public static Uri getUriForArtistId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_ARTIST + "/" + id);
	}

	/**
	 * Gets the resource URI for the artist performance with the given database ID
	 * @param id The database ID of the performance
	 * @return The URI
	 */
	public static Uri getUriForPerformanceId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_PERFORMANCE + "/" + id);
	}

	/**
	 * Gets the resource URI for the artist performance with the given database ID. This URI is
	 * intended for use when the performance detail view is known to be the most appropriate
	 * view to be shown. If there is a likelihood of the view shown instead being one that is
	 * associated with the performance's venue, then a getUriForPerformanceId() URI must be used
	 * instead.
	 * @param id The database ID of the performance
	 * @return The URI
	 */
	public static Uri getUriForDetailsOfPerformanceId(Long id)
	{
		// The mode goes in the second segment, where getHandlerClassForUri looks for it.
		return Uri.parse(SCHEME_APP + "://" + TYPE_PERFORMANCE + "/" + id + "/" + MODE_SHOW_DETAILS);
	}

	/**
	 * Gets the resource URI for the venue with the given database ID
	 * @param id The database ID of the venue
	 * @return The URI
	 */
	public static Uri getUriForVenueId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_VENUE + "/" + id);
	}
	
	/**
	 * Gets the resource URI for the venue map with the given database ID
	 * @param id The database ID of the map
	 * @return The URI
	 */
	public static Uri getUriForMapId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_MAP + "/" + id);
	}
	
	/**
	 * Gets the resource URI for the list of an map's markers with the given database ID
	 * @param id The database ID of the map
	 */
	public static Uri getUriForMarkerListOfMapId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_MAP + "/" + id + "/" + MODE_LIST_MARKERS);
	}
	
	/**
	 * Gets the resource URI for the marker with the given database ID
	 * @param id The database ID of the marker
	 * @return The URI
	 */
	public static Uri getUriForMapMarkerId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_MAP_MARKER + "/" + id);
	}
	
	/**
	 * Gets the resource URI for the marker details with the given database ID. This URI is
	 * intended for use when the marker detail view is known to be the most appropriate
	 * view to be shown. If there is a likelihood of the view shown instead being one that is
	 * associated with the marker's map, then a getUriForMapMarkerId() URI must be used
	 * instead.
	 * @param id The database ID of the marker
	 * @return The URI
	 */
	public static Uri getUriForDetailsOfMapMarkerId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_MAP_MARKER + "/" + id + "/" + MODE_SHOW_DETAILS);
	}
	
	/**
	 * Gets the resource URI for the attraction with the given database ID.
	 */
	public static Uri getUriForAttractionId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_ATTRACTION + "/" + id);
	}

	/**
	 * Gets the resource URI for a piece of rich text/images/embedded mulitmedia
	 * with the given database ID
	 * @param id The database ID
	 * @return The URI
	 */
	public static Uri getUriForContentItemWithId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_CONTENT + "/" + id);
	}
	
	/**
	 * Gets the resource URI for a piece of rich text/images/embedded mulitmedia
	 * with the given database ID and an image gallery marker
	 * @param id The database ID
	 * @param imageIndex The index of the image within the item's gallery that should be scrolled to
	 * initially
	 * @return The URI
	 */
	public static Uri getUriForContentItemWithId(Long id, int imageIndex)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_CONTENT + "/" + id + "?" + PARAM_IMAGE_INDEX + "=" + imageIndex);
	}
	
	/**
	 * Gets the resource URI for the story with the given database ID
	 * @param id The database ID
	 * @return The URI
	 */
	public static Uri getUriForStoryId(Long id)
	{
		return Uri.parse(SCHEME_APP + "://" + TYPE_STORY + "/" + id);
	}
}
