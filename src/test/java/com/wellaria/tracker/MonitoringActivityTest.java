/*
 * Drives MonitoringActivity against the test server kept in the base class's server field. Each
 * test registers an account, adds objects and position reports through GpsHome, stores the account
 * and then starts the activity. markers and icon read the map's Marker overlays and each one's
 * drawable resource, so titles, snippets and icons can be checked in overlay order. Stopping
 * server makes the next load fail, after which a retry dialog is expected.
 */
package com.wellaria.tracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.graphics.drawable.InsetDrawable;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MonitoringActivity's objects page, history page and accounts drawer. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringActivityTest extends GpsHomeTestBase {
    static final String CAR = "350000000000001", VAN = "350000000000002";

    /**
     * Keeps only Marker overlays in overlay order, so polylines and other overlays do not shift
     * the indices used below.
     */
    static List<Marker> markers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    /**
     * Expects each marker icon to be an InsetDrawable; the inner drawable's shadow gives the
     * resource id it was created from, and any other icon type throws ClassCastException.
     */
    static int icon(Marker marker) {
        return shadowOf(((InsetDrawable) marker.getIcon()).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void objectsPageShowsObjectsOnTheMap() throws Exception {
        account("ivan");
        GpsHome.addObject(CAR, "Car", 1L, null, null, null, null, null);
        GpsHome.addObject(VAN, "Van", 1L, null, null, null, null, null);
        long now = System.currentTimeMillis();
        report(CAR, now, 48.1, 11.5, 30, null);
        report(VAN, now, 52.5, 13.4, 0, null);
        // Data is created while logged in, then the session ends and only stored credentials
        // remain, so the activity must log in by itself.
        logout();
        storeAccount("ivan");

        LoginActivity login = start(LoginActivity.class, new Intent());
        ((ListView) login.findViewById(R.id.accountsListView)).performItemClick(null, 0, 0);
        // Tapping the first stored account logs in and finishes LoginActivity; follow picks up the
        // monitoring screen it starts.
        waitFor("login", login::isFinishing);
        MonitoringActivity monitoring = follow(MonitoringActivity.class);
        assertEquals("ivan", monitoring.getSupportActionBar().getTitle());
        Spinner spinner = monitoring.findViewById(R.id.objectsSpinner);
        assertEquals(2, spinner.getCount());
        MapView map = monitoring.findViewById(R.id.objectsMapView);
        List<Marker> markers = markers(map);
        assertEquals("Car", markers.get(0).getTitle());
        // Car was reported at speed 30, giving the moving icon and a snippet ending in 56 km/h;
        // Van, reported at speed 0, gets the stopped icon.
        assertEquals(R.drawable.state_moving, icon(markers.get(0)));
        assertTrue(markers.get(0).getSnippet(), markers.get(0).getSnippet().startsWith("Moving\n"));
        assertTrue(markers.get(0).getSnippet().endsWith("\n56 km/h"));
        assertEquals(R.drawable.state_stopped, icon(markers.get(1)));
        // The first object's info window is open as soon as the page loads.
        assertTrue(markers.get(0).isInfoWindowShown());

        // Choosing Van opens its info window and centres the map on its latitude, 52.5.
        spinner.setSelection(1);
        idle();
        assertTrue(markers.get(1).isInfoWindowShown());
        assertEquals(52.5, map.getMapCenter().getLatitude(), 0.01);
        double zoom = map.getZoomLevelDouble();
        // "All" zooms out to fit both objects, centring between their latitudes: (48.1 + 52.5) / 2
        // = 50.3.
        click(monitoring.findViewById(R.id.objectsPage), "All");
        assertTrue(map.getZoomLevelDouble() < zoom);
        assertEquals(50.3, map.getMapCenter().getLatitude(), 0.1);
        zoom = map.getZoomLevelDouble();
        // "+" raises the zoom by exactly one level.
        click(monitoring.findViewById(R.id.objectsPage), "+");
        assertEquals(zoom + 1, map.getZoomLevelDouble(), 0.01);
    }

    @Test
    public void historyPageDrawsTheTrackOfTheChosenDay() throws Exception {
        account("jane");
        GpsHome.addObject(CAR, "Car", 1L, null, null, null, null, null);
        // Two days ago at 10:00, so yesterday has no reports while that day holds the whole track.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -2);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        long t = day.getTimeInMillis(), min = 60000;
        // Three moving points, a one-minute stop from t + 5 to t + 6 min ending with a message,
        // then two moving points an hour later.
        report(CAR, t, 48.10, 11.50, 30, null);
        report(CAR, t + min, 48.11, 11.51, 30, null);
        report(CAR, t + 2 * min, 48.12, 11.52, 30, null);
        report(CAR, t + 5 * min, 48.12, 11.52, 0, null);
        report(CAR, t + 6 * min, 48.12, 11.52, 0, "Hello");
        report(CAR, t + 60 * min, 48.20, 11.60, 30, null);
        report(CAR, t + 61 * min, 48.21, 11.61, 30, null);
        refresh();
        storeAccount("jane");

        MonitoringActivity monitoring = start(MonitoringActivity.class, new Intent());
        click(monitoring.findViewById(R.id.viewPagerTabStrip), "History");
        pickDate(monitoring, -1);
        // Yesterday has no reports, so the page answers with a toast instead of a track.
        waitFor("no data toast", () -> ShadowToast.getTextOfLatestToast().startsWith("No track for Car on "));

        pickDate(monitoring, -2);
        MapView map = monitoring.findViewById(R.id.historyMapView);
        // Seven reports give seven markers, which may not exist right after the click, hence the
        // wait.
        waitFor("track", () -> markers(map).size() == 7);
        int[] icons = {R.drawable.start, R.drawable.logdot, R.drawable.logdot, R.drawable.logdot, R.drawable.finish,
                R.drawable.logstop, R.drawable.ic_message_map};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], icon(markers(map).get(i)));
        }
        // The stop ran from t + 5 to t + 6 minutes, hence 0 h 01 min.
        assertTrue(markers(map).get(5).getSnippet().endsWith("Stopped for 0 h 01 min"));
        assertTrue(markers(map).get(6).getSnippet().endsWith("\nHello"));
        assertEquals(5, map.getOverlays().stream().filter(o -> o instanceof Polyline).count());

        // With the server down, reloading the same day brings a retry dialog, and the negative
        // button dismisses it.
        server.stop();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pickDate(monitoring, -2);
        AlertDialog retry = nextDialog(before);
        assertEquals("Could not load the track", shadowOf(retry).getTitle().toString());
        press(retry, AlertDialog.BUTTON_NEGATIVE);
    }

    /** Picks today plus the given number of days in the history page's date picker. */
    private void pickDate(MonitoringActivity monitoring, int days) {
        // Captured before the click so nextDialog can tell the date picker apart from a dialog
        // already shown.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(monitoring.findViewById(R.id.monitoringHistoryPage), "Date…");
        DatePickerDialog picker = (DatePickerDialog) nextDialog(before);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        press(picker, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void refreshLogsInAgainWhenTheSessionIsLostAndOffersRetry() throws Exception {
        account("kate");
        GpsHome.addObject(CAR, "Car", 1L, null, null, null, null, null);
        report(CAR, System.currentTimeMillis(), 48.1, 11.5, 0, null);
        refresh();
        storeAccount("kate");
        MonitoringActivity monitoring = start(MonitoringActivity.class, new Intent());
        Spinner spinner = monitoring.findViewById(R.id.objectsSpinner);
        assertEquals(1, spinner.getCount());

        // A fresh stub loses the session and the account's data; registering kate again lets a new
        // login succeed.
        server.stop();
        server = startStub();
        GpsHome.register("DE", "kate", PASSWORD, "kate@example.com");
        // The failed update shows a retry dialog and an "Updating…" toast; the repeated login
        // reaches the re-registered account, which has no objects yet, so the spinner drops to
        // zero.
        AlertDialog retry = nextDialog(null);
        assertEquals("Could not update the objects", shadowOf(retry).getTitle().toString());
        assertTrue(ShadowToast.showedToast("Updating…"));
        waitFor("login again", () -> GpsHome.isLoggedIn() && spinner.getCount() == 0);
        // Van is added only after the new login, so pressing retry is what brings the spinner back
        // to one object.
        GpsHome.addObject(VAN, "Van", 1L, null, null, null, null, null);
        report(VAN, System.currentTimeMillis(), 52.5, 13.4, 0, null);
        press(retry, AlertDialog.BUTTON_POSITIVE);
        waitFor("update", () -> spinner.getCount() == 1);
    }

    @Test
    public void drawerSwitchesAddsAndRemovesAccounts() throws Exception {
        account("liam");
        GpsHome.addObject(CAR, "Car", 1L, null, null, null, null, null);
        report(CAR, System.currentTimeMillis(), 48.1, 11.5, 0, null);
        logout();
        GpsHome.register("DE", "mia", PASSWORD, "mia@example.com");
        GpsHome.register("DE", "noah", PASSWORD, "noah@example.com");
        // mia and liam are stored on the phone, noah is not; only liam owns an object.
        storeAccount("mia");
        storeAccount("liam");

        MonitoringActivity monitoring = start(MonitoringActivity.class, new Intent());
        Spinner spinner = monitoring.findViewById(R.id.objectsSpinner);
        // Only liam owns an object, so one spinner entry shows the activity logged in as liam.
        waitFor("login", () -> spinner.getCount() == 1);
        ListView drawer = monitoring.findViewById(R.id.navigationList);
        // Of the eight drawer entries, these tests use position 1 for mia, 2 to add an account, 5
        // to remove the current one, 6 to add an object and 7 for the object list.
        assertEquals(8, drawer.getCount());
        drawer.performItemClick(null, 1, 1);
        waitFor("switch", () -> "mia".equals(monitoring.getSupportActionBar().getTitle()));
        // mia owns no objects, so switching to her empties the spinner.
        assertEquals(0, spinner.getCount());

        drawer.performItemClick(null, 6, 6);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(ObjectEditorActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("add", add.getStringExtra("edit_mode"));
        drawer.performItemClick(null, 7, 7);
        assertEquals(ObjectListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        drawer.performItemClick(null, 2, 2);
        // Signing in as noah makes noah the current account and puts his name at drawer position
        // 2.
        signIn(nextDialog(null), "noah", PASSWORD);
        waitFor("added", () -> "noah".equals(monitoring.getSupportActionBar().getTitle()));
        assertEquals("noah", drawer.getItemAtPosition(2));

        // Removing the current account asks first, then logs out and starts LoginActivity in a
        // new, cleared task.
        drawer.performItemClick(null, 5, 5);
        AlertDialog confirm = nextDialog(null);
        assertEquals("Remove the account noah from this phone?", message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor("logout", monitoring::isFinishing);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals(new HashSet<>(Arrays.asList("liam", "mia")),
                StoredCredentials.accounts(PreferenceManager.getDefaultSharedPreferences(app)));
        assertFalse(GpsHome.isLoggedIn());
    }
}
