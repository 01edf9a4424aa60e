/*
 * Keeps a sorted list of allowed genre ids and uses it to decide which artists stay in a list. The
 * list starts empty, can be filled from JSON under the "genres" key or from a set of genres, and
 * serialize writes it back under the same key. allows admits an artist with no genre, or one whose
 * genre id is in the list. filter removes every other artist from the caller's collection in
 * place. Every path that fills the list sorts it, because each lookup uses binary search.
 */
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

public class ArtistFilter implements Filter<Artist> {
    private static final String GENRES_KEY = "genres";

    /**
     * Ascending genre ids; empty by default, so a default-built filter lets through only artists
     * that have no genre.
     */
    private List<Long> genreIds = new ArrayList<>();

    public ArtistFilter() {
    }

    /**
     * A missing "genres" key leaves the list empty; a value that is not an array, or an entry that
     * is not a number, makes getJSONArray or getLong throw JSONException.
     */
    public ArtistFilter(JSONObject json) throws JSONException {
        if(json.has(GENRES_KEY)) {
            JSONArray genreIdsJson = json.getJSONArray(GENRES_KEY);
            for(int i=0; i<genreIdsJson.length(); i++) {
                genreIds.add(genreIdsJson.getLong(i));
            }
            Collections.sort(genreIds); //Required for binary searches later
        }
    }

    /**
     * Writes the ids in sorted order under the key the JSON constructor reads, so building a
     * filter from this output gives the same id list.
     */
    public JSONObject serialize() throws JSONException {
        JSONArray genreIdsJson = new JSONArray();
        for(Long id : genreIds) {
            genreIdsJson.put(id);
        }
        JSONObject json = new JSONObject();
        json.put(GENRES_KEY, genreIdsJson);
        return json;
    }

    public void setAllowedGenres(Set<Genre> genres) {
        // Assigns a new list rather than adding to the old one, so ids from earlier calls or from
        // JSON are dropped.
        genreIds = new ArrayList<>();
        for(Genre g : genres) {
            genreIds.add(g.getId());
        }
        Collections.sort(genreIds); //Required for binary searches later
    }

    public Set<Genre> filterGenres(Collection<Genre> source) {
        Set<Genre> allowed = new HashSet<>();
        for(Genre g : source) {
            // binarySearch returns a negative insertion point when the id is absent, so only pos
            // >= 0 means allowed. This relies on genreIds staying sorted.
            int pos = Collections.binarySearch(genreIds, g.getId());
            if(pos >= 0)
                allowed.add(g);
        }
        return allowed;
    }

    @Override
    public boolean allows(Artist artist) {
        // Artists without a genre always pass, whatever ids are allowed.
        if(artist.getGenre() == null)
            return true;
        else {
            int pos = Collections.binarySearch(genreIds, artist.getGenre().getId());
            return (pos >= 0);
        }
    }

    @Override
    public void filter(Collection<Artist> source) {
        // Iterates over a copy so that removing from source does not disturb the loop over it.
        for(Artist artist : new ArrayList<>(source)) {
            if(!allows(artist))
                source.remove(artist);
        }
    }
}
