package com.welledex.qmf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.Genre;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.model.ScheduleDay;
import com.welledex.qmf.model.SearchResult;
import com.welledex.qmf.model.Venue;
import com.welledex.qmf.service.DataUpdateService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qmfserver.BackendServer;

/**
 * The data update as the app runs it (DataUpdateService against the backend stand-in serving a data
 * set written here), the data store it fills, and the favourites kept beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    /**
     * Genre 5, category 2 and artist Ann (10) are shared by both data sets; the artists array is
     * left open so each user appends its own artists and closing bracket.
     */
    private static final String ARTISTS = "'genres':[{'id':5,'name':'Folk'}],"
            + "'artistCategories':[{'id':2,'name':'Local','displayOrder':0}],"
            + "'artists':[{'id':10,'name':'Ann','sortKey':'Ann','_links':{'genre':{'id':5},'categories':[{'id':2}]}}";
    /**
     * Two assets (one in a subfolder), Ann and Bob both in genre 5, image 70 showing asset 1,
     * venue 50, and sessions 60 and 61 there on consecutive evenings.
     */
    private static final String FULL = "{'assets':[{'id':1,'href':'a.png'},{'id':2,'href':'img/b.png'}]," + ARTISTS
            + ",{'id':11,'name':'Bob','sortKey':'Bob','_links':{'genre':{'id':5}}}],"
            + "'images':[{'id':70,'_links':{'asset':{'id':1,'href':'a.png'}}}],'venues':[{'id':50,'name':'Main Stage'}],"
            + "'sessions':[" + session(60, "Ann live", "2019-03-08T19:30", "2019-03-08T21:30", "'genre':{'id':5},'artists':[{'id':10}]")
            + "," + session(61, "Late set", "2019-03-09T22:00", "2019-03-09T23:30", "'artists':[{'id':11}]") + "]}";
    /**
     * Seconds since the epoch; publish stamps every file with it, and the installed data set
     * timestamp reads back as the same number.
     */
    private static final long T1 = 1552000000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        publish(FULL, T1, "a.png", "A1", "img/b.png", "B1");
        // serve calls newInstall, which clears LocalBroadcastManager's static state, so the
        // receiver is registered only after it.
        server = AppTestSupport.serve(folder.getRoot());
        IntentFilter filter = new IntentFilter(FavoritesList.ACTION_FAVORITES_UPDATED);
        for (String action : new String[] {DataUpdateService.ACTION_DATA_UPDATED,
                DataUpdateService.ACTION_DATA_UPDATE_CHECKED, DataUpdateService.ACTION_DATA_UPDATE_FAILED})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void updateInstallsTheDataSetWithItsRelationsAndAssetsThenFindsNothingNewer() throws Exception {
        assertEquals(DataUpdateService.ACTION_DATA_UPDATED, update());
        DataStoreManager manager = DataStoreManager.getInstance();
        DaoSession session = manager.getDataAccessSession();
        assertEquals(T1, manager.getDatasetTimestamp());

        Venue venue = session.getVenueDao().load(50L);
        Performance performance = session.getPerformanceDao().load(60L);
        assertEquals(asList(performance, session.getPerformanceDao().load(61L)), venue.getPerformances());
        Artist ann = session.getArtistDao().load(10L);
        // assertSame checks that the relation getters hand back the same objects the DAOs load,
        // not copies.
        assertSame(performance, ann.getPerformanceRefs().get(0).getPerformance());
        assertSame(ann, performance.getArtistRefs().get(0).getArtist());
        Genre folk = ann.getGenre();
        assertSame(folk, performance.getGenre());
        // Both Ann and Bob are in Folk.
        assertEquals(2, folk.getArtists().size());
        assertEquals("Local", ann.getSortedCategories().get(0).getName());

        // Asset files go in as "<id>-<basename>", as the images name them.
        assertEquals("A1", read("1-a.png"));
        assertEquals("B1", read("2-b.png"));
        assertEquals("1-a.png", session.getImageDao().load(70L).getFileName());
        assertEquals("2-b.png", session.getAssetDao().load(2L).getFileName());
        assertEquals(2, session.getAssetDao().count());

        // A day runs from the hour of its first start to the hour after its latest end, past midnight if need be.
        List<ScheduleDay> days = venue.getScheduleDays();
        assertEquals(2, days.size());
        // Session 60 runs 19:30 to 21:30, giving 19:00 to 22:00; session 61 ends at 23:30 on the
        // 9th, so its day ends at midnight on the 10th.
        assertEquals(date("2019-03-08T19:00"), days.get(0).getStartTime());
        assertEquals(date("2019-03-08T22:00"), days.get(0).getEndTime());
        assertEquals(date("2019-03-10T00:00"), days.get(1).getEndTime());

        TreeSet<String> searched = new TreeSet<>();
        for (SearchResult result : session.getSearchResultDao().loadAll())
            searched.add(result.getName());
        // Artist, session and venue names are all searchable; the TreeSet sorts them for a stable
        // string.
        assertEquals("[Ann, Ann live, Bob, Late set, Main Stage]", searched.toString());

        // Nothing newer is served, so the second pass only reports a check.
        assertEquals(DataUpdateService.ACTION_DATA_UPDATE_CHECKED, update());
    }

    @Test
    public void changedDataSetIsInstalledOnTheNextRunAndFavouritesStay() throws Exception {
        update();
        // Cleared so that only the favourites broadcasts are counted.
        broadcasts.clear();
        DaoSession session = DataStoreManager.getInstance().getDataAccessSession();
        Performance performance = session.getPerformanceDao().load(60L);
        FavoritesList.addPerformance(performance);
        FavoritesList.addArtist(session.getArtistDao().load(10L));
        // Idling delivers the broadcasts, one per added favourite.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(FavoritesList.ACTION_FAVORITES_UPDATED, FavoritesList.ACTION_FAVORITES_UPDATED), broadcasts);
        // An installed file whose listed checksum is unchanged is not fetched again.
        Files.write(DataStoreManager.getInstance().getAssetFile("1-a.png").toPath(), "kept".getBytes());

        // The newer set renames Ann (name and sort key), drops Bob, asset 2, image 70, session 61
        // and the session's genre link, and writes no files, so asset 1 on the server is
        // unchanged.
        publish("{'assets':[{'id':1,'href':'a.png'}]," + ARTISTS.replace("Ann'", "Ann B'") + "],"
                + "'venues':[{'id':50,'name':'Main Stage'}],'sessions':["
                + session(60, "Ann live", "2019-03-08T19:30", "2019-03-08T21:30", "'artists':[{'id':10}]") + "]}", T1 + 60);
        assertEquals(DataUpdateService.ACTION_DATA_UPDATED, update());
        List<Artist> artists = session.getArtistDao().loadAll();
        assertEquals("Ann B", artists.get(0).getName());
        assertEquals(1, artists.size());
        // Folk now has only Ann, so relations from the old set are not left behind.
        assertEquals(1, artists.get(0).getGenre().getArtists().size());
        assertEquals(1, session.getVenueDao().load(50L).getPerformances().size());
        assertEquals(1, session.getScheduleDayDao().loadAll().size());
        assertEquals(1, session.getAssetDao().count());
        // The dropped asset's row and its file are both gone.
        assertFalse(DataStoreManager.getInstance().getAssetFile("2-b.png").exists());
        assertEquals("kept", read("1-a.png"));
        Performance reloaded = session.getPerformanceDao().load(60L);
        // The new install yields a new object for performance 60, yet the favourite is still found
        // for it.
        assertNotSame(performance, reloaded);
        assertTrue(FavoritesList.getPerformances().contains(reloaded));

        AppTestSupport.newInstall(0); // the app's next process: a new data store over the same files
        session = DataStoreManager.getInstance().getDataAccessSession();
        reloaded = session.getPerformanceDao().load(60L);
        // Favourites outlive the process too, and are read back against the new data store.
        assertTrue(FavoritesList.getPerformances().contains(reloaded));
        assertTrue(FavoritesList.hasArtist(session.getArtistDao().load(10L)));
        FavoritesList.removePerformance(reloaded);
        assertFalse(FavoritesList.hasPerformance(reloaded));
        // Removing the one favourite performance leaves none.
        assertTrue(FavoritesList.getPerformances().isEmpty());
    }

    @Test
    public void displayOrdersSortFarApartAndAMissingOneLast() throws Exception {
        // The two display orders are 4,000,000,000 apart, beyond what an int difference can hold;
        // None has no order at all.
        publish("{'assets':[],'attractionCategories':[{'id':1,'name':'Late','displayOrder':2000000000},{'id':2,'name':'None'},"
                + "{'id':3,'name':'Early','displayOrder':-2000000000}],"
                + "'attractions':[{'id':9,'name':'Fair','_links':{'categories':[{'id':1},{'id':2},{'id':3}]}}]}", T1 + 60);
        assertEquals(DataUpdateService.ACTION_DATA_UPDATED, update());
        Attraction fair = DataStoreManager.getInstance().getDataAccessSession().getAttractionDao().load(9L);
        // Expected: ascending order, with the category that has no order last.
        assertEquals("[Early, Late, None]", fair.getSortedCategories().toString());
    }

    @Test
    public void failingUpdateLeavesTheDataUntouched() throws Exception {
        update();
        // A changed file that does not match its listed checksum fails before anything is installed.
        publish(FULL, T1 + 60, "a.png", "A2");
        // The served listing is fetched directly, so its checksum can be edited before the assets
        // are downloaded.
        JSONArray assets = ServiceConnector.getDefaultConnector().checkForDataUpdate().data.getJSONArray("assets");
        assets.getJSONObject(0).put("md5", "00000000000000000000000000000000");
        // The updater works on a new data access session, apart from the one the app reads.
        AssetUpdater updater = new AssetUpdater(assets, DataStoreManager.getInstance().getNewDataAccessSession());
        assertThrows(IOException.class, updater::downloadChangedAssets);
        assertUntouched();

        assertTrue(new File(folder.getRoot(), "a.png").delete()); // the server fails (500) on a missing asset file
        // The download error ends the pass with a failure broadcast and no install.
        assertEquals(DataUpdateService.ACTION_DATA_UPDATE_FAILED, update());
        assertUntouched();
        server.stop();
        // An unreachable server fails the same way.
        assertEquals(DataUpdateService.ACTION_DATA_UPDATE_FAILED, update());
        assertUntouched();
    }

    /**
     * The state the first update left: timestamp T1, Ann and Bob, and asset 1 with content A1.
     */
    private void assertUntouched() throws IOException {
        DataStoreManager manager = DataStoreManager.getInstance();
        assertEquals(T1, manager.getDatasetTimestamp());
        assertEquals(2, manager.getDataAccessSession().getArtistDao().loadAll().size());
        assertEquals("A1", read("1-a.png"));
    }

    /** Runs the update as the app starts it; the status it broadcast last. */
    private String update() throws Exception {
        // Cleared first so the last entry comes from this run; if the run broadcasts nothing, get
        // throws.
        broadcasts.clear();
        AppTestSupport.runDataUpdate();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Writes the data set (quotes as ') and the given files (name, content, ...), all modified at the time given. */
    private void publish(String json, long seconds, String... files) throws IOException {
        File root = folder.getRoot();
        // Single quotes are turned into double quotes so the text is JSON.
        Files.write(new File(root, "dataset.json").toPath(), json.replace('\'', '"').getBytes());
        // files holds name and content pairs, so the loop steps by two; mkdirs makes folders such
        // as img for img/b.png.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(root, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes());
        }
        // Every file and folder under the root gets the time, including ones from earlier
        // publishes, so a later publish makes the whole set newer.
        try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
            paths.forEach(p -> p.toFile().setLastModified(seconds * 1000));
        }
    }

    private static String session(long id, String name, String start, String end, String links) {
        // For example, the start "2019-03-08T19:30" becomes "2019-03-08T19:30:00+11:00"; each
        // session links venue 50 plus the given links.
        return "{'id':" + id + ",'name':'" + name + "','startDate':'" + start
                + ":00+11:00','endDate':'" + end + ":00+11:00','_links':{'venue':{'id':50}," + links + "}}";
    }

    private static Date date(String melbourneTime) {
        // Uses the same +11:00 offset as the sessions, so "2019-03-08T19:00" is 08:00 UTC.
        return Date.from(OffsetDateTime.parse(melbourneTime + "+11:00").toInstant());
    }

    private static String read(String assetFile) throws IOException {
        // Reads the copy installed in the data store, not the served one.
        return new String(Files.readAllBytes(DataStoreManager.getInstance().getAssetFile(assetFile).toPath()));
    }
}
