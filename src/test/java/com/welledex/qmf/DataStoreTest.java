package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.EntitySet;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.ArtistCategory;
import com.welledex.qmf.model.ArtistCategoryAssignment;
import com.welledex.qmf.model.ArtistPerformance;
import com.welledex.qmf.model.Genre;
import com.welledex.qmf.model.Model;
import com.welledex.qmf.model.Orderable;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.model.Venue;
import com.welledex.util.HALTool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data store: an imported HAL data set, its relations, a later import, and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private static final String ARTISTS = "\"genres\":[{\"id\":5,\"name\":\"Folk\",\"displayOrder\":0}],"
            + "\"artistCategories\":[{\"id\":2,\"name\":\"Local\",\"displayOrder\":0}],"
            + "\"artists\":[{\"id\":10,\"name\":\"Ann\",\"sortKey\":\"Ann\",\"unlisted\":false,"
            + "\"_links\":{\"genre\":{\"id\":5},\"categories\":[{\"id\":2}]}}";
    private static final String FULL = "{" + ARTISTS
            + ",{\"id\":11,\"name\":\"Bob\",\"sortKey\":\"Bob\",\"_links\":{\"genre\":{\"id\":5}}}],"
            + "\"venues\":[{\"id\":50,\"name\":\"Main Stage\",\"tintColor\":\"9FC6E7\"}],"
            + "\"sessions\":[{\"id\":60,\"startDate\":\"2019-03-08T19:30:00+11:00\","
            + "\"endDate\":\"2019-03-08T20:30:00+11:00\",\"displayName\":\"Ann live\","
            + "\"_links\":{\"venue\":{\"id\":50},\"genre\":{\"id\":5},\"artists\":[{\"id\":10}]}}]}";

    @Before
    public void openNewDataStore() throws Exception {
        Field instance = DataStoreManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void importedDataSetGivesTheRelationsTheScreensRead() throws Exception {
        importDataSet(FULL, 1552000000);
        DataStoreManager manager = DataStoreManager.getInstance();
        DaoSession session = manager.getDataAccessSession();

        Venue venue = session.getVenueDao().load(50L);
        Performance performance = venue.getPerformances().get(0);
        Artist ann = session.getArtistDao().load(10L);
        assertSame(performance, ann.getPerformanceRefs().get(0).getPerformance());
        assertSame(ann, performance.getArtistRefs().get(0).getArtist());
        Genre folk = ann.getGenre();
        assertSame(folk, performance.getGenre());
        assertEquals(2, folk.getArtists().size());
        assertEquals("Local", ann.getSortedCategories().get(0).getName());
        assertEquals(1552000000, manager.getDatasetTimestamp());
    }

    @Test
    public void laterImportDeletesWhatItNoLongerHolds() throws Exception {
        importDataSet(FULL, 1);
        importDataSet("{" + ARTISTS + "]}", 2);
        DaoSession session = DataStoreManager.getInstance().getDataAccessSession();

        List<Artist> artists = session.getArtistDao().loadAll();
        assertEquals(1, artists.size());
        assertEquals("Ann", artists.get(0).getName());
        assertTrue(session.getPerformanceDao().loadAll().isEmpty());
        assertTrue(session.getVenueDao().loadAll().isEmpty());
        assertEquals(1, artists.get(0).getGenre().getArtists().size());
    }

    @Test
    public void favouritesSurviveANewDataStoreManager() throws Exception {
        importDataSet(FULL, 1);
        DaoSession session = DataStoreManager.getInstance().getDataAccessSession();
        Performance performance = session.getPerformanceDao().load(60L);
        Artist ann = session.getArtistDao().load(10L);
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("com.welledex.qmf.ACTION_FAVORITES_UPDATED"));
        FavoritesList.addPerformance(performance);
        FavoritesList.addArtist(ann);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, updates[0]);

        openNewDataStore();
        FavoritesList.reloadArtists();
        FavoritesList.reloadPerformances();
        Performance reloaded = DataStoreManager.getInstance().getDataAccessSession().getPerformanceDao().load(60L);
        assertNotSame(performance, reloaded);
        assertTrue(FavoritesList.getPerformances().contains(reloaded));
        assertTrue(FavoritesList.hasArtist(ann));

        FavoritesList.removePerformance(reloaded);
        assertFalse(FavoritesList.hasPerformance(reloaded));
        assertTrue(FavoritesList.getPerformances().isEmpty());
    }

    /** Imports the arrays as DataUpdateService's importer does, in a session of its own. */
    private static void importDataSet(String json, int timestamp) throws Exception {
        JSONObject hal = new JSONObject(json);
        DaoSession s = DataStoreManager.getInstance().getNewDataAccessSession();
        s.getArtistCategoryAssignmentDao().deleteAll();
        s.getArtistPerformanceDao().deleteAll();
        importEntities(new EntitySet<>(Genre.class, s.getGenreDao()), hal.optJSONArray("genres"), null);
        importEntities(new EntitySet<>(ArtistCategory.class, s.getArtistCategoryDao()), hal.optJSONArray("artistCategories"), null);
        importEntities(new EntitySet<>(Artist.class, s.getArtistDao()), hal.optJSONArray("artists"), (artist, item) -> {
            for (Long id : HALTool.getLinkIds(item, "categories")) {
                ArtistCategoryAssignment assignment = new ArtistCategoryAssignment();
                assignment.setCategoryId(id);
                assignment.setArtist(artist);
                s.getArtistCategoryAssignmentDao().insert(assignment);
            }
        });
        importEntities(new EntitySet<>(Venue.class, s.getVenueDao()), hal.optJSONArray("venues"), null);
        importEntities(new EntitySet<>(Performance.class, s.getPerformanceDao()), hal.optJSONArray("sessions"), (performance, item) -> {
            for (Long id : HALTool.getLinkIds(item, "artists")) {
                ArtistPerformance link = new ArtistPerformance();
                link.setArtistId(id);
                link.setPerformance(performance);
                s.getArtistPerformanceDao().insert(link);
            }
        });
        DataStoreManager.getInstance().updateMetadata(5, timestamp);
    }

    private static <T extends Model> void importEntities(EntitySet<T> entities, JSONArray data, BiConsumer<T, JSONObject> configure)
            throws Exception {
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            T entity = entities.createOrUpdateEntity(item);
            if (entity instanceof Orderable && item.isNull("displayOrder"))
                ((Orderable) entity).setDisplayOrder(i);
            if (configure != null)
                configure.accept(entity, item);
            entities.getDao().update(entity);
        }
        entities.deleteUntouchedEntities();
    }
}
