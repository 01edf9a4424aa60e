package com.welledex.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions that make it a bit easier to traverse HAL resources.
 */
public class HALTool 
{
	/**
	 * Obtain the JSONObject corresponding to the specified link relationship in the supplied link.
	 * @param resource
	 * 		A JSONObject corresponding to the parsed JSON of a resource.
	 * @param relation
	 * 		The string representing the relation to be looked up.
	 * @return
	 * 		The JSONObject corresponding to the named relation, or null if no link relation of the 
	 * 		given name exists in links.
	 */
	public static JSONObject getNamedLink(JSONObject resource, String relation)
	{
		// optJSONObject returns null when "_links" is missing or is not an object, so a resource
		// without links gives null rather than throwing.
		JSONObject links = resource.optJSONObject("_links");
		if (links == null)
			return null;
		// Returns null when the relation is missing or holds an array. Arrays are read through
		// getNamedLinkArray instead.
		return links.optJSONObject(relation);
	}
	
	/**
	 * Obtain the JSONArray corresponding to the specified link relation in the supplied link.
	 * @param resource
	 * 		A JSONObject corresponding to the parsed JSON of a resource.
	 * @param relation
	 * 		The string representing the relation to be looked up.
	 * @return
	 * 		The JSONArray corresponding to the named relation, or null if no link relation of the 
	 * 		given name exists in links.
	 */
	public static JSONArray getNamedLinkArray(JSONObject resource, String relation)
	{
		JSONObject links = resource.optJSONObject("_links");
		if (links == null)
			return null;
		// Returns null when the relation is missing or is a single object rather than an array.
		return links.optJSONArray(relation);
	}
	
	/**
	 * Obtain the value of the given named link relation that appears in the supplied resource's
	 * _links section.
	 * @param resource
	 * 		A JSONObject corresponding to the parsed JSON of a resource.
	 * @param relation
	 * 		The string representing the relation to be looked up.
	 * @return
	 * 		The href found for the given relation, or null if no link of the given name exists.
	 */
	public static String getLinkHref(JSONObject resource, String relation)
	{
		JSONObject hrefObj = getNamedLink(resource, relation);
		if (hrefObj == null)
			return null;
		
		// optString returns an empty string when the link exists but has no "href". Null means
		// only that the link itself is missing.
		return hrefObj.optString("href");
	}
	
	/**
	 * Obtain the ID of the given named link relation that appears in the supplied resource's
	 * _links section.
	 * @param resource
	 * 		A JSONObject corresponding to the parsed JSON of a resource.
	 * @param relation
	 * 		The string representing the relation to be looked up.
	 * @return
	 * 		The ID requested, or null if no link of the given name exists, or it lacks an ID.
	 */
	public static Long getLinkId(JSONObject resource, String relation)
	{
		JSONObject hrefObj = getNamedLink(resource, relation);
		if (hrefObj == null)
			return null;
		
		// The has() check keeps a missing "id" as null instead of 0. A present but non-numeric id
		// still comes back as 0 from optLong.
		return hrefObj.has("id") ? hrefObj.optLong("id") : null;
	}
	
	/**
	 * Obtain a list of the values of the given named link relation that appear in the supplied 
	 * resource's _links section.
	 * @param resource
	 * 		A JSONObject corresponding to the parsed JSON of a resource.
	 * @param relation
	 * 		The string representing the relation to be looked up.
	 * @return
	 * 		The list of hrefs found under the given relation.
	 */
	public static List<String> getLinkHrefs(JSONObject resource, String relation)
	{
		// Always returns a list, empty when the relation is missing or not an array.
		List<String> hrefs = new ArrayList<String>();
		JSONArray hrefsObj = getNamedLinkArray(resource, relation);
		if (hrefsObj != null) {
			for (int i=0; i<hrefsObj.length(); i++) {
				try {
					// An entry that is not an object or whose href can't be read is skipped, and
					// the remaining entries are still collected.
					JSONObject json = hrefsObj.getJSONObject(i);
					if (json.has("href"))
						hrefs.add(json.getString("href"));
				} catch (JSONException ex) {}
			}
		}
		
		return hrefs;
	}
	
	/**
	 * Obtain a list of the IDs of the given named link relation that appear in the supplied 
	 * resource's _links section.
	 * @param resource
	 * 		A JSONObject corresponding to the parsed JSON of a resource.
	 * @param relation
	 * 		The string representing the relation to be looked up.
	 * @return
	 * 		The list of IDs found under the given relation.
	 */
	public static List<Long> getLinkIds(JSONObject resource, String relation)
	{
		List<Long> ids = new ArrayList<Long>();
		JSONArray hrefsObj = getNamedLinkArray(resource, relation);
		if (hrefsObj != null) {
			for (int i=0; i<hrefsObj.length(); i++) {
				try {
					JSONObject json = hrefsObj.getJSONObject(i);
					// Entries without an "id", or whose id can't be read as a long, are skipped
					// without failing the whole list.
					if (json.has("id"))
						ids.add(json.getLong("id"));
				} catch (JSONException ex) {}
			}
		}
		
		return ids;
	}
}
