package com.welledex.qmf.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.App;
import com.welledex.qmf.AssetUpdater;
import com.welledex.qmf.DataStoreManager;
import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.ServiceConnector;
import com.welledex.qmf.dao.ArtistCategoryAssignmentDao;
import com.welledex.qmf.dao.ArtistContentDao;
import com.welledex.qmf.dao.ArtistPerformanceDao;
import com.welledex.qmf.dao.AttractionCategoryAssignmentDao;
import com.welledex.qmf.dao.AttractionContentDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.EntitySet;
import com.welledex.qmf.dao.PerformanceCategoryAssignmentDao;
import com.welledex.qmf.dao.ScheduleDayDao;
import com.welledex.qmf.dao.SearchResultDao;
import com.welledex.qmf.dao.StoryCategoryAssignmentDao;
import com.welledex.qmf.dao.StoryContentDao;
import com.welledex.qmf.model.Address;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.ArtistCategory;
import com.welledex.qmf.model.ArtistCategoryAssignment;
import com.welledex.qmf.model.ArtistContent;
import com.welledex.qmf.model.ArtistPerformance;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.AttractionCategory;
import com.welledex.qmf.model.AttractionCategoryAssignment;
import com.welledex.qmf.model.AttractionContent;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.model.Genre;
import com.welledex.qmf.model.Image;
import com.welledex.qmf.model.Location;
import com.welledex.qmf.model.Map;
import com.welledex.qmf.model.MapMarker;
import com.welledex.qmf.model.MapMarkerSet;
import com.welledex.qmf.model.Model;
import com.welledex.qmf.model.Orderable;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.model.PerformanceCategory;
import com.welledex.qmf.model.PerformanceCategoryAssignment;
import com.welledex.qmf.model.ScheduleDay;
import com.welledex.qmf.model.SearchResult;
import com.welledex.qmf.model.Story;
import com.welledex.qmf.model.StoryCategory;
import com.welledex.qmf.model.StoryCategoryAssignment;
import com.welledex.qmf.model.StoryContent;
import com.welledex.qmf.model.Venue;
import com.welledex.util.HALTool;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates the process of synchronizing the local database with updates from the backend server.
 */
public class DataUpdateService extends IntentService {

    /**
     * Log tag shared by the service and its progress monitor.
     */
    private static final String TAG = "DataUpdateService";

    /**
     * Broadcasted when new data processed
     * by the DataUpdateService has been stored to the local database.
     */
    public static final String ACTION_DATA_UPDATED = "com.welledex.qmf.ACTION_DATA_UPDATED";

    /**
     * Broadcasted when DataUpdateService checks successfully to see if updated data
     * is available, and finds that data is already up to date.
     */
    public static final String ACTION_DATA_UPDATE_CHECKED = "com.welledex.qmf.ACTION_DATA_UPDATE_CHECKED";

    /**
     * Broadcasted when DataUpdateService detects that it is about
     * to overwrite the local data set with a new snapshot from the server.
     * Recipients should release any in-memory references to previously retrieved data and
     * perform any other relevant cleanup tasks.
     */
    public static final String ACTION_DATA_WILL_UPDATE = "com.welledex.qmf.ACTION_DATA_WILL_UPDATE";

    /**
     * Broadcasted when data update processing has been running for a long time.
     * Calling {@link #isRunningSlow()} after receiving this broadcast should return true.
     */
    public static final String ACTION_DATA_UPDATE_IS_TAKING_FOREVER = "com.welledex.qmf.ACTION_DATA_UPDATE_IS_TAKING_FOREVER";

    /**
     * Broadcasted when updating the local database to match the remote data set failed.
     */
    public static final String ACTION_DATA_UPDATE_FAILED = "com.welledex.qmf.ACTION_DATA_UPDATE_FAILED";

    /** Prevents data set installations from running simultaneously */
    private static final Object updaterLock = new Object();

    private DataUpdateProgressMonitor monitor;
    private static volatile boolean isActive;
    private static boolean isRunningSlow;

    /**
     * Delay, in milliseconds (8 seconds), between ACTION_DATA_WILL_UPDATE and the
     * ACTION_DATA_UPDATE_IS_TAKING_FOREVER broadcast, if the update has not finished by then.
     */
    private static final long SLOW_DATA_UPDATE_THRESHOLD_MS = 8000;

    /**
     * Listens for events related to
     * updating cached data, and notifies listeners when updates are taking a long time.
     */
    private static class DataUpdateProgressMonitor extends BroadcastReceiver
    {
        /**
         * Set by ACTION_DATA_WILL_UPDATE and cleared by ACTION_DATA_UPDATED or
         * ACTION_DATA_UPDATE_FAILED. ACTION_DATA_UPDATE_CHECKED is not listened for, because that
         * path never sends ACTION_DATA_WILL_UPDATE.
         */
        private boolean isRunning = false;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The isRunning check keeps a repeated ACTION_DATA_WILL_UPDATE from scheduling a
            // second delayed broadcast for the same run.
            if (ACTION_DATA_WILL_UPDATE.equals(action) && !isRunning)
            {
                isRunning = true;
                // The Handler binds to the looper of the thread delivering the broadcast, so the
                // delayed check runs on that thread rather than on the service's worker thread.
                new Handler().postDelayed(sendBroadcast, SLOW_DATA_UPDATE_THRESHOLD_MS);
            }
            else if (ACTION_DATA_UPDATED.equals(action) || ACTION_DATA_UPDATE_FAILED.equals(action))
                isRunning = false;
        }

        /**
         * Runs once, SLOW_DATA_UPDATE_THRESHOLD_MS after the update starts. If the update has
         * already ended by then, nothing is sent: isActive is cleared as soon as its result is
         * broadcast, even before that broadcast reaches this monitor, or if it never does.
         */
        private Runnable sendBroadcast = new Runnable() {
            @Override
            public void run()
            {
                if (isRunning && isActive)
                {
                    // Set before the broadcast goes out, so receivers that call isRunningSlow()
                    // see true.
                    isRunningSlow = true;
                    Intent intent = new Intent();
                    intent.setAction(ACTION_DATA_UPDATE_IS_TAKING_FOREVER);
                    Log.d(TAG, "Sending local broadcast with action " + intent.getAction());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }
            }
        };
    }

    public DataUpdateService()
    {
        super("DataUpdateService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DATA_WILL_UPDATE);
        filter.addAction(ACTION_DATA_UPDATED);
        filter.addAction(ACTION_DATA_UPDATE_FAILED);
        // Each service instance registers its own monitor, and onDestroy unregisters it. The
        // monitor only sees broadcasts sent while the service is alive.
        monitor = new DataUpdateProgressMonitor();
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(monitor, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (monitor != null)
            LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(monitor);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The flag is static, so it is shared by every instance of the service. A request that
        // arrives while an update is active is dropped without any status broadcast.
        if (isActive)
            return;

        isActive = true;
        // Cleared at the start and again at the end, so a slow flag from an earlier run never
        // carries over.
        isRunningSlow = false;

        Intent statusIntent = new Intent();
        // Every outcome ends in exactly one status broadcast. The three outcomes are: an update
        // was installed (ACTION_DATA_UPDATED), nothing newer was found
        // (ACTION_DATA_UPDATE_CHECKED), or any exception occurred (ACTION_DATA_UPDATE_FAILED).
        // Exceptions include network errors, JSON errors, and the RuntimeException wrapped inside
        // the transaction.
        try {
            boolean dataWasUpdated = updateDataSet();
            if (dataWasUpdated)
                statusIntent.setAction(ACTION_DATA_UPDATED);
            else
                statusIntent.setAction(ACTION_DATA_UPDATE_CHECKED);
        } catch (Exception e) {
            statusIntent.setAction(ACTION_DATA_UPDATE_FAILED);
            Log.e(TAG, "Data update operation failed.", e);
        }

        isRunningSlow = false;

        Log.d(TAG, "Sending local broadcast with action " + statusIntent.getAction());
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(statusIntent);
        // isActive is cleared only after the status broadcast has been handed to
        // LocalBroadcastManager.
        isActive = false;
    }

    /**
     * Retrieves a current dataset from the server if a newer version is available.
     * Before installing it, notifies the app via a broadcast not to hold on to any data objects,
     * because a new version will soon be installed.
     * @return True if and only if an update was performed.
     * @throws IOException If a network or file error occurs while retrieving the data set or its assets.
     */
    public boolean updateDataSet() throws IOException, JSONException
    {
        Log.i(TAG, "Beginning remote data request.");

        // A null response means no newer data set exists. Only then, and after a successful
        // install, is the check time recorded. A failed check does not record it.
        final ServiceConnector.DatasetUpdateResponse response = ServiceConnector.getDefaultConnector().checkForDataUpdate();
        if (response == null)
        {
            //Server does not have a newer dataset available
            App.recordLastUpdateCheck();
            return false;
        }

        DataStoreManager manager = DataStoreManager.getInstance();

        //Start a new data session and perform all further actions within it,
        //so other callers using the regular accessor are not affected mid-update.
        final DaoSession session = manager.getNewDataAccessSession();

        //Do any downloading/updating of asset files right now, before the database update begins
        final AssetUpdater updater = new AssetUpdater(response.data.getJSONArray("assets"), session);
        // Downloading happens outside the transaction. A download failure throws before runInTx is
        // reached, so the database is left untouched.
        updater.downloadChangedAssets();

        //Notify the app that a data update is about to proceed, so it can release any data objects
        //it is holding onto.
        Log.i(TAG, "Preparing to install new data set.");
        final Intent dataWillUpdateIntent = new Intent();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getContext());
        dataWillUpdateIntent.setAction(ACTION_DATA_WILL_UPDATE);

        //The entire database update operation runs in a single transaction.
        session.runInTx(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // The lock is static, so installations from any instance or thread run one at
                    // a time.
                    synchronized(updaterLock)
                    {
                        // Sent before installing assets and importing, so listeners are told to
                        // drop data objects before any of it is replaced.
                        broadcastManager.sendBroadcast(dataWillUpdateIntent);

                        updater.installChangedAssets();
                        importData(response.data, response.timestamp, session);
                    }
                }
                catch (Exception e)
                { throw new RuntimeException(e); }
            }
        });

        //Reset the cached data in the session used by the rest of the app, causing it to read from
        //the updated tables.
        manager.getDataAccessSession().clear();

        //Have the favorites objects reload themselves from the data store
        //since they retain their own data caches
        FavoritesList.reloadArtists();
        FavoritesList.reloadPerformances();
        //A favourite performance whose time changed has its reminder moved with it
        ReminderService.cancelReminders(App.getContext());
        ReminderService.scheduleReminders(App.getContext());

        Log.i(TAG, String.format("Successfully installed data set %d", response.timestamp));
        App.recordLastUpdateCheck();
        return true;
    }

    /**
     * Replaces the data in the local database with the HAL package from the server.
     * @param timestamp The timestamp to assign to the data set.
     */
    private void importData(JSONObject hal, int timestamp, DaoSession session) throws JSONException, InstantiationException, IllegalAccessException
    {
        // Import order matters. Each join table (category assignments, content links,
        // artist-performance links) is emptied before the importer whose configureEntity refills
        // it. Emptying it afterwards would erase the rows just inserted.
        DataStoreManager manager = DataStoreManager.getInstance();

        // A missing array yields null from optJSONArray. Importer still runs
        // deleteUntouchedEntities for that type, exactly as for an empty array.
        new Importer<Address>().importEntities(new EntitySet<>(Address.class, session.getAddressDao()), hal.optJSONArray("addresses"));
        new Importer<Location>()
        {
            @Override
            protected void configureEntity(Location entity, JSONObject json)
            {
                entity.resetAttractions();
                entity.resetMapMarkers();
                entity.resetTags();
            }
        }.importEntities(new EntitySet<>(Location.class, session.getLocationDao()), hal.optJSONArray("locations"));
        new Importer<ContentItem>()
        {
            @Override
            protected void configureEntity(ContentItem entity, JSONObject json)
            {
                entity.resetImages();
                entity.resetTags();
            }
        }.importEntities(new EntitySet<>(ContentItem.class, session.getContentItemDao()), hal.optJSONArray("contentItems"));
        new Importer<Genre>()
        {
            @Override
            protected void configureEntity(Genre entity, JSONObject json)
            {
                entity.resetArtists();
                entity.resetPerformances();
            }
        }.importEntities(new EntitySet<>(Genre.class, session.getGenreDao()), hal.optJSONArray("genres"));

        ArtistCategoryAssignmentDao artistCategoryAssignmentDao = session.getArtistCategoryAssignmentDao();
        artistCategoryAssignmentDao.deleteAll();
        new Importer<ArtistCategory>()
        {
            @Override
            protected void configureEntity(ArtistCategory entity, JSONObject json)
            {
                entity.resetArtistRefs();
            }
        }.importEntities(new EntitySet<>(ArtistCategory.class, session.getArtistCategoryDao()), hal.optJSONArray("artistCategories"));

        ArtistContentDao artistContentDao = session.getArtistContentDao();
        artistContentDao.deleteAll();
        new Importer<Artist>()
        {
            @Override
            protected void configureEntity(Artist entity, JSONObject json)
            {
                entity.resetCategoryRefs();
                entity.resetContentItemRefs();
                entity.resetTags();
                entity.resetPerformanceRefs();

                // Join rows are rebuilt from this entity's "categories" and "contentItems" links.
                // Because the tables were cleared above, each link ends up as exactly one row per
                // import.
                Collection<Long> linkedIds = HALTool.getLinkIds(json, "categories");
                for (Long linkedId : linkedIds)
                {
                    ArtistCategoryAssignment assignment = new ArtistCategoryAssignment();
                    assignment.setCategoryId(linkedId);
                    assignment.setArtist(entity);
                    artistCategoryAssignmentDao.insert(assignment);
                }
                linkedIds = HALTool.getLinkIds(json, "contentItems");
                for (Long linkedId : linkedIds)
                {
                    ArtistContent content = new ArtistContent();
                    content.setContentItemId(linkedId);
                    content.setArtist(entity);
                    artistContentDao.insert(content);
                }
            }
        }.importEntities(new EntitySet<>(Artist.class, session.getArtistDao()), hal.optJSONArray("artists"));

        AttractionCategoryAssignmentDao attractionCategoryAssignmentDao = session.getAttractionCategoryAssignmentDao();
        attractionCategoryAssignmentDao.deleteAll();
        new Importer<AttractionCategory>()
        {
            @Override
            protected void configureEntity(AttractionCategory entity, JSONObject json)
            {
                entity.resetAttractionRefs();
            }
        }.importEntities(new EntitySet<>(AttractionCategory.class, session.getAttractionCategoryDao()), hal.optJSONArray("attractionCategories"));

        AttractionContentDao attractionContentDao = session.getAttractionContentDao();
        attractionContentDao.deleteAll();
        new Importer<Attraction>()
        {
            @Override
            protected void configureEntity(Attraction entity, JSONObject json)
            {
                entity.resetCategoryRefs();
                entity.resetContentItemRefs();
                entity.resetTags();

                Collection<Long> linkedIds = HALTool.getLinkIds(json, "categories");
                for (Long linkedId : linkedIds)
                {
                    AttractionCategoryAssignment assignment = new AttractionCategoryAssignment();
                    assignment.setCategoryId(linkedId);
                    assignment.setAttraction(entity);
                    attractionCategoryAssignmentDao.insert(assignment);
                }
                linkedIds = HALTool.getLinkIds(json, "contentItems");
                for (Long linkedId : linkedIds)
                {
                    AttractionContent content = new AttractionContent();
                    content.setContentItemId(linkedId);
                    content.setAttraction(entity);
                    attractionContentDao.insert(content);
                }
            }
        }.importEntities(new EntitySet<>(Attraction.class, session.getAttractionDao()), hal.optJSONArray("attractions"));

        StoryCategoryAssignmentDao storyCategoryAssignmentDao = session.getStoryCategoryAssignmentDao();
        storyCategoryAssignmentDao.deleteAll();
        new Importer<StoryCategory>()
        {
            @Override
            protected void configureEntity(StoryCategory entity, JSONObject json)
            {
                entity.resetStoryRefs();
            }
        }.importEntities(new EntitySet<>(StoryCategory.class, session.getStoryCategoryDao()), hal.optJSONArray("storyCategories"));

        StoryContentDao storyContentDao = session.getStoryContentDao();
        storyContentDao.deleteAll();
        new Importer<Story>()
        {
            @Override
            protected void configureEntity(Story entity, JSONObject json)
            {
                entity.resetCategoryRefs();
                entity.resetContentItemRefs();
                entity.resetTags();

                Collection<Long> linkedIds = HALTool.getLinkIds(json, "categories");
                for (Long linkedId : linkedIds)
                {
                    StoryCategoryAssignment assignment = new StoryCategoryAssignment();
                    assignment.setCategoryId(linkedId);
                    assignment.setStory(entity);
                    storyCategoryAssignmentDao.insert(assignment);
                }
                linkedIds = HALTool.getLinkIds(json, "contentItems");
                for (Long linkedId : linkedIds)
                {
                    StoryContent content = new StoryContent();
                    content.setContentItemId(linkedId);
                    content.setStory(entity);
                    storyContentDao.insert(content);
                }
            }
        }.importEntities(new EntitySet<>(Story.class, session.getStoryDao()), hal.optJSONArray("stories"));

        new Importer<Image>()
        {
            @Override
            protected void configureEntity(Image entity, JSONObject json)
            {
                entity.resetTags();
                // Both file names come from the entity's HAL links and may be null when a link or
                // its href is absent.
                entity.setFileName(filenameForLinkedAsset(json, "asset"));
                entity.setThumbnailFileName(filenameForLinkedAsset(json, "thumbnailAsset"));
            }
        }.importEntities(new EntitySet<>(Image.class, session.getImageDao()), hal.optJSONArray("images"));
        new Importer<Venue>()
        {
            @Override
            protected void configureEntity(Venue entity, JSONObject json)
            {
                entity.resetPerformances();
                entity.resetScheduleDays();
                entity.resetTags();
            }
        }.importEntities(new EntitySet<>(Venue.class, session.getVenueDao()), hal.optJSONArray("venues"));

        PerformanceCategoryAssignmentDao performanceCategoryAssignmentDao = session.getPerformanceCategoryAssignmentDao();
        performanceCategoryAssignmentDao.deleteAll();
        new Importer<PerformanceCategory>()
        {
            @Override
            protected void configureEntity(PerformanceCategory entity, JSONObject json)
            {
                entity.resetPerformanceRefs();
            }
        }.importEntities(new EntitySet<>(PerformanceCategory.class, session.getPerformanceCategoryDao()), hal.optJSONArray("sessionCategories"));

        ArtistPerformanceDao artistSessionDao = session.getArtistPerformanceDao();
        artistSessionDao.deleteAll();
        new Importer<Performance>()
        {
            @Override
            protected void configureEntity(Performance entity, JSONObject json)
            {
                entity.resetArtistRefs();
                entity.resetCategoryRefs();
                entity.resetTags();

                Collection<Long> linkedIds = HALTool.getLinkIds(json, "categories");
                for (Long linkedId : linkedIds)
                {
                    PerformanceCategoryAssignment assignment = new PerformanceCategoryAssignment();
                    assignment.setCategoryId(linkedId);
                    assignment.setPerformance(entity);
                    performanceCategoryAssignmentDao.insert(assignment);
                }
                linkedIds = HALTool.getLinkIds(json, "artists");
                for (Long linkedId : linkedIds)
                {
                    ArtistPerformance assignment = new ArtistPerformance();
                    assignment.setArtistId(linkedId);
                    assignment.setPerformance(entity);
                    artistSessionDao.insert(assignment);
                }
            }
        }.importEntities(new EntitySet<>(Performance.class, session.getPerformanceDao()), hal.optJSONArray("sessions"));
        // Has to run after both venues and performances are imported, because schedule days are
        // derived from each venue's performances.
        calculateScheduleDays(session, session.getVenueDao().loadAll());

        new Importer<Map>()
        {
            @Override
            protected void configureEntity(Map entity, JSONObject json)
            {
                // No join tables are rebuilt for maps, marker sets or markers. Their relations
                // come only from what createOrUpdateEntity reads from the JSON.
                entity.resetMarkerSets();
                entity.resetRegions();
                entity.resetTags();
            }
        }.importEntities(new EntitySet<>(Map.class, session.getMapDao()), hal.optJSONArray("maps"));
        new Importer<MapMarkerSet>()
        {
            @Override
            protected void configureEntity(MapMarkerSet entity, JSONObject json)
            {
                entity.resetMarkers();
            }
        }.importEntities(new EntitySet<>(MapMarkerSet.class, session.getMapMarkerSetDao()), hal.optJSONArray("mapMarkerSets"));
        new Importer<MapMarker>().importEntities(new EntitySet<>(MapMarker.class, session.getMapMarkerDao()), hal.optJSONArray("mapMarkers"));

        // Search results are rebuilt from scratch after every entity type is in place, so rows
        // from the previous data set never survive.
        SearchResultDao searchResultDao = session.getSearchResultDao();
        searchResultDao.deleteAll();
        insertIndexedEntitiesForSearch(session.getArtistDao().loadAll(), searchResultDao);
        insertIndexedEntitiesForSearch(session.getMapMarkerDao().loadAll(), searchResultDao);
        insertIndexedEntitiesForSearch(session.getPerformanceDao().loadAll(), searchResultDao);
        insertIndexedEntitiesForSearch(session.getVenueDao().loadAll(), searchResultDao);
        insertIndexedEntitiesForSearch(session.getStoryDao().loadAll(), searchResultDao);

        // Written last, inside the transaction, so the stored timestamp commits only together with
        // the data it describes.
        manager.updateMetadata(5, timestamp);
    }

    /**
     * Adds one search row per searchable model, copying its display and link fields. Models whose
     * isSearchable() returns false get no row.
     */
    private void insertIndexedEntitiesForSearch(Collection<? extends Model> entities, SearchResultDao dao)
    {
        for (Model model : entities)
        {
            if (!model.isSearchable())
                continue;

            SearchResult result = new SearchResult();
            result.setSearchableText(model.getSearchableText());
            result.setName(model.getName());
            result.setIconFileName(model.getIconFileName());
            result.setSearchLinkUrl(model.getSearchLinkUrl());
            result.setIconAssetFileName(model.getIconAssetFileName());
            dao.insert(result);
        }
    }

    /**
     * Calculates the spans of time when a given venue will be open to the public and inserts records of those spans into
     * the database to be displayed by the venue calendar view.
     */
    private void calculateScheduleDays(DaoSession session, Collection<Venue> venues)
    {
        // Every schedule day is deleted and recomputed, not updated in place.
        ScheduleDayDao dao = session.getScheduleDayDao();
        dao.deleteAll();

        for (Venue venue : venues)
        {
            List<Performance> performances = venue.getPerformances();
            // Performances must be in comparator order so that those on the same calendar day are
            // adjacent. Each day is opened and closed exactly once as the loop walks the list.
            Collections.sort(performances, new Performance.PerformanceComparator());

            //Sequentially step through all of the session start/end times to construct the full list of time spans
            Performance currPerf = null;
            Performance nextPerf;
            ScheduleDay dayStub = null;
            Date latestEnd = null;
            // The loop runs one step past the last performance, with nextPerf null, so the final
            // day is closed and inserted. A venue with no performances gets no schedule days.
            for (int i = 0; i <= performances.size(); i++)
            {
                if (i < performances.size())
                    nextPerf = performances.get(i);
                else
                    nextPerf = null;

                // Close the open day when the next performance falls on a different calendar day,
                // or when none remain.
                if (currPerf != null && (nextPerf == null || !nextPerf.appearsOnSameCalendarDayAs(currPerf)))
                {
                    Calendar lastValidTimeOfDay = ScheduleDay.makeCalendar(latestEnd);
                    if (lastValidTimeOfDay.get(Calendar.MINUTE) == 0 && lastValidTimeOfDay.get(Calendar.SECOND) == 0 && lastValidTimeOfDay.get(Calendar.MILLISECOND) == 0)
                    {
                        //The latest valid end time is exactly on the hour, so this calendar day is complete as-is
                        dayStub.setEndTime(latestEnd);
                    }
                    else
                    {
                        //We have some number of minutes left this date until midnight, so extend this calendar day
                        //by a further hour to leave room for those minutes to be selected
                        lastValidTimeOfDay.add(Calendar.HOUR_OF_DAY, 1);
                        lastValidTimeOfDay.set(Calendar.MINUTE, 0);
                        lastValidTimeOfDay.set(Calendar.SECOND, 0);
                        lastValidTimeOfDay.set(Calendar.MILLISECOND, 0);
                        dayStub.setEndTime(lastValidTimeOfDay.getTime());
                    }
                    // A day is inserted only here, once it has both a start and an end.
                    dayStub.setVenue(venue);
                    dao.insert(dayStub);
                }

                // Open a new day at the first performance of each calendar day. The start is
                // floored to the hour: a first performance at 19:45 gives a start of 19:00.
                if (nextPerf != null && (currPerf == null || !nextPerf.appearsOnSameCalendarDayAs(currPerf)))
                {
                    dayStub = new ScheduleDay();
                    Calendar firstValidTimeOfDay = ScheduleDay.makeCalendar(nextPerf.getStartDate());
                    firstValidTimeOfDay.set(Calendar.MINUTE, 0);
                    firstValidTimeOfDay.set(Calendar.SECOND, 0);
                    firstValidTimeOfDay.set(Calendar.MILLISECOND, 0);
                    dayStub.setStartTime(firstValidTimeOfDay.getTime());
                    dayStub.setDay(firstValidTimeOfDay.getTime());
                    latestEnd = nextPerf.getEndDateForCalendarLayout();
                }

                // latestEnd keeps the maximum end time seen for the current day, not just the last
                // performance's end. For example, ends at 21:00 then 20:30 leave latestEnd at
                // 21:00.
                if (nextPerf != null)
                {
                    Date performanceEnd = nextPerf.getEndDateForCalendarLayout();
                    if (performanceEnd.after(latestEnd))
                        latestEnd = performanceEnd;
                }

                currPerf = nextPerf;
            }
        }
    }

    /**
     * Returns the base file name of the file whose location is provided by the specified link name in an entity's metadata,
     * made of the asset id and the last path segment of the link, or null if either is missing.
     */
    private String filenameForLinkedAsset(JSONObject json, String linkName)
    {
        // Example: asset id 42 with href ".../files/photo.jpg" gives "42-photo.jpg". The id prefix
        // keeps assets whose paths end in the same segment apart.
        Long assetId = HALTool.getLinkId(json, linkName);
        if (assetId == null)
            return null;
        String href = HALTool.getLinkHref(json, linkName);
        if (href == null)
            return null;
        Uri uri = Uri.parse(href);
        if (uri == null)
            return null;

        return assetId + "-" + uri.getLastPathSegment();
    }

    /**
     * Returns true if a background thread for updating the app's data set is currently active.
     */
    public static boolean isActive() { return isActive; }

    /**
     * Returns true if a background thread for updating the app's data set has been running for an abnormally long amount of time.
     * This flag is set to true just before an ACTION_DATA_UPDATE_IS_TAKING_FOREVER broadcast is sent,
     * and reset to false as soon as the update fully completes or errors out.
     */
    public static boolean isRunningSlow() { return isRunningSlow; }

    /**
     * Performs most of the overhead of creating, (un)setting touched flags, and
     * updating data for model objects, allowing concrete subclasses to cover specific data types
     * using minimal code.
     */
    private static class Importer<T extends Model>
    {
        /**
         * Each JSON object is created or updated, then written back with update(). Afterwards,
         * entities of this type not touched during the pass are removed.
         */
        final void importEntities(EntitySet<T> entities, JSONArray data) throws JSONException, InstantiationException, IllegalAccessException
        {
            if (data != null)
            {
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject datum = data.getJSONObject(i);
                    T entity = entities.createOrUpdateEntity(datum);

                    // Apply default order, based on order objects were encountered in json, if entity interface requires that & json doesn't specify explicitly
                    if (entity instanceof Orderable && datum.isNull("displayOrder"))
                        ((Orderable) entity).setDisplayOrder(i);

                    /*
                    Perform any additional post-processing of the entity that is needed
                     */
                    configureEntity(entity, datum);

                    //Write the entity's changes to the database explicitly.
                    entities.getDao().update(entity);
                }
            }

            // Runs even when data is null, so an absent array gets the same cleanup as an empty
            // one.
            entities.deleteUntouchedEntities();
        }

        /**
         * Provides an opportunity for subclasses to assign important references that are not
         * covered by metadata.
         * @param entity The entity to configure.
         * @param json The entity's metadata.
         */
        protected void configureEntity(T entity, JSONObject json) {}
    }
}
