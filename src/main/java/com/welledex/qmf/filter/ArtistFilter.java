package com.welledex.qmf.filter;

import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.Genre;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a sorted list of allowed genre ids. An artist with no genre always passes. An empty list
 * rejects every artist that has a genre.
 */
public class ArtistFilter implements Filter<Artist> {
    private static final String GENRES_KEY = "genres";

    private List<Long> genresIds = new ArrayList<>();

    public ArtistFilter() {
    }

    public ArtistFilter(JSONObject json) throws JSONException {
        if(json.has(GENRES_KEY)) {
            JSONArray categoryIdsJson = json.getJSONArray(GENRES_KEY);
            for(int i=0; i<categoryIdsJson.length(); i++) {
                genresIds.add(categoryIdsJson.getLong(i));
            }
            Collections.sort(genresIds); //Required for binary searches later
        }
    }

    public JSONObject serialize() throws JSONException {
        JSONArray genresIdsJson = new JSONArray();
        for(Long id : genresIds) {
            genresIdsJson.put(id);
        }
        JSONObject json = new JSONObject();
        json.put(GENRES_KEY, genresIdsJson);
        return json;
    }

    public void setAllowedGenres(Set<Genre> genres) {
        genresIds = new ArrayList<>();
        for(Genre g : genres) {
            genresIds.add(g.getId());
        }
        Collections.sort(genresIds); //Required for binary searches later
    }

    public Set<Genre> filterGenres(Collection<Genre> source) {
        Set<Genre> allowed = new HashSet<>();
        for(Genre g : source) {
            // binarySearch returns a negative insertion point when the id is absent, so only pos
            // >= 0 means allowed. This relies on genresIds staying sorted.
            int pos = Collections.binarySearch(genresIds, g.getId());
            if(pos >= 0)
                allowed.add(g);
        }
        return allowed;
    }

    @Override
    public boolean allows(Artist artist) {
        if(artist.getGenre() == null)
            return true;
        else {
            int pos = Collections.binarySearch(genresIds, artist.getGenre().getId());
            return (pos >= 0);
        }
    }

    @Override
    public void filter(Collection<Artist> source) {
        // Iterates over a copy because removing from source while iterating it would fail.
        for(Artist artist : new ArrayList<>(source)) {
            if(!allows(artist))
                source.remove(artist);
        }
    }
}
