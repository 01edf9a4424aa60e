/*
 * Drives the schedule screen of HomeActivity against a copy of the example data set by sending
 * touch events to its WeekView. Before each test, setUp opens the schedule section by its app link
 * and waits until the week view is laid out. touch turns an hour into a vertical position and
 * holds the finger there for a given time. tapAt then reports the link of any screen started, and
 * longPressAt picks the first entry of the dialog that opens. choose and menuItem find toolbar
 * menu items by title to switch between venue pages and the personal schedule. The tests cover
 * links per venue and day, adding to and removing from the personal schedule, and redrawing after
 * a data update.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.alamkanak.weekview.WeekView;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.activity.PerformanceActivity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import qmfserver.BackendServer;

/**
 * The schedule (example data set): a page per venue and day with its performances at their times,
 * taps and long presses on them through real touches on the week view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * A per-test copy lets the data-update test republish without touching the shared example set.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File dataSet;
    private BackendServer server;
    private HomeActivity home;
    private WeekView week;

    @Before
    public void openSchedule() throws Exception {
        dataSet = AppTestSupport.copyOfExampleDataSet(temp.getRoot());
        server = AppTestSupport.serve(dataSet);
        AppTestSupport.runDataUpdate();
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("app://section/schedule"))).setup().get();
        week = home.findViewById(R.id.calendar);
        // touch maps hours to positions using the laid-out view, so it needs the view visible and
        // with a height.
        AppTestSupport.waitUntil(() -> week.getVisibility() == View.VISIBLE && week.getHeight() > 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void venuePagesHoldTheirPerformancesAtTheirTimesAndATapOpensThem() throws Exception {
        // Saturday, Main Stage: one-artist shows without a description open their artist.
        assertEquals("app://artist/30", tapAt(18.5));
        // 19.25 falls between the two Main Stage shows, so no activity starts and tapAt returns
        // null.
        assertNull(tapAt(19.25));
        assertEquals("app://artist/32", tapAt(20.5));

        // Switching venue keeps the shown day and swaps the page the touches land on.
        choose("Riverside Tent");
        assertEquals("app://artist/31", tapAt(17.5));
        assertNull(tapAt(20.5));

        ((Spinner) menuItem("Select Day").getActionView()).setSelection(1);
        // With the second day (spinner position 1) selected, choosing the venue shows its page for
        // that day; this show opens its performance page rather than an artist.
        choose("Main Stage");
        assertEquals("app://performance/75", tapAt(21));
    }

    @Test
    public void aLongPressPutsAPerformanceOnYourScheduleAndTakesItOff() throws Exception {
        // The first dialog entry is read before it is clicked, so an unscheduled show offers Add.
        assertEquals("Add to your schedule", longPressAt(20.5));
        // The personal page holds only added shows, so the 18.5 show is absent while the 20.5 one
        // is present.
        choose("Your Schedule");
        assertEquals("app://artist/32", tapAt(20.5));
        assertNull(tapAt(18.5));

        // A second long press on the same show now offers Remove; after it, the slot on the
        // personal page is empty.
        assertEquals("Remove from your schedule", longPressAt(20.5));
        assertNull(tapAt(20.5));
    }

    @Test
    public void aDataUpdateRedrawsTheDayThatStaysShownAndAnOpenPerformance() throws Exception {
        // Establishes that the 19.25 slot is empty before the update moves a show into it.
        assertNull(tapAt(19.25));
        // A details page is kept open so the test can also check that it redraws with the new
        // data.
        Activity page = Robolectric.buildActivity(PerformanceActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("app://performance/72/details"))).setup().get();
        AppTestSupport.waitUntil(() -> AppTestSupport.shownText(page.getWindow().getDecorView(), "Delta Lowe Trio") != null);
        // Moves the 19:30 start to 19:00 and swaps artist 32 for 31 on the genre-11 performance,
        // so the 19.25 slot becomes filled and shows the new artist.
        AppTestSupport.republish(dataSet, json -> json.replace("2027-03-13T19:30", "2027-03-13T19:00")
                .replace("\"genre\": {\"id\": 11}, \"artists\": [{\"id\": 32}]", "\"genre\": {\"id\": 11}, \"artists\": [{\"id\": 31}]"));
        // The day selector reports only a change of day, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // finally clears the property even if the update throws, so later tests get
            // Robolectric's usual spinner behaviour.
            AppTestSupport.runDataUpdate();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Not a double tap: the earlier tap on the same spot is well past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tap now opens the swapped-in artist, showing that the shown day was redrawn.
        assertEquals("app://artist/31", tapAt(19.25));
        // The open details page must show the name of the swapped-in artist.
        assertNotNull(AppTestSupport.shownText(page.getWindow().getDecorView(), "Maggie Dunn"));
    }

    /** Taps the shown page at the hour; returns the link of the screen it opened, or null. */
    private String tapAt(double hour) throws Exception {
        // A 50 ms hold is well under the long-press timeout, so the gesture is read as a tap.
        touch(hour, 50);
        // getNextStartedActivity removes the intent it returns, so each tap sees only the screen
        // it started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getData().toString();
    }

    /** Long-presses the shown page at the hour and chooses the context menu's item, returning it. */
    private String longPressAt(double hour) throws Exception {
        // Holding 100 ms past the long-press timeout makes the view treat the gesture as a long
        // press.
        touch(hour, ViewConfiguration.getLongPressTimeout() + 100);
        // The context menu shows as the latest AlertDialog; only its first entry is used.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String item = items.getAdapter().getItem(0).toString();
        shadowOf(items).performItemClick(0);
        // Lets the chosen action finish before the caller taps again.
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    /** A finger down and up after the given time, mid-width, at the hour's height (the stand-in's geometry). */
    private void touch(double hour, long heldMs) throws Exception {
        // Screen density converts the dp geometry below into pixels.
        float dp = week.getResources().getDisplayMetrics().density;
        // y is a 40 dp offset plus 60 dp for each hour after the first visible one; for example,
        // hour 18.5 with first visible hour 17 at density 2 gives 80 + 1.5 × 120 = 260 px.
        float x = week.getWidth() / 2f, y = (float) (40 * dp + (hour - week.getFirstVisibleHour()) * 60 * dp);
        // Both events share this down time, so the view sees them as one gesture.
        long down = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper between down and up lets the view's posted long-press check run
        // when the hold is long enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMs));
        week.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click or menu handling the up event posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(String title) {
        // Passes the item the way the options panel would, so HomeActivity handles it as a real
        // selection.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem menuItem(String title) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Items are matched by shown title, so the toolbar's menu must already be inflated.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (title.equals(toolbar.getMenu().getItem(i).getTitle().toString()))
                return toolbar.getMenu().getItem(i);
        }
        // An unknown title fails the test instead of returning null.
        throw new AssertionError("No menu item " + title);
    }
}
