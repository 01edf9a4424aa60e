/*
 * Keeps a sorted list of allowed attraction category ids and uses it to decide which attractions
 * stay in a list. The ids come from JSON under "attractionCategories" or from a set of categories,
 * and serialize writes them back under that key. An attraction passes if it has no categories, or
 * if any one of its categories is allowed. filter removes the rest from the caller's collection in
 * place. Every path that fills the list sorts it, because each lookup uses binary search.
 */
package com.welledex.qmf.filter;

import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.AttractionCategory;
import com.welledex.qmf.model.ModelCategoryInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttractionFilter implements Filter<Attraction> {
    private static final String ATTRACTION_CATEGORIES_KEY = "attractionCategories";

    /**
     * Ascending category ids; when empty, only attractions with no categories pass.
     */
    private List<Long> categoryIds = new ArrayList<>();

    public AttractionFilter() {
    }

    /**
     * A missing key leaves the list empty; a malformed array or entry throws JSONException.
     */
    public AttractionFilter(JSONObject json) throws JSONException {
        if(json.has(ATTRACTION_CATEGORIES_KEY)) {
            JSONArray categoryIdsJson = json.getJSONArray(ATTRACTION_CATEGORIES_KEY);
            for(int i=0; i<categoryIdsJson.length(); i++) {
                categoryIds.add(categoryIdsJson.getLong(i));
            }
            Collections.sort(categoryIds); //Required for binary searches later
        }
    }

    /**
     * Output uses the same key and sorted order that the JSON constructor reads.
     */
    public JSONObject serialize() throws JSONException {
        JSONArray categoryIdsJson = new JSONArray();
        for(Long id : categoryIds) {
            categoryIdsJson.put(id);
        }
        JSONObject json = new JSONObject();
        json.put(ATTRACTION_CATEGORIES_KEY, categoryIdsJson);
        return json;
    }

    /**
     * Replaces the whole id list, so earlier ids are discarded.
     */
    public void setAllowedCategories(Set<AttractionCategory> categories) {
        categoryIds = new ArrayList<>();
        for(AttractionCategory c : categories) {
            categoryIds.add(c.getId());
        }
        Collections.sort(categoryIds); //Required for binary searches later
    }

    public Set<AttractionCategory> filterCategories(Collection<AttractionCategory> source) {
        Set<AttractionCategory> allowed = new HashSet<>();
        for(AttractionCategory c : source) {
            // A negative result is the insertion point of an absent id, so only pos >= 0 counts as
            // allowed.
            int pos = Collections.binarySearch(categoryIds, c.getId());
            if(pos >= 0)
                allowed.add(c);
        }
        return allowed;
    }

    public boolean allows(Attraction attraction) {
        //Attraction must be included if it has either no category, or at least one allowed category
        if(attraction.getCategories().size() == 0)
            return true;
        else {
            // Returns at the first allowed category. Example: allowed ids [2, 5] and categories 7
            // then 5; 7 gives a negative position, 5 is found at index 1, so the result is true.
            for(ModelCategoryInterface c : attraction.getCategories()) {
                int pos = Collections.binarySearch(categoryIds, c.getId());
                if(pos >= 0) {
                    return true;
                }
            }
            // Reached only when every category missed the allowed ids.
            return false;
        }
    }

    public void filter(Collection<Attraction> source) {
        // Loops over a copy so that removals from source cannot break the iteration.
        for(Attraction item : new ArrayList<>(source)) {
            if(!allows(item))
                source.remove(item);
        }
    }
}
