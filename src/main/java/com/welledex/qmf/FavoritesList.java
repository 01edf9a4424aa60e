package com.welledex.qmf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.service.ReminderService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The user's favourite artists and performances. Their ids are kept in the app's preferences; the
 * favourite performances are also held as objects of the shared data session, so they are the same
 * objects the screens load. A favourite performance has a reminder scheduled.
 */
public class FavoritesList
{
	public static final String ACTION_FAVORITES_UPDATED = "com.welledex.qmf.ACTION_FAVORITES_UPDATED";

	private static final String PREF_KEY_ARTISTS = "FavoritesList.Artists";
	private static final String PREF_KEY_PERFORMANCES = "FavoritesList.Performances";

	private static Set<String> artistIds;
	private static Set<String> performanceIds;
	private static Set<Performance> performances;

	public static synchronized boolean hasArtist(Artist artist)
	{
		return getArtistIds().contains(String.valueOf(artist.getId()));
	}

	public static synchronized void addArtist(Artist artist)
	{
		getArtistIds().add(String.valueOf(artist.getId()));
		save(PREF_KEY_ARTISTS, artistIds);
	}

	public static synchronized void removeArtist(Artist artist)
	{
		getArtistIds().remove(String.valueOf(artist.getId()));
		save(PREF_KEY_ARTISTS, artistIds);
	}

	public static synchronized boolean hasPerformance(Performance performance)
	{
		return getPerformanceIds().contains(String.valueOf(performance.getId()));
	}

	public static synchronized void addPerformance(Performance performance)
	{
		getPerformances();
		performanceIds.add(String.valueOf(performance.getId()));
		performances.add(performance);
		save(PREF_KEY_PERFORMANCES, performanceIds);
		ReminderService.scheduleReminder(App.getContext(), performance);
	}

	public static synchronized void removePerformance(Performance performance)
	{
		getPerformances();
		performanceIds.remove(String.valueOf(performance.getId()));
		for (Iterator<Performance> i = performances.iterator(); i.hasNext();)
		{
			if (i.next().getId().equals(performance.getId()))
				i.remove();
		}
		save(PREF_KEY_PERFORMANCES, performanceIds);
		ReminderService.cancelReminder(App.getContext(), performance);
	}

	/**
	 * The favourite performances that the data set holds, as objects of the shared data session.
	 */
	public static synchronized Set<Performance> getPerformances()
	{
		if (performances == null)
			reloadPerformances();
		return performances;
	}

	/**
	 * Reads the favourite artists again from the stored list.
	 */
	public static synchronized void reloadArtists()
	{
		artistIds = new HashSet<String>(App.getPreferences().getStringSet(PREF_KEY_ARTISTS, new HashSet<String>()));
	}

	/**
	 * Reads the favourite performances again, loading them through the shared data session.
	 */
	public static synchronized void reloadPerformances()
	{
		performanceIds = new HashSet<String>(App.getPreferences().getStringSet(PREF_KEY_PERFORMANCES, new HashSet<String>()));
		performances = new HashSet<Performance>();
		DaoSession session = DataStoreManager.getInstance().getDataAccessSession();
		for (String id : performanceIds)
		{
			Performance performance = session.getPerformanceDao().load(Long.valueOf(id));
			if (performance != null)
				performances.add(performance);
		}
	}

	private static Set<String> getArtistIds()
	{
		if (artistIds == null)
			reloadArtists();
		return artistIds;
	}

	private static Set<String> getPerformanceIds()
	{
		if (performanceIds == null)
			reloadPerformances();
		return performanceIds;
	}

	/**
	 * Stores the ids and tells the app's screens that the favourites changed.
	 */
	private static void save(String key, Set<String> ids)
	{
		App.getPreferences().edit().putStringSet(key, new HashSet<String>(ids)).apply();
		LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(ACTION_FAVORITES_UPDATED));
	}
}
