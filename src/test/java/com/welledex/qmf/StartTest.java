/*
 * Each test serves the example data set from a fresh backend (set up before, stopped after) and
 * drives the app through Robolectric. start() builds the home screen and runs the service its
 * first start queues, so later steps see loaded data. position() and choose() work the navigation
 * drawer by entry title. Checks cover the launcher screen, each drawer section and Back, in-app
 * links, when update checks start, loads that finish while a screen is stopped, and a screen
 * rebuilt after turning.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.welledex.qmf.activity.ArtistActivity;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.activity.HomeActivity.MainMenuOption;
import com.welledex.qmf.activity.MarkerDetailActivity;
import com.welledex.qmf.fragment.AboutFragment;
import com.welledex.qmf.fragment.ArtistListFragment;
import com.welledex.qmf.fragment.ConfigFragment;
import com.welledex.qmf.fragment.HomeFragment;
import com.welledex.qmf.fragment.MapFragment;
import com.welledex.qmf.fragment.ScheduleFragment;
import com.welledex.qmf.fragment.StoryListFragment;
import com.welledex.qmf.model.Image;
import com.welledex.qmf.widget.adapter.MenuListAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qmfserver.BackendServer;

/** The app's start, its drawer sections with Back, and in-app links. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Kept parallel by index with SCREENS: choosing SECTIONS.get(i) must show a fragment of class
     * SCREENS.get(i), and two tests look one up through the other's index.
     */
    private static final List<String> SECTIONS = Arrays.asList("Home", "Lineup", "Schedule", "Maps", "Info", "Settings", "About");
    private static final List<Class<?>> SCREENS = Arrays.asList(HomeFragment.class, ArtistListFragment.class,
            ScheduleFragment.class, MapFragment.class, StoryListFragment.class, ConfigFragment.class, AboutFragment.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so no test depends on another's server.
        server = AppTestSupport.serve(AppTestSupport.EXAMPLE_DATA_SET);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the manifest's launcher as a phone does and lets the first start fetch the data set. */
    private HomeActivity start(Intent intent) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The data fetch is started as a service rather than run inline, so this waits until one
        // is queued before running the queue.
        AppTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        AppTestSupport.runStartedServices();
        return home;
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The drawer position of a section, or -1. */
    private static int position(HomeActivity home, String section) {
        ListAdapter menu = ((ListView) home.findViewById(R.id.drawer_list)).getAdapter();
        // The loop starts at 1, so entry 0 is never matched and a found section always has a
        // position above 0, which the first test relies on.
        for (int i = 1; i < menu.getCount(); i++)
            if (((MenuListAdapter.MenuItem) menu.getItem(i)).getTitle().equals(section))
                return i;
        return -1;
    }

    /** Taps a drawer entry and lets the drawer close. */
    private static void choose(HomeActivity home, String section) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening and closing without animation changes the drawer state at once, with no frames
        // to wait for.
        drawer.openDrawer(GravityCompat.START, false);
        int i = position(home, section);
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, i, i);
        drawer.closeDrawer(GravityCompat.START, false);
        // Lets the work posted by the tap, such as switching the shown fragment, run before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensOnHomeWithTheArtistPhotosAndTheDrawerSections() throws Exception {
        assertEquals(HomeActivity.class.getName(), launcher().getComponent().getClassName());
        HomeActivity home = start(launcher());
        // Four pages in the photo pager means the loaded data has reached the home screen.
        AppTestSupport.waitUntil(() -> home.findViewById(R.id.view_pager) != null
                && ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount() == 4);
        assertEquals(MainMenuOption.HOME, home.getSelectedMenuOption());
        for (String section : SECTIONS)
            assertTrue(section, position(home, section) > 0);
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.notification_channel_default_id)));

        View photo = ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(0);
        photo.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), opened.getComponent().getClassName());
        // The artist loaded by the id in the opened link must have the tapped photo as its primary
        // image, so each photo links to its own artist.
        assertEquals(((Image) photo.getTag()).getId(), DataStoreManager.getInstance().getDataAccessSession().getArtistDao()
                .load(UriResolver.getArtistIdFromUri(opened.getData())).getPrimaryImage().getId());
        home.findViewById(R.id.view_footer).performClick();
        assertEquals("www.trybooking.com", shadowOf(app).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void homePhotosStopTurningOnceHomeIsLeft() throws Exception {
        HomeActivity home = start(launcher());
        AppTestSupport.waitUntil(() -> home.findViewById(R.id.view_pager) != null);
        choose(home, "Lineup");
        // Ten seconds of main-looper clock pass after leaving Home, long enough for any repeating
        // photo turn to have come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Nothing is left to wake the main thread every few seconds.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // A zero time means nothing is scheduled; otherwise the next task must lie more than ten
        // seconds ahead, so nothing repeats every few seconds.
        assertTrue(next.toString(), next.isZero() || next.toMillis() > SystemClock.uptimeMillis() + 10000);
    }

    @Test
    public void drawerOpensEachSectionAndBackStepsBack() throws Exception {
        HomeActivity home = start(launcher());
        // Starts at 1 because the first start already shows Home.
        for (int i = 1; i < SECTIONS.size(); i++) {
            choose(home, SECTIONS.get(i));
            assertEquals(SCREENS.get(i), home.getActiveFragment().getClass());
        }
        assertNotNull(AppTestSupport.shownText(home.getWindow().getDecorView(), "Version 1.0"));
        home.findViewById(R.id.logo).performClick();
        assertEquals("studio.example", shadowOf(app).getNextStartedActivity().getData().getHost());
        // Back walks the sections in reverse, from index 5 down to 0, one step per press; the
        // press after Home finishes the activity.
        for (int i = SECTIONS.size() - 2; i >= 0; i--) {
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SCREENS.get(i), home.getActiveFragment().getClass());
        }
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void appLinksReachTheirScreens() throws Exception {
        // The link arrives in the starting intent, so the first screen shown is the one it names.
        HomeActivity home = start(new Intent(Intent.ACTION_VIEW, Uri.parse("app://section/schedule"), app, HomeActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScheduleFragment.class, home.getActiveFragment().getClass());
        home.launchUri(Uri.parse("app://section/lineup"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ArtistListFragment.class, home.getActiveFragment().getClass());

        // An artist link opens a separate activity instead of switching the fragment; it is built
        // here from the recorded intent to check the artist's page loads.
        home.launchUri(Uri.parse("app://artist/30"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        ArtistActivity artist = Robolectric.buildActivity(ArtistActivity.class, opened).setup().get();
        AppTestSupport.waitUntil(() -> AppTestSupport.shownText(artist.getWindow().getDecorView(), "The Yarra Ramblers") != null);
    }

    @Test
    public void startChecksForUpdatesOnlyWhenDueAndEnabled() throws Exception {
        HomeActivity home = start(launcher());
        // The first start just ran, so a second launch must find no check due and start no
        // service.
        Robolectric.buildActivity(HomeActivity.class, launcher()).setup();
        assertNull(shadowOf(app).getNextStartedService());

        // Dating the last check two intervals back makes one due, so the next launch starts a
        // service; getNextStartedService also removes it from the record.
        App.getPreferences().edit().putLong("UpdateCheck", System.currentTimeMillis() - 2 * App.UPDATE_CHECK_INTERVAL_MS).commit();
        Robolectric.buildActivity(HomeActivity.class, launcher()).setup();
        assertNotNull(shadowOf(app).getNextStartedService());

        // Tapping the Settings checkbox turns the updates setting off, so even with a check due
        // the launch starts nothing.
        choose(home, "Settings");
        ((CheckBox) home.findViewById(R.id.updates_enabled)).performClick();
        Robolectric.buildActivity(HomeActivity.class, launcher()).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aScreenLeftWhileItLoadsLoadsWhenItIsBack() throws Exception {
        // The data set is already stored, so the screens load from it; holdBackgroundTasks
        // collects their tasks in held for the test to run when it chooses.
        AppTestSupport.runDataUpdate();
        List<Runnable> held = AppTestSupport.holdBackgroundTasks();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launcher()).setup();
        HomeActivity home = controller.get();
        leaveAndReturn(controller, held);
        assertEquals(4, ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount());
        // Each section's list must fill even though its load ran while the activity was stopped.
        for (String section : Arrays.asList("Lineup", "Info", "Attractions")) {
            choose(home, section);
            leaveAndReturn(controller, held);
            assertTrue(section, ((ListView) home.findViewById(R.id.list_view)).getCount() > 0);
        }
        ActivityController<MarkerDetailActivity> details = Robolectric.buildActivity(MarkerDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://map-marker/110/details"))).setup();
        leaveAndReturn(details, held);
        assertNotNull(AppTestSupport.shownText(details.get().getWindow().getDecorView(), "Main Stage"));
    }

    /** The user leaves the screen (its state is saved) while its load waits, and comes back to it. */
    private static void leaveAndReturn(ActivityController<?> screen, List<Runnable> held) {
        // Pause, save state, then stop, in the order the platform uses when a screen is left; held
        // loads run while it is stopped, and once more after its return to run anything the return
        // queued.
        screen.pause().saveInstanceState(new Bundle()).stop();
        AppTestSupport.runHeld(held);
        screen.restart().resume();
        AppTestSupport.runHeld(held);
    }

    @Test
    public void turningTheScreenKeepsTheSectionShown() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://section/schedule"), app, HomeActivity.class)).setup();
        // start() is inlined here because recreate needs the controller, not only the activity.
        AppTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        AppTestSupport.runStartedServices();
        for (String section : Arrays.asList("Home", "Info", "Lineup")) {
            choose(controller.get(), section);
            // recreate tears the activity down and rebuilds it from its saved state, as turning
            // the phone does.
            controller.recreate();
            assertEquals(SCREENS.get(SECTIONS.indexOf(section)), controller.get().getActiveFragment().getClass());
        }
    }

    @Test
    public void reTappingTheShownSectionLeavesNoChoiceToFireLater() throws Exception {
        HomeActivity home = start(launcher());
        choose(home, "Lineup");
        // The second tap on the shown section must add no extra Back step, so one Back press
        // returns to Home.
        choose(home, "Lineup");
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening and closing the drawer again must not carry out a choice left over from the
        // repeated tap; Home stays shown.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeFragment.class, home.getActiveFragment().getClass());
    }
}
