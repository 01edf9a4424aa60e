/*
 * Tests reminders for favourite performances against a copy of the example data set served
 * locally, with alarms set to fire by themselves and the clock placed one hour before performance
 * 72 starts. The first test favourites 72 from its details page and checks for a wake-up alarm
 * five minutes ahead. It then checks that turning reminders off clears the alarm and that a reboot
 * broadcast sets it again. Finally it moves the clock to the alarm, reads the posted reminder, and
 * opens its intent into the schedule. The second test favourites 72 through the data layer,
 * republishes an earlier start and checks that the alarm moves with it.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.activity.PerformanceActivity;
import com.welledex.qmf.fragment.ScheduleFragment;
import com.welledex.qmf.service.ReminderService;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import qmfserver.BackendServer;

/**
 * Reminders for favourite performances. ReminderService reads the time from Robolectric's
 * clock (instrumented), so the clock can be put before the festival and moved on to the alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.welledex.qmf.service.ReminderService")
public class ReminderTest {
    /** Delta Lowe Trio (performance 72) starts on 13 March 2027 at 19:30 Melbourne time. */
    private static final long START = 1804926600000L, REMINDER = START - 5 * 60 * 1000;

    /**
     * Each test gets its own folder, so republishing rewrites only that test's copy of the data
     * set.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File dataSet;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        dataSet = AppTestSupport.copyOfExampleDataSet(temp.getRoot());
        server = AppTestSupport.serve(dataSet);
        AppTestSupport.runDataUpdate();
        // Lets scheduled alarms fire on their own when the looper clock reaches their time; the
        // idleFor step below relies on this.
        ShadowAlarmManager.setAutoSchedule(true);
        // Advances the clock by the difference, so elapsedRealtime reads START minus 3,600,000 ms;
        // the instrumented ReminderService takes that as now, leaving 55 minutes to REMINDER.
        ShadowSystemClock.advanceBy(Duration.ofMillis(START - 60 * 60 * 1000 - SystemClock.elapsedRealtime()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFavouritePerformanceIsRemindedFiveMinutesBeforeItStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Opens the details page through the same app link a notification or search hit would use.
        Activity page = Robolectric.buildActivity(PerformanceActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("app://performance/72/details"))).setup().get();
        // The favourite button appears only once the page has loaded its performance, so the click
        // must wait for it.
        AppTestSupport.waitUntil(() -> page.findViewById(R.id.favorite_button) != null);
        page.findViewById(R.id.favorite_button).performClick();
        // RTC_WAKEUP means the trigger is a wall-clock time, here START minus 300,000 ms.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        assertEquals(REMINDER, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Switching reminders off must cancel the pending alarm, so nothing is left to peek.
        ReminderService.setRemindersEnabled(false);
        assertNull(alarms.peekNextScheduledAlarm());
        // The next line peeks the alarm again, so re-enabling must have scheduled it anew;
        // otherwise the peek returns null and cancel fails.
        ReminderService.setRemindersEnabled(true);
        // A reboot drops the alarms and the process; the boot broadcast sets the reminder again.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        AppTestSupport.newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued boot broadcast on the main looper so its receiver can schedule before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REMINDER, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The step is computed from the current clock, since the page load and looper runs may
        // already have moved it past setUp's value; reaching REMINDER fires the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REMINDER - SystemClock.elapsedRealtime()));
        // The reminder notification is only present after this runs, so it must come before
        // reading notifications.
        AppTestSupport.runStartedServices();
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Delta Lowe Trio is starting soon", shadowOf(reminder).getContentTitle());
        // The start is shown in 12-hour form together with the venue name.
        assertEquals("7:30 PM at Main Stage", shadowOf(reminder).getContentText());

        // The activity is built from the reminder's content intent, so whatever that intent
        // carries has to select the venue and day checked below.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
        ScheduleFragment schedule = (ScheduleFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The venue is chosen only after the schedule loads, so the checks wait for it.
        AppTestSupport.waitUntil(() -> schedule.getSelectedVenue() != null);
        assertEquals("Main Stage", schedule.getSelectedVenue().getName());
        assertEquals(13, schedule.getSelectedDay().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void aDataUpdateThatMovesAFavouriteMovesItsReminder() throws Exception {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Adds the favourite directly, without the UI; the next check shows that adding alone
        // schedules the alarm.
        FavoritesList.addPerformance(DataStoreManager.getInstance().getDataAccessSession().getPerformanceDao().load(72L));
        assertEquals(REMINDER, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Replacing the start string with one 30 minutes earlier moves performance 72, and with it
        // the expected trigger by 1,800,000 ms.
        AppTestSupport.republish(dataSet, json -> json.replace("2027-03-13T19:30", "2027-03-13T19:00"));
        AppTestSupport.runDataUpdate();
        assertEquals(REMINDER - 30 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
