/*
 * Robolectric tests of the Lineup section on the example data set: letter headers and artist rows,
 * the genre filter and the letter index, an artist's page buttons and share text, and the
 * favourite star. Each test serves the data set and runs a data update first.
 * `AppTestSupport.newProcess()` stands for an app restart, after which the kept filter and
 * favourite must still apply. Helpers open the lineup and artist 30 and wait on their adapter or
 * entity before use.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welledex.qmf.activity.ArtistActivity;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.model.Artist;

import java.lang.reflect.Method;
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

import qmfserver.BackendServer;

/** The Lineup section, an artist's page and the favourite-artist star, on the example data set. */
@RunWith(RobolectricTestRunner.class)
public class LineupTest {
    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.serve(AppTestSupport.EXAMPLE_DATA_SET);
        AppTestSupport.runDataUpdate();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void lineupListsTheArtistsByLetterAndTheKeptGenreFilterLeavesThatGenres() throws Exception {
        HomeActivity home = openLineup();
        // Rows mix letter headers, which are Strings, with Artist items, as `rows` flattens them.
        assertEquals(Arrays.asList("D", "Maggie Dunn", "Delta Lowe Trio", "H", "Harbour Lights", "Y", "The Yarra Ramblers"),
                rows(home));
        leaveOnlyBlues(home);
        List<String> blues = Arrays.asList("D", "Delta Lowe Trio", "H", "Harbour Lights");
        assertEquals(blues, rows(home));
        // After the restart a freshly opened lineup must still apply the kept genre filter.
        AppTestSupport.newProcess();
        assertEquals(blues, rows(openLineup()));
    }

    @Test
    public void letterIndexFollowsTheFilteredList() throws Exception {
        HomeActivity home = openLineup();
        SectionIndexer index = (SectionIndexer) ((ListView) home.findViewById(R.id.list_view)).getAdapter();
        // Section 1 is "H". In the full list it follows D, Maggie Dunn and Delta Lowe Trio, at
        // position 3. After filtering it follows D and Delta Lowe Trio, at 2. The same adapter
        // instance is queried both times, so its index must follow the filtered data.
        assertEquals(3, index.getPositionForSection(1));
        leaveOnlyBlues(home);
        assertEquals(2, index.getPositionForSection(1));
    }

    @Test
    public void artistPageButtonsOpenTheArtistsPerformancesAndShareNamesTheArtist() throws Exception {
        ArtistActivity page = openArtist();
        List<View> buttons = new ArrayList<>();
        ViewGroup options = page.findViewById(R.id.options_group);
        // Only children with a tag count as performance buttons. Artist 30 has 2 of them.
        for (int i = 0; i < options.getChildCount(); i++)
            if (options.getChildAt(i).getTag() != null)
                buttons.add(options.getChildAt(i));
        assertEquals(2, buttons.size());
        assertEquals("Saturday 6:00 PM - 7:00 PM", ((TextView) buttons.get(0).findViewById(R.id.subtitle_view)).getText().toString());
        // `remove(0)` takes the buttons in order, so the first must open performance 71 and the
        // second 75, each in HomeActivity. The started intent is read from the application's
        // shadow.
        for (long performanceId : new long[] {71, 75}) {
            buttons.remove(0).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(UriResolver.getUriForPerformanceId(performanceId), opened.getData());
        }

        // Reads the share intent held by `ActivityChooserModel` for the "share_history.xml"
        // history. The model is reached by reflection through `get(context, name)` and
        // `getIntent()`.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Method intent = model.getMethod("getIntent");
        intent.setAccessible(true);
        Intent share = (Intent) intent.invoke(get.invoke(null, page, "share_history.xml"));
        // The message and the link are separated by two carriage returns. The message names artist
        // 30, The Yarra Ramblers.
        assertEquals("Can't wait to see The Yarra Ramblers at QMF!\r\rhttps://example.com/yarra-ramblers",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouriteStarStaysSetAfterARestart() throws Exception {
        openArtist().findViewById(R.id.favorite_artist_button).performClick();
        AppTestSupport.newProcess();
        assertTrue(openArtist().findViewById(R.id.favorite_artist_button).isSelected());
        ListView list = openLineup().findViewById(R.id.list_view);
        // Row 6 of the unfiltered list is The Yarra Ramblers, artist 30, whose star was set. Row 1
        // is Maggie Dunn, whose star must stay clear. `getView` with a null convertView builds
        // each row fresh.
        assertTrue(list.getAdapter().getView(6, null, list).findViewById(R.id.favorite_artist_button).isSelected());
        assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.favorite_artist_button).isSelected());
    }

    private static HomeActivity openLineup() throws Exception {
        // Opens the Lineup section by URI and returns once the list has an adapter.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://section/lineup"))).setup().get();
        AppTestSupport.waitUntil(() -> ((ListView) home.findViewById(R.id.list_view)).getAdapter() != null);
        return home;
    }

    private static ArtistActivity openArtist() throws Exception {
        // Opens artist 30 and returns once its entity has loaded.
        ArtistActivity page = Robolectric.buildActivity(ArtistActivity.class,
                new Intent(Intent.ACTION_VIEW, UriResolver.getUriForArtistId(30L))).setup().get();
        AppTestSupport.waitUntil(() -> page.getEntity() != null);
        return page;
    }

    /** Unticks Folk in the "Genres" dialog and presses Done. */
    private static void leaveOnlyBlues(HomeActivity home) throws Exception {
        // The options menu as the activity built it. Genres is found by title rather than by
        // position.
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals("Genres"))
                home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
        AppTestSupport.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("GenreFilterDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("GenreFilterDialog")).getDialog();
        ListView genres = dialog.findViewById(R.id.list_view);
        // Makes the dialog's list create its row views, so `getChildAt(0)` exists.
        shadowOf(genres).populateItems();
        // Guards that row 0 is Folk before toggling it.
        assertEquals("Folk", ((TextView) genres.getChildAt(0).findViewById(R.id.name_view)).getText().toString());
        shadowOf(genres).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the filter reach the list before the caller reads its rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Header Strings are kept as they are and Artist items are replaced by their names, in adapter
     * order.
     */
    private static List<String> rows(HomeActivity home) {
        ListView list = home.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof Artist ? ((Artist) item).getName() : (String) item);
        }
        return rows;
    }
}
