/*
 * Robolectric tests of the Maps section on the example data set. They cover hiding a marker set
 * with the filter, callouts and their detail chevron, switching maps to show a marker, the user's
 * position and its permission and settings flows, and the marker list with distances. The map is a
 * TileView inside `map_holder`, with each marker view tagged by its id as a string. `idle`
 * advances the paused main looper by virtual time, and most steps idle 100 to 1000 ms so posted
 * map work can run. Location comes either from ShadowLocationManager fixes or is fed straight to
 * the app's own `LocationManager.get()`.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qozix.tileview.TileView;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.activity.MapMarkerListActivity;
import com.welledex.qmf.activity.MarkerDetailActivity;
import com.welledex.qmf.fragment.MapFragment;
import com.welledex.qmf.model.MapMarkerSet;
import com.welledex.qmf.widget.Annotation;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import qmfserver.BackendServer;

/** The Maps section with the example data set: markers, filter, callouts, the user's position, the marker list. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The map selector reports a selection after its layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Each test starts its own server with the example data and runs an update before any
        // screen opens.
        server = AppTestSupport.serve(AppTestSupport.EXAMPLE_DATA_SET);
        AppTestSupport.runDataUpdate();
    }

    @After
    public void tearDown() {
        // Clears the spinner setting so it does not carry into other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    @Test
    public void filterHidesASetAndAMarkersCalloutChevronOpensItsDetails() {
        HomeActivity home = open("app://section/maps");
        TileView map = tileView(home);
        // Marker views are found by their id as a string tag. Marker 112 is shown before
        // filtering.
        assertNotNull(map.findViewWithTag("112"));

        MenuItem filter = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertEquals("Filter", filter.getTitle());
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, filter);
        // Gives the filter dialog 100 ms to appear before it is read as the latest dialog.
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sets = dialog.findViewById(R.id.list_view);
        assertEquals("Food & Drink", ((MapMarkerSet) sets.getItemAtPosition(1)).getName());
        // Toggles position 1, the "Food & Drink" set. After Done, marker 112 is no longer on the
        // map.
        shadowOf(sets).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNull(map.findViewWithTag("112"));

        // Tapping marker 110 opens the "Main Stage" callout.
        tap(map, map.findViewWithTag("110"));
        assertEquals("Main Stage", callout(home));
        // The chevron is taken to be the first ImageView that a depth-first search finds inside
        // the callout's Annotation.
        tap(map, find(find(map, Annotation.class), ImageView.class));
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(MarkerDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("app://map-marker/110/details", details.getDataString());
    }

    @Test
    public void aMarkerOnAnotherMapIsSelectedOnceThatMapIsShown() {
        HomeActivity home = open("app://map/92");
        assertEquals("Town", mapFragment(home).getMap().getName());
        // The marker lies on another map. The 1000 ms idle lets the map switch to "Festival" and
        // then select marker 110 on it.
        home.launchUri(Uri.parse("app://map-marker/110"));
        idle(1000);
        assertEquals("Festival", mapFragment(home).getMap().getName());
        assertEquals("Main Stage", callout(home));
    }

    @Test
    public void aFixInsideTheMapShowsTheUserAndRevealsNearbyHiddenMarkersOneOutsideSaysSo() {
        // Granted up front, so the locate button starts updates without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = open("app://section/maps");
        TileView map = tileView(home);
        View user = map.findViewWithTag("userMarkerView");
        // Marker 114, the Secret Garden, starts invisible. A fix close to it must reveal it.
        assertEquals(View.INVISIBLE, map.findViewWithTag("114").getVisibility());
        home.findViewById(R.id.locate_button).performClick();

        gps().simulateLocation(fix(-37.8233, 144.977)); // 22 m from the hidden Secret Garden
        idle(1000);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, map.findViewWithTag("114").getVisibility());
        // A fix inside the map raises no toast.
        assertNull(ShadowToast.getLatestToast());

        idle(5000); // the interval the updates were asked for
        // A point outside the map. The user marker must hide and the "outside map" toast must
        // show.
        gps().simulateLocation(fix(-37.80, 144.97));
        idle(1000);
        assertEquals(View.INVISIBLE, user.getVisibility());
        assertEquals(home.getString(R.string.location_outside_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchedOffLocationAsksForTheSettingsAndResumesOnceResolved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is off, so pressing the navigation-mode button leads to a resolution
        // IntentSender. Sending it must open the location settings screen.
        gps().setLocationEnabled(false);
        HomeActivity home = open("app://section/maps");
        home.findViewById(R.id.nav_mode_button).performClick();
        shadowOf(home).getLastIntentSenderRequest().send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        gps().setLocationEnabled(true);
        ((AppActivity) home).onActivityResult(AppActivity.REQUEST_RESOLVE_LOCATION_ERROR, AppActivity.RESULT_OK, null);
        gps().simulateLocation(fix(-37.82, 144.97));
        idle(1000);
        assertEquals(View.VISIBLE, tileView(home).findViewWithTag("userMarkerView").getVisibility());
    }

    @Test
    public void aRefusedLocationPermissionIsNotAskedForAgainOnReturn() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://section/maps"))).setup();
        idle(1000);
        HomeActivity home = controller.get();
        home.findViewById(R.id.nav_mode_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The activity is paused while the permission answer is given, as when the system dialog
        // covers it.
        controller.pause();
        // A result array of the same length, with every permission denied.
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        controller.resume();
        idle(1000);
        // `assertSame` proves that no new permission request was made after resuming, and the
        // button must not stay selected.
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        assertFalse(home.findViewById(R.id.nav_mode_button).isSelected());
    }

    @Test
    public void markerListShowsDistancesFromTheFixAndARowSelectsItsMarkerOnTheMap() throws Exception {
        // Feeds the app's own location singleton directly, at the Main Stage, so that row shows 0
        // m.
        LocationManager.get().onLocationChanged(fix(-37.819, 144.968)); // at the Main Stage
        MapMarkerListActivity list = Robolectric.buildActivity(MapMarkerListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://map/90/markers"))).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        AppTestSupport.waitUntil(() -> rows.getAdapter() != null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built fresh with a null convertView. Header rows have no
            // `distance_text`, so only their title is added, and each entry ends with "; ".
            View row = rows.getAdapter().getView(i, null, rows);
            shown.append(((TextView) row.findViewById(R.id.primary_text)).getText());
            TextView distance = row.findViewById(R.id.distance_text);
            shown.append(distance == null ? "" : " " + distance.getText()).append("; ");
        }
        assertEquals("Venues; Information Booth 242 m; Main Stage 0 m; Riverside Tent 416 m; Secret Garden 937 m; Food & Drink; Food Court 345 m; ", shown.toString());

        // Position 3 is Riverside Tent, counting the Venues header at 0. The row must start the
        // map with marker 111.
        shadowOf(rows).performItemClick(3);
        Intent select = shadowOf(list).getNextStartedActivity();
        assertEquals("app://map-marker/111", select.getDataString());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, select).setup().get();
        idle(1000);
        assertEquals("Riverside Tent", callout(home));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void aDataUpdateLeavesTheMarkerListWhereTheUserScrolled() throws Exception {
        Bundle restored = new Bundle();
        // The restored state asks for position 2 to be the first visible row.
        restored.putInt("ListScrollOffset", 2);
        MapMarkerListActivity list = Robolectric.buildActivity(MapMarkerListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://map/90/markers"))).setup(restored).get();
        ListView rows = list.findViewById(R.id.list_view);
        AppTestSupport.waitUntil(() -> rows.getFirstVisiblePosition() == 2);
        // The user scrolls back to the top, and the data-updated broadcast that follows must not
        // put the restored offset back.
        rows.setSelection(0);
        idle(100);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welledex.qmf.ACTION_DATA_UPDATED"));
        idle(100);
        assertEquals(0, rows.getFirstVisiblePosition());
    }

    private static HomeActivity open(String uri) {
        // Opens HomeActivity on the URI and idles 1000 ms so the map can lay out and place its
        // markers.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        idle(1000);
        return home;
    }

    private static MapFragment mapFragment(HomeActivity home) {
        return (MapFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static TileView tileView(HomeActivity home) {
        // The TileView is taken as the first child of `map_holder`.
        return (TileView) ((ViewGroup) home.findViewById(R.id.map_holder)).getChildAt(0);
    }

    /** The text of the callout open on the map, or null. */
    private static String callout(HomeActivity home) {
        Annotation callout = find(tileView(home), Annotation.class);
        // Returns the text of the first TextView inside the callout, or null when no Annotation is
        // on the map.
        return callout == null ? null : find(callout, TextView.class).getText().toString();
    }

    private ShadowLocationManager gps() {
        // Android's LocationManager is written out in full because the app has a class of the same
        // name.
        return shadowOf((android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
    }

    private static android.location.Location fix(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current wall and elapsed clocks, so the fix is as fresh as a live one.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** A finger's tap on the middle of a view, given to the map as the screen gives it. */
    private static void tap(TileView map, View target) {
        int[] mapAt = new int[2], at = new int[2];
        map.getLocationInWindow(mapAt);
        target.getLocationInWindow(at);
        // The target's centre in the map's own coordinates. For example, a map at window (0, 100)
        // and a 20×30 target at (40, 160) give x = 40 + 10 = 50 and y = 60 + 15 = 75.
        float x = at[0] - mapAt[0] + target.getWidth() / 2f, y = at[1] - mapAt[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same point, 50 ms apart, make a single tap. The following
        // 1000 ms idle lets a callout open.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    /**
     * A depth-first, pre-order search that returns the view itself if it matches, or else the
     * first match among its descendants. It returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by `ms` and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
