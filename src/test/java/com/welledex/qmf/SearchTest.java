/*
 * Tests search from HomeActivity against the example data set served locally, after a data update
 * has built the index. ManifestSearchables stands in for SearchManager's lookup so that the search
 * view can find SearchActivity through the manifest. The first test expands the toolbar search,
 * submits a word start and checks that an ACTION_SEARCH intent to SearchActivity follows. It then
 * lists the hits in order and opens the first. The second test starts SearchActivity directly with
 * a query that matches nothing and expects a single message row.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.welledex.qmf.activity.ArtistActivity;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.activity.SearchActivity;
import com.welledex.qmf.model.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import qmfserver.BackendServer;

/** Searching from Home: word starts in the index the data update built, a hit opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.ManifestSearchables.class)
public class SearchTest {
    /**
     * Robolectric's SearchManager knows no searchables. This looks them up in the manifest as the
     * system does: the activity itself, else the ACTION_SEARCH activity its default_searchable names.
     */
    @Implements(SearchManager.class)
    public static class ManifestSearchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            // Reads the activity's default_searchable meta-data, using "" when the key is absent.
            String ref = pm.getActivityInfo(name, PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable", "");
            // "" means the activity itself is searchable; a leading "." is relative to the
            // package, so ".activity.SearchActivity" in com.welledex.qmf gives
            // com.welledex.qmf.activity.SearchActivity; anything else is a full class name.
            String target = ref.isEmpty() ? name.getClassName() : ref.startsWith(".") ? name.getPackageName() + ref : ref;
            // Lists the package's ACTION_SEARCH activities with meta-data, which the parse below
            // needs to read their searchable configuration.
            for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(name.getPackageName()), PackageManager.GET_META_DATA))
                if (r.activityInfo.name.equals(target))
                    return (SearchableInfo) SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class)
                            .invoke(null, app, r.activityInfo, 0);
            // No matching activity gives null, the same answer the system gives for an activity
            // that isn't searchable.
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The shared example set is served unchanged, since neither test republishes.
        server = AppTestSupport.serve(AppTestSupport.EXAMPLE_DATA_SET);
        AppTestSupport.runDataUpdate();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        // Sends the keyboard's search action, which is how the search view submits the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aWordStartTypedOnHomeListsItsHitsAndOneOpensTheArtist() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_search);
        // The search field exists only once the action view is expanded.
        item.expandActionView();
        type(item.getActionView().findViewById(R.id.search_src_text), "de");
        // Submitting starts an activity instead of searching in place, so the intent is taken from
        // the started-activity queue.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        ListView list = Robolectric.buildActivity(SearchActivity.class, search).setup().get().findViewById(R.id.search_result_list);
        // Results load asynchronously, so the list is read only once it has rows.
        AppTestSupport.waitUntil(() -> list.getCount() > 0);
        List<String> hits = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            hits.add(((SearchResult) list.getItemAtPosition(i)).getSearchLinkUrl());
        // "Delta" starts with it (also in the Closing Jam's text); "Riverside" and "Garden" only hold it
        assertEquals(Arrays.asList("app://artist/32", "app://performance/72", "app://performance/75"), hits);

        // Clicks the first hit, artist 32, which must start ArtistActivity with that link as its
        // data.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("app://artist/32", opened.getDataString());
    }

    @Test
    public void aQueryThatFindsNothingSaysSo() throws Exception {
        // the first search of a new results screen
        Intent search = new Intent(Intent.ACTION_SEARCH, null, app, SearchActivity.class).putExtra(SearchManager.QUERY, "zzqx");
        // An explicit intent with the QUERY extra, as a submitted search would carry.
        ListView list = Robolectric.buildActivity(SearchActivity.class, search).setup().get().findViewById(R.id.search_result_list);
        // Even an empty result gives one row, so waiting for any row also covers this case.
        AppTestSupport.waitUntil(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        // The row is the message string itself, not a SearchResult.
        assertEquals("Sorry, no results were found", list.getItemAtPosition(0));
    }
}
