/*
 * Robolectric tests of the info screens: story lists and stories, full-screen content items
 * (gallery, video and audio), attraction pages and the filtered attraction list. Before each test
 * a BackendServer serves the example data set and a data update runs. Each test opens activities
 * through `open`, which records every controller in `opened` so that `tearDown` can destroy it.
 * Loading happens in the background, so the tests poll with `waitUntil` before reading the
 * fragment that `content` returns. Audio tests register fake media info for the welcome asset so
 * that ShadowMediaPlayer reports a 60 000 ms track.
 */
package com.welledex.qmf;

import static android.os.Looper.getMainLooper;
import static com.welledex.qmf.AppTestSupport.shownText;
import static com.welledex.qmf.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.readystatesoftware.viewbadger.BadgeView;
import com.welledex.qmf.activity.AttractionActivity;
import com.welledex.qmf.activity.ContentItemActivity;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.activity.HomeActivity.MainMenuOption;
import com.welledex.qmf.activity.StoryActivity;
import com.welledex.qmf.fragment.AttractionListFragment;
import com.welledex.qmf.fragment.MapFragment;
import com.welledex.qmf.fragment.content.AudioContentFragment;
import com.welledex.qmf.fragment.content.ImageContentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import qmfserver.BackendServer;

/** Info stories, content items full screen (image, video, audio), attractions and their lists. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /**
     * Started afresh in setUp and stopped in tearDown, so each test gets its own server.
     */
    private BackendServer server;
    /** Destroyed after each test, so their receivers hear no later test's broadcasts. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server is started before the update, so the update runs against the example data
        // set.
        server = AppTestSupport.serve(AppTestSupport.EXAMPLE_DATA_SET);
        AppTestSupport.runDataUpdate();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
        // The server stops only after every recorded activity is gone.
        server.stop();
    }

    /**
     * Opens a home screen from an empty intent and picks `option` from the drawer by its
     * `ordinal()`, so the drawer rows must follow MainMenuOption's declaration order. The chosen
     * section loads asynchronously, so callers wait on its views.
     */
    private HomeActivity openFromDrawer(MainMenuOption option) {
        HomeActivity home = open(HomeActivity.class, new Intent());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so nothing has to advance the looper for the drawer
        // to open or close.
        drawer.openDrawer(GravityCompat.START, false);
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, option.ordinal(), 0);
        drawer.closeDrawer(GravityCompat.START, false);
        return home;
    }

    /**
     * `setup()` drives the activity through create, start and resume. The controller is recorded
     * here so that `tearDown` destroys the activity.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private <T extends Activity> T open(Class<T> type, String uri) {
        return open(type, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Returns null until the activity has placed a fragment in `primary_content_group`.
     */
    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.primary_content_group);
    }

    /**
     * A text label is not itself the clickable row. The loop climbs from the label to the nearest
     * ancestor with a non-null tag and clicks that view.
     */
    private static void click(View label) {
        View button = label;
        while (button.getTag() == null)
            button = (View) button.getParent();
        button.performClick();
    }

    @Test
    public void infoListsTheStoriesAndAStoryLeadsWithItsFirstItem() throws Exception {
        HomeActivity home = openFromDrawer(MainMenuOption.STORY);
        // The list view does not exist until the story section's fragment is attached, so it is
        // null-checked before its row count of 2 is read.
        waitUntil(() -> home.findViewById(R.id.list_view) != null
                && ((ListView) home.findViewById(R.id.list_view)).getCount() == 2);
        ListView list = home.findViewById(R.id.list_view);
        assertEquals("Getting There", list.getItemAtPosition(0).toString());
        // Clicks position 1, the second story. The expected intent below points at story 81.
        list.performItemClick(null, 1, 1);
        // `getNextStartedActivity` consumes the intent the shadow recorded. That same intent then
        // opens the story, just as the system would.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.parse("app://story/81"), next.getData());

        StoryActivity story = open(StoryActivity.class, next);
        // The story is expected to show its first item, content item 48, as an image fragment. The
        // view check makes sure it has been laid out.
        waitUntil(() -> content(story) instanceof ImageContentFragment && content(story).getView() != null);
        assertEquals(48L, (long) ((ImageContentFragment) content(story)).getContentItem().getId());
        click(shownText(story.getWindow().getDecorView(), "Welcome message"));
        // The "Welcome message" button leads to content item 46, the audio item used in the tests
        // below.
        assertEquals(Uri.parse("app://content/46"), shadowOf(story).getNextStartedActivity().getData());
    }

    @Test
    public void contentItemsOpenFullScreenAndAudioResumesWhereItWasLeft() throws Exception {
        // `index=1` asks the gallery to open on its second page. The pager must hold 2 pages with
        // page 1 current.
        ContentItemActivity gallery = open(ContentItemActivity.class, "app://content/48?index=1");
        waitUntil(() -> content(gallery) != null && content(gallery).getView() != null);
        ViewPager pager = content(gallery).getView().findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        ContentItemActivity video = open(ContentItemActivity.class, "app://content/47");
        waitUntil(() -> content(video) != null && content(video).getView() != null);
        VideoView videoView = content(video).getView().findViewById(R.id.video_view);
        assertEquals("https://example.com/video/trailer.mp4", shadowOf(videoView).getVideoURIString());

        // MediaInfo(60000, 0) makes ShadowMediaPlayer report a 60 000 ms duration with no
        // preparation delay for this file path.
        String file = DataStoreManager.getInstance().getAssetFile("13-welcome.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ContentItemActivity first = open(ContentItemActivity.class, "app://content/46");
        // Returns once the seek bar's maximum equals the 60 000 ms duration, which shows the
        // player has been prepared.
        SeekBar seekBar = waitForPlayer(first);
        seekBar.setProgress(30000);
        ((AudioContentFragment) content(first)).onStopTrackingTouch(seekBar);
        // Runs the work the seek posted before the activity goes away.
        shadowOf(getMainLooper()).idle();
        // The activity is taken off `opened` and destroyed here, before the same item is opened
        // again. `tearDown` therefore does not destroy it twice.
        opened.remove(opened.size() - 1).pause().stop().destroy();

        ContentItemActivity again = open(ContentItemActivity.class, "app://content/46");
        waitForPlayer(again);
        shadowOf(getMainLooper()).idle();
        content(again).getView().findViewById(R.id.play_pause_button).performClick();
        // 30 000 ms is 0 minutes 30 seconds, shown as "0:30". The reopened screen must resume at
        // the position where the first one was left.
        assertEquals("0:30", ((TextView) content(again).getView().findViewById(R.id.elapsed_time)).getText());
    }

    @Test
    public void audioPlaysOnFromWhereItWasWhenTheScreenTurns() throws Exception {
        String file = DataStoreManager.getInstance().getAssetFile("13-welcome.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A controller is built directly because this test needs `recreate()`, which simulates the
        // screen turning. It is still added to `opened` for teardown.
        ActivityController<ContentItemActivity> screen = Robolectric.buildActivity(ContentItemActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://content/46"))).setup();
        opened.add(screen);
        waitForPlayer(screen.get());
        // Turned before the item has loaded again: the player is ready first.
        List<Runnable> held = AppTestSupport.holdBackgroundTasks();
        // The activity is destroyed and re-created with its saved state while background tasks are
        // held, so the re-created screen sees its player before the item has loaded again.
        screen.recreate();
        shadowOf(getMainLooper()).idle();
        // Tasks held during the recreate run only after the main looper has idled.
        AppTestSupport.runHeld(held);

        SeekBar seekBar = waitForPlayer(screen.get());
        content(screen.get()).getView().findViewById(R.id.play_pause_button).performClick();
        // Play is pressed before the seek, so the player is running when the screen turns for the
        // second time.
        seekBar.setProgress(30000);
        ((AudioContentFragment) content(screen.get())).onStopTrackingTouch(seekBar);
        shadowOf(getMainLooper()).idle();
        screen.recreate();
        // Runs the held list again for the tasks that the second recreate queued.
        AppTestSupport.runHeld(held);
        waitForPlayer(screen.get());
        View playPause = content(screen.get()).getView().findViewById(R.id.play_pause_button);
        // A selected play/pause button means playback carried on through the turn. "0:30" shows
        // that the 30 s position was kept.
        assertTrue(playPause.isSelected());
        assertEquals("0:30", ((TextView) content(screen.get()).getView().findViewById(R.id.elapsed_time)).getText());
    }

    @Test
    public void audioThatLosesTheSpeakerForGoodStopsUpdatingItsScreen() throws Exception {
        String file = DataStoreManager.getInstance().getAssetFile("13-welcome.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ContentItemActivity audio = open(ContentItemActivity.class, "app://content/46");
        waitForPlayer(audio);
        // Threads are snapshotted before play is pressed, so the loop below can find only the
        // thread that pressing play started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        content(audio).getView().findViewById(R.id.play_pause_button).performClick();
        Thread timer = null;
        // `java.util.Timer` threads are named "Timer-" plus a number. This loop picks out the new
        // timer thread that updates the audio screen.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Timer-"))
                timer = t;
        AudioManager audioManager = audio.getSystemService(AudioManager.class);
        // Sends `AUDIOFOCUS_LOSS`, a permanent loss, to the listener of the last focus request the
        // fragment made through the shadow AudioManager.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Waits at most 2 s for the timer thread to end.
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void anAudioFileThatCannotBeOpenedLeavesItsScreenStanding() throws Exception {
        // Set before the screen opens and cleared in `finally`, so the setting cannot reach later
        // tests.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        String file = DataStoreManager.getInstance().getAssetFile("13-welcome.wav").getAbsolutePath();
        // Makes setting this file as a data source throw the IOException. The screen must still
        // come up, with its play/pause button not shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("unreadable"));
        try {
            ContentItemActivity audio = open(ContentItemActivity.class, "app://content/46");
            waitUntil(() -> content(audio) != null && content(audio).getView() != null);
            assertFalse(content(audio).getView().findViewById(R.id.play_pause_button).isShown());
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    /**
     * Polls until the audio fragment's seek bar maximum is 60 000, the duration registered for the
     * test track, then returns that seek bar.
     */
    private static SeekBar waitForPlayer(ContentItemActivity activity) throws Exception {
        waitUntil(() -> content(activity) != null && content(activity).getView() != null
                && ((SeekBar) content(activity).getView().findViewById(R.id.seek_bar)).getMax() == 60000);
        return content(activity).getView().findViewById(R.id.seek_bar);
    }

    @Test
    public void anItemThatEndsLoadingWhileItsScreenIsAwayOrTurnedShows() throws Exception {
        // Held from here on. Both loads in this test finish only when `runHeld` is called.
        List<Runnable> held = AppTestSupport.holdBackgroundTasks();
        ActivityController<ContentItemActivity> left = Robolectric.buildActivity(ContentItemActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://content/48"))).setup();
        opened.add(left);
        // The load finishes after `saveInstanceState`, when fragment transactions can no longer be
        // committed normally. The assertion after restart and resume checks that item 48 still
        // appears.
        left.pause().saveInstanceState(new Bundle()).stop();
        AppTestSupport.runHeld(held);
        left.restart().resume();
        assertTrue(content(left.get()) instanceof ImageContentFragment);

        ActivityController<StoryActivity> turned = Robolectric.buildActivity(StoryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://story/81"))).setup();
        opened.add(turned);
        turned.recreate();
        AppTestSupport.runHeld(held);
        assertTrue(content(turned.get()) instanceof ImageContentFragment);
    }

    @Test
    public void attractionShowsItsCategoriesAndItsMarkerAndTheListFiltersByCategory() throws Exception {
        // Attraction 130 shows its categories Food and Family as BadgeViews. "Show on map" leads
        // to map marker 112.
        AttractionActivity attraction = open(AttractionActivity.class, "app://attraction/130");
        View page = attraction.getWindow().getDecorView();
        waitUntil(() -> shownText(page, "Show on map") != null);
        assertTrue(shownText(page, "Food") instanceof BadgeView);
        assertTrue(shownText(page, "Family") instanceof BadgeView);
        click(shownText(page, "Show on map"));
        Intent toMap = shadowOf(attraction).getNextStartedActivity();
        assertEquals(Uri.parse("app://map-marker/112"), toMap.getData());
        HomeActivity home = open(HomeActivity.class, toMap);
        // The home screen opened with the marker URI must switch to the map section.
        waitUntil(() -> home.getActiveFragment() instanceof MapFragment);

        HomeActivity list = openFromDrawer(MainMenuOption.ATTRACTIONS);
        waitUntil(() -> list.getActiveFragment() instanceof AttractionListFragment
                && ((ListView) list.findViewById(R.id.list_view)).getCount() == 2);
        ListView rows = list.findViewById(R.id.list_view);
        assertEquals("Attractions", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        // The Categories item is found by title rather than by position, then selected through
        // `onMenuItemSelected` with the options-panel feature, as the framework does.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals("Categories"))
                list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
        waitUntil(() -> list.getSupportFragmentManager().findFragmentByTag("CategoryFilterDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("CategoryFilterDialog")).getDialog();
        ListView choices = dialog.findViewById(R.id.list_view);
        // Toggles the choice at position 1. After the positive button, exactly one row, "Food
        // Court", must remain out of the 2.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows.getCount() == 1);
        assertEquals("Food Court", rows.getItemAtPosition(0).toString());
        HomeActivity nearby = openFromDrawer(MainMenuOption.NEARBY);
        // Opening Nearby from the drawer must set its own toolbar title.
        assertEquals("Nearby", ((Toolbar) nearby.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
