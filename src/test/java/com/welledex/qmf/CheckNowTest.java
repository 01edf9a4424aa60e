/*
 * Drives the Settings screen's check-now button three times against a served copy of the example
 * data set: with the data unchanged, after it is republished a day newer, and with the server
 * stopped. Each time it checks the toast, and it also checks that the shown last-checked and
 * last-modified texts change.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.welledex.qmf.activity.HomeActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qmfserver.BackendServer;

/** Settings' "Check now": its progress dialog, the toast for each outcome, and the dates it refreshes. */
@RunWith(RobolectricTestRunner.class)
public class CheckNowTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File dataSet;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        dataSet = AppTestSupport.copyOfExampleDataSet(temp.getRoot());
        server = AppTestSupport.serve(dataSet);
        // The first update installs the data set, so the first check finds nothing newer.
        AppTestSupport.runDataUpdate();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The dialog is still showing after the click because started services run only when
     * runStartedServices runs them and the main looper idles.
     */
    private static void checkNow(HomeActivity home, String toast) throws Exception {
        home.findViewById(R.id.check_now_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AppTestSupport.runStartedServices();
        assertFalse(dialog.isShowing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkNowToastsEachOutcomeAndRefreshesTheDates() throws Exception {
        // A last check half an hour back makes the shown last-checked text differ from the one the
        // check writes.
        App.getPreferences().edit().putLong("UpdateCheck", System.currentTimeMillis() - 30 * 60 * 1000).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.setSelectedMenuOption(HomeActivity.MainMenuOption.SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        TextView checked = home.findViewById(R.id.last_checked), modified = home.findViewById(R.id.last_modified);

        String before = checked.getText().toString();
        checkNow(home, "The data is already up to date.");
        assertNotEquals(before, checked.getText().toString());

        // The content stays the same, but the file is a day newer, which the check counts as an
        // update.
        AppTestSupport.republish(dataSet, unchanged -> unchanged);
        before = modified.getText().toString();
        checkNow(home, "The data has been updated successfully.");
        assertNotEquals(before, modified.getText().toString());

        // With the server gone, the check fails.
        server.stop();
        checkNow(home, "Unable to update the data.");
    }
}
